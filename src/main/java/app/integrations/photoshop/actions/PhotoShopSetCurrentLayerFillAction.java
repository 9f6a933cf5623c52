/*
 * Defines an action that sets the fill of the currently selected Photoshop layer to a percentage.
 * The number comes from one of two places: doAction uses the value saved through the layout's
 * integer picker, while processConnectorValue uses the value passed in. Both paths run the number
 * through Tools.minmax with bounds 0 and 100, then send the same PhotoshopScriptBank fill script
 * with the code 1008 through Photoshop.get().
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
public class PhotoShopSetCurrentLayerFillAction extends BaseAction {

    private static final long serialVersionUID = 1497793336472227550L;

    public static final String TYPE = "PS_SET_FILL_CURRENT_LAYER";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_FILL_VALUE = "kOV";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        // Unlike the blend mode, visibility, tool and text actions, this set also holds 6, as the
        // opacity action's set does.
        IS_ALLOWED_IN.add(6);
    }

    public PhotoShopSetCurrentLayerFillAction() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "PhotoShop Set Layer Fill");
        this.setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_fill_current_layer"));
        this.setInfo("kCI", 19);
        this.setInfo("kColorIndex", 7);
        this.setInfo("kIsEvent", false);
        this.setInfo("kIsEdit", false);
        // Set to true here and in the opacity action, while the blend mode, tool and text actions
        // set it to false.
        this.setInfo("kISC", true);

        // Defaults to 100, the picker's upper bound.
        this.addData(KEY_FILL_VALUE, 100);
    }

    @Override
    public void doAction() {
        int fill = (int) this.getData(KEY_FILL_VALUE);

        int correctedValue=Tools.minmax(0, fill, 100); // just in case.

        Photoshop.get().doAction(1008,
                                PhotoshopScriptBank.getScriptSetFillCurrentSelectedLayer(correctedValue));
    }

    @Override
    public void processConnectorValue(int fill) {
        int correctedValue=Tools.minmax(0, fill, 100); // just in case.

        Photoshop.get().doAction(1008,
                                PhotoshopScriptBank.getScriptSetFillCurrentSelectedLayer(correctedValue));
    }

    @Override
    public String getConnectorId() {
        return "ps_current_layer_fill";
    }

    /**
     * Press and release are left empty. In this class the script runs only from doAction or
     * processConnectorValue.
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

        container.addLabel(1, Messages.getString("PhotoShopSetCurrentLayerFillAction.prefix_set_current_layer_fill"), true);

        // The picker spans 0 to 100 in steps of 1 and saves each new value straight into the
        // action data under KEY_FILL_VALUE.
        container.addIntegerPicker(2, (int)this.getData(KEY_FILL_VALUE), 0, 100, 1,(newValue) -> {
            this.updateData(KEY_FILL_VALUE, newValue);
        });

        container.addLabel(3, "%", true);

        return container;
    }

    @Override
    public Pane getConnectorLayout() {

        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(1, Messages.getString("ActionCat.photoshop"), false);

        container.addLabelDark(3, Messages.getString("PhotoShopSetCurrentLayerFillAction.set_current_active_layer_fill_connector_label"));

        return container;
    }

}
