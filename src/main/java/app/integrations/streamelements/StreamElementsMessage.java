package app.integrations.streamelements;

import org.json.JSONObject;

/**
 * A command to StreamElements OBS.Live. {@link #toString()} is the JSON line
 * StreamElementsCommunicationThread writes to the pipe:
 * {"version", "source", "target", "payload": {"class": "command", "command": {"name", "data"}}}.
 */
public class StreamElementsMessage extends JSONObject {

    private static final int VERSION = 1;
    private static final String SOURCE = "com.touchportal";
    private static final String TARGET = "com.streamelements.obslive";

    public StreamElementsMessage(String name) {
        this(name, new JSONObject());
    }

    public StreamElementsMessage(String name, JSONObject data) {
        this.put("version", VERSION);
        this.put("source", SOURCE);
        this.put("target", TARGET);

        JSONObject command = new JSONObject();
        command.put("name", name);
        command.put("data", data);

        JSONObject payload = new JSONObject();
        payload.put("class", "command");
        payload.put("command", command);
        this.put("payload", payload);
    }
}
