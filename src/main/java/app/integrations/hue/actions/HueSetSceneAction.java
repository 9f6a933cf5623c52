/*
 * Recalls a chosen Hue scene by passing the scene id to put on the group action URL of the bridge
 * that findBridge returns. It also builds the inline editor that picks a bridge and a scene. The
 * editor stores the scene's id, name and group in the action data. doAction later reads those
 * values, and changing the bridge clears the stored scene and reloads the list.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.core.logging.Logger;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Recalls a scene of a Hue bridge.
 */
public class HueSetSceneAction extends HueAction {

	private static final long serialVersionUID = 3482011760935522809L;

	public static final String TYPE = "HUE_LIGHT_SCENE_ACTION";

	private static final String KEY_SCENE_ID = "kSceneId";
	private static final String KEY_SCENE_NAME = "kSceneName";
	private static final String KEY_SCENE_GROUP = "kSceneGroup";

	public HueSetSceneAction() {
		super(TYPE, "Philips Hue Set Scene", "TouchObjectFrame.MenuItem_hue_set_scene");
		// An empty scene id means no scene is chosen, so doAction logs an error and stops.
		addData(KEY_SCENE_ID, "");
		addData(KEY_SCENE_NAME, "");
		addData(KEY_SCENE_GROUP, "0");
	}

	@Override
	public void doAction() {
		PhilipsHueBridge bridge = findBridge();
		if (bridge == null) {
			return;
		}
		// An id of only whitespace also counts as no scene.
		if (getString(KEY_SCENE_ID).trim().isEmpty()) {
			Logger.get().logError("Philips Hue", "No scene is selected in this action.");
			return;
		}
		String group = getString(KEY_SCENE_GROUP).trim();
		if (group.isEmpty()) {
			// group 0 holds all lights, so every scene can be recalled through it
			group = "0";
		}
		// For scene "abc" in group "3", the body {"scene":"abc"} goes to the groups URL plus
		// "/3/action".
		JSONObject action = new JSONObject();
		action.put("scene", getString(KEY_SCENE_ID).trim());
		put(PhilipsHueApi.getGroupsBaseUrl(bridge) + "/" + group + "/action", action);
	}

	/**
	 * A scene of the bridge as the editor lists it.
	 */
	private static class HueScene {
		private final String id;
		private final String name;
		private final String group;

		private HueScene(String id, String name, String group) {
			this.id = id;
			this.name = name;
			this.group = group;
		}

		/**
		 * Equality uses the id alone, so the scene rebuilt from saved data matches a freshly
		 * loaded scene even if its name has changed.
		 */
		@Override
		public boolean equals(Object other) {
			return other instanceof HueScene && ((HueScene) other).id.equals(id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Each key of the bridge's scenes object is taken as a scene id, and entries that are not
	 * objects are skipped. A missing name falls back to the id and a missing group to "0". A null
	 * read gives an empty list.
	 */
	private static ArrayList<HueScene> readScenes(PhilipsHueBridge bridge) {
		ArrayList<HueScene> scenes = new ArrayList<>();
		JSONObject json = readObject(PhilipsHueApi.getScenesBaseUrl(bridge));
		if (json != null) {
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject scene = json.optJSONObject(key);
				if (scene != null) {
					scenes.add(new HueScene(key, scene.optString("name", key), scene.optString("group", "0")));
				}
			}
		}
		return scenes;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HueSetSceneAction.prefix"), true);

		// The one-element array lets the bridge list's callback, built first, reach the scene list
		// assigned below.
		@SuppressWarnings("unchecked")
		ComboBox<HueScene>[] sceneList = new ComboBox[1];

		ComboBox<String> bridgeList = container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getBridge(),
				getBridgeIps(), newValue -> {
					// Picking the bridge that is already set keeps the stored scene.
					if (newValue != null && !newValue.equals(getBridge())) {
						setBridge((String) newValue);
						updateData(KEY_SCENE_ID, "");
						updateData(KEY_SCENE_NAME, "");
						sceneList[0].setValue(null);
						loadScenesInto(sceneList[0]);
					}
				});
		bridgeList.setPromptText(Messages.getString("HueAction.prompt_bridge"));

		// Built from the stored data so the saved scene shows before the bridge's list arrives.
		HueScene current = getString(KEY_SCENE_ID).isEmpty() ? null
				: new HueScene(getString(KEY_SCENE_ID), getString(KEY_SCENE_NAME), getString(KEY_SCENE_GROUP));
		sceneList[0] = container.addList(InlineActionContainer.SECTION_END, HueScene.class, current,
				new ArrayList<HueScene>(), newValue -> {
					// A null value, as set when the bridge changes, leaves the data untouched.
					if (newValue != null) {
						HueScene scene = (HueScene) newValue;
						updateData(KEY_SCENE_ID, scene.id);
						updateData(KEY_SCENE_NAME, scene.name);
						updateData(KEY_SCENE_GROUP, scene.group);
					}
				});
		sceneList[0].setPromptText(Messages.getString("HueSetSceneAction.prompt_scene"));

		loadScenesInto(sceneList[0]);

		return container;
	}

	private void loadScenesInto(ComboBox<HueScene> list) {
		// With no bridge known for the stored IP, the list keeps its current items.
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(getBridge());
		if (bridge == null) {
			return;
		}
		Thread loader = new Thread(() -> {
			ArrayList<HueScene> scenes = readScenes(bridge);
			Platform.runLater(() -> {
				// Runs on the JavaFX thread, and the stored id is read after loading. The matching
				// loaded scene is then selected, so the box holds an item of the new list.
				String selectedId = getString(KEY_SCENE_ID);
				HueScene selected = null;
				for (HueScene scene : scenes) {
					if (scene.id.equals(selectedId)) {
						selected = scene;
					}
				}
				list.getItems().setAll(scenes);
				if (selected != null) {
					list.setValue(selected);
				}
			});
		}, "Philips Hue scenes");
		// A daemon thread does not keep the application alive.
		loader.setDaemon(true);
		loader.start();
	}
}
