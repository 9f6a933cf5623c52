/*
 * Listens on the shared PubSub bus for Twitch messages, file changes, local state changes and
 * state-awareness changes. Each one becomes a scan of the active page's buttons that can start
 * action flows. Every subscriber method fills one of the eleven parameters of runEventFlow and
 * leaves the others null, so the null guard on each test decides which trigger kinds are checked.
 * runEventFlow works on a new thread per event. It walks every cell of the current page, tests
 * each event entry against the incoming data, collects the action entries that follow a matched
 * entry and hands them to an ExecuteFlowThread. The thread's own run loop only idles until kill()
 * clears its flag.
 */
package app.core.states;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.FileChangedMsg;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.localevents.StateChangeEvent;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.photoshop.events.PhotoShopOnToolChangedEvent;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.integrations.streamelements.events.StreamElementsOnAlertMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnAlertPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestOnOffEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestVideoEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestWidgetShowHideEvent;
import app.integrations.twitch.TwitchIncomingChatMessage;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewSubscriberEvent;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnNewTwitchFollowingEvent;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;
import app.integrations.twitch.events.OnTwitchHostEvent;
import app.integrations.twitch.events.OnTwitchRaidEvent;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.integrations.twitch.msg.TwitchChannelPointsRedemptionMsg;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.integrations.twitch.msg.TwitchFollowingMsg;
import app.integrations.twitch.msg.TwitchNewHostMessage;
import app.integrations.twitch.msg.TwitchNewRaidMessage;
import app.integrations.twitch.msg.TwitchNewSubscriberEvent;
import app.integrations.twitch.msg.TwitchWhisperMsg;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.sdk.PluginEvent;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.StateUtils;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;

public class HandleStateChangesService extends Thread {

    /**
     * Store handle cleared by kill(); runEventFlow reads StateStore.getInstance() directly instead
     * of this field, so clearing it does not affect scans already running.
     */
    private StateStore stateStore = StateStore.getInstance();
    /**
     * Loop flag for run(); only kill() sets it to false.
     */
    private boolean isRunning = true;

    /**
     * The handlers below are wired up here, not in run(); nothing in them depends on the run loop.
     */
    public HandleStateChangesService() {
        PubSub.get().register(this);
    }

    @Override
    public void run() {
        // Checks the flag every 100 ms; an interrupt is only printed and the loop carries on, so
        // only kill() ends it.
        while (isRunning == true) {
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters first so this object starts no new scans, then clears the store handle and lets
     * run() exit at its next 100 ms check. Scans already started on their own threads keep running
     * to the end.
     */
    public void kill() {
        PubSub.get().unregister(this);
        stateStore = null;
        isRunning = false;
    }

    @Subscribe
    public void onTwitchBitsMsg(TwitchBitsMsg event) {
        runEventFlow(null, null, null, null, null, event, null, null, null, null, null);
    }

    @Subscribe
    public void onTwitchWhisperMsg(TwitchWhisperMsg event) {
        // The whisper goes in the last slot; only OnNewTwitchWhisperEvent entries test it.
        runEventFlow(null, null, null, null, null, null, null, null, null, null, event);
    }

    @Subscribe
    public void onTwitchFollowingMsg(TwitchFollowingMsg event) {
        runEventFlow(null, null, null, null, null, null, null, null, null, event, null);
    }

    @Subscribe
    public void onTwitchNewSubscriberEvent(TwitchNewSubscriberEvent event) {
        runEventFlow(null, null, event, null, null, null, null, null, null, null, null);
    }

    @Subscribe
    public void onTwitchChannelPointsEvent(TwitchChannelPointsRedemptionMsg event) {
        runEventFlow(null, null, null, event, null, null, null, null, null, null, null);
    }

    @Subscribe
    public void onTwitchChatMessage(TwitchChatMessage event) {
        // The chat message is the fifth slot; OnNewTwitchChatMessageEvent entries test its text
        // and the sender's roles.
        runEventFlow(null, null, null, null, event, null, null, null, null, null, null);
    }

    @Subscribe
    public void onStateChangeEvent(StateChangeEvent event) {
        // Local state changes are the only source for the button-change, SLOBS and XSplit scene,
        // OBS visibility, first mute, OnStateChangeEvent and CPU-text tests.
        runEventFlow(event, null, null, null, null, null, null, null, null, null, null);
    }

    @Subscribe
    public void onFileChange(FileChangedMsg msg) {
        // Only the File is passed on; OnFileChangesEvent entries compare against its absolute
        // path.
        runEventFlow(null, msg.getFile(), null, null, null, null, null, null, null, null, null);
    }

    @Subscribe
    public void onTwitchNewHostMessage(TwitchNewHostMessage msg) {
        // Host messages are only checked for non-null; any OnTwitchHostEvent entry matches.
        runEventFlow(null, null, null, null, null, null, null, msg, null, null, null);
    }

    /**
     * Reuses the host handler's name but takes a raid message; the parameter type, not the method
     * name, decides which messages reach it.
     */
    @Subscribe
    public void onTwitchNewHostMessage(TwitchNewRaidMessage msg) {
        runEventFlow(null, null, null, null, null, null, null, null, msg, null, null);
    }

    @Subscribe
    public void onStateAwareChangeEvent(StateAwareChangeEvent msg) {
        // State-awareness changes feed the plugin, filter-visibility, StreamElements, Photoshop,
        // OnStateAwarenessChangedEvent and second mute tests.
        runEventFlow(null, null, null, null, null, null, msg, null, null, null, null);
    }

    /**
     * One slot per trigger source. Each caller in this class fills a single slot, and every test
     * below is guarded by a null check on its slot, so only triggers of that source's kind can
     * match.
     */
    private void runEventFlow(StateChangeEvent changeEvent, File fileChanged, TwitchNewSubscriberEvent newSubscriberEvent,
                              TwitchChannelPointsRedemptionMsg twitchChannelPointRedemptionEvent, TwitchChatMessage twitchChatMessageEvent,
                              TwitchBitsMsg twitchBitsEvent, StateAwareChangeEvent stateAwareChangeEvent, TwitchNewHostMessage hostEvent, TwitchNewRaidMessage raidEvent,
                              TwitchFollowingMsg twitchFollowingEvent, TwitchWhisperMsg whisperEvent) {

        // The scan runs on its own thread so the PubSub handler returns at once. Events arriving
        // close together can therefore be scanned at the same time, each scan with its own local
        // flags and recordedActions list.
        Thread runAsync = new Thread(new Runnable() {
            @Override
            public void run() {

                // Only set for local state changes; the button-change test uses it to match the
                // cell that raised the event.
                GridLocation buttonIndexOfEvent = null;

                if (changeEvent != null) {
                    buttonIndexOfEvent = changeEvent.getButtonGridLocation();

                    // periodic OBS statistics updates other than CPU (used for button text) never trigger a flow
                    switch (changeEvent.getId()) {
                        // STATE_OBS_CPU goes on to the scan so OnObsCPUToTextEvent can refresh
                        // button text; ids not listed in this switch also continue.
                        case "STATE_OBS_CPU":
                            break;
                        case "STATE_OBS_FREE_DISC":
                        case "STATE_OBS_MEMORY_USAGE":
                        case "STATE_OBS_FPS":
                            return;
                    }
                }

                // Only buttons on the page currently shown in the session are scanned, so triggers
                // on other pages do not fire.
                String pageId = StateStore.getInstance().getSession().getCurrentPagePath();
                TemplatePage page = PageManager.get().getPage(pageId);

                // A missing page ends this scan without throwing; the event is dropped, not queued
                // for later.
                if (page == null) {
                    Logger.get().log("Flow Triggered", "Could not find current active page, so flow cannot be run. Is your device connected?");
                    return;
                }

                // runActions marks that the most recent event entry matched, and isRecordingFlow
                // that actions have been collected. Both live outside the entry loop so the
                // actions after a matching event entry can be gathered over several iterations.
                boolean runActions = false;
                boolean isRecordingFlow = false;
                ArrayList<BaseAction> recordedActions = new ArrayList<>();

                // x walks columns and y walks rows, so cells are visited column by column; each
                // cell is expected to hold a TouchObject.
                for (int x = 0; x < page.getColumns(); x++) {
                    for (int y = 0; y < page.getRows(); y++) {
                        GridLocation loc = new GridLocation(x, y);
                        TouchObject touchObject = page.getTouchObject(x, y);

                        // Reset per button so a match on the previous button's last event entry
                        // cannot record actions from this button.
                        runActions = false;

                        // A button's list mixes event entries (isEvent() true) and action entries.
                        // Each event entry opens a segment, and the actions after it, up to the
                        // next event entry, belong to that segment.
                        for (int i = 0; i < touchObject.getEvents().size(); i++) {

                            BaseAction testEvent = touchObject.getEvents().get(i);

                            // Reaching a new event entry closes the previous segment; clearing
                            // runActions means its actions are recorded only if this entry matches
                            // too.
                            if (testEvent.isEvent()) {
                                runActions = false;

                                // A matched previous segment is dispatched before this entry is
                                // tested, so each segment becomes its own flow. Example: entries
                                // [E1, A1, A2, E2, A3] with only E1 matching start one flow with
                                // A1 and A2 here, when E2 is reached.
                                if (isRecordingFlow) {
                                    Logger.get().log("Flow Triggered", "Button Event at " + loc.toString() + " on Page: " + pageId);

                                    // The cell location is copied before it is handed to the flow
                                    // thread.
                                    ExecuteFlowThread flow = new ExecuteFlowThread(recordedActions, pageId, loc.copy(), touchObject.isInitialBooleanState());
                                    flow.start();

                                    // A fresh list is assigned so later additions do not land in
                                    // the list already handed to the flow.
                                    recordedActions = new ArrayList<>();
                                    isRecordingFlow = false;
                                }
                            }

                            // The entry must accept both the subscription type and the tier; a
                            // match on only one leaves runActions false.
                            if (testEvent instanceof OnNewSubscriberEvent && newSubscriberEvent != null) {
                                runActions = false;
                                OnNewSubscriberEvent event = (OnNewSubscriberEvent) testEvent;

                                if (event.triggersForType(newSubscriberEvent.getSubType()) && event.triggersForTier(newSubscriberEvent.getTierType())) {
                                    runActions = true;
                                }

                                if (runActions) {
                                    Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString() + " - " + newSubscriberEvent.getSubType() + "(" + newSubscriberEvent.getTierType() + ")");
                                }
                            }

                            if (testEvent instanceof OnNewChannelPointRedeemEvent && twitchChannelPointRedemptionEvent != null) {
                                String id = twitchChannelPointRedemptionEvent.getId();

                                // The configured reward id is trimmed and compared without regard
                                // to case; the incoming id is used as received.
                                if (((OnNewChannelPointRedeemEvent) testEvent).getChannelPointRewardId().trim().equalsIgnoreCase(id)) {
                                    runActions = true;
                                    Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                }
                            }

                            if (testEvent instanceof OnNewTwitchBitsEvent && twitchBitsEvent != null) {

                                int receviedAmount = twitchBitsEvent.getAmount();
                                int testAmount = ((OnNewTwitchBitsEvent) testEvent).getAmount();
                                int testAmountEnd = ((OnNewTwitchBitsEvent) testEvent).getAmountEnd();

                                // Inclusive range test. Example: a range of 100 to 500 matches
                                // 100, 250 and 500 but not 99 or 501. The result is assigned, so a
                                // miss sets runActions to false.
                                runActions = testAmount <= receviedAmount && testAmountEnd >= receviedAmount;

                                if (runActions) {
                                    Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                }
                            }

                            if (testEvent instanceof OnNewTwitchWhisperEvent && whisperEvent != null) {

                                String sender = whisperEvent.getSender();
                                String triggerSender = ((OnNewTwitchWhisperEvent) testEvent).getName();

                                // The sender name is matched ignoring case; the result is
                                // assigned, so a whisper from anyone else clears runActions.
                                runActions = sender.equalsIgnoreCase(triggerSender);

                                if (runActions) {
                                    Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                }
                            }

                            if (testEvent instanceof OnNewTwitchChatMessageEvent && twitchChatMessageEvent != null) {
                                OnNewTwitchChatMessageEvent chatEvent = (OnNewTwitchChatMessageEvent) testEvent;
                                // The chat text is compared according to the type below; a compare
                                // type outside 1 to 4 never matches.
                                String msg = twitchChatMessageEvent.getMessage().getMessage();
                                String checkForString = ((OnNewTwitchChatMessageEvent) testEvent).getMessageToken();
                                int compareType = ((OnNewTwitchChatMessageEvent) testEvent).getCompare();

                                // 1 = contains, 2 = starts with, 3 = ends with, 4 = equals
                                if (compareType == 1) {
                                    // Example: the message "Hello !Lurk" with token "!lurk"
                                    // matches type 1, but not type 2, because the lowercased
                                    // message starts with "hello".
                                    if (msg.toLowerCase().contains(checkForString.toLowerCase())) {
                                        runActions = true;
                                    }
                                } else if (compareType == 2) {
                                    if (msg.toLowerCase().startsWith(checkForString.toLowerCase())) {
                                        runActions = true;
                                    }
                                } else if (compareType == 3) {
                                    // Only ends-with and equals trim both strings; contains and
                                    // starts-with compare them untrimmed.
                                    if (msg.toLowerCase().trim().endsWith(checkForString.toLowerCase().trim())) {
                                        runActions = true;
                                    }
                                } else if (compareType == 4) {
                                    if (msg.trim().equalsIgnoreCase(checkForString.trim())) {
                                        runActions = true;
                                    }
                                }

                                // The user-type filter runs only after the text has matched.
                                if (runActions) {
                                    TwitchIncomingChatMessage chat = twitchChatMessageEvent.getMessage();

                                    // When the entry does not allow all users, the match is
                                    // cleared and then restored if any role the sender has is also
                                    // enabled on the entry. Example: a moderator's message passes
                                    // an entry that allows moderators and VIPs, while a plain
                                    // viewer's message with the same text does not.
                                    if (chatEvent.isUserTypeAll() == false) {
                                        runActions = false;

                                        if (chat.isTurbo() && chatEvent.isUserTypeTurbo()) {
                                            runActions = true;
                                        }

                                        if (chat.isAdmin() && chatEvent.isUserTypeAdmin()) {
                                            runActions = true;
                                        }

                                        if (chat.isBroadcaster() && chatEvent.isUserTypeBroadcaster()) {
                                            runActions = true;
                                        }

                                        if (chat.isMod() && chatEvent.isUserTypeModerator()) {
                                            runActions = true;
                                        }

                                        if (chat.isStaff() && chatEvent.isUserTypeStaff()) {
                                            runActions = true;
                                        }

                                        if (chat.isSub() && chatEvent.isUserTypeSubscriber()) {
                                            runActions = true;
                                        }

                                        if (chat.isVip() && chatEvent.isUserTypeVip()) {
                                            runActions = true;
                                        }
                                    }
                                }
                            }

                            // The configured path is compared to the changed file's absolute path,
                            // ignoring case, so a configured relative path does not match.
                            if (testEvent instanceof OnFileChangesEvent && fileChanged != null) {
                                if (((OnFileChangesEvent) testEvent).getFilePath().equalsIgnoreCase(fileChanged.getAbsolutePath())) {
                                    runActions = true;
                                    Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                }
                            }

                            if (testEvent instanceof OnButtonChangeEvent && changeEvent != null) {
                                // Fires only on the button that raised the state change, and only
                                // when the new boolean value equals the value the entry waits for.
                                if (loc.isSame(buttonIndexOfEvent)) {
                                    if (changeEvent.isValue() == ((OnButtonChangeEvent) testEvent).isValueSet()) {
                                        runActions = true;
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            if (testEvent instanceof OnSlobsSceneSelected && changeEvent != null) {
                                // Only the SLOBS scene-change state counts. isDoesNotEqual flips
                                // the test so the entry fires for any other scene, and scene names
                                // are compared case-sensitively.
                                if (changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED")) {
                                    if (changeEvent.getStringValue() != null) {

                                        if (((OnSlobsSceneSelected) testEvent).isDoesNotEqual()) {
                                            if (!changeEvent.getStringValue().equals(((OnSlobsSceneSelected) testEvent).getSceneName())) {
                                                runActions = true;
                                                Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                            }
                                        } else {
                                            if (changeEvent != null && changeEvent.getStringValue() != null) {
                                                if (changeEvent.getStringValue().equals(((OnSlobsSceneSelected) testEvent).getSceneName())) {
                                                    runActions = true;
                                                    Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Same logic as the SLOBS branch, keyed on the XSplit scene-change id.
                            if (testEvent instanceof XSplitOnSceneChangeEvent && changeEvent != null) {
                                if (changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED")) {
                                    if (changeEvent.getStringValue() != null) {

                                        if (((XSplitOnSceneChangeEvent) testEvent).isDoesNotEqual()) {
                                            if (!changeEvent.getStringValue().equals(((XSplitOnSceneChangeEvent) testEvent).getSceneName())) {
                                                runActions = true;
                                                Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                            }
                                        } else {
                                            if (changeEvent != null && changeEvent.getStringValue() != null) {
                                                if (changeEvent.getStringValue().equals(((XSplitOnSceneChangeEvent) testEvent).getSceneName())) {
                                                    runActions = true;
                                                    Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (testEvent instanceof OnObsSourceVisibilityEvent && changeEvent != null) {

                                if (changeEvent.getStringValue() != null) {
                                    OnObsSourceVisibilityEvent action = (OnObsSourceVisibilityEvent) testEvent;
                                    // The state id is the prefix followed by the source name. The
                                    // test then reads the stored value from StateStore rather than
                                    // the event's value, and expects "visible" or "invisible" to
                                    // match the entry's setting.
                                    String id = "STATE_ID_OBS_PREFIX" + action.getSourceName();

                                    if (id.equalsIgnoreCase(changeEvent.getId())) {
                                        runActions = StateStore.getInstance().checkStringState(id, action.isVisible() ? "visible" : "invisible");

                                        if (runActions) {
                                            Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                        }
                                    }
                                }
                            }

                            if (testEvent instanceof OnObsSourceMutedEvent && changeEvent != null) {

                                if (changeEvent.getStringValue() != null) {
                                    OnObsSourceMutedEvent action = (OnObsSourceMutedEvent) testEvent;
                                    // Reads the current mute state from StateAwarenessManager
                                    // under the composed id. A muted entry needs VALUE_MUTED and
                                    // an unmuted entry needs VALUE_UNMUTED; any other value clears
                                    // runActions.
                                    String id = States.STATE_OBS_SOURCE_MUTED.id + action.getSourceName();

                                    if (id.equalsIgnoreCase(changeEvent.getId())) {
                                        // The stored value must hold a String for this cast to
                                        // succeed.
                                        String state = (String) (StateAwarenessManager.getInstance().getStateById(id).get());

                                        if (state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) {
                                            runActions = true;
                                        } else if (state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted()) {
                                            runActions = true;
                                        } else {
                                            runActions = false;
                                        }

                                        if (runActions == true) {
                                            Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                        }
                                    }
                                }
                            }

                            if (testEvent instanceof OnStateChangeEvent && changeEvent != null) {
                                if (changeEvent.getStringValue() != null) {
                                    OnStateChangeEvent action = (OnStateChangeEvent) testEvent;

                                    if (action.getStateId().equalsIgnoreCase(changeEvent.getId())) {

                                        // The result is the exclusive-or of the stored-state check
                                        // and isDoesNotEqual. Example: a stored value equal to the
                                        // entry's value fires when doesNotEqual is false and not
                                        // when it is true; a differing value fires only when
                                        // doesNotEqual is true.
                                        boolean state = StateStore.getInstance().checkStringState(changeEvent.getId(), action.getStateValue());

                                        runActions = (state && !action.isDoesNotEqual()) || (!state && action.isDoesNotEqual());

                                        if (runActions == true) {
                                            Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                        }
                                    }
                                }
                            }

                            if (testEvent instanceof OnObsCPUToTextEvent && changeEvent != null) {
                                if (changeEvent.getId().equalsIgnoreCase("STATE_OBS_CPU")) {
                                    // Does not touch runActions; each STATE_OBS_CPU change
                                    // rewrites this cell's text directly, using the page title and
                                    // the cell location.
                                    StateUtils.doChangeButtonTextWith(page.getTitle(), loc, ((OnObsCPUToTextEvent) testEvent).getText());
                                }
                            }

                            // Plugin events are tested only while the connected device's upgrade
                            // state for argument 1 is active; otherwise this block is skipped for
                            // every entry.
                            if (Api.deviceConnected.getUpgradeState(1).isActive() == true) {

                                if (testEvent instanceof PluginEvent && stateAwareChangeEvent != null) {

                                    if (stateAwareChangeEvent.getStringValue() != null) {
                                        PluginEvent action = (PluginEvent) testEvent;

                                        // The entry's value state id must equal the event id, and
                                        // its user value must then equal the new value, ignoring
                                        // case.
                                        if (stateAwareChangeEvent.getId().equalsIgnoreCase(action.getValueStateId())) {
                                            runActions = action.getUserValue().equalsIgnoreCase(stateAwareChangeEvent.getStringValue());

                                            if (runActions == true) {
                                                Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                            }
                                        }
                                    }
                                }
                            }

                            // Repeats the mute test for state-awareness events, so a mute entry
                            // can fire from either source. The state is still read from
                            // StateAwarenessManager, not taken from the event.
                            if (testEvent instanceof OnObsSourceMutedEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    OnObsSourceMutedEvent action = (OnObsSourceMutedEvent) testEvent;
                                    String id = States.STATE_OBS_SOURCE_MUTED.id + action.getSourceName();

                                    if (id.equalsIgnoreCase(stateAwareChangeEvent.getId())) {
                                        String state = (String) (StateAwarenessManager.getInstance().getStateById(id).get());

                                        if (state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) {
                                            runActions = true;
                                        } else if (state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted()) {
                                            runActions = true;
                                        } else {
                                            runActions = false;
                                        }

                                        if (runActions == true) {
                                            Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                        }
                                    }
                                }
                            }

                            if (testEvent instanceof OnObsSceneFilterVisibilityEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    OnObsSceneFilterVisibilityEvent action = (OnObsSceneFilterVisibilityEvent) testEvent;
                                    // Matching is left to the entry, which receives the event id
                                    // and the new value.
                                    runActions = action.isSameAsState(stateAwareChangeEvent.getId(), stateAwareChangeEvent.getStringValue());

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            if (testEvent instanceof OnObsSourceFilterVisibilityEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    OnObsSourceFilterVisibilityEvent action = (OnObsSourceFilterVisibilityEvent) testEvent;
                                    runActions = action.isSameAsState(stateAwareChangeEvent.getId(), stateAwareChangeEvent.getStringValue());

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            if (testEvent instanceof StreamElementsOnAlertMuteEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    StreamElementsOnAlertMuteEvent action = (StreamElementsOnAlertMuteEvent) testEvent;
                                    // The entry's stored choice is read under key "kO" and
                                    // unboxed, so it must hold an Integer. The new value maps "On"
                                    // (any case) to 1 and anything else to 2, and both that number
                                    // and the fixed state id must match. Example: the value "off"
                                    // gives 2, which fires an entry storing 2.
                                    int userDefinedState = (int) action.getData("kO");
                                    String idOfEvent = stateAwareChangeEvent.getId();
                                    int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;

                                    runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.alerts-mute");

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            // Same mapping and test as the alert-mute branch, keyed on the
                            // media-request id.
                            if (testEvent instanceof StreamElementsOnMediaRequestOnOffEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    StreamElementsOnMediaRequestOnOffEvent action = (StreamElementsOnMediaRequestOnOffEvent) testEvent;
                                    int userDefinedState = (int) action.getData("kO");
                                    String idOfEvent = stateAwareChangeEvent.getId();
                                    int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;

                                    runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request");

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            // Same mapping and test as the alert-mute branch, keyed on the
                            // alerts-pause id.
                            if (testEvent instanceof StreamElementsOnAlertPauseEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    StreamElementsOnAlertPauseEvent action = (StreamElementsOnAlertPauseEvent) testEvent;
                                    int userDefinedState = (int) action.getData("kO");
                                    String idOfEvent = stateAwareChangeEvent.getId();
                                    int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;

                                    runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.alerts-pause");

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            // Same mapping and test as the alert-mute branch, keyed on the
                            // media-request-mute id.
                            if (testEvent instanceof StreamElementsOnMediaRequestMuteEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    StreamElementsOnMediaRequestMuteEvent action = (StreamElementsOnMediaRequestMuteEvent) testEvent;
                                    int userDefinedState = (int) action.getData("kO");
                                    String idOfEvent = stateAwareChangeEvent.getId();
                                    int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;

                                    runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-mute");

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            if (testEvent instanceof StreamElementsOnMediaRequestWidgetShowHideEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    StreamElementsOnMediaRequestWidgetShowHideEvent action = (StreamElementsOnMediaRequestWidgetShowHideEvent) testEvent;
                                    int userDefinedState = (int) action.getData("kO");
                                    String idOfEvent = stateAwareChangeEvent.getId();
                                    // This branch and the video branch map "On" to 2 and anything
                                    // else to 1, so here a stored 2 fires on "On" where the other
                                    // StreamElements branches need a stored 1.
                                    int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 2 : 1;

                                    runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-show-on-stream");

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            if (testEvent instanceof StreamElementsOnMediaRequestVideoEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    StreamElementsOnMediaRequestVideoEvent action = (StreamElementsOnMediaRequestVideoEvent) testEvent;
                                    int userDefinedState = (int) action.getData("kO");
                                    String idOfEvent = stateAwareChangeEvent.getId();
                                    // Reversed mapping, as in the show-hide branch: "On" gives 2.
                                    int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 2 : 1;

                                    runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-video");

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            if (testEvent instanceof StreamElementsOnMediaRequestPauseEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    StreamElementsOnMediaRequestPauseEvent action = (StreamElementsOnMediaRequestPauseEvent) testEvent;
                                    int userDefinedState = (int) action.getData("kO");
                                    String idOfEvent = stateAwareChangeEvent.getId();
                                    // Same mapping as alert-mute: "On" gives 1 and anything else
                                    // gives 2.
                                    int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;

                                    runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-play-pause");

                                    if (runActions == true) {
                                        Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                    }
                                }
                            }

                            if (testEvent instanceof PhotoShopOnToolChangedEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {

                                    if (stateAwareChangeEvent.getId().equalsIgnoreCase("ps_current_tool")) {
                                        PhotoShopOnToolChangedEvent action = (PhotoShopOnToolChangedEvent) testEvent;
                                        // The compare type comes from key "kC" and the tool id
                                        // from "kT". Tool ids are compared ignoring case, and a
                                        // compare type other than 0 or 1 leaves runActions as it
                                        // was.
                                        int compareType = (int) action.getData("kC");
                                        String toolId = (String) action.getData("kT");
                                        final String currentState = stateAwareChangeEvent.getStringValue();

                                        // 0 = equals, 1 = does not equal
                                        if (compareType == 0) {
                                            runActions = currentState.equalsIgnoreCase(toolId);
                                        } else if (compareType == 1) {
                                            runActions = !currentState.equalsIgnoreCase(toolId);
                                        }

                                        if (runActions == true) {
                                            // Logs the entry's long description rather than its
                                            // type string.
                                            Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getDescription(BaseAction.DESCRIPTION_LONG));
                                        }
                                    }
                                }
                            }

                            if (testEvent instanceof OnStateAwarenessChangedEvent && stateAwareChangeEvent != null) {

                                if (stateAwareChangeEvent.getStringValue() != null) {
                                    OnStateAwarenessChangedEvent action = (OnStateAwarenessChangedEvent) testEvent;

                                    if (action.getStateId().equalsIgnoreCase(stateAwareChangeEvent.getId())) {
                                        // Entries in neither custom nor plugin mode use the plain
                                        // equal/not-equal flag; the others use the numbered
                                        // compare type below.
                                        if (!(action.isCustomStateMode() || action.isPluginStateMode())) {
                                            boolean isNotEqual = action.isDoesNotEqual();
                                            String newState = stateAwareChangeEvent.getStringValue();

                                            // Not-equal compares case-sensitively while equal
                                            // ignores case. So a new value "on" against a stored
                                            // "On" fires a not-equal entry and also an equal
                                            // entry.
                                            if (isNotEqual) {
                                                if (!(stateAwareChangeEvent == null || stateAwareChangeEvent.getStringValue() == null)) {
                                                    if (!newState.equals(action.getStateValue())) {
                                                        runActions = true;
                                                    }
                                                }
                                            } else {
                                                if (!(stateAwareChangeEvent == null || stateAwareChangeEvent.getStringValue() == null)) {
                                                    if (newState.equalsIgnoreCase(action.getStateValue())) {
                                                        runActions = true;
                                                    }
                                                }
                                            }

                                            if (runActions == true) {
                                                Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                            }
                                        } else {
                                            String newState = stateAwareChangeEvent.getStringValue();
                                            String valueString = action.getStateValue();
                                            int comparetype = action.getCompareType();

                                            // 0 = equals, 1 = does not equal, 2 = greater than, 3 = lower than
                                            switch (comparetype) {
                                                // Types 0 and 1 ignore case. Every type here only
                                                // sets runActions to true, so a miss, or a compare
                                                // type outside 0 to 3, leaves it as it was.
                                                case 0:
                                                    if (!(stateAwareChangeEvent == null || newState == null)) {
                                                        if (newState.equalsIgnoreCase(action.getStateValue())) {
                                                            runActions = true;
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    if (!(stateAwareChangeEvent == null || newState == null)) {
                                                        if (!newState.equalsIgnoreCase(action.getStateValue())) {
                                                            runActions = true;
                                                        }
                                                    }
                                                    break;
                                                // Both strings are parsed as doubles. Example: entry
                                                // value "50" and new value "72.5" fire type 2 but
                                                // not type 3. A value that does not parse, such as
                                                // "high", is swallowed by the catch and leaves
                                                // runActions unchanged.
                                                case 2:
                                                    try {
                                                        double userSetValue = Double.parseDouble(valueString);
                                                        double eventValue = Double.parseDouble(newState);

                                                        if (eventValue > userSetValue) {
                                                            runActions = true;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                    }
                                                    break;
                                                case 3:
                                                    try {
                                                        double userSetValue = Double.parseDouble(valueString);
                                                        double eventValue = Double.parseDouble(newState);

                                                        if (eventValue < userSetValue) {
                                                            runActions = true;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                    }
                                                    break;
                                            }

                                            if (runActions == true) {
                                                Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
                                            }
                                        }
                                    }
                                }
                            }

                            // Host, raid and follow entries match any incoming message of their
                            // kind; the message content is not checked.
                            if (testEvent instanceof OnTwitchHostEvent && hostEvent != null) {
                                runActions = true;
                                // running actions will be done later on.
                            }

                            if (testEvent instanceof OnTwitchRaidEvent && raidEvent != null) {
                                runActions = true;
                                // running actions will be done later on.
                            }

                            if (testEvent instanceof OnNewTwitchFollowingEvent && twitchFollowingEvent != null) {
                                runActions = true;
                                // running actions will be done later on.
                            }

                            //has to be last because it could relay on the ben clicked button
                            //here we will set our counter to true to create a flow based on all events between 2 clicks

                            if (runActions) {
                                // Only action entries are recorded. A matched event entry is never
                                // added itself; it only enables the actions after it.
                                if (testEvent.isEvent() == false) {
                                    isRecordingFlow = true;
                                    recordedActions.add(testEvent);
                                }
                            }
                        }

                        // Dispatches the segment still open after this button's last entry, so a
                        // button whose final event entry matched still runs its trailing actions.
                        // The flow receives the page id, a copy of this cell's location and the
                        // button's initial boolean state.
                        if (isRecordingFlow) {
                            Logger.get().log("Flow Triggered", "Button Event at " + loc.toString() + " on Page: " + pageId);

                            ExecuteFlowThread flow = new ExecuteFlowThread(recordedActions, pageId, loc.copy(), touchObject.isInitialBooleanState());
                            flow.start();

                            recordedActions = new ArrayList<>();
                            isRecordingFlow = false;
                        }
                    }
                }
            }
        });

        // Starting a thread, rather than calling run() directly, keeps the scan off the thread
        // that published the event.
        runAsync.start();
    }
}
