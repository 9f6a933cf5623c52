package app.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An event sent to every connected plugin, serialized as JSON with its data as top level attributes
 */
public class PluginBroadcastMessage {
	
	private String event; // pageChange
	private LinkedHashMap<String, String> data = new LinkedHashMap<>();
	
	public PluginBroadcastMessage(String event) {
		this.event = event;
	}
	
	public void addData(String key, String value) {
		data.put(key, value);
	}
	
	public String toJsonString() {
		return toJson().toString();
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", "broadcast");
		json.put("event", this.event);
		for (Map.Entry<String, String> entry : data.entrySet()) {
			json.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		}
		return json;
	}
}
