/*
 * Holds one user-defined state: an id, a display name, a default value and a colour. getJson and
 * fromJsonString convert it to and from a JSONObject under fixed STATE_* keys.
 */
package app.core.states.customstates;

import org.json.JSONObject;

public class CustomState {

	private static final String KEY_ID = "STATE_ID"; //$NON-NLS-1$
	private static final String KEY_PRETTY = "STATE_PRETTY_NAME"; //$NON-NLS-1$
	private static final String KEY_DEFAULT = "STATE_DEFAULT_VALUE"; //$NON-NLS-1$
	private static final String KEY_COLOR = "STATE_COLOR"; //$NON-NLS-1$
	private String id;
	private String prettyName;
	private String defaultValue;
	/**
	 * States built in code, and JSON without STATE_COLOR, keep this value, which is also index 0
	 * of the manager's colorValues.
	 */
	private String color = "#4682d4";

	public CustomState(String id, String prettyName, String defaultValue) {
		this.id = id;
		this.prettyName = prettyName;
		this.defaultValue = defaultValue;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_ID, id);
		json.put(KEY_PRETTY, prettyName);
		json.put(KEY_DEFAULT, defaultValue);
		json.put(KEY_COLOR, color);
		
		return json;
	}

	/**
	 * org.json throws a JSONException from getString when the id, name or default key is missing;
	 * only the colour key is optional.
	 */
	public static CustomState fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		
		CustomState state = new CustomState(
				json.getString(KEY_ID), 
				json.getString(KEY_PRETTY), 
				json.getString(KEY_DEFAULT)
			);
		
		if(json.has(KEY_COLOR))
			state.setColor(json.getString(KEY_COLOR));
		
		return state;
	}
	
	@Override
	public String toString() {
		// Returns the display name rather than the id wherever the object is turned into text.
		return this.prettyName;
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	public String getColor() {
		return color;
	}
}
