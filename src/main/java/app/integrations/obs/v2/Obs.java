/*
 * Keeps a single in-process mirror of the connected OBS instance and turns its events into
 * application state. The listener built in init receives scene, source, profile, collection,
 * transition and audio lists, replaces the cached lists, and rebuilds sorted name lists. Status
 * events for recording, streaming, the replay buffer, studio mode, filters and mute are written to
 * StateStore or StateAwarenessManager under fixed keys. The public command methods only enqueue
 * messages on the communication thread. loadDynamicVars registers text placeholders that read
 * those stored strings back and format them, so they show values only after the matching events
 * have arrived.
 */
package app.integrations.obs.v2;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.frames.Messages;
import app.integrations.obs.msg.ObsSourceOutputImageAvailable;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Singleton facade: get() creates it, the constructor starts the communication thread, and every
 * command method afterwards assumes communicationThread is non-null.
 */
public class Obs {

    /**
     * Lazily created by get(); the constructor has the side effect of starting the communication
     * thread.
     */
    private static Obs instance;

    public static final int WARNING_CODE_NO_PRO_REMOTE_CONNECTION = 10001;

    public static double[] PERCENTAGE_TO_DB_CHART = { -99, -64, -41.5, -25.8, -15.4, -7, -4.2, -1.4, 0 };

    /* STATES */
    public static final String STATUS_REPLAY_STARTED = "Started";
    /**
     * These four strings are the values written for the replay-buffer state in
     * onReplayBufferStateChange, so anything comparing that state must use these exact spellings.
     */
    public static final String STATUS_REPLAY_STARTING = "Starting";
    public static final String STATUS_REPLAY_STOPPING = "Stopping";
    public static final String STATUS_REPLAY_STOPPED = "Stopped";

    /**
     * Replaced by init() on every restart; command methods always enqueue on whichever thread is
     * current.
     */
    private ObsCommunicationThread communicationThread;

    /* PROFILES */
    // Our main list of profiles ( strings ) will be sorted etc
    private ArrayList<String> profilesStrings = new ArrayList<>();
    // This list below is used for lower level operations
    private ArrayList<ObsProfile> profiles = new ArrayList<>();

    // This list below is used for lower level operations
    private ArrayList<ObsSceneCollection> sceneCollections = new ArrayList<>();
    // Our main list of scene collections ( strings ) will be sorted etc
    private ArrayList<String> sceneCollectionsStrings = new ArrayList<>();

    // Our main list of scenes ( strings ) will be sorted etc
    private ArrayList<String> sceneStrings = new ArrayList<>();
    // This list below is used for lower level operations
    private ArrayList<ObsScene> scenes = new ArrayList<>();

    /* INLINE_SOURCES */
    // This list below is used for lower level operations
    private ArrayList<ObsSource> sources = new ArrayList<>();
    // Our main list of sources ( strings ) will be sorted etc
    private ArrayList<String> sourcesStrings = new ArrayList<>();

    /**
     * Replaced wholesale by onSpecialSourcesList; callers holding an earlier reference from
     * getObsAudioSources keep the old list.
     */
    private ArrayList<String> audioSources = new ArrayList<>();

    /* TRANSITIONS */
    private ArrayList<String> transitions = new ArrayList<>();
    /**
     * Starts as "" and is overwritten by each onTransitionSwitched event; setPreviewToLive reads
     * it to choose how to transition.
     */
    private String currentTransitionName;

    /**
     * Double-checked creation: the unsynchronized test skips locking once the instance exists, and
     * the second test inside the lock stops two racing first callers from each building an
     * instance and starting two threads.
     */
    public static Obs get() {
        if (instance == null) {
            synchronized (Obs.class) {
                if (instance == null) {
                    instance = new Obs();
                }
            }
        }
        return instance;
    }

    /**
     * The transition name is set before init so the field already has a value when events start
     * arriving on the new thread.
     */
    private Obs() {
        currentTransitionName = "";
        init();
    }

    /**
     * Kills the current thread before init builds and starts a fresh one; cached lists are not
     * cleared, so old scenes and sources stay visible until the new thread reports fresh lists.
     */
    public void restart() {
        communicationThread.kill();
        init();
    }

    /**
     * All cache updates happen inside this listener, so they run wherever the communication thread
     * calls it.
     */
    private void init() {
        // Start our client
        this.communicationThread = new ObsCommunicationThread(new ObsCommunicationThread.EventListener() {

            @Override
            public void onWarning(int warningCode) {
            }

            @Override
            public void onScenesList(ArrayList<ObsScene> newScenes) {
                // The object list is swapped by reference, while sceneStrings is cleared and
                // refilled in place, so a list obtained earlier from getScenesStrings sees the new
                // names but one from getScenes still holds the old objects.
                scenes = newScenes;
                sceneStrings.clear();
                for (ObsScene scene : scenes) {
                    sceneStrings.add(scene.getName());
                }
                // Case-insensitive sort, so "alpha", "Beta", "gamma" stay in that order instead of
                // uppercase names sorting first.
                Collections.sort(sceneStrings, String.CASE_INSENSITIVE_ORDER);
            }

            @Override
            public void onSourcesList(ArrayList<ObsSource> newSources) {
                sources = newSources;
                sourcesStrings.clear();
                for (ObsSource src : sources) {
                    sourcesStrings.add(src.getName());
                }
                Collections.sort(sourcesStrings, String.CASE_INSENSITIVE_ORDER);
            }

            @Override
            public void onProfilesList(ArrayList<ObsProfile> newProfiles) {
                profiles = newProfiles;
                profilesStrings.clear();
                for (ObsProfile profile : profiles) {
                    profilesStrings.add(profile.getName());
                }
                Collections.sort(profilesStrings, String.CASE_INSENSITIVE_ORDER);
            }

            @Override
            public void onSceneCollectionsList(ArrayList<ObsSceneCollection> newSceneCollections) {
                sceneCollections = newSceneCollections;
                sceneCollectionsStrings.clear();
                for (ObsSceneCollection profile : sceneCollections) {
                    sceneCollectionsStrings.add(profile.getName());
                }
                Collections.sort(sceneCollectionsStrings, String.CASE_INSENSITIVE_ORDER);
            }

            @Override
            public void onTransitionsList(ArrayList<String> newTransitions) {
                // Unlike the other lists, transitions are stored as received, neither copied nor
                // sorted.
                transitions = newTransitions;
            }

            @Override
            public void onSourceInfo(String name, boolean isMuted, double volume) {
                // Volume arrives here as a dB value, unlike onSourceVolumeChange which passes a
                // factor; an unknown name updates only a throwaway placeholder from
                // getSourceByName.
                getSourceByName(name).updateVolumeWithDbValue(volume);
                getSourceByName(name).updateMuted(isMuted);
            }

            @Override
            public void onSceneChange(String newSceneName) {
                // Null or empty scene names are ignored, so the stored current scene keeps its
                // last real value.
                if (!Tools.isNullOrEmpty(newSceneName)) {
                    StateStore.getInstance().setStringState("STATE_ID_ON_OBS_SCENE_CHANGED", newSceneName);
                }
            }

            @Override
            public void onSourceVolumeChange(String name, double volume) {
                // Factor-based volume update; the lookup is case-insensitive and falls back to a
                // discarded placeholder.
                getSourceByName(name).updateVolumeWithFactorValue(volume);
            }

            @Override
            public void onRecordingStateChange(String event) {
                // Each recognised event becomes a lowercase word under one key, e.g.
                // "RecordingPaused" stores "paused"; any other event string leaves the state
                // unchanged.
                switch (event) {
                    case "RecordingStarting":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "starting");
                        break;
                    case "RecordingStarted":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "started");
                        break;
                    case "RecordingStopping":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "stopping");
                        break;
                    case "RecordingStopped":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "stopped");
                        break;
                    case "RecordingPaused":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "paused");
                        break;
                    case "RecordingResumed":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_RECORDING_STATE", "resumed");
                        break;
                }
            }

            @Override
            public void onReplayBufferStateChange(String event) {
                // Same pattern as recording, but written through StateAwarenessManager using the
                // STATUS_REPLAY constants; unmatched events are ignored.
                switch (event) {
                    case "ReplayStarting":
                        StateAwarenessManager.getInstance().updateState(States.STATE_OBS_REPLAY_BUFFER_STATES.id, STATUS_REPLAY_STARTING);
                        break;
                    case "ReplayStarted":
                        StateAwarenessManager.getInstance().updateState(States.STATE_OBS_REPLAY_BUFFER_STATES.id, STATUS_REPLAY_STARTED);
                        break;
                    case "ReplayStopping":
                        StateAwarenessManager.getInstance().updateState(States.STATE_OBS_REPLAY_BUFFER_STATES.id, STATUS_REPLAY_STOPPING);
                        break;
                    case "ReplayStopped":
                        StateAwarenessManager.getInstance().updateState(States.STATE_OBS_REPLAY_BUFFER_STATES.id, STATUS_REPLAY_STOPPED);
                        break;
                }
            }

            @Override
            public void onSourceVisibilityChanged(String sourceName, String filterName, boolean isEnabled) {
                // The name is tried as a scene first; only when that lookup yields an invalid
                // placeholder is it treated as a source, so a scene and a source with the same
                // name resolve to the scene.
                ObsScene scene = getSceneByName(sourceName);
                if (!scene.isValid()) {
                    getSourceByName(sourceName).getFilterByName(filterName).updateVisibile(isEnabled);
                } else {
                    scene.getFilterByName(filterName).updateVisibile(isEnabled);
                }

                // The state id is prefix + source + filter with no separator, e.g. sourceName
                // "Cam" and filterName "Blur" give the prefix followed by "CamBlur".
                StateAwarenessManager.getInstance().updateState(States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + sourceName + filterName,
                        isEnabled ? "Visible" : "Hidden");
            }

            @Override
            public void onSceneNameChange(String oldName, String newName) {
                // Renames the cached scene in place; sceneStrings is not rebuilt, and an unknown
                // old name renames only a placeholder.
                getSceneByName(oldName).setName(newName);
            }

            @Override
            public void onPreviewSceneChange(String sceneName) {
                StateStore.getInstance().setStringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED", sceneName);
            }

            @Override
            public void onProfileChanged(String profileName) {
                StateStore.getInstance().setStringState("STATE_ID_ON_OBS_PROFILE_CHANGED", profileName);
            }

            @Override
            public void onTransitionSwitched(String newTransitionName) {
                // Later calls to setPreviewToLive use this name.
                currentTransitionName = newTransitionName;
            }

            @Override
            public void onSetupChanged(boolean isSceneAffected) {
            }

            @Override
            public void onFiltersListForSource(ArrayList<ObsSourceFilter> filters, String sourceName) {
                // Replaces the filter list of the matching cached source; if none matches, the
                // placeholder absorbs it and nothing is kept.
                getSourceByName(sourceName).updateFilters(filters);
            }

            @Override
            public void onStreamingStateChange(String event) {
                switch (event) {
                    case "StreamStarting":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_STREAMING_STATE", "starting");
                        break;
                    case "StreamStarted":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_STREAMING_STATE", "started");
                        break;
                    case "StreamStopping":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_STREAMING_STATE", "stopping");
                        break;
                    case "StreamStopped":
                        StateStore.getInstance().setStringState("STATE_ID_ON_OBS_STREAMING_STATE", "stopped");
                        break;
                }

            }

            @Override
            public void onSourceVisibilityChange(String item, boolean item_visibility) {
                // The key is the prefix with the item name appended directly, one key per item.
                StateStore.getInstance().setStringState("STATE_ID_OBS_PREFIX" + item, (item_visibility) ? "visible" : "invisible");
            }

            @Override
            public void onSourceMuteStateChange(String source, boolean isMuted) {
                // Key is the muted-state id followed by the source name, with the value chosen
                // from the two States constants.
                StateAwarenessManager.getInstance().updateState(States.STATE_OBS_SOURCE_MUTED.id + source,
                        isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
            }

            @Override
            public void onVideoUpdate(String source, String img) {
                // Strip the data URI prefix, keeping only the encoded image
                int location = img.indexOf(",");
                // If no comma exists indexOf returns -1, so substring(0) posts the whole string
                // unchanged.
                PubSub.get().post(new ObsSourceOutputImageAvailable(source, img.substring(location + 1)));
            }

            @Override
            public void onStreamStatsUpdate(long totalStreamTime, long kbpersec, long strain) {
                // Numbers are stored as decimal strings; the stream time, kb/s and strain
                // placeholders in loadDynamicVars parse them back with Double.parseDouble.
                StateStore.getInstance().setStringState("STATE_OBS_TOTAL_STREAM_TIME", totalStreamTime + "");
                StateStore.getInstance().setStringState("STATE_OBS_KILOBITS_PER_SEC", kbpersec + "");
                StateStore.getInstance().setStringState("STATE_OBS_STRAIN", strain + "");
            }

            @Override
            public void onStudioModeSwitch(boolean isOn) {
                StateAwarenessManager.getInstance().updateState(States.STATE_OBS_STUDIO_MODE.id, isOn ? "On" : "Off");
            }

            @Override
            public void onSpecialSourcesList(ArrayList<String> newSpecialSources) {
                // Stored as received, replacing the previous list reference.
                audioSources = newSpecialSources;
            }

            @Override
            public void onFiltersListForScene(ArrayList<ObsSourceFilter> filters, String sceneName) {
                // Filters for an unknown scene land on a new ObsScene that is immediately
                // discarded.
                getSceneByName(sceneName).updateFilters(filters);
            }

        });

        // Let's start the thread
        this.communicationThread.start();
    }

    /**
     *
     * @return an ArrayList of all available Scenes in OBS
     */
    public ArrayList<String> getScenesStrings() {
        // Returns the live list, not a copy; the listener clears and refills it in place when a
        // new scene list arrives.
        return sceneStrings;
    }

    /**
     *
     * @return an ArrayList of all available Scenes in OBS (fulldata)
     */
    public ArrayList<ObsScene> getScenes() {
        // Returns the current list reference, which the listener replaces rather than mutates on
        // each update.
        return scenes;
    }

    /**
     *
     * @return an ArrayList of all available Sources
     */
    public ArrayList<String> getSourcesStrings() {
        // Same live, in-place-refreshed list as the scene names.
        return sourcesStrings;
    }

    /**
     *
     * @return an ArrayList of all available Sources (fulldata)
     */
    public ArrayList<ObsSource> getSources() {
        return sources;
    }

    /**
     *
     * @return an ArrayList of all available Profiles
     */
    public ArrayList<String> getProfilesStrings() {
        return profilesStrings;
    }

    /**
     *
     * @return an ArrayList of all available Scene Collections
     */
    public ArrayList<String> getSceneCollections() {
        return sceneCollectionsStrings;
    }

    /**
     *
     * @return an ArrayList of all available Transitions
     */
    public ArrayList<String> getTransitions() {
        return transitions;
    }

    /**
     * Filled only by onSpecialSourcesList; empty until that event arrives.
     */
    public ArrayList<String> getObsAudioSources() {
        return audioSources;
    }

    /**
     * Returns a source by its name
     *
     * @param sourceName
     * @return ObsSource
     */
    public ObsSource getSourceByName(String sourceName) {
        // Linear, case-insensitive scan; with duplicate names the first in list order wins.
        for (ObsSource src : sources) {
            if (src.getName().equalsIgnoreCase(sourceName)) {
                return src;
            }
        }
        // Never returns null: a miss yields a fresh ObsSource with an empty name, so callers can
        // chain calls, but changes to it are not stored anywhere.
        return new ObsSource("");
    }

    public ObsScene getSceneByName(String sceneName) {
        for (ObsScene scene : scenes) {
            if (scene.getName().equalsIgnoreCase(sceneName)) {
                return scene;
            }
        }
        // Miss returns a new ObsScene, which the visibility handler detects through isValid().
        return new ObsScene();
    }

    /**
     * Returns a profile by its name
     *
     * @param profileName
     * @return ObsProfile
     */
    public ObsProfile getProfileByName(String profileName) {
        for (ObsProfile profile : profiles) {
            if (profile.getName().equalsIgnoreCase(profileName)) {
                return profile;
            }
        }
        // Placeholder with an empty name on a miss, matching the other lookups.
        return new ObsProfile("");
    }

    /**
     * Returns a scene collection by its name
     *
     * @param sceneCollectionName
     * @return ObsSceneCollection
     */
    public ObsSceneCollection getSceneCollectionByName(String sceneCollectionName) {
        for (ObsSceneCollection sc : sceneCollections) {
            if (sc.getName().equalsIgnoreCase(sceneCollectionName)) {
                return sc;
            }
        }
        return new ObsSceneCollection("");
    }

    /**
     * Puts a message into our queue
     *
     * @param message
     */
    public void addMessageToQueue(ObsMessage message) {
        // Generic path for commands without a dedicated method; ordering relative to other
        // commands is whatever the thread's queue gives.
        this.communicationThread.addToQueue(message);
    }

    /**
     * Starts recording
     */
    public void startRecording() {
        communicationThread.addToQueue(new ObsMessage("StartRecording"));
    }

    /**
     * Stops recording
     */
    public void stopRecording() {
        communicationThread.addToQueue(new ObsMessage("StopRecording"));
    }

    /**
     * Toggles recording
     */
    public void toggleRecording() {
        communicationThread.addToQueue(new ObsMessage("StartStopRecording"));
    }

    /**
     * Pause recording
     */
    public void pauseRecording() {
        communicationThread.addToQueue(new ObsMessage("PauseRecording"));
    }

    /**
     * Resumes recording
     */
    public void resumeRecording() {
        communicationThread.addToQueue(new ObsMessage("ResumeRecording"));
    }

    public void startReplayBuffer() {
        communicationThread.addToQueue(new ObsMessage("StartReplayBuffer"));
    }

    public void stopReplayBuffer() {
        communicationThread.addToQueue(new ObsMessage("StopReplayBuffer"));
    }

    public void toggleReplayBuffer() {
        communicationThread.addToQueue(new ObsMessage("StartStopReplayBuffer"));
    }

    public void saveReplayBuffer() {
        communicationThread.addToQueue(new ObsMessage("SaveReplayBuffer"));
    }

    /**
     * Takes current preview to live
     */
    public void setPreviewToLive() {
        // A null name uses the plain preview-to-live call; any other value, including the initial
        // "", is passed as the transition name.
        if (currentTransitionName == null) {
            communicationThread.startTransitionPreviewToLive();
        } else {
            communicationThread.setTransitionToLiveWithTranstionName(currentTransitionName);
        }
    }

    /**
     * Sets the current transition
     *
     * @param transitionName
     */
    public void setTransition(String transitionName) {
        // Delegates directly to the thread rather than queueing an ObsMessage here.
        communicationThread.setTransition(transitionName);
    }

    /**
     * Starts stream
     */
    public void startStream() {
        communicationThread.addToQueue(new ObsMessage("StartStreaming"));
    }

    /**
     * Stops stream
     */
    public void stopStream() {
        communicationThread.addToQueue(new ObsMessage("StopStreaming"));
    }

    /**
     * Sets studio mode
     *
     * @param isEnable
     */
    public void setStudioMode(boolean isEnable) {
        if (isEnable) {
            communicationThread.addToQueue(new ObsMessage("EnableStudioMode"));
        } else {
            communicationThread.addToQueue(new ObsMessage("DisableStudioMode"));
        }
    }

    /**
     * Toggles studio mode
     */
    public void toggleStudioMode() {
        communicationThread.addToQueue(new ObsMessage("ToggleStudioMode"));
    }

    /**
     * Takes a screenshot
     */
    public void takeScreenShot(String sourceName, String filePath, String format, int quality) {

        // The magic source name to be replaced with current scene name
        if (sourceName.equalsIgnoreCase(Messages.getString("OnSourceOutputToIconEvent.current_scene"))) {
            // Compared case-insensitively against a localized label, so sourceName must be
            // non-null; the substitute is the last scene stored by onSceneChange, which may be
            // absent if no scene event has been seen.
            sourceName = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_SCENE_CHANGED");
        }

        // The magic source name to be replaced with current preview scene name
        if (sourceName.equalsIgnoreCase(Messages.getString("OnSourceOutputToIconEvent.current_preview_scene"))) {
            sourceName = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED");
        }

        ObsMessage msg = new ObsMessage("TakeSourceScreenshot");
        msg.addData("sourceName", sourceName);
        msg.addData("saveToFilePath", filePath);
        msg.addData("compressionQuality", quality);
        // Normalized so " PNG " becomes "png"; filePath and quality are passed through as given.
        msg.addData("fileFormat", format.trim().toLowerCase());
        communicationThread.addToQueue(msg);
    }

    public void updateVideo(String sourceName, int w, int h) {
        // Unlike takeScreenShot, the image is embedded as PNG at full quality and sized to w by h
        // rather than saved to a file; the second constructor argument distinguishes this request,
        // and the embedded result comes back through onVideoUpdate.
        ObsMessage msg = new ObsMessage("TakeSourceScreenshot", 111);
        msg.addData("sourceName", sourceName);
        msg.addData("embedPictureFormat", "png");
        msg.addData("compressionQuality", 100.0F);
        msg.addData("width", w);
        msg.addData("height", h);
        communicationThread.addToQueue(msg);
    }

    /**
     * Static and independent of the singleton: builds one "OBS" group and registers it once, so
     * calling it twice registers a second group. Each formatter reads its state at format time and
     * replaces its code in the text.
     */
    public static void loadDynamicVars() {
        DynamicGroup group = new DynamicGroup("OBS");

        group.add(new DynamicVar.Builder().id("obs_cpu_nodigits").name(Messages.getString("DynamicText.obs_cpu_nodecimals"))
                .code("$obs_cpu_nodigits").setFormatter((var, text) -> {
                    try {
                        // A missing or non-numeric state throws, and the catch returns the text
                        // untouched, leaving "$obs_cpu_nodigits" visible.
                        double cpuPercentage = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_CPU"));
                        return text.replace(var.getCode(), String.format("%.0f", cpuPercentage));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR: " + e);
                        return text;
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_cpu").name(Messages.getString("DynamicText.obs_cpu")).code("$obs_cpu")
                .setFormatter((var, text) -> {
                    try {
                        double cpuPercentage = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_CPU"));
                        // Two decimals, e.g. a stored "12.3456" shows as "12.35".
                        return text.replace(var.getCode(), String.format("%.2f", cpuPercentage));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR: " + e);
                        return text;
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_fps").name(Messages.getString("DynamicText.obs_fps")).code("$obs_fps")
                .setFormatter((var, text) -> {
                    try {
                        double fps = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_FPS"));
                        // Same parse-and-format path as CPU; on failure the code stays in the
                        // text.
                        return text.replace(var.getCode(), String.format("%.2f", fps));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR: " + e);
                        return text;
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_free_disc_space_gb").name(Messages.getString("DynamicText.obs_free_disc_space_gb"))
                .code("$obs_free_disc_space_gb")
                .setFormatter((var, text) -> {
                    try {
                        double freeDiscSpace = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_FREE_DISC"));
                        // Divides the stored number by 1000 and rounds to a whole number, e.g.
                        // 52340 becomes 52.34, shown as "52".
                        freeDiscSpace = freeDiscSpace / 1000;
                        return text.replace(var.getCode(), String.format("%.0f", freeDiscSpace));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR: " + e);
                        return text;
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_free_disc_space_mb").name(Messages.getString("DynamicText.obs_free_disc_space_mb"))
                .code("$obs_free_disc_space")
                .setFormatter((var, text) -> {
                    try {
                        double freeDiscSpace = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_FREE_DISC"));
                        // Same state as the GB variant but shown undivided, rounded to whole
                        // units.
                        return text.replace(var.getCode(), String.format("%.0f", freeDiscSpace));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR: " + e);
                        return text;
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_mem_usage").name(Messages.getString("DynamicText.obs_mem_usage"))
                .code("$obs_memory_usage").setFormatter((var, text) -> {
                    try {
                        double mem = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_MEMORY_USAGE"));
                        // Rounded to a whole number with "%.0f", e.g. 512.6 shows as "513".
                        return text.replace(var.getCode(), String.format("%.0f", mem));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR: " + e);
                        return text;
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_stream_time_full").name(Messages.getString("DynamicText.obs_stream_time_full"))
                .code("$obs_stream_time_full")
                .setFormatter((var, text) -> {
                    try {
                        double streamTime = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_TOTAL_STREAM_TIME"));
                        // Splits seconds into h:m:s, e.g. 3725 gives 1 hour, (3725 - 3600) / 60 =
                        // 2 minutes and 5 seconds, shown as "01:02:05"; unlike the placeholders
                        // above, a parse failure shows "-".
                        int hours = (int) (streamTime / 3600);
                        int minutes = (int) ((streamTime - hours * 3600) / 60);
                        int seconds = (int) (streamTime - hours * 3600 - minutes * 60);
                        return text.replace(var.getCode(), String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } catch (Exception e) {
                        return text.replace(var.getCode(), "-");
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_stream_time").name(Messages.getString("DynamicText.obs_stream_time"))
                .code("$obs_stream_time")
                .setFormatter((var, text) -> {
                    try {
                        double streamTime = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_TOTAL_STREAM_TIME"));
                        int hours = (int) (streamTime / 3600);
                        int minutes = (int) ((streamTime - hours * 3600) / 60);
                        int seconds = (int) (streamTime - hours * 3600 - minutes * 60);
                        // Drops empty leading units: 3725 gives "1:02:05", 75 gives "1:15" and 42
                        // gives "42"; the leading unit is not zero-padded.
                        if (hours > 0) {
                            return text.replace(var.getCode(), hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                        } else if (minutes > 0) {
                            return text.replace(var.getCode(), minutes + ":" + String.format("%02d", seconds));
                        } else {
                            return text.replace(var.getCode(), seconds + "");
                        }
                    } catch (Exception e) {
                        return text.replace(var.getCode(), "-");
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_kb_per_sec").name(Messages.getString("DynamicText.obs_kb_per_sec"))
                .code("$obs_kb_per_sec")
                .setFormatter((var, text) -> {
                    try {
                        // Value comes from onStreamStatsUpdate; until that event fires the parse
                        // fails and "-" is shown.
                        double kbpersec = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_KILOBITS_PER_SEC"));
                        return text.replace(var.getCode(), String.format("%.0f", kbpersec));
                    } catch (Exception e) {
                        return text.replace(var.getCode(), "-");
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        group.add(new DynamicVar.Builder().id("obs_strain").name(Messages.getString("DynamicText.obs_strain")).code("$obs_strain")
                .setFormatter((var, text) -> {
                    try {
                        double strain = Double.parseDouble(StateStore.getInstance().getStringState("STATE_OBS_STRAIN"));
                        // Rounded to a whole number; a failure both prints the error and shows
                        // "-".
                        return text.replace(var.getCode(), String.format("%.0f", strain));
                    } catch (Exception e) {
                        System.out.println("STATE PARSING ERROR: " + e);
                        return text.replace(var.getCode(), "-");
                    }
                }).excludeFromEvents().excludeFromIfStatements().build());

        // Unlike the numeric placeholders, this one uses the shared string formatter on the
        // current scene key and stays available to events and if-statements.
        group.add(new DynamicVar.Builder().id("obs_current_scene").name(Messages.getString("DynamicText.obs_current_scene"))
                .code("$obs_current_scene").setFormatter(new SimpleDynamicVarStringStateFormatter("$obs_current_scene", "STATE_ID_ON_OBS_SCENE_CHANGED"))
                .build());

        // Registration happens once all placeholders are added, so they become available together.
        DynamicVarManager.get().register(group);
    }

}
