package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

/**
 * A channel points reward was redeemed; the reward is known by its title.
 */
public class TwitchChannelPointsRedemptionMsg extends BaseEventMsg {

	private final String user;
	private final String rewardTitle;

	public TwitchChannelPointsRedemptionMsg(String user, String rewardTitle) {
		super();
		this.user = user;
		this.rewardTitle = rewardTitle;
	}

	/**
	 * @return the title of the redeemed reward
	 */
	public String getId() {
		return rewardTitle;
	}
}
