package app.integrations.xsplit.msg;

/**
 * Asks XSplit to stop broadcasting to this broadcaster (e.g. "Twitch").
 */
public class RequestXSplitStopBroadcastEvent {

	private final String broadcaster;

	public RequestXSplitStopBroadcastEvent(String broadcaster) {
		this.broadcaster = broadcaster;
	}

	public String getBroadcaster() {
		return broadcaster;
	}

}
