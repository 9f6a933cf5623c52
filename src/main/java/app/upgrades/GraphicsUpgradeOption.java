package app.upgrades;

import java.util.ArrayList;

/**
 * One look a graphics upgrade offers (e.g. "Rounded Border"), with its settings.
 * The scope tells where it applies: 1 on a button, 2 on a page.
 */
public class GraphicsUpgradeOption {

	public static final int SCOPE_BUTTON = 1;
	public static final int SCOPE_PAGE = 2;

	private final int id;
	private final String name;
	private final int scope;
	private final ArrayList<GraphicsUpgradeOptionSetting> settings = new ArrayList<GraphicsUpgradeOptionSetting>();

	public GraphicsUpgradeOption(int id, String name, int scope) {
		this.id = id;
		this.name = name;
		this.scope = scope;
	}

	public void addSetting(GraphicsUpgradeOptionSetting setting) {
		settings.add(setting);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getScope() {
		return scope;
	}

	public ArrayList<GraphicsUpgradeOptionSetting> getSettings() {
		return settings;
	}

	public GraphicsUpgradeOptionSetting getSetting(String key) {
		for (GraphicsUpgradeOptionSetting setting : settings) {
			if (setting.getKey().equals(key)) {
				return setting;
			}
		}
		return null;
	}

	/**
	 * @return the number of the "int" setting with this key, or defaultValue when the option has no such setting
	 */
	public int getSettingsValue(String key, int defaultValue) {
		GraphicsUpgradeOptionSetting setting = getSetting(key);
		if (setting == null || !GraphicsUpgradeOptionSetting.TYPE_INT.equals(setting.getType())) {
			return defaultValue;
		}
		return setting.getIntValue();
	}

	/**
	 * @return the value of the setting with this key (a colour as CSS reads it, #RRGGBBAA), or defaultValue when the
	 *         option has no such setting
	 */
	public String getSettingsValue(String key, String defaultValue) {
		GraphicsUpgradeOptionSetting setting = getSetting(key);
		if (setting == null) {
			return defaultValue;
		}
		if (GraphicsUpgradeOptionSetting.TYPE_COLOR.equals(setting.getType())) {
			return setting.getCssColor();
		}
		return setting.getValue();
	}

	/**
	 * @return true when this option applies in the context (1 button, 2 page, 5 slider: a slider takes the button
	 *         options)
	 */
	public boolean appliesTo(int context) {
		if (context == 5) {
			return scope == SCOPE_BUTTON;
		}
		return scope == context;
	}

	public void resetSettings() {
		for (GraphicsUpgradeOptionSetting setting : settings) {
			setting.reset();
		}
	}
}
