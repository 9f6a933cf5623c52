/*
 * Replaces every regex match inside the text value of a chosen global state. The target state is
 * stored as CustomState JSON in the action's data, and the pattern and replacement are stored as
 * plain strings. doAction parses the state and reads its current text from StateAwarenessManager.
 * It then writes the replaced text back under the same id. getActionLayout builds inline editors
 * that write each edit straight back into the same data keys through updateData, so doAction
 * always uses the latest saved values.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogicStateReplaceTextAction extends BaseAction {
    /**
     * Action type id stored under "kActionType"; the layout set by IS_ALLOWED_IN is used as given.
     */
    public static String TYPE = "LOGIC_REPLACE_IN_STATE_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Short keys into the action's data map; KEY_STATE holds the whole state serialized as JSON,
     * not just its id, and all three start as empty strings.
     */
    private static final String KEY_STATE = "kS";
    private static final String KEY_REGEX = "kR";
    private static final String KEY_VAL = "kV";

    public LogicStateReplaceTextAction() {
        // Set Info
        setInfo("kActionType", TYPE);
        setInfo("kName", "Replace In Global State");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_replace_in_state"));
        setInfo("kCI", 17);
        setInfo("kColorIndex", 2);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        // Init Data
        addData(KEY_STATE,  "");
        addData(KEY_REGEX,  "");
        addData(KEY_VAL,    "");
    }

    @Override
    public void doAction() {
        // An empty or malformed KEY_STATE either throws inside fromJsonString or yields null; both
        // cases log and stop before any state is touched.
        CustomState customState = null;
        try {
            String json = (String) getData(KEY_STATE);
            customState = CustomState.fromJsonString(json);
        } catch (Exception e) {
            Logger.get().logError("State System", "Cannot write url content to an not existing Value (01)");
            return;
        }
        if (customState == null){
            Logger.get().logError("State System", "Cannot write url content to an not existing Value (02)");
            return;
        }

        String regex = (String) getData(KEY_REGEX);
        // val is later used as a replaceAll replacement string, so "$1" inserts the first capture
        // group and a backslash escapes the next character.
        String val = (String) getData(KEY_VAL);

        // Fix line breaks
        val = val.replace("{tpnewline}", System.lineSeparator());
        try {
            // Reads the state's live value by id and casts it to String; an unknown id or a
            // non-String value throws here and lands in the catch below.
            String text = (String) StateAwarenessManager.getInstance().getStateById(customState.getId()).get();
            // Every match is replaced, not only the first: with text "a1b22", regex "\d+" and val
            // "#", the result is "a#b#"; an invalid pattern throws PatternSyntaxException and is
            // caught.
            text = text.replaceAll(regex, val);
            StateAwarenessManager.getInstance().updateState(customState.getId(), text);
        }catch (Exception e){
            // Any failure in the read, replace or update step leaves the state unchanged apart
            // from what updateState had already done, and is only logged.
            Logger.get().logError("State System","Could not find and replace in the state with ID : " + customState.getId());
        }
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // A parse failure is swallowed here, so the editor still opens, with null passed as the
        // list's current selection.
        CustomState customState = null;
        try {
            String json = (String) getData(KEY_STATE);
            customState = CustomState.fromJsonString(json);
        } catch (Exception e) {}


        InlineActionContainer inlineLayout = new InlineActionContainer(this);
        inlineLayout.addLabel(1, Messages.getString("LogicStateReplaceTextAction.replace_using_regex"));
        inlineLayout.addText(2, (String) getData(KEY_REGEX),
                (newvalue) -> {
                    updateData(KEY_REGEX, (String) newvalue);
                }
        );
        inlineLayout.addLabel(2, Messages.getString("LogicStateReplaceTextAction.prefex_value"));
        inlineLayout.addText(2, (String) getData(KEY_VAL),
                (newvalue) -> {
                    updateData(KEY_VAL, (String) newvalue);
                }
        );
        inlineLayout.addLabel(2, Messages.getString("LogicStateReplaceTextAction.prefex_state"));
        // Picking a state stores its full JSON, which doAction later parses back into a
        // CustomState.
        inlineLayout.addList(3, CustomState.class, customState, CustomStateManager.getInstance().getStates(),
                (newvalue) -> {
                    updateData(KEY_STATE, ((CustomState) newvalue).getJson().toString());
                }
        );
        return inlineLayout;
    }

}
