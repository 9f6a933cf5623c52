package app.integrations.xsplit.msg;

/**
 * Asks XSplit to toggle the mute of the speakers.
 */
public class RequestXSplitToggleSpeakerMuteEvent {

	public RequestXSplitToggleSpeakerMuteEvent() {
	}

}
