package app.integrations.xsplit.msg;

/**
 * Sends the test message to the XSplit extension.
 */
public class XSplitTestEvent {

	public XSplitTestEvent() {
	}

}
