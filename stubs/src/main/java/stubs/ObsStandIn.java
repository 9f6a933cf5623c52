/*
 * Stand-in for: OBS Studio with the obs-websocket plug-in, protocol 4.x, which this machine lacks.
 *
 * Written from the program's side in src/main/java (app.integrations.obs.v2: ObsCommunicationThread, ObsWebSocket,
 * ObsMessage, ObsResultMessage, Obs, ObsScene, ObsSource, ObsSourceFilter, ObsProfile, ObsSceneCollection and the
 * obs actions): a WebSocket server on 127.0.0.1 (port from the first argument, default 4444). Each request is a JSON
 * object {"request-type", "message-id", fields...}; the reply carries the same "message-id", "status" ("ok" or
 * "error" with "error") and the fields the callers read. Events are {"update-type", fields...}.
 * Authentication as ObsResultMessage.processAuth/getValidAuthRequestMessage expect: GetAuthRequired answers
 * {authRequired, challenge, salt}; Authenticate checks auth = b64(sha256(b64(sha256(password + salt)) + challenge)).
 *
 * It keeps in memory two scene collections (scenes with items and a group, inputs, filters, volumes, mute, media
 * state), profiles, transitions, studio mode with its preview scene and the outputs (streaming, recording with pause,
 * replay buffer), answers every request from that state and sends the matching events when the state changes.
 * It prints every request and every event. It never runs anything and only listens on the loopback address.
 *
 * Run: java -cp "stubs/target/classes:stubs/target/lib/*" stubs.ObsStandIn [port] [password]
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ObsStandIn extends WebSocketServer {

	/**
	 * A fixed 500 ms pass between starting and started and between stopping and stopped in this
	 * stub, whereas OBS moves on only when the real output has actually started or stopped.
	 */
	private static final long OUTPUT_DELAY = 500; // starting -> started, stopping -> stopped (ms)
	private static final int BASE_WIDTH = 1920;
	private static final int BASE_HEIGHT = 1080;

	/* ---------------- state ---------------- */

	static class Item {
		final int id;
		final String name; // the source it shows
		boolean visible = true;
		final List<Item> children; // a group's items, null for a plain item

		Item(int id, String name, List<Item> children) {
			this.id = id;
			this.name = name;
			this.children = children;
		}
	}

	static class Scene {
		final String name;
		final List<Item> items = new ArrayList<>();

		Scene(String name) {
			this.name = name;
		}
	}

	static class Input {
		final String name;
		final String typeId;
		double mul = 1.0;
		boolean muted = false;
		String mediaState = "stopped";
		final int playlistSize; // vlc_source: entries of its playlist
		int playlistIndex = 0;

		Input(String name, String typeId, int playlistSize) {
			this.name = name;
			this.typeId = typeId;
			this.playlistSize = playlistSize;
		}

		boolean isMedia() {
			return typeId.equals("ffmpeg_source") || typeId.equals("vlc_source");
		}
	}

	static class Filter {
		final String name;
		final String type;
		boolean enabled;

		Filter(String name, String type, boolean enabled) {
			this.name = name;
			this.type = type;
			this.enabled = enabled;
		}
	}

	/** One scene collection: its scenes, inputs and filters. */
	static class Collection {
		final String name;
		final Map<String, Scene> scenes = new LinkedHashMap<>();
		final Map<String, Input> inputs = new LinkedHashMap<>();
		final Map<String, List<Filter>> filters = new LinkedHashMap<>(); // by scene or input name
		final Map<String, String> special = new LinkedHashMap<>(); // desktop-1, mic-1 ...
		String currentScene;
		String previewScene;
		int nextItemId = 1;

		Collection(String name) {
			this.name = name;
		}

		Input input(String name, String typeId) {
			return input(name, typeId, 0);
		}

		Input input(String name, String typeId, int playlistSize) {
			Input input = new Input(name, typeId, playlistSize);
			inputs.put(name, input);
			return input;
		}

		Scene scene(String name, Object... itemNames) {
			Scene scene = new Scene(name);
			for (Object itemName : itemNames) {
				scene.items.add(item(itemName));
			}
			scenes.put(name, scene);
			if (currentScene == null) {
				currentScene = name;
			}
			return scene;
		}

		/** A name, or a group: {groupName, childName...}. */
		private Item item(Object spec) {
			if (spec instanceof String[]) {
				String[] group = (String[]) spec;
				int id = nextItemId++;
				List<Item> children = new ArrayList<>();
				for (int i = 1; i < group.length; i++) {
					children.add(new Item(nextItemId++, group[i], null));
				}
				return new Item(id, group[0], children);
			}
			return new Item(nextItemId++, (String) spec, null);
		}

		void filter(String sourceName, String filterName, String type, boolean enabled) {
			filters.computeIfAbsent(sourceName, k -> new ArrayList<>()).add(new Filter(filterName, type, enabled));
		}
	}

	static class Profile {
		final String name;
		final int fps;
		final int bitrate; // kbit/s of the stream

		Profile(String name, int fps, int bitrate) {
			this.name = name;
			this.fps = fps;
			this.bitrate = bitrate;
		}
	}

	/** Streaming, recording or the replay buffer: "stopped", "starting", "started" or "stopping". */
	static class Output {
		final String eventPrefix; // Stream, Recording, Replay
		final String label; // for errors: streaming, recording, replay buffer
		String state = "stopped";
		boolean paused = false;
		long startedAt = 0;

		Output(String eventPrefix, String label) {
			this.eventPrefix = eventPrefix;
			this.label = label;
		}

		boolean isActive() {
			return state.equals("started");
		}
	}

	static class Client {
		final String challenge = randomBase64(32);
		boolean authenticated;
	}

	static class RequestFailed extends Exception {
		RequestFailed(String message) {
			super(message);
		}
	}

	private final String password;
	private final String salt = randomBase64(32);
	private final Map<String, Collection> collections = new LinkedHashMap<>();
	private Collection collection;
	private final Map<String, Profile> profiles = new LinkedHashMap<>();
	private Profile profile;
	private final List<String> transitions = new ArrayList<>(List.of("Fade", "Cut", "Swipe"));
	private String currentTransition = "Fade";
	private int transitionDuration = 300;
	private boolean studioMode = false;
	private final Output streaming = new Output("Stream", "streaming");
	private final Output recording = new Output("Recording", "recording");
	private final Output replayBuffer = new Output("Replay", "replay buffer");
	private int savedReplays = 0;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "obs-stand-in-timer");
		t.setDaemon(true);
		return t;
	});

	public ObsStandIn(int port, String password) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.password = password;
		setReuseAddr(true);

		Collection main = new Collection("Untitled");
		main.input("Desktop Audio", "wasapi_output_capture");
		main.input("Mic/Aux", "wasapi_input_capture");
		main.input("Game Capture", "game_capture");
		main.input("Webcam", "dshow_input");
		main.input("Background", "image_source");
		main.input("Alerts", "browser_source");
		main.input("Chat", "browser_source");
		main.input("Countdown", "text_gdiplus_v2");
		main.input("BRB Video", "ffmpeg_source");
		main.input("Music", "vlc_source", 3);
		main.scene("Starting Soon", "Background", "Countdown", "Music");
		main.scene("Gameplay", "Game Capture", "Webcam", new String[] { "Overlay", "Alerts", "Chat" });
		main.scene("Just Chatting", "Background", "Webcam", "Chat");
		main.scene("BRB", "Background", "BRB Video", "Music");
		main.special.put("desktop-1", "Desktop Audio");
		main.special.put("mic-1", "Mic/Aux");
		main.filter("Mic/Aux", "Noise Suppression", "noise_suppress_filter", true);
		main.filter("Mic/Aux", "Compressor", "compressor_filter", true);
		main.filter("Webcam", "Color Correction", "color_filter", true);
		main.filter("Webcam", "Chroma Key", "chroma_key_filter", false);
		main.filter("Gameplay", "Sharpen", "sharpness_filter", false);
		collections.put(main.name, main);

		Collection podcast = new Collection("Podcast");
		podcast.input("Desktop Audio", "wasapi_output_capture");
		podcast.input("Mic/Aux", "wasapi_input_capture");
		podcast.input("Host Cam", "dshow_input");
		podcast.input("Guest Cam", "dshow_input");
		podcast.input("Intro", "ffmpeg_source");
		podcast.scene("Two Shot", "Host Cam", "Guest Cam");
		podcast.scene("Host", "Host Cam");
		podcast.scene("Intro", "Intro");
		podcast.special.put("desktop-1", "Desktop Audio");
		podcast.special.put("mic-1", "Mic/Aux");
		podcast.filter("Host Cam", "Crop", "crop_filter", true);
		collections.put(podcast.name, podcast);
		collection = main;

		profiles.put("Untitled", new Profile("Untitled", 30, 2500));
		profiles.put("Streaming 1080p", new Profile("Streaming 1080p", 60, 6000));
		profiles.put("Recording 4K", new Profile("Recording 4K", 60, 2500));
		profile = profiles.get("Untitled");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
		String password = args.length > 1 ? args[1] : "";
		ObsStandIn server = new ObsStandIn(port, password);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			synchronized (server) {
				server.event("Exiting", new JSONObject());
			}
			try {
				server.stop(500);
			} catch (InterruptedException e) {
				// exiting
			}
		}));
		server.start();
		server.timer.scheduleAtFixedRate(server::streamStatusTick, 2, 2, TimeUnit.SECONDS);
	}

	/* ---------------- WebSocket ---------------- */

	@Override
	public void onStart() {
		System.out.println("[obs] obs-websocket 4.x stand-in listening on ws://" + getAddress().getHostString() + ":"
				+ getPort() + (password.isEmpty() ? " (no password)" : " (password required)"));
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Client client = new Client();
		client.authenticated = password.isEmpty();
		conn.setAttachment(client);
		System.out.println("[obs] client connected from " + conn.getRemoteSocketAddress());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("[obs] client disconnected (" + code + (reason == null || reason.isEmpty() ? "" : " " + reason) + ")");
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("[obs] error: " + ex);
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String text) {
		System.out.println("[obs] <- " + text);
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = new JSONObject(text);
			reply.put("message-id", request.optString("message-id"));
			if (!request.has("message-id") || !request.has("request-type")) {
				throw new RequestFailed("missing request parameters");
			}
			Client client = conn.getAttachment();
			JSONObject fields = handle(client, request.getString("request-type"), request);
			for (String key : fields.keySet()) {
				reply.put(key, fields.get(key));
			}
			reply.put("status", "ok");
		} catch (RequestFailed e) {
			reply.put("status", "error");
			reply.put("error", e.getMessage());
		} catch (Exception e) {
			reply.put("status", "error");
			reply.put("error", "invalid request: " + e.getMessage());
		}
		if (reply.getString("status").equals("error")) {
			System.out.println("[obs]    error: " + reply.getString("error"));
		}
		conn.send(reply.toString());
	}

	/** Sends an event to every authenticated client. */
	private void event(String updateType, JSONObject fields) {
		fields.put("update-type", updateType);
		if (streaming.isActive()) {
			fields.put("stream-timecode", timecode(streaming.startedAt));
		}
		if (recording.isActive()) {
			fields.put("rec-timecode", timecode(recording.startedAt));
		}
		String text = fields.toString();
		if (!updateType.equals("StreamStatus")) {
			System.out.println("[obs] -> event " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
		}
		for (WebSocket conn : getConnections()) {
			Client client = conn.getAttachment();
			if (client != null && client.authenticated && conn.isOpen()) {
				conn.send(text);
			}
		}
	}

	/* ---------------- requests ---------------- */

	private JSONObject handle(Client client, String type, JSONObject req) throws Exception {
		JSONObject res = new JSONObject();
		if (type.equals("GetAuthRequired")) {
			res.put("authRequired", !password.isEmpty() && !client.authenticated);
			if (!password.isEmpty() && !client.authenticated) {
				res.put("challenge", client.challenge);
				res.put("salt", salt);
			}
			return res;
		}
		if (type.equals("Authenticate")) {
			if (client.authenticated) {
				throw new RequestFailed("already authenticated");
			}
			if (password.isEmpty()) {
				throw new RequestFailed("authentication is not required");
			}
			String expected = sha256Base64(sha256Base64(password + salt) + client.challenge);
			if (!expected.equals(req.optString("auth"))) {
				throw new RequestFailed("Authentication Failed.");
			}
			client.authenticated = true;
			return res;
		}
		if (type.equals("GetVersion")) {
			// This stub answers fixed version values and leaves out the "available-requests" and
			// "supported-image-export-formats" fields, unlike obs-websocket, which reports the
			// installed versions and includes both lists.
			res.put("obs-websocket-version", "4.9.1");
			res.put("obs-studio-version", "27.2.4");
			res.put("version", 1.1);
			return res;
		}
		if (!client.authenticated) {
			throw new RequestFailed("Not Authenticated");
		}

		switch (type) {
			/* scenes */
			case "GetSceneList": {
				res.put("current-scene", collection.currentScene);
				JSONArray scenes = new JSONArray();
				for (Scene scene : collection.scenes.values()) {
					scenes.put(new JSONObject().put("name", scene.name).put("sources", itemsJson(scene.items)));
				}
				res.put("scenes", scenes);
				return res;
			}
			case "GetCurrentScene": {
				Scene scene = collection.scenes.get(collection.currentScene);
				return res.put("name", scene.name).put("sources", itemsJson(scene.items));
			}
			case "SetCurrentScene": {
				Scene scene = scene(req.optString("scene-name"));
				setProgramScene(scene);
				return res;
			}
			case "GetSceneItemProperties": {
				Scene scene = req.has("scene-name") ? scene(req.getString("scene-name")) : currentScene();
				Item item = item(scene, req.opt("item"));
				// Only name, id and visibility come from state here, and locked is always false;
				// obs-websocket's reply also carries the item's position, rotation, scale, crop,
				// bounds and sizes.
				return res.put("name", item.name).put("itemId", item.id).put("visible", item.visible).put("locked", false);
			}
			case "SetSceneItemProperties": {
				Scene scene = req.has("scene-name") ? scene(req.getString("scene-name")) : currentScene();
				Item item = item(scene, req.opt("item"));
				// Only "visible" is applied in this stub, and every other property in the request
				// is ignored, unlike obs-websocket, which also sets position, scale, crop and
				// bounds.
				if (req.has("visible") && item.visible != req.getBoolean("visible")) {
					item.visible = req.getBoolean("visible");
					event("SceneItemVisibilityChanged", new JSONObject().put("scene-name", scene.name).put("item-name", item.name)
							.put("item-id", item.id).put("item-visible", item.visible));
				}
				return res;
			}

			/* sources */
			case "GetSourcesList": {
				JSONArray sources = new JSONArray();
				for (Input input : collection.inputs.values()) {
					sources.put(new JSONObject().put("name", input.name).put("type", "input").put("typeId", input.typeId));
				}
				return res.put("sources", sources);
			}
			case "GetSpecialSources": {
				for (Map.Entry<String, String> special : collection.special.entrySet()) {
					res.put(special.getKey(), special.getValue());
				}
				return res;
			}
			case "GetVolume": {
				Input input = input(req.optString("source"));
				boolean useDecibel = req.optBoolean("useDecibel", false);
				return res.put("name", input.name).put("volume", useDecibel ? mulToDb(input.mul) : input.mul).put("muted", input.muted);
			}
			case "SetVolume": {
				Input input = input(req.optString("source"));
				double volume = req.getDouble("volume");
				double mul;
				if (req.optBoolean("useDecibel", false)) {
					if (volume > 26.0) {
						throw new RequestFailed("invalid request parameters");
					}
					mul = volume <= -100.0 ? 0.0 : Math.pow(10.0, volume / 20.0);
				} else {
					if (volume < 0.0 || volume > 20.0) {
						throw new RequestFailed("invalid request parameters");
					}
					mul = volume;
				}
				if (mul != input.mul) {
					input.mul = mul;
					event("SourceVolumeChanged", new JSONObject().put("sourceName", input.name).put("volume", mul)
							.put("volumeDb", mulToDb(mul)));
				}
				return res;
			}
			case "GetMute": {
				Input input = input(req.optString("source"));
				return res.put("name", input.name).put("muted", input.muted);
			}
			case "SetMute": {
				Input input = input(req.optString("source"));
				if (!req.has("mute")) {
					throw new RequestFailed("invalid request parameters");
				}
				setMuted(input, req.getBoolean("mute"));
				return res;
			}
			case "ToggleMute": {
				Input input = input(req.optString("source"));
				setMuted(input, !input.muted);
				return res;
			}
			case "GetSourceFilters": {
				String sourceName = sourceOrScene(req.optString("sourceName"));
				JSONArray filters = new JSONArray();
				for (Filter filter : collection.filters.getOrDefault(sourceName, List.of())) {
					// Settings are always an empty object here, whereas obs-websocket returns each
					// filter's real settings.
					filters.put(new JSONObject().put("name", filter.name).put("type", filter.type).put("enabled", filter.enabled)
							.put("settings", new JSONObject()));
				}
				return res.put("filters", filters);
			}
			case "SetSourceFilterVisibility": {
				String sourceName = sourceOrScene(req.optString("sourceName"));
				Filter filter = null;
				for (Filter f : collection.filters.getOrDefault(sourceName, List.of())) {
					if (f.name.equals(req.optString("filterName"))) {
						filter = f;
					}
				}
				if (filter == null) {
					throw new RequestFailed("specified filter doesn't exist on specified source");
				}
				if (!req.has("filterEnabled")) {
					throw new RequestFailed("invalid request parameters");
				}
				if (filter.enabled != req.getBoolean("filterEnabled")) {
					filter.enabled = req.getBoolean("filterEnabled");
					event("SourceFilterVisibilityChanged", new JSONObject().put("sourceName", sourceName)
							.put("filterName", filter.name).put("filterEnabled", filter.enabled));
				}
				return res;
			}
			case "TakeSourceScreenshot":
				return screenshot(req);

			/* media */
			case "PlayPauseMedia": {
				Input media = media(req.optString("sourceName"));
				boolean pause = req.has("playPause") ? req.getBoolean("playPause") : media.mediaState.equals("playing");
				// No MediaPlaying or MediaPaused event is sent here, unlike obs-websocket 4.9,
				// which emits media events when a media source's state changes.
				media.mediaState = pause ? (media.mediaState.equals("playing") ? "paused" : media.mediaState) : "playing";
				System.out.println("[obs]    media " + media.name + ": " + media.mediaState);
				return res;
			}
			case "StopMedia":
				return mediaTo(media(req.optString("sourceName")), "stopped", 0);
			case "RestartMedia":
				return mediaTo(media(req.optString("sourceName")), "playing", 0);
			case "NextMedia":
				return mediaTo(media(req.optString("sourceName")), "playing", 1);
			case "PreviousMedia":
				return mediaTo(media(req.optString("sourceName")), "playing", -1);
			case "GetMediaState":
				return res.put("mediaState", media(req.optString("sourceName")).mediaState);

			/* profiles, scene collections, transitions */
			case "GetProfileList": {
				JSONArray list = new JSONArray();
				for (Profile p : profiles.values()) {
					list.put(new JSONObject().put("profile-name", p.name));
				}
				return res.put("profiles", list);
			}
			case "GetCurrentProfile":
				return res.put("profile-name", profile.name);
			case "SetCurrentProfile": {
				Profile p = profiles.get(req.optString("profile-name"));
				if (p == null) {
					throw new RequestFailed("profile does not exist");
				}
				if (p != profile) {
					profile = p;
					event("ProfileChanged", new JSONObject().put("profile", p.name));
				}
				return res;
			}
			case "ListSceneCollections": {
				JSONArray list = new JSONArray();
				for (Collection c : collections.values()) {
					list.put(new JSONObject().put("sc-name", c.name));
				}
				return res.put("scene-collections", list);
			}
			case "GetCurrentSceneCollection":
				return res.put("sc-name", collection.name);
			case "SetCurrentSceneCollection": {
				Collection c = collections.get(req.optString("sc-name"));
				if (c == null) {
					throw new RequestFailed("scene collection does not exist");
				}
				if (c != collection) {
					collection = c;
					if (studioMode && collection.previewScene == null) {
						collection.previewScene = collection.currentScene;
					}
					event("SceneCollectionChanged", new JSONObject().put("sceneCollection", c.name));
				}
				return res;
			}
			case "GetTransitionList": {
				JSONArray list = new JSONArray();
				for (String name : transitions) {
					list.put(new JSONObject().put("name", name));
				}
				return res.put("current-transition", currentTransition).put("transitions", list);
			}
			case "GetCurrentTransition":
				return res.put("name", currentTransition).put("duration", transitionDuration);
			case "SetCurrentTransition":
				setTransition(req.optString("transition-name"));
				return res;

			/* studio mode */
			case "GetStudioModeStatus":
				return res.put("studio-mode", studioMode);
			case "EnableStudioMode":
				if (studioMode) {
					throw new RequestFailed("studio mode already active");
				}
				setStudioMode(true);
				return res;
			case "DisableStudioMode":
				if (!studioMode) {
					throw new RequestFailed("studio mode not active");
				}
				setStudioMode(false);
				return res;
			case "ToggleStudioMode":
				setStudioMode(!studioMode);
				return res;
			case "GetPreviewScene": {
				requireStudioMode();
				Scene scene = collection.scenes.get(collection.previewScene);
				return res.put("name", scene.name).put("sources", itemsJson(scene.items));
			}
			case "SetPreviewScene": {
				requireStudioMode();
				Scene scene = scene(req.optString("scene-name"));
				setPreviewScene(scene);
				return res;
			}
			case "TransitionToProgram": {
				requireStudioMode();
				JSONObject with = req.optJSONObject("with-transition");
				if (with != null) {
					if (with.has("name")) {
						setTransition(with.getString("name"));
					}
					if (with.has("duration")) {
						transitionDuration = with.getInt("duration");
					}
				}
				// The swap happens at once and sends no TransitionBegin or TransitionEnd event,
				// unlike OBS, which swaps only after the transition has run for its duration.
				Scene oldProgram = currentScene();
				Scene preview = collection.scenes.get(collection.previewScene);
				setProgramScene(preview);
				setPreviewScene(oldProgram); // OBS swaps preview and program after the transition by default
				return res;
			}

			/* outputs */
			case "GetStreamingStatus":
				return res.put("streaming", streaming.isActive()).put("recording", recording.isActive())
						.put("recording-paused", recording.paused).put("replay-buffer-active", replayBuffer.isActive())
						.put("preview-only", false);
			case "StartStreaming":
				startOutput(streaming);
				return res;
			case "StopStreaming":
				stopOutput(streaming);
				return res;
			case "StartStopStreaming":
				toggleOutput(streaming);
				return res;
			case "StartRecording":
				startOutput(recording);
				return res;
			case "StopRecording":
				stopOutput(recording);
				return res;
			case "StartStopRecording":
				toggleOutput(recording);
				return res;
			case "PauseRecording":
				if (!recording.isActive()) {
					throw new RequestFailed("recording is not active");
				}
				if (recording.paused) {
					throw new RequestFailed("recording already paused");
				}
				recording.paused = true;
				event("RecordingPaused", new JSONObject());
				return res;
			case "ResumeRecording":
				if (!recording.isActive()) {
					throw new RequestFailed("recording is not active");
				}
				if (!recording.paused) {
					throw new RequestFailed("recording is not paused");
				}
				recording.paused = false;
				event("RecordingResumed", new JSONObject());
				return res;
			case "StartReplayBuffer":
				startOutput(replayBuffer);
				return res;
			case "StopReplayBuffer":
				stopOutput(replayBuffer);
				return res;
			case "StartStopReplayBuffer":
				toggleOutput(replayBuffer);
				return res;
			case "SaveReplayBuffer":
				if (!replayBuffer.isActive()) {
					throw new RequestFailed("replay buffer not active");
				}
				// Only a counter goes up in this stub, and no replay file is written, unlike OBS,
				// which saves the buffer to disk.
				savedReplays++;
				System.out.println("[obs]    replay buffer saved (" + savedReplays + " so far)");
				return res;

			case "GetStats":
				return res.put("stats", stats());

			default:
				throw new RequestFailed("invalid request type");
		}
	}

	/* ---------------- state changes ---------------- */

	private void setProgramScene(Scene scene) {
		if (!scene.name.equals(collection.currentScene)) {
			collection.currentScene = scene.name;
			event("SwitchScenes", new JSONObject().put("scene-name", scene.name).put("sources", itemsJson(scene.items)));
		}
	}

	private void setPreviewScene(Scene scene) {
		if (!scene.name.equals(collection.previewScene)) {
			collection.previewScene = scene.name;
			event("PreviewSceneChanged", new JSONObject().put("scene-name", scene.name).put("sources", itemsJson(scene.items)));
		}
	}

	private void setStudioMode(boolean isOn) {
		studioMode = isOn;
		event("StudioModeSwitched", new JSONObject().put("new-state", isOn));
		if (isOn) {
			setPreviewScene(currentScene());
		}
	}

	private void requireStudioMode() throws RequestFailed {
		if (!studioMode) {
			throw new RequestFailed("studio mode not enabled");
		}
	}

	private void setTransition(String name) throws RequestFailed {
		if (!transitions.contains(name)) {
			throw new RequestFailed("requested transition does not exist");
		}
		if (!name.equals(currentTransition)) {
			currentTransition = name;
			event("SwitchTransition", new JSONObject().put("transition-name", name));
		}
	}

	private void setMuted(Input input, boolean muted) {
		if (input.muted != muted) {
			input.muted = muted;
			event("SourceMuteStateChanged", new JSONObject().put("sourceName", input.name).put("muted", muted));
		}
	}

	/** Stop / restart (step 0) or next / previous entry of a playlist (step 1 / -1; a single file has none). */
	private JSONObject mediaTo(Input media, String state, int playlistStep) {
		if (playlistStep != 0) {
			if (media.playlistSize == 0) {
				System.out.println("[obs]    media " + media.name + ": no playlist, next/previous does nothing");
				return new JSONObject();
			}
			media.playlistIndex = Math.floorMod(media.playlistIndex + playlistStep, media.playlistSize);
		}
		media.mediaState = state;
		System.out.println("[obs]    media " + media.name + ": " + state
				+ (media.playlistSize > 0 ? " (playlist entry " + (media.playlistIndex + 1) + "/" + media.playlistSize + ")" : ""));
		return new JSONObject();
	}

	private void startOutput(Output output) throws RequestFailed {
		if (!output.state.equals("stopped")) {
			throw new RequestFailed(output.label + " already active");
		}
		output.state = "starting";
		event(output.eventPrefix + "Starting", new JSONObject());
		later(() -> {
			if (output.state.equals("starting")) {
				output.state = "started";
				output.startedAt = System.currentTimeMillis();
				event(output.eventPrefix + "Started", new JSONObject());
			}
		});
	}

	private void stopOutput(Output output) throws RequestFailed {
		if (!output.state.equals("started")) {
			throw new RequestFailed(output.label + " not active");
		}
		output.state = "stopping";
		event(output.eventPrefix + "Stopping", new JSONObject());
		later(() -> {
			if (output.state.equals("stopping")) {
				output.state = "stopped";
				output.paused = false;
				event(output.eventPrefix + "Stopped", new JSONObject());
			}
		});
	}

	private void toggleOutput(Output output) throws RequestFailed {
		if (output.state.equals("stopped")) {
			startOutput(output);
		} else {
			stopOutput(output);
		}
	}

	private void later(Runnable change) {
		timer.schedule(() -> {
			synchronized (this) {
				change.run();
			}
		}, OUTPUT_DELAY, TimeUnit.MILLISECONDS);
	}

	/** Every 2 s while streaming: the StreamStatus event, from the output's running time and the profile. */
	private synchronized void streamStatusTick() {
		if (!streaming.isActive()) {
			return;
		}
		long seconds = (System.currentTimeMillis() - streaming.startedAt) / 1000;
		JSONObject status = stats();
		status.put("streaming", true).put("recording", recording.isActive()).put("recording-paused", recording.paused)
				.put("replay-buffer-active", replayBuffer.isActive()).put("preview-only", false)
				.put("bytes-per-sec", profile.bitrate * 1000 / 8).put("kbits-per-sec", profile.bitrate).put("strain", 0.0)
				.put("total-stream-time", seconds).put("num-total-frames", seconds * profile.fps).put("num-dropped-frames", 0);
		event("StreamStatus", status);
	}

	private JSONObject stats() {
		double cpu = 0.0;
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			cpu = Math.max(0.0, ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() * 100.0);
		}
		Runtime rt = Runtime.getRuntime();
		double memoryMb = (rt.totalMemory() - rt.freeMemory()) / (1024.0 * 1024.0);
		double freeDiskMb = new File(".").getUsableSpace() / (1024.0 * 1024.0);
		// The frame counters are always 0 and the frame time is derived from the profile's fps,
		// whereas OBS reports measured render and output statistics. Only CPU, memory and disk
		// come from this JVM and machine.
		return new JSONObject().put("fps", (double) profile.fps).put("cpu-usage", cpu).put("memory-usage", memoryMb)
				.put("free-disk-space", freeDiskMb).put("average-frame-time", 1000.0 / profile.fps / 4)
				.put("render-total-frames", 0).put("render-missed-frames", 0).put("output-total-frames", 0)
				.put("output-skipped-frames", 0);
	}

	/* ---------------- look-ups ---------------- */

	private Scene currentScene() {
		return collection.scenes.get(collection.currentScene);
	}

	private Scene scene(String name) throws RequestFailed {
		Scene scene = collection.scenes.get(name);
		if (scene == null) {
			throw new RequestFailed("requested scene does not exist");
		}
		return scene;
	}

	private Input input(String name) throws RequestFailed {
		Input input = collection.inputs.get(name);
		if (input == null) {
			throw new RequestFailed("specified source doesn't exist");
		}
		return input;
	}

	private Input media(String name) throws RequestFailed {
		Input input = input(name);
		if (!input.isMedia()) {
			throw new RequestFailed("the specified source is not a media source");
		}
		return input;
	}

	/** The name of an input or a scene (both have filters and can be captured). */
	private String sourceOrScene(String name) throws RequestFailed {
		if (collection.inputs.containsKey(name) || collection.scenes.containsKey(name)) {
			return name;
		}
		throw new RequestFailed("specified source doesn't exist");
	}

	/** An item of a scene (groups included) by name, or by {"name", "id"}. */
	private Item item(Scene scene, Object spec) throws RequestFailed {
		String name = null;
		int id = -1;
		if (spec instanceof String) {
			name = (String) spec;
		} else if (spec instanceof JSONObject) {
			name = ((JSONObject) spec).optString("name", null);
			id = ((JSONObject) spec).optInt("id", -1);
		}
		if (name == null && id < 0) {
			throw new RequestFailed("invalid request parameters");
		}
		Item found = findItem(scene.items, name, id);
		if (found == null) {
			throw new RequestFailed("specified scene item doesn't exist");
		}
		return found;
	}

	private Item findItem(List<Item> items, String name, int id) {
		for (Item item : items) {
			if ((id < 0 || item.id == id) && (name == null || item.name.equals(name))) {
				return item;
			}
			if (item.children != null) {
				Item child = findItem(item.children, name, id);
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	private JSONArray itemsJson(List<Item> items) {
		JSONArray array = new JSONArray();
		for (Item item : items) {
			// Items carry only id, name, render, locked, type and volume/mute here, unlike
			// obs-websocket, which also sends each item's position and size.
			JSONObject json = new JSONObject().put("id", item.id).put("name", item.name).put("render", item.visible)
					.put("locked", false);
			if (item.children != null) {
				json.put("type", "group").put("groupChildren", itemsJson(item.children));
			} else {
				Input input = collection.inputs.get(item.name);
				json.put("type", input != null ? input.typeId : "scene");
				if (input != null) {
					json.put("volume", input.mul).put("muted", input.muted);
				}
			}
			array.put(json);
		}
		return array;
	}

	/* ---------------- screenshots ---------------- */

	/** Draws the source (an input: its colour; a scene: its visible items) and embeds and/or saves it. */
	private JSONObject screenshot(JSONObject req) throws Exception {
		// The image is drawn as coloured rectangles in this stub, instead of the rendered picture
		// of the source that OBS captures.
		String sourceName = req.has("sourceName") ? sourceOrScene(req.getString("sourceName")) : collection.currentScene;
		String embed = req.optString("embedPictureFormat", "");
		String file = req.optString("saveToFilePath", "");
		if (embed.isEmpty() && file.isEmpty()) {
			throw new RequestFailed("at least 'embedPictureFormat' or 'saveToFilePath' must be specified");
		}
		int width = req.optInt("width", -1);
		int height = req.optInt("height", -1);
		if (width <= 0 && height <= 0) {
			width = BASE_WIDTH;
			height = BASE_HEIGHT;
		} else if (width <= 0) {
			width = Math.max(1, height * BASE_WIDTH / BASE_HEIGHT);
		} else if (height <= 0) {
			height = Math.max(1, width * BASE_HEIGHT / BASE_WIDTH);
		}
		if (width > 8192 || height > 8192) {
			throw new RequestFailed("invalid width or height");
		}
		int quality = req.optInt("compressionQuality", -1);
		BufferedImage image = render(sourceName, width, height);

		JSONObject res = new JSONObject().put("sourceName", sourceName);
		if (!embed.isEmpty()) {
			String format = imageFormat(embed);
			byte[] bytes = encode(image, format, quality);
			res.put("img", "data:image/" + (format.equals("jpg") ? "jpeg" : format) + ";base64,"
					+ Base64.getEncoder().encodeToString(bytes));
		}
		if (!file.isEmpty()) {
			String format = req.has("fileFormat") ? imageFormat(req.getString("fileFormat"))
					: imageFormat(file.substring(file.lastIndexOf('.') + 1));
			File target = new File(file);
			try {
				java.nio.file.Files.write(target.toPath(), encode(image, format, quality));
			} catch (IOException e) {
				throw new RequestFailed("failed to save screenshot: " + e.getMessage());
			}
			res.put("imageFile", target.getAbsolutePath());
			System.out.println("[obs]    screenshot of " + sourceName + " saved to " + target.getAbsolutePath());
		}
		return res;
	}

	private static String imageFormat(String format) throws RequestFailed {
		String f = format.trim().toLowerCase();
		if (f.equals("jpeg")) {
			f = "jpg";
		}
		// Only png, jpg and bmp are accepted here, whereas obs-websocket accepts any format its
		// image library supports.
		if (!f.equals("png") && !f.equals("jpg") && !f.equals("bmp")) {
			throw new RequestFailed("unsupported image format: " + format);
		}
		return f;
	}

	private BufferedImage render(String sourceName, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Scene scene = collection.scenes.get(sourceName);
		if (scene == null) {
			g.setColor(colorOf(sourceName));
			g.fillRect(0, 0, width, height);
		} else {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, width, height);
			List<Item> visible = new ArrayList<>();
			collectVisible(scene.items, visible);
			// each visible item as a layer, later items smaller and on top (as the scene's order stacks them)
			for (int i = 0; i < visible.size(); i++) {
				int inset = i * Math.min(width, height) / (2 * (visible.size() + 1));
				g.setColor(colorOf(visible.get(i).name));
				g.fillRect(inset, inset, width - 2 * inset, height - 2 * inset);
			}
		}
		g.dispose();
		return image;
	}

	private void collectVisible(List<Item> items, List<Item> out) {
		for (Item item : items) {
			if (item.visible) {
				if (item.children != null) {
					collectVisible(item.children, out);
				} else {
					out.add(item);
				}
			}
		}
	}

	private static Color colorOf(String name) {
		return Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f);
	}

	private static byte[] encode(BufferedImage image, String format, int quality) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (format.equals("jpg") && quality >= 0 && quality <= 100) {
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
			ImageWriter writer = writers.next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality / 100f);
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, null), param);
			} finally {
				writer.dispose();
			}
		} else {
			ImageIO.write(image, format, out);
		}
		return out.toByteArray();
	}

	/* ---------------- helpers ---------------- */

	private static double mulToDb(double mul) {
		return mul <= 0.0 ? -100.0 : 20.0 * Math.log10(mul);
	}

	private static String timecode(long startedAt) {
		long ms = System.currentTimeMillis() - startedAt;
		return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	private static String randomBase64(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		return Base64.getEncoder().encodeToString(b);
	}

	static String sha256Base64(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return Base64.getEncoder().encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
