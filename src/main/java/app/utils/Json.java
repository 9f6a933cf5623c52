/*
 * Wraps an org.json JSONObject parsed once in the constructor. The getters without a default throw
 * JSONException when the key is missing or its value cannot be read as that type; the overloads
 * with a default return that default instead.
 */
package app.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject reader with defaults for the keys that may be absent.
 */
public class Json {

	private final JSONObject object;

	public Json(String json) throws JSONException {
		object = new JSONObject(json);
	}

	public boolean has(String key) {
		return object.has(key);
	}

	public String getString(String key) throws JSONException {
		return object.getString(key);
	}

	public String getString(String key, String defaultValue) {
		// A present value that is not a string comes back as its text form rather than the
		// default.
		return object.optString(key, defaultValue);
	}

	public int getInt(String key) throws JSONException {
		return object.getInt(key);
	}

	public int getInt(String key, int defaultValue) {
		return object.optInt(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return object.optBoolean(key, defaultValue);
	}

	public double getDouble(String key, double defaultValue) {
		return object.optDouble(key, defaultValue);
	}
}
