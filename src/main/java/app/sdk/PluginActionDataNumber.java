/*
 * Number input field: holds a double default, whether decimals are allowed (true unless the JSON
 * says otherwise) and an optional minimum and maximum. fromJsonString and toJson use the same
 * keys, so a round trip keeps every field that was present.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionDataNumber extends PluginActionData {

	private double defaultValue;
	private boolean isDecimal = true;
	/**
	 * The has flags record whether a bound was given; setMinValue and setMaxValue set them and
	 * nothing here clears them.
	 */
	private boolean hasMinValue = false;
	private double minValue = 0;
	private boolean hasMaxValue = false;
	private double maxValue = 0;
	
	private final static String KEY_ALLOW_DECIMALS = "allowDecimals"; 
	private final static String KEY_MIN_VALUE = "minValue";
	private final static String KEY_MAX_VALUE = "maxValue";
	
	public PluginActionDataNumber() {
		
	}

	/**
	 * Same effect as setDefaultValue.
	 */
	public void setDefault(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getDefaultValue() {
		// String concatenation gives Java's double text, so a default of 5 returns "5.0" even when
		// decimals are disallowed.
		return "" + defaultValue;
	}
	
	public void setDefaultValue(double value) {
		defaultValue = value;
	}

	public boolean isDecimal() {
		return isDecimal;
	}

	public void setDecimal(boolean isDecimal) {
		this.isDecimal = isDecimal;
	}
	
	public boolean isInteger() {
		return !isDecimal;
	}
	
	public boolean isDouble() {
		return isDecimal;
	}

	public boolean isHasMinValue() {
		return hasMinValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
		this.hasMinValue = true;
	}

	public boolean isHasMaxValue() {
		return hasMaxValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
		this.hasMaxValue = true;
	}

	@Override
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(KEY_ID, this.getId());
		jsonObject.put(KEY_LBL, this.getLabel());
		jsonObject.put(KEY_TYPE, this.getType());
		jsonObject.put(KEY_DEFAULT_VALUE, this.defaultValue);
		jsonObject.put(KEY_ALLOW_DECIMALS, this.isDecimal);
		
		// Bounds are written only when set, so the 0 of an unset bound never appears in the
		// output.
		if(this.hasMinValue) {
			jsonObject.put(KEY_MIN_VALUE, this.minValue);
		}
		
		if(this.hasMaxValue) {
			jsonObject.put(KEY_MAX_VALUE, this.maxValue);
		}
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
				
		// Each key is applied only when present, leaving earlier values untouched; getDouble and
		// getBoolean throw JSONException when a value cannot be converted.
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if(jsonObject.has(KEY_ID)) {
			this.setId(jsonObject.getString(KEY_ID));
		}
		
		if(jsonObject.has(KEY_LBL)) {
			this.setLabel(jsonObject.getString(KEY_LBL));
		}
		
		if(jsonObject.has(KEY_TYPE)) {
			this.setType(jsonObject.getString(KEY_TYPE));
		}
		
		if(jsonObject.has(KEY_DEFAULT_VALUE)) {
			this.setDefaultValue(jsonObject.getDouble(KEY_DEFAULT_VALUE));
		}
		
		if(jsonObject.has(KEY_ALLOW_DECIMALS)) {
			this.setDecimal(jsonObject.getBoolean(KEY_ALLOW_DECIMALS));
		}
		
		if(jsonObject.has(KEY_MIN_VALUE)) {
			this.setMinValue(jsonObject.getDouble(KEY_MIN_VALUE));
		}
		
		if(jsonObject.has(KEY_MAX_VALUE)) {
			this.setMaxValue(jsonObject.getDouble(KEY_MAX_VALUE));
		}
		
	}
	
}
