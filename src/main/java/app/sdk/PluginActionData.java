/*
 * Base class for typed action input fields read from plugin JSON. createDataObject picks a
 * subclass by the "type" key and lets it read its own fields through fromJsonString. It then
 * requires a label and an id and returns null on any failure. Subclasses supply the default value
 * as text and their own JSON form.
 */
package app.sdk;

import app.core.logging.Logger;

import org.json.JSONObject;

public abstract class PluginActionData {

	/**
	 * Accepted values of the "type" key; each one maps to exactly one subclass in
	 * createDataObject.
	 */
	public final static String TYPE_TEXT = "text";
	public final static String TYPE_NUMBER = "number";
	public final static String TYPE_SWITCH = "switch";
	public final static String TYPE_CHOICE = "choice";
	public final static String TYPE_FILE = "file";
	public final static String TYPE_FOLDER = "folder";
	public final static String TYPE_COLOR = "color";
	
	
	protected final static String KEY_ID = "id";
	protected final static String KEY_LBL = "label";
	protected final static String KEY_TYPE = "type";
	protected final static String KEY_DEFAULT_VALUE = "default";
	
	private String label;
	private String id;
	private String type;
	
	public PluginActionData() {
		
	}
	
	/**
	 * For {"type":"number","label":"L","id":"n"}, this builds a PluginActionDataNumber, fills it
	 * from the whole JSON, then sets the label and id again from the same keys. An unknown type
	 * returns null without logging. The label is checked before the id, and if either is missing
	 * an error is logged and the built object is discarded.
	 */
	public static PluginActionData createDataObject(JSONObject json) {
		
		PluginActionData pluginActionData = null;
		
		if(json.has(KEY_TYPE)) {
			String type = json.getString(KEY_TYPE);
			
			switch (type) {
			case TYPE_NUMBER:
				pluginActionData = new PluginActionDataNumber();
				break;
			case TYPE_TEXT:
				pluginActionData = new PluginActionDataText();
				break;
			case TYPE_SWITCH:
				pluginActionData = new PluginActionDataSwitch();
				break;
			case TYPE_FILE:
				pluginActionData = new PluginActionDataFile();
				break;
			case TYPE_FOLDER:
				pluginActionData = new PluginActionDataFolder();
				break;
			case TYPE_CHOICE:
				pluginActionData = new PluginActionDataChoice();
				break;
			case TYPE_COLOR:
				pluginActionData = new PluginActionDataColor();
				break;
			default:
				return null;
			}
			
			pluginActionData.fromJsonString(json.toString());
			
			if(json.has(KEY_LBL)) {
				String label = json.getString(KEY_LBL);
				pluginActionData.setLabel(label);
				
				if(json.has(KEY_ID)) {
					String id = json.getString(KEY_ID);
					pluginActionData.setId(id);
					return pluginActionData;
				}
				else {
					Logger.get().logError("Plugin System", "Missing Variable Data: needs an id, \"id\":\"idtext\" ");
					return null;
				}
				
			}else {
				Logger.get().logError("Plugin System", "Missing Variable Data: Action needs a name, \"name\":\"actionname\" ");
				return null;
			}
			
		}else
		{
			Logger.get().logError("Plugin System", "Missing Variable Data: this data object does not have a type and cannot be parsed.");
			return null;
		}
	}

	/**
	 * The default value as text, whatever type the subclass stores it as.
	 */
	public abstract String getDefaultValue();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Each subclass writes its own keys, including the shared id, label and type.
	 */
	public abstract JSONObject toJson();
	
	public abstract void fromJsonString(String jsonString);
}
