package app.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A message of a given type sent to one plugin, serialized as JSON with its data as top level attributes
 */
public class PluginMessage {
	
	private String pluginId;
	private String type; // listChange
	private LinkedHashMap<String, String> data = new LinkedHashMap<>();
	
	public PluginMessage(String pluginId, String type) {
		this.pluginId = pluginId;
		this.type = type;
	}
	
	public void addData(String key, String value) {
		data.put(key, value);
	}
	
	public String toJsonString() {
		return toJson().toString();
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", this.type);
		json.put("pluginId", this.pluginId);
		for (Map.Entry<String, String> entry : data.entrySet()) {
			json.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		}
		return json;
	}
	
	public String getPluginId() {
		return pluginId;
	}
}
