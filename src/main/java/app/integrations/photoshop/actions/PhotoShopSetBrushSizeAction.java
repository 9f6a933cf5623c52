/*
 * Defines an action that sets brush size, either to a stored absolute value when triggered or to a
 * slider percentage fed in through processConnectorValue. The stored value lives under "kOV",
 * defaults to 10 and is edited with a picker that receives 0 and 5000 as its bounds. Connector
 * percentages are first mapped onto that radius range by fromPercentageToRadiusRange, and
 * fromRangeToPercentage maps a radius back. Both paths send the size script with id 1011.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoShopSetBrushSizeAction extends BaseAction {

    private static final long serialVersionUID = 1497793336472244450L;
    public final static String TYPE = "PS_SET_CURRENT_BRUSH_SIZE";
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    /**
     * Data key for the absolute size; doAction sends this value as it is, without the percentage
     * mapping.
     */
    private final static String KEY_BRUSH_SIZE_VALUE = "kOV";
    
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(6);
    }
    
    public PhotoShopSetBrushSizeAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Set Current Brush Radius");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_brush_radius"));
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", true);
        addData(KEY_BRUSH_SIZE_VALUE, 10);
    }

    @Override
    public void doAction() {
        int rawValue = (int) getData(KEY_BRUSH_SIZE_VALUE);
        Photoshop.get().doAction(1011, PhotoshopScriptBank.getScriptSetCurrentBrushSize(rawValue));
    }
    
    @Override
    public void processConnectorValue(int percentage){
        // Connector input is treated as 0 to 100 and mapped first; for example, 60 becomes 100 +
        // (60 - 50) * 4 = 140.
        int correctedValue = fromPercentageToRadiusRange(percentage);
        Photoshop.get().doAction(1011, 
                PhotoshopScriptBank.getScriptSetCurrentBrushSize(correctedValue));
    }

    @Override
    public String getConnectorId(){
        return "ps_brush_radius";
    }
    
    // Piecewise mapping: small radii get most of the slider range, large radii the last steps
    public int fromPercentageToRadiusRange(int percentage){
        // Band edges: 50 gives 100, 74 gives 196, 75 gives 200, 89 gives 396, 90 gives 410 and 100
        // gives 410 + 10 * 459 = 5000, matching the picker's upper bound. From 89 to 90 the result
        // jumps by 14. Inputs are not clamped, so -1 gives -2 and 101 gives 5459.
        if(percentage < 51){
            return percentage * 2;
        } else if(percentage < 75){
            return 100 + ((percentage - 50) * 4);
        } else if(percentage < 90){
            return 200 + ((percentage - 75) * 14);
        } else {
            return 410 + ((percentage - 90) * 459);
        }
    }
    
    /**
     * Inverse band by band, truncating each quotient: 5000 gives 90 + 4590/459 = 100, 410 gives 75
     * + 210/14 = 90, 396 gives 75 + 196/14 = 89, 104 gives 50 + 1 = 51, and 100 gives 50. Radii
     * from 397 to 409 all fall to 89.
     */
    public static int fromRangeToPercentage(int radius) {
        if(radius > 410){
            return 90 + (int)((radius - 410)/459f);
        } else if(radius > 200){
            return 75 + (int)((radius - 200)/14f);
        } else if(radius > 100){
            return 50 + (int)((radius - 100)/4f);
        } else {
            return (int)(radius * 0.5f);
        }
    }

    /**
     * Empty overrides: button presses do nothing here; only doAction and the connector path send a
     * script.
     */
    @Override
    public void doButtonDown() {}

    @Override
    public void doButtonUp() {}

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("PhotoShopSetBrushSizeAction.prefix_set_current_brush_size"), true);
        // Only the raw radius is stored here; the percentage mapping plays no part in the picker
        // path.
        container.addIntegerPicker(3, ((int) getData(KEY_BRUSH_SIZE_VALUE)), 0, 5000, 1, (value) -> {
            updateData(KEY_BRUSH_SIZE_VALUE, value);
        });
        return container;
    }
    
    @Override
    public Pane getConnectorLayout() {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("ActionCat.photoshop"), false);
        container.addLabelDark(3, 
                Messages.getString("PhotoShopSetBrushSizeAction.label_slider_change_brush_size"));
        return container;
    }

}
