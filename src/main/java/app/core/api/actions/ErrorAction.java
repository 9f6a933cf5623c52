/*
 * Runs nothing and drops out of persistence: its JSON methods return null, and loading ignores its
 * input. It fixes its own look instead of reading the info map, using red for both colours with
 * the texts "Error" and "Action does not exist". It never reports itself editable.
 */
package app.core.api.actions;

import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Placeholder shown in place of an action that does not exist.
 *
 */
public class ErrorAction extends BaseAction {

    private static final long serialVersionUID = 3485420110111304678L;

    public ErrorAction() {

    }

    @Override
    public void doAction() {
        // Nothing to execute
    }

    /**
     * Returns null instead of serializing, so callers writing actions must cope with a null
     * result.
     */
    @Override
    public String toJsonString() {
        return null;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Ignores its input, so data stays empty and onDataLoaded is never called.
     */
    @Override
    public void fromJsonString(String jsonString) {

    }

    @Override
    public String toDetailedString() {
        return null;
    }

    public String getTypeString() {
        return "Error";
    }

    public String getUserDataString() {
        return "Action does not exist";
    }

    @Override
    public Color getColorPrimary() {
        return Color.RED;
    }

    @Override
    public Color getColorPrimaryDark() {
        return Color.RED;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Returns the static TYPE inherited from BaseAction, which is the same result as the base
     * method.
     */
    @Override
    public String getActionType() {
        return TYPE;
    }

    /**
     * Draws the "Error" label with its left corners taken from the override radii. The message
     * follows as a rounded pill inside a red StackPane with rounded right corners, and both pieces
     * share the given margins.
     */
    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        // Same fixed height as the base row.
        int height = 36;
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);
        Label ifPrefix = new Label(getTypeString());
        ifPrefix.setStyle("-fx-background-color: " + color + ";" 
                + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" 
                + " -fx-pref-height: " + height + "px;" 
                + "-fx-padding: 0 0 0 20;" 
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + height + "px;"
                + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

        Label appPath = new Label(getUserDataString());
        appPath.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
                + "-fx-padding: 4 20 4 20;"
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(appPath);
        // A JavaFX node has one parent, so adding appPath here moves it out of line and into
        // valueContainer.
        valueContainer.getChildren().add(appPath);
        line.getChildren().add(valueContainer);

        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }
}
