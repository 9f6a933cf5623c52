package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.utils.ColorUtil;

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

/**
 * SLOBS Recording action handler.
 *
 * @see BaseAction
 */
public class SlobsRecordingAction extends BaseAction {

    /**
     * Constant to define the start recording state in the Value.
     */
    public final static int TYPE_START = 1;

    /**
     * Constant to define the stop recording state in the Value.
     */
    public final static int TYPE_STOP = 2;

    /**
     * Constant to define the toggle recording state in the Action Value.
     */
    public final static int TYPE_TOGGLE = 3;

    /** Serialization ID */
    private static final long serialVersionUID = 533137486781694452L;

    /** Unique identifier of this class. */
    public static final String TYPE = "SLOBS_START_RECORDING_ACTION";

    /** Pretty name of this action type. */
    private static final String TYPE_PRETTY = "SLOBS Recording";

    /** The index of the color theme this component belongs to. */
    public static final int THEME_COLOR_INDEX = 9;

    /** Key to identify the recording value in the data bundle. */
    private final static String KEY_VALUE = "kV";

    /** The combo box to edit the value. */
    private ComboBox<String> valueCombobox;

    /** The recording state this action invokes */
    private int recordingType = TYPE_START;

    /**
     * StreamlabsOBS is driven only through toggleRecordingState here. Start and stop therefore
     * check isRecording first and skip the call when the state already matches. Toggle flips
     * whatever the current state is. Ids other than the three constants do nothing.
     */
    @Override
    public void doAction() {
        switch (recordingType) {
            case TYPE_START:
                // Without this check, a start on a running recording would toggle it off.
                if (StreamlabsOBS.get().isRecording()) {
                    Logger.get().log("Streamlabs OBS", "Trying to start an already recording state. Action is skipped.");
                    break;
                }
                StreamlabsOBS.get().toggleRecordingState();
                break;
            case TYPE_STOP:
                // Likewise, a stop while idle would otherwise start a recording.
                if (!StreamlabsOBS.get().isRecording()) {
                    Logger.get().log("Streamlabs OBS",
                            "Not recording. Cannot stop that which is not active. Action is skipped.");
                    break;
                }
                StreamlabsOBS.get().toggleRecordingState();
                break;
            case TYPE_TOGGLE:
                StreamlabsOBS.get().toggleRecordingState();
                break;
            default:
                // We do nothing here.
                break;
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("KEY_TYPE", TYPE);
        // Stored as the raw int id (1, 2 or 3). Renumbering the constants would change what saved
        // actions do.
        jsonObject.put(KEY_VALUE, recordingType);
        return jsonObject;
    }

    /**
     * A missing key keeps the current value, which defaults to TYPE_START. A non-numeric value
     * makes getInt throw JSONException. The number is not range-checked, so an unknown id is kept
     * and later does nothing in doAction.
     */
    @Override
    public void fromJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has(KEY_VALUE)) {
            recordingType = jsonObject.getInt(KEY_VALUE);
        }
    }

    @Override
    public String toDetailedString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(getTypeString()).append("] ").append(getUserDataString());
        return sb.toString();
    }

    @Override
    public String getTypeString() {
        return TYPE_PRETTY;
    }

    @Override
    public String getUserDataString() {
        return "Start Recording";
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

    public int getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(int recordingType) {
        this.recordingType = recordingType;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        StackPane valueContainer = new StackPane();
        // The container rounds only its left corners and the postfix label only its right. Side by
        // side they form one continuous shape, with the combo box inside in the darker color.
        valueContainer.setStyle(
                "-fx-background-color: " + color + ";" +
                        "	-fx-pref-height: 36px;" +
                        "-fx-padding: 0 10 0 10;" +
                        "-fx-background-radius: 10 0 0 10;" +
                        "-fx-text-fill: #ffffff;");

        valueCombobox = new ComboBox<>();
        valueCombobox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                        "-fx-background-radius: " + ("10 10 10 10") + ";" +
                        "-fx-border-width: 0px;" +
                        "-fx-text-fill: #ffffff;");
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
        // The chosen label is mapped back through typeStringToId, so any text that matches no
        // localized label becomes TYPE_STOP.
        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setRecordingType(typeStringToId(valueCombobox.getValue()));
            }
        });

        // This order is for display only. Ids are resolved by string through typeStringToId, not
        // by list index.
        valueCombobox.getItems().add(Messages.getString("General_start")); //$NON-NLS-1$
        valueCombobox.getItems().add(Messages.getString("General_stop")); //$NON-NLS-1$
        valueCombobox.getItems().add(Messages.getString("General_toggle")); //$NON-NLS-1$

        // An id outside 1 to 3 yields null here, which leaves the combo box with no selection.
        valueCombobox.setValue(idToTypeString(recordingType)); //$NON-NLS-1$

        valueContainer.getChildren().add(valueCombobox);

        line.getChildren().add(valueContainer);

        Label ifPrefix = new Label(Messages.getString("SlobsRecordingAction.postfix")); //$NON-NLS-1$

        ifPrefix.setStyle(
                "-fx-background-color: " + color + ";" +
                        "-fx-background-radius: " + ("0 10 10 0") + ";" +
                        " -fx-pref-height: 36px;" +
                        "-fx-padding: 0 20 0 0;" +
                        "-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);

        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }

    /**
     * Transforms a type id to it`s string-representation.
     *
     * @param recType the id to transform
     * @return the localized type string, or null for an unknown id
     */
    private String idToTypeString(int recType) {
        switch (recType) {
            case TYPE_START:
                return Messages.getString("General_start"); //$NON-NLS-1$
            case TYPE_STOP:
                return Messages.getString("General_stop"); //$NON-NLS-1$
            case TYPE_TOGGLE:
                return Messages.getString("General_toggle"); //$NON-NLS-1$
            default:
                return null;
        }
    }

    /**
     * Transforms a string representing the type action to it`s integer id.
     * 
     * @param typeString the type to transform (either start, stop or toggle)
     * @return a valid id (either {@link #TYPE_START}, {@link #TYPE_STOP} or
     *         {@link #TYPE_TOGGLE}
     */
    public int typeStringToId(String typeString) {
        // Compares case-insensitively against the strings of the current locale. A null or
        // unmatched string falls through to TYPE_STOP, not TYPE_START.
        if (Messages.getString("General_start").equalsIgnoreCase(typeString)) { //$NON-NLS-1$
            return TYPE_START;
        }
        if (Messages.getString("General_stop").equalsIgnoreCase(typeString)) { //$NON-NLS-1$
            return TYPE_STOP;
        }
        if (Messages.getString("General_toggle").equalsIgnoreCase(typeString)) { //$NON-NLS-1$
            return TYPE_TOGGLE;
        }
        return TYPE_STOP;
    }

}
