package app.core.states;

/**
 * The current value of one state together with the description of that state.
 *
 * @param <T> the value type, a String for most states, a list of Strings for choice lists
 */
public class StateAwareness<T> {

    private volatile T value;
    private StateInfo stateInfo;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public void setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
    }
}
