/*
 * Defines an action that sets brush hardness, either to a stored value when triggered or to a live
 * value fed in through processConnectorValue. The stored value lives under "kBH", defaults to 100
 * and is edited with an integer picker. Both paths send the hardness script with id 1012.
 * getConnectorId and getConnectorLayout describe the action when a connector drives it, and the
 * button down/up hooks do nothing.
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

public class PhotoShopSetBrushHardnessAction extends BaseAction {

    private static final long serialVersionUID = 1497793336472244450L;
    public final static String TYPE = "PS_SET_CURRENT_BRUSH_HARDNESS";
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    private final static String KEY_BRUSH_HARDNESS_VALUE = "kBH";
    
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        // Besides the 0, 1, 4 and 5 used by the layer actions, this set and the brush size
        // action's set also hold 6.
        IS_ALLOWED_IN.add(6);
    }
    
    public PhotoShopSetBrushHardnessAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Set Current Brush Radius");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_brush_hardness"));
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        // kISC is true here and in the brush size action, the two classes that also override the
        // connector methods.
        setInfo("kISC", true);
        // Stored as a boxed Integer, which doAction and the picker both unbox with an int cast.
        addData(KEY_BRUSH_HARDNESS_VALUE, 100);
    }

    @Override
    public void doAction() {
        int rawValue = (int) getData(KEY_BRUSH_HARDNESS_VALUE);
        Photoshop.get().doAction(1012, PhotoshopScriptBank.getScriptSetCurrentBrushHardness(rawValue));
    }
    
    @Override
    public void processConnectorValue(int percentage){
        // The connector percentage is passed on unchanged and unclamped, because hardness uses the
        // same 0 to 100 scale as the picker.
        Photoshop.get().doAction(1012, 
                PhotoshopScriptBank.getScriptSetCurrentBrushHardness(percentage));
    }

    @Override
    public String getConnectorId(){
        // Fixed id for this connector; the brush size action returns "ps_brush_radius" instead.
        return "ps_brush_hardness";
    }
    
    /**
     * Empty overrides: pressing or releasing a button triggers nothing for this action.
     */
    @Override
    public void doButtonDown() {}

    @Override
    public void doButtonUp() {}

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("PhotoShopSetBrushHardnessAction.prefix_set_current_brush_hardness"), true);
        // The picker receives the stored value together with 0, 100 and 1, and each value its
        // callback gets is stored under kBH for doAction to read.
        container.addIntegerPicker(2, ((int) getData(KEY_BRUSH_HARDNESS_VALUE)), 0, 100, 1, (value) -> {
            updateData(KEY_BRUSH_HARDNESS_VALUE, value);
        });
        container.addLabel(3, "%", true);
        return container;
    }
    
    @Override
    public Pane getConnectorLayout() {
        // Connector rows show a fixed label pair, not the picker, since the connector supplies the
        // value.
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("ActionCat.photoshop"), false);
        container.addLabelDark(3, Messages.getString("PhotoShopSetBrushHardnessAction.label_slider_change_brush_hardness"));
        return container;
    }

}
