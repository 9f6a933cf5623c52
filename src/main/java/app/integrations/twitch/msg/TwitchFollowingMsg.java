/*
 * Carries the follower's name, fixed at construction, with no getter to read it back.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

/**
 * Someone followed the channel.
 */
public class TwitchFollowingMsg extends BaseEventMsg {

	private final String follower;

	public TwitchFollowingMsg(String follower) {
		super();
		this.follower = follower;
	}
}
