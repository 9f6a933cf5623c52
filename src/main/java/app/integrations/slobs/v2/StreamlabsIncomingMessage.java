package app.integrations.slobs.v2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON-RPC line from Streamlabs OBS: a reply to a request ("id" and "result" or "error")
 * or, without "id", an event of a subscription. The incoming counterpart of {@link StreamlabsOutgoingMessage}.
 */
public class StreamlabsIncomingMessage extends JSONObject {

    public static final String TYPE_SUBSCRIPTION = "SUBSCRIPTION";
    public static final String TYPE_EVENT = "EVENT";
    public static final String TYPE_HELPER = "HELPER";
    public static final String TYPE_RESULT_STREAMING_SERVICE_STATE = "TYPE_RESULT_STREAMING_SERVICE_STATE";
    public static final String TYPE_RESULT = "RESULT";
    public static final String TYPE_RESULT_LIST = "RESULT_LIST";

    public StreamlabsIncomingMessage(String message) {
        super(message);
    }

    /**
     * @return "SUBSCRIPTION", "EVENT", "HELPER", "TYPE_RESULT_STREAMING_SERVICE_STATE" (the model of the StreamingService),
     * "RESULT_LIST" for a list result (scenes, audio sources: handled by their request id) or "RESULT" for any other reply.
     */
    public String getType() {
        if (has("error")) {
            return TYPE_RESULT;
        }
        Object result = opt("result");
        if (result instanceof JSONArray) {
            return TYPE_RESULT_LIST;
        }
        if (result instanceof JSONObject) {
            JSONObject resultObject = (JSONObject) result;
            String type = resultObject.optString("_type");
            if (type.equalsIgnoreCase(TYPE_SUBSCRIPTION) || type.equalsIgnoreCase(TYPE_EVENT) || type.equalsIgnoreCase(TYPE_HELPER)) {
                return type.toUpperCase();
            }
            if (resultObject.has("streamingStatus") && resultObject.has("recordingStatus")) {
                return TYPE_RESULT_STREAMING_SERVICE_STATE;
            }
        }
        return TYPE_RESULT;
    }

    /**
     * @return the resource of a subscription or event (e.g. "ScenesService.sceneSwitched")
     */
    public String getResourceId() {
        JSONObject result = optJSONObject("result");
        return result == null ? "" : result.optString("resourceId");
    }

    public String getResult(String key) {
        JSONObject result = optJSONObject("result");
        return result == null ? "" : result.optString(key);
    }

    public boolean isSuccess() {
        return !has("error");
    }

    /**
     * @return the id of the request this replies to, -1 for an event
     */
    public int getId() {
        return optInt("id", -1);
    }

    /**
     * @param key the field of the event data, or null for data that is a single value (e.g. a status)
     */
    public String getData(String key) {
        JSONObject result = optJSONObject("result");
        if (result == null) {
            return "";
        }
        if (key == null) {
            return result.optString("data");
        }
        JSONObject data = result.optJSONObject("data");
        return data == null ? "" : data.optString(key);
    }

    public boolean getBooleanData(String key) {
        JSONObject result = optJSONObject("result");
        JSONObject data = result == null ? null : result.optJSONObject("data");
        return data != null && data.optBoolean(key, false);
    }
}
