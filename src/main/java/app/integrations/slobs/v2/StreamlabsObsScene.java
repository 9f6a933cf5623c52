/*
 * Data holder for one scene. fromJson builds it from a scene JSON object, copying only the keys
 * present and parsing a "nodes" array into child nodes. migrate builds it from a JSON string with
 * upper-case keys. toJson writes back the four scalar fields but not the nodes. StreamlabsOBS
 * keeps lists of these scenes and searches their nodes.
 */
package app.integrations.slobs.v2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamlabsObsScene {

    private String id;
    private String resourceId;
    private String type; // _type
    private String name;

    private ArrayList<StreamlabsObsNode> nodes = new ArrayList<>();

    /**
     * Absent keys leave fields null, and a missing "nodes" array leaves the node list empty.
     */
    public static StreamlabsObsScene fromJson(JSONObject json) {
        StreamlabsObsScene result = new StreamlabsObsScene();
        if (json.has("resourceId")) {
            result.setResourceId(json.getString("resourceId"));
        }
        if (json.has("_type")) {
            result.setType(json.getString("_type"));
        }
        if (json.has("name")) {
            result.setName(json.getString("name"));
        }
        if (json.has("id")) {
            result.setId(json.getString("id"));
        }

        if (json.has("nodes")) {
            JSONArray nodesArray = json.getJSONArray("nodes");
            for (int i = 0; i < nodesArray.length(); i++) {
                StreamlabsObsNode node = StreamlabsObsNode.fromJson(nodesArray.getJSONObject(i));
                result.addNode(node);
            }
        }

        return result;
    }

    /**
     * org.json drops a key whose value is null, so unset fields are omitted. Nodes are not
     * written, so fromJson on this output yields a scene with no nodes.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("resourceId", resourceId);
        jsonObject.put("_type", type);
        jsonObject.put("name", name);
        jsonObject.put("id", id);
        return jsonObject;
    }

    @Override
    public String toString() {
        // Returns the name, which is null if the JSON had none.
        return name;
    }

    private void addNode(StreamlabsObsNode node) {
        nodes.add(node);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<StreamlabsObsNode> getNodes() {
        return nodes;
    }

    /**
     * Replaces the list reference, so lists obtained earlier from getNodes no longer reflect this
     * scene.
     */
    public void setNodes(ArrayList<StreamlabsObsNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * Maps FULL_RESOURCE_ID to resourceId, NAME to name and ID to id. The type stays null and the
     * node list stays empty.
     */
    public static StreamlabsObsScene migrate(String val) {
        JSONObject migrationObject = new JSONObject(val);
        StreamlabsObsScene result = new StreamlabsObsScene();
        if (migrationObject.has("FULL_RESOURCE_ID")) {
            result.setResourceId(migrationObject.getString("FULL_RESOURCE_ID"));
        }
        if (migrationObject.has("NAME")) {
            result.setName(migrationObject.getString("NAME"));
        }
        if (migrationObject.has("ID")) {
            result.setId(migrationObject.getString("ID"));
        }
        return result;
    }

    /**
     * Returns the first node in this scene whose name matches case-insensitively, or null.
     */
    public StreamlabsObsNode getNodeByName(String key) {
        for (StreamlabsObsNode node : nodes) {
            if (node.getName().equalsIgnoreCase(key)) {
                return node;
            }
        }
        return null;
    }
}
