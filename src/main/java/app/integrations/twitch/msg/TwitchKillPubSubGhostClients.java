package app.integrations.twitch.msg;

/**
 * Posted by a PubSub connection that just opened: every other PubSub connection closes itself.
 */
public class TwitchKillPubSubGhostClients {

	private final String id;

	public TwitchKillPubSubGhostClients(String id) {
		this.id = id;
	}

	/**
	 * @return the id of the connection that stays
	 */
	public String getId() {
		return id;
	}
}
