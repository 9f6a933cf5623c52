package app.core.states.localevents;

import app.categories.logic.events.OnStateChangeEvent;
import app.core.api.events.BaseEventMsg;
import app.core.objects.GridLocation;

/**
 * Posted by the StateStore when a button's on/off state or a string state changes.
 */
public class StateChangeEvent extends BaseEventMsg {

    private String id;
    private String stringValue;
    private boolean value;
    private GridLocation buttonGridLocation;

    /**
     * On/off state of the button at the given location on the given page.
     */
    public StateChangeEvent(String pageId, GridLocation loc, boolean value) {
        this.id = pageId;
        this.buttonGridLocation = loc;
        this.value = value;
        setEventType(OnStateChangeEvent.TYPE);
    }

    /**
     * String state with the given id.
     */
    public StateChangeEvent(String id, String value) {
        this.id = id;
        this.stringValue = value;
        setEventType(OnStateChangeEvent.TYPE);
    }

    public String getId() {
        return id;
    }

    /**
     * @return the new value of a string state, null for an on/off state
     */
    public String getStringValue() {
        return stringValue;
    }

    public boolean isValue() {
        return value;
    }

    /**
     * @return the location of the button whose on/off state changed, null for a string state
     */
    public GridLocation getButtonGridLocation() {
        return buttonGridLocation;
    }
}
