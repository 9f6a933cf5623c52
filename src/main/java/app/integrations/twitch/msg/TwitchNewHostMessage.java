package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

/**
 * Another channel started hosting this channel.
 */
public class TwitchNewHostMessage extends BaseEventMsg {

	private final String host;

	public TwitchNewHostMessage(String host) {
		super();
		this.host = host;
	}
}
