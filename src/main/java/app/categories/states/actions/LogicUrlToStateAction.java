/*
 * Downloads the text behind a URL and stores it as the value of a chosen global state. The target
 * state is kept as CustomState JSON under one data key and the URL under another. doAction parses
 * the state first. It then expands the URL through StateStore, fetches it with an HTTP GET decoded
 * as UTF-8 and writes the result to the state by id. The inline layout edits both keys directly
 * with updateData.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;
import app.utils.HttpUtils;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogicUrlToStateAction extends BaseAction {
    public static String TYPE = "LOGIC_URL_TO_STATE_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Data keys; KEY_STATE stores the target state as JSON and KEY_URL the raw URL text before any
     * replacement, both empty by default.
     */
    private static final String KEY_STATE = "kS";
    private static final String KEY_URL = "kU";

    public LogicUrlToStateAction() {
        // Set Info
        setInfo("kActionType", TYPE);
        setInfo("kName", "Url to State");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_url_to_state"));
        setInfo("kCI", 17);
        setInfo("kColorIndex", 2);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // Init Data
        addData(KEY_STATE,  "");
        addData(KEY_URL,    "");
    }

    @Override
    public void doAction() {
        // An empty default or malformed JSON makes the parse throw or return null; either way the
        // action logs and returns without downloading.
        CustomState customState = null;
        try {
            String json = (String) getData(KEY_STATE);
            customState = CustomState.fromJsonString(json);
        } catch (Exception e) {
            Logger.get().logError("State System", "Cannot write url content to an not existing Global State (01)");
            return;
        }
        if (customState == null){
            Logger.get().logError("State System", "Cannot write url content to an not existing Global State (02)");
            return;
        }


        // Making sure the URL is not empty
        String url = StateStore.formatWithStateReplacement((String) getData(KEY_URL));
        // The check runs on the URL after StateStore.formatWithStateReplacement, so a raw URL that
        // formats to an empty string is skipped as well.
        if(url == null || url.isEmpty()){
            Logger.get().logError("Actions", "Cannot write url content to a file when no url has been set, skipping action");
            return;
        }
        // The call returns the body directly, so doAction waits on the request before the state is
        // updated.
        String urlContent = HttpUtils.doGetRequestUtf8(url);
        // Whatever string the request returned is written as the state's new value, replacing the
        // previous content entirely.
        StateAwarenessManager.getInstance().updateState(customState.getId(), urlContent);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // Parse errors are ignored so the layout can still be built; the list then receives null
        // as its current selection.
        CustomState customState = null;
        try {
            String json = (String) getData(KEY_STATE);
            customState = CustomState.fromJsonString(json);
        } catch (Exception e) {}

        InlineActionContainer inlineLayout = new InlineActionContainer(this);
        inlineLayout.addLabel(1, Messages.getString("LogicUrlToStateAction.download_content"));
        inlineLayout.addText(2, (String) getData(KEY_URL),
                (newvalue) -> {
                    updateData(KEY_URL, (String) newvalue);
                }
        );
        inlineLayout.addLabel(2, Messages.getString("LogicUrlToStateAction.prefex_to_state"));
        // Selecting a state saves its JSON under KEY_STATE, the same form doAction parses.
        inlineLayout.addList(3, CustomState.class, customState, CustomStateManager.getInstance().getStates(),
                (newvalue) -> {
                    updateData(KEY_STATE, ((CustomState) newvalue).getJson().toString());
                }
        );
        return inlineLayout;
    }

}
