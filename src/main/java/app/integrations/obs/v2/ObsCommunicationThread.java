/*
 * Runs one daemon thread that owns the obs-websocket connection. run() connects, waits up to ten
 * seconds for the GetAuthRequired/Authenticate handshake, then drains the request queue and asks
 * for statistics every two seconds; it reconnects five seconds after the socket dies. Every
 * outgoing message is recorded in pendingRequests under its message id, and replies arriving
 * through socketListener are matched back to their request so handleResponse can dispatch on the
 * request type. Unsolicited messages go to handleEvent. Both paths report through the
 * EventListener and may send follow-up requests directly, bypassing the queue.
 */
package app.integrations.obs.v2;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.upgrades.UpgradePurchaseInfo;
import app.utils.StateStore;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The connection to OBS Studio through obs-websocket (protocol 4.x).
 * Connects to ws://obsIp:obsPort, authenticates, keeps the lists of OBS up to date, sends the queued requests,
 * routes every reply to the request that asked for it and turns the OBS events into {@link EventListener} calls.
 * When OBS goes away it connects again.
 */
public class ObsCommunicationThread extends Thread {

    private static final String LOG_TAG = "OBS";

    /**
     * Wait between a lost or failed connection and the next attempt, in milliseconds.
     */
    private static final long RECONNECT_DELAY = 5000;
    /**
     * Time from connectedAt within which the handshake must finish; after that the socket is
     * killed and run() reconnects.
     */
    private static final long AUTHENTICATION_TIMEOUT = 10000;
    /**
     * Minimum time between GetStats requests while authenticated.
     */
    private static final long STATS_INTERVAL = 2000;

    /* Fixed message ids: the replies are routed by these */
    private static final String ID_SOURCE_FILTERS = "108";
    /**
     * Both filter ids go with GetSourceFilters, and the reply's id decides whether the filters are
     * reported for a scene or for a source. requestFilters and requestVolume parse these ids with
     * Integer.parseInt, so each must stay a numeric string.
     */
    private static final String ID_SCENE_FILTERS = "109";
    /**
     * Only a GetSceneItemProperties reply carrying this id is turned into a visibility toggle.
     */
    private static final String ID_SCENE_ITEM_PROPERTIES = "110";
    /**
     * Only a TakeSourceScreenshot reply carrying this id is reported as a thumbnail.
     */
    private static final String ID_THUMBNAIL = "111";
    private static final String ID_VOLUME = "1020";

    private final EventListener listener;
    /**
     * Requests from callers wait here. run() takes them only while authenticated and clears them
     * whenever a connection attempt fails.
     */
    private final LinkedBlockingQueue<ObsMessage> queue = new LinkedBlockingQueue<>();
    // Requests waiting for their reply, by message id. A fixed id can have several requests waiting: OBS answers in order.
    private final Map<String, Deque<ObsMessage>> pendingRequests = new HashMap<>();
    /**
     * Names from the last GetSceneList, updated at once on renames; handleEvent uses this set to
     * tell whether a filter change belongs to a scene or to a source.
     */
    private final Set<String> sceneNames = ConcurrentHashMap.newKeySet();

    /**
     * Read by run() and cleared by kill() from another thread, hence volatile.
     */
    private volatile boolean isRunning = true;
    /**
     * False from each connect until a successful GetAuthRequired or Authenticate reply; run()
     * sends queued requests only while it is true.
     */
    private volatile boolean isAuthenticated = false;
    /**
     * Null before the first connection and after onDisconnected. Each method copies it to a local
     * first, so the null check and the call see the same socket.
     */
    private volatile ObsWebSocket socket;
    /**
     * Set when a socket opens; the authentication timeout is measured from it.
     */
    private long connectedAt = 0;
    private long lastStatsRequest = 0;
    /**
     * These log-once flags suppress repeats until the condition clears: hasLoggedConnectionError
     * on a successful connect, hasWarnedRemoteConnection on a local or Pro attempt, and
     * hasLoggedDroppedMessages on authentication.
     */
    private boolean hasLoggedConnectionError = false;
    private boolean hasWarnedRemoteConnection = false;
    private boolean hasLoggedDroppedMessages = false;

    public ObsCommunicationThread(EventListener listener) {
        super("OBS Communication");
        // As a daemon thread it does not keep the JVM running.
        setDaemon(true);
        this.listener = listener;
    }

    @Override
    public void run() {
        while (isRunning) {
            ObsWebSocket currentSocket = socket;

            // A dead socket is reported once through onDisconnected, followed by the delay. On the
            // first pass, with no socket yet, the connection is tried at once.
            if (currentSocket == null || currentSocket.isKilled()) {
                if (currentSocket != null) {
                    onDisconnected();
                    pause(RECONNECT_DELAY);
                }
                if (!connect()) {
                    // A failed attempt empties the queue, so requests made while OBS is away are
                    // discarded rather than replayed on reconnect.
                    dropQueuedMessages();
                    pause(RECONNECT_DELAY);
                }
                continue;
            }

            if (!isAuthenticated) {
                // Example: a socket opened at t=0 with no successful handshake reply by t=10001 ms
                // is killed; the next pass sees it killed and reconnects after RECONNECT_DELAY.
                if (System.currentTimeMillis() - connectedAt > AUTHENTICATION_TIMEOUT) {
                    Logger.get().logError(LOG_TAG, "OBS did not complete the authentication, connecting again.");
                    currentSocket.kill();
                } else {
                    // The short sleep keeps this check from spinning; the queue is not touched
                    // until authentication completes.
                    pause(50);
                }
                continue;
            }

            try {
                // The 250 ms timeout lets the loop recheck isRunning, the socket and the stats
                // timer even when nothing is queued; at most one queued request is sent per pass.
                ObsMessage message = queue.poll(250, TimeUnit.MILLISECONDS);
                if (message != null) {
                    send(message);
                }
            } catch (InterruptedException e) {
                // stopping, or woken up
            }

            if (System.currentTimeMillis() - lastStatsRequest >= STATS_INTERVAL) {
                lastStatsRequest = System.currentTimeMillis();
                // GetStats goes straight to send, and its reply is handled in the GetStats case of
                // handleResponse.
                send(new ObsMessage("GetStats"));
            }
        }

        // After the loop ends, the last socket is killed; onMessage already ignores messages once
        // isRunning is false.
        ObsWebSocket currentSocket = socket;
        if (currentSocket != null) {
            currentSocket.kill();
        }
        Logger.get().log(LOG_TAG, "OBS communication stopped.");
    }

    /**
     * Stops this connection for good (a new thread is made to connect again).
     */
    public void kill() {
        // The flag is cleared before interrupting, so when the interrupted poll or sleep returns,
        // the loop condition sees false and exits.
        isRunning = false;
        interrupt();
        ObsWebSocket currentSocket = socket;
        if (currentSocket != null) {
            // The socket is also killed directly, so the connection closes without waiting for the
            // loop.
            currentSocket.kill();
        }
    }

    public void addToQueue(ObsMessage message) {
        // The queue is unbounded. The message is sent only once the connection is authenticated,
        // and it is dropped if a connection attempt fails first.
        queue.add(message);
    }

    /**
     * Studio mode: transitions the preview scene to program with the current transition.
     */
    public void startTransitionPreviewToLive() {
        addToQueue(new ObsMessage("TransitionToProgram"));
    }

    /**
     * Studio mode: transitions the preview scene to program with the given transition.
     */
    public void setTransitionToLiveWithTranstionName(String transitionName) {
        // Null or empty names fall back to the plain TransitionToProgram request.
        if (transitionName == null || transitionName.isEmpty()) {
            // the current transition is not known yet
            startTransitionPreviewToLive();
            return;
        }
        ObsMessage msg = new ObsMessage("TransitionToProgram");
        JSONObject transition = new JSONObject();
        transition.put("name", transitionName);
        // with-transition is sent as an object holding the name, e.g. {"name": "Fade"}.
        msg.addData("with-transition", transition);
        addToQueue(msg);
    }

    public void setTransition(String transitionName) {
        ObsMessage msg = new ObsMessage("SetCurrentTransition");
        msg.addData("transition-name", transitionName);
        addToQueue(msg);
    }

    /* CONNECTION */

    private boolean connect() {
        String ip = Pref.get().getObsIp();
        int port = Pref.get().getObsPort();

        // A remote address needs the Pro upgrade. Without it the attempt fails, and run() drops
        // the queue and retries every RECONNECT_DELAY; the warning is given only on the first
        // refusal.
        if (!isLocalAddress(ip) && !hasProUpgrade()) {
            if (!hasWarnedRemoteConnection) {
                hasWarnedRemoteConnection = true;
                Logger.get().logError(LOG_TAG, "OBS runs on another computer (" + ip + "). Connecting to OBS on another computer needs the Pro upgrade.");
                listener.onWarning(Obs.WARNING_CODE_NO_PRO_REMOTE_CONNECTION);
            }
            return false;
        }
        // Reset so that a later refusal, after a local or Pro attempt, warns again.
        hasWarnedRemoteConnection = false;

        URI uri;
        try {
            uri = new URI("ws://" + ip + ":" + port);
        } catch (Exception e) {
            if (!hasLoggedConnectionError) {
                hasLoggedConnectionError = true;
                Logger.get().logError(LOG_TAG, "Invalid OBS address: " + ip + ":" + port);
            }
            return false;
        }

        // Pending requests of the old connection are dropped before the new socket opens, so
        // replies carrying ids from the old connection find no request.
        isAuthenticated = false;
        clearPendingRequests();

        ObsWebSocket newSocket = new ObsWebSocket(uri, socketListener);
        // A socket that is already killed right after construction counts as a failed attempt.
        if (newSocket.isKilled()) {
            return false;
        }

        connectedAt = System.currentTimeMillis();
        socket = newSocket;
        hasLoggedConnectionError = false;
        Logger.get().log(LOG_TAG, "Connected to OBS at " + uri + ", authenticating...");

        // The handshake goes straight through send, because run() does not drain the queue until
        // isAuthenticated is true.
        send(new ObsMessage("GetAuthRequired"));
        return true;
    }

    private void onDisconnected() {
        // Called only from run(), before the reconnect delay; the later connect() sets a new
        // socket.
        socket = null;
        isAuthenticated = false;
        clearPendingRequests();
        Logger.get().log(LOG_TAG, "Connection with OBS is lost. Trying to connect again.");
    }

    /**
     * The flag is set first so run() starts draining the queue; then the lists and the studio-mode
     * status are requested.
     */
    private void onAuthenticated() {
        isAuthenticated = true;
        hasLoggedDroppedMessages = false;
        Logger.get().log(LOG_TAG, "Connected and authenticated with OBS.");
        requestSetup();
        send(new ObsMessage("GetStudioModeStatus"));
    }

    private void handleAuthentication(ObsResultMessage result) {
        // Three outcomes: no password is needed; a challenge is answered with an Authenticate
        // request; or anything else kills the socket and lets run() reconnect.
        switch (result.processAuth()) {
            case ObsResultMessage.RESULT_AUTH_NOT_REQUIRED:
                onAuthenticated();
                break;
            case ObsResultMessage.RESULT_AUTH_CODE_OK:
                // The Authenticate reply comes back through handleResponse, which calls
                // onAuthenticated on success or kills the socket on error.
                send(result.getValidAuthRequestMessage());
                break;
            default:
                Logger.get().logError(LOG_TAG, "OBS asks for authentication but sent no challenge or salt.");
                killSocket();
                break;
        }
    }

    /**
     * Socket callbacks. Messages are ignored once kill() has cleared isRunning, and a connection
     * error is logged only once until a connect succeeds.
     */
    private final ObsWebSocket.Listener socketListener = new ObsWebSocket.Listener() {
        @Override
        public void onConnectionError(int errorCode, String errorMessage) {
            if (!hasLoggedConnectionError) {
                hasLoggedConnectionError = true;
                Logger.get().log(LOG_TAG, "Could not connect to OBS (" + errorCode + ": " + errorMessage
                        + ") Is OBS running with obs-websocket? Disregard if you do not use OBS.");
            }
        }

        @Override
        public void onMessage(String message) {
            if (isRunning) {
                handleMessage(message);
            }
        }

        @Override
        public void onSendFailed() {
            Logger.get().logError(LOG_TAG, "Could not send the request to OBS: not connected.");
        }

        @Override
        public void onConnected() {
        }
    };

    /* SENDING */

    private void send(ObsMessage message) {
        // Without a live socket the message is dropped silently and not recorded as pending.
        ObsWebSocket currentSocket = socket;
        if (currentSocket == null || currentSocket.isKilled()) {
            return;
        }
        // The request is recorded before it is written, so a reply that arrives at once still
        // finds it; the lock is shared with takePendingRequest and clearPendingRequests.
        synchronized (pendingRequests) {
            // Fixed ids repeat, so each id keeps a FIFO deque. For example, three scenes give
            // three GetSourceFilters under 109, and the three replies are paired with them in
            // sending order.
            pendingRequests.computeIfAbsent(message.getId(), id -> new ArrayDeque<>()).add(message);
        }
        currentSocket.sendMessage(message.toString());
    }

    private ObsMessage takePendingRequest(String id) {
        synchronized (pendingRequests) {
            Deque<ObsMessage> requests = pendingRequests.get(id);
            if (requests == null) {
                return null;
            }
            // The oldest waiting request is matched; an emptied deque is removed, so the map holds
            // only ids still waiting.
            ObsMessage request = requests.poll();
            if (requests.isEmpty()) {
                pendingRequests.remove(id);
            }
            return request;
        }
    }

    private void clearPendingRequests() {
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
    }

    private void dropQueuedMessages() {
        int dropped = queue.size();
        queue.clear();
        // Logged once until the next successful authentication.
        if (dropped > 0 && !hasLoggedDroppedMessages) {
            hasLoggedDroppedMessages = true;
            Logger.get().log(LOG_TAG, "Not connected to OBS: requests to OBS are not sent until it is connected.");
        }
    }

    private void killSocket() {
        ObsWebSocket currentSocket = socket;
        if (currentSocket != null) {
            currentSocket.kill();
        }
    }

    /** Asks for the lists of OBS: on connection and after set-up changes. */
    private void requestSetup() {
        // Seven requests are sent; the replies to the scene and source lists trigger further
        // filter and volume requests for each item.
        send(new ObsMessage("GetSceneList"));
        send(new ObsMessage("GetSourcesList"));
        send(new ObsMessage("GetProfileList"));
        send(new ObsMessage("GetCurrentProfile"));
        send(new ObsMessage("ListSceneCollections"));
        send(new ObsMessage("GetTransitionList"));
        send(new ObsMessage("GetSpecialSources"));
    }

    private void requestFilters(String fixedId, String sourceName) {
        // ObsMessage takes the fixed id as an int, and the reply carries it back as the string
        // compared in handleResponse.
        ObsMessage msg = new ObsMessage("GetSourceFilters", Integer.parseInt(fixedId));
        msg.addData("sourceName", sourceName);
        send(msg);
    }

    private void requestVolume(String sourceName) {
        ObsMessage msg = new ObsMessage("GetVolume", Integer.parseInt(ID_VOLUME));
        msg.addData("source", sourceName);
        // useDecibel asks for the volume in decibels.
        msg.addData("useDecibel", true);
        send(msg);
    }

    /* RECEIVING */

    private void handleMessage(String text) {
        try {
            ObsResultMessage message = new ObsResultMessage(text);
            // Responses are matched to requests, messages with update-type are events, and
            // anything else is ignored. A missing required field, for example one read with
            // getString, throws and is logged here without stopping the connection.
            if (message.isResponse()) {
                handleResponse(message);
            } else if (message.has("update-type")) {
                handleEvent(message);
            }
        } catch (Exception e) {
            Logger.get().logError(LOG_TAG, "Could not handle a message from OBS: " + e.getMessage());
        }
    }

    private void handleResponse(ObsResultMessage result) {
        // Replies whose id has no waiting request, such as those of a connection whose pending
        // list was cleared, are ignored.
        ObsMessage request = takePendingRequest(result.optString("message-id"));
        if (request == null) {
            return;
        }
        // The type is taken from the stored request, since the reply is identified only by its id.
        String requestType = request.optString("request-type");

        if (result.isError()) {
            // A rejected password kills the socket, and run() then reconnects after
            // RECONNECT_DELAY.
            if (requestType.equals("Authenticate")) {
                Logger.get().logError(LOG_TAG, "Authentication with OBS failed: " + result.getErrorMessage()
                        + ". Check the OBS WebSocket password in the settings.");
                killSocket();
            } else {
                Logger.get().logError(LOG_TAG, requestType + " failed: " + result.getErrorMessage());
            }
            return;
        }

        switch (requestType) {
            case "GetAuthRequired":
                handleAuthentication(result);
                break;
            case "Authenticate":
                onAuthenticated();
                break;
            case "GetSceneList": {
                ArrayList<ObsScene> scenes = result.getScenes();
                // The name set is rebuilt from scratch before the listeners run, so removed scenes
                // drop out.
                sceneNames.clear();
                for (ObsScene scene : scenes) {
                    sceneNames.add(scene.getName());
                }
                listener.onScenesList(scenes);
                // The reply also names the program scene, which is reported as a scene change.
                listener.onSceneChange(result.optString("current-scene"));
                for (ObsScene scene : scenes) {
                    // All scene filter requests share ID_SCENE_FILTERS, so they are paired with
                    // their replies in order.
                    requestFilters(ID_SCENE_FILTERS, scene.getName());
                }
                break;
            }
            case "GetSourcesList": {
                ArrayList<ObsSource> sources = result.getSources();
                listener.onSourcesList(sources);
                for (ObsSource source : sources) {
                    // Each source costs two requests: its filters under ID_SOURCE_FILTERS and its
                    // volume under ID_VOLUME.
                    requestFilters(ID_SOURCE_FILTERS, source.getName());
                    requestVolume(source.getName());
                }
                break;
            }
            case "GetProfileList":
                listener.onProfilesList(result.getProfiles("profile-name"));
                break;
            case "GetCurrentProfile":
                listener.onProfileChanged(result.optString("profile-name"));
                break;
            case "ListSceneCollections":
                listener.onSceneCollectionsList(result.getSceneCollections());
                break;
            case "GetTransitionList":
                listener.onTransitionsList(result.getTransitions());
                if (result.has("current-transition")) {
                    // Reported only when the reply includes the current transition.
                    listener.onTransitionSwitched(result.getString("current-transition"));
                }
                break;
            case "GetSpecialSources":
                listener.onSpecialSourcesList(result.getSpecialSources());
                break;
            case "GetSourceFilters": {
                // The source name comes from the request, since the request is what the reply was
                // matched to.
                String sourceName = request.optString("sourceName");
                ArrayList<ObsSourceFilter> filters = result.getFilters(sourceName);
                if (request.getId().equals(ID_SCENE_FILTERS)) {
                    listener.onFiltersListForScene(filters, sourceName);
                } else {
                    listener.onFiltersListForSource(filters, sourceName);
                }
                // the current visibility of each filter
                JSONArray filtersJson = result.getJSONArray("filters");
                for (int i = 0; i < filtersJson.length(); i++) {
                    JSONObject filter = filtersJson.getJSONObject(i);
                    // Each filter's enabled state goes through the same callback as the
                    // SourceFilterVisibilityChanged event; a missing enabled field counts as
                    // enabled.
                    listener.onSourceVisibilityChanged(sourceName, filter.getString("name"), filter.optBoolean("enabled", true));
                }
                break;
            }
            case "GetSceneItemProperties":
                if (request.getId().equals(ID_SCENE_ITEM_PROPERTIES)) {
                    // toggle: set the opposite of the current visibility
                    ObsMessage msg = new ObsMessage("SetSceneItemProperties");
                    msg.addData("scene-name", request.optString("scene-name"));
                    msg.addData("item", request.opt("item"));
                    // A reply without visible counts as visible, so the toggle hides the item.
                    msg.addData("visible", !result.optBoolean("visible", true));
                    send(msg);
                }
                break;
            case "TakeSourceScreenshot":
                if (request.getId().equals(ID_THUMBNAIL) && result.has("img")) {
                    // The name from the reply is preferred, falling back to the name in the
                    // request.
                    listener.onVideoUpdate(result.optString("sourceName", request.optString("sourceName")), result.getString("img"));
                }
                break;
            case "GetVolume":
                if (request.getId().equals(ID_VOLUME)) {
                    // Falls back to the requested source name; missing muted and volume fields
                    // read as false and 0.0.
                    listener.onSourceInfo(result.optString("name", request.optString("source")), result.optBoolean("muted", false),
                            result.optDouble("volume", 0.0));
                }
                break;
            case "GetStats":
                updateStats(result.optJSONObject("stats"));
                break;
            case "GetStudioModeStatus": {
                boolean isStudioMode = result.optBoolean("studio-mode", false);
                listener.onStudioModeSwitch(isStudioMode);
                if (isStudioMode) {
                    // The preview scene is requested only when studio mode is on.
                    send(new ObsMessage("GetPreviewScene"));
                }
                break;
            }
            case "GetPreviewScene":
                listener.onPreviewSceneChange(result.optString("name"));
                break;
            default:
                break;
        }
    }

    private void handleEvent(ObsResultMessage event) {
        // Branches are tried in order and the first match wins, so each event is handled at most
        // once; unknown update types are ignored.
        String updateType = event.getString("update-type");

        if (event.isChangingSceneUpdate()) {
            listener.onSceneChange(event.optString("scene-name"));
        } else if (event.isScenesChangedUpdate()) {
            // A scene list change reports a scene-affecting setup change and refreshes the scene
            // list, whose reply in turn refreshes every scene's filters.
            listener.onSetupChanged(true);
            send(new ObsMessage("GetSceneList"));
        } else if (event.isSourceCreated() || event.isSourceDestroyed()) {
            // The change counts as affecting scenes only when the created or destroyed source is
            // of type scene.
            listener.onSetupChanged(event.optString("sourceType").equalsIgnoreCase("scene"));
            send(new ObsMessage("GetSourcesList"));
        } else if (event.isSceneRenamed()) {
            String previousName = event.getString("previousName");
            String newName = event.getString("newName");
            // The local name set is updated at once, before the new scene list arrives, so filter
            // events in between are classified by the new name.
            sceneNames.remove(previousName);
            sceneNames.add(newName);
            listener.onSceneNameChange(previousName, newName);
            listener.onSetupChanged(true);
            send(new ObsMessage("GetSceneList"));
        } else if (updateType.equalsIgnoreCase(ObsResultMessage.OBS_UPDATE_TYPE_SOURCE_RENAMED)) {
            listener.onSetupChanged(false);
            send(new ObsMessage("GetSourcesList"));
        } else if (event.isSourceVolumeUpdate()) {
            listener.onSourceVolumeChange(event.optString("sourceName"), event.optDouble("volume", 0.0));
        } else if (event.isRecordingStateUpdate()) {
            // The update-type string itself is passed on, so the listener tells one recording
            // state from another by the event name.
            listener.onRecordingStateChange(updateType);
        } else if (event.isStreamingStateUpdate()) {
            listener.onStreamingStateChange(updateType);
        } else if (event.isReplayBufferStateUpdate()) {
            listener.onReplayBufferStateChange(updateType);
        } else if (event.isPreviewSceneChanged()) {
            listener.onPreviewSceneChange(event.optString("scene-name"));
        } else if (event.isProfileListChanged()) {
            listener.onSetupChanged(false);
            send(new ObsMessage("GetProfileList"));
        } else if (event.isProfileChanged()) {
            // Only the profile name is refreshed; unlike a profile list change, no setup change is
            // reported.
            send(new ObsMessage("GetCurrentProfile"));
        } else if (event.isTransitionSwitched()) {
            listener.onTransitionSwitched(event.optString("transition-name"));
        } else if (updateType.equalsIgnoreCase("TransitionListChanged")) {
            listener.onSetupChanged(false);
            send(new ObsMessage("GetTransitionList"));
        } else if (updateType.equalsIgnoreCase("SceneCollectionChanged")) {
            listener.onSetupChanged(true);
            // A new scene collection affects every list, so all seven are requested again.
            requestSetup();
        } else if (updateType.equalsIgnoreCase("SceneCollectionListChanged")) {
            listener.onSetupChanged(false);
            send(new ObsMessage("ListSceneCollections"));
        } else if (event.isSourceFilterVisibilityChanged()) {
            listener.onSourceVisibilityChanged(event.getString("sourceName"), event.getString("filterName"),
                    event.getBoolean("filterEnabled"));
        } else if (updateType.equalsIgnoreCase("SourceFilterAdded") || updateType.equalsIgnoreCase("SourceFilterRemoved")) {
            String sourceName = event.optString("sourceName");
            // sceneNames decides both the callback argument and the fixed id, so the filter reply
            // is reported as scene filters or as source filters.
            listener.onSetupChanged(sceneNames.contains(sourceName));
            requestFilters(sceneNames.contains(sourceName) ? ID_SCENE_FILTERS : ID_SOURCE_FILTERS, sourceName);
        } else if (event.isSourceVisibilityChanged()) {
            listener.onSourceVisibilityChange(event.optString("item-name"), event.optBoolean("item-visible", true));
        } else if (event.isSourceMuteStateChanged()) {
            listener.onSourceMuteStateChange(event.optString("sourceName"), event.optBoolean("muted", false));
        } else if (event.isStreamStatsUpdate()) {
            // strain arrives as a double and is rounded to a long for the listener.
            listener.onStreamStatsUpdate(event.optLong("total-stream-time", 0), event.optLong("kbits-per-sec", 0),
                    Math.round(event.optDouble("strain", 0.0)));
            // This event carries the statistics at its top level, so the whole event is passed;
            // heartbeats and GetStats replies nest them under stats.
            updateStats(event);
        } else if (event.isStudioModeChanged()) {
            listener.onStudioModeSwitch(event.optBoolean("new-state", false));
        } else if (event.isHeartBeat()) {
            updateStats(event.optJSONObject("stats"));
        } else if (updateType.equalsIgnoreCase("Exiting")) {
            Logger.get().log(LOG_TAG, "OBS is closing.");
            // Killing the socket lets run() notice the dead connection and retry every
            // RECONNECT_DELAY until OBS is back.
            killSocket();
        }
    }

    /** Fills the OBS statistics states (cpu in percent, memory and free disc space in MB). */
    private void updateStats(JSONObject stats) {
        // Messages without a stats object are skipped. Each field is written only when present, so
        // missing fields keep their last state.
        if (stats == null) {
            return;
        }
        if (stats.has("cpu-usage")) {
            // Values are stored as the double's string form; for example, 12.5 becomes "12.5".
            StateStore.getInstance().setStringState(StateStore.STATE_OBS_CPU, String.valueOf(stats.optDouble("cpu-usage", 0.0)));
        }
        if (stats.has("fps")) {
            StateStore.getInstance().setStringState(StateStore.STATE_OBS_FPS, String.valueOf(stats.optDouble("fps", 0.0)));
        }
        if (stats.has("memory-usage")) {
            StateStore.getInstance().setStringState(StateStore.STATE_OBS_MEMORY_USAGE, String.valueOf(stats.optDouble("memory-usage", 0.0)));
        }
        if (stats.has("free-disk-space")) {
            StateStore.getInstance().setStringState(StateStore.STATE_OBS_FREE_DISC, String.valueOf(stats.optDouble("free-disk-space", 0.0)));
        }
    }

    /* HELPERS */

    private void pause(long millis) {
        try {
            // An interrupt from kill() ends the sleep early, and the calling loop then sees
            // isRunning false.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // stopping, or woken up
        }
    }

    private static boolean hasProUpgrade() {
        UpgradePurchaseInfo pro = Api.deviceConnected.getUpgradeState(1);
        // A missing or inactive upgrade counts as not having Pro.
        return pro != null && pro.isActive();
    }

    /** True when the address is this computer. */
    private static boolean isLocalAddress(String ip) {
        // Null, blank and localhost count as local without a name lookup.
        if (ip == null || ip.trim().isEmpty() || ip.trim().equalsIgnoreCase("localhost")) {
            return true;
        }
        try {
            // getByName may resolve a host name. The address is local if it is loopback, the
            // wildcard address, or bound to one of this machine's network interfaces. A failed
            // lookup counts as remote, so that address also needs Pro.
            InetAddress address = InetAddress.getByName(ip.trim());
            return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * What the connection reports; {@link Obs} implements it.
     */
    public interface EventListener {
        void onWarning(int warningCode);

        void onScenesList(ArrayList<ObsScene> scenes);

        void onSourcesList(ArrayList<ObsSource> sources);

        void onProfilesList(ArrayList<ObsProfile> profiles);

        void onSceneCollectionsList(ArrayList<ObsSceneCollection> sceneCollections);

        void onTransitionsList(ArrayList<String> transitions);

        void onSourceInfo(String name, boolean isMuted, double volume);

        void onSceneChange(String newSceneName);

        void onSourceVolumeChange(String name, double volume);

        void onRecordingStateChange(String event);

        void onReplayBufferStateChange(String event);

        /**
         * Reports a filter's enabled state; scene item visibility goes to onSourceVisibilityChange
         * instead.
         */
        void onSourceVisibilityChanged(String sourceName, String filterName, boolean isEnabled);

        void onSceneNameChange(String oldName, String newName);

        void onPreviewSceneChange(String sceneName);

        void onProfileChanged(String profileName);

        void onTransitionSwitched(String newTransitionName);

        /**
         * isSceneAffected is true when the change touches scenes: the scene list, a scene source,
         * a scene's filters or a new scene collection.
         */
        void onSetupChanged(boolean isSceneAffected);

        void onFiltersListForSource(ArrayList<ObsSourceFilter> filters, String sourceName);

        void onStreamingStateChange(String event);

        void onSourceVisibilityChange(String item, boolean itemVisibility);

        void onSourceMuteStateChange(String source, boolean isMuted);

        void onVideoUpdate(String source, String img);

        /**
         * strain is the rounded value of the event's double.
         */
        void onStreamStatsUpdate(long totalStreamTime, long kbpersec, long strain);

        void onStudioModeSwitch(boolean isOn);

        void onSpecialSourcesList(ArrayList<String> specialSources);

        void onFiltersListForScene(ArrayList<ObsSourceFilter> filters, String sceneName);
    }
}
