package app.integrations.xsplit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scene of XSplit. The XSplit extension sends each scene of its scene list (TP001) as a JSON object
 * {"id", "name", "sources": [{"id", "name"}]}; a scene that is not JSON is taken as a bare name.
 */
public class XSplitScene {

	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_SOURCES = "sources";

	private String id = "";
	private String name = "";
	private ArrayList<XSplitSource> sources = new ArrayList<>();

	/**
	 * @param raw a scene as the XSplit extension sends it, or "" for no scene
	 */
	public XSplitScene(String raw) {
		String value = raw == null ? "" : raw.trim();
		if (value.startsWith("{")) {
			fromJsonString(value);
		} else {
			this.id = value;
			this.name = value;
		}
	}

	public XSplitScene(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<XSplitSource> getSources() {
		return sources;
	}

	/**
	 * @return the source with this id, null when the scene does not have it
	 */
	public XSplitSource getSourceById(String sourceId) {
		for (XSplitSource source : sources) {
			if (source.getId().equals(sourceId)) {
				return source;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}

	public String toJsonString() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(KEY_ID, id);
		jsonObject.put(KEY_NAME, name);
		JSONArray sourcesArray = new JSONArray();
		for (XSplitSource source : sources) {
			JSONObject sourceObject = new JSONObject();
			sourceObject.put(KEY_ID, source.getId());
			sourceObject.put(KEY_NAME, source.getName());
			sourcesArray.put(sourceObject);
		}
		jsonObject.put(KEY_SOURCES, sourcesArray);
		return jsonObject.toString();
	}

	/**
	 * Loads this scene from {@link #toJsonString()}'s form (the same as the XSplit extension sends).
	 */
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		id = jsonObject.optString(KEY_ID);
		name = jsonObject.optString(KEY_NAME);
		sources = new ArrayList<>();
		JSONArray sourcesArray = jsonObject.optJSONArray(KEY_SOURCES);
		if (sourcesArray != null) {
			for (int i = 0; i < sourcesArray.length(); i++) {
				JSONObject sourceObject = sourcesArray.optJSONObject(i);
				if (sourceObject != null) {
					sources.add(new XSplitSource(sourceObject.optString(KEY_ID), sourceObject.optString(KEY_NAME)));
				}
			}
		}
	}

}
