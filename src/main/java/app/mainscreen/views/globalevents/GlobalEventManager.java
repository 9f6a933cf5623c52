/*
 * Keeps the user's global events in one shared instance, each a trigger paired with an action
 * flow, and stores them as a scrambled JSON array in a data file. Guava @Subscribe handlers
 * receive Twitch, file-change and state-change messages from PubSub and pass each one to
 * executeEventIfPresent. That method compares the message with every enabled event and hands each
 * match to tryExecuteFlowOfEvent. From there the flow either starts at once or waits its turn in
 * one of six serial queues. The events list, the queue lists and the queueRunning flags are shared
 * by the handlers and by the completion callbacks of the flow threads.
 */
package app.mainscreen.views.globalevents;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.AddFileWatcherMsg;
import app.categories.fileio.msg.FileChangedMsg;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.logging.Logger;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.states.localevents.StateChangeEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.integrations.twitch.TwitchIncomingChatMessage;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewSubscriberEvent;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.integrations.twitch.msg.TwitchChannelPointsRedemptionMsg;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.integrations.twitch.msg.TwitchFollowingMsg;
import app.integrations.twitch.msg.TwitchNewHostMessage;
import app.integrations.twitch.msg.TwitchNewRaidMessage;
import app.integrations.twitch.msg.TwitchNewSubscriberEvent;
import app.integrations.twitch.msg.TwitchWhisperMsg;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.mainscreen.views.globalevents.msg.GlobalEventExecutedMsg;
import app.mainscreen.views.globalevents.msg.GlobalEventToggledMsg;
import app.mainscreen.views.globalevents.msg.GlobalEventTriggeredButStillCoolingDownMsg;
import app.sdk.PluginEvent;
import app.utils.CryptoUtils;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There is one instance, made by get(); the handlers below get messages only because init
 * registers that instance with PubSub.
 */
public class GlobalEventManager {

    /**
     * The data file is states.dat in the base data directory; load and save read and write it
     * whole, as one scrambled JSON array of event models.
     */
    public static final Path EVENTS_DATAFILE_PATH = Paths.get(Api.getBaseDataDir()+ File.separator+"states.dat");
    /**
     * Matching walks this list in order, so the order of loading and adding is the order in which
     * matching events fire for one message.
     */
    private ArrayList<GlobalEventModel> events = new ArrayList<>();
    private static GlobalEventManager instance;
    /**
     * Both icons are built once in init and shared by every caller of the two getters.
     */
    private Image pauseImage;
    private Image playImage;

    /**
     * Queue indexes run from 0 to QUEUE_COUNT - 1, that is 0 to 5; an event whose queue index is
     * negative skips the queues and runs at once.
     */
    public static final int QUEUE_COUNT = 6;
    /**
     * Each queue is first in, first out: tryRunningQueueFlow appends to the end and
     * tryNextAvailableFlow takes from index 0.
     */
    private ArrayList<GlobalEventModel>[] queues = new ArrayList[QUEUE_COUNT];
    /**
     * A flag is true while a flow from that queue runs; the completion callback clears it, and the
     * next queued flow may start only after that.
     */
    private boolean[] queueRunning = new boolean[QUEUE_COUNT];

    /**
     * init must come before load, so the instance is already registered and the queues exist
     * before any watcher message is posted.
     */
    private GlobalEventManager() {
        init();
        load();
    }

    private void init() {
        // Registering hands this instance to PubSub, which then calls the @Subscribe methods below
        // by message type.
        PubSub.get().register(this);
        
        // Every queue slot is filled here; a null slot would fail at queues[queueIndex].add in
        // tryRunningQueueFlow.
        for(int i = 0; i < QUEUE_COUNT; i++) {
            queues[i] = new ArrayList<>();
            queueRunning[i] = false;
        }

        // Each icon is scaled to 32 by 32, keeping its aspect ratio and using smooth filtering.
        pauseImage = new Image(this.getClass().getResourceAsStream("/resources/icon_pause.png"), 32,32,true,true);
        playImage  = new Image(this.getClass().getResourceAsStream("/resources/icon_play.png"), 32, 32, true, true);
    }

    /**
     * The first call builds the instance under the class lock, and with it comes the whole
     * constructor: registration, icon loading and reading the data file.
     */
    public static GlobalEventManager get() {
        if(instance == null)
            synchronized (GlobalEventManager.class) {
                if(instance == null)
                    instance = new GlobalEventManager();
            }
        return instance;
    }

    /**
     * The live list is returned, not a copy, so a caller's changes take effect in matching and are
     * written by the next save.
     */
    public ArrayList<GlobalEventModel> getEvents() {
        return events;
    }

    /**
     * save writes the whole list, so one call here stores the new model together with all existing
     * ones.
     */
    public void addAndSave(GlobalEventModel model) {
        add(model);
        save();
    }

    /**
     * Adds to memory only, and a file-change trigger also asks for a watcher on its path (second
     * argument false), just as load does for saved events.
     */
    public void add(GlobalEventModel model) {
        events.add(model);

        if(model.getEvent() instanceof OnFileChangesEvent) {
            OnFileChangesEvent fileEvent = (OnFileChangesEvent)model.getEvent();
            PubSub.get().post(new AddFileWatcherMsg(fileEvent.getFilePath(),false));
        }
    }

    /**
     * Replaces the list in memory with the file's contents; when the file doesn't exist the list
     * stays empty and nothing is logged.
     */
    public void load() {
        if (events == null)
            events = new ArrayList<>();

        // Clearing first keeps a repeated load from doubling every event.
        events.clear();

        try {
            if (EVENTS_DATAFILE_PATH.toFile().exists()) {
                // Reading, decrypting and parsing are chained, and a failure at any step jumps to
                // the catch block below.
                String data = FileUtils.readFileToString(EVENTS_DATAFILE_PATH.toFile(), "UTF-8");
                String deScrambled = CryptoUtils.decrypt(data);
                JSONArray array = new JSONArray(deScrambled);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject eventModel = array.getJSONObject(i);
                        // Entries that createFromJson turns into null are skipped, so the next
                        // save drops them from the file.
                        GlobalEventModel globalEventModel = GlobalEventModel.createFromJson(eventModel);
                        if(globalEventModel != null) {
                            events.add(globalEventModel);

                            // Saved file-change triggers need their watchers again after every
                            // load, otherwise FileChangedMsg would never arrive for them.
                            if(globalEventModel.getEvent() instanceof OnFileChangesEvent) {
                                OnFileChangesEvent fileEvent = (OnFileChangesEvent)globalEventModel.getEvent();
                                PubSub.get().post(new AddFileWatcherMsg(fileEvent.getFilePath(),false));
                            }
                        }
                    }
                }
            }
        }catch(Exception e) {
            // Events added before the failure stay in the list; the unreadable file is copied to
            // states.dat.bak so that a later save over it keeps the old data.
            Logger.get().logError("Global Events Loading error: "+e.getMessage());
            try {
                FileUtils.copyFile(EVENTS_DATAFILE_PATH.toFile(), new File(EVENTS_DATAFILE_PATH.toString() + ".bak"));
            }catch(Exception copyError) {
                Logger.get().logError("Global Events backup error: "+copyError.getMessage());
            }
        }
    }

    /**
     * Serializes every model on each call and overwrites the file, so the file always mirrors the
     * in-memory list.
     */
    public void save() {
        JSONArray output = new JSONArray();

        for(GlobalEventModel model : events)
            output.put(model.toJson());

        try {
            // CryptoUtils.encrypt here must stay the inverse of CryptoUtils.decrypt in load, or
            // the next load fails and falls back to the backup copy.
            String scrambled = CryptoUtils.encrypt(output.toString());
            FileUtils.writeStringToFile(EVENTS_DATAFILE_PATH.toFile(), scrambled, "UTF-8");
        }catch(Exception e) {
            try {
                // One retry follows after 500 ms; if that also fails, the first exception's stack
                // trace is printed and the file keeps whatever it held before.
                Thread.sleep(500);
                String scrambled = CryptoUtils.encrypt(output.toString());
                FileUtils.writeStringToFile(EVENTS_DATAFILE_PATH.toFile(), scrambled, "UTF-8");
            }catch(Exception e2) {
                e.printStackTrace();
            }
        }
    }

    public Image getPauseImage() {
        return pauseImage;
    }

    public Image getPlayImage() {
        return playImage;
    }

    /**
     * ArrayList.remove(Object) drops the first entry equal to the model, and the list is then
     * saved.
     */
    public void deleteEvent(GlobalEventModel model) {
        events.remove(model);
        save();
    }

    /**
     * Every handler forwards its message unchanged; PubSub chooses the handler by the message's
     * parameter type.
     */
    @Subscribe
    public void onTwitchBitsMsg(TwitchBitsMsg msg) {
        executeEventIfPresent(msg);
    }

    @Subscribe
    public void onTwitchWhisperMsg(TwitchWhisperMsg msg) { executeEventIfPresent(msg); }

    @Subscribe
    public void onTwitchFollowingMsg(TwitchFollowingMsg msg) { executeEventIfPresent(msg); }

    @Subscribe
    public void onTwitchNewSubscriberEvent(TwitchNewSubscriberEvent msg) { executeEventIfPresent(msg); }

    @Subscribe
    public void onTwitchChannelPointsEvent(TwitchChannelPointsRedemptionMsg msg) { executeEventIfPresent(msg); }

    @Subscribe
    public void onTwitchChatMessage(TwitchChatMessage msg) { executeEventIfPresent(msg); }

    @Subscribe
    public void onStateChangeEvent(StateChangeEvent msg) { executeEventIfPresent(msg); }

    @Subscribe
    public void onFileChange(FileChangedMsg msg) { executeEventIfPresent(msg); }

    @Subscribe
    public void onTwitchNewHostMessage(TwitchNewHostMessage msg) { executeEventIfPresent(msg); }
    /**
     * This overload takes TwitchNewRaidMessage; it shares its name with the host handler, and the
     * parameter type alone routes raid messages here.
     */
    @Subscribe
    public void onTwitchNewHostMessage(TwitchNewRaidMessage msg) { executeEventIfPresent(msg); }

    @Subscribe
    public void onStateAwareChangeEvent(StateAwareChangeEvent msg) { executeEventIfPresent(msg); }

    /**
     * Filters the message first, then tests it against each event; one message may start several
     * flows if several events match.
     */
    private void executeEventIfPresent(BaseEventMsg msg) {

        // No event is matched unless Api.deviceConnected reports upgrade state 1 as active.
        if(!Api.deviceConnected.getUpgradeState(1).isActive() )
            return;

        // frequently updated OBS statistics never trigger global events
        if(msg instanceof StateChangeEvent) {
            // These four state ids are dropped before the event loop, so no global event ever
            // fires on them.
            switch(((StateChangeEvent) msg).getId()) {
                case "STATE_OBS_FPS":
                case "STATE_OBS_CPU":
                case "STATE_OBS_MEMORY_USAGE":
                case "STATE_OBS_FREE_DISC":
                    return;
            }
        }

        // loop through the events and look for a match
        for(GlobalEventModel globalEvent : events) {
            if(!globalEvent.isEnabled()) // global event is turned off
                continue;

            if(globalEvent.getEvent() == null) // global event is broken and needs re-build
                continue;

            // Only triggers whose action type equals the message's event type go on; the casts to
            // specific trigger classes in the branches below rely on this filter.
            if(msg.getEventType() != globalEvent.getEvent().getActionType())
                continue;

            BaseAction testEvent = globalEvent.getEvent();

            if(msg instanceof TwitchBitsMsg) {
                int receviedAmount = ((TwitchBitsMsg) msg).getAmount();
                int testAmount = ((OnNewTwitchBitsEvent)testEvent).getAmount();
                int testAmountEnd = ((OnNewTwitchBitsEvent)testEvent).getAmountEnd();

                // The range includes both ends: with 100 to 500, amounts of 100 and 500 match, and
                // 99 or 501 do not.
                boolean matchesCriteria = (testAmount <= receviedAmount && testAmountEnd >= receviedAmount);

                if(matchesCriteria) // execute the flow
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());

            }else if(msg instanceof  TwitchWhisperMsg) {
                String sender = ((TwitchWhisperMsg) msg).getSender();
                String triggerSender = ((OnNewTwitchWhisperEvent)testEvent).getName();
                // A missing sender or trigger name never matches; names are compared without
                // regard to case.
                if(triggerSender != null && sender != null) {
                    boolean matchesCriteria = sender.equalsIgnoreCase(triggerSender);
                    if (matchesCriteria) // execute the flow
                        tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                }
            }else if(msg instanceof TwitchNewHostMessage || msg instanceof TwitchNewRaidMessage || msg instanceof TwitchFollowingMsg) {
                // Host, raid and follow messages carry no criteria, so every enabled trigger of
                // the same type fires.
                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
            }else if(msg instanceof TwitchNewSubscriberEvent) {
                boolean runFlow = false;

                OnNewSubscriberEvent event = ((OnNewSubscriberEvent) testEvent);
                TwitchNewSubscriberEvent newSubscriberEvent = ((TwitchNewSubscriberEvent) msg);

                // Both the subscription type and the tier must be accepted by the trigger.
                if (event.triggersForType(newSubscriberEvent.getSubType()) && event.triggersForTier(newSubscriberEvent.getTierType()))
                    runFlow = true;

                if(runFlow) // execute the flow
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
            }else if(msg instanceof TwitchChannelPointsRedemptionMsg) {
                String id = ((TwitchChannelPointsRedemptionMsg) msg).getId();
                // Only the trigger's reward id is trimmed before the case-insensitive comparison
                // with the incoming id.
                if( ((OnNewChannelPointRedeemEvent)testEvent).getChannelPointRewardId().trim().equalsIgnoreCase( id )) {
                    // same channel point reward
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                }
            }else if(msg instanceof TwitchChatMessage) {

                boolean matchesCriteria = false;
                OnNewTwitchChatMessageEvent chatEvent = ((OnNewTwitchChatMessageEvent) testEvent);

                String chatMessage = ((TwitchChatMessage) msg).getMessage().getMessage();

                String checkForString = ((OnNewTwitchChatMessageEvent) testEvent).getMessageToken();

                int compareType = ((OnNewTwitchChatMessageEvent) testEvent).getCompare();

                // Compare types: 1 contains, 2 starts with, 3 ends with, 4 equals, all ignoring
                // case; only 3 and 4 trim. For the token "!hi", the message "say !HI" matches type
                // 1 but not 2. Any other value never matches.
                if (compareType == 1) {
                    //"Contains", "Starts With", "Ends With", "Equals"
                    if (chatMessage.toLowerCase().contains(checkForString.toLowerCase()))
                        matchesCriteria = true;

                } else if (compareType == 2) {
                    if (chatMessage.toLowerCase().startsWith(checkForString.toLowerCase()))
                        matchesCriteria = true;
                } else if (compareType == 3) {
                    if (chatMessage.toLowerCase().trim().endsWith(checkForString.toLowerCase().trim()))
                        matchesCriteria = true;

                } else if (compareType == 4) {
                    if (chatMessage.trim().equalsIgnoreCase(checkForString.trim()))
                        matchesCriteria = true;
                }

                if (matchesCriteria) {
                    TwitchIncomingChatMessage chat = ((TwitchChatMessage) msg).getMessage();

                    // The role filter runs only after the text has matched. Unless the trigger
                    // accepts all users, the sender must hold at least one selected role; for a
                    // moderator-only trigger, a message from a VIP who isn't a moderator doesn't
                    // fire.
                    if (!chatEvent.isUserTypeAll()) {
                        matchesCriteria = false;

                        if (chat.isTurbo() && chatEvent.isUserTypeTurbo()) matchesCriteria = true;
                        if (chat.isAdmin() && chatEvent.isUserTypeAdmin()) matchesCriteria = true;
                        if (chat.isBroadcaster() && chatEvent.isUserTypeBroadcaster()) matchesCriteria = true;
                        if (chat.isMod() && chatEvent.isUserTypeModerator()) matchesCriteria = true;
                        if (chat.isStaff() && chatEvent.isUserTypeStaff()) matchesCriteria = true;
                        if (chat.isSub() && chatEvent.isUserTypeSubscriber()) matchesCriteria = true;
                        if (chat.isVip() && chatEvent.isUserTypeVip()) matchesCriteria = true;
                    }
                }

                if(matchesCriteria)
                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
            }else if(msg instanceof FileChangedMsg) {
                // A null file is ignored; otherwise the trigger path must equal the file's
                // absolute path, ignoring case.
                File fileChanged = ((FileChangedMsg) msg).getFile();
                if(fileChanged != null)
                    if(((OnFileChangesEvent)testEvent).getFilePath().equalsIgnoreCase(fileChanged.getAbsolutePath()))
                        tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
            }
            else if(msg instanceof StateAwareChangeEvent) {
                // The trigger checks below are separate if blocks, not else-if, and each tests the
                // message's string value for null again on its own.
                StateAwareChangeEvent stateAwareChangeEvent = (StateAwareChangeEvent) msg;
                if(testEvent instanceof PluginEvent) {
                    if(stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null ) {
                        // see which states match up and if the user value matches
                        PluginEvent action = (PluginEvent) testEvent;
                        // A plugin trigger needs the message's state id to match its value state
                        // id and the new value to match its user value, both ignoring case.
                        if(stateAwareChangeEvent.getId().equalsIgnoreCase(action.getValueStateId())) {
                            boolean matchesCriteria = action.getUserValue().equalsIgnoreCase(stateAwareChangeEvent.getStringValue());
                            if(matchesCriteria)
                                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                        }
                    }
                }
                if(testEvent instanceof OnObsSourceMutedEvent) {
                    if(stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null ) {
                        // see which states match up and if the user value matches
                        OnObsSourceMutedEvent action = (OnObsSourceMutedEvent) testEvent;
                        // The state id is the muted-state id followed by the source name; the
                        // current value comes from StateAwarenessManager, not from the message.
                        String constructedId = States.STATE_OBS_SOURCE_MUTED.id +action.getSourceName();
                        if(constructedId.equalsIgnoreCase(stateAwareChangeEvent.getId())) {
                            // The trigger fires only when the state is VALUE_MUTED and the trigger
                            // wants muted, or VALUE_UNMUTED and it wants unmuted.
                            String state = (String) StateAwarenessManager.getInstance().getStateById(constructedId).get();
                            if((state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) ||
                                (state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted())) {
                                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                            }
                        }
                    }
                }
                if(testEvent instanceof OnObsSceneFilterVisibilityEvent) {
                    if(stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null ) {
                        // see which states match up and if the user value matches
                        OnObsSceneFilterVisibilityEvent action = (OnObsSceneFilterVisibilityEvent) testEvent;
                        // The trigger itself decides, in isSameAsState, whether the state id and
                        // value are the ones it waits for.
                        if(action.isSameAsState(stateAwareChangeEvent.getId(), stateAwareChangeEvent.getStringValue())) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                        }
                    }
                }
                if(testEvent instanceof OnObsSourceFilterVisibilityEvent) {
                    if(stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null ) {
                        // see which states match up and if the user value matches
                        OnObsSourceFilterVisibilityEvent action = (OnObsSourceFilterVisibilityEvent) testEvent;
                        if(action.isSameAsState(stateAwareChangeEvent.getId(), stateAwareChangeEvent.getStringValue())) {
                            tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                        }
                    }
                }
                if(testEvent instanceof OnStateAwarenessChangedEvent) {
                    if(stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null ) {
                        // see which states match up and if the user value matches
                        OnStateAwarenessChangedEvent action = (OnStateAwarenessChangedEvent) testEvent;
                        if(action.getStateId().equalsIgnoreCase(stateAwareChangeEvent.getId())) {
                            boolean matchesCriteria = false;
                            // In plain mode, "does not equal" compares with case, while "equals"
                            // ignores it. For state "Live" and value "live", both modes fire.
                            if(!action.isCustomStateMode() && !action.isPluginStateMode()) {
                                boolean isNotEqual = action.isDoesNotEqual();
                                String newState = stateAwareChangeEvent.getStringValue();
                                if (isNotEqual) {
                                    if (stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
                                        if (!newState.equals(action.getStateValue())) {
                                            matchesCriteria = true; // state does NOT equal the user typed value
                                        }
                                    }
                                } else {
                                    // the state must match the user value
                                    if (stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
                                        if (newState.equalsIgnoreCase(action.getStateValue())) { // user entry MUST match the Upcoming state value
                                            matchesCriteria = true;
                                        }
                                    }
                                }

                                if(matchesCriteria) {
                                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                                }
                            }else {
                                String newState = stateAwareChangeEvent.getStringValue();
                                String valueString = action.getStateValue();
                                // Compare types: 0 equals and 1 differs, both ignoring case; 2
                                // fires when the new state is numerically greater than the typed
                                // value and 3 when it is smaller. With a typed value of 10, a
                                // state of "12.5" fires type 2, while "abc" hits
                                // NumberFormatException and fires nothing. Other values never
                                // fire.
                                int comparetype = action.getCompareType();

                                switch(comparetype) {
                                    case 0:
                                        if (stateAwareChangeEvent != null && newState != null) {
                                            // user entry MUST match the Upcoming state value
                                            if (newState.equalsIgnoreCase(action.getStateValue()))
                                                matchesCriteria = true;
                                        }
                                        break;
                                    case 1:
                                        if (stateAwareChangeEvent != null && newState != null) {
                                            // user entry must NOT match the Upcoming state value
                                            if (!newState.equalsIgnoreCase(action.getStateValue()))
                                                matchesCriteria = true;
                                        }
                                        break;
                                    case 2:
                                        // User entry is lower than the Upcoming state
                                        try {
                                            double userSetValue = Double.parseDouble(valueString); // the user typed value
                                            double eventValue   = Double.parseDouble(newState);
                                            if(eventValue >  userSetValue) {
                                                matchesCriteria = true;
                                            }
                                        }catch(NumberFormatException e) {

                                        }
                                        break;
                                    case 3:
                                        // User entry is higher than the Upcoming state
                                        try {
                                            double userSetValue = Double.parseDouble(valueString); // the user typed value
                                            double eventValue   = Double.parseDouble(newState);
                                            if(eventValue < userSetValue) {
                                                matchesCriteria = true;
                                            }
                                        }catch(NumberFormatException e) {

                                        }
                                        break;
                                }

                                if(matchesCriteria) {
                                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                                }
                            }
                        }
                    }
                }
            }
            else if(msg instanceof StateChangeEvent) {
                // This handles plain state changes, again with separate if blocks for each trigger
                // class.
                StateChangeEvent changeEvent = ((StateChangeEvent) msg);
                if(testEvent instanceof OnSlobsSceneSelected) {
                    // The trigger listens only to the fixed scene-change id. In "does not equal"
                    // mode, any other scene name fires it, compared with case; otherwise the names
                    // must be equal, also compared with case.
                    if(changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED") && changeEvent.getStringValue() != null) {
                        if(((OnSlobsSceneSelected) testEvent).isDoesNotEqual()) { // flow triggers for scene that dont match =========================================================================
                            if (!changeEvent.getStringValue().equals(((OnSlobsSceneSelected) testEvent).getSceneName()))
                                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                        } else { // scene must match =========================================================================
                            if (changeEvent != null && changeEvent.getStringValue() != null)
                                if (changeEvent.getStringValue().equals(((OnSlobsSceneSelected) testEvent).getSceneName()))
                                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                        }
                    }
                }
                if(testEvent instanceof XSplitOnSceneChangeEvent) {
                    // Works like the SLOBS scene check above, but listens to the XSplit
                    // scene-change id.
                    if(changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED") && changeEvent.getStringValue() != null) {
                        if(((XSplitOnSceneChangeEvent) testEvent).isDoesNotEqual()) { // flow triggers for scene that dont match =========================================================================
                            if (!changeEvent.getStringValue().equals(((XSplitOnSceneChangeEvent) testEvent).getSceneName()))
                                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                        } else { // scene must match =========================================================================
                            if (changeEvent != null && changeEvent.getStringValue() != null)
                                if (changeEvent.getStringValue().equals(((XSplitOnSceneChangeEvent) testEvent).getSceneName()))
                                    tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                        }
                    }
                }
                if(testEvent instanceof OnObsSourceVisibilityEvent) {
                    if(changeEvent != null && changeEvent.getStringValue() != null ) {
                        OnObsSourceVisibilityEvent action = (OnObsSourceVisibilityEvent) testEvent;
                        // The id is the fixed prefix plus the source name, and StateStore must
                        // hold "visible" or "invisible" to match the trigger's wanted visibility.
                        String constructedId = "STATE_ID_OBS_PREFIX"+action.getSourceName();
                        if(constructedId.equalsIgnoreCase(changeEvent.getId())) {
                            if(StateStore.getInstance().checkStringState(constructedId,action.isVisible()? "visible":"invisible")) {
                                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                            }
                        }
                    }
                }
                if(testEvent instanceof OnObsSourceMutedEvent) {
                    if(changeEvent != null && changeEvent.getStringValue() != null ) {
                        OnObsSourceMutedEvent action = (OnObsSourceMutedEvent) testEvent;
                        // The same muted check as in the state-aware branch, here reached through
                        // a plain StateChangeEvent.
                        String constructedId = States.STATE_OBS_SOURCE_MUTED.id +action.getSourceName();
                        if(constructedId.equalsIgnoreCase(changeEvent.getId())) {
                            String state = (String) StateAwarenessManager.getInstance().getStateById(constructedId).get();
                            if((state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) ||
                            (state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted())) {
                                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                            }
                        }
                    }
                }
                if(testEvent instanceof OnStateChangeEvent) {
                    if(changeEvent != null && changeEvent.getStringValue() != null ) {
                        OnStateChangeEvent action = (OnStateChangeEvent) testEvent;
                        if(action.getStateId().equalsIgnoreCase(changeEvent.getId())) {
                            // The StateStore value is checked against the trigger's value, and the
                            // trigger fires on a match in normal mode or on a mismatch in "does
                            // not equal" mode.
                            boolean state = StateStore.getInstance().checkStringState(changeEvent.getId(), action.getStateValue());
                            if((state && !action.isDoesNotEqual()) ||
                            (!state && action.isDoesNotEqual()))
                                tryExecuteFlowOfEvent(globalEvent, testEvent.getTypeString());
                        }
                    }
                }
            }
        }
    }

    /**
     * While an event is cooling down, the trigger is not queued and not kept: a cooldown message
     * is posted, a line is logged, and the trigger is lost.
     */
    private void tryExecuteFlowOfEvent(GlobalEventModel globalEvent, String eventDescription) {
        // see if this event is on a cool down
        if(!globalEvent.isCoolingDown()) {
            // check if the event is queued
            tryRunningQueueFlow(globalEvent);
        }else {
            PubSub.get().post(new GlobalEventTriggeredButStillCoolingDownMsg(globalEvent.getId()));
            Logger.get().log("Action Flow","Global Event NOT Triggered (Cooling down...) : "+globalEvent.getName()+" -> "+eventDescription);
        }
    }

    private void tryRunningQueueFlow(GlobalEventModel globalEvent) {
        // A negative index runs the flow at once; zero or more names a slot in queues and must
        // stay below QUEUE_COUNT.
        int queueIndex = globalEvent.getQueueIndex();
        if(queueIndex < 0) {
            // run immediately
            Logger.get().log("Flow Triggered", "Global Event: "+globalEvent.getName());
            // The flow starts on its own thread with no completion callback, so flows of the same
            // event that run at once can overlap.
            new ExecuteFlowThread(globalEvent.getFlow(), null).start();

            // The printed number is the count after the increment two lines down.
            System.out.println("Incrementing execution count: "+(globalEvent.getTriggeredInSession()+1));

            globalEvent.incrementTriggeredInSession();
            // The count and the timestamp are set when the flow thread starts, not when it ends.
            globalEvent.setLastTimeExecuted(System.currentTimeMillis());
            PubSub.get().post(new GlobalEventExecutedMsg(globalEvent.getId()));
            Logger.get().log("Action Flow","Global Event Triggered: "+globalEvent.getName()+" -> "+globalEvent.getEvent().getTypeString());
        }else {

            // add this item to the queue
            queues[queueIndex].add(globalEvent);

            // The event waits at the end of its queue, and the same event can sit there more than
            // once if it fires again while waiting; the call below starts it only if the queue is
            // idle.
            tryNextAvailableFlow(queueIndex);
        }
    }

    /**
     * At most one flow runs per queue. Each flow's completion callback calls this method again,
     * which drains the queue: three triggers on queue 2 run one after another, in the order they
     * came.
     */
    private void tryNextAvailableFlow(int queueIndex) {
        if(!queueRunning[queueIndex]) {
            if (queues[queueIndex].size() > 0) {
                GlobalEventModel globalEvent = queues[queueIndex].remove(0);

                if (globalEvent != null) {
                    // The flag is set before the thread starts, so a trigger that arrives
                    // meanwhile only appends to the queue.
                    queueRunning[queueIndex] = true;
                    Logger.get().log("Flow Triggered", "Global Event: "+globalEvent.getName());
                    // When the flow ends, the callback frees the queue and starts the next waiting
                    // event, if one is there.
                    new ExecuteFlowThread(globalEvent.getFlow(), () -> {
                        queueRunning[queueIndex] = false;
                        tryNextAvailableFlow(queueIndex);
                    }).start();

                    // For queued events, the count and the execution time are stamped when the
                    // flow leaves the queue, not when it was triggered.
                    globalEvent.incrementTriggeredInSession();
                    globalEvent.setLastTimeExecuted(System.currentTimeMillis());
                    PubSub.get().post(new GlobalEventExecutedMsg(globalEvent.getId()));

                    Logger.get().log("Action Flow","Global Event Triggered (QUEUED): "+globalEvent.getName()+" -> "+globalEvent.getEvent().getTypeString());
                }
            }
        }
    }

    /**
     * Action codes: 1 turns the event off, 2 turns it on, 3 flips it. Every event with a matching
     * id is saved and announced; other codes still save and post without changing anything.
     */
    public void toggleEvent(int eventId, int action) {
        for(GlobalEventModel event : events) {
            if(eventId == event.getId()) {
                // 1 = off, 2 = on, 3 = toggle
                if(action == 1) event.setEnabled(false);
                else if(action == 2)  event.setEnabled(true);
                else if(action == 3) event.setEnabled(!event.isEnabled());

                get().save();
                // A toggled message is posted once for each matching event, after the whole list
                // has been saved.
                PubSub.get().post(new GlobalEventToggledMsg());
            }
        }
    }
}
