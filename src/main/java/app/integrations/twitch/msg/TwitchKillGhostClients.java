package app.integrations.twitch.msg;

/**
 * Posted by a chat connection that just opened: every other chat connection closes itself.
 */
public class TwitchKillGhostClients {

	private final String id;

	public TwitchKillGhostClients(String id) {
		this.id = id;
	}

	/**
	 * @return the id of the connection that stays
	 */
	public String getId() {
		return id;
	}
}
