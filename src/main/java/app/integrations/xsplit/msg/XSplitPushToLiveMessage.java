package app.integrations.xsplit.msg;

/**
 * Asks XSplit to push the preview to live.
 */
public class XSplitPushToLiveMessage {

	public XSplitPushToLiveMessage() {
	}

}
