/*
 * Builds a non-editable action that, when triggered, posts a stop-audio request on the shared
 * PubSub bus instead of calling native code, leaving the work to whatever subscribes to that
 * event. It saves as its type key only, reads as "[Stop Audio] Stop all playing audio", and draws
 * as a single rounded label with localized text coloured from theme slot 7.
 */
package app.categories.media.actions;

import app.categories.media.localevents.RequestStopAudioEvent;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class StopAudioAction extends BaseAction {
    private static final long serialVersionUID = -8591038812987560312L;

    /**
     * Returned by getActionType and written by toJson under KEY_TYPE, so both report the same
     * identifier.
     */
    public static final String TYPE = "OBS_STOP_AUDIO_ACTION";
    private static final String PRETTY_TYPE = "Stop Audio";
    public static final int THEME_COLOR_INDEX = 7;

    @Override
    public void doAction() {
        // Posting an event decouples the trigger from the code that actually stops playback; a
        // fresh event is sent on each trigger.
        PubSub.get().post(new RequestStopAudioEvent());
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // No settings exist, so the saved object is just the type, identical for every instance.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", StopAudioAction.TYPE);
        return jsonObject;
    }

    /**
     * Does not read its input, since there is no per-instance data.
     */
    @Override
    public void fromJsonString(String jsonString) {

    }

    @Override
    public String toDetailedString() {
        // Gives "[Stop Audio] Stop all playing audio".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Stop all playing audio";
    }

    @Override
    public Color getColorPrimary() {
        // Looked up from the current theme each call, so the label follows theme changes.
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

        // Converted to hex for the inline CSS. The dark variant is computed here although only one
        // label is drawn.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);
        // The text comes from the message bundle under this key, so it can differ by locale from
        // getUserDataString's fixed English text.
        Label ifPrefix = new Label(Messages.getString("StopAudioAction.action_description"));
        // All four corners are rounded because this single label forms the whole row.
        ifPrefix.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 20 0 20;"
                + "-fx-text-fill: #ffffff;"
        );
        line.getChildren().add(ifPrefix);

        // Applies the caller's top and bottom margins to the only label in the row.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    @Override
    public String getActionType() {
        return TYPE;
    }
}
