package app.core.themes;

/**
 * Holds the theme the action colours are taken from.
 */
public class ThemeUtil {

	public static AppTheme currentTheme = AppThemeManager.get().getCurrentTheme();

	/**
	 * (Re)loads the theme selected in the preferences.
	 */
	public static void loadCurrentTheme() {
		currentTheme = AppThemeManager.get().getCurrentTheme();
	}
}
