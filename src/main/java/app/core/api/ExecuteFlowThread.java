/*
 * Runs a button's ordered list of actions on its own thread, walking the list by index and
 * handling control-flow actions itself. If/else blocks are resolved by adding the indexes of the
 * skipped branch to a list that later iterations check. Repeat blocks keep a stack of RepeatObject
 * counters that send the index back to the loop start. A timer whose system is not 1 hands the
 * rest of the flow to a new ExecuteFlowThread after a delay. Other actions get the page id and
 * button location where needed and are then fired through doAction. run picks the full flow or,
 * when built with a list of supported classes, a restricted flow that fires only actions of those
 * exact classes, and then notifies the listener unless the flow was handed off.
 */
package app.core.api;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.actions.LogicSetButtonState;
import app.categories.logic.actions.LogicSetOtherButtonState;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.logic.actions.LogicToggleStateButtonAction;
import app.categories.logic.actions.TimerAction;
import app.categories.navigation.GoToPageAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.IfStateObject;
import app.core.objects.RepeatObject;
import app.core.pages.PageManager;
import app.sdk.PluginVisualsChangeAction;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;
import app.utils.StateStore;
import app.utils.StateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each instance runs its flow once through run; the resuming constructor lets a timer continue the
 * same action list from a later index in a fresh thread.
 */
public class ExecuteFlowThread extends Thread {

    /**
     * The action list is read by index in every flow method, and resumed threads receive the same
     * list object.
     */
    private ArrayList<BaseAction> actions;
    /**
     * Set through backwardsCompatiblePageTitle by every constructor except the first, which stores
     * an empty string without asking the device.
     */
    private String pageId;
    private GridLocation buttonOriginLocation;
    private boolean buttonDefaultState;
    /**
     * Left null by the second and third constructors, so run then notifies nobody.
     */
    private FlowExecutionListener listener;
    /**
     * Set only by the constructor that takes supportedActions, which is also the only one that
     * assigns that list; actionIsSupported relies on this pairing.
     */
    private boolean isRunningExcludingActions = false;
    private ArrayList<Class<?>> supportedActions;

    /**
     * The start fields are filled only by the resuming constructor; runNewFlow uses them when
     * startIndex is above 0.
     */
    private int startIndex = 0;
    private ArrayList<Integer> startNotRunActionsAtIndex = new ArrayList<>();
    private ArrayList<RepeatObject> startRepeatValues = new ArrayList<>();
    private int startRepeatLevel = 0;
    /**
     * Set just before runNewFlow returns after scheduling a continuation, so the listener is told
     * once, by the last thread of the chain, rather than by each thread that handed off.
     */
    private boolean continuedInOtherThread = false;


    /**
     * No device lookup happens here, so this constructor works when no device version is
     * available; pageId stays empty.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions, FlowExecutionListener listener) {
        this.actions = actions;
        this.pageId = "";
        this.buttonOriginLocation = null;
        this.buttonDefaultState = false;
        this.listener = listener;
    }

    public ExecuteFlowThread(ArrayList<BaseAction> actions, String pageId, GridLocation buttonGridLocation, boolean buttonDefaultState) {
        this.actions = actions;
        this.pageId = backwardsCompatiblePageTitle(pageId);
        this.buttonOriginLocation = buttonGridLocation;
        this.buttonDefaultState = buttonDefaultState;
    }

    /**
     * Used for the restricted run; the flow resolves branches and repeats but fires only actions
     * whose class is listed.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions, ArrayList<Class<?>> supportedActions, String pageId, GridLocation buttonGridLocation, boolean buttonDefaultState) {
        this.actions = actions;
        this.pageId = backwardsCompatiblePageTitle(pageId);
        this.buttonOriginLocation = buttonGridLocation;
        this.buttonDefaultState = buttonDefaultState;
        this.isRunningExcludingActions = true;
        this.supportedActions = supportedActions;
    }

    /**
     * The repeatLevel argument is accepted but not stored; the lists are kept as the same objects
     * the caller passes.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions,
                             FlowExecutionListener listener,
                             int index,
                             ArrayList<Integer> notRunActionsAtIndex,
                             int repeatLevel,
                             ArrayList<RepeatObject> repeatValues,
                             String pageId,
                             GridLocation buttonOriginLocation,
                             boolean buttonDefaultState
                             ) {
        this.actions = actions;
        this.pageId = backwardsCompatiblePageTitle(pageId);
        this.buttonOriginLocation = buttonOriginLocation;
        this.buttonDefaultState = buttonDefaultState;
        this.listener = listener;

        this.startIndex = index;
        this.startNotRunActionsAtIndex = notRunActionsAtIndex;
        this.startRepeatValues = repeatValues;
    }

    // Devices with a version code below 150 expect page names without path separators or the .tml file ending
    private String backwardsCompatiblePageTitle(String pagePath) {
        // Read at construction time, so the conversion matches the device connected when the
        // thread is built.
        int version = Api.deviceConnected.getVersionCode();

        String result = pagePath;
        if (version < 150) {
            // For example, on a system whose File.separator is "/", "pages/home.tml" becomes
            // "pageshome"; newer devices get the path unchanged.
            result = pagePath.replace(".tml", "").replace(File.separator, "");
        }
        return result;
    }

    @Override
    public void run() {

        // Only the third constructor sets this flag, so all other instances take the full flow.
        if(isRunningExcludingActions) {
            runRestrictedFlow();
        } else {
            runNewFlow();
        }

        // Reached also after a stop action returns early, so stopping still counts as finishing;
        // only a timer hand-off suppresses the callback.
        if(listener != null && !continuedInOtherThread) {
            listener.onFinished();
        }
    }

    private void runNewFlow() {
        // Per-run state: indexes to skip, nesting depth of repeats, and the open repeat counters,
        // innermost last.
        ArrayList<Integer> notRunActionsAtIndex = new ArrayList<>();
        int repeatLevel = 0;
        ArrayList<RepeatObject> repeatValues = new ArrayList<RepeatObject>();


        // When starting a thread from the middle of another thread, make sure the correct if-else blocks are remembered
        if(startIndex > 0) {
            // These are the caller's list objects, not copies, so the resumed thread keeps adding
            // to and removing from the same lists the scheduling thread used.
            notRunActionsAtIndex = startNotRunActionsAtIndex;
            repeatValues = startRepeatValues;
            repeatLevel = startRepeatLevel;
        }

        // Starting at startIndex lets a resumed thread continue right after the timer action that
        // handed it off.
        for (int i = startIndex; i < actions.size(); i++) {
            BaseAction action = actions.get(i);

            // Indexes are marked ahead of time by the if handling below, so this check is what
            // actually skips a branch.
            if(notRunActionsAtIndex.contains(i)) {
                // Ignore this action as it is not supposed to run
            } else {

                // Both kinds of if share one nesting scheme, so a file-based if and a logic if can
                // close each other's levels in the searches.
                if(action instanceof LogicIfAction || action instanceof IfFileAction) {
                    // Determine whether to go into the if or else structure

                    boolean criteriaMet = false;
                    if(action instanceof LogicIfAction) {
                        criteriaMet = StateUtils.checkIfStatement((LogicIfAction) action, buttonOriginLocation, pageId, buttonDefaultState);
                    } else if((action instanceof IfFileAction)) {
                        criteriaMet = ((IfFileAction) action).evaluate();
                    }

                    // Both searches start one past the if, so the if itself does not raise the
                    // nesting level.
                    int locationElse = getLocationElse(actions, i + 1);
                    int locationEnd = getLocationEnd(actions, i + 1);

                    if(locationEnd == -1) {
                        // If no end was found, then everything after this location should be ignored
                        locationEnd = actions.size();
                    }

                    // Example with If at 0, A at 1, Else at 2, B at 3, EndIf at 4: a false
                    // condition marks 0 and 1, so A is skipped and the Else action, B and EndIf
                    // are reached.
                    if(!criteriaMet) {
                        if(locationElse != -1) {
                            for(int j = i; j < locationElse; j++) {
                                notRunActionsAtIndex.add(j);
                            }
                        } else {
                            // Without an else, a false condition marks everything from the if up
                            // to, but not including, the end-if; the end-if itself still runs.
                            for(int j = i; j < locationEnd; j++) {
                                notRunActionsAtIndex.add(j);
                            }
                        }
                    } else {
                        // In the same example a true condition marks 2 and 3, skipping the Else
                        // action and B while A and EndIf run.
                        if(locationElse != -1) {
                            for(int j = locationElse; j < locationEnd; j++) {
                                notRunActionsAtIndex.add(j);
                            }
                        }
                    }
                }

                boolean runAction = true;
                if(runAction) {
                    // Control-flow actions are matched first and handled here; only the final else
                    // branch calls doAction on the generic path.
                    Logger.get().log("Action Flow", " - Doing action: " + action.toDetailedString());
                    if (action instanceof GoToPageAction) {
                        Communication.requestNewPageClient((GoToPageAction) action);
                    } else if (action instanceof LogicRepeatAmountAction) {
                        // The loop start index is recorded so the matching end can jump back to
                        // it.
                        repeatLevel++;

                        RepeatObject repeater = new RepeatObject();
                        repeater.setAmount(((LogicRepeatAmountAction) action).getAmount());
                        repeater.setStartIndex(i);

                        repeatValues.add(repeater);
                    } else if (action instanceof LogicRepeatAmountEndAction) {
                        // The innermost open repeat is the last element, so nested loops close in
                        // reverse order; doNext decides whether another pass is due.
                        if (repeatValues.get(repeatValues.size() - 1).doNext()) {
                            int endIndex = i;
                            // Setting i to the repeat's own index works because the for loop's i++
                            // then lands on the first body step, so the repeat action is not run
                            // again; a repeat at 2 with its end at 6 restarts at 3.
                            i = repeatValues.get(repeatValues.size() - 1).getStartIndex();

                            // Remove any not run indexes inside the loop, so the loop can actually run
                            for(Integer j = i; j < endIndex; j++) {
                                if(notRunActionsAtIndex.contains(j)) {
                                    // j is an Integer, so this calls remove(Object) and removes
                                    // the matching value rather than the element at that position;
                                    // ifs inside the loop are thereby evaluated again on each
                                    // pass.
                                    notRunActionsAtIndex.remove(j);
                                }
                            }

                            // Let the algorithm continue at the first step of the loop
                        } else {
                            // Once the count is used up the counter is dropped and execution
                            // carries on past the end action.
                            repeatValues.remove(repeatValues.size() - 1);
                            repeatLevel--;
                        }
                    } else if (action instanceof LogicSetButtonState) {
                        // Writes the state of the button that started the flow, keyed by page and
                        // grid location.
                        StateStore.getInstance().setBoolState(pageId, buttonOriginLocation, ((LogicSetButtonState) action).isValueSet());
                    } else if (action instanceof ExecuteFlowTemplateAction) {
                        ((ExecuteFlowTemplateAction) action).doAction(buttonOriginLocation, buttonDefaultState);
                    } else if (action instanceof LogicToggleStateButtonAction) {
                        StateStore.getInstance().toggleBoolState(pageId, buttonOriginLocation);
                    } else if (action instanceof LogicSetOtherButtonState) {
                        // The other button is looked up by id on the same page; if no location is
                        // found the action does nothing.
                        GridLocation buttonLoc = PageManager.get().findLocationById(pageId, (((LogicSetOtherButtonState) action).getButtonId()));

                        if (buttonLoc != null) {
                            StateStore.getInstance().setBoolState(pageId, buttonLoc, ((LogicSetOtherButtonState) action).isValueSet());
                        }
                    } else if(action instanceof LogicStopButtonExecution) {
                        Logger.get().log("Action Flow", "Stopping executing all actions in this button press");
                        // Returning ends only this method; run still calls onFinished because no
                        // hand-off was flagged.
                        return;
                    } else if (action instanceof TimerAction) {
                        int system = ((TimerAction) action).getTimerSystem();

                        // Timer system 1 is fired inline through doAction; every other value
                        // splits the flow into a delayed continuation.
                        if (system != 1) {
                            Logger.get().log("Action Flow", "Recreating new action flow for experimental timer");

                            long waitTimeInMs = ((TimerAction) action).getTimerValueInMs();
                            // Lambdas may capture only effectively final locals, and i and
                            // repeatLevel change, so their current values are copied; the lists
                            // are captured as references.
                            int currentIndex = i;
                            int currentRepeatLevel = repeatLevel;
                            ArrayList<Integer> currentNotRunActionsAtIndex = notRunActionsAtIndex;
                            ArrayList<RepeatObject> currentRepeatValues = repeatValues;

                            // A fresh single-thread scheduler per timer runs the continuation,
                            // which then starts its own ExecuteFlowThread.
                            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                            executorService.schedule(
                                    () ->
                                    {
                                        new ExecuteFlowThread(actions,
                                                listener,
                                                (currentIndex + 1),
                                                currentNotRunActionsAtIndex,
                                                currentRepeatLevel,
                                                currentRepeatValues,
                                                pageId,
                                                buttonOriginLocation,
                                                buttonDefaultState).start();
                                    }
                                    ,
                                    waitTimeInMs,
                                    TimeUnit.MILLISECONDS
                            );
                            // shutdown stops new submissions, but by default a
                            // ScheduledThreadPoolExecutor still runs delayed tasks already queued,
                            // so the continuation fires after the wait.
                            executorService.shutdown();

                            // Stop the current thread from running more actions
                            continuedInOtherThread = true;
                            return;
                        } else {
                            action.doAction();
                        }
                    } else {
                        // Give specific actions the page and button they are on
                        if (action instanceof ChangeButtonVisualsAction) {
                            ((ChangeButtonVisualsAction) action).setButtonIndex(buttonOriginLocation);
                            ((ChangeButtonVisualsAction) action).setPageName(pageId);
                        }

                        if (action instanceof PluginVisualsChangeAction) {
                            ((PluginVisualsChangeAction) action).setButtonIndex(buttonOriginLocation);
                            ((PluginVisualsChangeAction) action).setPageName(pageId);
                        }

                        if(action instanceof ChangeGraphicsUpgradeSettingsAction) {
                            ((ChangeGraphicsUpgradeSettingsAction) action).setButtonIndex(buttonOriginLocation);
                            ((ChangeGraphicsUpgradeSettingsAction) action).setPageName(pageId);
                        }

                        // This action receives only the page name, not a button location.
                        if(action instanceof ChangeGuPageSettingsAction) {
                            ((ChangeGuPageSettingsAction) action).setPageName(pageId);
                        }

                        // Fire the action
                        action.doAction();
                    }
                } else {
                    Logger.get().log("Action Flow", "Skipping action: " + action.getTypeString() + " - " + action.getUserDataString());
                }
            }
        }
    }

    // This version of the flow only runs the supported actions and skips the others
    private void runRestrictedFlow() {
        // Same bookkeeping as runNewFlow, but always from index 0, with no resumed state and no
        // timer hand-off.
        ArrayList<Integer> notRunActionsAtIndex = new ArrayList<>();
        int repeatLevel = 0;
        ArrayList<RepeatObject> repeatValues = new ArrayList<RepeatObject>();

        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);

            if (notRunActionsAtIndex.contains(i)) {
                // Ignore this action as it is not supposed to run
            } else {

                // Determine whether to go into the if or else structure
                if (action instanceof LogicIfAction) {
                    boolean criteriaMet = StateUtils.checkIfStatement((LogicIfAction) action, buttonOriginLocation, pageId, buttonDefaultState);


                    int locationElse = getLocationElse(actions, i + 1);
                    int locationEnd = getLocationEnd(actions, i + 1);

                    if (locationEnd == -1) {
                        // If no end was found, then everything after this location should be ignored
                        locationEnd = actions.size();
                    }

                    if (!criteriaMet) {
                        if (locationElse != -1) {
                            // Same marking as in runNewFlow: a false condition skips up to the
                            // else, or up to the end-if if there is none.
                            for (int j = i; j < locationElse; j++) {
                                notRunActionsAtIndex.add(j);
                            }
                        } else {
                            for (int j = i; j < locationEnd; j++) {
                                notRunActionsAtIndex.add(j);
                            }
                        }
                    } else {
                        if (locationElse != -1) {
                            for (int j = locationElse; j < locationEnd; j++) {
                                notRunActionsAtIndex.add(j);
                            }
                        }
                    }
                }


                // End of if-else

                boolean runAction = true;

                if (runAction) {
                    // Unsupported actions are logged and skipped, which also covers repeat and
                    // stop actions whose classes are not in the list.
                    if(actionIsSupported(action)) {
                        Logger.get().log("Action Flow", " - Doing action: " + action.toDetailedString());
                        if (action instanceof GoToPageAction) {
                            Communication.requestNewPageClient((GoToPageAction) action);
                        } else if (action instanceof LogicRepeatAmountAction) {
                            repeatLevel++;

                            RepeatObject repeater = new RepeatObject();
                            repeater.setAmount(((LogicRepeatAmountAction) action).getAmount());
                            repeater.setStartIndex(i);

                            repeatValues.add(repeater);
                        } else if (action instanceof LogicRepeatAmountEndAction) {
                            // Jumps back exactly as in runNewFlow, with i++ moving on to the first
                            // body step.
                            if (repeatValues.get(repeatValues.size() - 1).doNext()) {
                                int endIndex = i;
                                i = repeatValues.get(repeatValues.size() - 1).getStartIndex();

                                // Remove any not run indexes inside the loop, so the loop can actually run
                                for (Integer j = i; j < endIndex; j++) {
                                    if (notRunActionsAtIndex.contains(j)) {
                                        // Integer j selects remove(Object), removing the value
                                        // instead of an index position.
                                        notRunActionsAtIndex.remove(j);
                                    }
                                }

                                // Let the algorithm continue at the first step of the loop
                            } else {
                                repeatValues.remove(repeatValues.size() - 1);
                                repeatLevel--;
                            }
                        } else if (action instanceof LogicSetButtonState) {
                            StateStore.getInstance().setBoolState(pageId, buttonOriginLocation, ((LogicSetButtonState) action).isValueSet());
                        } else if (action instanceof ExecuteFlowTemplateAction) {
                            ((ExecuteFlowTemplateAction) action).doAction(buttonOriginLocation, buttonDefaultState);
                        } else if (action instanceof LogicToggleStateButtonAction) {
                            StateStore.getInstance().toggleBoolState(pageId, buttonOriginLocation);
                        } else if (action instanceof LogicSetOtherButtonState) {
                            GridLocation buttonLoc = PageManager.get().findLocationById(pageId, (((LogicSetOtherButtonState) action).getButtonId()));

                            if (buttonLoc != null) {
                                StateStore.getInstance().setBoolState(pageId, buttonLoc, ((LogicSetOtherButtonState) action).isValueSet());
                            }
                        } else if (action instanceof LogicStopButtonExecution) {
                            Logger.get().log("Action Flow", "Stopping executing all actions in this button press");
                            // Ends the restricted run; run then still calls onFinished when a
                            // listener is set.
                            return;
                        } else {
                            // Give specific actions the page and button they are on
                            if (action instanceof ChangeButtonVisualsAction) {
                                ((ChangeButtonVisualsAction) action).setButtonIndex(buttonOriginLocation);
                                ((ChangeButtonVisualsAction) action).setPageName(pageId);
                            }

                            if (action instanceof PluginVisualsChangeAction) {
                                ((PluginVisualsChangeAction) action).setButtonIndex(buttonOriginLocation);
                                ((PluginVisualsChangeAction) action).setPageName(pageId);
                            }

                            // Context is injected only for actions that passed the supported check
                            // above.
                            if(action instanceof ChangeGraphicsUpgradeSettingsAction) {
                                ((ChangeGraphicsUpgradeSettingsAction) action).setButtonIndex(buttonOriginLocation);
                                ((ChangeGraphicsUpgradeSettingsAction) action).setPageName(pageId);
                            }

                            if(action instanceof ChangeGuPageSettingsAction) {
                                ((ChangeGuPageSettingsAction) action).setPageName(pageId);
                            }

                            // Fire the action
                            action.doAction();
                        }
                    } else {
                        // Logged so that filtered actions can be told apart from actions skipped
                        // inside an unselected branch.
                        Logger.get().log("Action Flow", "Skipping action (not relevant for updating states): " + action.getTypeString() + " - " + action.getUserDataString());
                    }
                } else {
                    Logger.get().log("Action Flow", "Skipping action: " + action.getTypeString() + " - " + action.getUserDataString());
                }
            }
        }
    }




    private boolean actionIsSupported(BaseAction action) {
        // Compares exact runtime classes with ==, so a subclass of a listed class does not count
        // as supported.
        for(Class<?> supportedClass : supportedActions) {
            if(action.getClass() == supportedClass) {
                return true;
            }
        }
        return false;
    }

    public void runAction(BaseAction action) {

    }


    // This method looks into the ArrayList assuming that there is an if statement until it reaches the
    // matching end-if and it keeps track of any nesting.
    private int getLocationEnd(ArrayList<BaseAction> actions, int i) {
        // Counts ifs opened after the start; each end-if closes one, and the first end-if met at
        // level 0 is the match.
        int virtualLevel = 0;

        for(int x = i; x < actions.size(); x++) {
            BaseAction action = actions.get(x);

            // Example: If at 0, If at 2, EndIf at 4, EndIf at 6; searching from 1 raises the level
            // at 2, lowers it at 4, and returns 6.
            if(action instanceof LogicEndIfAction || action instanceof EndIfFileAction) {
                if(virtualLevel == 0) {
                    return x;
                } else {
                    virtualLevel--;
                }
            } else if(action instanceof LogicIfAction) {
                virtualLevel++;
            } else if(action instanceof IfFileAction) {
                virtualLevel++;
            }
        }

        // -1 means the block is never closed; callers then treat the rest of the list as the
        // block.
        return -1;
    }

    private int getLocationElse(ArrayList<BaseAction> actionList, int i) {
        int virtualLevel = 0;

        // The scan reads the actions field; the actionList argument is not used.
        for(int x = i; x < actions.size(); x++) {
            BaseAction action = actions.get(x);

            if(action instanceof LogicEndIfAction || action instanceof EndIfFileAction) {
                // An end-if at level 0 drops the level below zero, meaning the current block ended
                // without an else.
                virtualLevel--;
                if(virtualLevel < 0) {
                    return -1;
                }
            } else if(action instanceof LogicIfAction) {
                virtualLevel++;
            } else if(action instanceof IfFileAction) {
                virtualLevel++;
            } else if(action instanceof LogicElseAction) {
                // Elses of nested ifs are passed over because they occur at a level above 0.
                if(virtualLevel == 0) {
                    return x;
                }
            }
        }

        return -1;
    }

    /**
     * Called by run on the thread that finishes the flow, unless that thread handed the rest to a
     * continuation.
     */
    public interface FlowExecutionListener {
        void onFinished();
    }

    // Stack-based variant of the flow evaluation; not called anywhere
    private void runOldFlow() {
        // Each open if pushes a record of its result, whether the else was reached, and whether
        // its enclosing block was running; the top record decides whether the current action runs.
        Stack<IfStateObject> stateIfs = new Stack<IfStateObject>();
        int executionLevel = 0;

        int repeatLevel = 0;
        ArrayList<RepeatObject> repeatValues = new ArrayList<RepeatObject>();


        Logger.get().log("Action Flow", "Starting executing a action flow");
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);

            if (action instanceof LogicIfAction) {
                executionLevel++;
                // Before the push the stack holds one record per enclosing if, so executionLevel
                // minus 2 is the index of the directly enclosing if.
                int testLevel = executionLevel - 2;

                // Default state of whether to run the next block: allow to run
                boolean parentState = true;

                if (testLevel > -1 && stateIfs.get(testLevel) != null) {
                    IfStateObject test = stateIfs.get(testLevel);
                    // The enclosing if is running when it is true and before its else, or false
                    // and past its else.
                    parentState = (test.isTrue && test.isBeforeElse) || ((!test.isTrue) && (!test.isBeforeElse));
                }


                // The record is pushed only when a button location is known.
                if (buttonOriginLocation != null) {

                    boolean evaluateResult = StateUtils.checkIfStatement((LogicIfAction) action, buttonOriginLocation, pageId, buttonDefaultState);
                    if (evaluateResult) {
                        stateIfs.push(new IfStateObject(true, true, parentState));
                    } else {
                        stateIfs.push(new IfStateObject(false, true, parentState));
                    }
                }
            } else if (action instanceof IfFileAction) {
                executionLevel++;
                int testLevel = executionLevel - 2;

                // Default state of whether to run the next block: allow to run
                boolean parentState = true;

                if (testLevel > -1 && stateIfs.get(testLevel) != null) {
                    IfStateObject test = stateIfs.get(testLevel);
                    parentState = (test.isTrue && test.isBeforeElse) || ((!test.isTrue) && (!test.isBeforeElse));
                }

                boolean evaluateResult = ((IfFileAction) action).evaluate();

                stateIfs.push(new IfStateObject(evaluateResult, true, parentState));
            } else if (action instanceof LogicElseAction) {
                // Marks the innermost if as having passed its else, flipping which side runs.
                stateIfs.peek().isBeforeElse = false;
            } else if (action instanceof LogicEndIfAction) {
                executionLevel--;
                // Popping at the end-if restores the enclosing if's record as the one that
                // decides.
                stateIfs.pop();
            } else if (action instanceof EndIfFileAction) {
                executionLevel--;
                stateIfs.pop();
            }
            // Perform action


            boolean runAction = true;
            if (stateIfs.size() > 0) {
                IfStateObject test = stateIfs.peek();
                // Example: a false if before its else gives false && ... or (true && false), so
                // runAction is false; after its else the second term holds when parentState is
                // true.
                runAction = (test.isTrue && test.isBeforeElse && test.parentState) || ((!test.isTrue) && (!test.isBeforeElse) && test.parentState);
            }



            if (runAction) {
                Logger.get().log("Action Flow", " - Doing action: " + action.toDetailedString());
                if (action instanceof GoToPageAction) {
                    Communication.requestNewPageClient((GoToPageAction) action);
                } else if (action instanceof LogicRepeatAmountAction) {
                    repeatLevel++;

                    RepeatObject repeater = new RepeatObject();
                    repeater.setAmount(((LogicRepeatAmountAction) action).getAmount());
                    repeater.setStartIndex(i);

                    repeatValues.add(repeater);
                } else if (action instanceof LogicRepeatAmountEndAction) {
                    // Unlike runNewFlow, no skip list is cleared here; the stack-based check alone
                    // decides which loop-body actions run.
                    if (!repeatValues.get(repeatValues.size() - 1).doNext()) {
                        repeatValues.remove(repeatValues.size() - 1);
                        repeatLevel--;
                    } else {
                        // The loop's i++ moves from the repeat's index to the first body step.
                        i = repeatValues.get(repeatValues.size() - 1).getStartIndex();
                    }
                } else if (action instanceof LogicSetButtonState) {
                    StateStore.getInstance().setBoolState(pageId, buttonOriginLocation, ((LogicSetButtonState) action).isValueSet());
                } else if (action instanceof ExecuteFlowTemplateAction) {
                    ((ExecuteFlowTemplateAction) action).doAction(buttonOriginLocation, buttonDefaultState);
                } else if (action instanceof LogicToggleStateButtonAction) {
                    StateStore.getInstance().toggleBoolState(pageId, buttonOriginLocation);
                } else if (action instanceof LogicSetOtherButtonState) {
                    GridLocation buttonLoc = PageManager.get().findLocationById(pageId, (((LogicSetOtherButtonState) action).getButtonId()));

                    if (buttonLoc != null) {
                        StateStore.getInstance().setBoolState(pageId, buttonLoc, ((LogicSetOtherButtonState) action).isValueSet());
                    }
                } else if(action instanceof LogicStopButtonExecution) {
                    Logger.get().log("Action Flow", "Stopping executing all actions in this button press");
                    // Stops the loop and skips all remaining actions.
                    return;
                } else {
                    // Give specific actions the page and button they are on
                    if (action instanceof ChangeButtonVisualsAction) {
                        ((ChangeButtonVisualsAction) action).setButtonIndex(buttonOriginLocation);
                        ((ChangeButtonVisualsAction) action).setPageName(pageId);
                    }

                    // This variant injects context only into the two visual-change action types
                    // before firing.
                    if (action instanceof PluginVisualsChangeAction) {
                        ((PluginVisualsChangeAction) action).setButtonIndex(buttonOriginLocation);
                        ((PluginVisualsChangeAction) action).setPageName(pageId);
                    }

                    // Fire the action
                    action.doAction();
                }
            } else {
                Logger.get().log("Action Flow", "Skipping action: " + action.getTypeString() + " - " + action.getUserDataString());
            }
        }
    }
}
