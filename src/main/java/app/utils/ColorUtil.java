/*
 * Holds the application's fixed palette as shared static Color constants and converts colors
 * between AWT objects, JavaFX objects and hex strings. The hex writers and readers come in
 * matching layouts. The "#RRGGBB" output of getHexStringFromColor is read back by
 * converHexToAwtColor. The "#RRGGBBAA" output of colorWithAlphaToRgbaHex is read by
 * converHexWithAlphaToAwtColorCorrectOrder and convertHexToJavaxColor, and the "#AARRGGBB" output
 * of colorWithAlphaToArgbHex by converHexWithAlphaToAwtColor. No field changes after class
 * initialisation, and every method depends only on its argument.
 */
package app.utils;

import java.awt.Color;

/**
 * Contains the color schemes for applications from a single point
 * Preferably access it statically
 */
public class ColorUtil {

    /**
     * Plain grey tones and button backgrounds; each constructor argument is a red, green or blue
     * value from 0 to 255, and alpha defaults to fully opaque (255).
     */
    public static final Color GREY282828 = new Color(40, 40, 40);
    public static final Color GREY1E1E1E = new Color(30, 30, 30);
    public static final Color GREY333333 = new Color(51, 51, 51);
    public static final Color GREY2F2F2F = new Color(47, 47, 48);
    public static final Color TEST_COLOR = new Color(100, 0, 0);
    public static final Color BACKGROUND_BUTTON_BLUE = new Color(94, 161, 209);
    public static final Color BACKGROUND_BUTTON_PURPLE = new Color(185, 161, 209);

    /**
     * Category colors come in base and _DARK pairs that are meant to be used together.
     */
    public static final Color CAT_IF_STATEMENTS = new Color(124, 171, 46);
    public static final Color CAT_IF_STATEMENTS_DARK = new Color(67, 108, 33);

    public static final Color CAT_LOGIC = new Color(240, 166, 46);
    public static final Color CAT_LOGIC_DARK = new Color(173, 109, 0);

    public static final Color CAT_RUN = new Color(49, 112, 135);
    public static final Color CAT_RUN_DARK = new Color(14, 86, 113);

    /**
     * Here, and in the blue action pair below, each dark component is exactly 40 below its base,
     * e.g. 186,60,108 becomes 146,20,68.
     */
    public static final Color CAT_NAV = new Color(186, 60, 108);
    public static final Color CAT_NAV_DARK = new Color(146, 20, 68);

    // Usable colors for actions
    public static final Color ACTION_GREY_BACKGROUND = new Color(80, 80, 80);
    public static final Color ACTION_GREY_BACKGROUND_DARK = new Color(40, 40, 40);
    public static final Color ACTION_GREY_BACKGROUND_LOGIC = new Color(117, 117, 117);
    public static final Color ACTION_BLUE_BACKGROUND = new Color(60, 108, 186);
    public static final Color ACTION_BLUE_BACKGROUND_DARK = new Color(20, 68, 146);
    public static final Color ACTION_BLUE_BACKGROUND_LOGIC = new Color(70, 149, 204);
    public static final Color ACTION_PURPLE_BACKGROUND = new Color(218, 3, 244);
    public static final Color ACTION_PURPLE_BACKGROUND_DARK = new Color(137, 20, 151);
    public static final Color ACTION_PURPLE_BACKGROUND_LOGIC = new Color(132, 0, 225);
    public static final Color ACTION_PURPLE_BACKGROUND_LOGIC_DARK = new Color(102, 18, 161);
    public static final Color ACTION_GREEN_BACKGROUND = new Color(40, 77, 10);
    public static final Color ACTION_GREEN_BACKGROUND_DARK = new Color(98, 149, 70);
    public static final Color ACTION_GREEN_BACKGROUND_LOGIC = new Color(98, 149, 70);
    public static final Color ACTION_GREEN_BACKGROUND_LOGIC_DARK = new Color(40, 77, 10);
    /**
     * In most of the base and _LIGHT pairs that follow, the second color has each component 40
     * lower, floored at 0, e.g. 229,203,11 becomes 189,163,0 for ACTION_WRITE_TEXT_BACKGROUND.
     */
    public static final Color ACTION_OS_BACKGROUND = new Color(186, 60, 60);
    public static final Color ACTION_OS_BACKGROUND_LIGHT = new Color(146, 20, 20);
    public static final Color ACTION_OPEN_URL_BACKGROUND = new Color(186, 127, 60);
    public static final Color ACTION_OPEN_URL_BACKGROUND_LIGHT = new Color(146, 87, 20);
    public static final Color ACTION_GOTO_PAGE_BACKGROUND = new Color(156, 60, 186);
    public static final Color ACTION_GOTO_PAGE_BACKGROUND_LIGHT = new Color(116, 20, 146);
    public static final Color ACTION_WRITE_TEXT_BACKGROUND = new Color(229, 203, 11);
    public static final Color ACTION_WRITE_TEXT_BACKGROUND_LIGHT = new Color(189, 163, 0);
    public static final Color ACTION_SPEECH_BACKGROUND = new Color(255, 123, 0);
    public static final Color ACTION_SPEECH_BACKGROUND_LIGHT = new Color(215, 83, 0);
    public static final Color ACTION_OBS_BACKGROUND = new Color(114, 96, 125);
    public static final Color ACTION_OBS_BACKGROUND_LIGHT = new Color(74, 46, 85);
    public static final Color ACTION_AUDIO_FILE_BACKGROUND = new Color(51, 137, 165);
    public static final Color ACTION_AUDIO_FILE_BACKGROUND_LIGHT = new Color(11, 97, 125);
    public static final Color ACTION_HUE = new Color(102, 153, 102);
    public static final Color ACTION_HUE_DARK = new Color(26, 77, 26);
    /**
     * Color.decode parses the "#" string as a 24-bit RGB value and throws NumberFormatException on
     * bad input; this runs during class initialisation, so a malformed literal would make loading
     * the whole class fail.
     */
    public static final Color ACTION_STREAM_ELEMENTS = Color.decode("#5771db");
    public static final Color ACTION_STREAM_ELEMENTS_DARK = Color.decode("#1d1e31");
    public static final Color ACTION_PLUGIN =  new Color(111,111,111);
    public static final Color ACTION_PLUGIN_DARK = new Color(77,77,77);
    /**
     * Must stay declared after ACTION_STREAM_ELEMENTS: static fields initialise in textual order,
     * and Color.decode is not a compile-time constant, so moving this array above it would store
     * null in the last slot. Holds 15 entries indexed in step with PASTELS_DARK.
     */
    public static final Color[] PASTELS = new Color[] {
            new Color(164, 198, 57),
            new Color(242, 207, 89),
            new Color(158, 107, 167),
            new Color(156, 138, 222),
            new Color(132, 180, 200),
            new Color(225, 126, 118),
            new Color(0, 0, 0),
            new Color(207, 121, 180),
            new Color(112, 174, 152),
            new Color(240, 163, 94),
            new Color(200, 180, 186),
            new Color(0, 0, 0),
            new Color(175, 110, 78),
            new Color(144, 144, 144),
            ACTION_STREAM_ELEMENTS,
    };

    /**
     * Entry i here is the darker partner of PASTELS[i], so both arrays must keep the same length
     * and order.
     */
    public static final Color[] PASTELS_DARK = new Color[] {
            new Color(132, 160, 46),
            new Color(194, 166, 71),
            new Color(116, 85, 122),
            new Color(126, 112, 178),
            new Color(106, 144, 160),
            new Color(181, 102, 96),
            new Color(0, 0, 0),
            new Color(171, 99, 147),
            new Color(90, 140, 122),
            new Color(192, 131, 76),
            new Color(160, 144, 150),
            new Color(0, 0, 0),
            new Color(141, 88, 64),
            new Color(116, 116, 116),
            ACTION_STREAM_ELEMENTS_DARK,
    };

    /**
     * Writes lowercase "#RRGGBB" with alpha dropped; %02x pads single digits, e.g. 94,161,209
     * gives "#5ea1d1".
     */
    public static String getHexStringFromColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Uses the float constructor, which takes components in 0.0-1.0 as JavaFX stores them, so no
     * scaling is needed; AWT rounds each to an 8-bit value and keeps opacity as alpha.
     */
    public static java.awt.Color convertFromJavaFXColor(javafx.scene.paint.Color color) {
        return new java.awt.Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(), (float) color.getOpacity());
    }

    /**
     * Scales each 0-255 component down to 0.0-1.0, e.g. red 51 becomes 0.2 and alpha 255 becomes
     * 1.0.
     */
    public static javafx.scene.paint.Color convertAwtColorToJavaFXColor(java.awt.Color color) {
        double r = color.getRed() / 255.0;
        double g = color.getGreen() / 255.0;
        double b = color.getBlue() / 255.0;
        double a = color.getAlpha() / 255.0;
        javafx.scene.paint.Color convertedColor = new javafx.scene.paint.Color(r, g, b, a);
        return convertedColor;
    }

    /**
     * Expects "#RRGGBB": characters 1-2, 3-4 and 5-6 are parsed as base-16 bytes and anything
     * after is ignored, e.g. "#ff8000" gives 255,128,0; a shorter string throws
     * StringIndexOutOfBoundsException and non-hex digits throw NumberFormatException.
     */
    public static Color converHexToAwtColor(String colorValue) {
        return new Color(Integer.valueOf(colorValue.substring(1, 3),16),Integer.valueOf(colorValue.substring(3, 5), 16), Integer.valueOf(colorValue.substring(5, 7), 16));
    }

    /**
     * Reads the "#AARRGGBB" layout written by colorWithAlphaToArgbHex: the byte at 1-2 becomes
     * alpha and the next three become red, green and blue, e.g. "#80ff0000" is pure red at alpha
     * 128.
     */
    public static Color converHexWithAlphaToAwtColor(String colorValue) {
        return new Color(Integer.valueOf(colorValue.substring(3, 5), 16), Integer.valueOf(colorValue.substring(5, 7), 16), Integer.valueOf(colorValue.substring(7, 9), 16), Integer.valueOf(colorValue.substring(1, 3), 16));
    }

    /**
     * Reads "#RRGGBBAA" as written by colorWithAlphaToRgbaHex, with alpha last; the string needs
     * at least nine characters.
     */
    public static Color converHexWithAlphaToAwtColorCorrectOrder(String colorValue) {
        return new Color(Integer.valueOf(colorValue.substring(1, 3), 16), Integer.valueOf(colorValue.substring(3, 5), 16), Integer.valueOf(colorValue.substring(5, 7), 16), Integer.valueOf(colorValue.substring(7, 9), 16));
    }

    /**
     * Same "#RRGGBBAA" layout as converHexWithAlphaToAwtColorCorrectOrder but builds a JavaFX
     * color; each byte is divided by 255.0, e.g. "80" becomes about 0.502.
     */
    public static javafx.scene.paint.Color convertHexToJavaxColor(String hex) {
        // JavaFX expects components in the range 0.0 - 1.0
        return new javafx.scene.paint.Color(Integer.valueOf(hex.substring(1, 3),16) / 255.0,Integer.valueOf(hex.substring(3, 5), 16) / 255.0, Integer.valueOf(hex.substring(5, 7), 16) / 255.0, Integer.valueOf(hex.substring(7, 9), 16) / 255.0);
    }

    /**
     * All three channels must be strictly above 200, so 201,201,201 counts as near white while
     * 200,255,255 does not; alpha is ignored.
     */
    public static boolean isCloseProximityToWhite(Color color) {
        if (color.getBlue() > 200 && color.getGreen() > 200 && color.getRed() > 200) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Integer.toHexString drops leading zeros, so each one-digit part is padded to two characters,
     * e.g. 10,20,30,255 gives "#0a141eff"; AWT components never exceed 255, so no part is longer
     * than two digits.
     */
    public static String colorWithAlphaToRgbaHex(java.awt.Color color) {
        String red = Integer.toHexString(color.getRed());
        String green = Integer.toHexString(color.getGreen());
        String blue = Integer.toHexString(color.getBlue());
        String alpha = Integer.toHexString(color.getAlpha());
        if (red.length() == 1) {
            red = "0" + red;
        }

        if (green.length() == 1) {
            green = "0" + green;
        }

        if (blue.length() == 1) {
            blue = "0" + blue;
        }

        if (alpha.length() == 1) {
            alpha = "0" + alpha;
        }
        return "#" + red + green + blue + alpha;
    }

    /**
     * Scales the JavaFX 0.0-1.0 components by 255 and truncates, e.g. opacity 1.0 gives "ff" and
     * 0.5 gives 127.5, written as "7f"; padding then works as in the AWT overload.
     */
    public static String colorWithAlphaToRgbaHex(javafx.scene.paint.Color color) {
        String red = Integer.toHexString((int)(color.getRed() * 255));
        String green = Integer.toHexString((int)(color.getGreen() * 255));
        String blue = Integer.toHexString((int)(color.getBlue() * 255));
        String alpha = Integer.toHexString((int)(color.getOpacity() * 255));
        if (red.length() == 1) {
            red = "0" + red;
        }

        if (green.length() == 1) {
            green = "0" + green;
        }

        if (blue.length() == 1) {
            blue = "0" + blue;
        }

        if (alpha.length() == 1) {
            alpha = "0" + alpha;
        }
        return "#" + red + green + blue + alpha;
    }

    /**
     * Same padding as colorWithAlphaToRgbaHex but puts alpha first, e.g. 10,20,30,255 gives
     * "#ff0a141e", the layout converHexWithAlphaToAwtColor expects.
     */
    public static String colorWithAlphaToArgbHex(java.awt.Color color) {
        String red = Integer.toHexString(color.getRed());
        String green = Integer.toHexString(color.getGreen());
        String blue = Integer.toHexString(color.getBlue());
        String alpha = Integer.toHexString(color.getAlpha());
        if (red.length() == 1) {
            red = "0" + red;
        }

        if (green.length() == 1) {
            green = "0" + green;
        }

        if (blue.length() == 1) {
            blue = "0" + blue;
        }

        if (alpha.length() == 1) {
            alpha = "0" + alpha;
        }
        return "#" + alpha + red + green + blue;
    }

}
