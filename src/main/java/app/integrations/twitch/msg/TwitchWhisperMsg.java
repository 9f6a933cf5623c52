/*
 * Carries the sender and the text of a whisper, both fixed at construction. The constructor sets
 * the event type to OnNewTwitchWhisperEvent.TYPE, and only the sender can be read back.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;

/**
 * A whisper was sent to the channel's account.
 */
public class TwitchWhisperMsg extends BaseEventMsg {

	private final String sender;
	private final String message;

	public TwitchWhisperMsg(String sender, String message) {
		super();
		super.setEventType(OnNewTwitchWhisperEvent.TYPE);
		this.sender = sender;
		this.message = message;
	}

	public String getSender() {
		return sender;
	}
}
