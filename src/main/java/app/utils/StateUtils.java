/*
 * Re-checks a button's list of triggers against the application's current states and replays the
 * visual-change actions whose triggers hold. It also holds two smaller helpers.
 * redoVisualStateChanges walks the button's list in order. It treats each event entry as a
 * condition read from StateStore or StateAwarenessManager and collects the non-event actions that
 * follow a satisfied condition. It hands each collected group, with a fixed list of visual action
 * classes, to a new ExecuteFlowThread. checkIfStatement answers a logic if-action against a string
 * state or the button's boolean state, and doChangeButtonTextWith sends a title update with state
 * placeholders resolved.
 */
package app.utils;

import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TouchObject;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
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
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.sdk.PluginEvent;
import app.sdk.PluginVisualsChangeAction;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Static helpers only; the class keeps no fields, and every state it reads comes from the
 * StateStore and StateAwarenessManager singletons.
 */
public class StateUtils {

    /**
     * Redo a Visual State change for Object / Button at Page and Location specified
     * @param touchObject object to check for state change and then redo visual change for
     * @param pageName String of the Page Name being changed
     * @param gridIndex Location on the grid to change the state for
     */
    public static void redoVisualStateChanges(TouchObject touchObject, String pageName, GridLocation gridIndex) {
        // Whether the most recent event entry's condition held; it gates the recording of the
        // actions that follow. It starts false, so any actions placed before the first event are
        // never recorded.
        boolean runActions = false;
        // Becomes true once at least one action is in the current group, meaning a flow must be
        // started when that group ends.
        boolean isRecordingFlow = false;
        ArrayList<BaseAction> recordedActions = new ArrayList<>();
        // The four visual-change action classes, passed unchanged to every flow this method
        // starts.
        ArrayList<Class<?>> supportedClasses = new ArrayList<>();

        supportedClasses.add(ChangeButtonVisualsAction.class);
        supportedClasses.add(PluginVisualsChangeAction.class);
        supportedClasses.add(ChangeGraphicsUpgradeSettingsAction.class);
        supportedClasses.add(ChangeGuPageSettingsAction.class);
        // Events and actions share one ordered list: each event opens a group, and the plain
        // actions after it belong to that group until the next event.
        for (BaseAction testEvent: touchObject.getEvents()) {
            //end this flow if we reach the next trigger
            if (testEvent.isEvent()) {
                // Every event clears the gate first, so an event type not handled below leaves its
                // following actions unrecorded. Each group is governed only by the nearest event
                // before it, not by earlier ones.
                runActions = false;
                if (isRecordingFlow) {
                    Logger.get().log("Flow Triggered", "Update Visuals at " + gridIndex.toString() + " on Page: " + pageName);
                    // The pending group is started on its own thread before the next event is
                    // judged, and nothing waits for it, so several groups of one button may run at
                    // the same time.
                    ExecuteFlowThread flow = new ExecuteFlowThread(recordedActions, supportedClasses, pageName, gridIndex.copy(), touchObject.isInitialBooleanState());
                    flow.start();
                    // A new list is needed because the thread just started holds the old one.
                    recordedActions = new ArrayList<>();
                    isRecordingFlow = false;
                }
            }

            // The condition is an exclusive-or of the stored scene match and the "does not equal"
            // flag. For example, a match with the flag false runs the actions, while a match with
            // the flag true does not.
            if(testEvent instanceof OnSlobsSceneSelected) {
                runActions = false;
                boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_SLOBS_SCENE_CHANGED", ((OnSlobsSceneSelected) testEvent).getSceneName());
                boolean isNotEqual = ((OnSlobsSceneSelected) testEvent).isDoesNotEqual();
                if (isNotEqual && !currentState || !isNotEqual && currentState) {
                    runActions = true;
                }

            }
            if(testEvent instanceof XSplitOnSceneChangeEvent) {
                runActions = false;
                // Same exclusive-or rule, applied to the XSplit scene state.
                boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_XSPLIT_SCENE_CHANGED", ((XSplitOnSceneChangeEvent) testEvent).getSceneName());
                boolean isNotEqual = ((XSplitOnSceneChangeEvent) testEvent).isDoesNotEqual();
                if (isNotEqual && !currentState || !isNotEqual && currentState) {
                    runActions = true;
                }

            }
            if (testEvent instanceof OnStateChangeEvent) {
                runActions = false;
                // Only the OBS recording, streaming and scene IDs are recognised, compared
                // ignoring case. Any other state ID leaves the group off.
                String id = ((OnStateChangeEvent) testEvent).getStateId();
                boolean isNotEqual  = ((OnStateChangeEvent) testEvent).isDoesNotEqual();
                if (id.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")) {
                    // Each recognised ID uses the same exclusive-or rule between the stored string
                    // match and the "does not equal" flag.
                    boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_OBS_RECORDING_STATE", ((OnStateChangeEvent) testEvent).getStateValue());
                    if (isNotEqual && !currentState || !isNotEqual && currentState) {
                        runActions = true;
                    }
                }
                else if (id.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")) {
                    boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_OBS_STREAMING_STATE", ((OnStateChangeEvent) testEvent).getStateValue());
                    if (isNotEqual && !currentState || !isNotEqual && currentState) {
                        runActions = true;
                    }
                } else if (id.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
                    boolean currentState = StateStore.getInstance().checkStringState("STATE_ID_ON_OBS_SCENE_CHANGED", ((OnStateChangeEvent) testEvent).getStateValue());
                    if (isNotEqual && !currentState || !isNotEqual && currentState) {
                        runActions = true;
                    }
                }
            }
            if (testEvent instanceof OnObsSourceVisibilityEvent) {

                runActions = false;
                OnObsSourceVisibilityEvent action = (OnObsSourceVisibilityEvent)testEvent;
                // The key is a fixed prefix followed directly by the source name, with no
                // separator.
                String constructedId = "STATE_ID_OBS_PREFIX" + action.getSourceName();
                // Passes when the stored value equals "visible" for a visible trigger, or
                // "invisible" for a hidden trigger.
                runActions = StateStore.getInstance().checkStringState(constructedId, action.isVisible() ? "visible":"invisible");

            }
            if(testEvent instanceof OnObsSourceMutedEvent) {
                runActions = false;
                OnObsSourceMutedEvent action = (OnObsSourceMutedEvent)testEvent;
                // The key is the muted-state ID followed directly by the source name.
                String constructedId = States.STATE_OBS_SOURCE_MUTED.id + action.getSourceName();

                if (constructedId != null && StateAwarenessManager.getInstance().getStateById(constructedId) != null) {
                    // The stored value must be a String for this cast to succeed.
                    String state = (String) StateAwarenessManager.getInstance().getStateById(constructedId).get();
                    // A stored muted value runs the actions only for a muted trigger, and an
                    // unmuted value only for an unmuted one. Any other stored value leaves the
                    // group off.
                    if (state.equalsIgnoreCase(States.VALUE_MUTED)) {
                        if (action.isMuted()) {
                            runActions = true;
                        } else {
                            runActions = false;
                        }
                    }
                    else if (state.equalsIgnoreCase(States.VALUE_UNMUTED)) {
                        if (!action.isMuted()) {
                            runActions = true;
                        } else {
                            runActions = false;
                        }
                    }
                }

            }
            if (testEvent instanceof OnButtonChangeEvent) {

                runActions = false;
                OnButtonChangeEvent action = (OnButtonChangeEvent)testEvent;
                // Compares the button's stored boolean state for this page and grid location with
                // the trigger's expected value, passing the button's initial boolean state along.
                runActions =  (StateStore.getInstance().checkBoolState(pageName, gridIndex, touchObject.isInitialBooleanState()) == action.isValueSet());

            }

            if(testEvent instanceof StreamElementsOnAlertMuteEvent) {
                runActions = false;
                StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.alerts-mute");

                // When the state has never been registered, the lookup is null and the group stays
                // off.
                if (currentStateObject != null) {
                    StreamElementsOnAlertMuteEvent action = (StreamElementsOnAlertMuteEvent)testEvent;
                    // The user's choice is kept under data key "kO" and must unbox from an
                    // Integer.
                    int userDefinedState = (int)action.getData("kO");
                    String currentState = (String)currentStateObject.get();
                    // A stored "on" maps to 1 and anything else to 2. For example, "off" with a
                    // user choice of 2 runs the actions, and with 1 it does not.
                    int currentStateInt = currentState.equalsIgnoreCase("on") ? 1 : 2;
                    runActions = userDefinedState == currentStateInt;
                }
            }

            if (testEvent instanceof  StreamElementsOnMediaRequestOnOffEvent) {
                runActions = false;
                StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request");
                if (currentStateObject != null) {
                    StreamElementsOnMediaRequestOnOffEvent action = (StreamElementsOnMediaRequestOnOffEvent)testEvent;
                    int userDefinedState = (int)action.getData("kO");
                    String currentState = (String)currentStateObject.get();
                    // Same mapping, "on" to 1 and anything else to 2, checked against the
                    // media-request state.
                    int currentStateInt = currentState.equalsIgnoreCase("on") ? 1 : 2;
                    runActions = userDefinedState == currentStateInt;
                }
            }

            if(testEvent instanceof StreamElementsOnAlertPauseEvent) {
                runActions = false;
                StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.alerts-pause");

                if (currentStateObject != null) {
                    StreamElementsOnAlertPauseEvent action = (StreamElementsOnAlertPauseEvent)testEvent;
                    int userDefinedState = (int)action.getData("kO");
                    String currentState = (String)currentStateObject.get();
                    // Same 1/2 mapping, checked against the alert-pause state.
                    int currentStateInt = currentState.equalsIgnoreCase("on") ? 1 : 2;
                    runActions = userDefinedState == currentStateInt;
                }
            }

            if(testEvent instanceof StreamElementsOnMediaRequestMuteEvent) {
                runActions = false;
                StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request-mute");

                if (currentStateObject != null) {
                    StreamElementsOnMediaRequestMuteEvent action = (StreamElementsOnMediaRequestMuteEvent)testEvent;
                    int userDefinedState = (int)action.getData("kO");
                    String currentState = (String)currentStateObject.get();
                    // Same 1/2 mapping, checked against the media-request mute state.
                    int currentStateInt = currentState.equalsIgnoreCase("on") ? 1 : 2;
                    runActions = userDefinedState == currentStateInt;
                }
            }
            if(testEvent instanceof StreamElementsOnMediaRequestWidgetShowHideEvent) {
                runActions = false;
                StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request-show-on-stream");

                if (currentStateObject != null) {
                    StreamElementsOnMediaRequestWidgetShowHideEvent action = (StreamElementsOnMediaRequestWidgetShowHideEvent)testEvent;
                    int userDefinedState = (int)action.getData("kO");
                    String currentState = (String)currentStateObject.get();
                    // Here the mapping is inverted: "on" maps to 2 and anything else to 1. So
                    // "off" with a user choice of 1 runs the actions.
                    int currentStateInt = currentState.equalsIgnoreCase("on") ? 2 : 1;
                    runActions = userDefinedState == currentStateInt;
                }
            }
            if(testEvent instanceof StreamElementsOnMediaRequestVideoEvent) {
                runActions = false;
                StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request-video");

                if (currentStateObject != null) {
                    StreamElementsOnMediaRequestVideoEvent action = (StreamElementsOnMediaRequestVideoEvent)testEvent;
                    int userDefinedState = (int)action.getData("kO");
                    String currentState = (String)currentStateObject.get();
                    // Same inverted mapping as the show/hide check: "on" is 2.
                    int currentStateInt = currentState.equalsIgnoreCase("on") ? 2 : 1;
                    runActions = userDefinedState == currentStateInt;
                }
            }
            if(testEvent instanceof StreamElementsOnMediaRequestPauseEvent) {
                runActions = false;
                StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("com.streamelements.obslive.media-request-play-pause");

                if (currentStateObject != null) {
                    StreamElementsOnMediaRequestPauseEvent action = (StreamElementsOnMediaRequestPauseEvent)testEvent;
                    int userDefinedState = (int)action.getData("kO");
                    String currentState = (String)currentStateObject.get();
                    // Back to the non-inverted mapping, where "on" is 1.
                    int currentStateInt = currentState.equalsIgnoreCase("on") ? 1 : 2;
                    runActions = userDefinedState == currentStateInt;
                }
            }
            if (testEvent instanceof PhotoShopOnToolChangedEvent) {
                runActions = false;
                StateAwareness<?> currentStateObject = StateAwarenessManager.getInstance().getStateById("ps_current_tool");
                if (currentStateObject != null) {
                    PhotoShopOnToolChangedEvent action = (PhotoShopOnToolChangedEvent)testEvent;
                    // Data key "kC" picks the comparison. 0 runs when the current tool equals the
                    // one under "kT", ignoring case, and 1 runs when it differs; any other value
                    // leaves the group off.
                    int compareType = (int)action.getData("kC");
                    String toolId = (String)action.getData("kT");
                    String currentState = (String)currentStateObject.get();
                    if (compareType == 0) {
                        runActions = currentState.equalsIgnoreCase(toolId);
                    }
                    else if ( compareType == 1) {
                        runActions = !currentState.equalsIgnoreCase(toolId);
                    }

                }
            }

            if (testEvent instanceof OnStateAwarenessChangedEvent) {
                runActions = false;
                OnStateAwarenessChangedEvent action = (OnStateAwarenessChangedEvent)testEvent;
                // A null or blank state ID is skipped, and the actions stay off.
                if (action.getStateId() != null && !action.getStateId().trim().isEmpty()) {
                    StateAwareness<?> stateObject = StateAwarenessManager.getInstance().getStateById(action.getStateId());
                    if (stateObject != null) {
                        String state = (String) stateObject.get();
                        // Neither custom nor plugin mode means plain equality, ignoring case; this
                        // path also prints a trace line to standard output.
                        if (!action.isCustomStateMode() && !action.isPluginStateMode()) {
                            runActions = state.equalsIgnoreCase(action.getStateValue());
                            System.out.println("REDO VISUALS - " + action.getStateId() + " - new="+action.getStateValue()+" isrun?="+runActions);
                        }
                        else {
                            String newState = state;
                            String valueString = action.getStateValue();
                            int comparetype = action.getCompareType();
                            // Custom and plugin modes choose by compare type. 0 is equal and 1 is
                            // not equal, ignoring case. 2 means the stored value is numerically
                            // greater than the user's, and 3 means it is less. Other types leave
                            // the group off.
                            switch (comparetype) {
                                case 0:
                                    runActions = state.equalsIgnoreCase(action.getStateValue());
                                    break;
                                case 1:
                                    runActions = !state.equalsIgnoreCase(action.getStateValue());
                                    break;
                                case 2:
                                    try {
                                        double userSetValue = Double.parseDouble(valueString);
                                        double eventValue = Double.parseDouble(newState);
                                        if (eventValue > userSetValue) {
                                            runActions = true;
                                        }
                                    }catch(NumberFormatException e) {}
                                    break;
                                case 3:
                                    try {
                                        double userSetValue = Double.parseDouble(valueString);
                                        double eventValue = Double.parseDouble(newState);
                                        if (eventValue < userSetValue) {
                                            runActions = true;
                                        }
                                    }catch(NumberFormatException e) {}
                                    break;
                            }
                        }
                    }
                }

            }
            if (testEvent instanceof OnObsSourceFilterVisibilityEvent) {
                runActions = false;
                OnObsSourceFilterVisibilityEvent action = (OnObsSourceFilterVisibilityEvent)testEvent;
                // The key joins the filter-visibility prefix, source name and filter name with no
                // separators. The event's own isSameAsState decides whether the stored value
                // matches.
                String constructedId = String.valueOf(States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id) + action.getSourceName() + action.getFilterName();
                if (StateAwarenessManager.getInstance().getStateById(constructedId) != null) {
                    String value = (String)StateAwarenessManager.getInstance().getStateById(constructedId).get();
                    if (value != null) {
                        runActions = action.isSameAsState(constructedId,value);
                    }
                }


            }
            if (testEvent instanceof OnObsSceneFilterVisibilityEvent) {
                runActions = false;
                OnObsSceneFilterVisibilityEvent action = (OnObsSceneFilterVisibilityEvent)testEvent;
                // The scene-filter trigger builds its key and decides the match in the same way as
                // the source-filter trigger.
                String constructedId = String.valueOf(States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id) + action.getSourceName() + action.getFilterName();
                if (StateAwarenessManager.getInstance().getStateById(constructedId) != null) {
                    String value = (String)StateAwarenessManager.getInstance().getStateById(constructedId).get();
                    if (value != null) {
                        runActions = action.isSameAsState(constructedId,value);
                    }
                }


            }
            if(testEvent instanceof PluginEvent) {
                runActions = false;

                // Plugin triggers are judged only while the connected device reports upgrade state
                // 1 as active; otherwise the group stays off.
                if(Api.deviceConnected.getUpgradeState(1).isActive()) {
                    PluginEvent action = (PluginEvent)testEvent;
                    StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(action.getValueStateId());
                    if (state != null) {
                        String val = (String) state.get();
                        // The user's value is compared, ignoring case, with the state stored under
                        // the trigger's value-state ID.
                        runActions = action.getUserValue().equalsIgnoreCase(val);
                    }
                }
            }

            //collect the actions; they run when the next event or the end of the list is reached
            if (runActions) {

                // The event entry itself is never recorded; only the actions after a passing event
                // are.
                if (!testEvent.isEvent()) {
                    isRecordingFlow = true;
                    recordedActions.add(testEvent);
                }
            }

        }

        // Flushes the last group, since no further event follows it to trigger the flush inside
        // the loop.
        if (isRecordingFlow) {
            Logger.get().log("Flow Triggered", "Update Visuals at " + gridIndex.toString() + " on Page: " + pageName);
            ExecuteFlowThread flow = new ExecuteFlowThread(recordedActions, supportedClasses, pageName, gridIndex.copy(), touchObject.isInitialBooleanState());
            flow.start();
            recordedActions = new ArrayList<>();
            isRecordingFlow = false;
        }
    }

    /**
     * Check if-statement state
     * @param action if action to check state for
     * @param buttonIndex index to fetch state for
     * @param pageId Page id to fetch state for
     * @param initialState initial boolean state of the button
     * @return true if condition passes
     */
    public static boolean checkIfStatement(LogicIfAction action, GridLocation buttonIndex, String pageId, boolean initialState) {
        // Value type 1 checks the string state under the action's state ID against its string
        // value. Any other value type falls through to the boolean check below.
        String id = action.getStateId();
        String comparrison = action.getStateComparison();
        boolean value = action.isValueSet();
        String stringValue = action.getStringValue();

        //check which state type is set up for the action
        if (action.getValueType() == 1) {
            //do string state checks
            boolean result = StateStore.getInstance().checkStringState(id, stringValue);
            return result;
        }

        //default to bitstate check
        if (StateStore.getInstance().checkBoolState(pageId, buttonIndex, initialState) == value) {
            // Passes when the button's stored boolean state for this page and location, with its
            // initial state passed along, equals the action's expected value.
            return true;
        }
        return false;
    }


    /**
     * Resolves state placeholders in the title through StateStore, then sends one
     * updateButtonTitle package with the button's grid x and y and the page name. The send runs on
     * a new thread, so this returns before delivery.
     */
    public static void doChangeButtonTextWith(String pageName, GridLocation loc, String unformattedTitle) {
        String formattedTitle = StateStore.formatWithStateReplacement(unformattedTitle);
        DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
        JSONObject changeObject = new JSONObject();
        changeObject.put("type", "updateButtonTitle");
        changeObject.put("btnX", loc.x);
        changeObject.put("btnY", loc.y);
        changeObject.put("btnTitle", formattedTitle);
        changeObject.put("pageTitle", pageName);
        // The package is added before start, so it is in the thread's queue when the thread
        // begins.
        updateThread.addPackage(changeObject);
        // Nothing here waits for the thread or checks whether the update reached the device.
        updateThread.start();
    }


    private static void log(String msg) {
        // Writes to standard output with a "State Utils - " prefix, not through Logger.
        System.out.println("State Utils - " + msg);
    }
}
