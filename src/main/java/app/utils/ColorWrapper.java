/*
 * Holds one mutable JavaFX color that can be scaled by a factor, blended toward another wrapper
 * and written out as "#RRGGBBAA" or "#AARRGGBB" hex. JavaFX colors cannot be changed in place, so
 * multiply and interpolate each replace the held color with a new one. A value obtained earlier
 * through toColor therefore keeps the old color.
 */
package app.utils;

/**
 * Wrapper for Color
 * Allows colors to be multiplied
 */
public class ColorWrapper {
    private javafx.scene.paint.Color color;

    public ColorWrapper() {
        // Defaults to opaque white.
        color = new javafx.scene.paint.Color(1, 1, 1, 1);
    }

    public ColorWrapper(javafx.scene.paint.Color color) {
        this.color = color;
    }

    public ColorWrapper(String hex) {
        // Color.web accepts web-style color strings and throws IllegalArgumentException for text
        // it cannot parse.
        color = javafx.scene.paint.Color.web(hex);
    }

    public javafx.scene.paint.Paint toColor() {
        return this.color;
    }

    /**
     * Multiply the individual RGB values by a factor, keeping the opacity
     * @param factor A value which the RGB values will be multiplied by
     */
    public void multiply(float factor) {
        // Each channel is capped at 1, so 0.8 times 1.5 becomes 1.0 rather than 1.2, while 0.5
        // times 1.5 gives 0.75; there is no lower cap, so a negative factor makes the Color
        // constructor throw.
        double r = Math.min(1, color.getRed() * factor);
        double g = Math.min(1, color.getGreen() * factor);
        double b = Math.min(1, color.getBlue() * factor);
        double a = color.getOpacity();

        color = new javafx.scene.paint.Color(r, g, b, a);
    }

    /**
     * Truncates each channel times 255 and pads it to two digits, giving "#RRGGBBAA"; opaque white
     * gives "#ffffffff".
     */
    public String toHexRGBA() {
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
     * Same conversion as toHexRGBA, with alpha moved to the front.
     */
    public String toHexARGB() {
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
        return "#" + alpha + red + green + blue;
    }

    public void interpolate (ColorWrapper endColor, double i) {
        // JavaFX blends each channel linearly: i of 0 or less keeps the current color, 1 or more
        // takes endColor's, and 0.5 gives the midpoint; endColor itself is not changed.
        this.color = color.interpolate(endColor.color, i);
    }
}
