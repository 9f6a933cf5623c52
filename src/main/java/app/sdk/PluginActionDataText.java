/*
 * Text-type plugin action data: a default string, written to JSON and read back with the inherited
 * id, label and type.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionDataText extends PluginActionData {

	private String defaultValue = "";
	
	public PluginActionDataText() {
		
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String value) {
		defaultValue = value;
	}

	@Override
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(KEY_ID, this.getId());
		jsonObject.put(KEY_LBL, this.getLabel());
		jsonObject.put(KEY_TYPE, this.getType());
		jsonObject.put(KEY_DEFAULT_VALUE, this.defaultValue);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if(jsonObject.has(KEY_ID)) {
			// An id or label missing from the JSON leaves the current value unchanged.
			this.setId(jsonObject.getString(KEY_ID));
		}
		
		if(jsonObject.has(KEY_LBL)) {
			this.setLabel(jsonObject.getString(KEY_LBL));
		}
		
		// The type is always set, and it falls back to TYPE_TEXT when the key is missing.
		this.setType(jsonObject.optString(KEY_TYPE, TYPE_TEXT));
		
		if(jsonObject.has(KEY_DEFAULT_VALUE)) {
			// toString accepts any JSON value, so true becomes "true".
			this.setDefaultValue(jsonObject.get(KEY_DEFAULT_VALUE).toString());
		}
		
	}
	
}
