package app.core.themes;

import java.awt.Color;

/**
 * A colour theme of the app: the panel colours of the screens and the colour of each
 * action category (by the "kColorIndex" the actions carry).
 */
public class AppTheme {

	private final int id;
	private final String backgroundColor;
	private final String panelColor;
	private final String panelControlColor;
	private final String accentColor;
	private final String textColor;
	private final Color[] primaryColors;
	private final Color[] darkColors;

	public AppTheme(int id, String backgroundColor, String panelColor, String panelControlColor, String accentColor,
			String textColor, String[][] categoryColors) {
		this.id = id;
		this.backgroundColor = backgroundColor;
		this.panelColor = panelColor;
		this.panelControlColor = panelControlColor;
		this.accentColor = accentColor;
		this.textColor = textColor;
		this.primaryColors = new Color[categoryColors.length];
		this.darkColors = new Color[categoryColors.length];
		for (int i = 0; i < categoryColors.length; i++) {
			primaryColors[i] = Color.decode(categoryColors[i][0]);
			darkColors[i] = Color.decode(categoryColors[i][1]);
		}
	}

	public int getId() {
		return id;
	}

	public String getPanelColor() {
		return panelColor;
	}

	public String getPanelControlColor() {
		return panelControlColor;
	}

	public String getAccentColor() {
		return accentColor;
	}

	/**
	 * Inline style defining the looked-up colours of this theme, for a root node:
	 * tp-background, tp-panel, tp-panel-control, tp-accent, tp-text (and the base colours of the standard controls).
	 */
	public String getColorScheme() {
		return "tp-background: " + backgroundColor + ";"
				+ "tp-panel: " + panelColor + ";"
				+ "tp-panel-control: " + panelControlColor + ";"
				+ "tp-accent: " + accentColor + ";"
				+ "tp-text: " + textColor + ";"
				+ "-fx-base: " + panelControlColor + ";"
				+ "-fx-accent: " + accentColor + ";";
	}

	/**
	 * Main colour of an action category.
	 */
	public Color getPrimaryColor(int colorIndex) {
		return primaryColors[Math.floorMod(colorIndex, primaryColors.length)];
	}

	/**
	 * Darker colour of an action category (value parts of an action line).
	 */
	public Color getDarkColor(int colorIndex) {
		return darkColors[Math.floorMod(colorIndex, darkColors.length)];
	}
}
