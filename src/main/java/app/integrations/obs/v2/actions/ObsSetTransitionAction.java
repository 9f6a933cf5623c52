/*
 * Stores the name of one transition, passes it to Obs.get().setTransition when run, and saves and
 * restores it through JSON under a single key. The editor row from getActionLayout is a type label
 * followed by a combo box of the transitions Obs reports. Choosing an entry from that list writes
 * it back through setTransitionName, so the stored field, the JSON and the detail string all read
 * the same value.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSetTransitionAction extends BaseAction {
    private static final long serialVersionUID = 2563909539885130409L;
    public static final String TYPE = "OBS_SET_TRANSITION_ACTION";
    private static final String PRETTY_TYPE = Messages.getString("OBSActions.set_transition_to");
    public final static int THEME_COLOR_INDEX = 9;

    /**
     * Saved actions hold the transition under this key, so changing the value would stop
     * fromJsonString finding the name in existing JSON.
     */
    private static final String KEY_TRANSITION_VALUE = "KEY_T_NAME";

    /**
     * Starts empty rather than null, so toJson, getUserDataString and the combo box get a string
     * until setTransitionName is given something else.
     */
    private String transitionName = "";

    private ComboBox<String> valueCombobox;

    @Override
    public void cleanUp() {

    }

    @Override
    public void doAction() {
        // Sends whatever name is stored, including the empty default if nothing was ever chosen or
        // loaded.
        Obs.get().setTransition(transitionName);
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put(KEY_TRANSITION_VALUE, transitionName);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        // A missing key keeps the current name, so JSON without it leaves the action at its empty
        // default.
        if (jsonObject.has(KEY_TRANSITION_VALUE)) {
            transitionName = jsonObject.getString(KEY_TRANSITION_VALUE);
        }

    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    public void setTransitionName(String transitionName) {
        this.transitionName = transitionName;
    }

    public String getTransitionName() {
        return transitionName;
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return transitionName;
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

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        HBox line = new HBox(0);

        Label ifPrefix = new Label(getTypeString());
        // Only the left corners are rounded, using the caller's override radii; valueContainer
        // rounds the right side, so label and container join into one shape.
        ifPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        valueCombobox = new ComboBox<>();
        valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 " +
                "10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");

        // List cells are reused while scrolling, so empty cells must clear both text and style or
        // they keep an earlier item's dark background.
        valueCombobox.setCellFactory(listView -> new ListCell<String>() {

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + colorSecond + ";");
                }
            }
        });

        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The membership check stops the not-connected placeholder, or any value set
                // before the list is filled, from being copied into transitionName.
                if (valueCombobox.getValue() != null && valueCombobox.getItems().contains(valueCombobox.getValue())) {
                    ObsSetTransitionAction.this.setTransitionName(valueCombobox.getValue());
                }
            }
        });
        // The saved name is set before the items are added; an action event fired now fails the
        // contains check above, so transitionName is left as it is.
        valueCombobox.setValue(transitionName);
        valueCombobox.getItems().addAll(Obs.get().getTransitions());
        // The not-connected message replaces the value only when no transitions came back and no
        // name was saved, so a saved name stays visible even with an empty list.
        if (valueCombobox.getItems().size() < 1 && Tools.isNullOrEmpty(transitionName)) {
            valueCombobox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
        }

        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);

        // Both children get the same top and bottom margin so the label and the combo box line up
        // vertically.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }
}
