/*
 * Builds the searchable list of action and event entries that one editor list type may offer,
 * together with the category ids those entries belong to. getFilteredCategoryActionsList walks a
 * long fixed sequence of hand-coded entries. Each entry is gated by shouldShow on the list type,
 * sometimes by the operating system, and by a case-insensitive substring match of the search key
 * against the entry label or its category label. A kept entry is appended as an ActionInfo, and
 * its category id is recorded once through addCat. After that, the method appends SDK-supplied
 * entries and, by reflection, every class in ActionFactory.actions whose IS_ALLOWED_IN set holds
 * the list type, and it sorts only the global-event-triggering list.
 * getCategoriesAvailableForControlType separately returns the category headings for a type; all
 * state lives in locals, so calls share nothing.
 */
package app.core.api.actions;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.http.stages.AddHttpGetActionStage;
import app.categories.http.stages.AddHttpPostActionStage;
import app.categories.http.stages.AddHttpPutActionStage;
import app.categories.input.actions.WriteTextAction;
import app.categories.input.stages.AddHoldKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionV2Stage;
import app.categories.input.stages.AddMouseClickActionStage;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicSetButtonState;
import app.categories.logic.actions.LogicSetOtherButtonState;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.logic.actions.LogicToggleStateButtonAction;
import app.categories.logic.actions.TimerAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.AddPlayAudioActionStage;
import app.categories.media.actions.IncVolumeWindowsAudioSourceAction;
import app.categories.media.actions.SpotifyNextAction;
import app.categories.media.actions.SpotifyPlayPauseAction;
import app.categories.media.actions.SpotifyPreviousAction;
import app.categories.media.actions.SpotifyStopAction;
import app.categories.media.actions.SpotifyVolumeDownAction;
import app.categories.media.actions.SpotifyVolumeMuteAction;
import app.categories.media.actions.SpotifyVolumeUpAction;
import app.categories.media.actions.StopAudioAction;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.OpenUrlAction;
import app.categories.run.AddOpenFolderActionStage;
import app.categories.run.AddRunPowershellScriptStage;
import app.categories.run.OpenFileAction;
import app.categories.run.StartApplicationAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.categories.utility.actions.CopyFileToClipboardAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.visuals.AddChangeButtonVisualsStage;
import app.categories.visuals.CommentAction;
import app.core.api.CategoryActionListData;
import app.core.objects.CategoryVisibilityState;
import app.core.states.States;
import app.frames.AddTextToSpeechStage;
import app.frames.Messages;
import app.integrations.hue.actions.HueChangeBrightnessAction;
import app.integrations.hue.actions.HueChangeColorTemperatureAction;
import app.integrations.hue.actions.HueLightOnOffAction;
import app.integrations.hue.actions.HueLightSetColorAction;
import app.integrations.hue.actions.HueSetAlertAction;
import app.integrations.hue.actions.HueSetColorTemperatureAction;
import app.integrations.hue.actions.HueSetEffectAction;
import app.integrations.hue.actions.HueSetSceneAction;
import app.integrations.obs.stages.AddObsCpuEventStage;
import app.integrations.obs.v2.actions.ObsDecreaseVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsIncreaseVolumeAction;
import app.integrations.obs.v2.actions.ObsRecordingAction;
import app.integrations.obs.v2.actions.ObsReplayBufferAction;
import app.integrations.obs.v2.actions.ObsSceneSelectionAction;
import app.integrations.obs.v2.actions.ObsSetPreviewSceneAction;
import app.integrations.obs.v2.actions.ObsSetProfileAction;
import app.integrations.obs.v2.actions.ObsSetSceneCollectionAction;
import app.integrations.obs.v2.actions.ObsSetSceneFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetSourceFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetTransitionAction;
import app.integrations.obs.v2.actions.ObsSetVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsSourceVisibilityAction;
import app.integrations.obs.v2.actions.ObsStartStreamingAction;
import app.integrations.obs.v2.actions.ObsStudioModeAction;
import app.integrations.obs.v2.actions.ObsTakeSourceScreenshotToFileAction;
import app.integrations.obs.v2.actions.ObsToggleMuteVolumeAction;
import app.integrations.obs.v2.actions.ObsTransitionToProgramAction;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.slobs.AddSlobsSourceVisibilityEventStage;
import app.integrations.slobs.v2.actions.SlobsExecuteStudioModeTransition;
import app.integrations.slobs.v2.actions.SlobsRecordingAction;
import app.integrations.slobs.v2.actions.SlobsReplayBufferAction;
import app.integrations.slobs.v2.actions.SlobsSceneSelectionAction;
import app.integrations.slobs.v2.actions.SlobsSetStreamingAction;
import app.integrations.slobs.v2.actions.SlobsSetStudioModeAction;
import app.integrations.slobs.v2.actions.SlobsSourceToggleAction;
import app.integrations.slobs.v2.actions.SlobsToggleMuteVolumeAction;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.integrations.twitch.actions.TwitchChatSubscribersOn;
import app.integrations.twitch.actions.TwitchClearChatAction;
import app.integrations.twitch.actions.TwitchCreateClipAction;
import app.integrations.twitch.actions.TwitchEmoteOnlyModeOn;
import app.integrations.twitch.actions.TwitchFollowersOnlyModeOn;
import app.integrations.twitch.actions.TwitchSendChatMessageAction;
import app.integrations.twitch.actions.TwitchSetStreamGameNameAction;
import app.integrations.twitch.actions.TwitchSetStreamStatusAction;
import app.integrations.twitch.actions.TwitchSlowChatOn;
import app.integrations.twitch.actions.TwitchStartAdertisementAction;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewSubscriberEvent;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnTwitchHostEvent;
import app.integrations.twitch.events.OnTwitchRaidEvent;
import app.integrations.twitch.stages.AddTwitchSetMarkerStage;
import app.integrations.twitter.AddTwitterTweetStage;
import app.integrations.twitter.TwitterSetProfileNameAction;
import app.integrations.xsplit.actions.XSplitRecordingAction;
import app.integrations.xsplit.actions.XSplitSceneSelectionAction;
import app.integrations.xsplit.actions.XSplitSourceToggleAction;
import app.integrations.xsplit.actions.XSplitStreamingAction;
import app.integrations.xsplit.actions.XSplitToggleMuteMicAction;
import app.integrations.xsplit.actions.XSplitToggleMuteVolumeAction;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.os.macos.AddAppleSpecialActionStage;
import app.os.windows.WinLockComputerAction;
import app.os.windows.WinShutdownAction;
import app.sdk.PluginVisualsChangeAction;
import app.sdk.Sdk;
import app.utils.OSUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Every member is static. The seven int constants are the list-type codes: callers pass one as
 * forType, and each entry names the codes it may appear under.
 */
public class ActionManager {
    /**
     * Button-press list. Every hand-coded entry in getFilteredCategoryActionsList names this code,
     * and so do the SDK action and event loads, so this list receives the widest set of entries.
     */
    public final static int ACTION_LIST_FOR_BUTTON_ON_PRESS = 0;
    /**
     * Every hand-coded entry and the same two SDK loads also name this code. Its list can
     * therefore differ from the button-press list only through the IS_ALLOWED_IN sets of the
     * reflectively found classes.
     */
    public final static int ACTION_LIST_FOR_BUTTON_EVENTS = 1;
    /**
     * On-hold list. Only entries that name this code explicitly appear here, plus SDK actions
     * loaded with the on-hold flag set to true. None of the event entries name it.
     */
    public final static int ACTION_LIST_FOR_BUTTON_ONHOLD = 2;
    /**
     * Event-triggering list. It gathers the entries built with the event flag, and it is the only
     * list type whose result is sorted by category name and then entry name before it is returned.
     */
    public final static int ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING = 3;
    /**
     * Flow list. Every hand-coded entry that names this code also names
     * ACTION_LIST_FOR_GLOBAL_EVENTS, so the two lists receive the same hand-coded and SDK entries
     * and can differ only through IS_ALLOWED_IN.
     */
    public final static int ACTION_LIST_FOR_FLOWS = 4;
    /**
     * Distinct from ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING (3). This code receives ordinary
     * actions, while code 3 receives events, so shouldShow checks with one never admit entries
     * meant for the other.
     */
    public final static int ACTION_LIST_FOR_GLOBAL_EVENTS = 5;
    /**
     * No hand-coded entry names this code. Its list holds only SDK connectors and reflectively
     * found classes that allow it, and getCategoriesAvailableForControlType gives it a short
     * category list of its own.
     */
    public final static int ACTION_LIST_FOR_RANGE_CONNECTORS = 6;

    /**
     * Returns the entries and category ids for forType, filtered by searchKey. searchKey must not
     * be null, because trim is called on it first. A forType that none of the constants match gets
     * only reflective entries whose IS_ALLOWED_IN contains that value, and the result is not
     * sorted.
     */
    public static CategoryActionListData getFilteredCategoryActionsList(final int forType,
            String searchKey) {

        // The emptiness test uses the trimmed key, so a key of only spaces counts as not searching
        // and every allowed entry is kept. The key itself stays untrimmed, so a key of "vol "
        // matches only labels that contain "vol " with its trailing space.
        boolean isSearching = searchKey.trim().length() > 0;
        // The key is lowercased once, here. Every later test lowercases only the label side before
        // calling contains, so the match is case-insensitive. addActionToCategoryIfAllowed depends
        // on receiving this already-lowercased key.
        searchKey = searchKey.toLowerCase();

        // Entries are collected in insertion order: hand-coded entries first, then SDK entries,
        // then reflective ones. That order is what the caller receives unless the event-triggering
        // sort below reorders it.
        ArrayList<ActionInfo> actions = new ArrayList<ActionInfo>();
        // Holds category ids in first-seen order, each at most once. Every path that adds an entry
        // records the entry's category here first, so a category appears only if at least one of
        // its entries passed the filters.
        ArrayList<Integer> categoriesToShow = new ArrayList<Integer>();

        // On Windows, three run entries share StartApplicationAction and differ only in the
        // argument array, holding 1, 2 or 3. On any other operating system, two entries use 11 and
        // 12 instead.
        if (OSUtils.isWindowsOs()) {
            // Admits the two button lists, flows and global events. For code 3, 2 or 6, shouldShow
            // returns false and the entry is skipped whatever the search key holds.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                // Passes when not searching, or when the lowercased key occurs in the entry label
                // or in the run category label. For example, with key "app", a label containing
                // "App" matches after lowercasing, whatever the category label says.
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_start_application")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.run").toLowerCase()
                                        .contains(searchKey)))) {
                    // The category is recorded before the entry is added. Once the entry is in the
                    // list, its category id 1 is therefore present too, and addCat ignores the id
                    // if an earlier entry already recorded it.
                    addCat(categoriesToShow, 1);
                    ActionInfo actionRunApplication = new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_start_application"),
                            1, StartApplicationAction.class);
                    // The argument array is attached after construction. It is the only thing that
                    // separates this entry from the other two StartApplicationAction entries in
                    // this branch.
                    actionRunApplication.setArguments(new Object[] { 1 });
                    actions.add(actionRunApplication);
                }
            }

            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_FLOWS,
                    ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                // The label key differs from the application entry, but the category label tested
                // is the same run label. A key that matches only the category therefore brings in
                // all three run entries together.
                if (!isSearching
                        || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_start_batch")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.run").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 1);
                    ActionInfo actionRunBatch = new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_start_batch"),
                            1, StartApplicationAction.class);
                    // Argument 2 is what distinguishes this StartApplicationAction entry from the
                    // ones holding 1 and 3.
                    actionRunBatch.setArguments(
                            new Object[] { 2 });
                    actions.add(actionRunBatch);
                }
            }

            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                // Third Windows run entry. Its gate and category test are the same as for the
                // other two; only the label key and the argument differ.
                if (!isSearching
                        || (isSearching
                                && (Messages.getString("TouchObjectFrame.MenuItem_start_link")
                                        .toLowerCase().contains(searchKey)
                                        || Messages.getString("ActionCat.run").toLowerCase()
                                                .contains(searchKey)))) {
                    addCat(categoriesToShow, 1);
                    ActionInfo actionRunShortcut = new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_start_link"),
                            1, StartApplicationAction.class);
                    // Argument 3 completes the Windows set of 1, 2 and 3. The non-Windows branch
                    // never produces these values.
                    actionRunShortcut.setArguments(new Object[] { 3 });
                    actions.add(actionRunShortcut);
                }
            }
        } else {
            // This branch runs on macOS and on any other non-Windows system alike. It offers an
            // application entry and a shell entry, and nothing corresponding to the Windows batch
            // or link entries.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_start_application")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.run").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 1);
                    ActionInfo actionRunApplication = new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_start_application"),
                            1, StartApplicationAction.class);
                    // Argument 11 takes the place of the Windows value 1 for the same label key.
                    actionRunApplication.setArguments(
                            new Object[] { 11 });
                    actions.add(actionRunApplication);
                }
            }

            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                // Same gate and run-category search rule as the entry above. The only differences
                // are the start_sh label key and argument 12.
                if (!isSearching || (isSearching
                        && (Messages.getString("TouchObjectFrame.MenuItem_start_sh").toLowerCase()
                                .contains(searchKey)
                                || Messages.getString("ActionCat.run").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 1);
                    ActionInfo actionRunSH = new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_start_sh"),
                            1, StartApplicationAction.class);
                    // Argument 12 belongs only to this non-Windows shell entry.
                    actionRunSH.setArguments(new Object[] { 12 });
                    actions.add(actionRunSH);
                }
            }
        }

        // Same filtering as the inlined blocks, done by the helper: it receives the display label,
        // the category id 1 with its run label, the lowercased key and the allowed codes. The
        // trailing four codes form the same list set the inlined run entries use.
        addActionToCategoryIfAllowed(actions,
                Messages.getString("TouchObjectFrame.MenuItem_open_file"), OpenFileAction.class,
                1, Messages.getString("ActionCat.run"), searchKey,
                categoriesToShow, forType, ACTION_LIST_FOR_BUTTON_ON_PRESS,
                ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS,
                ACTION_LIST_FOR_GLOBAL_EVENTS);

        // Open-folder entry through the helper, offered on every operating system.
        // AddOpenFolderActionStage is stored as the entry's class, just as action classes are
        // stored for other entries.
        addActionToCategoryIfAllowed(actions,
                Messages.getString("TouchObjectFrame.MenuItem_open_folder"),
                AddOpenFolderActionStage.class, 1,
                Messages.getString("ActionCat.run"), searchKey, categoriesToShow, forType,
                ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);

        // The PowerShell script entry exists only in Windows results, so on other systems a search
        // for its label finds nothing.
        if (OSUtils.isWindowsOs()) {
            addActionToCategoryIfAllowed(actions,
                    Messages.getString("TouchObjectFrame.MenuItem_run_powershell_script"),
                    AddRunPowershellScriptStage.class, 1,
                    Messages.getString("ActionCat.run"), searchKey, categoriesToShow, forType,
                    ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);
        }

        // First entry of category 2. The helper records id 2 only when this entry or the URL entry
        // below passes the filters.
        addActionToCategoryIfAllowed(actions,
                Messages.getString("TouchObjectFrame.MenuItem_go_to_page"), GoToPageAction.class,
                2, Messages.getString("ActionCat.nav"),
                searchKey, categoriesToShow, forType, ACTION_LIST_FOR_BUTTON_ON_PRESS,
                ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);

        // Same navigation category and list set as the page entry. A key that matches the
        // navigation label admits both.
        addActionToCategoryIfAllowed(actions,
                Messages.getString("TouchObjectFrame.MenuItem_open_url"), OpenUrlAction.class,
                2, Messages.getString("ActionCat.nav"),
                searchKey, categoriesToShow, forType, ACTION_LIST_FOR_BUTTON_ON_PRESS,
                ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);

        // Text typing in input category 3 is offered on every operating system.
        addActionToCategoryIfAllowed(actions,
                Messages.getString("TouchObjectFrame.MenuItem_type_text"), WriteTextAction.class,
                3, Messages.getString("ActionCat.input"),
                searchKey, categoriesToShow, forType, ACTION_LIST_FOR_BUTTON_ON_PRESS,
                ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);

        // On macOS the key-press entry also admits the on-hold list. On other systems the call
        // below leaves that code out, and on Windows the V2 entry takes the on-hold role instead.
        if (OSUtils.isMacOs()) {
            addActionToCategoryIfAllowed(actions,
                    Messages.getString("TouchObjectFrame.MenuItem_key_press"), AddKeyPressActionStage.class,
                    3, Messages.getString("ActionCat.input"),
                    searchKey, categoriesToShow, forType, ACTION_LIST_FOR_BUTTON_ON_PRESS,
                    ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS,
                    ACTION_LIST_FOR_BUTTON_ONHOLD);
        } else {
            // Non-macOS key press. Without the on-hold code, on Linux-like systems no key-press
            // entry of this class reaches the on-hold list.
            addActionToCategoryIfAllowed(actions,
                    Messages.getString("TouchObjectFrame.MenuItem_key_press"), AddKeyPressActionStage.class,
                    3, Messages.getString("ActionCat.input"),
                    searchKey, categoriesToShow, forType, ACTION_LIST_FOR_BUTTON_ON_PRESS,
                    ACTION_LIST_FOR_BUTTON_EVENTS, ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);
        }

        // Windows-only V2 key press. It is the input entry that admits the on-hold list on
        // Windows.
        if (OSUtils.isWindowsOs()) {
            addActionToCategoryIfAllowed(actions,
                    Messages.getString("TouchObjectFrame.MenuItem_key_press_v2"),
                    AddKeyPressActionV2Stage.class, 3,
                    Messages.getString("ActionCat.input"), searchKey, categoriesToShow, forType,
                    ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS,
                    ACTION_LIST_FOR_BUTTON_ONHOLD);

            // Hold-key entry. It does not name the on-hold code, so it appears only in the press,
            // button-event, flow and global-event lists.
            addActionToCategoryIfAllowed(actions,
                    Messages.getString("TouchObjectFrame.MenuItem_hold_key_press"),
                    AddHoldKeyPressActionStage.class, 3,
                    Messages.getString("ActionCat.input"), searchKey, categoriesToShow, forType,
                    ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);
        }

        // Mouse click is offered on all systems, in input category 3, with the standard four list
        // codes.
        addActionToCategoryIfAllowed(actions,
                Messages.getString("TouchObjectFrame.MenuItem_mouse_click"),
                AddMouseClickActionStage.class,
                3,
                Messages.getString("ActionCat.input"), searchKey, categoriesToShow, forType,
                ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS);

        // The lock and shutdown entries exist only on Windows. Utility category 5 can still appear
        // elsewhere, because the clipboard entries below use the same id without an OS check.
        if (OSUtils.isWindowsOs()) {
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching || (isSearching
                        && (Messages.getString("TouchObjectFrame.MenuItem_windows_lock")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.utility").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 5);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_windows_lock"),
                            5, WinLockComputerAction.class));
                }
            }

            // Shutdown is gated and matched like lock. A key that matches the utility category
            // label admits both, plus the two clipboard entries.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching || (isSearching
                        && (Messages.getString("TouchObjectFrame.MenuItem_windows_shutdown")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.utility").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 5);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_windows_shutdown"),
                            5, WinShutdownAction.class));
                }
            }
        }

        // Image-to-clipboard carries no OS check. On macOS this is the first entry that can record
        // category 5.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_image_to_clipboard")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.utility").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 5);
                actions.add(
                        new ActionInfo(
                                Messages.getString("TouchObjectFrame.MenuItem_image_to_clipboard"),
                                5, CopyImageToClipboardAction.class));
            }
        }

        // File-to-clipboard, the last utility entry, matched against the same utility label as the
        // three above.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_file_to_clipboard")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.utility").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 5);
                actions.add(
                        new ActionInfo(
                                Messages.getString("TouchObjectFrame.MenuItem_file_to_clipboard"),
                                5, CopyFileToClipboardAction.class));
            }
        }

        // Timer entry in logic category 12. Several entries further down share this id, and addCat
        // keeps it listed once.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_timer").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.logic").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 12);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_timer"),
                        12, TimerAction.class));
            }
        }

        // LogicIfAction in category 12, standard four list codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_logic_if").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.logic").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 12);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_if"),
                        12, LogicIfAction.class));
            }
        }

        // IfFileAction sits in logic category 12, not file category 16. A key that matches only
        // the file category label therefore does not bring it in; the logic label or its own label
        // must match.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_logic_file_if").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.logic").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 12);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_file_if"),
                        12, IfFileAction.class));
            }
        }

        // LogicElseAction in category 12, gated and matched like the if entry above.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_logic_else").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.logic").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 12);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_logic_else"),
                        12, LogicElseAction.class));
            }
        }

        // First states entry, category 17. Its search fallback is the states label, not the logic
        // label, even though the class lives in a logic package.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_set_button_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                actions.add(
                        new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_set_button_state"),
                                17, LogicSetButtonState.class));
            }
        }

        // Toggle-state entry in category 17, same gate as the set-state entry above.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_toggle_button_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_toggle_button_state"),
                        17, LogicToggleStateButtonAction.class));
            }
        }

        // LogicSetOtherButtonState in category 17, with the standard four list codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_set_other_button_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_set_other_button_state"),
                        17, LogicSetOtherButtonState.class));
            }
        }

        // LogicSetCustomStateAction in states category 17, offered to the press, button-event,
        // flow and global-event lists.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_set_custom_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_set_custom_state"),
                        17, LogicSetCustomStateAction.class));
            }
        }

        // Increment entry. Its category and search rule match the set-custom-state entry.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_increment_custom_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_increment_custom_state"),
                        17, LogicIncrementCustomState.class));
            }
        }

        // Randomize entry. It closes this run of category 17 action entries.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_randomize_custom_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_randomize_custom_state"),
                        17, LogicRandomizeCustomState.class));
            }
        }

        // Back to logic category 12 after the states entries. The category list keeps 12 at the
        // position where the timer first added it, so this interleaving does not change the
        // category order.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_stop_executing_actions").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.logic").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 12);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_stop_executing_actions"),
                        12, LogicStopButtonExecution.class));
            }
        }

        // ExecuteFlowTemplateAction in logic, admitted for flows as well as the button and
        // global-event lists.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_execute_flow")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.logic").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 12);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_execute_flow"),
                        12, ExecuteFlowTemplateAction.class));
            }
        }

        // LogicRepeatAmountAction in logic category 12, same four-code gate.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_repeat_actions_by_amount").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.logic").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 12);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_repeat_actions_by_amount"),
                        12, LogicRepeatAmountAction.class));
            }
        }

        // Only the two button lists admit this event. It is missing from the event-triggering
        // list, flows and global events.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_on_button_state_change").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                // The trailing true fills the same constructor slot that the reflective loop fills
                // with the kIsEvent value, so this entry is built as an event.
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_on_button_state_change"),
                        17, OnButtonChangeEvent.class, true));
            }
        }

        // AutoUpdaterEvent is an event entry in logic category 12, restricted to the two button
        // lists like the button-state-change event.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_auto_text_updater").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.logic").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 12);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_auto_text_updater"),
                        12, AutoUpdaterEvent.class, true));
            }
        }

        // Custom-state event for the button lists and the event-triggering list. It shares
        // OnStateAwarenessChangedEvent with several later entries, and its string argument is what
        // tells them apart.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_on_custom_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                ActionInfo onCustomState = new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_on_custom_state"),
                        17,
                        OnStateAwarenessChangedEvent.class, true);
                // The string "-1" is stored as this entry's argument. The plugin-state entry below
                // reuses the same class with "-2".
                onCustomState.setArguments(
                        new Object[] { "-1" });
                actions.add(onCustomState);
            }
        }

        // Plugin-state event, gated exactly like the custom-state event above. The two differ only
        // in label key and argument.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_on_plugin_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.states").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 17);
                ActionInfo onPluginState = new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_on_plugin_state"),
                        17,
                        OnStateAwarenessChangedEvent.class, true);
                // The argument is "-2", a string rather than an int, matching the type used for
                // "-1" above.
                onPluginState.setArguments(
                        new Object[] { "-2" });
                actions.add(onPluginState);
            }
        }

        // Change-visuals entry through the helper, with the on-hold code included. Helper entries
        // use the three-argument ActionInfo constructor, so they never carry the event flag or
        // arguments.
        addActionToCategoryIfAllowed(actions,
                Messages.getString("TouchObjectFrame.MenuItem_Change_button_visuals"),
                AddChangeButtonVisualsStage.class, 13,
                Messages.getString("ActionCat.visuals"), searchKey, categoriesToShow, forType,
                ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD);

        // PluginVisualsChangeAction in visuals category 13. Unlike the helper-built visuals entry
        // above, it is not admitted to the on-hold list.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_Change_button_visuals_by_plugin_state")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.visuals").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 13);
                actions.add(new ActionInfo(Messages
                        .getString("TouchObjectFrame.MenuItem_Change_button_visuals_by_plugin_state"),
                        13, PluginVisualsChangeAction.class));
            }
        }

        // CommentAction also sits in visuals category 13, so a key that matches the visuals label
        // shows it alongside the two visual-change entries.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_Comment_item").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.visuals").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 13);
                actions.add(
                        new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_Comment_item"),
                                13, CommentAction.class));
            }
        }

        // Play-audio entry in media category 4, offered on every operating system.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_play_audio")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.media").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 4);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_play_audio"),
                        4, AddPlayAudioActionStage.class));
            }
        }

        // StopAudioAction, also in category 4, same four-code gate.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_stop_audio")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.media").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 4);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_stop_audio"),
                        4, StopAudioAction.class));
            }
        }

        // On macOS, text-to-speech and the apple-functions entry are added to media category 4.
        // Every other system gets the volume and playback entries of the else branch instead.
        if (OSUtils.isMacOs()) {
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_text_to_speech")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.media").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_text_to_speech"),
                            4, AddTextToSpeechStage.class));
                }
            }

            // AddAppleSpecialActionStage is filed under media and matched against the media label,
            // like the entry above.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_apple_functions")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.media").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_apple_functions"),
                            4,
                            AddAppleSpecialActionStage.class));
                }
            }
        } else {
            // This branch runs on Windows and on any other non-macOS system. Its first entry also
            // admits the on-hold list.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
                // This label comes from an Action.* message key rather than a TouchObjectFrame.*
                // key. The search still compares the lowercased label and the media label the same
                // way.
                if (!isSearching
                        || (isSearching
                                && (Messages
                                        .getString("Action.media_inc_volume_windows_audio_source")
                                        .toLowerCase().contains(searchKey)
                                        || Messages.getString("ActionCat.media").toLowerCase()
                                                .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(
                            Messages.getString("Action.media_inc_volume_windows_audio_source"),
                            4,
                            IncVolumeWindowsAudioSourceAction.class));
                }
            }
            // Play/pause entry. Like the stop, next and previous entries below, it leaves out the
            // on-hold code.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages.getString("Action.media_play_pause").toLowerCase()
                                .contains(searchKey)
                                || Messages.getString("ActionCat.media").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(
                            new ActionInfo(Messages.getString("Action.media_play_pause"),
                                    4,
                                    SpotifyPlayPauseAction.class));
                }
            }
            // SpotifyStopAction in media category 4, with the standard four list codes.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching || (isSearching && (Messages.getString("Action.media_stop")
                        .toLowerCase().contains(searchKey)
                        || Messages.getString("ActionCat.media").toLowerCase()
                                .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(Messages.getString("Action.media_stop"),
                            4, SpotifyStopAction.class));
                }
            }
            // SpotifyNextAction, with the same gate and search rule as stop.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching || (isSearching && (Messages.getString("Action.media_next")
                        .toLowerCase().contains(searchKey)
                        || Messages.getString("ActionCat.media").toLowerCase()
                                .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(Messages.getString("Action.media_next"),
                            4, SpotifyNextAction.class));
                }
            }
            // SpotifyPreviousAction ends the non-repeating playback entries of this branch.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching || (isSearching && (Messages.getString("Action.media_previous")
                        .toLowerCase().contains(searchKey)
                        || Messages.getString("ActionCat.media").toLowerCase()
                                .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(Messages.getString("Action.media_previous"),
                            4,
                            SpotifyPreviousAction.class));
                }
            }
            // Volume-up admits the on-hold list along with the standard four codes.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
                if (!isSearching || (isSearching && (Messages.getString("Action.media_volume_up")
                        .toLowerCase().contains(searchKey)
                        || Messages.getString("ActionCat.media").toLowerCase()
                                .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(Messages.getString("Action.media_volume_up"),
                            4, SpotifyVolumeUpAction.class));
                }
            }
            // Volume-down also admits the on-hold list, matching volume-up.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
                if (!isSearching || (isSearching && (Messages.getString("Action.media_volume_down")
                        .toLowerCase().contains(searchKey)
                        || Messages.getString("ActionCat.media").toLowerCase()
                                .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(Messages.getString("Action.media_volume_down"),
                            4,
                            SpotifyVolumeDownAction.class));
                }
            }
            // Mute leaves the on-hold code out, unlike volume up and down.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching || (isSearching && (Messages.getString("Action.media_volume_mute")
                        .toLowerCase().contains(searchKey)
                        || Messages.getString("ActionCat.media").toLowerCase()
                                .contains(searchKey)))) {
                    addCat(categoriesToShow, 4);
                    actions.add(new ActionInfo(Messages.getString("Action.media_volume_mute"),
                            4,
                            SpotifyVolumeMuteAction.class));
                }
            }
        }

        // First entry of category 6. The entries that follow, up to the screenshot entry, are
        // actions for the press, button-event, flow and global-event lists; some also admit
        // on-hold.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_obs_profile_selection")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_profile_selection"),
                        6, ObsSetProfileAction.class));
            }
        }

        // ObsSetSceneCollectionAction in category 6, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_scene_collection_selection")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_scene_collection_selection"),
                        6, ObsSetSceneCollectionAction.class));
            }
        }

        // ObsSceneSelectionAction in category 6, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_scene_selection").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_scene_selection"),
                        6, ObsSceneSelectionAction.class));
            }
        }

        // Source visibility is the first category 6 entry that also admits the on-hold list.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_source_selection").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_source_selection"),
                        6, ObsSourceVisibilityAction.class));
            }
        }

        // Source-filter visibility also admits the on-hold code.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_set_source_filter").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_set_source_filter"),
                        6, ObsSetSourceFilterVisibility.class));
            }
        }

        // Scene-filter visibility also admits the on-hold code.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_set_scene_filter").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_set_scene_filter"),
                        6, ObsSetSceneFilterVisibility.class));
            }
        }

        // ObsStartStreamingAction uses only the standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_start_streaming").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_start_streaming"),
                        6, ObsStartStreamingAction.class));
            }
        }

        // ObsRecordingAction, standard four codes, not on-hold.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_start_recording").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_start_recording"),
                        6, ObsRecordingAction.class));
            }
        }

        // The toggle-mute entry admits the on-hold list as well.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_toggle_mute_volume").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_toggle_mute_volume"),
                        6, ObsToggleMuteVolumeAction.class));
            }
        }

        // Set-volume leaves out the on-hold code, while the increase and decrease entries below
        // include it.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_obs_set_volume").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_set_volume"),
                        6, ObsSetVolumeSourceAction.class));
            }
        }

        // ObsIncreaseVolumeAction is offered in the on-hold list too.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_increase_volume").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_increase_volume"),
                        6, ObsIncreaseVolumeAction.class));
            }
        }

        // ObsDecreaseVolumeSourceAction is offered in the on-hold list too.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_decrease_volume").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_decrease_volume"),
                        6, ObsDecreaseVolumeSourceAction.class));
            }
        }

        // ObsStudioModeAction in category 6, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_enable_studio_mode"),
                        6, ObsStudioModeAction.class));
            }
        }

        // ObsSetPreviewSceneAction in category 6, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_set_preview_scene").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_set_preview_scene"),
                        6, ObsSetPreviewSceneAction.class));
            }
        }

        // ObsTransitionToProgramAction in category 6, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_transition_to_program")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_transition_to_program"),
                        6, ObsTransitionToProgramAction.class));
            }
        }

        // ObsSetTransitionAction in category 6, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_set_current_transition").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_set_current_transition"),
                        6, ObsSetTransitionAction.class));
            }
        }

        // ObsReplayBufferAction in category 6, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_start_replay_buffer").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_start_replay_buffer"),
                        6, ObsReplayBufferAction.class));
            }
        }

        // ObsTakeSourceScreenshotToFileAction is the last plain category 6 action. The entries
        // after it are events.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_take_screenshot").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(
                        new ActionInfo(
                                Messages.getString("TouchObjectFrame.MenuItem_obs_take_screenshot"),
                                6,
                                ObsTakeSourceScreenshotToFileAction.class));
            }
        }

        // The category 6 events admit the two button lists and the event-triggering list, never
        // flows, global events or on-hold.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_recording_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                ActionInfo onRecordingStateStatus = new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_recording_state"),
                        6, OnStateChangeEvent.class, true);
                // OnStateChangeEvent is shared by three entries, and the identifier string set
                // here is what separates this one from the streaming and scene entries.
                onRecordingStateStatus
                        .setArguments(new Object[] { "STATE_ID_ON_OBS_RECORDING_STATE" });
                actions.add(onRecordingStateStatus);
            }
        }

        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_streaming_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                ActionInfo onStreamingStateStatus = new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_streaming_state"),
                        6, OnStateChangeEvent.class, true);
                // Same event class as above, with the streaming identifier string as its argument.
                onStreamingStateStatus.setArguments(new Object[] { "STATE_ID_ON_OBS_STREAMING_STATE" });
                actions.add(onStreamingStateStatus);
            }
        }

        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_scene_change").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                ActionInfo onSceneChange = new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_change"),
                        6, OnStateChangeEvent.class, true);
                // Third use of OnStateChangeEvent, told apart from the other two only by this
                // identifier string.
                onSceneChange.setArguments(new Object[] { "STATE_ID_ON_OBS_SCENE_CHANGED" });
                actions.add(onSceneChange);
            }
        }

        // OnObsSourceVisibilityEvent is built with the event flag and no arguments.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_scene_item_visibility_change")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString(
                                "TouchObjectFrame.MenuItem_obs_on_scene_item_visibility_change"),
                        6, OnObsSourceVisibilityEvent.class, true));
            }
        }

        // OnObsSceneFilterVisibilityEvent, an event entry with the same three list codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_scenefilter_visibility_change")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_scenefilter_visibility_change"),
                        6, OnObsSceneFilterVisibilityEvent.class,
                        true));
            }
        }

        // OnObsSourceMutedEvent, an event entry in category 6.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_source_muted").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_muted"),
                        6, OnObsSourceMutedEvent.class, true));
            }
        }

        // Only the two button lists admit this entry, though it carries the event flag, so it
        // never reaches the event-triggering list.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_cpu_change_change_text")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_cpu_change_change_text"),
                        6, AddObsCpuEventStage.class, true));
            }
        }

        // OnObsSourceFilterVisibilityEvent, an event entry for the two button lists and the
        // triggering list.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_source_filter_visibility")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_filter_visibility"),
                        6, OnObsSourceFilterVisibilityEvent.class,
                        true));
            }
        }

        // A replay-buffer event that reuses OnStateAwarenessChangedEvent. Here the argument is the
        // id field of States.STATE_OBS_REPLAY_BUFFER_STATES rather than a literal.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_replay_status").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                ActionInfo onReplayStatus = new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_replay_status"),
                        6, OnStateAwarenessChangedEvent.class, true);
                onReplayStatus.setArguments(
                        new Object[] { States.STATE_OBS_REPLAY_BUFFER_STATES.id });
                actions.add(onReplayStatus);
            }
        }

        // Source-to-icon event, restricted to the two button lists like the CPU entry above.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_obs_on_source_to_icon").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.obs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 6);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_obs_on_source_to_icon"),
                        6, OnSourceOutputToIconEvent.class, true));
            }
        }

        // Every category 8 entry sits inside this Windows check, so on other systems id 8 never
        // enters categoriesToShow through hand-coded entries.
        if (OSUtils.isWindowsOs()) {
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_xsplit_scene_selection").toLowerCase()
                                .contains(searchKey)
                                || Messages.getString("ActionCat.xsplit").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 8);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_xsplit_scene_selection"),
                            8, XSplitSceneSelectionAction.class));
                }
            }

            // XSplitSourceToggleAction, standard four codes, Windows only.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_xsplit_source_selection").toLowerCase()
                                .contains(searchKey)
                                || Messages.getString("ActionCat.xsplit").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 8);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_xsplit_source_selection"),
                            8, XSplitSourceToggleAction.class));
                }
            }

            // XSplitRecordingAction, standard four codes, Windows only.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_xsplit_recording_actions")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.xsplit").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 8);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_xsplit_recording_actions"),
                            8, XSplitRecordingAction.class));
                }
            }

            // XSplitStreamingAction, standard four codes, Windows only.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_xsplit_streaming_actions")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.xsplit").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 8);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_xsplit_streaming_actions"),
                            8, XSplitStreamingAction.class));
                }
            }

            // XSplitToggleMuteVolumeAction, standard four codes, Windows only.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_xsplit_toggle_mute_volume")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.xsplit").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 8);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_xsplit_toggle_mute_volume"),
                            8, XSplitToggleMuteVolumeAction.class));
                }
            }

            // XSplitToggleMuteMicAction, the last category 8 action before the two events.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_xsplit_mute_microphone")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.xsplit").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 8);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_xsplit_mute_microphone"),
                            8, XSplitToggleMuteMicAction.class));
                }
            }

            // Recording-state event in category 8, for the two button lists and the triggering
            // list.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_xsplit_on_recording_state")
                                .toLowerCase().contains(searchKey)
                                || Messages.getString("ActionCat.xsplit").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 8);
                    ActionInfo onXsplitRecordingState = new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_recording_state"),
                            8, OnStateAwarenessChangedEvent.class,
                            true);
                    // OnStateAwarenessChangedEvent again, this time selected by the id field of
                    // States.STATE_XSPLIT_RECORDING.
                    onXsplitRecordingState
                            .setArguments(new Object[] { States.STATE_XSPLIT_RECORDING.id });
                    actions.add(onXsplitRecordingState);
                }
            }

            // XSplitOnSceneChangeEvent is the last Windows-only entry and carries the event flag.
            if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                    ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
                if (!isSearching
                        || (isSearching && (Messages
                                .getString("TouchObjectFrame.MenuItem_xsplit_on_scene_change").toLowerCase()
                                .contains(searchKey)
                                || Messages.getString("ActionCat.xsplit").toLowerCase()
                                        .contains(searchKey)))) {
                    addCat(categoriesToShow, 8);
                    actions.add(new ActionInfo(
                            Messages.getString("TouchObjectFrame.MenuItem_xsplit_on_scene_change"),
                            8, XSplitOnSceneChangeEvent.class, true));
                }
            }
        }

        // Category 7 entries carry no OS check and are offered on every system.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_scene_selection").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(
                        new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_scene_selection"),
                                7, SlobsSceneSelectionAction.class));
            }
        }

        // SlobsSourceToggleAction in category 7, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_source_toggle").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(
                        new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_source_toggle"),
                                7, SlobsSourceToggleAction.class));
            }
        }

        // SlobsSetStreamingAction in category 7, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_streaming_start").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(
                        new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_streaming_start"),
                                7, SlobsSetStreamingAction.class));
            }
        }

        // SlobsRecordingAction in category 7, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_recording_start").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(
                        new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_slobs_recording_start"),
                                7, SlobsRecordingAction.class));
            }
        }

        // SlobsReplayBufferAction in category 7, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_replay_buffer_start").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_slobs_replay_buffer_start"),
                        7, SlobsReplayBufferAction.class));
            }
        }

        // SlobsSetStudioModeAction in category 7, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_enable_studio_mode").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_slobs_enable_studio_mode"),
                        7, SlobsSetStudioModeAction.class));
            }
        }

        // SlobsExecuteStudioModeTransition in category 7, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_execute_studio_mode_transition")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(new ActionInfo(
                        Messages.getString(
                                "TouchObjectFrame.MenuItem_slobs_execute_studio_mode_transition"),
                        7, SlobsExecuteStudioModeTransition.class));
            }
        }

        // SlobsToggleMuteVolumeAction is the last category 7 action. The next four entries are
        // events.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_audio_muting").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_slobs_audio_muting"),
                        7, SlobsToggleMuteVolumeAction.class));
            }
        }

        // OnSlobsSceneSelected, an event for the two button lists and the triggering list.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_on_scene_change").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_change"),
                        7, OnSlobsSceneSelected.class, true));
            }
        }

        // Recording-state event that reuses OnStateAwarenessChangedEvent, keyed by the id field of
        // States.STATE_SLOBS_RECORDING.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_on_recording_state_change")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                ActionInfo onSlobsRecordingState = new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_slobs_on_recording_state_change"),
                        7, OnStateAwarenessChangedEvent.class, true);
                onSlobsRecordingState
                        .setArguments(new Object[] { States.STATE_SLOBS_RECORDING.id });
                actions.add(onSlobsRecordingState);
            }
        }

        // Streaming-state event, the same class with the id field of States.STATE_SLOBS_STREAMING.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_on_streaming_state_change")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                ActionInfo onSlobsStreamingState = new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_slobs_on_streaming_state_change"),
                        7, OnStateAwarenessChangedEvent.class, true);
                onSlobsStreamingState
                        .setArguments(new Object[] { States.STATE_SLOBS_STREAMING.id });
                actions.add(onSlobsStreamingState);
            }
        }

        // AddSlobsSourceVisibilityEventStage carries the event flag but only the two button lists
        // admit it.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_slobs_on_scene_item_visibility")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.slobs").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 7);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_item_visibility"),
                        7, AddSlobsSourceVisibilityEventStage.class,
                        true));
            }
        }

        // Category 10 holds two actions, both with the standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_twitter_tweet").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitter").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 10);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitter_tweet"),
                        10, AddTwitterTweetStage.class));
            }
        }

        // TwitterSetProfileNameAction in category 10.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitter_set_profile_name").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitter").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 10);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitter_set_profile_name"),
                        10, TwitterSetProfileNameAction.class));
            }
        }

        // Category 11 starts with eleven actions using the standard four codes, followed by six
        // events.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_chat_message").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_chat_message"),
                        11, TwitchSendChatMessageAction.class));
            }
        }

        // TwitchClearChatAction in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_clear_message").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_clear_message"),
                        11, TwitchClearChatAction.class));
            }
        }

        // AddTwitchSetMarkerStage, stored as the class for this category 11 entry.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_twitch_set_marker").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_set_marker"),
                        11, AddTwitchSetMarkerStage.class));
            }
        }

        // TwitchStartAdertisementAction in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_start_ad").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_start_ad"),
                        11, TwitchStartAdertisementAction.class));
            }
        }

        // TwitchCreateClipAction in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_create_clip").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_create_clip"),
                        11, TwitchCreateClipAction.class));
            }
        }

        // TwitchSetStreamGameNameAction in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_set_game_name").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_set_game_name"),
                        11, TwitchSetStreamGameNameAction.class));
            }
        }

        // TwitchSetStreamStatusAction in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_set_channel_status").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_set_channel_status"),
                        11, TwitchSetStreamStatusAction.class));
            }
        }

        // TwitchEmoteOnlyModeOn in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_change_emote_only_chat")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_change_emote_only_chat"),
                        11, TwitchEmoteOnlyModeOn.class));
            }
        }

        // TwitchFollowersOnlyModeOn in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_change_followers_only_chat")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_change_followers_only_chat"),
                        11, TwitchFollowersOnlyModeOn.class));
            }
        }

        // TwitchChatSubscribersOn in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_change_subscriber_only_chat")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_change_subscriber_only_chat"),
                        11, TwitchChatSubscribersOn.class));
            }
        }

        // TwitchSlowChatOn, the last category 11 action.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_change_slow_chat").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_change_slow_chat"),
                        11, TwitchSlowChatOn.class));
            }
        }

        // The first category 11 event. It and the five after it admit the two button lists and the
        // triggering list, and all carry the event flag.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_on_new_subscription")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_on_new_subscription"),
                        11, OnNewSubscriberEvent.class, true));
            }
        }

        // OnNewChannelPointRedeemEvent, an event entry in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_on_channel_point_redeem")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_on_channel_point_redeem"),
                        11, OnNewChannelPointRedeemEvent.class, true));
            }
        }

        // OnNewTwitchChatMessageEvent, an event entry in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_on_chat_message").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_on_chat_message"),
                        11, OnNewTwitchChatMessageEvent.class, true));
            }
        }

        // OnNewTwitchBitsEvent, an event entry in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_twitch_on_bits")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_bits"),
                        11, OnNewTwitchBitsEvent.class, true));
            }
        }

        // OnTwitchHostEvent, an event entry in category 11.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_on_host").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_on_host"),
                        11, OnTwitchHostEvent.class, true));
            }
        }

        // OnTwitchRaidEvent, the last category 11 event.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_twitch_on_raid").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.twitch").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 11);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_twitch_on_raid"),
                        11, OnTwitchRaidEvent.class, true));
            }
        }

        // Category 14 has three request entries, all with the standard four codes and no on-hold.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_http_get").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.http").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 14);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_get"),
                        14, AddHttpGetActionStage.class));
            }
        }

        // AddHttpPostActionStage in category 14.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_http_post").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.http").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 14);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_post"),
                        14, AddHttpPostActionStage.class));
            }
        }

        // AddHttpPutActionStage in category 14.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_http_put").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.http").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 14);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_http_put"),
                        14, AddHttpPutActionStage.class));
            }
        }

        // Among the category 15 entries, only light on/off also admits the on-hold list.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            if (!isSearching
                    || (isSearching
                            && (Messages.getString("TouchObjectFrame.MenuItem_turn_light_on_off")
                                    .toLowerCase().contains(searchKey)
                                    || Messages.getString("ActionCat.philips_hue").toLowerCase()
                                            .contains(searchKey)))) {
                addCat(categoriesToShow, 15);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_turn_light_on_off"),
                        15, HueLightOnOffAction.class));
            }
        }

        // HueLightSetColorAction in category 15, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_set_light_color").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.philips_hue").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 15);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_set_light_color"),
                        15, HueLightSetColorAction.class));
            }
        }

        // HueChangeBrightnessAction in category 15, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_hue_change_brightness").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.philips_hue").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 15);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_hue_change_brightness"),
                        15, HueChangeBrightnessAction.class));
            }
        }

        // HueSetColorTemperatureAction in category 15, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_hue_set_color_temp").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.philips_hue").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 15);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_hue_set_color_temp"),
                        15, HueSetColorTemperatureAction.class));
            }
        }

        // HueChangeColorTemperatureAction in category 15, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_hue_change_color_temp").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.philips_hue").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 15);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_hue_change_color_temp"),
                        15, HueChangeColorTemperatureAction.class));
            }
        }

        // HueSetSceneAction in category 15, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_hue_set_scene").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.philips_hue").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 15);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_scene"),
                        15, HueSetSceneAction.class));
            }
        }

        // HueSetEffectAction in category 15, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_hue_set_special_effects").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.philips_hue").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 15);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_hue_set_special_effects"),
                        15, HueSetEffectAction.class));
            }
        }

        // HueSetAlertAction, the last category 15 entry.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_hue_set_alert")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.philips_hue").toLowerCase()
                                    .contains(searchKey)))) {
                addCat(categoriesToShow, 15);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_hue_set_alert"),
                        15, HueSetAlertAction.class));
            }
        }

        // File category 16 starts here. The file-condition entry earlier went to logic, so the
        // file label search does not reach it.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching
                    || (isSearching && (Messages.getString("TouchObjectFrame.MenuItem_write_to_file")
                            .toLowerCase().contains(searchKey)
                            || Messages.getString("ActionCat.file").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 16);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_write_to_file"),
                        16, WriteToFileAction.class));
            }
        }

        // AppendToFileAction in category 16, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_append_to_file").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.file").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 16);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_append_to_file"),
                        16, AppendToFileAction.class));
            }
        }

        // DeleteFileAction in category 16, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_delete_file").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.file").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 16);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_delete_file"),
                        16, DeleteFileAction.class));
            }
        }

        // FileContentsToStateAction in category 16, standard four codes.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            if (!isSearching || (isSearching
                    && (Messages.getString("TouchObjectFrame.MenuItem_file_to_state").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.file").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 16);
                actions.add(new ActionInfo(Messages.getString("TouchObjectFrame.MenuItem_file_to_state"),
                        16, FileContentsToStateAction.class));
            }
        }

        // File-change event for the two button lists and the triggering list. It is the last
        // hand-coded entry.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            if (!isSearching
                    || (isSearching && (Messages
                            .getString("TouchObjectFrame.MenuItem_on_file_change").toLowerCase()
                            .contains(searchKey)
                            || Messages.getString("ActionCat.file").toLowerCase().contains(searchKey)))) {
                addCat(categoriesToShow, 16);
                actions.add(new ActionInfo(
                        Messages.getString("TouchObjectFrame.MenuItem_on_file_change"),
                        16, OnFileChangesEvent.class, true));
            }
        }

        // Plugins
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_FLOWS, ACTION_LIST_FOR_GLOBAL_EVENTS)) {
            // The SDK receives the action list and the search state but not categoriesToShow, so
            // it can append entries without recording their category ids here. The false flag
            // selects the non-on-hold actions.
            Sdk.get().loadActions(actions, isSearching, searchKey, false);
        }
        // The on-hold list gets the SDK actions loaded with the flag set to true. The press, flow
        // and global-event lists use the false call above instead.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ONHOLD)) {
            Sdk.get().loadActions(actions, isSearching, searchKey, true);
        }
        // SDK events go to the same three list types that the hand-coded events use.
        if (shouldShow(forType, ACTION_LIST_FOR_BUTTON_ON_PRESS, ACTION_LIST_FOR_BUTTON_EVENTS,
                ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING)) {
            Sdk.get().loadEvents(actions, isSearching, searchKey);
        }
        // Range connectors come only from the SDK and the reflective loop, since no hand-coded
        // entry names this code.
        if (shouldShow(forType, ACTION_LIST_FOR_RANGE_CONNECTORS)) {
            Sdk.get().loadConnectors(actions, isSearching, searchKey);
        }

        // All items added automatically
        Iterator<Map.Entry<String, Class<?>>> iter = ActionFactory.actions.entrySet().iterator();
        // Each registered class is instantiated before its IS_ALLOWED_IN set is checked, so every
        // class in the map is constructed on every call, even when it is later filtered out.
        // Entries follow the map's own iteration order.
        while (iter.hasNext()) {
            Map.Entry<String, Class<?>> item = iter.next();
            Class<?> actionClass = item.getValue();
            try {
                // getConstructor finds only a public no-argument constructor. A class without one
                // throws NoSuchMethodException, which the generic catch prints before the loop
                // moves on.
                Constructor<?> constructor = actionClass.getConstructor();
                // A null argument array is accepted for a no-argument constructor. The cast to
                // BaseAction fails with ClassCastException for other types, and that failure also
                // lands in the generic catch.
                BaseAction baseAction = (BaseAction) constructor.newInstance((Object[]) null);
                // getField sees only public fields, including inherited ones. A class without a
                // public IS_ALLOWED_IN throws NoSuchFieldException, which the first catch turns
                // into a skip message.
                Field allowed = item.getValue().getField("IS_ALLOWED_IN");
                HashSet<Integer> value = new HashSet<Integer>();
                // The field's value must be a HashSet of Integer list codes. Another Set type
                // fails the cast and goes to the generic catch.
                value = (HashSet<Integer>) allowed.get(value);
                // forType is boxed for the lookup. A set holding 0 and 4, for example, places the
                // class in the button-press and flow lists only.
                if (value.contains(forType)) {
                    // item should be shown
                    String logname = (String) baseAction.getInfo("kName");
                    // kMN supplies the display label and kCI the category id. kName is read only
                    // so that the error message below can name the class.
                    String name = (String) baseAction.getInfo("kMN");
                    Integer cat = (Integer) baseAction.getInfo("kCI");
                    // A class lacking either the label or the category id is reported and skipped.
                    // continue moves to the next map entry without adding any category.
                    if (name == null || cat == null) {
                        System.out.println("ERROR action not yet converted: " + logname + " | " + actionClass.toString());
                        continue;
                    }
                    // The category label is used only for the search test. An id without a case in
                    // getCategoryNameById is compared using the fallback text.
                    String catName = getCategoryNameById(cat);
                    // The rule is the same as for hand-coded entries: with key "light", an entry
                    // passes if its lowercased label or its category label contains "light".
                    boolean searchPassed = !isSearching
                            || (isSearching && (name.toLowerCase().contains(searchKey)
                                    || catName.toLowerCase().contains(searchKey)));

                    // kIsEvent is unboxed to a primitive, so a class that returns null for it
                    // throws NullPointerException. The generic catch prints that, and the class
                    // adds neither entry nor category.
                    boolean isEvent = (boolean) baseAction.getInfo("kIsEvent");

                    if (searchPassed) {
                        // The category is recorded only after the label, category and event flag
                        // are all known, so a class that throws earlier leaves no category behind.
                        if (!categoriesToShow.contains(cat)) {
                            categoriesToShow.add(cat);
                        }

                        // use the edit window class instead of the action class when one is given
                        Class<?> editWindowClass = (Class<?>) baseAction.getInfo("kESC");
                        // When kESC is null, the action class itself goes into the entry.
                        // Otherwise the class from kESC takes its place, while the label, category
                        // and event flag stay the same.
                        if (editWindowClass == null) {
                            actions.add(new ActionInfo(name, cat, actionClass, isEvent));
                        } else {
                            actions.add(new ActionInfo(name, cat, editWindowClass, isEvent));
                        }
                    }
                }
            } catch (NoSuchFieldException e) {
                // Only classes without a public IS_ALLOWED_IN reach this message. Every other
                // failure prints a stack trace below, and in both cases the loop continues with
                // the next class.
                System.out.println("ERROR Skipping action without allowed list: " + actionClass.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the triggering list is sorted. Every other list keeps the hand-coded, SDK and
        // reflective insertion order.
        if (forType == ACTION_LIST_FOR_GLOBAL_EVENTS_TRIGGERING) {
            actions.sort(new Comparator<ActionInfo>() {
                @Override
                public int compare(ActionInfo n1, ActionInfo n2) {
                    // Category names are compared first using String.compareTo, which compares
                    // UTF-16 code units and is case-sensitive. For example, "Zeta" sorts before
                    // "alpha".
                    int compare = n1.getCategoryName().compareTo(n2.getCategoryName());
                    if (compare == 0) {
                        // Within one category, entries are ordered by name. List.sort is stable,
                        // so entries whose category and name are both equal keep their insertion
                        // order.
                        return n1.getName().compareTo(n2.getName());
                    } else {
                        return compare;
                    }
                }

            });
        }

        // The category ids keep their first-seen order. Sorting the actions does not reorder them.
        return new CategoryActionListData(categoriesToShow, actions);
    }

    /**
     * Linear membership test: it returns true on the first code equal to index. For example, index
     * 3 against 0, 1, 4, 5 returns false, and an empty code list always yields false.
     */
    private static boolean shouldShow(int index, int... indices) {
        for (int i : indices) {
            if (i == index) {
                return true;
            }
        }
        // This point is reached only when no listed code equals index.
        return false;
    }

    /**
     * Appends the id only if it is not already present, so ids keep their first insertion order.
     * For example, adding 12, then 17, then 12 leaves [12, 17].
     */
    private static void addCat(ArrayList<Integer> categoriesToShow, int i) {
        // The int is boxed for contains, so the comparison is by Integer value rather than by list
        // position.
        if (!categoriesToShow.contains(i)) {
            categoriesToShow.add(i);
        }
    }

    /**
     * Maps a category id to its localized label. It has cases for 1 to 8 and 10 to 19. Every other
     * id, including 9, 0 and negatives, returns the fixed fallback string below.
     */
    static String getCategoryNameById(int catid) {
        switch (catid) {
            case 1:
                return Messages.getString("ActionCat.run");
            case 2:
                return Messages.getString("ActionCat.nav");
            case 3:
                return Messages.getString("ActionCat.input");
            case 5:
                return Messages.getString("ActionCat.utility");
            case 13:
                return Messages.getString("ActionCat.visuals");
            case 15:
                return Messages.getString("ActionCat.philips_hue");
            case 4:
                return Messages.getString("ActionCat.media");
            case 6:
                return Messages.getString("ActionCat.obs");
            case 11:
                return Messages.getString("ActionCat.twitch");
            case 8:
                return Messages.getString("ActionCat.xsplit");
            case 7:
                return Messages.getString("ActionCat.slobs");
            case 12:
                return Messages.getString("ActionCat.logic");
            case 17:
                return Messages.getString("ActionCat.states");
            case 14:
                return Messages.getString("ActionCat.http");
            case 16:
                return Messages.getString("ActionCat.file");
            case 10:
                return Messages.getString("ActionCat.twitter");
            case 18:
                return Messages.getString("ActionCat.streamelements");
            case 19:
                return Messages.getString("ActionCat.photoshop");
        }
        // Callers always get a non-null string, so the search code can lowercase the result
        // without a null check.
        return "Error-99K8L5";
    }

    /**
     * Adds one entry when currentTab is among the given codes and the search passes. The caller
     * must pass a lowercased key, because only the label side is lowercased here, and categoryName
     * must be the label that belongs to categoryId.
     */
    private static void addActionToCategoryIfAllowed(ArrayList<ActionInfo> actions, String name,
            Class<?> actionClass, int categoryId, String categoryName, String searchKey,
            ArrayList<Integer> categoriesToShow, int currentTab,
            int... indicesToShowActionIn) {

        // The emptiness test is repeated from the caller's key. Lowercasing does not change
        // whether a trimmed string is empty, so both tests agree.
        boolean isSearching = searchKey.trim().length() > 0;
        // Same rule as the inlined blocks: the tab gate first, then a match on the entry label or
        // the category label.
        if (shouldShow(currentTab, indicesToShowActionIn)
                && (!isSearching || (isSearching && (name.toLowerCase().contains(searchKey)
                        || categoryName.toLowerCase().contains(searchKey))))) {
            addCat(categoriesToShow, categoryId);
            // The three-argument constructor gives helper entries no event flag and no arguments.
            actions.add(new ActionInfo(name, categoryId, actionClass));
        }
    }

    /**
     * Returns the headings for a list type, each paired with true. Only the range-connector code
     * gets a short list; every other value, known or not, gets the default list.
     */
    public static ArrayList<CategoryVisibilityState> getCategoriesAvailableForControlType(
            int actionListType) {
        ArrayList<CategoryVisibilityState> categoryVisibleList = new ArrayList<CategoryVisibilityState>();
        // The switch compares ints. The case label uses the constant, so changing the constant's
        // value keeps this branch working.
        switch (actionListType) {
            // Range connectors get three fixed headings, followed by the SDK's headings for that
            // same code.
            case ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS:

                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.media"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.obs"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.photoshop"),
                        true));

                // The SDK states are appended after the fixed entries, so built-in headings always
                // come first.
                categoryVisibleList
                        .addAll(Sdk.get().getCategorieVisibilityStates(ACTION_LIST_FOR_RANGE_CONNECTORS));
                break;
            // The default list has eighteen fixed headings, in an order different from the id
            // switch above, followed by the SDK's headings requested with -1. No OS check is made
            // here, so Windows-only categories are listed on every system.
            default:
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.run"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.nav"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.input"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.utility"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.logic"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.states"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.file"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.http"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.visuals"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.media"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.obs"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.xsplit"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.slobs"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.streamelements"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.twitter"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.twitch"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.philips_hue"),
                        true));
                categoryVisibleList.add(new CategoryVisibilityState(
                        Messages.getString("ActionCat.photoshop"),
                        true));

                // plugin categories
                categoryVisibleList
                        .addAll(Sdk.get().getCategorieVisibilityStates(-1));

        }
        // A new list is built on every call. The fixed entries are created directly in this
        // method; the SDK part is whatever getCategorieVisibilityStates returns.
        return categoryVisibleList;
    }
}
