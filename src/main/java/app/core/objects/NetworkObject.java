/*
 * Holds an interface's ip, name and mac; parse and toString convert to and from the text form
 * "<ip> (<name>) <mac>".
 */
package app.core.objects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A network interface the server can listen on, kept in the settings as "<ip> (<name>) <mac>".
 */
public class NetworkObject {

	private static final Pattern FORMAT = Pattern.compile("^(\\S+) \\((.*)\\)\\s?(.*)$");

	private String ip;
	private final String name;
	private final String mac;

	public NetworkObject(String ip, String name, String mac) {
		this.ip = ip;
		this.name = name;
		this.mac = mac;
	}

	public static NetworkObject parse(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = FORMAT.matcher(text.trim());
		if (!matcher.matches()) {
			return null;
		}
		return new NetworkObject(matcher.group(1), matcher.group(2), matcher.group(3).trim());
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	@Override
	public String toString() {
		return ip + " (" + name + ") " + mac;
	}
}
