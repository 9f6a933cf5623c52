/*
 * Keeps one process-wide registry that maps state ids to StateAwareness holders, and posts a
 * StateAwareChangeEvent or StateAwareChangeChoiceListEvent through PubSub when a value is written.
 * registerStates seeds the built-in states and then calls reloadStatesLists, which splits the
 * registry into per-group lists (Twitch, XSplit, OBS, SLOBS, custom and everything else) by id.
 * Those group lists are snapshots, so they must be rebuilt after states are registered or removed.
 * A second map holds connector values scaled by 100; changes for connectors on a page go out
 * through one ThrottlingValueSender per id, and sendCurrentStateToMobile can resend a stored
 * value. Both maps are plain HashMaps with no locking; only creating the instance is synchronized.
 */
package app.core.states;

import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.core.api.actions.BaseAction;
import app.core.connection.ThrottlingValueSender;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.core.states.localevents.StateAwareChangeChoiceListEvent;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Everytime a plugin wants to have event about the state of a specific thing. It registers it here.
 *
 */
public class StateAwarenessManager {
    /**
     * Keyed by StateInfo id. A value holds a String or an ArrayList<String>, depending on whether
     * updateState or updateStateList wrote it, so readers cast on the way out.
     */
    private HashMap<String, StateAwareness<?>> states = new HashMap<>();

    /**
     * Connector values stored as (int)(value * 100), so 0.75 is stored as 75.
     */
    private HashMap<String, Integer> connectorStates = new HashMap<>();

    /**
     * Modes for getFilteredStates; any value other than STATE_FILTERING_INCLUDE behaves like
     * exclude.
     */
    public static final int STATE_FILTERING_EXCLUDE = 1;
    public static final int STATE_FILTERING_INCLUDE = 2;

    /**
     * Group snapshots filled by reloadStatesLists; they stay null until it first runs.
     */
    private ArrayList<StateAwareness<?>> otherStates;
    private ArrayList<StateAwareness<?>> twitchStates;
    private ArrayList<StateAwareness<?>> xSplitStates;
    private ArrayList<StateAwareness<?>> customStates;
    private ArrayList<StateAwareness<?>> obsStates;
    private ArrayList<StateAwareness<?>> slobsStates;
    /**
     * At most one sender per connector id, found case-insensitively by
     * getThrottlingValueSenderById.
     */
    private ArrayList<ThrottlingValueSender> throttlingValueSenders = new ArrayList<>();

    private static StateAwarenessManager instance;


    private StateAwarenessManager() {
    }

    /**
     * Creates the instance lazily; the null check is repeated inside the lock so two threads that
     * both pass the first check still construct it only once.
     */
    public static StateAwarenessManager getInstance() {
        if (instance == null) {
            synchronized (StateAwarenessManager.class) {
                if (instance == null) {
                    instance = new StateAwarenessManager();
                }
            }

        }
        return instance;
    }


    public boolean hasState(String id) {
        return states.containsKey(id);
    }

    /**
     * Passes forceTriggerEvent as false, so writing an unchanged value posts no event.
     */
    public boolean updateState(String id, String value) {
        return updateState(id, value, false);
    }

    /**
     * @param forceTriggerEvent if true then will trigger a new event even if the new value is the same
     * @return true if a change event was posted
     */
    public boolean updateState(String id, String value, boolean forceTriggerEvent) {
        // Starts empty so that an unknown id is compared against "": a new id set to "on" differs
        // and posts an event, while a new id set to "" posts nothing.
        String oldValue = "";
        StateAwareness<String> aware = null;
        if (states.containsKey(id)) {
            // Assumes the entry holds a String value, as written by registerState or an earlier
            // updateState.
            aware = (StateAwareness<String>) states.get(id);
            oldValue = aware.get();
            aware.set(value);
        } else {
            aware = new StateAwareness<String>();
            // An unknown id is still stored, under a default StateInfo that carries only the id
            // and the "Unknown State" name.
            Logger.get().logError("Updating a non existing state with id " + id + ". Creating an empty state...");
            StateInfo newStateInfo = new StateInfo();
            newStateInfo.setId(id);
            aware.setStateInfo(newStateInfo);
            aware.set(value);
        }
        // For an existing id this puts back the same holder; for a new id it adds the entry.
        states.put(id, aware);

        // viewer and follower count changes are stored but neither logged nor published
        if (!id.equalsIgnoreCase(States.TWITCH_VIEWER_COUNT.id) && !id.equalsIgnoreCase(States.TWITCH_FOLLOWER_COUNT.id)) {
            // The comparison ignores case, so going from "ON" to "on" posts nothing unless forced.
            if (forceTriggerEvent || !oldValue.equalsIgnoreCase(value)) {
                // Values of 200 characters or more are logged without their content, but the full
                // value is still published.
                if (value.length() < 200) {
                    Logger.get().log("State System", "Changed state " + id + " from " + oldValue + " to value " + value);
                } else {
                    Logger.get().log("State System", "Changed state " + id + " to *** value trimmed because it is too long. ***");
                }
                PubSub.get().post(new StateAwareChangeEvent(id, value));
                // True only when an event is posted, so viewer and follower count ids always
                // return false, even when their value changed.
                return true;
            }
        }

        return false;
    }

    /**
     * Should be used when registering a new state
     */
    public void registerState(StateInfo stateInfo, String defaultValue) {
        // Overwrites any entry with the same id, replacing its value, without posting an event or
        // refreshing the group lists.
        StateAwareness<String> aware = new StateAwareness<String>();
        aware.setStateInfo(stateInfo);
        aware.set(defaultValue);
        states.put(stateInfo.id, aware);
    }


    public StateAwareness<?> getStateById(String id) {
        return states.get(id);
    }

    /**
     * Returns all the states including the twitch ones
     */
    public ArrayList<StateAwareness<?>> getStates() {
        // A new list over the map's values: callers can add or remove items without touching the
        // registry, but the holders are shared. Order follows HashMap iteration and is
        // unspecified.
        return new ArrayList<StateAwareness<?>>(states.values());
    }

    /**
     * Returns a list of the state values that are filtered out from the main list
     *
     * @param filteringMode     use Exclude or Include mode
     * @param listOfIds         the list of IDs that will either be included or excluded
     */
    public ArrayList<StateAwareness<?>> getFilteredStates(int filteringMode, ArrayList<String> listOfIds) {
        ArrayList<StateAwareness<?>> total = getStates();
        ArrayList<StateAwareness<?>> result = new ArrayList<>();

        for (StateAwareness<?> state : total) {
            // Keeps a state when its membership in listOfIds equals whether the mode is include.
            // With ids [a], include keeps only a and exclude keeps all but a. ArrayList.contains
            // matches ids exactly and case-sensitively.
            if ((listOfIds.contains(state.getStateInfo().id)) == (filteringMode == STATE_FILTERING_INCLUDE)) {
                result.add(state);
            }
        }

        return result;
    }

    public ArrayList<StateAwareness<?>> getTwitchStates() {
        // The snapshot from the last reloadStatesLists call, or null before the first one.
        return twitchStates;
    }


    /**
     * Unlike updateState, this always logs and posts an event, even if the list is unchanged.
     * localId is only passed on in the event.
     */
    public void updateStateList(String id, ArrayList<String> list, String localId) {
        StateAwareness<ArrayList<String>> aware = null;

        if (states.containsKey(id)) {
            aware = (StateAwareness<ArrayList<String>>) states.get(id);
            aware.set(list);
        } else {
            aware = new StateAwareness<ArrayList<String>>();
            StateInfo info = new StateInfo();
            info.id = id;
            // A new entry copies the first list into its options; for an existing entry the
            // options are left as they were.
            info.options.addAll(list);
            aware.setStateInfo(info);
            aware.set(list);
        }
        states.put(id, aware);
        Logger.get().log("State System", "Choice list with " + id + " has changed to value " + list.toString());
        PubSub.get().post(new StateAwareChangeChoiceListEvent(id, list, localId));

    }

    public void removeState(String stateId) {
        // The group lists are not rebuilt, so a removed state stays in them until the next reload.
        states.remove(stateId);
    }

    /**
     * Returns null when the id is unknown or when its value is not an ArrayList, as with a String
     * state.
     */
    public ArrayList<String> getStateList(String id) {
        ArrayList<String> listToReturn = null;
        if (states.containsKey(id)) {
            if (states.get(id).get() instanceof ArrayList) {
                listToReturn = (ArrayList<String>) states.get(id).get();
            }
        }
        return listToReturn;
    }

    /**
     * Calling this again resets every built-in state to its default, because registerState
     * overwrites existing entries.
     */
    public void registerStates() {
        registerState(States.STATE_SLOBS_RECORDING, "");
        registerState(States.STATE_SLOBS_STREAMING, "");
        registerState(States.STATE_OBS_STUDIO_MODE, "");
        registerState(States.STATE_OBS_REPLAY_BUFFER_STATES, "");
        // STATE_OS is in none of the group id lists, so reloadStatesLists puts it in otherStates.
        registerState(States.STATE_OS, (OSUtils.isWindowsOs()) ? "Windows" : "MacOS");

        // twitch section
        registerState(States.TWITCH_LAST_CLIP_URL, "");
        // These counts start at "0"; later viewer and follower updates change the value without an
        // event.
        registerState(States.TWITCH_VIEWER_COUNT, "0");
        registerState(States.TWITCH_CHATTER_COUNT, "0");
        registerState(States.TWITCH_FOLLOWER_COUNT, "0");
        registerState(States.TWITCH_LAST_NEW_SUB, "");
        registerState(States.TWITCH_LAST_SUB_GIFTER, "");
        registerState(States.TWITCH_LAST_RESUB, "");
        registerState(States.TWITCH_LAST_CHANNEL_POINTS_PERSON, "");
        registerState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE, "");

        registerState(States.TWITCH_LAST_BITS_PERSON, "");
        registerState(States.TWITCH_LAST_BITS_AMOUNT, "");

        registerState(States.TWITCH_RAID_NAME, "");
        registerState(States.TWITCH_RAID_AMOUNT, "");

        registerState(States.TWITCH_HOST_NAME, "");
        registerState(States.TWITCH_LAST_FOLLOWER, "");

        registerState(States.TWITCH_LAST_VIP_NAME, "");
        registerState(States.TWITCH_LAST_VIP_MESSAGE, "");
        registerState(States.TWITCH_LAST_SUB_NAME, "");
        registerState(States.TWITCH_LAST_SUB_MESSAGE, "");
        registerState(States.TWITCH_LAST_MOD_NAME, "");
        registerState(States.TWITCH_LAST_MOD_MESSAGE, "");
        registerState(States.TWITCH_LAST_STAFF_NAME, "");
        registerState(States.TWITCH_LAST_STAFF_MESSAGE, "");
        registerState(States.TWITCH_LAST_BROADCASTER_NAME, "");
        registerState(States.TWITCH_LAST_BROADCASTER_MESSAGE, "");
        registerState(States.TWITCH_LAST_WHISPER_NAME, "");
        registerState(States.TWITCH_LAST_WHISPER_MESSAGE, "");
        // xSplit section
        registerState(States.STATE_XSPLIT_RECORDING, "");

        registerState(States.STATE_XSPLIT_TWITCH_STREAMING, "");
        registerState(States.STATE_XSPLIT_FACEBOOK_STREAMING, "");
        registerState(States.STATE_XSPLIT_YOUTUBE_STREAMING, "");
        registerState(States.STATE_XSPLIT_YOUNOW_STREAMING, "");
        registerState(States.STATE_XSPLIT_USTREAM_STREAMING, "");
        registerState(States.STATE_XSPLIT_RESTREAM_STREAMING, "");
        registerState(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING, "");
        registerState(States.STATE_XSPLIT_PERISCOPE_STREAMING, "");


        reloadStatesLists();
    }

    /**
     * The Twitch group only holds states that are both listed here and registered; a listed id
     * with no entry is simply absent from the filtered list.
     */
    public static ArrayList<String> getTwitchIds() {
        ArrayList<String> includes = new ArrayList<>();
        includes.add(States.TWITCH_LAST_CLIP_URL.id);
        includes.add(States.TWITCH_VIEWER_COUNT.id);
        includes.add(States.TWITCH_CHATTER_COUNT.id);
        includes.add(States.TWITCH_FOLLOWER_COUNT.id);
        includes.add(States.TWITCH_LAST_NEW_SUB.id);
        includes.add(States.TWITCH_LAST_SUB_GIFTER.id);
        includes.add(States.TWITCH_LAST_RESUB.id);
        includes.add(States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id);
        includes.add(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id);

        includes.add(States.TWITCH_LAST_BITS_PERSON.id);
        includes.add(States.TWITCH_LAST_BITS_AMOUNT.id);

        includes.add(States.TWITCH_RAID_NAME.id);
        includes.add(States.TWITCH_RAID_AMOUNT.id);

        includes.add(States.TWITCH_HOST_NAME.id);
        includes.add(States.TWITCH_LAST_FOLLOWER.id);

        includes.add(States.TWITCH_LAST_VIP_NAME.id);
        includes.add(States.TWITCH_LAST_VIP_MESSAGE.id);

        includes.add(States.TWITCH_LAST_SUB_NAME.id);
        includes.add(States.TWITCH_LAST_SUB_MESSAGE.id);

        includes.add(States.TWITCH_LAST_STAFF_NAME.id);
        includes.add(States.TWITCH_LAST_STAFF_MESSAGE.id);

        includes.add(States.TWITCH_LAST_MOD_NAME.id);
        includes.add(States.TWITCH_LAST_MOD_MESSAGE.id);

        includes.add(States.TWITCH_LAST_BROADCASTER_NAME.id);
        includes.add(States.TWITCH_LAST_BROADCASTER_MESSAGE.id);

        includes.add(States.TWITCH_LAST_WHISPER_NAME.id);
        includes.add(States.TWITCH_LAST_WHISPER_MESSAGE.id);

        return includes;
    }

    public static ArrayList<String> getXSplitIds() {
        ArrayList<String> includes = new ArrayList<>();
        includes.add(States.STATE_XSPLIT_RECORDING.id);

        includes.add(States.STATE_XSPLIT_TWITCH_STREAMING.id);
        includes.add(States.STATE_XSPLIT_FACEBOOK_STREAMING.id);
        includes.add(States.STATE_XSPLIT_YOUTUBE_STREAMING.id);
        includes.add(States.STATE_XSPLIT_YOUNOW_STREAMING.id);
        includes.add(States.STATE_XSPLIT_USTREAM_STREAMING.id);
        includes.add(States.STATE_XSPLIT_RESTREAM_STREAMING.id);
        includes.add(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING.id);
        includes.add(States.STATE_XSPLIT_PERISCOPE_STREAMING.id);

        return includes;
    }

    public static ArrayList<String> getSlobsStateStrings() {
        ArrayList<String> includes = new ArrayList<>();
        includes.add(States.STATE_SLOBS_RECORDING.id);
        includes.add(States.STATE_SLOBS_STREAMING.id);
        return includes;
    }

    private static ArrayList<String> getObsStateStrings() {
        ArrayList<String> includes = new ArrayList<>();
        includes.add(States.STATE_OBS_STUDIO_MODE.id);
        includes.add(States.STATE_OBS_REPLAY_BUFFER_STATES.id);
        return includes;
    }

    /**
     * Read from CustomStateManager on each call, so the custom group reflects its states at the
     * moment of the reload.
     */
    public static ArrayList<String> getCustomStateIds() {
        ArrayList<String> includes = new ArrayList<>();
        for (CustomState state : CustomStateManager.getInstance().getStates()) {
            includes.add(state.getId());
        }
        return includes;
    }


    /**
     * Builds otherStates by excluding the ids of every group, then builds each group by including
     * its own ids; custom ids come from CustomStateManager at call time.
     */
    public void reloadStatesLists() {
        ArrayList<String> excludes = new ArrayList<>();
        excludes.addAll(getXSplitIds());
        excludes.addAll(getTwitchIds());
        excludes.addAll(getCustomStateIds());
        excludes.addAll(getSlobsStateStrings());
        excludes.addAll(getObsStateStrings());

        // Goes through getInstance() rather than this, which is the same object once the instance
        // exists.
        otherStates = getInstance().getFilteredStates(STATE_FILTERING_EXCLUDE, excludes);

        twitchStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getTwitchIds());

        xSplitStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getXSplitIds());

        customStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getCustomStateIds());

        obsStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getObsStateStrings());

        slobsStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getSlobsStateStrings());
    }

    public ArrayList<StateAwareness<?>> getxSplitStates() {
        return xSplitStates;
    }

    public void setxSplitStates(ArrayList<StateAwareness<?>> xSplitStates) {
        this.xSplitStates = xSplitStates;
    }

    public ArrayList<StateAwareness<?>> getCustomStates() {
        return customStates;
    }

    public void setCustomStates(ArrayList<StateAwareness<?>> customStates) {
        this.customStates = customStates;
    }

    public void setTwitchStates(ArrayList<StateAwareness<?>> twitchStates) {
        this.twitchStates = twitchStates;
    }

    public void setObsStates(ArrayList<StateAwareness<?>> obsStates) {
        this.obsStates = obsStates;
    }

    public ArrayList<StateAwareness<?>> getObsStates() {
        return obsStates;
    }

    public void setSlobsStates(ArrayList<StateAwareness<?>> slobsStates) {
        this.slobsStates = slobsStates;
    }

    public ArrayList<StateAwareness<?>> getSlobsStates() {
        return slobsStates;
    }

    public ArrayList<StateAwareness<?>> getOtherStates() {
        return otherStates;
    }

    public void setOtherStates(ArrayList<StateAwareness<?>> defaultStates) {
        this.otherStates = defaultStates;
    }

    /**
     * Rebuilds only otherStates and leaves the group snapshots as they were.
     */
    public void reloadOtherStatesList() {
        ArrayList<String> excludes = new ArrayList<>();
        excludes.addAll(getXSplitIds());
        excludes.addAll(getTwitchIds());
        excludes.addAll(getCustomStateIds());
        excludes.addAll(getSlobsStateStrings());
        excludes.addAll(getObsStateStrings());

        otherStates = getInstance().getFilteredStates(STATE_FILTERING_EXCLUDE, excludes);
    }

    public void setConnectorState(String id, double value, boolean shouldSendToMobile) {
        // The sentinel makes the first value for an id count as a change, unless the scaled value
        // happens to equal it.
        int oldValue = connectorStates.getOrDefault(id, -999999);
        // Truncates toward zero: 0.756 becomes 75 and 0.759 also becomes 75, so changes below 0.01
        // are treated as no change.
        int correctedValue = (int) (value * 100);
        if (oldValue != correctedValue) {
            connectorStates.put(id, correctedValue);
        }

        // Sends when forced or when the scaled value changed, but only if a page has a connector
        // with this id; otherwise the value is just stored.
        if (shouldSendToMobile || oldValue != correctedValue) {
            if (PageManager.get().hasConnectorWithId(id)) {
                //start a new timer
                ThrottlingValueSender sender = getThrottlingValueSenderById(id);
                if (sender == null) {
                    // The sender gets the unscaled value. The first value for an id creates and
                    // starts a sender, and later values update it; the list only shrinks through
                    // clearAllThrottlingValueSenders.
                    sender = new ThrottlingValueSender(id, value);
                    sender.start();
                    throttlingValueSenders.add(sender);
                } else {
                    sender.updateValue(value);
                }


            }
        }

    }

    private ThrottlingValueSender getThrottlingValueSenderById(String id) {
        for (ThrottlingValueSender sender : throttlingValueSenders) {
            if (sender.getStateId().equalsIgnoreCase(id)) {
                return sender;
            }
        }
        return null;
    }

    /**
     * Stops and forgets every sender; the next setConnectorState for an id creates a fresh one.
     * Values in connectorStates are kept.
     */
    public void clearAllThrottlingValueSenders() {
        for (ThrottlingValueSender sender : throttlingValueSenders) {
            sender.kill();
        }
        throttlingValueSenders.clear();
    }

    /**
     * @return the stored value scaled by 100, or -1 if could not find the state
     */
    public int getConnectorState(String id) {

        // Returns the scaled int as stored, for example 75 for a value of 0.75, and -1 for an id
        // never set.
        if (connectorStates.containsKey(id)) {
            return connectorStates.get(id);
        }
        return -1;
    }

    public void sendCurrentStateToMobile(BaseAction connector) {
        // Only SetVolumeWindowsAudioSourceAction connectors are handled; any other connector is
        // ignored.
        if (connector instanceof SetVolumeWindowsAudioSourceAction) {
            SetVolumeWindowsAudioSourceAction castConnector = ((SetVolumeWindowsAudioSourceAction) connector);
            String id = castConnector.getConnectorId();
            int storedState = getConnectorState(id);
            // Scales back down and truncates: a stored 7550 gives 75.5, cast to 75.
            int vol = (int) ((float) storedState * (float) 0.01);

            // Skips sending when getConnectorState returned -1 for an unknown id, or for any other
            // negative stored value.
            if (storedState >= 0) {
                StateStore.getInstance().getConnectionHandler().sendConnectorValueUpdate(id, vol);
            }


        }
    }
}
