/*
 * Wraps one JSON message received from the remote side and answers questions about it: whether it
 * replies to a sent ObsMessage, which update-type event it carries, whether it reports an error,
 * and whether it is an authentication handshake. Callers first classify a message with the is…
 * predicates and then call the matching extractor, such as getScenes, getProfiles or getFilters,
 * to turn its arrays into ObsScene, ObsSource, ObsProfile, ObsSceneCollection and ObsSourceFilter
 * objects. For authentication, isAuthorisationResponse comes first, then processAuth decides the
 * case, and getValidAuthRequestMessage builds the reply from the stored password plus the
 * message's salt and challenge.
 */
package app.integrations.obs.v2;

import app.core.utilities.Pref;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parsed message is this object itself, so every has/get call below reads a top-level field of
 * the received JSON.
 */
public class ObsResultMessage extends JSONObject {

    /**
     * Outcome codes returned by processAuth; only the OK case means both challenge and salt were
     * present.
     */
    public static final int RESULT_AUTH_NOT_REQUIRED = 90099;
    public static final int RESULT_AUTH_CODE_OK = 90100; //success
    public static final int RESULT_AUTH_CODE_NO_CHALLENGE = 90101; //Invalid response -> no challenge
    public static final int RESULT_AUTH_CODE_NO_SALT = 90102; //Invalid response -> no salt

    /**
     * Values of the "status" field; isError, isSucces and getErrorMessage compare them
     * case-insensitively.
     */
    public static final String OBS_STATUS_ERROR = "error";
    public static final String OBS_STATUS_OK = "ok";

    /**
     * Values of the "update-type" field that the predicates below test for.
     */
    public static final String OBS_UPDATE_TYPE_HEARTBEAT = "Heartbeat";
    public static final String OBS_UPDATE_TYPE_SCENE_CHANGE = "SwitchScenes";
    public static final String OBS_UPDATE_TYPE_SOURCE_VOLUME_CHANGE = "SourceVolumeChanged";

    public static final String OBS_UPDATE_TYPE_STARTING = "RecordingStarting";
    public static final String OBS_UPDATE_TYPE_STARTED = "RecordingStarted";
    public static final String OBS_UPDATE_TYPE_STOPPING = "RecordingStopping";
    public static final String OBS_UPDATE_TYPE_STOPPED = "RecordingStopped";
    public static final String OBS_UPDATE_TYPE_PAUSED = "RecordingPaused";
    public static final String OBS_UPDATE_TYPE_RESUMED = "RecordingResumed";

    public static final String OBS_UPDATE_TYPE_REPLAY_BUFFER_STARTING = "ReplayStarting";
    public static final String OBS_UPDATE_TYPE_REPLAY_BUFFER_STARTED = "ReplayStarted";
    public static final String OBS_UPDATE_TYPE_REPLAY_BUFFER_STOPPING = "ReplayStopping";
    public static final String OBS_UPDATE_TYPE_REPLAY_BUFFER_STOPPED = "ReplayStopped";

    public static final String OBS_UPDATE_TYPE_SOURCE_RENAMED = "SourceRenamed";
    public static final String OBS_UPDATE_TYPE_SOURCE_CREATED = "SourceCreated";
    public static final String OBS_UPDATE_TYPE_SOURCE_DESTROYED = "SourceDestroyed";


    public static final String OBS_UPDATE_TYPE_SCENES_CHANGED = "ScenesChanged";

    public static final String OBS_UPDATE_TYPE_PREVIEW_SCENE_CHANGED = "PreviewSceneChanged";

    public static final String OBS_UPDATE_TYPE_PROFILE_LIST_CHANGED = "ProfileListChanged";
    public static final String OBS_UPDATE_TYPE_PROFILE_CHANGED = "ProfileChanged";

    public static final String OBS_UPDATE_TYPE_SWITCH_TRANSITION = "SwitchTransition";

    public static final String OBS_UPDATE_TYPE_SOURCE_FILTER_VISIBILITY_CHANGED = "SourceFilterVisibilityChanged";

    public static final String OBS_UPDATE_TYPE_STREAM_STARTING = "StreamStarting";
    public static final String OBS_UPDATE_TYPE_STREAM_STARTED = "StreamStarted";
    public static final String OBS_UPDATE_TYPE_STREAM_STOPPING = "StreamStopping";
    public static final String OBS_UPDATE_TYPE_STREAM_STOPPED = "StreamStopped";

    public static final String OBS_UPDATE_TYPE_SCENE_ITEM_VISIBILITY_CHANGED = "SceneItemVisibilityChanged";
    public static final String OBS_UPDATE_TYPE_SOURCE_MUTE_STATE_CHANGED = "SourceMuteStateChanged";

    public static final String OBS_UPDATE_TYPE_STREAM_STATUS = "StreamStatus";

    /**
     * Parses the raw text with the org.json constructor, which throws JSONException if the text is
     * not a JSON object.
     */
    public ObsResultMessage(String message) {
        super(message);
    }

    public boolean isResponse() {
        return this.has("message-id");
    }

    /**
     * Call only after isResponse() returns true, because getString throws when "message-id" is
     * absent; ids are compared ignoring case.
     */
    public boolean isMatching(ObsMessage msg) {
        String id = getString("message-id");
        return id.equalsIgnoreCase(msg.getId());
    }

    /**
     * Like every update-type predicate below, this returns false when the message has no
     * "update-type" field and compares the value ignoring case.
     */
    public boolean isHeartBeat() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_HEARTBEAT)) {
                return true;
            }
        }
        return false;
    }

    public boolean isChangingSceneUpdate() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SCENE_CHANGE)) {
                return true;
            }
        }
        return false;
    }

    public boolean isScenesChangedUpdate() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SCENES_CHANGED)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSourceVolumeUpdate() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_VOLUME_CHANGE)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSourceCreated() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_CREATED)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSourceDestroyed() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_DESTROYED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for any of the six recording events, so a caller must read "update-type" itself to tell
     * starting, started, stopping, stopped, paused and resumed apart.
     */
    public boolean isRecordingStateUpdate() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STARTING)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STARTED)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STOPPING)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STOPPED)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_PAUSED)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_RESUMED)) {

                return true;
            }
        }
        return false;
    }

    public boolean isStreamingStateUpdate() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STARTED)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STARTING)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STOPPING)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STOPPED)) {
                return true;
            }
        }
        return false;
    }

    public boolean isReplayBufferStateUpdate() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_REPLAY_BUFFER_STARTED)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_REPLAY_BUFFER_STARTING)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_REPLAY_BUFFER_STOPPING)
                    || this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_REPLAY_BUFFER_STOPPED)) {

                return true;
            }
        }
        return false;
    }

    /**
     * Narrower than the update type alone: a SourceRenamed event counts only when both names are
     * present and "sourceType" equals "scene", so renames of other source kinds return false.
     */
    public boolean isSceneRenamed() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_RENAMED)) {

                if (this.has("newName") && this.has("previousName") &&
                        this.has("sourceType") && this.getString("sourceType").equalsIgnoreCase("scene")) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isPreviewSceneChanged() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_PREVIEW_SCENE_CHANGED)) {
                return true;
            }
        }
        return false;
    }

    public boolean isProfileListChanged() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_PROFILE_LIST_CHANGED)) {
                return true;
            }
        }
        return false;
    }

    public boolean isProfileChanged() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_PROFILE_CHANGED)) {
                return true;
            }
        }
        return false;
    }

    public boolean isTransitionSwitched() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SWITCH_TRANSITION)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also requires the three fields a handler reads from this event; a matching update-type
     * without all of them returns false.
     */
    public boolean isSourceFilterVisibilityChanged() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_FILTER_VISIBILITY_CHANGED)) {

                if (this.has("filterEnabled") && this.has("sourceName") && this.has("filterName")) {
                    return true;
                }
            }
        }

        return false;
    }

    //SceneItemVisibilityChanged
    public boolean isSourceVisibilityChanged() {

        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SCENE_ITEM_VISIBILITY_CHANGED)) {
                return true;
            }
        }

        return false;
    }

    public boolean isSourceMuteStateChanged() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_SOURCE_MUTE_STATE_CHANGED)) {
                return true;
            }
        }

        return false;
    }

    public boolean isStreamStatsUpdate() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase(OBS_UPDATE_TYPE_STREAM_STATUS)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares against a literal rather than one of the constants above.
     */
    public boolean isStudioModeChanged() {
        if (this.has("update-type")) {
            if (this.getString("update-type").equalsIgnoreCase("StudioModeSwitched")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A message with no "status" field is neither an error nor a success, so isError and isSucces
     * can both be false.
     */
    public boolean isError() {
        if (this.has("status")) {
            if (this.getString("status").equalsIgnoreCase(OBS_STATUS_ERROR)) {

                return true;
            }
        }

        return false;
    }

    public boolean isSucces() {
        if (this.has("status")) {
            if (this.getString("status").equalsIgnoreCase(OBS_STATUS_OK)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" for anything that is not an error, and a fixed fallback text when the status is
     * error but no "error" field is present.
     */
    public String getErrorMessage() {
        if (this.has("status")) {
            if (this.getString("status").equalsIgnoreCase(OBS_STATUS_ERROR)) {

                if (this.has("error")) {
                    return this.getString("error");
                } else {
                    return "General unknown error";
                }
            }
        }

        return "";
    }

    /**
     * Only checks that "authRequired" is present; its value is read by processAuth.
     */
    public boolean isAuthorisationResponse() {
        return this.has("authRequired");
    }

    /**
     * Call only when isAuthorisationResponse() is true, because getBoolean throws if
     * "authRequired" is missing or not a boolean. For example, authRequired true with a challenge
     * but no salt returns RESULT_AUTH_CODE_NO_SALT.
     */
    public int processAuth() {
        if (this.getBoolean("authRequired")) {
            //custom authentication required
            if (this.has("challenge")) {
                if (this.has("salt")) {

                    return RESULT_AUTH_CODE_OK;

                } else {
                    // no salt
                    return RESULT_AUTH_CODE_NO_SALT;
                }
            } else {
                // no challenge
                return RESULT_AUTH_CODE_NO_CHALLENGE;
            }

        } else {

            //No authentication required
            return RESULT_AUTH_NOT_REQUIRED;
        }
    }

    /**
     * Builds the two-stage response: hash(password + salt) is Base64-encoded, the challenge is
     * appended, and the result is hashed and encoded again. The returned message is only built
     * here; the caller must send it.
     */
    public ObsMessage getValidAuthRequestMessage() {
        String password = Pref.get().getObsPassword();

        // optString yields "" when salt or challenge is absent, so run processAuth first to be
        // sure both exist.
        String secret = password + optString("salt");
        String secret_hash = hashEncode(secret);

        String response = secret_hash + optString("challenge");
        String response_hash = hashEncode(response);

        //create message with authentication hash
        ObsMessage authorizeMessage = new ObsMessage("Authenticate");
        authorizeMessage.addData("auth", response_hash);

        return authorizeMessage;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and Base64-encodes the 32-byte digest, so the result is
     * always 44 characters long and ends in one '=' padding character.
     */
    private String hashEncode(String val) {
        //Encode to UTF_8
        byte[] bytes = val.getBytes(StandardCharsets.UTF_8);

        // Hash the values
        byte[] hashVal = com.google.common.hash.Hashing.sha256().hashBytes(bytes).asBytes();

        //conversion to base64

        String base64Hash = java.util.Base64.getEncoder().encodeToString(hashVal);
        return base64Hash;
    }

    /**
     * Returns an empty list when "scenes" is absent; each scene entry must have "name" and a
     * "sources" array, or getString/getJSONArray throws.
     */
    public ArrayList<ObsScene> getScenes() {
        ArrayList<ObsScene> listOfScenes = new ArrayList<ObsScene>();

        if (this.has("scenes")) {
            JSONArray scenes = getJSONArray("scenes");

            for (int i = 0; i < scenes.length(); i++) {
                JSONObject scene = (JSONObject) scenes.get(i);
                //Add scenename to list
                JSONArray sources = scene.getJSONArray("sources");

                ArrayList<String> newSources = new ArrayList<String>();
                // The scene's source list is flattened, so sources inside groups appear alongside
                // top-level ones.
                newSources.addAll(getSources(sources));

                ObsScene newScene = new ObsScene();
                newScene.setName(scene.getString("name"));
                newScene.setSources(newSources);
                listOfScenes.add(newScene);
            }

            return listOfScenes;
        } else
            return listOfScenes;
    }

    /**
     * Walks the array depth-first, adding each source's name before the children of a "group" type
     * source. For example, [A, G(group: [B, C]), D] yields [A, G, B, C, D]. Groups nested in
     * groups are followed recursively.
     */
    private ArrayList<String> getSources(JSONArray sources) {
        ArrayList<String> srcs = new ArrayList<String>();
        for (int j = 0; j < sources.length(); j++) {
            JSONObject source = sources.getJSONObject(j);
            srcs.add(source.getString("name"));

            if (source.has("type")) {
                String type = source.getString("type");
                if (type.equalsIgnoreCase("group")) {
                    //Its a group.
                    if (source.has("groupChildren")) {
                        srcs.addAll(this.getSources(source.getJSONArray("groupChildren")));
                    }
                }
            }
        }

        return srcs;
    }

    /**
     * Returns an empty list when "sources" is absent; optString fills missing name, type or typeId
     * with "" rather than throwing.
     */
    public ArrayList<ObsSource> getSources() {
        ArrayList<ObsSource> listOfSources = new ArrayList<ObsSource>();

        if (this.has("sources")) {
            JSONArray sources = getJSONArray("sources");

            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = (JSONObject) sources.get(i);

                //Add source to list
                String name = source.optString("name");
                String type = source.optString("type");
                String typeId = source.optString("typeId");

                ObsSource src = new ObsSource(name, type, typeId);
                listOfSources.add(src);
            }

            return listOfSources;
        } else
            return listOfSources;
    }

    /**
     * The caller passes the field name that holds each profile's name. Unlike getScenes, this
     * throws if "profiles" is missing.
     */
    public ArrayList<ObsProfile> getProfiles(String parameterId) {
        ArrayList<ObsProfile> listOfProfiles = new ArrayList<ObsProfile>();

        JSONArray profiles = getJSONArray("profiles");

        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = (JSONObject) profiles.get(i);

            //Add profile to list
            listOfProfiles.add(new ObsProfile(profile.getString(parameterId)));
        }

        return listOfProfiles;
    }

    /**
     * Throws if "scene-collections" is missing or if any entry lacks "sc-name".
     */
    public ArrayList<ObsSceneCollection> getSceneCollections() {
        ArrayList<ObsSceneCollection> listOfSceneCollections = new ArrayList<ObsSceneCollection>();

        JSONArray profiles = getJSONArray("scene-collections");

        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);

            //Add scene collection to list
            ObsSceneCollection sc = new ObsSceneCollection(profile.getString("sc-name"));
            listOfSceneCollections.add(sc);

        }

        return listOfSceneCollections;
    }

    public ArrayList<String> getTransitions() {
        ArrayList<String> listOfTransitions = new ArrayList<String>();

        JSONArray transitions = getJSONArray("transitions");

        for (int i = 0; i < transitions.length(); i++) {
            JSONObject transition = (JSONObject) transitions.get(i);

            //Add transitionname to list
            listOfTransitions.add(transition.getString("name"));
        }

        return listOfTransitions;
    }

    /**
     * Filter entries carry no source name, so the caller supplies the one it asked about and it is
     * attached to every filter. Each entry must have "name" and a boolean "enabled", or
     * getString/getBoolean throws.
     */
    public ArrayList<ObsSourceFilter> getFilters(String sourceName) {
        ArrayList<ObsSourceFilter> listOfFilters = new ArrayList<ObsSourceFilter>();

        JSONArray filters = getJSONArray("filters");

        for (int i = 0; i < filters.length(); i++) {
            JSONObject filter = (JSONObject) filters.get(i);

            //Filter name
            String filterName = filter.getString("name");

            //Enabled state is read but not used
            boolean enabled = filter.getBoolean("enabled");

            ObsSourceFilter sf = new ObsSourceFilter(filterName, sourceName);
            listOfFilters.add(sf);
        }

        return listOfFilters;
    }

    /**
     * Collects the values of the fixed desktop and mic fields in this order, skipping absent ones,
     * so the list holds zero to six names.
     */
    public ArrayList<String> getSpecialSources() {
        ArrayList<String> sources = new ArrayList<>();
        if (this.has("desktop-1")) {
            sources.add(this.getString("desktop-1"));
        }
        if (this.has("desktop-2")) {
            sources.add(this.getString("desktop-2"));
        }
        if (this.has("mic-1")) {
            sources.add(this.getString("mic-1"));
        }
        if (this.has("mic-2")) {
            sources.add(this.getString("mic-2"));
        }
        if (this.has("mic-3")) {
            sources.add(this.getString("mic-3"));
        }
        if (this.has("mic-4")) {
            sources.add(this.getString("mic-4"));
        }
        return sources;
    }
}
