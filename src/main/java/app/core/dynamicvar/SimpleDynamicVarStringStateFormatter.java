package app.core.dynamicvar;

import app.core.states.StateAwarenessManager;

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
            return text.replace(code, "" + StateAwarenessManager.getInstance().getStateById(stateId).get());
        } catch (Exception e) {
            System.out.println("STATE PARSING ERROR (B): " + e);
            return text;
        }
    }
}
