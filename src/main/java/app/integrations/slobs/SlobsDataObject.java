package app.integrations.slobs;

import org.json.JSONObject;

/**
 * A Streamlabs OBS item (scene, source) as older versions saved it,
 * with the keys "NAME", "ID" and "FULL_RESOURCE_ID" (see StreamlabsObsScene.migrate).
 */
public class SlobsDataObject extends JSONObject {

    public static final String KEY_NAME = "NAME";
    public static final String KEY_ID = "ID";
    public static final String KEY_FULL_RESOURCE_ID = "FULL_RESOURCE_ID";

    public SlobsDataObject(String json) {
        super(json);
    }

    public String getName() {
        return optString(KEY_NAME);
    }
}
