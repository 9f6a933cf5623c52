/*
 * Defines a parameterless action that, when triggered, passes the fixed id 1002 and the
 * add-new-layer script from PhotoshopScriptBank to the shared Photoshop handler. The constructor
 * fills the BaseAction info entries that describe the action, and getActionLayout builds a fixed
 * two-label row, so no per-instance data is stored or edited.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopAddLayerAction extends BaseAction {

    private static final long serialVersionUID = 1497793336472244450L;
    public final static String TYPE = "PS_ADD_NEW_LAYER";
    /**
     * Filled once by the static initializer with 0, 1, 4 and 5; the set is public, mutable and
     * shared by every instance.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    
    public PhotoShopAddLayerAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Add New layer");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_add_new_layer"));
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
    }

    @Override
    public void doAction() {
        // Reads no stored data, so each trigger makes the same call.
        Photoshop.get().doAction(1002, PhotoshopScriptBank.getScriptAddNewLayer());
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        // A new container is built on each call, and both labels come from message keys.
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("ActionCat.photoshop"), false);
        container.addLabelDark(3, Messages.getString("PhotoShopAddLayerAction.label_add_new_layer"));
        return container;
    }

}
