package app.sdk.localmessages;

/**
 * Posted when the user clicks an option of a notification that a plugin owns.
 * Whether the notification had been read is not passed on to the plugin.
 */
public class PluginNotificationActionTriggered {

	private String pluginId;
	private String notificationId;
	private String optionId;
	
	public PluginNotificationActionTriggered(String pluginId, String notificationId, String optionId, boolean isRead) {
		this.pluginId = pluginId;
		this.notificationId = notificationId;
		this.optionId = optionId;
	}

	public String getPluginId() {
		return pluginId;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public String getOptionId() {
		return optionId;
	}
}
