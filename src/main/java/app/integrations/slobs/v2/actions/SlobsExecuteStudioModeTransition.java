/*
 * Action that makes Streamlabs OBS carry out its studio-mode transition when run. It holds no
 * settings of its own: doAction calls the shared StreamlabsOBS instance, JSON holds only the type
 * key, and the layout is a single fixed label tinted from theme slot 9.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * SLOBS execute studio mode transition action handler.
 *
 * @see BaseAction
 */
public class SlobsExecuteStudioModeTransition extends BaseAction {

    /** Serialization ID */
    private static final long serialVersionUID = -8611046612987560312L;

    /** Unique identifier of this class. */
    public static final String TYPE = "SLOBS_EXECUTE_STUDIO_MODE_TRANSITION";

    /** Pretty name of this action type. */
    private static final String TYPE_PRETTY = "Execute Studio mode transition";

    /** The index of the color theme this component belongs to. */
    public static final int THEME_COLOR_INDEX = 9;

    /**
     * Runs the transition on the instance returned by StreamlabsOBS.get(); it takes no arguments
     * because this action has no configuration.
     */
    @Override
    public void doAction() {
        StreamlabsOBS.get().executeStudioModeTransition();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Only the type is written, so every instance of this action serializes to the same JSON.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        return jsonObject;
    }

    /**
     * There is nothing to restore, because toJson writes only the type key, which identifies the
     * class.
     */
    @Override
    public void fromJsonString(String jsonString) {
        // NOP
    }

    /**
     * Produces "[Execute Studio mode transition]", since there is no user data to append.
     */
    @Override
    public String toDetailedString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(getTypeString()).append("]");
        return sb.toString();
    }

    @Override
    public String getTypeString() {
        return TYPE_PRETTY;
    }

    @Override
    public String getUserDataString() {
        return TYPE_PRETTY;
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
        return false;
    }

    /**
     * The layout is one pill-shaped label with a fixed 10px radius on each corner, so it does not
     * need to join up with a value box as the configurable actions do.
     */
    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        // The text comes from the message bundle, so the UI wording is localized, while
        // getTypeString and the JSON remain fixed English constants.
        Label ifPrefix = new Label(Messages.getString("SlobsExecuteStudioModeTransition.action_description")); //$NON-NLS-1$

        ifPrefix.setStyle(
                "-fx-background-color: " + color + ";" +
                        "-fx-background-radius: " + ("10 10 10 10") + ";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 20 0 20;" +
                        "-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);

        // The top and bottom margins match those of neighbouring action rows, so that they line up
        // vertically.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }

    @Override
    public String getActionType() {
        return TYPE;
    }

}
