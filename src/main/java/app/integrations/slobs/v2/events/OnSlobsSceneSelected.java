/*
 * Stores the settings of an event entry about a Streamlabs OBS scene change: a scene name and
 * whether the match is "is" or "is not". The two fields, sceneName and doesNotEqual, are written
 * by fromJsonString and by the two combo boxes, and are read by toJson and getUserDataString.
 * isEvent returns true and doAction does nothing, so this class supplies the condition's data and
 * its editor row rather than an effect. getActionLayout builds new widgets on each call, and the
 * fields carry the setting between calls.
 */
package app.integrations.slobs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsScene;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class OnSlobsSceneSelected extends BaseAction{
    private static final long serialVersionUID = -3815736215307417777L;

    /**
     * Written under KEY_TYPE by toJson; PRETTY_TYPE is only the label returned by getTypeString.
     */
    public static final String TYPE = "ON_SLOBS_SCENE_CHANGE";
    public static final String PRETTY_TYPE = "On SLOBS Scene change to";
    private static final String KEY_SCENE_NAME = "KEY_SCENE_NAME";
    private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";

    public static final int THEME_COLOR_INDEX = 0;

    /**
     * These defaults stay when fromJsonString finds no matching key: an empty name and an equals
     * match.
     */
    private String sceneName = "";
    private boolean doesNotEqual = false;

    private ComboBox<StreamlabsObsScene>      valueCombobox;
    private ComboBox<String>      isOrIsNotCombobox;

    /**
     * Empty body: running this entry has no effect of its own.
     */
    @Override
    public void doAction() {
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);

        jsonObject.put(KEY_SCENE_NAME, sceneName);
        // Stored as a JSON boolean, which fromJsonString reads back with getBoolean.
        jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);

        return jsonObject;
    }

    @Override
    public void fromJsonString(final String jsonString) {
        // Throws a JSONException on text that is not a JSON object; each key is read only if it is
        // present, so an absent key leaves the current value.
        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has(KEY_SCENE_NAME)) {
            sceneName = jsonObject.getString(KEY_SCENE_NAME);
        }
        if (jsonObject.has(KEY_IS_NOT_EQUAL)) {
            doesNotEqual = jsonObject.getBoolean(KEY_IS_NOT_EQUAL);
        }
    }

    @Override
    public String toDetailedString() {
        // Example: sceneName Intro with doesNotEqual true gives "[On SLOBS Scene change to] IS NOT
        // Intro"; with false it gives "[On SLOBS Scene change to] Intro".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        if (doesNotEqual) {
            return "IS NOT " + sceneName;
        }
        return sceneName;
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
    public boolean isEvent() {
        return true;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public boolean isDoesNotEqual() {
        return doesNotEqual;
    }

    public void setDoesNotEqual(boolean doesNotEqual) {
        this.doesNotEqual = doesNotEqual;
    }

    @Override
    public VBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        String color  = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond  = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // A VBox wraps one HBox row of prefix label, is/is-not box, changed-to label and scene
        // box. Only the outer top corners are rounded: 10 0 0 0 on the first piece and 0 10 0 0 on
        // the last.
        VBox lineContainer = new VBox(0);
        HBox line = new HBox(0);

        Label ifPrefix = new Label(Messages.getString("OnSlobsSceneSelected.on_scene_changed_prefix"));
        ifPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 10 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane isOrIsNotContainer = new StackPane();
        isOrIsNotContainer.setStyle("-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");

        isOrIsNotCombobox = new ComboBox<String>();
        isOrIsNotCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
        isOrIsNotCombobox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-background-color: " + colorSecond + ";");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        });
        isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Compares against the literal "is not" that is added as an item below, so
                // choosing "is" clears the flag. These labels are not localized, unlike the
                // prefixes.
                setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));
            }
        });
        // The value is taken from the flag before the item list is cleared and refilled, so the
        // box starts on the stored setting.
        isOrIsNotCombobox.setValue(doesNotEqual ? "is not" : "is");
        isOrIsNotCombobox.getItems().clear();
        isOrIsNotCombobox.getItems().add("is");
        isOrIsNotCombobox.getItems().add("is not");

        isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
        line.getChildren().add(isOrIsNotContainer);

        Label scenePrefix = new Label(Messages.getString("OnSlobsSceneSelected.changed_to"));
        scenePrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(scenePrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-text-fill: #ffffff;");

        valueCombobox = new ComboBox<StreamlabsObsScene>();
        valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
        valueCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsScene>() {
            @Override
            protected void updateItem(StreamlabsObsScene item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item.toString());
                    setStyle("-fx-background-color: " + colorSecond + ";");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        });

        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Only the chosen scene's name is stored; the scene object itself is not kept, and
                // toJson saves just that name.
                setSceneName(valueCombobox.getValue().getName());
            }
        });

        // A new scene object built from just the stored name becomes the initial value, so the box
        // starts on the saved name even if the live scene list does not hold it.
        StreamlabsObsScene tmpScene = new StreamlabsObsScene();
        tmpScene.setName(getSceneName());
        valueCombobox.setValue(tmpScene);
        valueCombobox.getItems().clear();
        // The scene options are fetched from StreamlabsOBS each time the layout is built.
        valueCombobox.getItems().addAll(StreamlabsOBS.get().getScenes());

        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);

        // Every child gets the same vertical margins and no horizontal ones, which keeps the four
        // pieces flush in one row.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(isOrIsNotContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(scenePrefix, new Insets(topMargin, 0, bottomMargin, 0));

        lineContainer.getChildren().add(line);

        return lineContainer;
    }
}
