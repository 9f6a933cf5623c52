/*
 * Carries a state's id and its new string value, both read back unchanged; the constructor tags
 * the message with OnStateAwarenessChangedEvent.TYPE as its event type.
 */
package app.core.states;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.events.BaseEventMsg;

/**
 * Posted when the value of a state in the StateAwarenessManager changes.
 */
public class StateAwareChangeEvent extends BaseEventMsg {

    private String id;
    private String value;

    public StateAwareChangeEvent(String id, String value) {
        this.id = id;
        this.value = value;
        setEventType(OnStateAwarenessChangedEvent.TYPE);
    }

    public String getId() {
        return id;
    }

    public String getStringValue() {
        return value;
    }
}
