/*
 * Defines an action that sets the opacity of the currently selected Photoshop layer to a
 * percentage. Two routes lead to Photoshop: doAction sends the number saved through the layout's
 * picker, and processConnectorValue sends the number it receives without saving it. On both routes
 * the number passes through Tools.minmax with bounds 0 and 100 before PhotoshopScriptBank builds
 * the opacity script, which goes out with the code 1001 through Photoshop.get().
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

@SuppressWarnings("unchecked")
public class PhotoShopSetCurrentLayerOpacityAction extends BaseAction {

    private static final long serialVersionUID = 1497793336472244450L;

    public static final String TYPE = "PS_SET_OPACITY_CURRENT_LAYER";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * The key string is the same "kOV" that the fill action uses for its own value.
     */
    private static final String KEY_OPACITY_VALUE = "kOV";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(6);
    }

    public PhotoShopSetCurrentLayerOpacityAction() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "PhotoShop Set Layer Opacity");
        this.setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_opacity_current_layer"));
        this.setInfo("kCI", 19);
        this.setInfo("kColorIndex", 7);
        this.setInfo("kIsEvent", false);
        this.setInfo("kIsEdit", false);
        // This is the same flag value the fill action sets; the blend mode, tool and text actions
        // set it to false.
        this.setInfo("kISC", true);

        // Full opacity, 100, is the starting value and the picker's maximum.
        this.addData(KEY_OPACITY_VALUE, 100);
    }

    @Override
    public void doAction() {
        int opacity = (int) this.getData(KEY_OPACITY_VALUE);

        // The saved value is expected to be in range already, because the picker limits it to
        // 0..100; the bounds are applied again before sending.
        int correctedValue=Tools.minmax(0, opacity, 100); // just in case.

        Photoshop.get().doAction(1001,
                                PhotoshopScriptBank.getScriptSetOpacityCurrentSelectedLayer(correctedValue));
    }

    @Override
    public void processConnectorValue(int opacity) {
        // The argument drives this one run only. KEY_OPACITY_VALUE is left unchanged, so doAction
        // still sends the saved number.
        int correctedValue=Tools.minmax(0, opacity, 100); // just in case.

        Photoshop.get().doAction(1001,
                                PhotoshopScriptBank.getScriptSetOpacityCurrentSelectedLayer(correctedValue));
    }

    @Override
    public String getConnectorId() {
        // The returned id names this action's connector and differs from the fill action's id.
        return "ps_current_layer_opacity";
    }

    /**
     * Both button hooks do nothing, so holding a button sends no opacity script from this class.
     */
    @Override
    public void doButtonDown() {

    }

    @Override
    public void doButtonUp() {

    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(1, Messages.getString("PhotoShopSetCurrentLayerOpacityAction.prefix_set_current_layer_opacity"), true);

        // Bounds 0 and 100 with step 1 keep the saved opacity a whole percentage. Each change is
        // stored at once.
        container.addIntegerPicker(2, (int)this.getData(KEY_OPACITY_VALUE), 0, 100, 1,(newValue) -> {
            this.updateData(KEY_OPACITY_VALUE, newValue);
        });

        container.addLabel(3, "%", true);

        return container;
    }

    @Override
    public Pane getConnectorLayout() {

        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(1, Messages.getString("ActionCat.photoshop"), false);

        container.addLabelDark(3, Messages.getString("PhotoShopSetCurrentLayerOpacityAction.set_current_active_layer_opacity_connector_label"));

        return container;
    }

}
