/*
 * Builds and runs a button action that posts an IncVolumeWindowsAudioSourceMsg carrying a Windows
 * audio device id, a type (output 0 or input 1) and a volume value that the UI spinner limits to
 * -20..20. The device is chosen by display name in JavaFX combo boxes, and each choice is turned
 * into an id by looking the name up in winAudioSources. loadSource and getHoldLayout refill that
 * list from WindowsAudioApi for the current type. The settings round-trip through a JSON object
 * with short keys, and the UI changes the fields only through handlers wired in getActionLayout
 * and getHoldLayout.
 */
package app.categories.media.actions;

import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.audio.msg.IncVolumeWindowsAudioSourceMsg;
import app.core.themes.ThemeUtil;
import app.core.views.ValueSpinner;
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

public class IncVolumeWindowsAudioSourceAction extends BaseAction {

    private static final long serialVersionUID = 1491292266372233449L;

    /**
     * These values are stored in sourceType and in JSON; getSourceTypeByString and initAudioType
     * map them to and from the localized combo box labels.
     */
    public static final int AUDIO_TYPE_OUTPUT = 0;
    public static final int AUDIO_TYPE_INPUT = 1;

    // detail
    public static final String TYPE = "INC_WINDOWS_SOURCE_VOLUME_ACTION";
    private static final String PRETTY_TYPE = "Set Windows Audio Source Volume";

    // json keys
    private static final String KEY_SOURCE = "kS";
    /**
     * These keys, like KEY_SOURCE above, are what toJson writes and fromJsonString reads, so
     * renaming one makes existing saved actions keep the current field value for it.
     */
    private static final String KEY_SOURCE_ID = "kSi";
    private static final String KEY_VOLUME = "kV";
    private static final String KEY_SOURCE_TYPE = "kSrcT";

    // theme
    public static final int THEME_COLOR_INDEX = 7;

    // fields
    private String source = "";
    /**
     * Resolved from source by getIdFromName; it stays "" when no loaded device name matches, and
     * that empty id is then what doAction posts.
     */
    private String sourceId = "";
    /**
     * The spinner listener keeps this within -20..20 when it is set from the UI, but setVolume and
     * fromJsonString accept any int.
     */
    private int volume;
    private int sourceType = AUDIO_TYPE_OUTPUT; // 0 output, 1 input

    // view
    private ComboBox<String> winAudioSourcesComboBox = new ComboBox<>();
    private ComboBox<String> winAudioSourceTypeComboBox = new ComboBox<>();
    private ValueSpinner volumeControl;

    /**
     * Devices of the current sourceType, replaced by loadSource and getHoldLayout and read by
     * getIdFromName, so a name lookup only finds devices of the type loaded last.
     */
    private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<>();

    @Override
    public void doAction() {
        // Posts the stored id rather than resolving source again, so the id captured when the
        // device was last picked in the UI, or loaded from JSON, is what gets used.
        PubSub.get().post(new IncVolumeWindowsAudioSourceMsg(sourceId, sourceType, volume));
    }

    @Override
    public void doButtonDown() {
    }

    @Override
    public void doButtonUp() {
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // Writes TYPE under the literal key "KEY_TYPE", unlike the short field keys below;
        // fromJsonString does not read it back.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put(KEY_SOURCE, source);
        jsonObject.put(KEY_SOURCE_ID, sourceId);
        jsonObject.put(KEY_VOLUME, volume);
        jsonObject.put(KEY_SOURCE_TYPE, sourceType);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        // Each field is overwritten only when its key is present, so a missing key keeps the
        // current value; a present key holding the wrong JSON type makes getString or getInt throw
        // a JSONException.
        JSONObject jsonObject = new JSONObject(jsonString);
        // no check on type here

        // fields
        if (jsonObject.has(KEY_SOURCE)) {
            source = jsonObject.getString(KEY_SOURCE);
        }
        if (jsonObject.has(KEY_SOURCE_ID)) {
            sourceId = jsonObject.getString(KEY_SOURCE_ID);
        }
        if (jsonObject.has(KEY_VOLUME)) {
            volume = jsonObject.getInt(KEY_VOLUME);
        }
        if (jsonObject.has(KEY_SOURCE_TYPE)) {
            sourceType = jsonObject.getInt(KEY_SOURCE_TYPE);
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
        // With source "Speakers" and volume -5 this yields "Set volume for Speakers - Volume: -5".
        return "Set volume for " + source + " - Volume: " + volume;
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
        this.sourceId = sourceId;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // Both colors come from theme slot THEME_COLOR_INDEX as hex strings: color paints the
        // segment backgrounds, and colorSecond paints the combo boxes and the spinner.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // The row is assembled left to right as prefix label, type selector, device selector,
        // postfix label and volume spinner; only the first and last segments round their outer
        // corners.
        HBox line = new HBox(0);

        // source prefix
        Label sourcePrefix = new Label(Messages.getString("IncVolumeWindowsAudioSourceAction.source_prefix"));
        sourcePrefix.setStyle("-fx-background-color: " + color + ";"
                +"-fx-background-radius: 10 0 0 10;"
                + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePrefix);

        // source type container with input combo box
        StackPane sourceTypeContainer = new StackPane();
        sourceTypeContainer.setStyle("-fx-background-color: " + color + ";"
                + "	-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-text-fill: #ffffff;");
        // The field's combo box is replaced on every layout build, so initAudioType and the
        // handler below act on this new instance.
        winAudioSourceTypeComboBox = new ComboBox<>();
        winAudioSourceTypeComboBox.setStyle("-fx-background-color: " + colorSecond + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;");

        // Non-empty cells get the dark color, and empty ones have their text and style cleared,
        // because JavaFX reuses cells and a recycled empty cell would otherwise keep its old look.
        winAudioSourceTypeComboBox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-background-color: " + colorSecond + ";"); // Custom item style
                } else {
                    setText(null);
                    setStyle(null); // Reset for empty cells
                }
            }
        });
        // This selects the label for the stored sourceType and reloads the device list before the
        // handler below is attached, so the initial selection does not run the handler and wipe
        // the saved source.
        initAudioType();
        winAudioSourceTypeComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Maps the chosen label back to 0 or 1, reloads devices for that type and clears
                // the device box; the clear fires the device box handler, which sets source to ""
                // and resolves sourceId again.
                setSourceType(getSourceTypeByString(winAudioSourceTypeComboBox.getValue()));
                loadSource();
                winAudioSourcesComboBox.setValue("");
                // fire callback when action is set from ui
                reEvaluateErrorLabel(errorLabel);
            }
        });
        // The items are added after the value was set; a ComboBox accepts a value that is not yet
        // among its items, so the label still shows.
        winAudioSourceTypeComboBox.getItems().add(Messages.getString("WindowsAudio.source_type_output"));
        winAudioSourceTypeComboBox.getItems().add(Messages.getString("WindowsAudio.source_type_input"));

        sourceTypeContainer.getChildren().add(winAudioSourceTypeComboBox);
        line.getChildren().add(sourceTypeContainer);

        // container for windows sources dropdown
        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + color + ";"
                + "	-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");

        // dropdown
        winAudioSourcesComboBox = new ComboBox<>();
        // This new instance is the one that loadSource's deferred runnable fills, because the
        // runnable reads the field when it runs, which is after this method returns if the layout
        // is built on the JavaFX thread.
        winAudioSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;");


        winAudioSourcesComboBox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-background-color: " + colorSecond + ";"); // Custom item style
                } else {
                    setText(null);
                    setStyle(null); // Reset for empty cells
                }
            }
        });

        winAudioSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Stores the chosen name and then looks up its id in the currently loaded
                // winAudioSources; a name with no match gives an empty id.
                setSource(winAudioSourcesComboBox.getValue());
                setSourceId(getIdFromName(source));
                // fire callback when action is set from ui
                reEvaluateErrorLabel(errorLabel);
            }
        });

        // Set after the handler is attached, so restoring the saved name also resolves sourceId
        // again from the freshly loaded list; a device that is no longer present leaves sourceId
        // empty.
        winAudioSourcesComboBox.setValue(source);
        sourceContainer.getChildren().add(winAudioSourcesComboBox);
        line.getChildren().add(sourceContainer);

        // source postfix
        Label sourcePostFix = new Label(Messages.getString("IncVolumeWindowsAudioSourceAction.source_postfix"));
        sourcePostFix.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: 0 0 0 0;"
                + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePostFix);

        StackPane volumeContainer = new StackPane();
        volumeContainer.setStyle("-fx-background-color: " + color + ";"
                + "	-fx-pref-height: 36px;"
                + "-fx-padding: 0 5 0 10;"
                + "-fx-background-radius: 0 10 10 0;"
                + "-fx-text-fill: #ffffff;");

        // volume control
        volumeControl = new ValueSpinner();
        // The spinner allows -20..20 in steps of 1, and its listener writes each change straight
        // into volume.
        volumeControl.setMinValue(-20);
        volumeControl.setMaxValue(20);
        volumeControl.setStepValue(1);
        volumeControl.setListener((value, oldValue) -> setVolume((int) value));
        volumeControl.setColor(colorSecond, color);
        volumeControl.setValue(volume);

        volumeContainer.getChildren().add(volumeControl);
        line.getChildren().add(volumeContainer);

        // Every segment gets the same top and bottom margin so the row lines up vertically, and
        // the horizontal margins stay 0 so the segments touch.
        HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourcePostFix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(volumeContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceTypeContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    @Override
    public Pane getHoldLayout() {
        // Builds a shorter hold row with only a prefix and a device box; it has no type selector,
        // so the devices listed are those of the current sourceType.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        // hold source prefix
        Label sourcePrefix = new Label(Messages.getString("IncVolumeWindowsAudioSourceAction.hold_source_prefix"));
        sourcePrefix.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: 10 0 0 10;"
                + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePrefix);

        // container for windows sources dropdown
        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + color + ";"
                + "	-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 10 10 0;"
                + "-fx-text-fill: #ffffff;");

        // dropdown
        ComboBox<String> holdSourcesComboBox = new ComboBox<>();
        holdSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;");

        holdSourcesComboBox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-background-color: " + colorSecond + ";"); // Custom item style
                } else {
                    setText(null);
                    setStyle(null); // Reset for empty cells
                }
            }
        });

        // Loads devices synchronously here, unlike loadSource, and replaces winAudioSources so
        // that the handler below resolves ids against this list.
        if (sourceType == AUDIO_TYPE_INPUT) {
            winAudioSources = WindowsAudioApi.get().getSourcesIn();
        } else {
            winAudioSources = WindowsAudioApi.get().getSourcesOut();
        }
        for (WindowsAudioSource audioSource : winAudioSources) {
            holdSourcesComboBox.getItems().add(audioSource.getName());
        }
        // Restored before the handler is attached, so showing the saved name does not resolve
        // sourceId again.
        holdSourcesComboBox.setValue(source);

        holdSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setSource(holdSourcesComboBox.getValue());
                setSourceId(getIdFromName(source));
                // fire callback when action is set from ui
                reEvaluateErrorLabel(errorLabel);
            }
        });

        sourceContainer.getChildren().add(holdSourcesComboBox);
        line.getChildren().add(sourceContainer);

        return line;
    }

    protected String getIdFromName(String name) {
        // A linear scan with a case-insensitive name match where the first match wins, so two
        // devices with the same name yield the first one's id, and no match returns "".
        for (WindowsAudioSource source : winAudioSources) {
            if (source.getName().equalsIgnoreCase(name)) {
                return source.getId();
            }
        }
        return "";
    }

    private int getSourceTypeByString(String value) {
        // Any value other than the localized input label, including the output label, maps to
        // AUDIO_TYPE_OUTPUT.
        if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
            return AUDIO_TYPE_INPUT ;
        }
        return AUDIO_TYPE_OUTPUT;
    }

    private void initAudioType() {
        // Any sourceType other than 1, for example a 2 read from JSON, shows the output label.
        if (sourceType == AUDIO_TYPE_INPUT) {
            winAudioSourceTypeComboBox.setValue(Messages.getString("WindowsAudio.source_type_input"));
        } else {
            winAudioSourceTypeComboBox.setValue(Messages.getString("WindowsAudio.source_type_output"));
        }
        loadSource();
    }

    protected void loadSource() {
        // The list is fetched on the calling thread, but the combo box is refilled later on the
        // JavaFX thread through Platform.runLater, and it clears the old entries first so that
        // switching type does not mix input and output names.
        if (sourceType == AUDIO_TYPE_INPUT) {
            winAudioSources = WindowsAudioApi.get().getSourcesIn();
        } else {
            winAudioSources = WindowsAudioApi.get().getSourcesOut();
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                winAudioSourcesComboBox.getItems().clear();
                // Reads winAudioSources when the runnable runs, so if another load replaced the
                // list in the meantime, the newer list is shown.
                for (WindowsAudioSource source : winAudioSources) {
                    winAudioSourcesComboBox.getItems().add(source.getName());
                }
            }
        });
    }
}
