package app.integrations.xsplit.msg;

/**
 * Asks XSplit to start (1), stop (2) or toggle (3) streaming to a broadcaster (e.g. "Twitch").
 */
public class SetXSplitStreamingStateMessage {

	private final int type;
	private final String broadcaster;

	public SetXSplitStreamingStateMessage(int type, String broadcaster) {
		this.type = type;
		this.broadcaster = broadcaster;
	}

	public int getType() {
		return type;
	}

	public String getBroadcaster() {
		return broadcaster;
	}

}
