/*
 * Switch-type plugin action data: the default is held as a boolean. It is shown as "On" or "Off",
 * written to JSON as a boolean, and read back from either form.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionDataSwitch extends PluginActionData {

	/**
	 * These are the only two values the getter returns, and "On" is also accepted when reading.
	 */
	public final static String VALUE_ON = "On";
	public final static String VALUE_OFF = "Off";
	
	private boolean defaultValue = false;
	
	public PluginActionDataSwitch() {
		
	}

	/**
	 * @return "On" or "Off", the values the switch controls offer
	 */
	@Override
	public String getDefaultValue() {
		return defaultValue ? VALUE_ON : VALUE_OFF;
	}
	
	public void setDefaultValue(boolean value) {
		defaultValue = value;
	}

	@Override
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(KEY_ID, this.getId());
		jsonObject.put(KEY_LBL, this.getLabel());
		jsonObject.put(KEY_TYPE, this.getType());
		// The raw boolean is written, not "On" or "Off".
		jsonObject.put(KEY_DEFAULT_VALUE, this.defaultValue);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if(jsonObject.has(KEY_ID)) {
			this.setId(jsonObject.getString(KEY_ID));
		}
		
		if(jsonObject.has(KEY_LBL)) {
			this.setLabel(jsonObject.getString(KEY_LBL));
		}
		
		// The type is always set, and it falls back to TYPE_SWITCH when the key is missing.
		this.setType(jsonObject.optString(KEY_TYPE, TYPE_SWITCH));
		
		if(jsonObject.has(KEY_DEFAULT_VALUE)) {
			// the entry file has a boolean, older data may hold "On" / "Off"
			String value = jsonObject.get(KEY_DEFAULT_VALUE).toString();
			// True, "TRUE" or "on" give on; any other value, such as false, "Off", 1 or "yes",
			// gives off.
			this.setDefaultValue(value.equalsIgnoreCase("true") || value.equalsIgnoreCase(VALUE_ON));
		}
		
	}
	
}
