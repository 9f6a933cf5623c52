/*
 * Action that asks the XSplit integration to push to live by posting an XSplitPushToLiveMessage on
 * the PubSub bus. The constructor registers its type, names, color and flags through setInfo.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.xsplit.msg.XSplitPushToLiveMessage;
import app.utils.PubSub;

import java.util.HashSet;

import javafx.application.Platform;

public class XSplitPushToLive extends BaseAction {

	/**
	 * Non-final, unlike the TYPE constants of the other actions here.
	 */
	public static String TYPE = "XSPLIT_PUSH_TO_LIVE";
	
	// Trigger types in which this action may be used
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public XSplitPushToLive() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Push To Live");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_xsplit_push_to_live"));
		setInfo("kCI", 8);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
	}
	
	@Override
	public void doAction() {
		// The post is queued onto the JavaFX application thread, so subscribers run there rather
		// than on the caller's thread.
		Platform.runLater(() -> {
			PubSub.get().post(new XSplitPushToLiveMessage());
		});
	}

	@Override
	public String getTypeString() {
		return "XSplit";
	}

}
