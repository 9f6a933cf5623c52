/*
 * Defines an event entry (kIsEvent set to true) for the media request pause state, holding one
 * choice: paused (1) or unpaused (2). The constructor seeds the choice with 1. getActionLayout
 * lists both choices and saves the picked key with updateData. getDescription and the preselected
 * item map the stored key back to a pair through getPairFromId. doAction does nothing, and
 * getValue returns the raw stored key.
 */
package app.integrations.streamelements.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsOnMediaRequestPauseEvent extends BaseAction {

    public static String TYPE = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_PAUSE_EVENT";
    /**
     * Holds three values, 0, 1 and 3, as in the other event classes.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Public key "kO" under which the paused/unpaused id is stored.
     */
    public final static String KEY_OPTION = "kO";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public StreamElementsOnMediaRequestPauseEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Media Request Pause Event");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_media_request_paused_event"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        // Starts on 1, the paused entry.
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(int type) {
        int val = (Integer)getData(KEY_OPTION);
        // For key 1 the sentence ends with the General.paused text; any other key ends with
        // General.unpaused.
        return "When OBS.Live Media Requests is " + getPairFromId(val).getValue();
    }

    /**
     * The empty body means running this entry has no effect beyond holding the stored option.
     */
    @Override
    public void doAction() {

    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        ArrayList<IntStringPair> alertActions = new ArrayList<>();
        alertActions.add(new IntStringPair(1, Messages.getString("General.paused")));
        alertActions.add(new IntStringPair(2, Messages.getString("General.unpaused")));
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("StreamElementsOnMediaRequestPauseEvent.prefix"));
        // Only the picked pair's integer key is saved; for example, selecting unpaused stores 2.
        container.addList(3, IntStringPair.class, getPairFromId((Integer)getData(KEY_OPTION)), alertActions, newvalue -> {
            updateData(KEY_OPTION, ((IntStringPair)newvalue).getKey());
        });
        return container;
    }

    private IntStringPair getPairFromId(int i) {
        switch (i) {
            case 1:
                return new IntStringPair(1, Messages.getString("General.paused"));
            // case 2 falls through to default, so keys such as 0 or 5 also yield (2,
            // General.unpaused).
            case 2:
            default:
                return new IntStringPair(2, Messages.getString("General.unpaused"));
        }
    }

    /**
     * Returns the raw stored key, without getPairFromId's folding of unknown keys into 2.
     */
    public int getValue() {
        return (Integer)getData(KEY_OPTION);
    }
}
