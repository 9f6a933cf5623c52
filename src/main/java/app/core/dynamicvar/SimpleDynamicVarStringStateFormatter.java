package app.core.dynamicvar;

import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.utils.StateStore;

/**
 * Replaces the code with the current value of a state of the StateAwarenessManager.
 */
public class SimpleDynamicVarStringStateFormatter implements DynamicVar.Formatter {

    private String code;
    private String stateId;

    public SimpleDynamicVarStringStateFormatter(String code, String stateId) {
        this.code = code;
        this.stateId = stateId;
    }

    @Override
    public String format(DynamicVar var, String text) {
        if (code == null || !text.contains(code)) {
            return text;
        }
        try {
            // a state of the StateAwarenessManager, or else a string state of the StateStore (e.g. the OBS scene)
            StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(stateId);
            return text.replace(code, "" + (state != null ? state.get() : StateStore.getInstance().getStringState(stateId)));
        } catch (Exception e) {
            System.out.println("STATE PARSING ERROR (B): " + e);
            return text;
        }
    }
}
