package app.integrations.hue;

/**
 * A paired Philips Hue bridge: its address and the username the bridge gave when it was paired.
 */
public class PhilipsHueBridge {

	private final String ip;
	private final String username;

	public PhilipsHueBridge(String ip, String username) {
		this.ip = ip;
		this.username = username;
	}

	/**
	 * @return the address of the bridge (an IP, optionally with ":port")
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @return the username (API key) the bridge whitelisted for Touch Portal
	 */
	public String getUsername() {
		return username;
	}
}
