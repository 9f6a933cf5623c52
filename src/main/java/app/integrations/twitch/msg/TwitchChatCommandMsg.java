package app.integrations.twitch.msg;

/**
 * A raw IRC line the chat connection has to send.
 */
public class TwitchChatCommandMsg {

	private final String cmd;

	public TwitchChatCommandMsg(String cmd) {
		this.cmd = cmd;
	}

	public String getCmd() {
		return cmd;
	}
}
