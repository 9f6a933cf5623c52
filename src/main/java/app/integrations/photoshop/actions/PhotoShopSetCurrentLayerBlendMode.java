/*
 * Defines an action that sets the blend mode of the currently selected Photoshop layer. The mode
 * is kept as an integer under a data key. The layout's list writes the picked entry's key there.
 * doAction reads it back, turns it into a script constant name, and hands the script built by
 * PhotoshopScriptBank to Photoshop.get() with the code 1004.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopBlendMode;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.HashSet;

import javafx.scene.layout.HBox;

@SuppressWarnings("unchecked")
public class PhotoShopSetCurrentLayerBlendMode extends BaseAction {

    private static final long serialVersionUID = 1496593266472244450L;

    public static final String TYPE = "PS_SET_BLENDMODE_CURRENT_LAYER";
    /**
     * Filled by the static block below with the integers 0, 1, 5 and 4. The set is public, static
     * and mutable.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_BLENDMODE_VALUE = "kBV";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public PhotoShopSetCurrentLayerBlendMode() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "PhotoShop Set Layer Blendmode");
        this.setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_blendmode_current_layer"));
        this.setInfo("kCI", 19);
        this.setInfo("kColorIndex", 7);
        this.setInfo("kIsEvent", false);
        this.setInfo("kIsEdit", false);
        this.setInfo("kISC", false);

        // The blend mode starts as the integer 2 until the user picks another entry from the list.
        this.addData(KEY_BLENDMODE_VALUE, 2);
    }

    @Override
    public void doAction() {
        int blendmode = (int) this.getData(KEY_BLENDMODE_VALUE);
        // The mode's text form has its spaces removed, is upper-cased and gets a BlendMode.
        // prefix. For example, a mode printed as "Linear Burn" becomes "BlendMode.LINEARBURN".
        String blendmodeScriptValue = "BlendMode."+PhotoshopBlendMode.getBlendModeObject(blendmode).toString().replace(" ", "").toUpperCase();

        Photoshop.get().doAction(1004,
                                PhotoshopScriptBank.getScriptSetBlendmodeCurrentSelectedLayer(blendmodeScriptValue));
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(1, Messages.getString("PhotoShopSetCurrentLayerBlendMode.prefix"), true);

        // The list is preselected with the entry for the stored integer. A pick stores only the
        // IntStringPair key, which is the same integer doAction reads.
        container.addList(3, IntStringPair.class, PhotoshopBlendMode.getBlendModeObject((int)this.getData(KEY_BLENDMODE_VALUE)), PhotoshopBlendMode.getBlendModes(), (newValue) -> {
            this.updateData(KEY_BLENDMODE_VALUE, ((IntStringPair)newValue).getKey());
        });

        return container;
    }

}
