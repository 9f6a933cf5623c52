/*
 * Keeps one Streamlabs OBS audio source and a mute mode, sends that mode to StreamlabsOBS when
 * run, saves both to JSON, and lets the user edit both through a row with two combo boxes. The
 * state field is shared: fromJsonString and the mode combo write it, and doAction,
 * getUserDataString and the layout read it. The source field works the same way, through the
 * source combo and setSource. getActionLayout builds new combo boxes on every call, so the fields,
 * not the widgets, hold the lasting settings.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsAudioSource;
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

import org.json.JSONObject;

public class SlobsToggleMuteVolumeAction extends BaseAction {
    private static final long serialVersionUID = 5878433141394028079L;

    /**
     * Mode codes kept in state and in the KEY_STATE JSON field; getUserDataString renders 1 as
     * mute, 2 as unmute and anything else as toggle.
     */
    public static final int       STATE_VOLUME_TOGGLE   = 0;
    public static final int       STATE_VOLUME_MUTE     = 1;
    public static final int       STATE_VOLUME_UNMUTE   = 2;
    /**
     * Written under KEY_TYPE by toJson as the persisted type tag; PRETTY_TYPE is only the label
     * returned by getTypeString.
     */
    public static final String    TYPE                  = "SLOBS_TOGGLE_SOURCE_MUTE_ACTION";
    private static final String   PRETTY_TYPE           = "SLOBS Volume";
    private static final String   KEY_SOURCE            = "KEY_SOURCE";
    private static final String   KEY_STATE             = "KEY_STATE";

    public static final int       THEME_COLOR_INDEX     = 9;

    private StreamlabsObsAudioSource source                = new StreamlabsObsAudioSource();
    /**
     * Starts at 2, the same value as STATE_VOLUME_UNMUTE, so a new action unmutes until it is
     * changed.
     */
    private int                   state                 = 2;

    /**
     * Both combo boxes are created anew in every getActionLayout call; valueCombobox stays null
     * until the first layout is built.
     */
    private ComboBox<StreamlabsObsAudioSource>       valueCombobox;
    private ComboBox<String>                         muteTypesComboBox     = new ComboBox<String>();

    @Override
    public void doAction() {
        // Only STATE_VOLUME_UNMUTE yields false; mute (1), toggle (0) and any other stored value
        // send true. For example, state 0 sends mute = true.
        boolean mute = true;
        if (state == STATE_VOLUME_UNMUTE) {
            mute = false;
        }
        // Targets the audio source by its resource id, not by its display name.
        StreamlabsOBS.get().setMuteAudioSource(source.getResourceId(), mute);
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("KEY_TYPE", TYPE);
        // The source is nested as its own JSON object; fromJsonString also accepts a plain string
        // under this key and converts it through migrate.
        jsonObject.put(KEY_SOURCE, source.toJson());
        jsonObject.put(KEY_STATE, state);

        return jsonObject;
    }

    @Override
    public void fromJsonString(final String jsonString) {
        // Throws a JSONException from org.json if the text is not a JSON object; any absent key
        // leaves that field's current value in place.
        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has(KEY_SOURCE)) {
            // A string value goes through StreamlabsObsAudioSource.migrate and an object through
            // fromJson, so both stored forms load into the same type.
            if (jsonObject.get(KEY_SOURCE) instanceof String) {
                source = StreamlabsObsAudioSource.migrate(jsonObject.getString(KEY_SOURCE));
            } else {
                source = StreamlabsObsAudioSource.fromJson(jsonObject.getJSONObject(KEY_SOURCE));
            }
        }
        if (jsonObject.has(KEY_STATE)) {
            // No range check is made, so an integer outside 0 to 2 is kept as it is; doAction then
            // treats it as mute and getUserDataString as toggle.
            state = jsonObject.getInt(KEY_STATE);
        }
    }

    @Override
    public String toDetailedString() {
        // Example: state 1 with a source named Mic gives "[SLOBS Volume] Mute Mic".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // Any state other than 1 or 2, including 0, falls through to the toggle wording.
        if (state == STATE_VOLUME_MUTE) {
            return "Mute " + source.getName();
        } else if (state == STATE_VOLUME_UNMUTE) {
            return "Unmute " + source.getName();
        }
        return "Toggle Mute " + source.getName();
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
        // Both hex colors come from theme slot THEME_COLOR_INDEX; color fills the row's
        // containers, and colorSecond fills the combo boxes and their list cells.
        String color  = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // The row reads left to right: mode box (rounded on the left), prefix label, source box
        // (rounded on the right), so the three pieces form one pill shape.
        HBox line = new HBox(0);

        StackPane typeContainer = new StackPane();
        typeContainer.setStyle("-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 10 0 0 10;" +
                "-fx-text-fill: #ffffff;");

        muteTypesComboBox = new ComboBox<String>();
        muteTypesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
        // Each filled cell gets the dark theme color; empty cells have their text and style
        // cleared, because ListCell instances are reused as the list scrolls.
        muteTypesComboBox.setCellFactory(listView -> new ListCell<String>() {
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

        muteTypesComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String value = muteTypesComboBox.getValue();
                // Any choice other than the localized unmute label maps to mute, so toggle (0)
                // cannot be picked here. The comparison ignores case.
                int state = STATE_VOLUME_MUTE;

                if (value.equalsIgnoreCase(Messages.getString("General.unmute"))) {
                    state = STATE_VOLUME_UNMUTE;
                }
                setState(state);
            }
        });
        // Only state 1 shows the mute label; unmute and toggle both show the unmute label. The
        // value is set before the items are added, which ComboBox permits.
        if (getState() == STATE_VOLUME_MUTE) {
            muteTypesComboBox.setValue(Messages.getString("General.mute"));
        } else {
            muteTypesComboBox.setValue(Messages.getString("General.unmute"));
        }
        // These are the same two localized labels that the action handler above compares against.
        muteTypesComboBox.getItems().add(Messages.getString("General.mute"));
        muteTypesComboBox.getItems().add(Messages.getString("General.unmute"));

        typeContainer.getChildren().add(muteTypesComboBox);
        line.getChildren().add(typeContainer);

        Label ifPrefix = new Label(Messages.getString("SlobsToggleMuteVolumeAction.audio_source_prefix"));
        ifPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        valueCombobox = new ComboBox<StreamlabsObsAudioSource>();
        valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
        valueCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsAudioSource>() {
            @Override
            protected void updateItem(StreamlabsObsAudioSource item, boolean empty) {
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
                // Writes the picked source straight into the field that doAction and toJson read.
                setSource(valueCombobox.getValue());
            }
        });

        valueCombobox.setValue(source);
        // The options come from StreamlabsOBS at layout time, after the stored source has already
        // been set as the value.
        valueCombobox.getItems().addAll(StreamlabsOBS.get().getAudioSources());

        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);

        // Only vertical margins are set, and every child gets the same topMargin and bottomMargin
        // so the three pieces line up.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(typeContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    public StreamlabsObsAudioSource getSource() {
        return source;
    }

    public void setSource(StreamlabsObsAudioSource source) {
        this.source = source;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
