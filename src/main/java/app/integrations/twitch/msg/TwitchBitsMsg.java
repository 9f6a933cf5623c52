/*
 * Carries the cheering user and the bit count, both fixed at construction; only the count has a
 * getter.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

/**
 * Someone cheered bits in the channel.
 */
public class TwitchBitsMsg extends BaseEventMsg {

	private final String user;
	private final int amount;

	public TwitchBitsMsg(String user, int amount) {
		super();
		this.user = user;
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}
}
