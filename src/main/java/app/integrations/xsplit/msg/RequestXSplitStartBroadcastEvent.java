package app.integrations.xsplit.msg;

/**
 * Asks XSplit to start broadcasting to this broadcaster (e.g. "Twitch").
 */
public class RequestXSplitStartBroadcastEvent {

	private final String broadcaster;

	public RequestXSplitStartBroadcastEvent(String broadcaster) {
		this.broadcaster = broadcaster;
	}

	public String getBroadcaster() {
		return broadcaster;
	}

}
