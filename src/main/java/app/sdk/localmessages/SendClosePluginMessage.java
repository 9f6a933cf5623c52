package app.sdk.localmessages;

/**
 * Asks the connection of a plugin to tell the plugin to close.
 */
public class SendClosePluginMessage {

	private String pluginId;
	
	public SendClosePluginMessage(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginId() {
		return pluginId;
	}
}
