/*
 * Defines a StreamElements action that sets a volume to a stored integer percentage. The
 * constructor seeds the value with 50. getActionLayout edits the value through an integer picker
 * whose callback writes each new value back with updateData. doAction reads the current value and
 * passes it to StreamElements.get().doSetVolumeAction. getDescription and getUserDataString build
 * the same sentence from that value; for example, the default ends in "Volume to 50%".
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsSetVolumeAction extends BaseAction {

    public static String TYPE = "STREAM_ELEMENTS_SET_VOLUME_ACTION";
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    /**
     * Data key for the volume; the number itself is stored here, not a choice id as in the
     * show/hide action.
     */
    private final static String KEY_VALUE = "kV";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public StreamElementsSetVolumeAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Set Volume Action");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_set_volume"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 14);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        // 50 is the value the picker first shows and the one doAction uses until the user changes
        // it.
        addData(KEY_VALUE, 50);
    }

    @Override
    public String getDescription(int type) {
        // Casting the Object to int unboxes through Integer, so stored data that is not an Integer
        // throws ClassCastException here.
        int val = (int)getData(KEY_VALUE);
        return "Set OBS.Live Volume to " + val + "%";
    }

    @Override
    public String getUserDataString() {
        // Produces exactly the same text as getDescription for the same stored value.
        int val = (int)getData(KEY_VALUE);
        return "Set OBS.Live Volume to " + val + "%";
    }

    @Override
    public void doAction() {
        int val = (int)getData(KEY_VALUE);
        // No clamping happens here; the value reaches doSetVolumeAction exactly as stored.
        StreamElements.get().doSetVolumeAction(val);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("StreamElementsSetVolumeAction.prefix"));
        // The picker starts at the stored value, and the callback overwrites it on every change,
        // so doAction always sees the latest pick.
        container.addIntegerPicker(3, (Integer)getData(KEY_VALUE), 1, 100, 5, newvalue -> {
            updateData(KEY_VALUE, newvalue);
        });
        return container;
    }
}
