/*
 * Sets the volume of a named OBS source, and lets the user pick a scene, a source in that scene
 * and a percentage in one row of controls. The state lives in three fields: the volume as a
 * fraction, the scene name and the source name. toJson and fromJsonString persist these fields,
 * and the handlers wired in getActionLayout write user choices back into them. Picking a scene
 * clears the source and refills the source list through reloadSources, which reads the scene combo
 * box. doAction ignores the scene and looks the source up by name only.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsScene;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Action whose settings come from JSON or from the layout controls, and whose validity requires a
 * non-blank scene and source.
 */
public class ObsSetVolumeSourceAction extends BaseAction {
    private static final long serialVersionUID = 1195176532951515784L;

    public static final String TYPE = "OBS_SET_SOURCE_VOLUME_ACTION";

    private static final String PRETTY_TYPE = "OBS";

    private static final String KEY_VOLUME_PERCENTAGE = "KEY_VOLUME_PERCENTAGE";
    private static final String KEY_SCENE = "KEY_SCENE";
    private static final String KEY_SOURCE = "KEY_SOURCE";

    /**
     * Palette index passed to the theme by both color getters, so this action's row is tinted
     * consistently.
     */
    public final static int THEME_COLOR_INDEX = 9;

    /**
     * Fraction of full volume, not a percentage, so typing "75" in the field stores 0.75. The
     * field listener clamps to 0..1, but setVolume and fromJsonString store whatever they are
     * given.
     */
    private float volumePercentage = 0f;
    private String scene = "";
    private String source = "";

    /**
     * Stays null until getActionLayout runs, so reloadSources and the scene handler need the
     * layout to be built first.
     */
    private ComboBox<String> obsSourcesComboBox;
    private ComboBox<String> valueCombobox = new ComboBox<>();
    private TextField volumeField = new TextField();

    @Override
    public void doAction() {
        // Converts the stored fraction back to a percentage for the source call, so 0.4 is sent as
        // 40.
        Obs.get().getSourceByName(source).setVolumeWithPercentage(volumePercentage * 100f);
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        // The fraction is written as is, so a 50% setting is saved as 0.5.
        jsonObject.put(KEY_VOLUME_PERCENTAGE, volumePercentage);
        jsonObject.put(KEY_SCENE, scene);
        jsonObject.put(KEY_SOURCE, source);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);

        // Each key is optional, and a missing key keeps the current value, which starts as 0 or an
        // empty string.
        if (jsonObject.has(KEY_VOLUME_PERCENTAGE)) {
            volumePercentage = jsonObject.getFloat(KEY_VOLUME_PERCENTAGE);
        }

        if (jsonObject.has(KEY_SCENE)) {
            scene = jsonObject.getString(KEY_SCENE);
        }

        if (jsonObject.has(KEY_SOURCE)) {
            source = jsonObject.getString(KEY_SOURCE);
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
        // Shows the unrounded product, while the text field shows the rounded form from
        // getVolumePercentage.
        return "Set Volume " + source + " to " + (volumePercentage * 100f) + "%";
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public float getVolume() {
        return volumePercentage;
    }

    public void setVolume(float volumePercentage) {
        this.volumePercentage = volumePercentage;
    }

    /**
     * Rounds to a whole percent for the text field, so 0.456 becomes "46".
     */
    private String getVolumePercentage() {
        return Long.toString(Math.round(volumePercentage * 100f));
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Builds the row left to right: a scene label and combo, a source label and combo, a volume
     * label and field, then a "%" suffix. The outer left corners take the override radii and the
     * right end is rounded.
     */
    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        HBox line = new HBox(0);

        Label ifPrefix = new Label(Messages.getString("ObsSetVolumeSourceAction.scene_prefix"));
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
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");

        // Replaces the combo box created at field initialisation, and reloadSources reads the
        // value of this new one.
        valueCombobox = new ComboBox<>();
        valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 " +
                "10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");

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

        // The saved scene is set before the handler is attached, so restoring it does not run the
        // handler that clears the source.
        valueCombobox.setValue(scene);
        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Ignores the placeholder entry that means no OBS scene list is available.
                // Otherwise it stores the scene, clears the source and refreshes the source
                // choices and the error label.
                if (!valueCombobox.getValue().equalsIgnoreCase(Messages.getString("LogicIfAction.error_no_list_obs"))) {
                    setScene(valueCombobox.getValue());
                    setSource("");
                    // The previous source may not exist in the newly chosen scene, so it is reset
                    // before the list is rebuilt.
                    obsSourcesComboBox.setValue("");
                    reloadSources();
                    reEvaluateErrorLabel(errorLabel);
                }
            }
        });
        // Scene names are added later on the FX thread, so the combo box is empty when the row is
        // returned, though it already shows the saved scene value.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                valueCombobox.getItems().addAll(Obs.get().getScenesStrings());
            }
        });
        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);

        Label sourcePrefix = new Label(Messages.getString("ObsSourceToggleAction.label_source"));
        sourcePrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePrefix);

        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        obsSourcesComboBox = new ComboBox<String>();
        obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 " +
                "10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");

        obsSourcesComboBox.setCellFactory(listView -> new ListCell<String>() {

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

        obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setSource(obsSourcesComboBox.getValue());
                reEvaluateErrorLabel(errorLabel);
            }
        });

        // Runs after the scene combo box holds the saved scene, so the list contains that scene's
        // sources before the saved source is selected.
        reloadSources();
        obsSourcesComboBox.setValue(source);
        sourceContainer.getChildren().add(obsSourcesComboBox);
        line.getChildren().add(sourceContainer);

        Label volumePrefix = new Label(Messages.getString("OBSActions.set_volume"));
        volumePrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(volumePrefix);

        StackPane idContainer = new StackPane();
        idContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        volumeField = new TextField();
        // Consuming context menu requests keeps the field's default right-click menu from opening.
        volumeField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        volumeField.setStyle(
                "-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-pref-width: 50px;" + "-fx-text-fill: #ffffff;");
        volumeField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Only a text change triggers recalculation. For example, "150" gives 1.5, which is
            // clamped to 1.0, and "-5" gives 0.
            if (!oldValue.equalsIgnoreCase(newValue)) {
                // The field holds a percentage; it is stored as a fraction clamped to 0..1
                float volume = 0.0f;
                // If the text does not parse, volume keeps its initial 0, so an empty or
                // non-numeric field stores a volume of 0.
                try {
                    volume = Float.parseFloat(volumeField.getText());
                    volume = (0.01f) * volume;
                    volume = Math.max(0.0f, volume);
                    volume = Math.min(1.0f, volume);
                } catch (NumberFormatException nfe) {

                }

                volumePercentage = volume;
            }
        });
        // The text is set after the listener is attached, so the listener re-derives the fraction
        // from the rounded text. A stored 0.456 shows as "46" and becomes 0.46.
        volumeField.setText(getVolumePercentage());
        idContainer.getChildren().add(volumeField);
        line.getChildren().add(idContainer);

        Label timerPostfix = new Label("%");
        timerPostfix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 20 0 0;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(timerPostfix);

        // Every child gets the same top and bottom margins, so the whole row shifts together.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(volumePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    /**
     * Scene names are compared ignoring case against the scene combo's current value, not the
     * scene field. If several scenes match, all their sources are added, and if none matches the
     * list stays empty.
     */
    protected void reloadSources() {
        obsSourcesComboBox.getItems().clear();
        String scene = valueCombobox.getValue();
        for (ObsScene obsScene : Obs.get().getScenes()) {
            if (obsScene.getName().equalsIgnoreCase(scene)) {
                for (String source : obsScene.getSources()) {
                    obsSourcesComboBox.getItems().add(source);
                }
            }
        }
    }

    @Override
    public boolean isValid() {
        // Whitespace-only names count as missing, and the source is checked before the scene.
        if (source == null || source.trim().isEmpty()) {
            return false;
        }
        if (scene == null || scene.trim().isEmpty()) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public String getInvalidMessage() {
        // Uses the same order as isValid, so when both values are missing the message names the
        // source.
        if (source == null || source.trim().isEmpty()) {
            return Messages.getString("BadAction.set_volume_no_source");
        }
        if (scene == null || scene.trim().isEmpty()) {
            return Messages.getString("BadAction.set_volume_no_scene");
        }
        return super.getInvalidMessage();
    }
}
