/*
 * Holds one process-wide set of mutable values: three Java-related strings, a profile string and
 * two device dimensions, starting empty or zero. getInstance lazily creates the single object, and
 * every caller then reads and writes the same fields through plain getters and setters, which do
 * no locking of their own.
 */
package app.utils;

public class SystemInfo {
	private String java_version = "";
	private String java_location = "";
	private String java_firewall_entry = "";
	private String firewallProfile = "";

	private int connectedDeviceWidth = 0;
	private int connectedDeviceHeight = 0;
	
	/**
	 * Created on the first getInstance call and never replaced afterward.
	 */
	private static SystemInfo instance = null;

	private SystemInfo() {
	}

	public static SystemInfo getInstance() {
		if (instance == null) {
			synchronized (SystemInfo.class) {
				// Checked again inside the lock so that two threads that both saw null create only
				// one object.
				if (instance == null) {
					instance = new SystemInfo();
				}
			}
		}

		return instance;
	}
	
	public String getJava_version() {
		return java_version;
	}

	public void setJava_version(String java_version) {
		this.java_version = java_version;
	}
	
	public String getJava_location() {
		return java_location;
	}

	public void setJava_location(String java_location) {
		this.java_location = java_location;
	}

	public String getJava_firewall_entry() {
		return java_firewall_entry;
	}

	public void setJava_firewall_entry(String java_firewall_entry) {
		this.java_firewall_entry = java_firewall_entry;
	}

	public void setConnectedDeviceWidth(int deviceButtonFieldWidth) {
		this.connectedDeviceWidth = deviceButtonFieldWidth;
	}

	public void setConnectedDeviceHeight(int deviceButtonFieldHeight) {
		this.connectedDeviceHeight = deviceButtonFieldHeight;
	}
	
	public int getConnectedDeviceWidth() {
		return connectedDeviceWidth;
	}

	public int getConnectedDeviceHeight() {
		return connectedDeviceHeight;
	}

	/**
	 * Writes firewallProfile, the same field getNetworkProfile reads.
	 */
	public void setNetworkProfile(String profile) {
		this.firewallProfile = profile;
	}
	
	public String getNetworkProfile() {
		return this.firewallProfile;
	}

}
