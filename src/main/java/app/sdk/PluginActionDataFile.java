/*
 * File-type plugin action data: a default string and a list of file patterns. These are written to
 * JSON, and read back from it, with the inherited id, label and type.
 */
package app.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginActionDataFile extends PluginActionData {

	private final static String KEY_EXTENSIONS = "extensions";
	
	private String defaultValue = "";
	private ArrayList<String> extensions = new ArrayList<>();
	
	public PluginActionDataFile() {
		
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String value) {
		defaultValue = value;
	}
	
	/**
	 * @return the file patterns the file chooser accepts, as "*.png"; empty means all files
	 */
	public List<String> getExtensions() {
		// Returns the list itself, typed as List, so changes made by the caller change this
		// object's patterns.
		return extensions;
	}

	@Override
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(KEY_ID, this.getId());
		jsonObject.put(KEY_LBL, this.getLabel());
		jsonObject.put(KEY_TYPE, this.getType());
		jsonObject.put(KEY_DEFAULT_VALUE, this.defaultValue);
		jsonObject.put(KEY_EXTENSIONS, new JSONArray(this.extensions));
		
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
		
		// The type is always set, and it falls back to TYPE_FILE when the key is missing.
		this.setType(jsonObject.optString(KEY_TYPE, TYPE_FILE));
		
		if(jsonObject.has(KEY_DEFAULT_VALUE)) {
			this.setDefaultValue(jsonObject.get(KEY_DEFAULT_VALUE).toString());
		}
		
		if(jsonObject.has(KEY_EXTENSIONS)) {
			JSONArray array = jsonObject.getJSONArray(KEY_EXTENSIONS);
			// Cleared only when the key is present; a missing key keeps the current patterns.
			extensions.clear();
			for(int i = 0; i < array.length(); i++) {
				String extension = array.getString(i).trim();
				// Entries are trimmed, and empty ones are dropped; for example, [" *.png ", ""]
				// becomes ["*.png"].
				if(!extension.isEmpty()) {
					extensions.add(extension);
				}
			}
		}
		
	}
	
}
