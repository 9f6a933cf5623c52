/*
 * Defines an action that replaces the content of a Photoshop text layer with text entered by the
 * user. The layout's text field saves the raw string. doAction passes it through
 * StateStore.formatWithStateReplacement before PhotoshopScriptBank builds the script, which is
 * sent with the code 1003 through Photoshop.get().
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.HBox;

@SuppressWarnings("unchecked")
public class PhotoShopSetTextLayerContentAction extends BaseAction {

    private static final long serialVersionUID = 1497791756472244498L;

    public static final String TYPE = "PS_SET_TEXT_LAYER_CONTENT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_CONTENT_VALUE = "kTC";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public PhotoShopSetTextLayerContentAction() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "PhotoShop Set Text Content");
        this.setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_text"));
        this.setInfo("kCI", 19);
        this.setInfo("kColorIndex", 7);
        this.setInfo("kIsEvent", false);
        this.setInfo("kIsEdit", false);
        this.setInfo("kISC", false);

        // The content is empty until the text field is edited.
        this.addData(KEY_CONTENT_VALUE, "");
    }

    @Override
    public void doAction() {
        String newText = (String) this.getData(KEY_CONTENT_VALUE);

        // State replacement happens here at run time, not when the text is saved. The stored text
        // keeps its raw form, and each run formats it against the state at that moment.
        Photoshop.get().doAction(1003,
                                PhotoshopScriptBank.getScriptSetTextLayerContent(StateStore.formatWithStateReplacement(newText)));
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(1, Messages.getString("PhotoShopSetTextLayerContentAction.prefix"), true);

        // Every change in the field overwrites the stored string exactly as typed, unformatted.
        container.addText(3, (String)this.getData(KEY_CONTENT_VALUE), (newValue) -> {
            this.updateData(KEY_CONTENT_VALUE, newValue);
        });

        return container;
    }

}
