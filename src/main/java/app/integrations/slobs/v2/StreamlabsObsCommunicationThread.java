/*
 * Background thread that owns the TCP connection to Streamlabs OBS on the loopback address. While
 * running, it reconnects in a loop with a four-second pause, posts a connection-established
 * message after each connect, and passes each line it reads to handleMessage. The handler routes
 * by message type, event resource id or fixed request id. Status values go to the shared state
 * manager, scene-change names go to the state store, and parsed scene and audio-source lists go
 * into the StreamlabsOBS singleton. send and the bus command handler write to the same writer and
 * drop messages until the first connection has set it.
 */
package app.integrations.slobs.v2;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.slobs.v2.msg.NewStreamlabsObsCommandMsg;
import app.integrations.slobs.v2.msg.StreamlabsConnectionEstablishedMsg;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamlabsObsCommunicationThread extends Thread {

    private OutputStream out;
    private InputStream in;
    private BufferedReader bufferReader;
    private BufferedWriter bufferWriter;

    private Socket socket;

    /**
     * kill clears this flag, so the outer loop ends after the current connection attempt and its
     * sleep.
     */
    private boolean isRunning = true;

    public StreamlabsObsCommunicationThread() {
        Logger.get().log("Streamlabs OBS", "Streamlabs communication thread has been created.");
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                int port = StreamlabsOBS.PORT;
                // Each pass opens a fresh socket and overwrites the stream fields, so send always
                // writes to the latest connection.
                socket = new Socket("127.0.0.1", port);

                out = socket.getOutputStream();
                in = socket.getInputStream();

                bufferReader = new BufferedReader(new InputStreamReader(in));
                bufferWriter = new BufferedWriter(new OutputStreamWriter(out));

                Logger.get().log("Streamlabs OBS", "Streamlabs communication thread is connected.");
                // This is posted only after the writer is set, so the subscriptions and requests
                // sent by the subscriber have somewhere to go.
                PubSub.get().post(new StreamlabsConnectionEstablishedMsg());

                boolean isConnected = true;
                int retryCount = 0;
                // readLine returns null at end of stream. The counter is never reset by good
                // lines, so the connection is abandoned on its fourth null line: the count goes 0,
                // 1, 2, 3, and the check passes on that fourth null.
                while (isConnected) {
                    String incomingDataline = bufferReader.readLine();
                    if (incomingDataline == null) {
                        if (retryCount == 3) {
                            isConnected = false;
                        }
                        retryCount++;
                    } else {
                        handleMessage(incomingDataline);
                    }
                }
            } catch (Exception e) {
                // Refused connections are not logged; they recur every pass while nothing listens
                // on the port. Exceptions with any other message, or with no message, are logged.
                if (e.getMessage() == null || (!e.getMessage().contains("Connection refused: connect") && !e.getMessage().contains("Connection refused"))) {
                    Logger.get().logError("Streamlabs OBS", "Could not connect: " + e.getMessage());
                }
            }

            try {
                // The pause applies after failed attempts and after dropped connections alike.
                sleep(4000);
            } catch (InterruptedException e) {
                // An interrupt is only printed; the loop goes on unless isRunning has been
                // cleared.
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match returns: SUBSCRIPTION, streaming-service
     * state, RESULT, known EVENT resources, HELPER, then the fixed request ids. Anything left,
     * including events with an unlisted resource id, ends in the generic log.
     */
    private void handleMessage(String msg) {
        StreamlabsIncomingMessage incomingMessage = new StreamlabsIncomingMessage(msg);

        // SUCCESSFUL SUBSCRIPTION
        if (incomingMessage.getType().equalsIgnoreCase("SUBSCRIPTION")) {
            Logger.get().log("Streamlabs OBS", "Subscribed to event: " + incomingMessage.getResourceId());
            return;
        }

        if (incomingMessage.getType().equalsIgnoreCase("TYPE_RESULT_STREAMING_SERVICE_STATE")) {
            // Both statuses are written to the same state keys that isStreaming and isRecording
            // read.
            String recordingState = incomingMessage.getResult("recordingStatus");
            String streamingState = incomingMessage.getResult("streamingStatus");

            StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_STREAMING.id, streamingState);
            StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_RECORDING.id, recordingState);
            return;
        }

        // This returns for every RESULT message. Replies handled by id below are therefore reached
        // only when their type matches none of the earlier checks.
        if (incomingMessage.getType().equalsIgnoreCase("RESULT")) {
            if (!incomingMessage.isSuccess()) {
                Logger.get().logError("Streamlabs OBS", "Command with id (" + incomingMessage.getId() + ") failed.");
            }
            return;
        }

        if (incomingMessage.getType().equalsIgnoreCase("EVENT")) {
            switch (incomingMessage.getResourceId()) {
                case "StreamingService.streamingStatusChange":
                    String streamingState = incomingMessage.getData(null);
                    StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_STREAMING.id, streamingState);
                    return;
                case "StreamingService.recordingStatusChange":
                    String recordingState = incomingMessage.getData(null);
                    StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_RECORDING.id, recordingState);
                    return;
                case "ScenesService.sceneSwitched":
                    // The scene name is stored under a fixed state-store key; the HELPER branch
                    // writes the same key.
                    String name = incomingMessage.getData("name");
                    StateStore.getInstance().setStringState("STATE_ID_ON_SLOBS_SCENE_CHANGED", name);
                    return;
                case "ScenesService.itemUpdated":
                    // This id is matched against node scene item ids in the cache. It is also used
                    // as the suffix of the visibility state key, which updateScenes builds from
                    // node ids instead.
                    String sourceId = incomingMessage.getData("id");
                    boolean isVisible = incomingMessage.getBooleanData("visible");
                    String value = "Hidden";
                    if (isVisible) {
                        value = "Shown";
                    }
                    StreamlabsOBS.get().updateSourceVisibility(sourceId, isVisible);
                    StateAwarenessManager.getInstance().updateState(States.STATE_SLOBS_SOURCE_VISIBILITY.id + sourceId, value);
                    return;
            }
        }

        if (incomingMessage.getType().equalsIgnoreCase("HELPER")) {
            String name = incomingMessage.getResult("name");
            StateStore.getInstance().setStringState("STATE_ID_ON_SLOBS_SCENE_CHANGED", name);
            return;
        }

        // Each element of the result array is parsed into a scene, and the whole list replaces the
        // singleton's cache.
        if (incomingMessage.getId() == StreamlabsOBS.REQUEST_ID_SCENES) {
            JSONArray scenes = incomingMessage.getJSONArray("result");
            ArrayList<StreamlabsObsScene> listOfScenes = new ArrayList<>();
            for (int i = 0; i < scenes.length(); i++) {
                JSONObject sceneJson = scenes.getJSONObject(i);
                StreamlabsObsScene scene = StreamlabsObsScene.fromJson(sceneJson);
                listOfScenes.add(scene);
            }

            StreamlabsOBS.get().updateScenes(listOfScenes);
            Logger.get().log("Streamlabs OBS", "Succesfully retrieved Streamlabs OBS Scenes");
            return;
        }

        // Works the same way for audio sources with request id 5.
        if (incomingMessage.getId() == StreamlabsOBS.REQUEST_ID_AUDIO_SOURCES) {
            JSONArray audioSourcesArray = incomingMessage.getJSONArray("result");
            ArrayList<StreamlabsObsAudioSource> audioSources = new ArrayList<>();
            for (int i = 0; i < audioSourcesArray.length(); i++) {
                JSONObject sceneJson = audioSourcesArray.getJSONObject(i);
                StreamlabsObsAudioSource audioSource = StreamlabsObsAudioSource.fromJson(sceneJson);
                audioSources.add(audioSource);
            }

            StreamlabsOBS.get().updateAudioSources(audioSources);
            Logger.get().log("Streamlabs OBS", "Succesfully retrieved Streamlabs OBS Audio sources");
            return;
        }

        Logger.get().log("Streamlabs OBS", "Incoming communication: " + incomingMessage.toString());
    }

    /**
     * Closing the socket makes a blocked readLine throw. The catch then ends the inner loop, and
     * the cleared flag stops the outer one after the sleep.
     */
    public void kill() {
        PubSub.get().unregister(this);
        isRunning = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onNewStreamlabsObsCommand(NewStreamlabsObsCommandMsg msg) {
        try {
            if (bufferWriter != null) {
                bufferWriter.write(msg.msg);
                bufferWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the message's toString, which ends with a line separator. Messages sent before the
     * first connection are silently dropped, and write failures are only printed, so the message
     * is lost.
     */
    public void send(StreamlabsOutgoingMessage streamlabsMessage) {
        try {
            if (bufferWriter != null) {
                bufferWriter.write(streamlabsMessage.toString());
                bufferWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
