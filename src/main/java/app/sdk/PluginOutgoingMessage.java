/*
 * Builds the JSON message sent to a plugin: a type ("action" by default, or "down", "up",
 * "connectorChange"), the pluginId, an action or connector id, and a data array of id and value
 * pairs. Setters configure the object before toJson or toJsonString is called.
 */
package app.sdk;

import app.utils.StateStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A message sent to a plugin, serialized as JSON
 */
public class PluginOutgoingMessage {
	
	private String pluginId;
	private String actionId;
	private ArrayList<PluginActionValue> data = new ArrayList<>();
	private String type = "action"; // action, down, up, connectorChange
	/**
	 * -1 means "not set"; any value of 0 or more switches toJson to the connector form.
	 */
	private int value = -1; // When > -1 then connector value gets set
	
	public PluginOutgoingMessage() {
	
	}
	
	public String toJsonString() {
		return toJson().toString();
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", this.type);
		json.put("pluginId", this.pluginId);
		// Example: after setConnectorValue(40) the message carries "value":40 and the action id
		// under "connectorId" instead of "actionId".
		if (value > -1) {
			json.put("value", this.value);
			json.put("connectorId", this.actionId);
		} else {
			json.put("actionId", this.actionId);
		}
		JSONArray array = new JSONArray();
		for (PluginActionValue pluginActionValue : data) {
			JSONObject dataItem = new JSONObject();
			dataItem.put("id", pluginActionValue.getId());
			// Text and number values must be Strings here, because of the cast; state placeholders
			// in them are filled in by StateStore. Values of any other type are sent as stored.
			if (pluginActionValue.getType().equalsIgnoreCase("text") ||
					pluginActionValue.getType().equalsIgnoreCase("number")) {
				dataItem.put("value", StateStore.formatWithStateReplacement((String) pluginActionValue.getValue()));
			} else {
				dataItem.put("value", pluginActionValue.getValue());
			}
			array.put(dataItem);
		}
		json.put("data", array);
		return json;
	}
	
	public String getPluginId() {
		return pluginId;
	}
	
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
	
	public void setActionId(String id) {
		this.actionId = id;
	}
	
	public void setValues(ArrayList<PluginActionValue> values) {
		// Keeps the caller's list itself, so later changes to it reach the next toJson.
		this.data = values;
	}
	
	public void setTypeButtonDown() {
		this.type = "down";
	}
	
	public void setTypeButtonUp() {
		this.type = "up";
	}
	
	public void setConnectorChange() {
		this.type = "connectorChange";
	}
	
	public void setConnectorValue(int value) {
		this.value = value;
	}
}
