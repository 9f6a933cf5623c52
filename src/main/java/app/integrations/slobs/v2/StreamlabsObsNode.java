/*
 * Holds one node of a scene, read from JSON by fromJson. When a key is missing, id and name
 * default to empty strings, sceneItemId and resourceId to null, and visibility to true. Visibility
 * can be changed afterwards through setVisible.
 */
package app.integrations.slobs.v2;

import org.json.JSONObject;

/**
 * A node (scene item or folder) of a Streamlabs OBS scene.
 */
public class StreamlabsObsNode {

    private String id = "";
    private String sceneItemId;
    private String resourceId;
    private String name = "";
    private boolean isVisible = true;

    public static StreamlabsObsNode fromJson(JSONObject json) {
        StreamlabsObsNode result = new StreamlabsObsNode();
        if (json.has("id")) {
            result.id = json.getString("id");
        }
        if (json.has("sceneItemId")) {
            // A missing key leaves this null; SlobsSourceToggleAction uses that null to keep the
            // node out of its item list.
            result.sceneItemId = json.getString("sceneItemId");
        }
        if (json.has("resourceId")) {
            result.resourceId = json.getString("resourceId");
        }
        if (json.has("name")) {
            result.name = json.getString("name");
        }
        if (json.has("visible")) {
            result.isVisible = json.getBoolean("visible");
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getSceneItemId() {
        return sceneItemId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
