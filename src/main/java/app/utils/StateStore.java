/*
 * Keeps the app's shared in-memory state in one lazily created singleton. It holds a page
 * navigation history, a plain string map, on/off states keyed by page id plus grid location, and
 * string states keyed by id, along with the current session and connection handler. The bool and
 * string setters post a StateChangeEvent through PubSub so listeners can react.
 * formatWithStateReplacement expands placeholder tokens in display text in a fixed order: dynamic
 * vars, Twitch chat message tokens, chat sender tokens, plugin value tokens, then three fixed
 * Twitch state codes.
 */
package app.utils;

import app.core.connection.ConnectionHandler;
import app.core.connection.WifiConnectionHandler;
import app.core.connection.multi.TPSession;
import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.StateBoolValue;
import app.core.objects.StateStringValue;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.States;
import app.core.states.localevents.StateChangeEvent;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchIncomingChatMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class StateStore {

    public static final String STATE_ID_ON_SLOBS_SCENE_CHANGED = "STATE_ID_ON_SLOBS_SCENE_CHANGED";
    public static final String STATE_ID_ON_SLOBS_STREAMING_CHANGED = "STATE_ID_ON_SLOBS_STREAMING_CHANGED";
    public static final String STATE_ID_ON_SLOBS_RECORDING_CHANGED = "STATE_ID_ON_SLOBS_RECORDING_CHANGED";

    public static final String STATE_ID_ON_XSPLIT_SCENE_CHANGED = "STATE_ID_ON_XSPLIT_SCENE_CHANGED";

    public static final String STATE_ID_ON_OBS_RECORDING_STATE = "STATE_ID_ON_OBS_RECORDING_STATE";
    public static final String STATE_ID_ON_OBS_STREAMING_STATE = "STATE_ID_ON_OBS_STREAMING_STATE";
    public static final String STATE_ID_ON_OBS_SCENE_CHANGED = "STATE_ID_ON_OBS_SCENE_CHANGED";
    public static final String STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED = "STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED";
    public static final String STATE_ID_ON_OBS_PROFILE_CHANGED = "STATE_ID_ON_OBS_PROFILE_CHANGED";

    public static final String STATE_ID_OBS_PREFIX = "STATE_ID_OBS_PREFIX";

    public static final String STATE_OBS_CPU = "STATE_OBS_CPU";
    public static final String STATE_OBS_FPS = "STATE_OBS_FPS";
    public static final String STATE_OBS_MEMORY_USAGE = "STATE_OBS_MEMORY_USAGE";
    public static final String STATE_OBS_FREE_DISC = "STATE_OBS_FREE_DISC";
    public static final String STATE_OBS_TOTAL_STREAM_TIME = "STATE_OBS_TOTAL_STREAM_TIME";
    public static final String STATE_OBS_KILOBITS_PER_SEC = "STATE_OBS_KILOBITS_PER_SEC";
    public static final String STATE_OBS_STRAIN = "STATE_OBS_STRAIN";
    public static final String STATE_OBS_CURRENT_SCENE = "STATE_OBS_CURRENT_SCENE";


    /**
     * The recording and streaming value sets use the same literals, so a value such as "started"
     * alone does not tell which kind of state produced it.
     */
    public static final String STATE_VALUE_OBS_RECORDING_STARTING = "starting";
    public static final String STATE_VALUE_OBS_RECORDING_STARTED = "started";
    public static final String STATE_VALUE_OBS_RECORDING_STOPPING = "stopping";
    public static final String STATE_VALUE_OBS_RECORDING_STOPPED = "stopped";
    public static final String STATE_VALUE_OBS_RECORDING_PAUSED = "paused";
    public static final String STATE_VALUE_OBS_RECORDING_RESUMED = "resumed";

    public static final String STATE_VALUE_OBS_STREAMING_STARTING = "starting";
    public static final String STATE_VALUE_OBS_STREAMING_STARTED = "started";
    public static final String STATE_VALUE_OBS_STREAMING_STOPPING = "stopping";
    public static final String STATE_VALUE_OBS_STREAMING_STOPPED = "stopped";

    public static final String STATE_VALUE_VISIBLE = "visible";
    public static final String STATE_VALUE_INVISIBLE = "invisible";


    public static final String STATE_REPLACEMENT_OBS_CPU = "$obs_cpu";
    public static final String STATE_REPLACEMENT_OBS_CPU_NO_DIGITS = "$obs_cpu_nodigits";
    public static final String STATE_REPLACEMENT_OBS_FPS = "$obs_fps";
    public static final String STATE_REPLACEMENT_OBS_FREE_DISC_SPACE_GB = "$obs_free_disc_space_gb";
    public static final String STATE_REPLACEMENT_OBS_FREE_DISC_SPACE_MB = "$obs_free_disc_space";
    public static final String STATE_REPLACEMENT_OBS_MEMORY_USAGE = "$obs_memory_usage";
    public static final String STATE_REPLACEMENT_OBS_STREAM_TIME = "$obs_stream_time";
    public static final String STATE_REPLACEMENT_OBS_KILOBITS_PER_SEC = "$obs_kb_per_sec";
    public static final String STATE_REPLACEMENT_OBS_STRAIN = "$obs_strain";
    public static final String STATE_REPLACEMENT_OBS_STREAM_TIME_FULL = "$obs_stream_time_full";
    public static final String STATE_REPLACEMENT_OBS_CURRENT_SCENE = "$obs_current_scene";

    public static final String STATE_REPLACEMENT_TWITCH_LAST_CLIP_LINK = "$twitch_last_clip_url";
    public static final String STATE_REPLACEMENT_TWITCH_VIEWERS_COUNT = "$twitch_view_count";
    public static final String STATE_REPLACEMENT_TWITCH_FOLLOWERS_COUNT = "$twitch_follow_count";
    public static final String STATE_REPLACEMENT_TWITCH_CHATTER_COUNT = "$twitch_chatter_count";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_SUB = "$twitch_last_sub";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_CHANNEL_POINT_REDEEMER = "$twitch_last_channel_point_redeemer";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_CHANNEL_POINT_MESSAGE = "$twitch_last_channel_point_message";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_BITS_PERSON = "$twitch_last_bits_person";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_BITS_AMOUNT = "$twitch_last_bits_amount";
    public static final String STATE_REPLACEMENT_TWITCH_LAST_RESUB = "$twitch_last_resub";

    /**
     * A full token is this prefix, a state id and a closing brace, for example "${value:someId}",
     * which formatWithStateReplacement resolves through StateAwarenessManager.
     */
    public static final String STATE_REPLACEMENT_PLUGIN_PREFIX = "${value:";
    /**
     * The text between this prefix and the next "}" must parse as an int chat message index, as in
     * "${twitch-chat3}".
     */
    public static final String STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX = "${twitch-chat";
    public static final String STATE_TWITCH_CHAT_LINES_SENDER_PREFIX = "${twitch-sender";

    /**
     * Returned by getStringState when no stored string state has the requested id.
     */
    public static final String NO_STATE_VALUE = "No state found...";


    private static StateStore instance;
    /**
     * The second null check inside the lock means that two threads which both saw null outside it
     * still create only one instance.
     */
    public static StateStore getInstance() {
        if (instance == null) {
            synchronized (StateStore.class) {
                if (instance == null) {
                    instance = new StateStore();
                }
            }
        }
        return instance;
    }

    /**
     * Uses exact HashMap keys, unlike the bool and string state lists, which match ids
     * case-insensitively.
     */
    private HashMap<String, String> strings;
    private TPSession session;
    private ConnectionHandler connectionHandler;
    /**
     * Each entry is identified by page id, compared case-insensitively, together with a grid
     * location; lookups scan the whole list.
     */
    private ArrayList<StateBoolValue> stateBools;
    private ArrayList<StateStringValue> stateStrings;
    /**
     * Used as a stack of page ids whose last element is the current page.
     */
    private ArrayList<String> history;

    /**
     * Starts with a new TPSession and a WifiConnectionHandler as the default connection, which
     * setConnectionHandler can replace later.
     */
    private StateStore() {
        strings = new HashMap<>();
        session = new TPSession();
        connectionHandler = new WifiConnectionHandler();
        stateBools = new ArrayList<>();
        stateStrings = new ArrayList<>();

        history = new ArrayList<>();

        registerStates();
    }

    private void registerStates() {
    }


    public String getString(String id) {
        return strings.get(id);
    }

    public void setString(String id, String value) {
        strings.put(id, value);
    }


    /**
     * Drops the current page and returns the new top without removing it. For [A, B, C] it removes
     * C, returns B and leaves [A, B]. With one or no entries it returns null and changes nothing,
     * so the first page always stays.
     */
    public String popPageFromHistory() {
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            String previousPageId = history.get(history.size() - 1);
            return previousPageId;
        } else {
            return null;
        }
    }

    /**
     * Skips the push only when the page equals the current top (case-sensitive), so reloading a
     * page adds nothing. Non-adjacent repeats such as A, B, A are still recorded.
     */
    public void addPageHistory(String pageToLoad) {
        if (history.size() > 0) {
            if (history.get(history.size() - 1).equals(pageToLoad)) {
                return;
            }
        }

        history.add(pageToLoad);
    }

    public TPSession getSession() { return  session; }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }




    // Entries are created on first use with the given initial value.
    public boolean checkBoolState(String pageId, GridLocation buttonIndex, boolean initialValue) {
        // Returns the value of the first entry whose page id matches ignoring case and whose
        // location isSame as buttonIndex.
        for (StateBoolValue value : stateBools) {
            Logger.DebugError(value == null, pageId, buttonIndex.toString(), initialValue);
            if (value != null) {
                Logger.DebugError(value.getId() == null, pageId, buttonIndex.toString(), initialValue);
                if (value.getId().equalsIgnoreCase(pageId)) {
                    if (value.getButtonIndex().isSame(buttonIndex)) {
                        return value.isValue();
                    }
                }
            }
        }

        // Creating the entry here posts no StateChangeEvent, unlike setBoolState and
        // toggleBoolState.
        StateBoolValue newEntry = new StateBoolValue();
        newEntry.setButtonIndex(buttonIndex.copy());
        newEntry.setId(pageId);
        newEntry.setValue(initialValue);
        Logger.DebugError(newEntry == null, pageId, buttonIndex.toString(), initialValue);
        stateBools.add(newEntry);

        return initialValue;
    }

    public void setBoolState(String pageId, GridLocation buttonIndex, boolean valueSet) {
        boolean found = false;
        boolean oldValue = false;
        // There is no break, so every matching entry is updated, and oldValue ends up holding the
        // last match's previous value.
        for (StateBoolValue value : stateBools) {
            Logger.DebugError(value == null, pageId, buttonIndex.toString(), valueSet);
            if (value.getId().equalsIgnoreCase(pageId)) {
                if (value.getButtonIndex().isSame(buttonIndex)) {
                    oldValue = value.isValue();
                    value.setValue(valueSet);
                    found = true;
                }
            }
        }
        // The new entry keys on buttonIndex.copy() rather than on the caller's GridLocation
        // object, as in checkBoolState.
        if (!found) {
            StateBoolValue newEntry = new StateBoolValue();
            newEntry.setButtonIndex(buttonIndex.copy());
            newEntry.setId(pageId);
            newEntry.setValue(valueSet);
            Logger.DebugError(newEntry == null, pageId, buttonIndex.toString(), valueSet);
            stateBools.add(newEntry);
        }

        // A missing entry counts as a previous value of false. Creating an entry with true posts
        // an event; creating one with false posts nothing.
        if (oldValue != valueSet) {
            PubSub.get().post(new StateChangeEvent(pageId, buttonIndex, valueSet));
        }
    }


    /**
     * Looks in the stored string states first, and the first id match decides the result even when
     * its value differs, so the fallback below is never reached for that id. Both the id and the
     * value are compared ignoring case.
     */
    public boolean checkStringState(String id, String stringValue) {
        for (StateStringValue value : stateStrings) {
            if (value.getId().equalsIgnoreCase(id)) {
                return stringValue.equalsIgnoreCase(value.getValue());
            }
        }

        // Falls back to StateAwarenessManager states with a matching id. A value that is not a
        // String is skipped, and false is returned when nothing matches.
        for (StateAwareness state: StateAwarenessManager.getInstance().getStates()) {
            if (state.getStateInfo().id.equalsIgnoreCase(id)) {
                if (state.get() instanceof String) {
                    String val = (String)state.get();
                    return stringValue.equalsIgnoreCase(val);
                }
            }
        }

        return false;
    }

    /**
     * Reads only the stored string states, not the StateAwarenessManager states that
     * checkStringState also consults.
     */
    public String getStringState(String stateId) {
        for (StateStringValue value : stateStrings) {
            if (value.getId().equalsIgnoreCase(stateId)) {
                return value.getValue();
            }
        }

        return NO_STATE_VALUE;
    }

    /**
     * Updates every entry with a matching id, or adds a new one. An event is posted on every call,
     * even when the value is unchanged, unlike setBoolState.
     */
    public void setStringState(String id, String newValue) {
        boolean found = false;
        String oldValue = "";
        for (StateStringValue value : stateStrings) {
            if (value.getId().equalsIgnoreCase(id)) {
                oldValue = value.getValue();
                value.setValue(newValue);
                found = true;
            }
        }
        if (!found) {
            StateStringValue newEntry = new StateStringValue();
            newEntry.setId(id);
            newEntry.setValue(newValue);
            stateStrings.add(newEntry);
        }
        PubSub.get().post(new StateChangeEvent(id, newValue));

    }

    /**
     * Dynamic vars are expanded first, so any tokens they produce are handled by the passes below.
     */
    public static String formatWithStateReplacement(String unformattedTitle) {
        String retVal = unformattedTitle;
        retVal = DynamicVarManager.get().replaceAllCodesWithVars(retVal);

        if (retVal.contains(STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX)) {
            try {
                int searchFrom = 0;
                // searchFrom moves past each inserted message, so message text that itself
                // contains the prefix is not expanded again. For "${twitch-chat2}!" with message
                // "hi", the result is "hi!" and searching resumes at index 2.
                while (retVal.indexOf(STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX, searchFrom) >= 0) {
                    int beginLocation = retVal.indexOf(STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX, searchFrom);
                    String testString = retVal.substring(beginLocation);
                    // endLocation is relative to testString. If no "}" follows, it is -1 and the
                    // substring call throws; the outer catch logs the error and leaves later
                    // tokens unexpanded, keeping the ones already replaced.
                    int endLocation = testString.indexOf("}");

                    String pluginStateId = testString.substring(STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX.length(), endLocation);

                    String newValue = "";
                    try {
                        // A non-numeric index, a failed lookup or a null message all leave
                        // newValue empty, so the token is simply removed.
                        int twitchMessageIndex = Integer.parseInt(pluginStateId);
                        TwitchIncomingChatMessage msg = TwitchApi.getChatMessage(twitchMessageIndex);
                        if (msg != null) {
                            newValue = msg.getMessage();
                        }
                    } catch (Exception e) {

                    }


                    // Now lets replace this on the string
                    String finalStateString = STATE_TWITCH_CHAT_LINES_MESSAGE_PREFIX + pluginStateId + "}";
                    // Splices out only this occurrence using the computed length, leaving
                    // identical tokens later in the string to later iterations.
                    retVal = retVal.substring(0, beginLocation) + newValue + retVal.substring(beginLocation + finalStateString.length());
                    searchFrom = beginLocation + newValue.length();
                }

            } catch (Exception e) {
                Logger.get().logError("State System", "Trying to apply Twitch Chat message conversion but failed: " + e.getLocalizedMessage());
            }
        }

        if (retVal.contains(STATE_TWITCH_CHAT_LINES_SENDER_PREFIX)) {
            try {
                // Each pass restarts from the beginning, and replace swaps every identical sender
                // token at once.
                while (retVal.contains(STATE_TWITCH_CHAT_LINES_SENDER_PREFIX)) {
                    int beginLocation = retVal.indexOf(STATE_TWITCH_CHAT_LINES_SENDER_PREFIX);
                    String testString = retVal.substring(beginLocation);
                    int endLocation = testString.indexOf("}");

                    String pluginStateId = testString.substring(STATE_TWITCH_CHAT_LINES_SENDER_PREFIX.length(), endLocation);

                    String newValue = "";
                    try {
                        int twitchMessageIndex = Integer.parseInt(pluginStateId);
                        TwitchIncomingChatMessage msg = TwitchApi.getChatMessage(twitchMessageIndex);
                        if (msg != null) {
                            newValue = msg.getSender();
                        }
                    } catch (Exception e) {

                    }


                    // Now lets replace this on the string
                    String finalStateString = STATE_TWITCH_CHAT_LINES_SENDER_PREFIX + pluginStateId + "}";
                    retVal = retVal.replace(finalStateString, newValue);
                }

            } catch (Exception e) {
                Logger.get().logError("State System", "Trying to apply Twitch Chat sender conversion but failed: " + e.getLocalizedMessage());
            }
        }

        if (retVal.contains(STATE_REPLACEMENT_PLUGIN_PREFIX)) {
            try {
                // Each pass resolves one token id and replaces every identical token.
                while (retVal.contains(STATE_REPLACEMENT_PLUGIN_PREFIX)) {
                    int beginLocation = retVal.indexOf(STATE_REPLACEMENT_PLUGIN_PREFIX);
                    String testString = retVal.substring(beginLocation);
                    int endLocation = testString.indexOf("}");

                    String pluginStateId = testString.substring(STATE_REPLACEMENT_PLUGIN_PREFIX.length(), endLocation);

                    // Now we need to get the value of the plugin state;
                    String newValue = (String) StateAwarenessManager.getInstance().getStateById(pluginStateId).get();

                    // Now lets replace this on the string
                    String finalStateString = STATE_REPLACEMENT_PLUGIN_PREFIX + pluginStateId + "}";
                    retVal = retVal.replace(finalStateString, newValue);
                }

            } catch (Exception e) {
                // Line breaks are flattened to spaces so the failing text fits on one log line.
                Logger.get().logError("State System", "Trying to apply plugin state conversion but failed: " + e.getLocalizedMessage() + " -- Happens in: " + retVal.replace("\r\n", " ").replace("\n", " "));
            }
        }


        // These three fixed codes are replaced after all brace-style tokens, each through
        // tryReplacing.
        retVal = tryReplacing(retVal, States.TWITCH_LAST_NEW_SUB);
        retVal = tryReplacing(retVal, States.TWITCH_LAST_SUB_GIFTER);
        retVal = tryReplacing(retVal, States.TWITCH_LAST_RESUB);

        return retVal;
    }

    /**
     * Replaces every occurrence of the state's code with the string form of its current value;
     * concatenation with "" turns a null value into "null". On any failure it prints to standard
     * output and returns the source unchanged.
     */
    private static String tryReplacing(String source, StateInfo state) {
        if (source.contains(state.code)) {
            try {
                return source.replace(state.code, "" + StateAwarenessManager.getInstance().getStateById(state.id).get());
            } catch (Exception e) {
                System.out.println("STATE PARSING ERROR (A): " + e);
                return source;
            }
        } else {
            return source;
        }
    }

    /**
     * A missing entry is created as true because newValue starts as true; an existing entry flips.
     * For example, the first call gives true and the second gives false. Every matching entry is
     * flipped, and an event is always posted.
     */
    public void toggleBoolState(String pageId, GridLocation loc) {
        boolean found = false;
        boolean oldValue = false;
        boolean newValue = true;
        for (StateBoolValue value : stateBools) {
            if (value.getId().equalsIgnoreCase(pageId)) {
                if (value.getButtonIndex().isSame(loc)) {
                    oldValue = value.isValue();
                    newValue = !oldValue;
                    value.setValue(newValue);
                    found = true;
                }
            }
        }
        if (!found) {
            StateBoolValue newEntry = new StateBoolValue();
            newEntry.setButtonIndex(loc.copy());
            newEntry.setId(pageId);
            newEntry.setValue(newValue);
            Logger.DebugError(newEntry == null, pageId, loc.toString(), newValue);
            stateBools.add(newEntry);
        }
        PubSub.get().post(new StateChangeEvent(pageId, loc, newValue));
    }
}
