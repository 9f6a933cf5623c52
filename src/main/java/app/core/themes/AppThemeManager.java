package app.core.themes;

import app.core.utilities.Pref;

import java.util.HashMap;

/**
 * Knows the colour themes of the app; the current one is the one Pref's getTheme() names.
 */
public class AppThemeManager {

	public static final int THEME_DARK = 1001;
	public static final int THEME_MIDNIGHT = 1002;

	/** Colours of the action categories, by kColorIndex: { primary, dark }. */
	private static final String[][] CATEGORY_COLORS = {
			{ "#3F6E9A", "#2D5273" }, // 0 events
			{ "#8E5BA8", "#6B4380" }, // 1 logic
			{ "#4C8C6A", "#386A4F" }, // 2 files, states
			{ "#C0793A", "#925B2B" }, // 3 navigation, http
			{ "#3A8FA0", "#2A6B78" }, // 4 input, system
			{ "#B8584E", "#8C423A" }, // 5 run
			{ "#7A7A7A", "#5A5A5A" }, // 6
			{ "#AA4466", "#80334D" }, // 7 media, visuals, photoshop
			{ "#1D8FD6", "#166CA1" }, // 8 twitter
			{ "#5C6B7A", "#45515C" }, // 9 obs, slobs, xsplit
			{ "#6441A5", "#4B317C" }, // 10 twitch
			{ "#9A8B3C", "#73682D" }, // 11
			{ "#3C9A8B", "#2D7368" }, // 12
			{ "#607D8B", "#485E69" }, // 13 plug-ins
			{ "#D64B5A", "#A13844" }, // 14 streamelements
			{ "#8B6F47", "#684F35" }, // 15
	};

	private static AppThemeManager instance;

	private final HashMap<Integer, AppTheme> themes = new HashMap<>();

	private AppThemeManager() {
		themes.put(THEME_DARK, new AppTheme(THEME_DARK, "#222222", "#2B2B2B", "#333333", "#607080", "#FFFFFF", CATEGORY_COLORS));
		themes.put(THEME_MIDNIGHT, new AppTheme(THEME_MIDNIGHT, "#161B26", "#1E2533", "#283042", "#4F6A96", "#FFFFFF", CATEGORY_COLORS));
	}

	public static synchronized AppThemeManager get() {
		if (instance == null) {
			instance = new AppThemeManager();
		}
		return instance;
	}

	public AppTheme getCurrentTheme() {
		AppTheme theme = themes.get(Pref.get().getTheme());
		return theme != null ? theme : themes.get(THEME_DARK);
	}

	public String getCurrentColorScheme() {
		return getCurrentTheme().getColorScheme();
	}
}
