package app.core.fonts;

import app.core.logging.Logger;

import java.io.InputStream;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A font offered for button titles: its name in the lists, its css family name and its ttf file
 * (under /resources/fonts/), loaded the first time it is used.
 */
public class TPFont {

	private static final String FONTS_PATH = "/resources/fonts/";
	/** Line height (in font sizes) the button text layout expects. */
	private static final double NORMAL_LINE_HEIGHT = 1.2;
	private static final double MEASURE_SIZE = 100;

	private final String simpleName;
	private final String fullName;
	private final String ttfFile;
	private boolean loaded = false;
	private double extraLineHeight = 0;

	public TPFont(String simpleName, String cssFullName, String ttfFile) {
		this.simpleName = simpleName;
		this.fullName = cssFullName;
		this.ttfFile = ttfFile;
	}

	/**
	 * @return the css family name (the font is loaded first)
	 */
	public String getFullName() {
		load();
		return fullName;
	}

	/**
	 * @return the line spacing of this font beyond a normal one, at the given font size
	 */
	public double getLineExtraSpacing(double fontSize) {
		load();
		return extraLineHeight * fontSize;
	}

	private synchronized void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		try (InputStream in = TPFont.class.getResourceAsStream(FONTS_PATH + ttfFile)) {
			Font font = in == null ? null : Font.loadFont(in, MEASURE_SIZE);
			if (font == null) {
				Logger.get().logError("Fonts", "Could not load font " + simpleName + " (" + FONTS_PATH + ttfFile + ")");
				return;
			}
			Text oneLine = new Text("Ag");
			oneLine.setFont(font);
			Text twoLines = new Text("Ag\nAg");
			twoLines.setFont(font);
			double lineHeight = twoLines.getLayoutBounds().getHeight() - oneLine.getLayoutBounds().getHeight();
			extraLineHeight = Math.max(0, lineHeight / MEASURE_SIZE - NORMAL_LINE_HEIGHT);
		} catch (Exception e) {
			Logger.get().logError("Fonts", "Could not load font " + simpleName + ": " + e.getMessage());
		}
	}
}
