/*
 * Singleton facade over a local Streamlabs OBS connection. Creating the instance registers it on
 * the PubSub bus and starts a background communication thread, and every command method builds a
 * JSON-RPC message and hands it to that thread's send. When the thread posts a
 * connection-established message, the subscriber sends event subscriptions and then data requests.
 * Replies come back through the thread, which calls updateScenes, updateAudioSources and
 * updateSourceVisibility to refresh the cached lists that the lookup methods scan. Streaming and
 * recording status is not cached here; it is read from the shared state manager, which the thread
 * keeps up to date.
 */
package app.integrations.slobs.v2;

import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.slobs.v2.msg.StreamlabsConnectionEstablishedMsg;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

public class StreamlabsOBS {

    /**
     * The communication thread connects to this port on the loopback address.
     */
    public static final int PORT = 28194;
    /**
     * Streaming status strings, compared case-insensitively by isStreaming against the stored
     * streaming state.
     */
    public static String STATUS_STREAMING_ENDING = "ending";
    public static String STATUS_STREAMING_ONLINE = "live";
    public static String STATUS_STREAMING_OFFLINE = "offline";
    public static String STATUS_STREAMING_RECONNECTING = "reconnecting";

    public static String STATUS_STREAMING_STARTING = "starting";

    /**
     * Recording status strings used by isRecording. "offline" and "starting" are the same text as
     * the streaming values, so only the state key tells them apart.
     */
    public static String STATUS_RECORDING_OFFLINE = "offline";
    public static String STATUS_RECORDING_ONLINE = "recording";
    public static String STATUS_RECORDING_STARTING = "starting";
    public static String STATUS_RECORDING_STOPPING = "stopping";

    /**
     * Fixed JSON-RPC ids for the two requests whose replies the communication thread recognises by
     * id. Every other outgoing message gets a random id.
     */
    public static int REQUEST_ID_SCENES = 2;
    public static int REQUEST_ID_AUDIO_SOURCES = 5;

    private static StreamlabsOBS instance;
    private ArrayList<StreamlabsObsScene> scenes = new ArrayList<>();
    private ArrayList<StreamlabsObsAudioSource> audioSources = new ArrayList<>();

    private StreamlabsObsCommunicationThread communicationThread;

    /**
     * Creates the instance on first call with double-checked locking. Because the constructor
     * starts the communication thread, that first call also begins connecting.
     */
    public static StreamlabsOBS get() {
        if (instance == null) {
            synchronized (StreamlabsOBS.class) {
                if (instance == null) {
                    instance = new StreamlabsOBS();
                }
            }
        }
        return instance;
    }

    private StreamlabsOBS() {
        init();
    }

    /**
     * Registration happens before the thread starts, so a connection made right away still
     * delivers its established message to this instance.
     */
    private void init() {
        PubSub.get().register(this);
        communicationThread = new StreamlabsObsCommunicationThread();
        communicationThread.start();
    }

    /**
     * Send 4 messages to request information about all scenes, the streaming service, the active scene and the audio sources.
     */
    public void refreshData() {
        // Only the scenes and audio-source requests carry fixed ids, so those replies go through
        // the thread's id-based branches into updateScenes and updateAudioSources.
        communicationThread.send(new StreamlabsOutgoingMessage(REQUEST_ID_SCENES, "getScenes", "ScenesService"));
        communicationThread.send(new StreamlabsOutgoingMessage("getModel", "StreamingService", new String[]{}));
        communicationThread.send(new StreamlabsOutgoingMessage("activeScene", "ScenesService", new String[]{}));
        communicationThread.send(new StreamlabsOutgoingMessage(REQUEST_ID_AUDIO_SOURCES, "getSources", "AudioService"));
    }

    /**
     * Sends four subscription requests. The thread logs each SUBSCRIPTION reply and later handles
     * the matching EVENT messages by their resource id.
     */
    private void setupServices() {
        communicationThread.send(new StreamlabsOutgoingMessage("sceneSwitched", "ScenesService", new String[]{}));
        communicationThread.send(new StreamlabsOutgoingMessage("streamingStatusChange", "StreamingService", new String[]{}));
        communicationThread.send(new StreamlabsOutgoingMessage("itemUpdated", "ScenesService", new String[]{}));
        communicationThread.send(new StreamlabsOutgoingMessage("recordingStatusChange", "StreamingService", new String[]{}));
    }

    public ArrayList<StreamlabsObsScene> getScenes() {
        return scenes;
    }

    /**
     * Returns the first scene whose name matches case-insensitively. It returns null when nothing
     * matches, including before the first scenes reply has filled the list.
     */
    public StreamlabsObsScene getSceneByName(String sceneName) {
        for (StreamlabsObsScene scene : scenes) {
            if (scene.getName().equalsIgnoreCase(sceneName)) {
                return scene;
            }
        }
        return null;
    }

    public ArrayList<StreamlabsObsAudioSource> getAudioSources() {
        return audioSources;
    }

    /**
     * Both the node id and the source name must match, case-insensitively, and the first such node
     * across all scenes wins. Matching is on getId, while updateSourceVisibility matches on the
     * scene item id.
     */
    public StreamlabsObsNode getSource(String itemId, String sourceName) {
        for (StreamlabsObsScene scene : scenes) {
            for (StreamlabsObsNode node : scene.getNodes()) {
                if (node.getId().equalsIgnoreCase(itemId) && node.getName().equalsIgnoreCase(sourceName)) {
                    return node;
                }
            }
        }
        return null;
    }

    public StreamlabsObsNode getSourceById(String id) {
        for (StreamlabsObsScene scene : scenes) {
            for (StreamlabsObsNode node : scene.getNodes()) {
                if (node.getId().equalsIgnoreCase(id)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Treats "live", "starting" and "reconnecting" as streaming; "ending", "offline" and any other
     * value give false. The stored state value is cast to String.
     */
    public boolean isStreaming() {
        String state = (String) StateAwarenessManager.getInstance().getStateById(States.STATE_SLOBS_STREAMING.id).get();
        if (state.equalsIgnoreCase(STATUS_STREAMING_ONLINE) || state.equalsIgnoreCase(STATUS_STREAMING_STARTING)|| state.equalsIgnoreCase(STATUS_STREAMING_RECONNECTING)) {
            return true;
        }
        return false;
    }

    /**
     * Only "recording" and "starting" count as recording; "stopping" and "offline" give false.
     */
    public boolean isRecording() {
        String state = (String) StateAwarenessManager.getInstance().getStateById(States.STATE_SLOBS_RECORDING.id).get();
        if (state.equalsIgnoreCase(STATUS_RECORDING_ONLINE) || state.equalsIgnoreCase(STATUS_RECORDING_STARTING)) {
            return true;
        }
        return false;
    }


    /**
     * Replaces the contents of the existing list rather than the reference, so a list obtained
     * earlier from getScenes sees the new scenes. Example: a visible node with id "abc" sets the
     * state keyed by the visibility state id followed by "abc" to "Shown".
     */
    public void updateScenes(ArrayList<StreamlabsObsScene> scenes) {
        this.scenes.clear();
        this.scenes.addAll(scenes);

        for (StreamlabsObsScene scene : scenes) {
            for (StreamlabsObsNode node : scene.getNodes()) {
                String visibleValue = "Hidden";
                if (node.isVisible()) {
                    visibleValue = "Shown";
                }

                StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_SOURCE_VISIBILITY.id + node.getId(), visibleValue);
            }
        }
    }

    /**
     * Matches on the scene item id and skips nodes without one. It updates every matching node in
     * every scene, not just the first. It does not touch the state manager; the thread's
     * itemUpdated branch does that itself.
     */
    public void updateSourceVisibility(String resourceId, boolean isVisible) {
        for (StreamlabsObsScene scene : scenes) {
            for (StreamlabsObsNode node : scene.getNodes()) {
                if (node.getSceneItemId() != null && node.getSceneItemId().equalsIgnoreCase(resourceId)) {
                    node.setVisible(isVisible);
                }
            }
        }
    }

    /**
     * Like updateScenes, this refills the same list object in place.
     */
    public void updateAudioSources(ArrayList<StreamlabsObsAudioSource> audioSources) {
        this.audioSources.clear();
        this.audioSources.addAll(audioSources);
    }

    /**
     * The scene id is sent as the single argument.
     */
    public void changeScene(StreamlabsObsScene scene) {
        communicationThread.send(new StreamlabsOutgoingMessage("makeSceneActive", "ScenesService", new String[]{scene.getId()}));
    }

    public void toggleStreamingState() {
        communicationThread.send(new StreamlabsOutgoingMessage("toggleStreaming", "StreamingService"));
    }

    public void toggleRecordingState() {
        communicationThread.send(new StreamlabsOutgoingMessage("toggleRecording", "StreamingService"));
    }

    public void startReplayBuffer() {
        communicationThread.send(new StreamlabsOutgoingMessage("startReplayBuffer", "StreamingService"));
    }

    public void stopReplayBuffer() {
        communicationThread.send(new StreamlabsOutgoingMessage("stopReplayBuffer", "StreamingService"));
    }

    public void saveReplayBuffer() {
        communicationThread.send(new StreamlabsOutgoingMessage("saveReplay", "StreamingService"));
    }

    public void enableStudioMode() {
        communicationThread.send(new StreamlabsOutgoingMessage("enableStudioMode", "TransitionsService"));
    }

    public void disableStudioMode() {
        communicationThread.send(new StreamlabsOutgoingMessage("disableStudioMode", "TransitionsService"));
    }

    public void executeStudioModeTransition() {
        communicationThread.send(new StreamlabsOutgoingMessage("executeStudioModeTransition", "TransitionsService"));
    }

    /**
     * The resource id is used as the message resource, and the mute flag is the single boolean
     * argument.
     */
    public void setMuteAudioSource(String resourceId, boolean mute) {
        communicationThread.send(new StreamlabsOutgoingMessage("setMuted", resourceId, new Boolean[]{mute}));
    }

    /**
     * Sends a request only. The cached node visibility changes when the resulting itemUpdated
     * event arrives.
     */
    public void setSourceVisibility(String resourceId, boolean show) {
        communicationThread.send(new StreamlabsOutgoingMessage("setVisibility", resourceId, new Boolean[]{show}));
    }

    /**
     * The thread posts this after every successful connect, so subscriptions and data are renewed
     * on each reconnection. Subscriptions are sent before the data requests.
     */
    @Subscribe
    public void onStreamlabsConnectionEstablishedMsg(StreamlabsConnectionEstablishedMsg msg) {
        setupServices();
        refreshData();
    }

}
