// Stand-in for a Philips Hue bridge (REST API v1 over HTTP), as app.integrations.hue (PhilipsHueApi, HueAction and
// its actions, the AddHue*Stage stages) and the Hue pairing of app.frames.SettingsStage use it.
// It keeps lights, groups (rooms, zones) and scenes with their state: GET lights/groups/scenes lists them,
// PUT lights/<id>/state and groups/<id>/action change them (a scene is recalled through a group's action), and
// POST /api pairs (only while the link button counts as pressed). Answers are the bridge's: [{"success":...}] and
// [{"error":{"type","address","description"}}]. Only 127.0.0.1 is served.
//
// Run: java -cp "stubs/target/classes:stubs/target/lib/*" stubs.HueStandIn [port (8090)] [--username NAME]...
// The program reaches it as bridge "127.0.0.1:<port>" (Pref Philips_Hue_Bridge_Ip / the ip of a connected bridge,
// which PhilipsHueApi puts as-is after "http://"). --username whitelists a username (default "standin-hue-user").
// POST /_standin/linkbutton presses the link button (it also counts as pressed for 30 s after the start).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the bridge's v1 REST paths from in-memory maps of four lights, three groups and three
 * scenes, seeded in the constructor and lost when the process ends. handle takes each request
 * under the object's lock, so a state change and a read never overlap. It routes /api paths to
 * api, which checks the username and then answers lists, single items or state changes. Light and
 * group changes go through applyToLight, which checks each value's range and records it at once,
 * with no fading or effect actually played.
 */
public class HueStandIn {

	private static final long LINK_BUTTON_MILLIS = 30_000;

	/** One bulb and its state. */
	static class Light {
		final String id;
		final String name;
		final String type;
		final String productName;
		final boolean color;
		final boolean colorTemperature;
		boolean on = false;
		int bri = 254;
		int hue = 8418;
		int sat = 140;
		double x = 0.4573;
		double y = 0.41;
		int ct = 366;
		String alert = "none";
		String effect = "none";
		String colormode;

		Light(String id, String name, String type, String productName, boolean color, boolean colorTemperature) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.productName = productName;
			this.color = color;
			this.colorTemperature = colorTemperature;
			this.colormode = color ? "xy" : colorTemperature ? "ct" : null;
		}

		JSONObject stateJson() {
			JSONObject state = new JSONObject();
			state.put("on", on);
			state.put("bri", bri);
			if (color) {
				state.put("hue", hue);
				state.put("sat", sat);
				state.put("effect", effect);
				state.put("xy", new JSONArray().put(x).put(y));
			}
			if (color || colorTemperature) {
				state.put("ct", ct);
			}
			state.put("alert", alert);
			if (colormode != null) {
				state.put("colormode", colormode);
			}
			state.put("mode", "homeautomation");
			// Always reported reachable here; the bridge reports whether it can actually reach the
			// bulb.
			state.put("reachable", true);
			return state;
		}

		JSONObject toJson() {
			JSONObject json = new JSONObject();
			json.put("state", stateJson());
			json.put("type", type);
			json.put("name", name);
			json.put("modelid", color ? "LCT015" : colorTemperature ? "LTW001" : "LWB010");
			json.put("manufacturername", "Signify Netherlands B.V.");
			json.put("productname", productName);
			json.put("uniqueid", String.format("00:17:88:01:00:00:00:%02x-0b", Integer.parseInt(id)));
			json.put("swversion", "1.50.2_r30933");
			return json;
		}
	}

	/** A room, zone or the group of all lights (0). */
	static class Group {
		final String id;
		final String name;
		final String type;
		final String roomClass;
		final List<String> lights;
		/** The last action the group was given. */
		final JSONObject action = new JSONObject().put("on", false).put("bri", 254).put("alert", "none");

		Group(String id, String name, String type, String roomClass, List<String> lights) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.roomClass = roomClass;
			this.lights = lights;
		}
	}

	/** A stored scene: the light states it brings back. */
	static class Scene {
		final String id;
		final String name;
		final String group;
		final Map<String, JSONObject> lightStates = new LinkedHashMap<>();

		Scene(String id, String name, String group) {
			this.id = id;
			this.name = name;
			this.group = group;
		}
	}

	private final Map<String, Light> lights = new LinkedHashMap<>();
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, Scene> scenes = new LinkedHashMap<>();
	private final Set<String> usernames = new LinkedHashSet<>();
	private final SecureRandom random = new SecureRandom();
	private volatile long linkButtonUntil;

	HueStandIn(List<String> whitelisted) {
		usernames.addAll(whitelisted);
		linkButtonUntil = System.currentTimeMillis() + LINK_BUTTON_MILLIS;

		addLight(new Light("1", "Hue color lamp 1", "Extended color light", "Hue color lamp", true, true));
		addLight(new Light("2", "Hue color lamp 2", "Extended color light", "Hue color lamp", true, true));
		addLight(new Light("3", "Hue ambiance lamp", "Color temperature light", "Hue ambiance lamp", false, true));
		addLight(new Light("4", "Hue white lamp", "Dimmable light", "Hue white lamp", false, false));

		groups.put("1", new Group("1", "Living room", "Room", "Living room", List.of("1", "2")));
		groups.put("2", new Group("2", "Bedroom", "Room", "Bedroom", List.of("3", "4")));
		groups.put("3", new Group("3", "Desk", "Zone", "Office", List.of("2", "3")));

		Scene relax = new Scene("Relax0000000001", "Relax", "1");
		relax.lightStates.put("1", new JSONObject().put("on", true).put("bri", 144).put("ct", 447));
		relax.lightStates.put("2", new JSONObject().put("on", true).put("bri", 144).put("ct", 447));
		scenes.put(relax.id, relax);
		Scene bright = new Scene("Bright000000002", "Bright", "1");
		bright.lightStates.put("1", new JSONObject().put("on", true).put("bri", 254).put("ct", 233));
		bright.lightStates.put("2", new JSONObject().put("on", true).put("bri", 254).put("ct", 233));
		scenes.put(bright.id, bright);
		Scene night = new Scene("Nightlight00003", "Nightlight", "2");
		night.lightStates.put("3", new JSONObject().put("on", true).put("bri", 1).put("ct", 500));
		night.lightStates.put("4", new JSONObject().put("on", false));
		scenes.put(night.id, night);
	}

	private void addLight(Light light) {
		lights.put(light.id, light);
	}

	public static void main(String[] args) throws IOException {
		int port = 8090;
		List<String> whitelisted = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--username") && i + 1 < args.length) {
				whitelisted.add(args[++i]);
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		if (whitelisted.isEmpty()) {
			whitelisted.add("standin-hue-user");
		}

		HueStandIn bridge = new HueStandIn(whitelisted);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", bridge::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("Hue bridge stand-in on http://127.0.0.1:" + port + "/api, usernames " + whitelisted
				+ "; link button pressed for " + LINK_BUTTON_MILLIS / 1000 + " s");
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		System.out.println("<- " + method + " " + path + (body.isEmpty() ? "" : " " + body));

		String answer;
		int status = 200;
		synchronized (this) {
			if (path.equals("/_standin/linkbutton") && method.equals("POST")) {
				linkButtonUntil = System.currentTimeMillis() + LINK_BUTTON_MILLIS;
				answer = new JSONArray().put(success("/config/linkbutton", true)).toString();
			} else if (!path.startsWith("/api")) {
				status = 404;
				answer = "not found";
			} else {
				answer = api(method, path, body);
			}
		}
		System.out.println("-> " + answer);

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String api(String method, String path, String body) {
		List<String> parts = new ArrayList<>();
		for (String part : path.split("/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		// parts: api, <username>, <resource>, <id>, <state|action>

		if (parts.size() == 1) {
			if (method.equals("POST")) {
				return pair(body).toString();
			}
			return errors(error(4, "/", "method, " + method + ", not available for resource, /"));
		}

		String username = parts.get(1);
		String address = "/" + String.join("/", parts.subList(2, parts.size()));
		if (!usernames.contains(username)) {
			return errors(error(1, address, "unauthorized user"));
		}

		if (parts.size() == 2 && method.equals("GET")) {
			// The full state here holds only lights, groups, scenes and config; the bridge's full
			// state also lists sensors, schedules, rules and resource links.
			return new JSONObject().put("lights", lightsJson()).put("groups", groupsJson()).put("scenes", scenesJson())
					.put("config", configJson()).toString();
		}

		String resource = parts.get(2);
		if (parts.size() == 3 && method.equals("GET")) {
			switch (resource) {
			case "lights":
				return lightsJson().toString();
			case "groups":
				return groupsJson().toString();
			case "scenes":
				return scenesJson().toString();
			case "config":
				return configJson().toString();
			default:
				// Resources the bridge has but that are not kept here, such as sensors or
				// schedules, fall to this branch and get a type 3 error instead of a list.
				return errors(error(3, address, "resource, " + address + ", not available"));
			}
		}

		String id = parts.size() > 3 ? parts.get(3) : "";
		if (parts.size() == 4 && method.equals("GET")) {
			if (resource.equals("lights") && lights.containsKey(id)) {
				return lights.get(id).toJson().toString();
			}
			if (resource.equals("groups") && (groups.containsKey(id) || id.equals("0"))) {
				return groupJson(findGroup(id)).toString();
			}
			if (resource.equals("scenes") && scenes.containsKey(id)) {
				return sceneJson(scenes.get(id), true).toString();
			}
			return errors(error(3, address, "resource, " + address + ", not available"));
		}

		if (parts.size() == 5 && method.equals("PUT")) {
			JSONObject request;
			try {
				request = new JSONObject(body);
			} catch (JSONException e) {
				return errors(error(2, address, "body contains invalid json"));
			}
			if (resource.equals("lights") && parts.get(4).equals("state") && lights.containsKey(id)) {
				return setLightState(lights.get(id), request, address).toString();
			}
			if (resource.equals("groups") && parts.get(4).equals("action") && (groups.containsKey(id) || id.equals("0"))) {
				return setGroupAction(findGroup(id), request, address).toString();
			}
			return errors(error(3, address, "resource, " + address + ", not available"));
		}

		// Writes the bridge accepts beyond a light's state and a group's action, such as renaming
		// a light or creating or deleting a group or scene, all end here with a type 4 error.
		return errors(error(4, address, "method, " + method + ", not available for resource, " + address));
	}

	private JSONArray pair(String body) {
		JSONObject request;
		try {
			request = new JSONObject(body);
		} catch (JSONException e) {
			return new JSONArray().put(error(2, "", "body contains invalid json"));
		}
		// Only devicetype is read; a generateclientkey request is ignored, so no clientkey comes
		// back, unlike on the bridge.
		String deviceType = request.optString("devicetype", "");
		if (deviceType.isEmpty() || deviceType.length() > 40) {
			return new JSONArray().put(error(7, "/devicetype", "invalid value, " + deviceType + ", for parameter, devicetype"));
		}
		if (System.currentTimeMillis() > linkButtonUntil) {
			return new JSONArray().put(error(101, "", "link button not pressed"));
		}
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		StringBuilder username = new StringBuilder();
		for (byte b : bytes) {
			username.append(String.format("%02x", b));
		}
		// The new username lives only in this set, so it is gone after a restart, whereas the
		// bridge keeps its whitelist.
		usernames.add(username.toString());
		System.out.println("paired " + deviceType + " as " + username);
		return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", username.toString())));
	}

	// ------------------------------------------------------------------ state changes

	/**
	 * Applies the parameters of a light's state change; every parameter gets its own success or error.
	 */
	private JSONArray setLightState(Light light, JSONObject request, String address) {
		JSONArray answers = new JSONArray();
		// "on" first, as the bridge does: a light turned on in the same request takes the other values
		List<String> keys = new ArrayList<>(request.keySet());
		keys.sort((a, b) -> a.equals("on") ? -1 : b.equals("on") ? 1 : 0);
		for (String key : keys) {
			Object value = request.get(key);
			String paramAddress = address + "/" + key;
			if (!key.equals("on") && !key.equals("alert") && !key.equals("transitiontime") && !light.on) {
				answers.put(error(201, paramAddress, "parameter, " + key + ", is not modifiable. Device is set to off."));
				continue;
			}
			JSONObject answer = applyToLight(light, key, value, paramAddress);
			answers.put(answer);
		}
		return answers;
	}

	private JSONObject applyToLight(Light light, String key, Object value, String address) {
		try {
			switch (key) {
			case "on":
				light.on = asBoolean(value);
				if (!light.on) {
					light.effect = "none";
				}
				return success(address, light.on);
			case "bri":
				light.bri = inRange(value, 1, 254);
				return success(address, light.bri);
			case "bri_inc":
				int briInc = inRange(value, -254, 254);
				light.bri = clamp(light.bri + briInc, 1, 254);
				return success(address, briInc);
			// The transition time is checked and echoed, but every change takes effect at once;
			// the bridge fades over that time.
			case "transitiontime":
				return success(address, inRange(value, 0, 65535));
			case "alert":
				String alert = value.toString();
				if (!alert.equals("none") && !alert.equals("select") && !alert.equals("lselect")) {
					return invalid(address, key, value);
				}
				light.alert = alert;
				return success(address, alert);
			default:
				break;
			}

			if (key.equals("ct") || key.equals("ct_inc")) {
				if (!light.colorTemperature && !light.color) {
					return notAvailable(address, key);
				}
				if (key.equals("ct")) {
					light.ct = inRange(value, 153, 500);
					light.colormode = "ct";
					return success(address, light.ct);
				}
				int ctInc = inRange(value, -65534, 65534);
				light.ct = clamp(light.ct + ctInc, 153, 500);
				light.colormode = "ct";
				return success(address, ctInc);
			}

			if (!light.color) {
				return notAvailable(address, key);
			}
			switch (key) {
			case "hue":
				light.hue = inRange(value, 0, 65535);
				light.colormode = "hs";
				return success(address, light.hue);
			case "hue_inc":
				int hueInc = inRange(value, -65534, 65534);
				light.hue = Math.floorMod(light.hue + hueInc, 65536);
				light.colormode = "hs";
				return success(address, hueInc);
			case "sat":
				light.sat = inRange(value, 0, 254);
				light.colormode = "hs";
				return success(address, light.sat);
			case "sat_inc":
				int satInc = inRange(value, -254, 254);
				light.sat = clamp(light.sat + satInc, 0, 254);
				light.colormode = "hs";
				return success(address, satInc);
			case "xy":
				JSONArray xy = (JSONArray) value;
				double x = xy.getDouble(0);
				double y = xy.getDouble(1);
				if (xy.length() != 2 || x < 0 || x > 1 || y < 0 || y > 1) {
					return invalid(address, key, value);
				}
				light.x = x;
				light.y = y;
				light.colormode = "xy";
				return success(address, new JSONArray().put(x).put(y));
			case "effect":
				String effect = value.toString();
				if (!effect.equals("none") && !effect.equals("colorloop")) {
					return invalid(address, key, value);
				}
				// colorloop is only stored, and the hue never cycles, whereas the bridge keeps
				// changing the light's hue while the effect runs.
				light.effect = effect;
				return success(address, effect);
			default:
				return notAvailable(address, key);
			}
		} catch (IllegalArgumentException | ClassCastException | JSONException e) {
			return invalid(address, key, value);
		}
	}

	/**
	 * Applies a group action to each of its lights (lights that cannot take a parameter just skip it), or recalls a
	 * scene. The answer is one success per parameter, as the bridge gives for groups.
	 */
	private JSONArray setGroupAction(Group group, JSONObject request, String address) {
		JSONArray answers = new JSONArray();
		if (request.has("scene")) {
			String sceneId = request.get("scene").toString();
			Scene scene = scenes.get(sceneId);
			if (scene == null) {
				answers.put(error(7, address + "/scene", "invalid value, " + sceneId + ", for parameter, scene"));
				return answers;
			}
			for (Map.Entry<String, JSONObject> entry : scene.lightStates.entrySet()) {
				Light light = lights.get(entry.getKey());
				if (light != null && (group.id.equals("0") || group.lights.contains(light.id))) {
					setLightState(light, entry.getValue(), "/lights/" + light.id + "/state");
				}
			}
			System.out.println("recalled scene " + scene.name + " in group " + group.id);
			answers.put(success(address + "/scene", sceneId));
			return answers;
		}

		List<String> keys = new ArrayList<>(request.keySet());
		keys.sort((a, b) -> a.equals("on") ? -1 : b.equals("on") ? 1 : 0);
		for (String key : keys) {
			Object value = request.get(key);
			String paramAddress = address + "/" + key;
			JSONObject firstError = null;
			boolean anyApplied = false;
			for (String lightId : group.lights) {
				Light light = lights.get(lightId);
				if (!light.on && !key.equals("on") && !key.equals("alert")) {
					continue;
				}
				JSONObject answer = applyToLight(light, key, value, "/lights/" + lightId + "/state/" + key);
				if (answer.has("success")) {
					anyApplied = true;
				} else if (firstError == null) {
					firstError = answer.getJSONObject("error");
				}
			}
			if (!anyApplied && firstError != null && firstError.getInt("type") == 7) {
				answers.put(invalid(paramAddress, key, value));
			} else {
				group.action.put(key, value);
				answers.put(success(paramAddress, value));
			}
		}
		return answers;
	}

	// ------------------------------------------------------------------ JSON of the state

	private Group findGroup(String id) {
		if (id.equals("0")) {
			return new Group("0", "Group 0", "LightGroup", null, new ArrayList<>(lights.keySet()));
		}
		return groups.get(id);
	}

	private JSONObject lightsJson() {
		JSONObject json = new JSONObject();
		for (Light light : lights.values()) {
			json.put(light.id, light.toJson());
		}
		return json;
	}

	private JSONObject groupsJson() {
		JSONObject json = new JSONObject();
		for (Group group : groups.values()) {
			json.put(group.id, groupJson(group));
		}
		return json;
	}

	private JSONObject groupJson(Group group) {
		boolean allOn = !group.lights.isEmpty();
		boolean anyOn = false;
		for (String id : group.lights) {
			boolean on = lights.get(id).on;
			allOn &= on;
			anyOn |= on;
		}
		JSONObject json = new JSONObject();
		json.put("name", group.name);
		json.put("lights", new JSONArray(group.lights));
		json.put("sensors", new JSONArray());
		json.put("type", group.type);
		json.put("state", new JSONObject().put("all_on", allOn).put("any_on", anyOn));
		json.put("recycle", false);
		if (group.roomClass != null) {
			json.put("class", group.roomClass);
		}
		json.put("action", group.action);
		return json;
	}

	private JSONObject scenesJson() {
		JSONObject json = new JSONObject();
		for (Scene scene : scenes.values()) {
			json.put(scene.id, sceneJson(scene, false));
		}
		return json;
	}

	private JSONObject sceneJson(Scene scene, boolean withLightStates) {
		JSONObject json = new JSONObject();
		json.put("name", scene.name);
		json.put("type", "GroupScene");
		json.put("group", scene.group);
		json.put("lights", new JSONArray(scene.lightStates.keySet()));
		json.put("owner", usernames.iterator().next());
		json.put("recycle", false);
		json.put("locked", false);
		json.put("appdata", new JSONObject().put("version", 1).put("data", ""));
		json.put("picture", "");
		json.put("version", 2);
		if (withLightStates) {
			json.put("lightstates", new JSONObject(scene.lightStates));
		}
		return json;
	}

	private JSONObject configJson() {
		JSONObject whitelist = new JSONObject();
		for (String username : usernames) {
			whitelist.put(username, new JSONObject().put("name", "stand-in app"));
		}
		return new JSONObject().put("name", "Hue Bridge (stand-in)").put("ipaddress", "127.0.0.1")
				.put("apiversion", "1.50.0").put("swversion", "1950207110").put("bridgeid", "001788FFFE000001")
				.put("linkbutton", System.currentTimeMillis() <= linkButtonUntil).put("whitelist", whitelist);
	}

	// ------------------------------------------------------------------ helpers

	private static JSONObject success(String address, Object value) {
		return new JSONObject().put("success", new JSONObject().put(address, value));
	}

	private static JSONObject error(int type, String address, String description) {
		return new JSONObject().put("error",
				new JSONObject().put("type", type).put("address", address).put("description", description));
	}

	private static String errors(JSONObject error) {
		return new JSONArray().put(error).toString();
	}

	private static JSONObject invalid(String address, String key, Object value) {
		return error(7, address, "invalid value, " + value + ", for parameter, " + key);
	}

	private static JSONObject notAvailable(String address, String key) {
		return error(6, address, "parameter, " + key + ", not available");
	}

	private static boolean asBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		throw new IllegalArgumentException("not a boolean");
	}

	private static int inRange(Object value, int min, int max) {
		if (!(value instanceof Number)) {
			throw new IllegalArgumentException("not a number");
		}
		double number = ((Number) value).doubleValue();
		if (number < min || number > max || number != Math.rint(number)) {
			throw new IllegalArgumentException("out of range");
		}
		return (int) number;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
