package app.sdk.localmessages;

/**
 * Asks the connection of a plugin to send it its settings (the JSON of Plugin.getSettingsJson).
 */
public class PluginSettingsUpdated {

	private String pluginId;
	private String json;
	
	public PluginSettingsUpdated(String pluginId, String json) {
		this.pluginId = pluginId;
		this.json = json;
	}

	public String getPluginId() {
		return pluginId;
	}

	public String getJson() {
		return json;
	}
}
