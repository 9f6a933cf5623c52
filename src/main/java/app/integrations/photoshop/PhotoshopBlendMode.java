package app.integrations.photoshop;

import app.core.objects.IntStringPair;

import java.util.ArrayList;

/**
 * The blend modes of a Photoshop layer. Each name, without spaces and upper-cased, is the constant of
 * Photoshop's scripting enum {@code BlendMode} (so "Color Burn" is {@code BlendMode.COLORBURN}).
 */
public class PhotoshopBlendMode {

	public static final int NORMAL = 2;

	private static final String[] NAMES = {
			"Pass Through", // 1, layer groups only
			"Normal", // 2
			"Dissolve",
			"Darken",
			"Multiply",
			"Color Burn",
			"Linear Burn",
			"Darker Color",
			"Lighten",
			"Screen",
			"Color Dodge",
			"Linear Dodge",
			"Lighter Color",
			"Overlay",
			"Soft Light",
			"Hard Light",
			"Vivid Light",
			"Linear Light",
			"Pin Light",
			"Hard Mix",
			"Difference",
			"Exclusion",
			"Subtract",
			"Divide",
			"Hue",
			"Saturation",
			"Color Blend",
			"Luminosity" };

	/**
	 * @return the blend modes, numbered from 1 in Photoshop's menu order
	 */
	public static ArrayList<IntStringPair> getBlendModes() {
		ArrayList<IntStringPair> modes = new ArrayList<>();
		for (int i = 0; i < NAMES.length; i++) {
			modes.add(new IntStringPair(i + 1, NAMES[i]));
		}
		return modes;
	}

	/**
	 * @return the blend mode with that number; Normal for an unknown number
	 */
	public static IntStringPair getBlendModeObject(int key) {
		if (key < 1 || key > NAMES.length) {
			key = NORMAL;
		}
		return new IntStringPair(key, NAMES[key - 1]);
	}
}
