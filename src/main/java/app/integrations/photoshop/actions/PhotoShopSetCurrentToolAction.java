/*
 * Defines an action that switches Photoshop's active tool. The tool is kept as a string id. The
 * layout's list offers PhotoshopTool entries from PhotoshopTool.toolsList and stores the id of the
 * one picked. doAction passes that id to PhotoshopScriptBank and sends the resulting script with
 * the code 1009 through Photoshop.get().
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.integrations.photoshop.PhotoshopTool;

import java.util.HashSet;

import javafx.scene.layout.HBox;

@SuppressWarnings("unchecked")
public class PhotoShopSetCurrentToolAction extends BaseAction {

    private static final long serialVersionUID = 1496443261272244450L;

    public static final String TYPE = "PS_SET_CURRENT_TOOL";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_TOOL_VALUE = "kT";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public PhotoShopSetCurrentToolAction() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "PhotoShop Set Current Tool");
        this.setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_tool"));
        this.setInfo("kCI", 19);
        this.setInfo("kColorIndex", 7);
        this.setInfo("kIsEvent", false);
        this.setInfo("kIsEdit", false);
        this.setInfo("kISC", false);

        // The stored value is a tool id string rather than an index. This default is looked up in
        // PhotoshopTool.tools when the layout is built.
        this.addData(KEY_TOOL_VALUE, "marqueeRectTool");
    }

    @Override
    public void doAction() {

        // Reads the id exactly as the list stored it; doAction does no lookup in PhotoshopTool.
        String toolId = (String) this.getData(KEY_TOOL_VALUE);

        Photoshop.get().doAction(1009, PhotoshopScriptBank.getScriptSetCurrentTool(toolId));

    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(1, Messages.getString("PhotoShopSetCurrentToolAction.prefix"), true);

        // The current id is turned back into its PhotoshopTool through the tools lookup so it can
        // be preselected. A pick stores getId() of the new entry, keeping the data a plain string.
        container.addList(3, PhotoshopTool.class, PhotoshopTool.tools.get((String)this.getData(KEY_TOOL_VALUE)), PhotoshopTool.toolsList, (newValue) -> {
            this.updateData(KEY_TOOL_VALUE, ((PhotoshopTool)newValue).getId());
        });

        return container;
    }

}
