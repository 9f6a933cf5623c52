/*
 * Defines a StreamElements action that shows or hides the media request widget according to one
 * stored option. The constructor sets the info entries and seeds the option with 1.
 * getActionLayout lets the user switch the option between 1 and 2 through a list, writing the
 * chosen key back with updateData. doAction reads the stored key and passes it to
 * StreamElements.get().doMediaRequestWidgetVisibilityAction. getDescription and the list's
 * preselected item both turn the stored key into a pair through getPairFromId.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsMediaRequestWidgetShowHideAction extends BaseAction {

    public static String TYPE = "STREAM_ELEMENTS_MEDIA_REQUEST_WIDGET_VISIBILITY_ACTION";
    /**
     * Filled once by the static initializer with four values: 0, 1, 4 and 5.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Data key for the show/hide choice; the stored value is 1 or 2, not the label text.
     */
    private final static String KEY_OPTION = "kO";


    public StreamElementsMediaRequestWidgetShowHideAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Media Request widget Show/Hide Action");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_show_media_request_widget"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 14);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        // The default of 1 means a new action starts on the show entry.
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(int type) {
        int val = (Integer)getData(KEY_OPTION);
        // With the default 1, this is the General.show text followed by " Media Request Widget".
        // Any stored key other than 1 reads as the hide entry.
        return "" + getPairFromId(val).getValue() + " Media Request Widget";
    }

    @Override
    public void doAction() {
        int option = (Integer)getData(KEY_OPTION);
        // The raw stored key is passed on, not the pair that getPairFromId would normalise it to.
        StreamElements.get().doMediaRequestWidgetVisibilityAction(option);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        ArrayList<IntStringPair> alertActions = new ArrayList<>();
        alertActions.add(new IntStringPair(1, Messages.getString("General.show")));
        alertActions.add(new IntStringPair(2, Messages.getString("General.hide")));
        InlineActionContainer container = new InlineActionContainer(this);
        // The preselected entry is rebuilt from the stored key, and the callback saves only the
        // picked pair's integer key. For example, picking the hide entry stores 2.
        container.addList(1, IntStringPair.class, getPairFromId((Integer)getData(KEY_OPTION)), alertActions, newvalue -> {
            updateData(KEY_OPTION, ((IntStringPair)newvalue).getKey());
        });
        container.addLabel(3, Messages.getString("StreamElementsMediaRequestWidgetShowHideAction.postfix"));
        return container;
    }

    private IntStringPair getPairFromId(int id) {
        switch (id) {
            case 1:
                return new IntStringPair(1, Messages.getString("General.show"));
            // case 2 falls through to default, so every key except 1 yields the pair (2,
            // General.hide); for example, 0 and 7 both do.
            case 2:
            default:
                return new IntStringPair(2, Messages.getString("General.hide"));
        }
    }
}
