/*
 * An immutable event that carries an app code and a device name, both fixed when it is
 * constructed.
 */
package app.core.connection.localevents;

public class UnsecureCommunicationEvent {

	private final String appCode;
	private final String deviceName;

	public UnsecureCommunicationEvent(String appCode, String deviceName) {
		this.appCode = appCode;
		this.deviceName = deviceName;
	}

	public String getAppCode() {
		return appCode;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
