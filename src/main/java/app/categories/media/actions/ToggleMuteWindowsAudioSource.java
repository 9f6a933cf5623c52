/*
 * Configures and runs an action that mutes, unmutes or toggles the mute of a Windows audio output
 * or input device by posting a ToggleMuteWindowsAudioSourceMsg through PubSub. Its settings live
 * in the base class's data map under kS (device name), kSi (device id), kSt (mute state code) and
 * kSrcT (device type code). The constructor seeds defaults, getActionLayout builds three inline
 * lists whose listeners write the user's choices back into that map, and doAction reads the map to
 * build the message. loadSource fetches the device list for the current type, and getIdFromName
 * resolves a chosen name against that fetched list.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.audio.msg.ToggleMuteWindowsAudioSourceMsg;
import app.core.logging.Logger;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class ToggleMuteWindowsAudioSource extends BaseAction {

    /**
     * Action type identifier; it holds the same value as ToggleMuteWindowsAudioSourceOld.TYPE.
     */
    public static String TYPE = "OBS_WINDOWS_SOURCE_MUTE_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * State and type codes are what kSt and kSrcT store and what doAction passes into the message.
     */
    private static final int STATE_VOLUME_TOGGLE = 0;
    private static final int STATE_VOLUME_MUTE = 1;
    private static final int STATE_VOLUME_UNMUTE = 2;
    private static final int AUDIO_TYPE_OUTPUT = 0;
    private static final int AUDIO_TYPE_INPUT = 1;

    static {
        // Filled once when the class loads; nothing in this class reads the set.
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Devices from the last loadSource call; getIdFromName searches only this list, so a name is
     * resolved only after a load.
     */
    private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<>();
    /**
     * Until getActionLayout replaces it with the box returned by addList, this is a detached
     * placeholder, so anything loadSource writes here before then is not shown.
     */
    private ComboBox<Object> winAudioSourcesComboBox = new ComboBox<>();

    /**
     * Defaults: no device chosen, toggle mode, output devices.
     */
    public ToggleMuteWindowsAudioSource() {
        super();

        setInfo("kActionType", TYPE);
        setInfo("kName", "Windows Audio Source Volume");
        setInfo("kMN", Messages.getString("Action.media_toggle_mute_windows_audio_source"));
        setInfo("kCI", 4);
        setInfo("kColorIndex", 7);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        // Both start empty, so doAction posts an empty id until the user picks a device.
        addData("kS", "");
        addData("kSi", "");
        addData("kSt", STATE_VOLUME_TOGGLE);
        addData("kSrcT", AUDIO_TYPE_OUTPUT);
    }

    @Override
    public void doAction() {
        Logger.get().log("Source ID: " + getData("kSi"));
        // The casts rely on kSi holding a String and kSt and kSrcT holding Integers, as the
        // constructor and the listeners store them.
        PubSub.get().post(new ToggleMuteWindowsAudioSourceMsg((String) getData("kSi"), (Integer) getData("kSrcT"), (Integer) getData("kSt")));
    }

    @Override
    public void doButtonDown() {
        // Not supported
    }

    @Override
    public void doButtonUp() {
        // Not supported
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // Entry order is only the display order; choices are mapped back by comparing text in
        // getTypeByString, not by position.
        ArrayList<Object> muteStateList = new ArrayList<>();
        muteStateList.add(Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
        muteStateList.add(Messages.getString("General.mute"));
        muteStateList.add(Messages.getString("General.unmute"));

        ArrayList<Object> sourceTypesList = new ArrayList<>();
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

        InlineActionContainer c = new InlineActionContainer(this);

        // Row 1 preselects the text for the stored code, e.g. kSt = 2 shows the General.unmute
        // text, and choosing that text writes 2 back.
        c.addList(1, String.class, getMuteTypeString((Integer) getData("kSt")), muteStateList, newValue -> {
            updateData("kSt", getTypeByString((String) newValue));
        });
        c.addLabel(2, Messages.getString("ToggleMuteWindowsAudioSource.source_prefix"), true);
        // A type change stores the new code, reloads devices of that type and clears the shown
        // device.
        c.addList(2, String.class, getAudioOutputTypeString((Integer) getData("kSrcT")), sourceTypesList, newValue -> {
            updateData("kSrcT", getSourceTypeByString((String) newValue));
            loadSource();
            winAudioSourcesComboBox.setValue("");
        });
        // The field must point at the shown box because loadSource and the type listener use it;
        // null selections are ignored, and the id is looked up in the devices just loaded.
        winAudioSourcesComboBox = c.addList(3, String.class, getData("kS"), new ArrayList<>(), newValue -> {
            if (newValue != null) {
                updateData("kS", (String) newValue);
                updateData("kSi", getIdFromName((String) newValue));
            }
        });

        // Runs after the field is reassigned, so the device list fills the box that is actually
        // displayed.
        loadSource();

        return c;
    }

    /**
     * Get the corresponding id of the given source name.
     *
     * @param name The source name.
     * @return The corresponding id or an empty string if nothing was found.
     */
    protected String getIdFromName(String name) {
        // Case-insensitive linear search; if several devices share a name, the first one's id is
        // returned.
        for (WindowsAudioSource source : winAudioSources) {
            if (source.getName().equalsIgnoreCase(name)) {
                return source.getId();
            }
        }

        return "";
    }

    /**
     * Get the type of the mute by the string representation.
     *
     * @param value The string representation of the mute type.
     * @return The mute type.
     */
    protected int getTypeByString(String value) {
        // Compares with the localized texts, so any text other than mute or unmute yields the
        // toggle code.
        if (value.equalsIgnoreCase(Messages.getString("General.mute"))) {
            return STATE_VOLUME_MUTE;
        } else if (value.equalsIgnoreCase(Messages.getString("General.unmute"))) {
            return STATE_VOLUME_UNMUTE;
        } else {
            return STATE_VOLUME_TOGGLE;
        }
    }

    /**
     * Any text other than the input label maps to output.
     */
    private int getSourceTypeByString(String value) {
        if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
            return AUDIO_TYPE_INPUT;
        } else {
            return AUDIO_TYPE_OUTPUT;
        }
    }

    /**
     * Get the audio sources on the base of the type, input or output.
     */
    protected void loadSource() {
        // kSrcT is unboxed here; the constructor guarantees it is set.
        if ((Integer) getData("kSrcT") == AUDIO_TYPE_INPUT) {
            winAudioSources = WindowsAudioApi.get().getSourcesIn();
        } else {
            winAudioSources = WindowsAudioApi.get().getSourcesOut();
        }

        // The combo box is updated on the JavaFX thread, and kS is read when the task runs, so the
        // stored name is reselected after the list is refilled.
        Platform.runLater(() -> {
            winAudioSourcesComboBox.getItems().clear();

            for (WindowsAudioSource source : winAudioSources) {
                winAudioSourcesComboBox.getItems().add(source.getName());
            }

            String sourceData = (String) getData("kS");
            if (sourceData != null) {
                winAudioSourcesComboBox.setValue(sourceData);
            }
        });
    }

    /**
     * Inverse of getTypeByString; any code other than 1 or 2 shows the toggle text.
     */
    private String getMuteTypeString(int type) {
        if (type == STATE_VOLUME_MUTE) {
            return Messages.getString("General.mute");
        } else if (type == STATE_VOLUME_UNMUTE) {
            return Messages.getString("General.unmute");
        } else {
            return Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state");
        }
    }

    /**
     * Any code other than input shows the output label.
     */
    private String getAudioOutputTypeString(int type) {
        if (type == AUDIO_TYPE_INPUT) {
            return Messages.getString("WindowsAudio.source_type_input");
        } else {
            return Messages.getString("WindowsAudio.source_type_output");
        }
    }

}
