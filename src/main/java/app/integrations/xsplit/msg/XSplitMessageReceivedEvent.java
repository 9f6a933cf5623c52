package app.integrations.xsplit.msg;

/**
 * A message from the XSplit extension: its code (e.g. "TP001") and what follows the "(TP)" splitter.
 */
public class XSplitMessageReceivedEvent {

	private final String messageType;
	private final String messageBody;

	public XSplitMessageReceivedEvent(String messageType, String messageBody) {
		this.messageType = messageType;
		this.messageBody = messageBody;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getMessageBody() {
		return messageBody;
	}

}
