/*
 * Turns the JSON text of a stored action or event into a live object that extends BaseAction.
 * getActionFromJsonString reads the KEY_TYPE string and matches it against a large case-sensitive
 * switch. The chosen class is built with its no-argument constructor and then handed the whole
 * JSON string through fromJsonString. Several keys share one class and differ only by a mode
 * setter called around that load. Types the switch does not know produce an ErrorAction; the
 * static actions map is then searched case-insensitively and the matching class is created by
 * reflection, so a type can be made loadable by adding it to that map alone.
 */
package app.core.api.actions;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.UrlToFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.http.actions.HttpGetAction;
import app.categories.http.actions.HttpPostAction;
import app.categories.http.actions.HttpPutAction;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.KeyPressAction;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.input.actions.MouseClickAction;
import app.categories.input.actions.WriteTextAction;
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
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.actions.IncVolumeWindowsAudioSourceAction;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.categories.media.actions.SpotifyNextAction;
import app.categories.media.actions.SpotifyPlayPauseAction;
import app.categories.media.actions.SpotifyPreviousAction;
import app.categories.media.actions.SpotifyStopAction;
import app.categories.media.actions.SpotifyVolumeDownAction;
import app.categories.media.actions.SpotifyVolumeMuteAction;
import app.categories.media.actions.SpotifyVolumeUpAction;
import app.categories.media.actions.StopAudioAction;
import app.categories.media.actions.ToggleMuteWindowsAudioSource;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.OpenUrlAction;
import app.categories.run.OpenFileAction;
import app.categories.run.OpenFolderAction;
import app.categories.run.RunAppleScriptAction;
import app.categories.run.RunPowershellScriptAction;
import app.categories.run.StartApplicationAction;
import app.categories.states.actions.LogicCalculateStatesAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.categories.states.actions.LogicStateReplaceTextAction;
import app.categories.states.actions.LogicUrlToStateAction;
import app.categories.utility.actions.CopyFileToClipboardAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.utility.actions.SwitchEventOnOffAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.CommentAction;
import app.integrations.hue.actions.HueChangeBrightnessAction;
import app.integrations.hue.actions.HueChangeColorTemperatureAction;
import app.integrations.hue.actions.HueLightOnOffAction;
import app.integrations.hue.actions.HueLightSetColorAction;
import app.integrations.hue.actions.HueSetAlertAction;
import app.integrations.hue.actions.HueSetBrightnessAction;
import app.integrations.hue.actions.HueSetColorTemperatureAction;
import app.integrations.hue.actions.HueSetEffectAction;
import app.integrations.hue.actions.HueSetSceneAction;
import app.integrations.obs.v2.actions.ObsConnectAction;
import app.integrations.obs.v2.actions.ObsDecreaseVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsIncreaseVolumeAction;
import app.integrations.obs.v2.actions.ObsMediaNextAction;
import app.integrations.obs.v2.actions.ObsMediaPlayPauseAction;
import app.integrations.obs.v2.actions.ObsMediaPreviousAction;
import app.integrations.obs.v2.actions.ObsMediaRestartAction;
import app.integrations.obs.v2.actions.ObsMediaStopAction;
import app.integrations.obs.v2.actions.ObsRecordingAction;
import app.integrations.obs.v2.actions.ObsReplayBufferAction;
import app.integrations.obs.v2.actions.ObsSceneSelectionAction;
import app.integrations.obs.v2.actions.ObsSetPreviewSceneAction;
import app.integrations.obs.v2.actions.ObsSetProfileAction;
import app.integrations.obs.v2.actions.ObsSetSceneCollectionAction;
import app.integrations.obs.v2.actions.ObsSetSceneFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetSourceFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetSourceVolumeV2Action;
import app.integrations.obs.v2.actions.ObsSetTransitionAction;
import app.integrations.obs.v2.actions.ObsSetVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsSourceVisibilityAction;
import app.integrations.obs.v2.actions.ObsStartStreamingAction;
import app.integrations.obs.v2.actions.ObsStudioModeAction;
import app.integrations.obs.v2.actions.ObsTakeSourceScreenshotToFileAction;
import app.integrations.obs.v2.actions.ObsToggleMuteVolumeAction;
import app.integrations.obs.v2.actions.ObsTransitionToProgramAction;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.photoshop.actions.PhotoShopAddLayerAction;
import app.integrations.photoshop.actions.PhotoShopBringToFrontAction;
import app.integrations.photoshop.actions.PhotoShopCycleThroughToolGroupAction;
import app.integrations.photoshop.actions.PhotoShopDeselectLayersAction;
import app.integrations.photoshop.actions.PhotoShopLockCurrentLayerAction;
import app.integrations.photoshop.actions.PhotoShopRemoveCurrentLayerAction;
import app.integrations.photoshop.actions.PhotoShopSetBrushHardnessAction;
import app.integrations.photoshop.actions.PhotoShopSetBrushSizeAction;
import app.integrations.photoshop.actions.PhotoShopSetColorCurrentBrushAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerBlendMode;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerFillAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerOpacityAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentLayerVisibilitiyAction;
import app.integrations.photoshop.actions.PhotoShopSetCurrentToolAction;
import app.integrations.photoshop.actions.PhotoShopSetTextLayerContentAction;
import app.integrations.photoshop.events.PhotoShopOnToolChangedEvent;
import app.integrations.slobs.v2.actions.SlobsExecuteStudioModeTransition;
import app.integrations.slobs.v2.actions.SlobsRecordingAction;
import app.integrations.slobs.v2.actions.SlobsReplayBufferAction;
import app.integrations.slobs.v2.actions.SlobsSceneSelectionAction;
import app.integrations.slobs.v2.actions.SlobsSetStreamingAction;
import app.integrations.slobs.v2.actions.SlobsSetStudioModeAction;
import app.integrations.slobs.v2.actions.SlobsSourceToggleAction;
import app.integrations.slobs.v2.actions.SlobsToggleMuteVolumeAction;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.integrations.streamelements.actions.StreamElementsAlertAction;
import app.integrations.streamelements.actions.StreamElementsChangeVolumeAction;
import app.integrations.streamelements.actions.StreamElementsEmptyCupAction;
import app.integrations.streamelements.actions.StreamElementsKappaGenAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestMuteAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestOnOffAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestPausePlayAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestVideoOnOffAction;
import app.integrations.streamelements.actions.StreamElementsMediaRequestWidgetShowHideAction;
import app.integrations.streamelements.actions.StreamElementsNextItemAction;
import app.integrations.streamelements.actions.StreamElementsPreviousItemAction;
import app.integrations.streamelements.actions.StreamElementsReloadOverlaysAction;
import app.integrations.streamelements.actions.StreamElementsSetVolumeAction;
import app.integrations.streamelements.events.StreamElementsOnAlertMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnAlertPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestOnOffEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestVideoEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestWidgetShowHideEvent;
import app.integrations.twitch.actions.TwitchChatSubscribersOn;
import app.integrations.twitch.actions.TwitchClearChatAction;
import app.integrations.twitch.actions.TwitchCreateClipAction;
import app.integrations.twitch.actions.TwitchEmoteOnlyModeOn;
import app.integrations.twitch.actions.TwitchFollowersOnlyModeOn;
import app.integrations.twitch.actions.TwitchSendChatMessageAction;
import app.integrations.twitch.actions.TwitchSetMarkerAction;
import app.integrations.twitch.actions.TwitchSetStreamGameNameAction;
import app.integrations.twitch.actions.TwitchSetStreamStatusAction;
import app.integrations.twitch.actions.TwitchSlowChatOn;
import app.integrations.twitch.actions.TwitchStartAdertisementAction;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewSubscriberEvent;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnNewTwitchFollowingEvent;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;
import app.integrations.twitch.events.OnTwitchHostEvent;
import app.integrations.twitch.events.OnTwitchRaidEvent;
import app.integrations.twitter.TwitterSetProfileNameAction;
import app.integrations.twitter.TwitterTweetAction;
import app.integrations.xsplit.actions.XSplitPushToLive;
import app.integrations.xsplit.actions.XSplitRecordingAction;
import app.integrations.xsplit.actions.XSplitSceneSelectionAction;
import app.integrations.xsplit.actions.XSplitSourceToggleAction;
import app.integrations.xsplit.actions.XSplitStartBroadcastAction;
import app.integrations.xsplit.actions.XSplitStopBroadcastAction;
import app.integrations.xsplit.actions.XSplitStreamingAction;
import app.integrations.xsplit.actions.XSplitTestAction;
import app.integrations.xsplit.actions.XSplitToggleMuteMicAction;
import app.integrations.xsplit.actions.XSplitToggleMuteVolumeAction;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.integrations.xsplit.events.XSplitOnStreamingStateChangeEvent;
import app.os.macos.AppleAction;
import app.os.macos.AppleTextToSpeechAction;
import app.os.windows.WinLockComputerAction;
import app.os.windows.WinShutdownAction;
import app.os.windows.WinSleepAction;
import app.os.windows.WindowsAction;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.sdk.PluginVisualsChangeAction;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Both members are static, so the factory is used without creating an instance; the actions map is
 * the only shared state.
 */
public class ActionFactory {

    /**
     * Registry used by the reflection fallback in getActionFromJsonString, mapping a type string
     * to the class to instantiate. It is filled by an instance initializer on an anonymous
     * LinkedHashMap subclass, which runs once when this class is loaded. LinkedHashMap keeps
     * insertion order, so the fallback loop visits entries in the order they are put here. The
     * field is public, static and not final, so other code can add or replace entries at run time,
     * and the fallback sees whatever the map holds at the moment of the lookup.
     */
    public static LinkedHashMap<String, Class<?>> actions = new LinkedHashMap<String, Class<?>>() {{
        // Most keys come from each class's own TYPE constant, so the stored key follows that
        // constant; a put with a key already present replaces the earlier class rather than adding
        // a second entry.
        put(ToggleMuteWindowsAudioSource.TYPE, ToggleMuteWindowsAudioSource.class);
        // This key is also a switch case below. The switch runs first and handles an exact-case
        // match, so this entry is reached only when the stored type differs from it in letter
        // case, for example "set_windows_source_volume_action".
        put("SET_WINDOWS_SOURCE_VOLUME_ACTION", SetVolumeWindowsAudioSourceAction.class);
        put(LogicCalculateStatesAction.TYPE, LogicCalculateStatesAction.class);
        put(XSplitPushToLive.TYPE, XSplitPushToLive.class);
        // These upgrade-settings entries, like every entry here, are reached only when the switch
        // has no case equal to their key, because the map is consulted only after the switch
        // yields ErrorAction.
        put(ChangeGraphicsUpgradeSettingsAction.TYPE, ChangeGraphicsUpgradeSettingsAction.class);
        put(ChangeGuPageSettingsAction.TYPE, ChangeGuPageSettingsAction.class);
        // UrlToFileAction and LogicUrlToStateAction sit in different category packages but are
        // resolved the same way: by TYPE constant, ignoring case, after the switch misses.
        put(UrlToFileAction.TYPE, UrlToFileAction.class);
        put(LogicUrlToStateAction.TYPE, LogicUrlToStateAction.class);
        put(LogicStateReplaceTextAction.TYPE, LogicStateReplaceTextAction.class);
        put(SwitchEventOnOffAction.TYPE, SwitchEventOnOffAction.class);
        // Insertion order matters only when two keys differ just in letter case; the fallback then
        // tries the earlier one first and returns on its first success.
        put(RunAppleScriptAction.TYPE, RunAppleScriptAction.class);

        //Twitch
        put(OnNewTwitchFollowingEvent.TYPE, OnNewTwitchFollowingEvent.class);
        // Twitch entries in the map sit beside many Twitch cases in the switch; a Twitch type
        // resolves through the switch when it has a literal case there and through this map
        // otherwise.
        put(OnNewTwitchWhisperEvent.TYPE, OnNewTwitchWhisperEvent.class);

        //StreamElements
        put(StreamElementsAlertAction.TYPE, StreamElementsAlertAction.class);
        // Every class in this map is created by reflection, so each needs a public no-argument
        // constructor. Without one getConstructor throws, the error is printed, and the lookup
        // ends with the ErrorAction unless another key matches.
        put(StreamElementsEmptyCupAction.TYPE, StreamElementsEmptyCupAction.class);
        put(StreamElementsMediaRequestOnOffAction.TYPE, StreamElementsMediaRequestOnOffAction.class);
        put(StreamElementsMediaRequestPausePlayAction.TYPE, StreamElementsMediaRequestPausePlayAction.class);
        put(StreamElementsMediaRequestMuteAction.TYPE, StreamElementsMediaRequestMuteAction.class);
        put(StreamElementsMediaRequestWidgetShowHideAction.TYPE, StreamElementsMediaRequestWidgetShowHideAction.class);
        put(StreamElementsMediaRequestVideoOnOffAction.TYPE, StreamElementsMediaRequestVideoOnOffAction.class);
        put(StreamElementsNextItemAction.TYPE, StreamElementsNextItemAction.class);
        put(StreamElementsPreviousItemAction.TYPE, StreamElementsPreviousItemAction.class);
        put(StreamElementsReloadOverlaysAction.TYPE, StreamElementsReloadOverlaysAction.class);
        put(StreamElementsKappaGenAction.TYPE, StreamElementsKappaGenAction.class);
        put(StreamElementsSetVolumeAction.TYPE, StreamElementsSetVolumeAction.class);
        // Set and change volume are two separate classes with two separate keys; no mode setter is
        // applied to map-created objects, so any variation has to come from the class itself or
        // from its JSON.
        put(StreamElementsChangeVolumeAction.TYPE, StreamElementsChangeVolumeAction.class);

        // Events registered here come back through the same BaseAction cast as actions, so each
        // event class must extend BaseAction; otherwise the cast in the fallback throws
        // ClassCastException, which is caught and printed.
        put(StreamElementsOnAlertPauseEvent.TYPE, StreamElementsOnAlertPauseEvent.class);
        put(StreamElementsOnAlertMuteEvent.TYPE, StreamElementsOnAlertMuteEvent.class);
        put(StreamElementsOnMediaRequestOnOffEvent.TYPE, StreamElementsOnMediaRequestOnOffEvent.class);
        put(StreamElementsOnMediaRequestMuteEvent.TYPE, StreamElementsOnMediaRequestMuteEvent.class);
        put(StreamElementsOnMediaRequestWidgetShowHideEvent.TYPE, StreamElementsOnMediaRequestWidgetShowHideEvent.class);
        put(StreamElementsOnMediaRequestVideoEvent.TYPE, StreamElementsOnMediaRequestVideoEvent.class);
        put(StreamElementsOnMediaRequestPauseEvent.TYPE, StreamElementsOnMediaRequestPauseEvent.class);

        //OBS V2
        put("OBS_CONNECT", ObsConnectAction.class);
        // From here on the keys are literals instead of TYPE constants, so the string written here
        // is exactly what KEY_TYPE must hold, apart from letter case.
        put("OBS_SET_SOURCE_VOLUME_V2_ACTION", ObsSetSourceVolumeV2Action.class);

        //OBS Media
        put("OBS_MEDIA_PLAY_PAUSE_ACTION", ObsMediaPlayPauseAction.class);
        // None of the five OBS media keys has a switch case, so each reaches its class only
        // through the reflection fallback.
        put("OBS_MEDIA_RESTART_ACTION", ObsMediaRestartAction.class);
        put("OBS_MEDIA_STOP_ACTION", ObsMediaStopAction.class);
        put("OBS_MEDIA_NEXT_ACTION", ObsMediaNextAction.class);
        put("OBS_MEDIA_PREVIOUS_ACTION", ObsMediaPreviousAction.class);

        //PhotoShop
        put("PS_BRING_TO_FRONT", PhotoShopBringToFrontAction.class);
        // No Photoshop key appears in the switch, so letter case in stored JSON does not matter
        // for them: the fallback compares with equalsIgnoreCase.
        put("PS_SET_CURRENT_TOOL", PhotoShopSetCurrentToolAction.class);
        put("PS_CYCLE_CURRENT_TOOL_GROUP", PhotoShopCycleThroughToolGroupAction.class);
        put("PS_SET_CURRENT_COLOR", PhotoShopSetColorCurrentBrushAction.class);

        put("PS_ADD_NEW_LAYER", PhotoShopAddLayerAction.class);
        // This key uses a PHOTOSHOP_ prefix while its neighbours use PS_; it must match as
        // written, case aside, for the class to be found.
        put("PHOTOSHOP_SET_CURRENT_LAYER_VISIBILITY", PhotoShopSetCurrentLayerVisibilitiyAction.class);
        put("PS_LOCK_CURRENT_LAYER", PhotoShopLockCurrentLayerAction.class);
        put("PS_SET_OPACITY_CURRENT_LAYER", PhotoShopSetCurrentLayerOpacityAction.class);
        put("PS_SET_FILL_CURRENT_LAYER", PhotoShopSetCurrentLayerFillAction.class);
        put("PS_SET_BLENDMODE_CURRENT_LAYER", PhotoShopSetCurrentLayerBlendMode.class);
        put("PS_SET_TEXT_LAYER_CONTENT", PhotoShopSetTextLayerContentAction.class);
        put("PS_DESELECT_LAYERS", PhotoShopDeselectLayersAction.class);
        put("PS_REMOVE_CURRENT_LAYER", PhotoShopRemoveCurrentLayerAction.class);
        put("PS_SET_CURRENT_BRUSH_SIZE", PhotoShopSetBrushSizeAction.class);
        put("PS_SET_CURRENT_BRUSH_HARDNESS", PhotoShopSetBrushHardnessAction.class);

        // The map does not keep events apart from actions; this Photoshop event is registered and
        // built exactly like the actions above it.
        put("PS_ON_CURRENT_TOOL_EVENT", PhotoShopOnToolChangedEvent.class);

        //Hue Lights
        put("HUE_LIGHT_SET_BRIGHTNESS_ACTION", HueSetBrightnessAction.class);
    }};

    /**
     * Builds one BaseAction from its JSON text. The type comes from KEY_TYPE and is resolved first
     * by the exact-case switch, then, if that gives ErrorAction, by a case-insensitive scan of
     * actions. ErrorAction is returned when neither resolves the type. A JSONException from
     * parsing or a missing KEY_TYPE is not caught here and reaches the caller; only the reflective
     * creation step has a catch.
     */
    public static BaseAction getActionFromJsonString(String jsonString) {
        // Every switch branch, including default, assigns this variable, so it is never null by
        // the time either return runs.
        BaseAction returnAction = null;
        // Starting with an empty string gives the switch a non-null value when jsonString is null;
        // a switch on a null String would throw NullPointerException.
        String typeName = "";
        // With null input no JSON is parsed and the switch falls to default. The result is then
        // the ErrorAction unless the map scan finds a matching key; any class built from the map
        // receives the null string in fromJsonString.
        if(jsonString != null) {
            // Text that is not a JSON object makes this constructor throw JSONException, which
            // leaves the method before any object is built.
            JSONObject array = new JSONObject(jsonString);
            // getString throws JSONException when KEY_TYPE is absent, so every stored entry must
            // carry it. Only the type is read here; all other fields are left to the chosen
            // class's fromJsonString, which receives the full original string.
            typeName = array.getString("KEY_TYPE");
        }
        // A String switch matches by equals, so letter case must be exact. For example
        // "timer_action" misses TIMER_ACTION, lands in default, and is found afterwards only if
        // the actions map holds a key equal to it ignoring case.
        switch (typeName) {
            // Each branch takes the same two steps: construct with the no-argument constructor,
            // then call fromJsonString with the original string so the new object loads itself
            // from the JSON that named its type.
            case "PLAY_AUDIO_ACTION":
                returnAction = new PlayAudioFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_STOP_AUDIO_ACTION":
                returnAction = new StopAudioAction();
                returnAction.fromJsonString(jsonString);
                break;
            // An event class is built on the same path as the actions; the declared return type is
            // BaseAction whichever kind is made.
            case "ON_OBS_CPU_TO_TEXT":
                returnAction = new OnObsCPUToTextEvent();
                returnAction.fromJsonString(jsonString);
                break;
            // This key and TimerAction have no entry in the map, so a stored type in any other
            // letter case is not found and yields ErrorAction.
            case "TIMER_ACTION":
                returnAction = new TimerAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "RUN_POWERSHELL_SCRIPT_ACTION":
                returnAction = new RunPowershellScriptAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "START_APPLICATION_ACTION":
                returnAction = new StartApplicationAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OPEN_FILE_ACTION":
                returnAction = new OpenFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OPEN_URL_ACTION":
                returnAction = new OpenUrlAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OPEN_FOLDER_ACTION":
                returnAction = new OpenFolderAction();
                returnAction.fromJsonString(jsonString);
                break;
            // This key also has an entry in actions, but an exact-case match is returned from the
            // switch and the map is never consulted.
            case "SET_WINDOWS_SOURCE_VOLUME_ACTION":
                returnAction = new SetVolumeWindowsAudioSourceAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "INC_WINDOWS_SOURCE_VOLUME_ACTION":
                returnAction = new IncVolumeWindowsAudioSourceAction();
                returnAction.fromJsonString(jsonString);
                break;
            // The if, else and end markers are separate objects; this factory builds each one
            // alone and does not pair a LOGIC_IF_ACTION with its LOGIC_IF_END_ACTION.
            case "LOGIC_IF_END_ACTION":
                returnAction = new LogicEndIfAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "LOGIC_IF_ACTION":
                returnAction = new LogicIfAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "LOGIC_ELSE_ACTION":
                returnAction = new LogicElseAction();
                returnAction.fromJsonString(jsonString);
                break;
            // The start key has no LOGIC_ prefix while its end key does; each must match exactly
            // as written.
            case "REPEAT_AMOUNT_ACTION":
                returnAction = new LogicRepeatAmountAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "LOGIC_REPEAT_AMOUNT_END_ACTION":
                returnAction = new LogicRepeatAmountEndAction();
                returnAction.fromJsonString(jsonString);
                break;
            // Only the template action object is built here; whatever the template refers to is
            // read by fromJsonString, not by this factory.
            case "EXECUTE_TEMPLATE_ACTION":
                returnAction = new ExecuteFlowTemplateAction();
                returnAction.fromJsonString(jsonString);
                break;
            // Set, increment and randomize each have their own class; none of these cases calls a
            // mode setter.
            case "SET_CUSTOM_STATE_ACTION":
                returnAction = new LogicSetCustomStateAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "INCREMENT_CUSTOM_STATE_ACTION":
                returnAction = new LogicIncrementCustomState();
                returnAction.fromJsonString(jsonString);
                break;
            case "RANDOM_CUSTOM_STATE_ACTION":
                returnAction = new LogicRandomizeCustomState();
                returnAction.fromJsonString(jsonString);
                break;
            // The key KEY_TEXT_WRITE does not follow the class name WriteTextAction, so trace a
            // stored type by its key string, not by the class name.
            case "KEY_TEXT_WRITE":
                returnAction = new WriteTextAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "CHANGE_BUTTON_VISUALS_ACTION":
                returnAction = new ChangeButtonVisualsAction();
                returnAction.fromJsonString(jsonString);
                break;
            // Stopping execution is an ordinary action object here; this factory does not treat it
            // differently from other steps.
            case "LOGIC_STOP_BUTTON_EXECUTION":
                returnAction = new LogicStopButtonExecution();
                returnAction.fromJsonString(jsonString);
                break;
            // Toggle, set and set-other button state are three distinct classes with three keys,
            // each loaded only from its JSON.
            case "LOGIC_TOGGLE_BUTTON_STATE_ACTION":
                returnAction = new LogicToggleStateButtonAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "LOGIC_SET_BUTTON_STATE_ACTION":
                returnAction = new LogicSetButtonState();
                returnAction.fromJsonString(jsonString);
                break;
            case "LOGIC_SET_OTHER_BUTTON_STATE_ACTION":
                returnAction = new LogicSetOtherButtonState();
                returnAction.fromJsonString(jsonString);
                break;
            //INPUT TYPES
            case "KEY_MOUSE_CLICK_ACTION":
                // Input types use KEY_ prefixed keys; they are matched exactly, like every other
                // switch case.
                returnAction = new MouseClickAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_PRESS_ACTION":
                returnAction = new KeyPressAction();
                returnAction.fromJsonString(jsonString);
                break;
            // Both key press versions keep their own case, so JSON written with either key still
            // loads into its own class.
            case "KEY_PRESS_ACTION_V2":
                returnAction = new KeyPressActionV2();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_HOLD_ACTION":
                // Hold start and hold end are built independently; this factory does not check
                // that a hold is later matched by its end action.
                returnAction = new HoldKeyPressAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_HOLD_END_ACTION":
                returnAction = new HoldKeyPressEndAction();
                returnAction.fromJsonString(jsonString);
                break;

            //HTTP TYPES
            case "HTTP_GET_ACTION":
                // The three HTTP verbs map to three classes; no shared class or mode setter is
                // involved.
                returnAction = new HttpGetAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HTTP_PUT_ACTION":
                returnAction = new HttpPutAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HTTP_POST_ACTION":
                returnAction = new HttpPostAction();
                returnAction.fromJsonString(jsonString);
                break;

            //FILE TYPES
            case "IF_FILE_ACTION":
                // IF_FILE_ACTION and IF_FILE_END_ACTION are built as independent objects, like the
                // logic if and end markers.
                returnAction = new IfFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "IF_FILE_END_ACTION":
                returnAction = new EndIfFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "WRITE_TO_FILE":
                // Write and append use different classes and keys; neither key is in the map, so
                // only the exact-case form is recognised.
                returnAction = new WriteToFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "APPEND_TO_FILE":
                returnAction = new AppendToFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "COPY_FILE_CLIPBOARD":
                // These clipboard classes come from the utility package although their cases sit
                // among the file types; only the key string decides which class is built.
                returnAction = new CopyFileToClipboardAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "COPY_IMAGE_CLIPBOARD":
                returnAction = new CopyImageToClipboardAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "DELETE_FILE":
                returnAction = new DeleteFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "CREATE_FILE":
                returnAction = new CreateFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_FILE_CHANGE":
                // An event case among the file types; the key ON_FILE_CHANGE produces
                // OnFileChangesEvent.
                returnAction = new OnFileChangesEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "FILE_CONTENT_TO_STATE":
                returnAction = new FileContentsToStateAction();
                returnAction.fromJsonString(jsonString);
                break;

            case "COMMENT_ACTION":
                // A comment step is built and loaded like any executable action; the factory makes
                // no exception for it.
                returnAction = new CommentAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "GOTO_PAGE_ACTION":
                returnAction = new GoToPageAction();
                returnAction.fromJsonString(jsonString);
                break;
            //EVENT TYPES
            case "ON_STATE_CHANGE":
                // State and button change events are created here with no configuration beyond
                // what fromJsonString loads.
                returnAction = new OnStateChangeEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_STATE_AWARENESS_CHANGE":
                returnAction = new OnStateAwarenessChangedEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_BUTTON_STATE_CHANGE":
                returnAction = new OnButtonChangeEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "PLUGIN_ACTION":
                // Plugin action, event and visuals change each map to one fixed class; any
                // plugin-specific data can reach the object only through fromJsonString, since
                // nothing else is passed.
                returnAction = new PluginAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "PLUGIN_EVENT":
                returnAction = new PluginEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "PLUGIN_VISUALS_CHANGE":
                returnAction = new PluginVisualsChangeAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_TWITCH_NEW_HOST_EVENT":
                // Twitch events in the switch and the two Twitch events in the map are resolved
                // differently: these need exact case, the map ones do not.
                returnAction = new OnTwitchHostEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_TWITCH_NEW_RAID_EVENT":
                returnAction = new OnTwitchRaidEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_TWITCH_BITS_EVENT":
                returnAction = new OnNewTwitchBitsEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_TWITCH_NEW_SUB_EVENT":
                returnAction = new OnNewSubscriberEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT":
                returnAction = new OnNewChannelPointRedeemEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_TWITCH_CHAT_MESSAGE_EVENT":
                returnAction = new OnNewTwitchChatMessageEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "AUTO_UPDATE_EVENT":
                returnAction = new AutoUpdaterEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITTER_SET_PROFILE_NAME":
                // Twitter actions use KEY_-prefixed keys like the Twitch ones below.
                returnAction = new TwitterSetProfileNameAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITTER_TWEET":
                returnAction = new TwitterTweetAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CLEAR_CHAT":
                returnAction  = new TwitchClearChatAction();
                returnAction.fromJsonString(jsonString);
                break;
            // The OFF key reuses the ON class and calls setOn(false). That setter runs before
            // fromJsonString, so if loading assigns the same field from the JSON, the JSON value
            // replaces false.
            case "KEY_TWITCH_CHAT_SUBSCRIBERS_OFF":
                returnAction = new TwitchChatSubscribersOn();
                ((TwitchChatSubscribersOn)returnAction).setOn(false);
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CHAT_SUBSCRIBERS_ON":
                // The ON key calls no setter, so the flag keeps whatever construction and
                // fromJsonString give it.
                returnAction = new TwitchChatSubscribersOn();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CREATE_CLIP":
                returnAction = new TwitchCreateClipAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CHAT_EMOTE_OFF":
                // Same ordering as the subscribers OFF case: setOn(false) first, then the load
                // from JSON.
                returnAction = new TwitchEmoteOnlyModeOn();
                ((TwitchEmoteOnlyModeOn)returnAction).setOn(false);
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CHAT_EMOTE_ON":
                returnAction = new TwitchEmoteOnlyModeOn();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CHAT_FOLLOWERS_OFF":
                // Followers OFF follows the same before-load setter pattern as the subscribers and
                // emote cases.
                returnAction = new TwitchFollowersOnlyModeOn();
                ((TwitchFollowersOnlyModeOn)returnAction).setOn(false);
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CHAT_FOLLOWERS_ON":
                returnAction = new TwitchFollowersOnlyModeOn();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CHAT":
                returnAction = new TwitchSendChatMessageAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CHAT_SLOW_OFF":
                // Slow mode OFF sets the flag before loading, like the other three OFF cases; all
                // four ON keys rely on the class default.
                returnAction = new TwitchSlowChatOn();
                ((TwitchSlowChatOn)returnAction).setOn(false);
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_CHAT_SLOW_ON":
                returnAction = new TwitchSlowChatOn();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_SET_MARKER":
                // Marker, status, game name and advertisement each have one class and no mode
                // setter.
                returnAction = new TwitchSetMarkerAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_SET_STATUS":
                returnAction = new TwitchSetStreamStatusAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_SET_GAME_NAME":
                returnAction = new TwitchSetStreamGameNameAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_TWITCH_START_ADVERTISEMENT":
                returnAction = new TwitchStartAdertisementAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_APPLE_SPECIAL":
                // Apple and Windows classes are built whatever platform is running; this factory
                // makes no operating-system check.
                returnAction = new AppleAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_APPLE_TEXT_TO_SPEECH_SPECIAL":
                returnAction = new AppleTextToSpeechAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_WINDOWS_SPECIAL_LOCK":
                returnAction = new WinLockComputerAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_WINDOWS_SPECIAL_SHUTDOWN":
                // Lock, shutdown and sleep are separate classes; KEY_WINDOWS_SPECIAL builds the
                // general WindowsAction instead.
                returnAction = new WinShutdownAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_WINDOWS_SPECIAL_SLEEP":
                returnAction = new WinSleepAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "KEY_WINDOWS_SPECIAL":
                returnAction = new WindowsAction();
                returnAction.fromJsonString(jsonString);
                break;

            //STREAM SETTINGS
            case "XSPLIT_SOURCE_SELECTION_ACTION":
                // XSPLIT_SOURCE_SELECTION_ACTION builds XSplitSourceToggleAction; the key and
                // class name differ, so search by key.
                returnAction = new XSplitSourceToggleAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_STREAMING_ACTION":
                returnAction = new XSplitStreamingAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_START_STREAMING_ACTION":
                // Start and stop broadcast use two classes, unlike the Streamlabs and OBS cases
                // further down, which share one class and pick a mode by setter.
                returnAction = new XSplitStartBroadcastAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_STOP_STREAMING_ACTION":
                returnAction = new XSplitStopBroadcastAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_SCENE_SELECTION_ACTION":
                returnAction = new XSplitSceneSelectionAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_TOGGLE_MIC_MUTE_ACTION":
                returnAction = new XSplitToggleMuteMicAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_TOGGLE_VOLUME_MUTE_ACTION":
                returnAction = new XSplitToggleMuteVolumeAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_START_RECORDING_ACTION":
                returnAction = new XSplitRecordingAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_TEST_ACTION":
                // XSPLIT_TEST_ACTION is loaded like any other action.
                returnAction = new XSplitTestAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_XSPLIT_SCENE_CHANGE":
                returnAction = new XSplitOnSceneChangeEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "XSPLIT_STREAMING_EVENT":
                // This event key has no ON_ prefix while the scene change event above does; the
                // prefix does not decide which kind of object comes back.
                returnAction = new XSplitOnStreamingStateChangeEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "SLOBS_SCENE_SELECTION_ACTION":
                // Scene and source selection for Streamlabs use separate classes with no setter.
                returnAction = new SlobsSceneSelectionAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SLOBS_SOURCE_SELECTION_ACTION":
                returnAction = new SlobsSourceToggleAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SLOBS_START_STREAMING_ACTION":
                // Start, stop and toggle streaming share SlobsSetStreamingAction. For this class
                // the setter runs after fromJsonString, so the hard-coded value replaces anything
                // loaded for that field: the stop key sets 2 and the toggle key sets 3, while
                // start sets nothing.
                returnAction = new SlobsSetStreamingAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SLOBS_STOP_STREAMING_ACTION":
                returnAction = new SlobsSetStreamingAction();
                returnAction.fromJsonString(jsonString);
                ((SlobsSetStreamingAction)returnAction).setRecordingType(2);
                break;
            case "SLOBS_TOGGLE_STREAMING_ACTION":
                returnAction = new SlobsSetStreamingAction();
                returnAction.fromJsonString(jsonString);
                ((SlobsSetStreamingAction)returnAction).setRecordingType(3);
                break;
            case "SLOBS_START_RECORDING_ACTION":
                // Recording keys follow the same pattern as streaming: start calls no setter, stop
                // sets 2 and toggle sets 3, each applied after the load so it overrides the JSON.
                returnAction = new SlobsRecordingAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SLOBS_STOP_RECORDING_ACTION":
                returnAction = new SlobsRecordingAction();
                returnAction.fromJsonString(jsonString);
                ((SlobsRecordingAction)returnAction).setRecordingType(2);
                break;
            case "SLOBS_TOGGLE_RECORDING_ACTION":
                returnAction = new SlobsRecordingAction();
                returnAction.fromJsonString(jsonString);
                ((SlobsRecordingAction)returnAction).setRecordingType(3);
                break;
            case "SLOBS_TOGGLE_SOURCE_MUTE_ACTION":
                returnAction = new SlobsToggleMuteVolumeAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_SLOBS_SCENE_CHANGE":
                returnAction = new OnSlobsSceneSelected();
                returnAction.fromJsonString(jsonString);
                break;
            case "SLOBS_ENABLE_STUDIOMODE_ACTION":
                // Enable calls no setter; disable sets 2 after loading, overriding whatever the
                // JSON held for that field.
                returnAction = new SlobsSetStudioModeAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SLOBS_DISABLE_STUDIOMODE_ACTION":
                returnAction = new SlobsSetStudioModeAction();
                returnAction.fromJsonString(jsonString);
                ((SlobsSetStudioModeAction)returnAction).setStudioModeType(2);
                break;
            case "SLOBS_START_REPLAY_BUFFER_ACTION":
                // Start replay buffer calls no setter; stop sets 2 and save sets 3, both after the
                // load.
                returnAction = new SlobsReplayBufferAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SLOBS_STOP_REPLAY_BUFFER_ACTION":
                returnAction = new SlobsReplayBufferAction();
                returnAction.fromJsonString(jsonString);
                ((SlobsReplayBufferAction)returnAction).setReplayBufferType(2);
                break;
            case "SLOBS_SAVE_REPLAY_BUFFER_ACTION":
                returnAction = new SlobsReplayBufferAction();
                returnAction.fromJsonString(jsonString);
                ((SlobsReplayBufferAction)returnAction).setReplayBufferType(3);
                break;
            case "SLOBS_EXECUTE_STUDIO_MODE_TRANSITION":
                // The studio mode transition is its own class, apart from
                // SlobsSetStudioModeAction.
                returnAction = new SlobsExecuteStudioModeTransition();
                returnAction.fromJsonString(jsonString);
                break;

            case "OBS_SOURCE_SELECTION_ACTION":
                // Source selection, hide and show share ObsSourceVisibilityAction: selection calls
                // no setter, hide sets 2 and show sets 1, each after fromJsonString so the set
                // value wins over the JSON.
                returnAction = new ObsSourceVisibilityAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SOURCE_HIDE_ACTION":
                returnAction = new ObsSourceVisibilityAction();
                returnAction.fromJsonString(jsonString);
                ((ObsSourceVisibilityAction)returnAction).setSourceVisibilityType(2);
                break;
            case "OBS_SOURCE_SHOW_ACTION":
                returnAction = new ObsSourceVisibilityAction();
                returnAction.fromJsonString(jsonString);
                ((ObsSourceVisibilityAction)returnAction).setSourceVisibilityType(1);
                break;
            case "OBS_SET_SCENE_SELECTION_ACTION":
                // This key builds ObsSetSceneCollectionAction, while OBS_SCENE_SELECTION_ACTION
                // further down builds ObsSceneSelectionAction; the two keys are easy to confuse.
                returnAction = new ObsSetSceneCollectionAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SET_PREVIEW_SCENE_ACTION":
                // Preview scene and transition-to-program are separate single-class cases with no
                // setter.
                returnAction = new ObsSetPreviewSceneAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_TRANSITION_TO_PROGRAM_ACTION":
                returnAction = new ObsTransitionToProgramAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_PROFILE_SELECTION_ACTION":
                returnAction = new ObsSetProfileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SCENE_SELECTION_ACTION":
                returnAction = new ObsSceneSelectionAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SET_SOURCE_FILTER_ACTION":
                // Source filter and scene filter visibility use two classes; the matching filter
                // events appear later under OBS_SOURCE_FILTER_EVENT and OBS_SCENE_FILTER_EVENT.
                returnAction = new ObsSetSourceFilterVisibility();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SET_SCENE_FILTER_ACTION":
                returnAction = new ObsSetSceneFilterVisibility();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_TOGGLE_STUDIO_MODE_ACTION":
                // Toggle sets 3 and disable sets 2 after loading; enable, listed last, calls no
                // setter.
                returnAction = new ObsStudioModeAction();
                returnAction.fromJsonString(jsonString);
                ((ObsStudioModeAction)returnAction).setStudioModeType(3);
                break;
            case "OBS_DISABLE_STUDIO_MODE_ACTION":
                returnAction = new ObsStudioModeAction();
                returnAction.fromJsonString(jsonString);
                ((ObsStudioModeAction)returnAction).setStudioModeType(2);
                break;
            case "OBS_ENABLE_STUDIO_MODE_ACTION":
                returnAction = new ObsStudioModeAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SET_TRANSITION_ACTION":
                returnAction = new ObsSetTransitionAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_TOGGLE_SOURCE_MUTE_ACTION":
                // The toggle mute key calls no setter; the OBS_SOURCE_MUTE_ACTION and
                // OBS_SOURCE_UNMUTE_ACTION cases below reuse this class and set a state.
                returnAction = new ObsToggleMuteVolumeAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SET_SOURCE_VOLUME_ACTION":
                // Set, decrease and increase volume are three classes;
                // OBS_SET_SOURCE_VOLUME_V2_ACTION is a different key registered only in the map.
                returnAction = new ObsSetVolumeSourceAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_DECREASE_SOURCE_VOLUME_ACTION":
                returnAction = new ObsDecreaseVolumeSourceAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_INCREASE_SOURCE_VOLUME_ACTION":
                returnAction = new ObsIncreaseVolumeAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_START_STREAMING_ACTION":
                // Start and stop streaming share one class; stop sets 2 after the load, start
                // calls no setter.
                returnAction = new ObsStartStreamingAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_STOP_STREAMING_ACTION":
                returnAction = new ObsStartStreamingAction();
                returnAction.fromJsonString(jsonString);
                ((ObsStartStreamingAction)returnAction).setStreamingType(2);
                break;
            case "OBS_START_RECORDING_ACTION":
                // Five recording keys share ObsRecordingAction: start calls no setter, while stop,
                // toggle, pause and resume set 2, 3, 4 and 5 after loading.
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_STOP_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(jsonString);
                ((ObsRecordingAction)returnAction).setRecordingType(2);
                break;
            case "OBS_TOGGLE_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(jsonString);
                ((ObsRecordingAction)returnAction).setRecordingType(3);
                break;
            case "OBS_PAUSE_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(jsonString);
                ((ObsRecordingAction)returnAction).setRecordingType(4);
                break;
            case "OBS_RESUME_RECORDING_ACTION":
                returnAction = new ObsRecordingAction();
                returnAction.fromJsonString(jsonString);
                ((ObsRecordingAction)returnAction).setRecordingType(5);
                break;
            case "ON_OBS_SOURCE_MUTED":
                // OBS events are created like actions; each has one key and one class.
                returnAction = new OnObsSourceMutedEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SCENE_FILTER_EVENT":
                returnAction = new OnObsSceneFilterVisibilityEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_SOURCE_FILTER_EVENT":
                returnAction = new OnObsSourceFilterVisibilityEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_OBS_SOURCE_VISIBILITY":
                returnAction = new OnObsSourceVisibilityEvent();
                returnAction.fromJsonString(jsonString);
                break;
                // This key starts with ON_ but builds an action class, while
                // ON_SOURCE_OUTPUT_TO_ICON next builds an event class, so the prefix does not tell
                // which kind comes back.
                case "ON_SOURCE_OUTPUT_TO_FILE":
                returnAction = new ObsTakeSourceScreenshotToFileAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "ON_SOURCE_OUTPUT_TO_ICON":
                returnAction = new OnSourceOutputToIconEvent();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_START_REPLAY_BUFFER_ACTION":
                // Replay buffer start calls no setter; stop, toggle and save set 2, 3 and 4 after
                // loading.
                returnAction = new ObsReplayBufferAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "OBS_STOP_REPLAY_BUFFER_ACTION":
                returnAction = new ObsReplayBufferAction();
                returnAction.fromJsonString(jsonString);
                ((ObsReplayBufferAction)returnAction).setReplayBufferType(2);
                break;
            case "OBS_TOGGLE_REPLAY_BUFFER_ACTION":
                returnAction = new ObsReplayBufferAction();
                returnAction.fromJsonString(jsonString);
                ((ObsReplayBufferAction)returnAction).setReplayBufferType(3);
                break;
            case "OBS_SAVE_REPLAY_BUFFER_ACTION":
                returnAction = new ObsReplayBufferAction();
                returnAction.fromJsonString(jsonString);
                ((ObsReplayBufferAction)returnAction).setReplayBufferType(4);
                break;
            case "OBS_SOURCE_MUTE_ACTION":
                // Mute sets state 1 and unmute sets state 2 on the same class the toggle key uses;
                // here setState runs after fromJsonString, so it overrides any loaded state.
                returnAction = new ObsToggleMuteVolumeAction();
                returnAction.fromJsonString(jsonString);
                ((ObsToggleMuteVolumeAction)returnAction).setState(1);
                break;
            case "OBS_SOURCE_UNMUTE_ACTION":
                returnAction = new ObsToggleMuteVolumeAction();
                returnAction.fromJsonString(jsonString);
                ((ObsToggleMuteVolumeAction)returnAction).setState(2);
                break;
            case "SPOTIFY_PLAYPAUSE":
                // Spotify controls each have their own class and no setter.
                returnAction = new SpotifyPlayPauseAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SPOTIFY_NEXTSONG":
                returnAction = new SpotifyNextAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SPOTIFY_PREVIOUSSONG":
                returnAction = new SpotifyPreviousAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SPOTIFY_STOP":
                returnAction = new SpotifyStopAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SPOTIFY_VOLUME_UP":
                returnAction = new SpotifyVolumeUpAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SPOTIFY_VOLUME_DOWN":
                returnAction = new SpotifyVolumeDownAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "SPOTIFY_VOLUME_MUTE":
                returnAction = new SpotifyVolumeMuteAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HUE_LIGHT_ON_OFF_ACTION":
                // Eight Hue keys resolve here; HUE_LIGHT_SET_BRIGHTNESS_ACTION has no case and
                // resolves through the actions map instead.
                returnAction = new HueLightOnOffAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HUE_LIGHT_COLOR_ACTION":
                returnAction = new HueLightSetColorAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HUE_LIGHT_CHANGE_BRIGHTNESS_ACTION":
                returnAction = new HueChangeBrightnessAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HUE_LIGHT_SET_COLOR_TEMP_ACTION":
                returnAction = new HueSetColorTemperatureAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HUE_LIGHT_CHANGE_COLOR_TEMP_ACTION":
                returnAction = new HueChangeColorTemperatureAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HUE_LIGHT_SCENE_ACTION":
                returnAction = new HueSetSceneAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HUE_LIGHT_EFFECT_ACTION":
                returnAction = new HueSetEffectAction();
                returnAction.fromJsonString(jsonString);
                break;
            case "HUE_LIGHT_ALERT_ACTION":
                returnAction = new HueSetAlertAction();
                returnAction.fromJsonString(jsonString);
                break;
            // ErrorAction serves both as the signal that starts the map lookup below and as the
            // final result when that lookup finds nothing. It is not given the JSON, so it carries
            // no fields from the input.
            default:
                returnAction = new ErrorAction();
                break;
        }
        // Types without a case above are looked up in the registered actions map
        if(returnAction instanceof ErrorAction) {
            // Get an iterator
            Iterator hmIterator = actions.entrySet().iterator();

            // Iterate through HashMap entries(Key-Value pairs)
            while(hmIterator.hasNext()) {
                // The iterator and entry are raw types, so the key and value are cast explicitly
                // to String and Class.
                Map.Entry mapElement = (Map.Entry)hmIterator.next();
                // equalsIgnoreCase makes this lookup case-insensitive, unlike the switch. The scan
                // is linear over every entry in insertion order, and the first key that both
                // matches and builds successfully is used.
                if(((String)mapElement.getKey()).equalsIgnoreCase(typeName)) {
                    try {
                        // getConstructor finds only a public no-argument constructor; a class
                        // without one throws NoSuchMethodException, which the catch below handles.
                        Constructor<?> cons = ((Class)mapElement.getValue()).getConstructor();
                        // The cast throws ClassCastException for a registered class that does not
                        // extend BaseAction; that is caught as well.
                        BaseAction object = (BaseAction)cons.newInstance();
                        // Like the switch branches, the new object loads itself from the full
                        // string before it is returned; an exception from fromJsonString also goes
                        // to the catch, and that object is dropped.
                        object.fromJsonString(jsonString);
                        // Returning on the first success means a later entry whose key differs
                        // only in letter case is never tried.
                        return object;
                    } catch (Exception e) {
                        // A failure is only printed and the loop moves on to the next entry; if
                        // nothing succeeds, the switch's ErrorAction is returned, so the caller
                        // gets the same result for a failed build as for an unknown type.
                        e.printStackTrace();
                    }
                }
            }
            // Reached when no key matched or every matching class failed to build; the result is
            // the ErrorAction made in the default branch.
            return returnAction;
        } else {
            // A switch hit is returned directly without consulting the map.
            return returnAction;
        }
    }
}
