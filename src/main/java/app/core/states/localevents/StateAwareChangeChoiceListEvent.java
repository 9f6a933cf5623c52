package app.core.states.localevents;

import java.util.ArrayList;

/**
 * Posted when the options of a choice list state change.
 */
public class StateAwareChangeChoiceListEvent {

    private String id;
    private ArrayList<String> list;
    private String localId;

    /**
     * @param localId the instance that should update its list, "" for every listener
     */
    public StateAwareChangeChoiceListEvent(String id, ArrayList<String> list, String localId) {
        this.id = id;
        this.list = list;
        this.localId = localId;
    }

    public String getId() {
        return id;
    }

    public ArrayList<String> getList() {
        return list;
    }

    public String getLocalId() {
        return localId;
    }
}
