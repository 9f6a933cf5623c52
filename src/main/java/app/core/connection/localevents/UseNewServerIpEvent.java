/*
 * An immutable event that carries a single IP string, fixed at construction.
 */
package app.core.connection.localevents;

public class UseNewServerIpEvent {

	private final String ip;

	public UseNewServerIpEvent(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}
}
