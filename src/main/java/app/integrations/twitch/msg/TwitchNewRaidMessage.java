/*
 * Carries the raider's name and the raid size as a string, both fixed at construction, with no
 * getters.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

/**
 * Another channel raided this channel.
 */
public class TwitchNewRaidMessage extends BaseEventMsg {

	private final String raider;
	private final String amount;

	public TwitchNewRaidMessage(String raider, String amount) {
		super();
		this.raider = raider;
		this.amount = amount;
	}
}
