/*
 * Defines an action that plays an audio file. doAction applies StateStore replacement to the
 * stored path and posts a RequestPlayAudioEvent with that path and a volume percentage. The path
 * and volume round-trip through JSON, and getActionLayout shows them as a read-only row of
 * coloured labels.
 */
package app.categories.media.actions;

import app.categories.media.localevents.RequestPlayAudioEvent;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;
import app.utils.PubSub;
import app.utils.StateStore;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class PlayAudioFileAction extends BaseAction {

    private static final long serialVersionUID = -7329872937243495312L;

    // detail
    public static final String TYPE = "PLAY_AUDIO_ACTION";
    public static final String PRETTY_TYPE = "Play Audio";
    public static final int THEME_COLOR_INDEX = 7;

    //json keys
    private static final String KEY_PATH_AUDIO = "KEY_PATH_AUDIO";
    private static final String KEY_VOLUME_PERCENTAGE = "KEY_VOLUME_PERCENTAGE";

    // fields
    private String audioFile;
    /**
     * Defaults to 100; the setter and fromJsonString accept any int as it is.
     */
    private int volumePercentage = 100;

    @Override
    public void doAction() {
        // Apply state replacement to the path and post local event with path and volume
        String path = StateStore.formatWithStateReplacement(audioFile);
        PubSub.get().post(new RequestPlayAudioEvent(path, volumePercentage));
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public int getVolumePercentage() {
        return volumePercentage;
    }

    public void setVolumePercentage(int volumePercentage) {
        this.volumePercentage = volumePercentage;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put(KEY_PATH_AUDIO, audioFile);
        jsonObject.put(KEY_VOLUME_PERCENTAGE, volumePercentage);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        // Keys absent from the JSON leave the current values in place, so a missing volume stays
        // at 100 for a new action.
        JSONObject jsonObject = new JSONObject(json);
        //no check on type here
        if (jsonObject.has(KEY_PATH_AUDIO)) {
            audioFile = jsonObject.getString(KEY_PATH_AUDIO);
        }
        if (jsonObject.has(KEY_VOLUME_PERCENTAGE)) {
            volumePercentage = jsonObject.getInt(KEY_VOLUME_PERCENTAGE);
        }
    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // Keeps only the text after the last backslash: for "C:\sounds\beep.wav" at 80 this gives
        // "Vol 80%   beep.wav", while a path with only forward slashes is shown whole.
        int separatorLocation = audioFile.lastIndexOf("\\");
        String lastPart = audioFile;
        if (separatorLocation > -1) {
            lastPart = audioFile.substring(separatorLocation + 1);
        }

        return "Vol " + volumePercentage + "%   " + lastPart;
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        Label playAudioPrefix = new Label(this.getTypeString());

        // Only the left corners are rounded, with radii taken from overrideRadiusLeftTop and
        // overrideRadiusLeftBottom; the volume label rounds the right end.
        playAudioPrefix.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
                + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 20;"
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(playAudioPrefix);

        // Shows the path as stored, before state replacement, not the one doAction would play.
        Label playAudioFile = new Label(audioFile);
        playAudioFile.setStyle("-fx-background-color: " + colorSecond + ";"
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(playAudioFile);

        Label playAudioAt = new Label("Volume:");
        playAudioAt.setStyle("-fx-background-color: " + color + ";"
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(playAudioAt);

        Label playAudioVolume = new Label(volumePercentage + "%");
        playAudioVolume.setStyle("-fx-background-color: " + colorSecond + ";"
                + "-fx-background-radius: 0 10 10 0;"
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(playAudioVolume);

        // All four labels share the same vertical margins and no horizontal margins, so they form
        // one continuous bar.
        HBox.setMargin(playAudioPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(playAudioFile, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(playAudioAt, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(playAudioVolume, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }
}
