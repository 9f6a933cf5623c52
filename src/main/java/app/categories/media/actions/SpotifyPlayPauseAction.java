/*
 * Builds a fixed, non-editable media action that toggles playback through the native helper and
 * carries no user data. It saves to JSON as just its type key and reads as "[Media] Toggle Play /
 * Pause" in text. Its row layout is two joined labels coloured from theme slot 7.
 */
package app.categories.media.actions;

import app.WindowsFuncJNI;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class SpotifyPlayPauseAction extends BaseAction {
    private static final long serialVersionUID = -408595446400166508L;

    /**
     * Written under KEY_TYPE by toJson, and it is the only value the saved form carries, so
     * changing it changes what gets written for every action of this kind.
     */
    public static final String TYPE = "SPOTIFY_PLAYPAUSE";
    private static final String PRETTY_TYPE = "Media";
    /**
     * Both the primary and the dark colour are read from this one theme slot, so the two halves of
     * the row use a matching pair.
     */
    public static final int THEME_COLOR_INDEX = 7;

    @Override
    public void doAction() {
        // A new helper instance is made on each call; nothing is kept between presses.
        new WindowsFuncJNI().doMediaPlayPause(); // System keys
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // Only the type key is written because the action has no settings, so every instance
        // produces the same one-key object.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", SpotifyPlayPauseAction.TYPE);
        return jsonObject;
    }

    /**
     * Ignores its input: nothing is configurable (isEditable returns false), so there is no state
     * to restore.
     */
    @Override
    public void fromJsonString(String jsonString) {

    }

    @Override
    public String toDetailedString() {
        // Gives "[Media] Toggle Play / Pause", built from the two getters below.
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Toggle Play / Pause";
    }

    @Override
    public Color getColorPrimary() {
        // Looked up on every call from ThemeUtil.currentTheme, so a theme switch shows the next
        // time the layout is built.
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    @Override
    public boolean isEditable() {
        return false;
    }


    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
                                int overrideRadiusLeftBottom) {

        // Converted to hex strings because they are spliced into the JavaFX CSS below.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // Zero spacing lets the labels touch. With radius 10 on the left corners of the first
        // label and on the right corners of the second, they read as one rounded pill.
        HBox line = new HBox(0);
        Label actionType = new Label(getTypeString());
        actionType.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: 10 0 0 10;"
                + "    -fx-pref-height: 36px;"
                + "-fx-padding: 0 20 0 20;"
                + "-fx-text-fill: #ffffff;"
        );
        Label values = new Label(getUserDataString());
        values.setStyle("-fx-background-color: " + colorSecond + ";"
                + "-fx-background-radius: 0 10 10 0;"
                + "    -fx-pref-height: 36px;"
                + "-fx-padding: 0 20 0 20;"
                + "-fx-text-fill: #ffffff;"
        );

        line.getChildren().addAll(actionType, values);

        // The same top and bottom insets on both labels keep them level within the row.
        HBox.setMargin(actionType, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(values, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }
}
