/*
 * Defines a StreamElements action with no settings that, when run, asks StreamElements.get() for
 * the next media request item. The constructor only sets info entries and adds no data. As a
 * result, doAction reads nothing, and the layout shows just two fixed localized labels: the shared
 * generic prefix and this action's postfix.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsNextItemAction extends BaseAction {

    public static String TYPE = "STREAM_ELEMENTS_NEXT_ITEM_ACTION";
    /**
     * Holds the same four values, 0, 1, 4 and 5, as the other actions in this package.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public StreamElementsNextItemAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Next Media Request item");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_next_media_request_item"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 14);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
    }

    @Override
    public void doAction() {
        // Takes no argument; the outcome depends only on the object StreamElements.get() returns.
        StreamElements.get().doNextMediaRequestItem();
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, Messages.getString("StreamElements.generic_prefix"));
        // The postfix goes through addLabelDark while the prefix uses addLabel, so the two labels
        // are built by different container methods.
        container.addLabelDark(3, Messages.getString("StreamElementsNextItemAction.postfix"));
        return container;
    }
}
