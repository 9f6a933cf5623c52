/*
 * Loads bundled TrueType fonts from classpath resources into shared static Font fields at fixed
 * sizes, and offers a helper that loads any bundled font at a chosen size. setup must run before
 * the static fields are read, since they stay null until then.
 */
package app.utils;

import app.mainscreen.MainStage;

import java.io.InputStream;

import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * <h1>Font utilities</h1>
 */
public class FontUtils {

    public static Font fontDefault;
    public static Font fontTest;
    public static Font fontPropertiesHeader;
    public static Font fontPropertiesPaneHeader;

    /**
     * Returns the classpath path of the body font that setup loads into fontDefault, for callers
     * that need it at another size through createFontWithSize.
     */
    public static String getResourcesPathToRoboto() {

        return "/resources/font_Roboto-Regular.ttf";
    }

    public static void setup(Stage stage) {

        // The leading slash makes the lookup start from the classpath root, not from the package
        // of the stage's class.
        InputStream inputStream = stage.getClass().getResourceAsStream(
                "/resources/font_DancingScript.ttf");
        fontTest = Font.loadFont(inputStream, 12);

        inputStream = stage.getClass().getResourceAsStream(
                "/resources/font_Oswald-Regular.ttf");
        fontPropertiesHeader = Font.loadFont(inputStream, 16);

        // The same file is opened again because each loadFont call consumes the stream it is
        // given.
        inputStream = stage.getClass().getResourceAsStream(
                "/resources/font_Oswald-Regular.ttf");
        fontPropertiesPaneHeader = Font.loadFont(inputStream, 20);

        inputStream = stage.getClass().getResourceAsStream(
                "/resources/font_Roboto-Regular.ttf");
        fontDefault = Font.loadFont(inputStream, 12);
    }

    public static Font createFontWithSize(String relativeResourcePath, int size) {

        // Resolved through MainStage's class, so a path without a leading slash is looked up
        // relative to that class's package.
        InputStream inputStream = MainStage.class.getResourceAsStream(relativeResourcePath);
        return Font.loadFont(inputStream, size);
    }
}
