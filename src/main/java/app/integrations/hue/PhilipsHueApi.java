package app.integrations.hue;

import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.util.ArrayList;

import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paired Philips Hue bridges and the addresses of their REST API (v1).
 * <p>
 * The bridges are kept in Pref:
 * <ul>
 * <li>{@code Philips_Hue_Connected_Bridges}: a JSON array of the paired bridges,
 * {@code [{"ip": "192.168.1.20", "username": "<username the bridge gave>"}, ...]};</li>
 * <li>{@code Philips_Hue_Bridge_Ip} and {@code Philips_Hue_Bridge_Name}: the address and the username of a
 * single bridge (the form of one paired bridge); it is added when the list does not hold it already.</li>
 * </ul>
 */
public class PhilipsHueApi {

	public static final ArrayList<PhilipsHueBridge> bridges = new ArrayList<>();

	/**
	 * (Re)reads the paired bridges from Pref.
	 *
	 * @param stage the stage that asks (the splash or the settings)
	 */
	public static void load(Stage stage) {
		ArrayList<PhilipsHueBridge> loaded = new ArrayList<>();

		String connected = Pref.get().getHueConnectedBridges();
		if (connected != null && !connected.trim().isEmpty()) {
			try {
				JSONArray array = new JSONArray(connected.trim());
				for (int i = 0; i < array.length(); i++) {
					JSONObject bridge = array.optJSONObject(i);
					if (bridge == null) {
						continue;
					}
					addBridge(loaded, bridge.optString("ip", ""), bridge.optString("username", ""));
				}
			} catch (JSONException e) {
				Logger.get().logError("Philips Hue", "Cannot read the connected bridges: " + e.getMessage());
			}
		}

		addBridge(loaded, Pref.get().getHueBridgeIp(), Pref.get().getHueBridgeName());

		synchronized (bridges) {
			bridges.clear();
			bridges.addAll(loaded);
		}

		Logger.get().log("Philips Hue", loaded.size() + " bridge(s) configured.");
	}

	private static void addBridge(ArrayList<PhilipsHueBridge> list, String ip, String username) {
		if (ip == null || username == null || ip.trim().isEmpty() || username.trim().isEmpty()) {
			return;
		}
		for (PhilipsHueBridge bridge : list) {
			if (bridge.getIp().equalsIgnoreCase(ip.trim())) {
				return;
			}
		}
		list.add(new PhilipsHueBridge(ip.trim(), username.trim()));
	}

	/**
	 * @return the paired bridge with that address, or null
	 */
	public static PhilipsHueBridge getBridgeForIp(String ip) {
		if (ip == null) {
			return null;
		}
		synchronized (bridges) {
			for (PhilipsHueBridge bridge : bridges) {
				if (bridge.getIp().equalsIgnoreCase(ip.trim())) {
					return bridge;
				}
			}
		}
		return null;
	}

	private static String getApiBaseUrl(PhilipsHueBridge bridge) {
		return "http://" + bridge.getIp() + "/api/" + bridge.getUsername();
	}

	/**
	 * @return the address of the bridge's lights: GET lists them, {@code /<id>/state} sets one
	 */
	public static String getLightsBaseUrl(PhilipsHueBridge bridge) {
		return getApiBaseUrl(bridge) + "/lights";
	}

	/**
	 * @return the address of the bridge's groups (rooms and zones): GET lists them, {@code /<id>/action} sets one
	 */
	public static String getGroupsBaseUrl(PhilipsHueBridge bridge) {
		return getApiBaseUrl(bridge) + "/groups";
	}

	/**
	 * @return the address of the bridge's scenes: GET lists them
	 */
	public static String getScenesBaseUrl(PhilipsHueBridge bridge) {
		return getApiBaseUrl(bridge) + "/scenes";
	}
}
