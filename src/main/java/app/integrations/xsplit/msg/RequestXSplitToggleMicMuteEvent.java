package app.integrations.xsplit.msg;

/**
 * Asks XSplit to toggle the mute of the microphone.
 */
public class RequestXSplitToggleMicMuteEvent {

	public RequestXSplitToggleMicMuteEvent() {
	}

}
