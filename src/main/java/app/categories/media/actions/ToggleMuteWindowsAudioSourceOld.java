/*
 * Defines an editable action that asks for a Windows audio device to be muted, unmuted or toggled
 * by posting a message on the PubSub bus rather than calling the audio API itself. It keeps the
 * device name, its id, whether it is an input or output device, and the mute state, and it reads
 * and writes these as JSON under short keys. The JavaFX layouts build combo boxes whose handlers
 * write the user's choices back into those fields. loadSource fills a cached device list from
 * WindowsAudioApi, and getIdFromName resolves a chosen name against that cache, so an id can only
 * be found after a load for the matching type.
 */
package app.categories.media.actions;

import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.audio.msg.ToggleMuteWindowsAudioSourceMsg;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Mute or unmute a windows audio source.
 */
@Deprecated
public class ToggleMuteWindowsAudioSourceOld extends BaseAction {

    /**
     * Fixed serialization version for instances of this class.
     */
    private static final long serialVersionUID = 1499321276372236650L;
    /**
     * Mute states 0 to 2 are saved under KEY_STATE and sent unchanged in the posted message.
     */
    public static final int STATE_VOLUME_TOGGLE = 0;
    public static final int STATE_VOLUME_MUTE = 1;
    public static final int STATE_VOLUME_UNMUTE = 2;
    /**
     * Only AUDIO_TYPE_INPUT is tested for; loadSource and initAudioType treat any other value as
     * output.
     */
    public static final int AUDIO_TYPE_OUTPUT = 0;
    public static final int AUDIO_TYPE_INPUT = 1;

    /**
     * toJson writes this under the literal key "KEY_TYPE", not under a constant.
     */
    public static final String TYPE = "OBS_WINDOWS_SOURCE_MUTE_ACTION";
    private static final String PRETTY_TYPE = "Windows Audio Source Volume";
    /**
     * These short keys are what saved JSON holds, so renaming them stops older saved actions from
     * loading their values.
     */
    private static final String KEY_SOURCE = "kS";
    private static final String KEY_SOURCE_ID = "kSi";
    private static final String KEY_STATE = "kSt";
    private static final String KEY_SOURCE_TYPE = "kSrcT";
    /**
     * One palette index feeds both getColorPrimary and getColorPrimaryDark.
     */
    public static final int THEME_COLOR_INDEX = 7;

    /**
     * source is the display name shown and matched in the combo box, while sourceId is what
     * doAction sends; both start empty.
     */
    private String source = "";
    private String sourceId = "";
    private int sourceType = AUDIO_TYPE_OUTPUT;
    private int state = STATE_VOLUME_TOGGLE;
    /**
     * Each layout build replaces these boxes, and handlers and loadSource read the fields when
     * they run, so they act on the most recently built box.
     */
    private ComboBox<String> muteTypesComboBox = new ComboBox<>();
    private ComboBox<String> winAudioSourcesComboBox = new ComboBox<>();
    private ComboBox<String> winAudioSourceTypeComboBox = new ComboBox<>();
    /**
     * Cache from the last loadSource call; getIdFromName searches only this list.
     */
    private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<>();

    @Override
    public void doAction() {
        // The message carries the id, type and state. If the name never matched a loaded device,
        // sourceId is empty and is posted as is.
        Logger.get().log("Source ID: " + sourceId);
        PubSub.get().post(new ToggleMuteWindowsAudioSourceMsg(sourceId, sourceType, state));
    }

    /**
     * Only doAction does any work; button down and up events are ignored.
     */
    @Override
    public void doButtonDown() {
        // not supported!
    }

    @Override
    public void doButtonUp() {
        // not supported!
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // All four fields are written every time, so a round trip through fromJsonString restores
        // the full configuration.
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", TYPE);
        json.put(KEY_SOURCE, source);
        json.put(KEY_SOURCE_ID, sourceId);
        json.put(KEY_STATE, state);
        json.put(KEY_SOURCE_TYPE, sourceType);
        return json;
    }

    @Override
    public void fromJsonString(String jsonString) {
        // Every key is optional, and a missing key keeps the field's current value. A key with a
        // value of the wrong JSON type makes the org.json getter throw.
        JSONObject json = new JSONObject(jsonString);
        if (json.has(KEY_SOURCE))
            source = json.getString(KEY_SOURCE);
        if (json.has(KEY_SOURCE_ID))
            sourceId = json.getString(KEY_SOURCE_ID);
        if (json.has(KEY_STATE))
            state = json.getInt(KEY_STATE);
        if (json.has(KEY_SOURCE_TYPE))
            sourceType = json.getInt(KEY_SOURCE_TYPE);
    }

    @Override
    public String toDetailedString() {
        // Example: state 1 with source "Speakers" gives "[Windows Audio Source Volume] Mute
        // Speakers".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // Only states 1 and 2 get their own text, and any other value, including 0, reads as
        // "Toggle Mute".
        if (state == STATE_VOLUME_MUTE) {
            return "Mute " + source;
        } else if (state == STATE_VOLUME_UNMUTE) {
            return "Unmute " + source;
        } else {
            return "Toggle Mute " + source;
        }
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        // Logs every assignment, including those made by combo box handlers.
        Logger.get().log("New source ID: " + sourceId);
        this.sourceId = sourceId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // Both theme colours are converted to hex strings so they can go into inline CSS.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        StackPane valueContainer = new StackPane();
        // Only the first segment rounds its left corners, and sourceContainer rounds the right
        // ones, so the four segments form one pill-shaped row.
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 10 0 0 10;" +
                "-fx-text-fill: #ffffff;");

        muteTypesComboBox = new ComboBox<>();
        muteTypesComboBox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0px;" +
                        "-fx-text-fill: #ffffff;");

        // Each dropdown cell gets the dark background. Empty cells clear their text and style so a
        // reused cell does not keep an old entry's look.
        muteTypesComboBox.setCellFactory(param -> {
            final ListCell<String> cell = new ListCell<String>() {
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
            };

            return cell;
        });

        // Maps the chosen localized label back to a state number and stores it.
        muteTypesComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setState(getTypeByString(muteTypesComboBox.getValue()));
            }
        });

        // JavaFX fires a ComboBox's action event when its value changes, so this programmatic
        // selection runs the handler above, which maps the label back to the same state. An
        // out-of-range state sets no value.
        setMuteType();
        muteTypesComboBox.getItems().add(Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
        muteTypesComboBox.getItems().add(Messages.getString("General.mute"));
        muteTypesComboBox.getItems().add(Messages.getString("General.unmute"));

        valueContainer.getChildren().add(muteTypesComboBox);
        line.getChildren().add(valueContainer);

        Label sourcePrefix = new Label(Messages.getString("ToggleMuteWindowsAudioSource.source_prefix"));
        sourcePrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePrefix);

        StackPane sourceTypeContainer = new StackPane();
        sourceTypeContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        winAudioSourceTypeComboBox = new ComboBox<>();
        winAudioSourceTypeComboBox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0px;" +
                        "-fx-text-fill: #ffffff;");

        // Same cell styling as the mute-type box.
        winAudioSourceTypeComboBox.setCellFactory(param -> {
            final ListCell<String> cell = new ListCell<String>() {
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
            };

            return cell;
        });

        // This runs before the handler below is installed, so setting the initial type does not
        // clear the saved source. It also loads the device list for the current type.
        initAudioType();
        winAudioSourceTypeComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Changing the type reloads the list for that type. The source box is then set to
                // an empty string, which fires its handler, so the stored source and id become
                // empty unless a device name matches "".
                setSourceType(getSourceTypeByString(winAudioSourceTypeComboBox.getValue()));
                loadSource();
                winAudioSourcesComboBox.setValue("");
                reEvaluateErrorLabel(errorLabel);
            }
        });
        winAudioSourceTypeComboBox.getItems().add(Messages.getString("WindowsAudio.source_type_output"));
        winAudioSourceTypeComboBox.getItems().add(Messages.getString("WindowsAudio.source_type_input"));

        sourceTypeContainer.getChildren().add(winAudioSourceTypeComboBox);
        line.getChildren().add(sourceTypeContainer);

        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        winAudioSourcesComboBox = new ComboBox<>();
        winAudioSourcesComboBox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0px;" +
                        "-fx-text-fill: #ffffff;");

        // Same cell styling as the other boxes.
        winAudioSourcesComboBox.setCellFactory(param -> {
            final ListCell<String> cell = new ListCell<String>() {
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
            };

            return cell;
        });

        winAudioSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The stored id is looked up by name in the cached list; a name with no match
                // stores an empty id.
                setSource(winAudioSourcesComboBox.getValue());
                setSourceId(getIdFromName(source));
                reEvaluateErrorLabel(errorLabel);
            }
        });

        // The handler is already installed, so showing the saved name re-resolves its id against
        // the freshly loaded list. For example, a saved "Microphone" missing from the current
        // devices leaves sourceId empty.
        winAudioSourcesComboBox.setValue(source);

        sourceContainer.getChildren().add(winAudioSourcesComboBox);
        line.getChildren().add(sourceContainer);

        // All four segments share the same top and bottom margins, so they line up vertically.
        HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceTypeContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    @Override
    public Pane getHoldLayout() {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        Label sourcePrefix = new Label(Messages.getString("ObsToggleMuteVolumeAction.hold_source_prefix"));
        sourcePrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 10 0 0 10;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePrefix);

        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        winAudioSourcesComboBox = new ComboBox<>();
        winAudioSourcesComboBox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-border-width: 0px;" +
                        "-fx-text-fill: #ffffff;");

        winAudioSourcesComboBox.setCellFactory(param -> {
            final ListCell<String> cell = new ListCell<String>() {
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
            };

            return cell;
        });

        winAudioSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setSource(winAudioSourcesComboBox.getValue());
                setSourceId(getIdFromName(source));
                reEvaluateErrorLabel(errorLabel);
            }
        });

        sourceContainer.getChildren().add(winAudioSourcesComboBox);
        line.getChildren().add(sourceContainer);

        return line;
    }

    /**
     * Get the corresponding id of the given source name.
     *
     * @param name The source name.
     * @return The corresponding id or an empty string if nothing was found.
     */
    protected String getIdFromName(String name) {
        // Matching ignores case and the first match wins, so "speakers" finds "Speakers".
        for (WindowsAudioSource source : winAudioSources) {
            if (source.getName().equalsIgnoreCase(name)) {
                return source.getId();
            }
        }

        // An empty string means no match; callers store it as the id.
        return "";
    }

    /**
     * Map the current state to a string and assign it to the mute type combobox.
     */
    private void setMuteType() {
        // Reverse of getTypeByString; a state outside 0 to 2 leaves the box value unchanged.
        if (state == STATE_VOLUME_MUTE) {
            muteTypesComboBox.setValue(Messages.getString("General.mute"));
        } else if (state == STATE_VOLUME_UNMUTE) {
            muteTypesComboBox.setValue(Messages.getString("General.unmute"));
        } else if (state == STATE_VOLUME_TOGGLE) {
            muteTypesComboBox.setValue(Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
        }
    }

    /**
     * Get the type of the mute by the string representation.
     *
     * @param value The string representation of the mute type.
     * @return The mute type.
     */
    protected int getTypeByString(String value) {
        // Compares against localized labels, so value must be non-null. Any text that is neither
        // mute nor unmute maps to toggle.
        if (value.equalsIgnoreCase(Messages.getString("General.mute"))) {
            return STATE_VOLUME_MUTE;
        } else if (value.equalsIgnoreCase(Messages.getString("General.unmute"))) {
            return STATE_VOLUME_UNMUTE;
        } else {
            return STATE_VOLUME_TOGGLE;
        }
    }

    private int getSourceTypeByString(String value) {
        // Only the localized input label maps to input, and every other text, including the output
        // label, maps to output.
        if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
            return AUDIO_TYPE_INPUT;
        } else {
            return AUDIO_TYPE_OUTPUT;
        }
    }

    /**
     * Set the corresponding audio type to the combo box.
     */
    private void initAudioType() {
        // Any type other than input selects the output label, matching loadSource's choice of
        // list.
        if (sourceType == AUDIO_TYPE_INPUT) {
            winAudioSourceTypeComboBox.setValue(Messages.getString("WindowsAudio.source_type_input"));
        } else {
            winAudioSourceTypeComboBox.setValue(Messages.getString("WindowsAudio.source_type_output"));
        }

        loadSource();
    }

    /**
     * Get the audio sources on the base of the type, input or output.
     */
    protected void loadSource() {
        // The device list is fetched on the calling thread and replaces the cache at once, so
        // getIdFromName sees it before the combo box is updated.
        if (sourceType == AUDIO_TYPE_INPUT) {
            winAudioSources = WindowsAudioApi.get().getSourcesIn();
        } else {
            winAudioSources = WindowsAudioApi.get().getSourcesOut();
        }

        // The item update is posted to the JavaFX thread. run() reads the combo box field when it
        // executes, so it fills whichever box is current at that moment and uses the cache as it
        // is then.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                winAudioSourcesComboBox.getItems().clear();

                for (WindowsAudioSource source : winAudioSources) {
                    winAudioSourcesComboBox.getItems().add(source.getName());
                }
            }
        });
    }

}
