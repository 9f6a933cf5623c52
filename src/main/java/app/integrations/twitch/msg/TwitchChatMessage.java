/*
 * Event message carrying one incoming chat message; the constructor fixes its type to
 * ON_TWITCH_CHAT_MESSAGE_EVENT, and the payload can be replaced later through setMessage.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.TwitchIncomingChatMessage;

public class TwitchChatMessage extends BaseEventMsg {
	
	private TwitchIncomingChatMessage message;
	
	public TwitchChatMessage(TwitchIncomingChatMessage message) {
		super();
		super.setEventType("ON_TWITCH_CHAT_MESSAGE_EVENT");
		this.message = message;
	}

	public TwitchIncomingChatMessage getMessage() {
		return message;
	}

	public void setMessage(TwitchIncomingChatMessage message) {
		this.message = message;
	}

}
