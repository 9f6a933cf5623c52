/*
 * Holds one action value as an id, a type and an arbitrary object, serialized under the upper-case
 * keys ID, VAL and TYPE.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionValue {

	private String id;
	private String type;
	private Object value;
	
	private final static String KEY_ID = "ID";
	private final static String KEY_VAL = "VAL";
	private final static String KEY_TYPE = "TYPE";
	
	public PluginActionValue() {
		
	}
	
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(KEY_ID, id);
		// org.json's put removes the key when the value is null, so unset fields are left out of
		// the output.
		jsonObject.put(KEY_VAL, value);
		jsonObject.put(KEY_TYPE, type);
		
		return jsonObject;
		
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

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public static PluginActionValue create(String id, String type, Object val) {
		
		PluginActionValue item = new PluginActionValue();
		
		item.setValue(val);
		item.setId(id);
		item.setType(type);
		
		return item;
		
	}

	/**
	 * Keys that are missing leave their fields null; VAL keeps whatever object org.json parsed it
	 * as, not a string.
	 */
	public static PluginActionValue createFromJson(JSONObject json) {
		
		PluginActionValue item = new PluginActionValue();
		
		if(json.has(KEY_ID)) {
			item.setId(json.getString(KEY_ID));
		}
		
		if(json.has(KEY_VAL)) {
			item.setValue(json.get(KEY_VAL));
		}
		
		if(json.has(KEY_TYPE)) {
			item.setType(json.getString(KEY_TYPE));
		}
		
		return item;
	}
	
	
	
}
