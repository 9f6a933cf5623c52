package app.upgrades;

import java.util.ArrayList;

/**
 * One setting of a graphics upgrade option: a whole number ("int"), a colour ("color") or one of a list ("choice").
 * The value is kept in the form the device reads: the number, the colour as #AARRGGBB, the chosen text.
 */
public class GraphicsUpgradeOptionSetting {

	public static final String TYPE_INT = "int";
	public static final String TYPE_COLOR = "color";
	public static final String TYPE_CHOICE = "choice";

	private static final String DEFAULT_COLOR = "#FFFFFFFF";

	private final String key;
	private final String type;
	private final String label;
	private int min = 0;
	private int max = 0;
	private ArrayList<String> choices = new ArrayList<String>();
	private final String defaultValue;
	private String value;

	/**
	 * A whole number from min to max ("int"), starting at min.
	 */
	public GraphicsUpgradeOptionSetting(String key, String type, String label, int min, int max) {
		this.key = key;
		this.type = type;
		this.label = label;
		this.min = min;
		this.max = max;
		this.defaultValue = String.valueOf(min);
		this.value = defaultValue;
	}

	/**
	 * A colour ("color"), starting at white.
	 */
	public GraphicsUpgradeOptionSetting(String key, String type, String label) {
		this.key = key;
		this.type = type;
		this.label = label;
		this.defaultValue = DEFAULT_COLOR;
		this.value = defaultValue;
	}

	/**
	 * One of the given choices ("choice"), starting at defaultChoice.
	 */
	public GraphicsUpgradeOptionSetting(String key, String type, String label, ArrayList<String> choices, String defaultChoice) {
		this.key = key;
		this.type = type;
		this.label = label;
		this.choices = new ArrayList<String>(choices);
		this.defaultValue = defaultChoice;
		this.value = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public ArrayList<String> getChoices() {
		return choices;
	}

	public void reset() {
		value = defaultValue;
	}

	/**
	 * @return the number of an "int" setting, kept within min and max
	 */
	public int getIntValue() {
		try {
			return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
		} catch (NumberFormatException e) {
			return min;
		}
	}

	public void setIntValue(int newValue) {
		value = String.valueOf(Math.max(min, Math.min(max, newValue)));
	}

	/**
	 * @return the value as the device reads it (colours as #AARRGGBB)
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		if (newValue == null) {
			return;
		}
		if (TYPE_INT.equals(type)) {
			try {
				setIntValue(Integer.parseInt(newValue.trim()));
			} catch (NumberFormatException e) {
				// keep the current value
			}
		} else if (TYPE_COLOR.equals(type)) {
			if (newValue.matches("#[0-9a-fA-F]{8}")) {
				value = newValue;
			} else if (newValue.matches("#[0-9a-fA-F]{6}")) {
				value = "#FF" + newValue.substring(1);
			}
		} else {
			value = newValue;
		}
	}

	/**
	 * @return the colour of a "color" setting as CSS reads it (#RRGGBBAA)
	 */
	public String getCssColor() {
		return "#" + value.substring(3) + value.substring(1, 3);
	}

	/**
	 * Sets a colour given as CSS writes it (#RRGGBBAA).
	 */
	public void setCssColor(String rgba) {
		if (rgba != null && rgba.matches("#[0-9a-fA-F]{8}")) {
			value = ("#" + rgba.substring(7) + rgba.substring(1, 7)).toUpperCase();
		}
	}

	/**
	 * @return the value for the JSON the device gets: a number for "int", text otherwise
	 */
	public Object toJsonValue() {
		if (TYPE_INT.equals(type)) {
			return getIntValue();
		}
		return value;
	}
}
