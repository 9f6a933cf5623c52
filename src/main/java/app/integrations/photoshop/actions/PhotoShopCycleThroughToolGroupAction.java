/*
 * Defines an action that advances the current tool to the next tool in its group. It reads the
 * last known tool id from the state registered as "ps_current_tool" in StateAwarenessManager. It
 * asks PhotoshopTool for the following tool in that group and passes the set-tool script for it to
 * the Photoshop handler with id 1010. If no such state is registered, it only logs an error, and
 * its layout is a fixed two-label row.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.integrations.photoshop.PhotoshopTool;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopCycleThroughToolGroupAction extends BaseAction {

    private static final long serialVersionUID = 1491293379472244450L;
    public final static String TYPE = "PS_CYCLE_CURRENT_TOOL_GROUP";
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    
    public PhotoShopCycleThroughToolGroupAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Cycle current Tool Group");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_cycle_current_tool_group"));
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
    }

    @Override
    public void doAction() {
    	// The result depends on some other component having registered this state id before the
    	// action runs; a null result is handled by the else branch.
    	StateAwareness<?> stateObject = StateAwarenessManager.getInstance().getStateById("ps_current_tool");
        if(stateObject != null){
        	// The cast assumes the state holds a String; any other type throws ClassCastException
        	// here, and a null value is passed on to getNextToolInGroup unchecked.
        	String currentToolId = (String)stateObject.get();
	        Photoshop.get().doAction(1010, 
	        		PhotoshopScriptBank.getScriptSetCurrentTool(PhotoshopTool.getNextToolInGroup(currentToolId)));
        } else {
        	// No script is sent in this branch, so the trigger has no effect beyond the log entry.
        	Logger.get().logError("Photoshop", "Cycling failed, no current tool selection known");
        }
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("ActionCat.photoshop"), false);
        container.addLabelDark(3, Messages.getString("PhotoShopAddLayerAction.label_cycle_current_tool_group"));
        return container;
    }

}
