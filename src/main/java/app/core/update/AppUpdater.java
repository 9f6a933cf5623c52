/*
 * Process-wide holder for update state: it starts background checks and stores whether an update
 * is running and the display string of the newest remote version, which the check thread fills in
 * through setRemoveVersion.
 */
package app.core.update;

public class AppUpdater {

	/** singleton **/
	private static AppUpdater instance = null;
	
	private boolean isUpdating = false;
	
	/**
	 * Stays empty until a check finds a newer remote version.
	 */
	private String remoteUpdateString = "";
	
	private AppUpdater() {
	
	}
	
	/**
	 * Creates the instance on first use; the second null check inside the lock stops two racing
	 * threads from each creating one.
	 */
	public static AppUpdater get() {
		if (instance == null) {
			synchronized (AppUpdater.class) {
				if (instance == null) {
					instance = new AppUpdater();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Each call starts a new check thread and returns at once.
	 */
	public void checkForUpdates() {
		AppUpdateCheckThread check = new AppUpdateCheckThread();
		check.start();
	}
	
	public boolean isUpdating() {
		return isUpdating;
	}

	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}
	
	public void setRemoveVersion(String version) {
		remoteUpdateString = version;
	}
	
	public String getRemoteVersion() {
		return remoteUpdateString;
	}
}
