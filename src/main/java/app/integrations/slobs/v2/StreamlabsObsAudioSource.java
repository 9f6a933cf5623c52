/*
 * Holds one audio source as a resource id, source id, type and display name. fromJson builds it
 * from a JSON object, migrate builds it from older saved data, and toJson writes it back under the
 * same keys that fromJson reads. A key missing from the input leaves its field at the default,
 * which is null for the ids and type and an empty string for the name.
 */
package app.integrations.slobs.v2;

import org.json.JSONObject;

/**
 * An audio source of Streamlabs OBS (AudioService).
 */
public class StreamlabsObsAudioSource {

    private String resourceId;
    private String sourceId;
    private String type; // _type
    private String name = "";

    public static StreamlabsObsAudioSource fromJson(JSONObject json) {
        StreamlabsObsAudioSource result = new StreamlabsObsAudioSource();
        if (json.has("resourceId")) {
            result.resourceId = json.getString("resourceId");
        }
        if (json.has("sourceId")) {
            result.sourceId = json.getString("sourceId");
        }
        if (json.has("_type")) {
            result.type = json.getString("_type");
        }
        if (json.has("name")) {
            result.name = json.getString("name");
        }
        return result;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // org.json's put removes the key when the value is null, so ids or a type that were never
        // set are left out of the output.
        jsonObject.put("resourceId", resourceId);
        jsonObject.put("sourceId", sourceId);
        jsonObject.put("_type", type);
        jsonObject.put("name", name);
        return jsonObject;
    }

    /**
     * Reads an audio source saved by older versions (the keys of {@link app.integrations.slobs.SlobsDataObject}).
     */
    public static StreamlabsObsAudioSource migrate(String val) {
        StreamlabsObsAudioSource result = new StreamlabsObsAudioSource();
        // After trimming, a value that does not start with a brace is taken as the bare name:
        // "Mic" gives a source named Mic with null ids and type.
        if (!val.trim().startsWith("{")) {
            result.name = val;
            return result;
        }
        // Otherwise the old keys FULL_RESOURCE_ID, NAME and ID fill resourceId, name and sourceId,
        // and the type stays null.
        JSONObject migrationObject = new JSONObject(val);
        if (migrationObject.has("FULL_RESOURCE_ID")) {
            result.resourceId = migrationObject.getString("FULL_RESOURCE_ID");
        }
        if (migrationObject.has("NAME")) {
            result.name = migrationObject.getString("NAME");
        }
        if (migrationObject.has("ID")) {
            result.sourceId = migrationObject.getString("ID");
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getName() {
        return name;
    }
}
