package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

/**
 * A (re)subscription or gifted subscription in the channel.
 * The sub type is one of TwitchApi.SUB_TYPE_*, the tier one of TwitchApi.SUB_TIER_*.
 */
public class TwitchNewSubscriberEvent extends BaseEventMsg {

	private final String gifter;
	private final String recipient;
	private final int subType;
	private final int tierType;

	public TwitchNewSubscriberEvent(String gifter, String recipient, int subType, int tierType) {
		super();
		this.gifter = gifter;
		this.recipient = recipient;
		this.subType = subType;
		this.tierType = tierType;
	}

	public int getSubType() {
		return subType;
	}

	public int getTierType() {
		return tierType;
	}
}
