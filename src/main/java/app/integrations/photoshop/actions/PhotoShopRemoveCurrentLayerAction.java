/*
 * Defines a parameterless action that, when triggered, passes id 1012 and the remove-current-layer
 * script from PhotoshopScriptBank to the shared Photoshop handler. The constructor fills the
 * BaseAction info entries, and getActionLayout returns a fixed two-label row with nothing to edit.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopRemoveCurrentLayerAction extends BaseAction {

    private static final long serialVersionUID = 1497799096472215450L;
    public final static String TYPE = "PS_REMOVE_CURRENT_LAYER";
    /**
     * Filled once by the static initializer with 0, 1, 4 and 5, and shared by every instance.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    
    public PhotoShopRemoveCurrentLayerAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Remove Current Layer");
        setInfo("kMN", Messages.getString("Action.photoshop_remove_current_layer"));
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
    }

    @Override
    public void doAction() {
        // Id 1012 is shared with the deselect and brush-hardness actions; the script from
        // PhotoshopScriptBank is what sets this call apart.
        Photoshop.get().doAction(1012, PhotoshopScriptBank.getScriptRemoveCurrentLayer());
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        // Display only, with no editable control, so this action never changes its own data.
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("ActionCat.photoshop"), false);
        container.addLabelDark(3, Messages.getString("PhotoShopRemoveCurrentLayerAction.label_remove_current_layer"));
        return container;
    }

}
