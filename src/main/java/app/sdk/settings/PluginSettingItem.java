/*
 * Builds a plugin setting from its JSON declaration: name, default and readOnly flag. It then
 * takes the value stored in the preferences for that plugin name and setting name, falling back to
 * the default. Only fromJson creates items, and setValue changes the in-memory value only.
 */
package app.sdk.settings;

import app.core.logging.Logger;
import app.core.utilities.Pref;

import org.json.JSONObject;

/**
 * A setting a plugin declares in its entry file. The value is stored per plugin name in the preferences.
 */
public class PluginSettingItem {

	private static final String KEY_NAME = "name";
	private static final String KEY_DEFAULT = "default";
	private static final String KEY_READ_ONLY = "readOnly";
	
	private String name = "";
	private String value = "";
	private boolean isReadOnly = false;
	
	private PluginSettingItem() {
		
	}
	
	public static PluginSettingItem fromJson(JSONObject json, String pluginName) {
		
		PluginSettingItem item = new PluginSettingItem();
		
		if(json.has(KEY_NAME)) {
			item.name = json.get(KEY_NAME).toString();
		} else {
			// A missing name is only logged; the item is still returned with an empty name.
			Logger.get().logError("Plugin System", "Missing Data: A setting needs a name, \"name\":\"settingname\" ");
		}
		
		String defaultValue = "";
		if(json.has(KEY_DEFAULT)) {
			defaultValue = json.get(KEY_DEFAULT).toString();
		}
		
		// An absent readOnly key means the setting is editable.
		item.isReadOnly = json.optBoolean(KEY_READ_ONLY, false);
		item.value = Pref.get().getPluginSetting(pluginName, item.name, defaultValue);
		
		return item;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}
}
