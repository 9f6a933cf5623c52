/*
 * Choice-type plugin action data: a default string and an ordered list of allowed values. These
 * are written to JSON, and read back from it, with the inherited id, label and type.
 */
package app.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginActionDataChoice extends PluginActionData {

	private final static String KEY_VALUE_CHOICES = "valueChoices";
	
	private String defaultValue = "";
	private ArrayList<String> valueChoices = new ArrayList<>();
	
	public PluginActionDataChoice() {
		
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String value) {
		defaultValue = value;
	}
	
	/**
	 * Returns the list itself, not a copy, so changes made by the caller change this object's
	 * choices.
	 */
	public ArrayList<String> getChoices() {
		return valueChoices;
	}

	@Override
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(KEY_ID, this.getId());
		jsonObject.put(KEY_LBL, this.getLabel());
		jsonObject.put(KEY_TYPE, this.getType());
		jsonObject.put(KEY_DEFAULT_VALUE, this.defaultValue);
		jsonObject.put(KEY_VALUE_CHOICES, new JSONArray(this.valueChoices));
		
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
		
		// The type is always set, and it falls back to TYPE_CHOICE when the key is missing.
		this.setType(jsonObject.optString(KEY_TYPE, TYPE_CHOICE));
		
		if(jsonObject.has(KEY_DEFAULT_VALUE)) {
			// toString accepts any JSON value, so a number 5 becomes "5".
			this.setDefaultValue(jsonObject.get(KEY_DEFAULT_VALUE).toString());
		}
		
		if(jsonObject.has(KEY_VALUE_CHOICES)) {
			JSONArray array = jsonObject.getJSONArray(KEY_VALUE_CHOICES);
			// The old choices are dropped only when the key is present; without it, the current
			// list stays as it is.
			valueChoices.clear();
			for(int i = 0; i < array.length(); i++) {
				// Each element is stored as text, so [1, "a"] gives "1" and "a".
				valueChoices.add(array.get(i).toString());
			}
		}
		
	}
	
}
