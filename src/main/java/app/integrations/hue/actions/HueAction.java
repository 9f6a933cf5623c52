package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the Philips Hue actions: the bridge (by its address) and, for actions on a light, room or zone,
 * the light or group id and name and the source type (1 light, 2 room, 3 zone). Running an action PUTs a
 * light's {@code /state} or a group's {@code /action} on the bridge's REST API (v1).
 */
public abstract class HueAction extends BaseAction {

	/**
	 * Keep this value fixed; a change makes previously serialized actions of this type unreadable.
	 */
	private static final long serialVersionUID = -6218374418212054122L;

	public static final int CATEGORY_PHILIPS_HUE = 15;
	public static final int THEME_COLOR_INDEX = 11;

	protected static final String KEY_BRIDGE = "kBridge";
	protected static final String KEY_LIGHT_ID = "kLightId";
	protected static final String KEY_LIGHT_NAME = "kLightName";
	protected static final String KEY_SOURCE_TYPE = "kSourceType";

	/** The lights, rooms and zones last read from the bridge of the editor; not saved. */
	private transient ArrayList<HueSource> loadedSources = new ArrayList<>();

	protected HueAction(String type, String name, String menuNameKey) {
		setInfo(ACTION_TYPE, type);
		setInfo(NAME, name);
		setInfo(MENU_NAME, Messages.getString(menuNameKey));
		setInfo(CATEGORY_ID, CATEGORY_PHILIPS_HUE);
		setInfo(COLOR_INDEX, THEME_COLOR_INDEX);
		setInfo(IS_EVENT, false);
		setInfo(IS_EDITABLE, false);
		setInfo(IS_ONHOLD, false);

		// Every Hue action has a bridge; only subclasses that call addSourceData also get light,
		// name and type.
		addData(KEY_BRIDGE, "");
	}

	/**
	 * Adds the data of an action on one light, room or zone.
	 */
	protected void addSourceData() {
		addData(KEY_LIGHT_ID, "");
		addData(KEY_LIGHT_NAME, "");
		// A new action starts as an action on a single light.
		addData(KEY_SOURCE_TYPE, HueSource.TYPE_LIGHT);
	}

	@Override
	public String getActionType() {
		return (String) getInfo(ACTION_TYPE);
	}

	// ------------------------------------------------------------------ data

	protected String getString(String key) {
		// A missing key reads as an empty string, never null.
		Object value = getData(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * Accepts a stored Number (2.7 gives 2) or numeric text (" 3 " gives 3); anything else gives
	 * the default.
	 */
	protected int getInt(String key, int defaultValue) {
		Object value = getData(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				// use the default
			}
		}
		return defaultValue;
	}

	/**
	 * Text other than "true" (any case) reads as false, not as the default; "yes" gives false.
	 */
	protected boolean getBoolean(String key, boolean defaultValue) {
		Object value = getData(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value != null) {
			return Boolean.parseBoolean(value.toString());
		}
		return defaultValue;
	}

	/**
	 * @return the address of the bridge
	 */
	public String getBridge() {
		return getString(KEY_BRIDGE);
	}

	public void setBridge(String bridgeIp) {
		// Null is stored as an empty string, so getBridge never returns null.
		updateData(KEY_BRIDGE, bridgeIp == null ? "" : bridgeIp);
	}

	public String getLightId() {
		return getString(KEY_LIGHT_ID);
	}

	public void setLightId(String lightId) {
		updateData(KEY_LIGHT_ID, lightId == null ? "" : lightId);
	}

	public String getLightName() {
		return getString(KEY_LIGHT_NAME);
	}

	public void setLightName(String lightName) {
		updateData(KEY_LIGHT_NAME, lightName == null ? "" : lightName);
	}

	/**
	 * @return 1 light, 2 room, 3 zone
	 */
	public int getSourceType() {
		return getInt(KEY_SOURCE_TYPE, HueSource.TYPE_LIGHT);
	}

	public void setSourceType(int sourceType) {
		// Stored as a number; getInt also reads it back when it comes back as text.
		updateData(KEY_SOURCE_TYPE, sourceType);
	}

	// ------------------------------------------------------------------ bridge

	/**
	 * @return the configured bridge of this action, or null (logged) when it is not paired (anymore)
	 */
	protected PhilipsHueBridge findBridge() {
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(getBridge());
		if (bridge == null) {
			Logger.get().logError("Philips Hue", "The bridge '" + getBridge() + "' of this action is not connected to Touch Portal.");
		}
		return bridge;
	}

	/**
	 * Sends the given state to the light, room or zone of this action.
	 */
	protected void sendToSource(JSONObject state) {
		PhilipsHueBridge bridge = findBridge();
		if (bridge == null) {
			return;
		}
		String id = getLightId().trim();
		if (id.isEmpty()) {
			Logger.get().logError("Philips Hue", "No light, room or zone is selected in this action.");
			return;
		}

		String url;
		// Every type other than light, unknown values included, is sent as a group. Example: id 5
		// as a room gives the groups base URL + "/5/action".
		if (getSourceType() == HueSource.TYPE_LIGHT) {
			url = PhilipsHueApi.getLightsBaseUrl(bridge) + "/" + id + "/state";
		} else {
			url = PhilipsHueApi.getGroupsBaseUrl(bridge) + "/" + id + "/action";
		}
		put(url, state);
	}

	/**
	 * PUTs the body to the bridge and logs the errors the bridge answers.
	 */
	protected static void put(String url, JSONObject body) {
		String result = HttpUtils.doPutRequest(url, body.toString());
		// No answer, a blank answer or the text "error" from HttpUtils all count as an unreachable
		// bridge.
		if (result == null || result.trim().isEmpty() || result.trim().equalsIgnoreCase("error")) {
			Logger.get().logError("Philips Hue", "The bridge could not be reached: " + url);
			return;
		}
		try {
			// Every element that has an "error" key is logged; all other elements are ignored.
			JSONArray answers = new JSONArray(result.trim());
			for (int i = 0; i < answers.length(); i++) {
				JSONObject answer = answers.optJSONObject(i);
				if (answer != null && answer.has("error")) {
					Logger.get().logError("Philips Hue",
							"Bridge error: " + answer.getJSONObject("error").optString("description", answer.toString()));
				}
			}
		} catch (JSONException e) {
			Logger.get().logError("Philips Hue", "Unexpected answer of the bridge: " + result);
		}
	}

	/**
	 * Reads the lights, rooms and zones of a bridge. An unreachable bridge gives an empty list.
	 */
	protected static ArrayList<HueSource> readSources(PhilipsHueBridge bridge) {
		// Lights come first, then rooms and zones; groups of any other type are left out.
		ArrayList<HueSource> sources = new ArrayList<>();

		JSONObject lights = readObject(PhilipsHueApi.getLightsBaseUrl(bridge));
		if (lights != null) {
			Iterator<String> keys = lights.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject light = lights.optJSONObject(key);
				if (light != null) {
					sources.add(new HueSource(key, light.optString("name", "Unknown name"),
							light.optString("type", "Unknown Type"), HueSource.TYPE_LIGHT));
				}
			}
		}

		JSONObject groups = readObject(PhilipsHueApi.getGroupsBaseUrl(bridge));
		if (groups != null) {
			Iterator<String> keys = groups.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject group = groups.optJSONObject(key);
				if (group == null) {
					continue;
				}
				String type = group.optString("type", "Unknown Type");
				if (type.equalsIgnoreCase("Room")) {
					sources.add(new HueSource(key, group.optString("name", "Unknown name"), type, HueSource.TYPE_ROOM));
				} else if (type.equalsIgnoreCase("Zone")) {
					sources.add(new HueSource(key, group.optString("name", "Unknown name"), type, HueSource.TYPE_ZONE));
				}
			}
		}
		return sources;
	}

	/**
	 * GETs a JSON object from the bridge; null when the bridge cannot be reached or answers an error.
	 */
	protected static JSONObject readObject(String url) {
		String json = HttpUtils.doGetRequest(url);
		if (json == null || json.trim().isEmpty() || json.trim().equalsIgnoreCase("error")) {
			Logger.get().logError("Philips Hue", "The bridge could not be reached: " + url);
			return null;
		}
		// Only an object is read here; an array answer is refused.
		if (!json.trim().startsWith("{")) {
			// the bridge answers errors (like an unknown username) as an array
			Logger.get().logError("Philips Hue", "The bridge refused the request: " + json);
			return null;
		}
		try {
			return new JSONObject(json.trim());
		} catch (JSONException e) {
			Logger.get().logError("Philips Hue", "Unexpected answer of the bridge: " + json);
			return null;
		}
	}

	// ------------------------------------------------------------------ editor

	protected static ArrayList<String> getBridgeIps() {
		ArrayList<String> ips = new ArrayList<>();
		// The shared list is locked while copying the addresses, so the caller can use the copy
		// without holding the lock.
		synchronized (PhilipsHueApi.bridges) {
			for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
				ips.add(bridge.getIp());
			}
		}
		return ips;
	}

	/**
	 * Unknown types fall back to the light entry.
	 */
	private static IntStringPair getTypePair(int sourceType) {
		switch (sourceType) {
		case HueSource.TYPE_ROOM:
			return new IntStringPair(HueSource.TYPE_ROOM, Messages.getString("Option.Hue_type_room"));
		case HueSource.TYPE_ZONE:
			return new IntStringPair(HueSource.TYPE_ZONE, Messages.getString("Option.Hue_type_zone"));
		default:
			return new IntStringPair(HueSource.TYPE_LIGHT, Messages.getString("Option.Hue_type_light"));
		}
	}

	/**
	 * Creates the editor row with the prefix and the selectors of bridge, source type and light, room or
	 * zone. The caller adds what the action sets, ending the row.
	 */
	protected InlineActionContainer createSourceLayout(String prefix) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, prefix, true);

		ArrayList<IntStringPair> types = new ArrayList<>();
		types.add(getTypePair(HueSource.TYPE_LIGHT));
		types.add(getTypePair(HueSource.TYPE_ROOM));
		types.add(getTypePair(HueSource.TYPE_ZONE));

		// Built from the saved data so the saved choice shows before the bridge has answered.
		HueSource current = getLightId().isEmpty() ? null
				: new HueSource(getLightId(), getLightName(), "", getSourceType());

		@SuppressWarnings("unchecked")
		ComboBox<HueSource>[] sourceList = new ComboBox[1];

		ComboBox<String> bridgeList = container.addList(InlineActionContainer.SECTION_MIDDLE, String.class,
				getBridge(), getBridgeIps(), newValue -> {
					// Picking the same bridge again keeps the current selection; only a real
					// change clears it.
					if (newValue != null && !newValue.equals(getBridge())) {
						setBridge((String) newValue);
						setLightId("");
						setLightName("");
						// A new bridge is read again over the network, while a type change at 924
						// only refilters the sources already loaded.
						loadSourcesInto(sourceList[0]);
					}
				});
		bridgeList.setPromptText(Messages.getString("HueAction.prompt_bridge"));

		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getTypePair(getSourceType()), types,
				newValue -> {
					if (newValue != null && ((IntStringPair) newValue).getKey() != getSourceType()) {
						setSourceType(((IntStringPair) newValue).getKey());
						setLightId("");
						setLightName("");
						fillSourceList(sourceList[0]);
					}
				});

		sourceList[0] = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, current,
				new ArrayList<HueSource>(), newValue -> {
					if (newValue != null) {
						HueSource source = (HueSource) newValue;
						setLightId(source.id);
						setLightName(source.name);
						setSourceType(source.sourceType);
					}
				});
		sourceList[0].setPromptText(Messages.getString("HueAction.prompt_source"));

		// Starts the first load for the bridge already saved in the action.
		loadSourcesInto(sourceList[0]);

		return container;
	}

	/**
	 * Reads the sources of the selected bridge in the background and fills the list with those of the
	 * selected type.
	 */
	private void loadSourcesInto(ComboBox<HueSource> list) {
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(getBridge());
		// Without a paired bridge nothing is requested and the list stays empty.
		if (bridge == null) {
			return;
		}
		// The bridge is read off the JavaFX thread; the results are applied on it through
		// runLater. The thread is a daemon, so it never keeps the program running.
		Thread loader = new Thread(() -> {
			ArrayList<HueSource> sources = readSources(bridge);
			Platform.runLater(() -> {
				loadedSources = sources;
				fillSourceList(list);
			});
		}, "Philips Hue sources");
		loader.setDaemon(true);
		loader.start();
	}

	private void fillSourceList(ComboBox<HueSource> list) {
		if (list == null) {
			return;
		}
		// The list is transient, so it is null after an action has been deserialized.
		if (loadedSources == null) {
			loadedSources = new ArrayList<>();
		}
		ArrayList<HueSource> ofType = new ArrayList<>();
		HueSource selected = null;
		for (HueSource source : loadedSources) {
			if (source.sourceType == getSourceType()) {
				ofType.add(source);
				if (source.id.equals(getLightId())) {
					selected = source;
				}
			}
		}
		// When the saved id is not among the loaded sources (for example, the bridge was
		// unreachable), the shown value is left alone; it is cleared only when no id is saved.
		String selectedId = getLightId();
		list.getItems().setAll(ofType);
		if (selected != null) {
			list.setValue(selected);
		} else if (selectedId.isEmpty()) {
			list.setValue(null);
		}
	}
}
