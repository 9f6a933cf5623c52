/*
 * Defines an action that shows, hides or toggles the visibility of the current Photoshop layer.
 * The choice is stored as an integer: 1 shows, 2 hides and any other value toggles. getOptionType
 * repeats that mapping, so the layout's list displays the same choice that doAction will run.
 * Every branch sends its script with the code 1015 through Photoshop.get().
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

@SuppressWarnings("unchecked")
public class PhotoShopSetCurrentLayerVisibilitiyAction extends BaseAction {

    public static final String TYPE = "PHOTOSHOP_SET_CURRENT_LAYER_VISIBILITY";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    /**
     * ADDITIONAL DATA SET
     */
    private static final String KEY_ACTION = "kA";

    static {

        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);

    }

    public PhotoShopSetCurrentLayerVisibilitiyAction() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "Photoshop Set Current Layer Visibility");
        this.setInfo("kMN", Messages.getString("Action.photoshop_set_current_layer_visibility"));
        this.setInfo("kCI", 19);
        this.setInfo("kColorIndex", 7);
        this.setInfo("kIsEvent", false);
        this.setInfo("kIsEdit", false);
        // This action sets kIsOnHoldReady rather than the kISC flag set by the other actions shown
        // here.
        this.setInfo("kIsOnHoldReady", false);

        // Starts at 0, which lands in the default branch and toggles.
        this.addData(KEY_ACTION, 0);
    }

    @Override
    public void doAction() {


        int actionType = (int) this.getData(KEY_ACTION);

        switch (actionType) {
            case 1:
                Photoshop.get().doAction(1015, PhotoshopScriptBank.getScriptShowLayer());
                break;
            case 2:
                Photoshop.get().doAction(1015, PhotoshopScriptBank.getScriptHideLayer());
                break;
            // Covers 0 and any value other than 1 and 2. A stored value with no list entry
            // therefore still toggles instead of doing nothing.
            default:
                Photoshop.get().doAction(1015, PhotoshopScriptBank.getScriptToggleVisibilityLayer());
                break;
        }


    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // The options are rebuilt on every layout call. Their keys 0, 1 and 2 match the cases
        // handled in doAction.
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(0, Messages.getString("General_toggle")));
        options.add(new IntStringPair(1, Messages.getString("General.show")));
        options.add(new IntStringPair(2, Messages.getString("General.hide")));

        InlineActionContainer container = new InlineActionContainer(this);

        // Preselects the pair that getOptionType returns for the stored integer, and stores only
        // the key of the picked pair.
        container.addList(1, IntStringPair.class, this.getOptionType((int) this.getData(KEY_ACTION)), options, (newValue) -> {
            this.updateData(KEY_ACTION, ((IntStringPair) newValue).getKey());
        });

        container.addLabel(3, Messages.getString("PhotoShopSetCurrentLayerVisibilitiyAction.label_post_fix"));

        return container;
    }

    /**
     * Maps the stored integer to a display pair. For example, 2 gives the hide entry, while 7
     * falls through to the toggle entry with key 0, the same outcome doAction gives for 7.
     */
    private IntStringPair getOptionType(int actionType) {
        switch (actionType) {
            case 1:
                return new IntStringPair(1, Messages.getString("General.show"));
            case 2:
                return new IntStringPair(2, Messages.getString("General.hide"));
        }

        return new IntStringPair(0, Messages.getString("General_toggle"));
    }

}
