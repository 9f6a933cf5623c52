/*
 * Runs the pipe connection to OBS.Live on its own thread. run() opens the pipe, then loops polling
 * it for incoming bytes every 20 ms, and when the pipe is absent or fails it retries the
 * connection every 4 seconds. Each successful connection registers the OBS.Live states with
 * StateAwarenessManager and sends a state query. Replies are split into separate JSON objects, and
 * state-report events update those states as On or Off. sendMessage is called from other threads
 * and writes to whatever pipe is open at the time, while stopRunning ends the loop, after which
 * the pipe is closed.
 */
package app.integrations.streamelements;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.utils.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class StreamElementsCommunicationThread extends Thread {

    /**
     * Path of the OBS.Live server pipe, which setupStreams opens as a file in read-write mode.
     */
    private static final String SERVER_PIPED_NAME = "\\\\\\\\.\\\\pipe\\\\StreamElementsObsLiveControllerServer";

    /**
     * Cleared only by stopRunning, and the run loop tests it once per pass.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    private RandomAccessFile pipe;

    /**
     * Limits the connect-failure message to once per outage: setupStreams clears it after logging,
     * and run sets it again after a reconnect succeeds.
     */
    private AtomicBoolean shouldLogError = new AtomicBoolean(true);

    public boolean isRunning(){
        return isRunning.get();
    }

    @Override
    public void run() {

        // A failed first attempt leaves pipe null, so the loop below falls straight into the retry
        // branch.
        setupStreams();

        while (isRunning.get()) {
            if (pipe != null) {
                try {
                    // Reads only when length reports pending bytes, sizing the buffer to that
                    // count so one readFully takes the whole batch, which may hold several
                    // messages.
                    if (pipe.length() > 0L) {
                        int len = (int)pipe.length();
                        byte[] data = new byte[len];
                        pipe.readFully(data);
                        String result = new String(data);
                        handleIncomingMessage(result);
                    }
                }
                catch (IOException e){
                    // A read failure closes the pipe and nulls it so the next pass reconnects.
                    // Other exceptions, such as malformed JSON, are logged and the connection is
                    // kept.
                    Logger.get().logError("StreamElements", "Incoming: Error: " + e.getMessage());
                    killGracefully();
                    pipe = null;
                }
                catch (Exception e){
                    Logger.get().logError("StreamElements", "Incoming: Error: " + e.getMessage());
                }

                Tools.sleep(20L);
            } else {
                // On success the error flag is reset so a later outage is logged once more. On
                // failure the thread waits 4 seconds before trying again.
                setupStreams();
                if (pipe != null){
                    shouldLogError.set(true);
                    Tools.sleep(20L);
                }
                else {
                    Tools.sleep(4000L);
                }
            }
        }

        // Reached only after stopRunning, and closes whatever pipe is still open.
        killGracefully();
    }

    private void handleIncomingMessage(String result){
        // Each piece is parsed and dispatched on payload.class and the event name. Non-event
        // payloads, and events other than the names handled below, are ignored.
        ArrayList<String> jsons = splitJsonStrings(result);
        for (String jsonString : jsons) {
            JSONObject json = new JSONObject(jsonString);
            if (json != null) {
                System.err.println("Incoming OBS.Live: " + jsonString);
                if (json.has("payload")){
                    JSONObject payload = json.getJSONObject("payload");

                    boolean isEvent = payload.getString("class").equalsIgnoreCase("event");

                    if (isEvent){
                        JSONObject event = payload.getJSONObject("event");

                        String name = event.optString("name");

                        // Exit event (OBS.Live has closed)
                        if (name.equalsIgnoreCase("exit")){
                            Logger.get().log("StreamElements", "OBS.Live is closed (exit event)");
                            // Returning here also skips any messages that followed the exit event
                            // in the same batch.
                            return;
                        }

                        JSONObject data = event.getJSONObject("data");
                        // A per-function state report. A missing function or state becomes an
                        // empty string, which handleIncomingEvents either ignores or maps to Off.
                        if (name.equalsIgnoreCase("SYS$REPORT:STATE:FUNCTION")){
                            String function = data.optString("function", "");
                            String state = data.optString("state", "");

                            handleIncomingEvents(function, state, event);
                        }
                        // Supported function list
                        else if (name.equalsIgnoreCase("SYS$SUPPORT:FUNCTIONS")){
                            handleBlobOfStates(data);
                        }
                        // Signed In Update
                        else if (name.equalsIgnoreCase("SYS$REPORT:STATE")){
                            // Only a true isSignedIn is logged, while false or missing produces no
                            // message.
                            boolean isSignedIn = false;
                            if (data.has("isSignedIn")){
                                isSignedIn = data.optBoolean("isSignedIn", false);
                            }
                            if (isSignedIn) {
                                Logger.get().log("StreamElements", "OBS.Live is signed in to Twitch");
                            }
                        }
                }
            }
        }}
    }

    /**
     * Splits concatenated JSON objects by counting braces, and a piece ends at each non-whitespace
     * character where the count returns to zero. For {"a":1}\n{"b":2} the first } at index 6 ends
     * {"a":1}. The next piece runs from index 7 to the second }, keeping the leading newline,
     * which JSONObject accepts.
     */
    private ArrayList<String> splitJsonStrings(String jsonStrings){

        ArrayList<String> jsons = new ArrayList<>();

        // Trimming first keeps leading and trailing whitespace out of the first and last pieces.
        String testString = jsonStrings.trim();

        int openCounter = 0;
        char jsonOpen = '{';
        char jsonClose = '}';
        int currentStart = 0;

        for (int i = 0; i < testString.length(); i++){

            char c = testString.charAt(i);

            if (c == jsonOpen) openCounter++;
            if (c == jsonClose) openCounter--;

            if (!Character.isWhitespace(c)) {
                if (openCounter == 0) {
                    String foundJson = testString.substring(currentStart, i + 1);
                    jsons.add(foundJson);
                    currentStart = i + 1;
                }
            }

        }

        return jsons;
    }

    /**
     * Logs whether each listed function id present in the supported-functions event is available,
     * and ids not in the data are skipped silently.
     */
    private void handleBlobOfStates(JSONObject data){

        logSupportEntry(data, "com.streamelements.obslive.alerts-mute", "Alerts Mute State");
        logSupportEntry(data, "com.streamelements.obslive.alerts-pause", "Pause A State");
        logSupportEntry(data, "com.streamelements.obslive.alerts-pause-off", "Pause B State");
        logSupportEntry(data, "com.streamelements.obslive.alerts-pause-on", "Pause C State");
        logSupportEntry(data, "com.streamelements.obslive.alerts-skip", "Alerts Skip functionality");
        logSupportEntry(data, "com.streamelements.obslive.cup-empty", "Cup Empty functionality");
        logSupportEntry(data, "com.streamelements.obslive.overlays-reload", "Overlays Reload functionality");
        logSupportEntry(data, "com.streamelements.obslive.kappagen", "Kappagen functionality");
        logSupportEntry(data, "com.streamelements.obslive.kappagen-pump", "Kappagen Pump functionality");
    }

    private void logSupportEntry(JSONObject data, String id, String description){
        if (data.has(id)){
            // getBoolean throws if the entry is not a boolean, and run's general catch logs that.
            boolean isActive = data.getBoolean(id);
            if (isActive)
                Logger.get().log("StreamElements", "Available: " + description);
            else
                Logger.get().log("StreamElements", "Not Available: " + description);
        }
    }

    /**
     * Turns a state string into the registered On/Off values. Only the matching -on string,
     * ignoring case, gives On and anything else gives Off, so alerts-mute with state
     * alerts-mute-off yields Off. Unknown function ids change nothing.
     */
    private void handleIncomingEvents(String function, String state, JSONObject event){
        switch (function){
            case "com.streamelements.obslive.alerts-mute":
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("alerts-mute-on") ? "On" : "Off");
                break;
            case "com.streamelements.obslive.alerts-pause":
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("alerts-pause-on") ? "On" : "Off");
                break;
            case "com.streamelements.obslive.media-request":
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-on") ? "On" : "Off");
                break;
            case "com.streamelements.obslive.media-request-mute":
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-mute-on") ? "On" : "Off");
                break;
            case "com.streamelements.obslive.media-request-play-pause":
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-pause-on") ? "On" : "Off");
                break;
            case "com.streamelements.obslive.media-request-video":
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-video-on") ? "On" : "Off");
                break;
            case "com.streamelements.obslive.media-request-show-on-stream":
                StateAwarenessManager.getInstance().updateState(function, state.equalsIgnoreCase("media-request-widget-on") ? "On" : "Off");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the pipe, then registers states and queries OBS.Live so its replies can update them.
     * On FileNotFoundException pipe stays null and nothing else happens.
     */
    private void setupStreams(){
        try {
            pipe = new RandomAccessFile(SERVER_PIPED_NAME, "rw");
            Logger.get().log("StreamElements", "Connected to StreamElements");
        } catch (FileNotFoundException e) {
            if (shouldLogError.get()) {
                Logger.get().logError("StreamElements", "Could not connect to piped name StreamElements, is StreamElements running? Disregard if not using StreamElements.");
                shouldLogError.set(false);
            }
            return;
        }

        registerStates();

        if (pipe != null){
            // The query asks OBS.Live to report its current state, and replies arrive through the
            // read loop.
            sendMessage(new StreamElementsMessage("SYS$QUERY:STATE").toString());
        }
    }

    /**
     * Runs on every successful connection, so each state is registered again after a reconnect
     * with its default. Media request, video and show-on-stream start On and the others start Off,
     * and all seven share one On/Off options list.
     */
    private void registerStates(){
        ArrayList<String> options = new ArrayList<>();
        options.add("On");
        options.add("Off");

        StateInfo info = new StateInfo("com.streamelements.obslive.alerts-mute", "OBS.Live Alerts Mute State", options);
        StateAwarenessManager.getInstance().registerState(info, "Off");

        info = new StateInfo("com.streamelements.obslive.alerts-pause", "OBS.Live Alerts Pause State", options);
        StateAwarenessManager.getInstance().registerState(info, "Off");

        info = new StateInfo("com.streamelements.obslive.media-request", "OBS.Live Media Request On / Off State", options);
        StateAwarenessManager.getInstance().registerState(info, "On");

        info = new StateInfo("com.streamelements.obslive.media-request-mute", "OBS.Live Media Request Mute State", options);
        StateAwarenessManager.getInstance().registerState(info, "Off");

        info = new StateInfo("com.streamelements.obslive.media-request-play-pause", "OBS.Live Media Request Pause State", options);
        StateAwarenessManager.getInstance().registerState(info, "Off");

        info = new StateInfo("com.streamelements.obslive.media-request-video", "OBS.Live Media Request Vidoe State", options);
        StateAwarenessManager.getInstance().registerState(info, "On");

        info = new StateInfo("com.streamelements.obslive.media-request-show-on-stream", "OBS.Live Media Request Show On Stream State", options);
        StateAwarenessManager.getInstance().registerState(info, "On");
    }

    /**
     * Close errors are ignored and the field is not cleared here, so after a failure the read loop
     * nulls it itself.
     */
    private void killGracefully(){
        if (pipe != null) {
            try {
                pipe.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The loop notices at its next check, after the current 20 ms or 4 s sleep.
     */
    public void stopRunning(){
        this.isRunning.set(false);
    }

    /**
     * Appends the platform line separator and writes the bytes in the default charset. With no
     * pipe open the message is dropped rather than queued, and only an error is logged.
     */
    public void sendMessage(String msg){
        if (pipe != null){
            try {
                pipe.write((msg + System.lineSeparator()).getBytes());
            } catch (IOException e) {
                Logger.get().logError("StreamElements", "Could not send action. Write error: " + e.getMessage());
            }
        }
        else {
            Logger.get().logError("StreamElements", "Could not send action. Could not connect to StreamElements");
        }
    }
}
