package app.integrations.obs.v2;

import java.util.UUID;

import org.json.JSONObject;

/**
 * A request to obs-websocket (protocol 4.x): "request-type", "message-id" and the request fields beside them.
 * The reply carries the same "message-id" (see {@link ObsResultMessage#isMatching(ObsMessage)}).
 */
public class ObsMessage extends JSONObject {

    public ObsMessage(String requestType) {
        put("request-type", requestType);
        put("message-id", UUID.randomUUID().toString());
    }

    /**
     * A request with a fixed id, so that its reply is routed by that id
     * (108/109 filters of a source/scene, 110 scene item properties, 111 thumbnail, 1020 volume).
     */
    public ObsMessage(String requestType, int id) {
        put("request-type", requestType);
        put("message-id", String.valueOf(id));
    }

    public void addData(String key, Object value) {
        put(key, value);
    }

    public String getId() {
        return getString("message-id");
    }
}
