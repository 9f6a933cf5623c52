/*
 * Stand-in for: Streamlabs OBS (its remote-control API over TCP), which this machine lacks.
 *
 * Written from the program's side in src/main/java (app.integrations.slobs.v2: StreamlabsObsCommunicationThread,
 * StreamlabsOBS, StreamlabsOutgoingMessage, StreamlabsIncomingMessage, StreamlabsObsScene/Node/AudioSource and the
 * slobs actions): a TCP server on 127.0.0.1:28194 (StreamlabsOBS.PORT; another port may be given as first argument).
 * One JSON-RPC 2.0 object per line each way. A request is {"jsonrpc", "id", "method", "params": {"resource", "args"}};
 * the reply is {"jsonrpc", "id", "result"} or {"jsonrpc", "id", "error": {"code", "message"}}.
 * Calling an event name of a service (e.g. "sceneSwitched" on "ScenesService") subscribes the connection to it:
 * the reply's result is {"_type": "SUBSCRIPTION", "resourceId": "ScenesService.sceneSwitched"}, and from then on each
 * change is sent as {"jsonrpc", "result": {"_type": "EVENT", "resourceId": "ScenesService.sceneSwitched", "data"}}.
 * Models of scenes and audio sources carry "_type": "HELPER" and a "resourceId" such as Scene["id"],
 * SceneItem["sceneId","itemId","sourceId"] or AudioSource["sourceId"], the resources their own methods are called on.
 *
 * It keeps scenes (items and a folder, their visibility), audio sources (mute, fader), the active scene, studio mode
 * with its studio scene (in studio mode makeSceneActive picks the studio scene and executeStudioModeTransition
 * makes it live), and the streaming, recording and replay buffer statuses, which go through their in-between
 * statuses (starting, ending, stopping, saving) as they change. It prints every request and every event.
 *
 * Run: java -cp "stubs/target/classes:stubs/target/lib/*" stubs.SlobsStandIn [port]
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlobsStandIn {

	/**
	 * In this stub each in-between status ends after this fixed delay, whereas Streamlabs OBS
	 * leaves it only when its outputs have actually started, stopped or saved.
	 */
	private static final long STATUS_DELAY = 500; // in-between statuses last this long (ms)
	private static final Pattern RESOURCE = Pattern.compile("^(\\w+)\\[(.*)\\]$");
	private static final Map<String, Set<String>> EVENTS = Map.of(
			"ScenesService", Set.of("sceneSwitched", "sceneAdded", "sceneRemoved", "itemAdded", "itemRemoved", "itemUpdated"),
			"StreamingService", Set.of("streamingStatusChange", "recordingStatusChange", "replayBufferStatusChange"),
			"TransitionsService", Set.of("studioModeChanged"));

	/* ---------------- state ---------------- */

	static class Source {
		final String id;
		final String name;
		final String type;
		final boolean hasAudio;
		boolean muted = false;
		double deflection = 1.0; // fader position 0..1

		Source(String id, String name, String type, boolean hasAudio) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.hasAudio = hasAudio;
		}
	}

	/** A scene item (with a source) or a folder (with children). */
	static class Node {
		final String id;
		final String sceneId;
		final Source source; // null for a folder
		final String folderName;
		final List<Node> children = new ArrayList<>();
		String parentId;
		boolean visible = true;

		Node(String id, String sceneId, Source source, String folderName) {
			this.id = id;
			this.sceneId = sceneId;
			this.source = source;
			this.folderName = folderName;
		}

		String name() {
			return source != null ? source.name : folderName;
		}
	}

	static class Scene {
		final String id;
		final String name;
		final List<Node> nodes = new ArrayList<>(); // all nodes, folders and their children included

		Scene(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static class Client {
		final Socket socket;
		final Writer out;
		final Set<String> subscriptions = new HashSet<>();

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void send(JSONObject message) {
			try {
				out.write(message.toString());
				out.write("\n");
				out.flush();
			} catch (IOException e) {
				// the reader sees the connection end
			}
		}
	}

	static class RpcError extends Exception {
		final int code;

		RpcError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<String, Source> sources = new LinkedHashMap<>();
	private final Map<String, Scene> scenes = new LinkedHashMap<>();
	private String activeSceneId;
	private String studioSceneId;
	private boolean studioMode = false;
	private String streamingStatus = "offline";
	private String recordingStatus = "offline";
	private String replayBufferStatus = "offline";
	private String streamingStatusTime = Instant.now().toString();
	private String recordingStatusTime = streamingStatusTime;
	private String replayBufferStatusTime = streamingStatusTime;
	private int savedReplays = 0;
	private int nextItemId = 1;
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "slobs-stand-in-timer");
		t.setDaemon(true);
		return t;
	});

	/**
	 * The scenes, folder and sources built here are fixed and kept only in memory, so each start
	 * of this stub begins from the same layout, whereas Streamlabs OBS serves the user's own scene
	 * collection.
	 */
	public SlobsStandIn() {
		source("source_desktop_audio", "Desktop Audio", "wasapi_output_capture", true);
		source("source_mic", "Mic/Aux", "wasapi_input_capture", true);
		source("source_game", "Game Capture", "game_capture", true);
		source("source_webcam", "Webcam", "dshow_input", false);
		source("source_follow_alert", "Follower Alert", "browser_source", false);
		source("source_donation_alert", "Donation Alert", "browser_source", false);
		source("source_background", "Background", "image_source", false);
		source("source_countdown", "Countdown", "text_gdiplus", false);
		source("source_music", "Music", "ffmpeg_source", true);
		source("source_brb", "BRB Text", "text_gdiplus", false);

		Scene main = scene("scene_main", "Main", "source_game", "source_webcam");
		Node folder = new Node("folder_alerts", main.id, null, "Alerts");
		main.nodes.add(folder);
		for (String sourceId : List.of("source_follow_alert", "source_donation_alert")) {
			Node child = item(main, sourceId);
			child.parentId = folder.id;
			folder.children.add(child);
		}
		scene("scene_starting", "Starting Soon", "source_background", "source_countdown", "source_music");
		scene("scene_brb", "Be Right Back", "source_background", "source_brb", "source_music");
		activeSceneId = main.id;
	}

	private void source(String id, String name, String type, boolean hasAudio) {
		sources.put(id, new Source(id, name, type, hasAudio));
	}

	private Scene scene(String id, String name, String... sourceIds) {
		Scene scene = new Scene(id, name);
		scenes.put(id, scene);
		for (String sourceId : sourceIds) {
			item(scene, sourceId);
		}
		return scene;
	}

	private Node item(Scene scene, String sourceId) {
		Node node = new Node("item_" + nextItemId++, scene.id, sources.get(sourceId), null);
		scene.nodes.add(node);
		return node;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 28194;
		new SlobsStandIn().serve(port);
	}

	/* ---------------- connections ---------------- */

	private void serve(int port) throws IOException {
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("[slobs] Streamlabs OBS stand-in listening on 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				Thread thread = new Thread(() -> serveClient(socket), "slobs-client");
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	private void serveClient(Socket socket) {
		Client client;
		try {
			client = new Client(socket);
		} catch (IOException e) {
			return;
		}
		clients.add(client);
		System.out.println("[slobs] client connected from " + socket.getRemoteSocketAddress());
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					System.out.println("[slobs] <- " + line.trim());
					client.send(handleLine(client, line.trim()));
				}
			}
		} catch (IOException e) {
			// connection ended
		} finally {
			clients.remove(client);
			try {
				socket.close();
			} catch (IOException e) {
				// closed anyway
			}
			System.out.println("[slobs] client disconnected");
		}
	}

	private synchronized JSONObject handleLine(Client client, String line) {
		JSONObject reply = new JSONObject().put("jsonrpc", "2.0");
		try {
			JSONObject request;
			try {
				request = new JSONObject(line);
			} catch (Exception e) {
				throw new RpcError(-32700, "Parse error");
			}
			reply.put("id", request.opt("id") == null ? JSONObject.NULL : request.get("id"));
			String method = request.optString("method", "");
			JSONObject params = request.optJSONObject("params");
			if (method.isEmpty() || params == null || !params.has("resource")) {
				throw new RpcError(-32600, "Invalid Request");
			}
			JSONArray args = params.optJSONArray("args");
			Object result = call(client, params.getString("resource"), method, args == null ? new JSONArray() : args);
			reply.put("result", result == null ? JSONObject.NULL : result);
		} catch (RpcError e) {
			reply.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
			System.out.println("[slobs]    error: " + e.getMessage());
		} catch (Exception e) {
			reply.put("error", new JSONObject().put("code", -32603).put("message", "Internal error: " + e.getMessage()));
			System.out.println("[slobs]    error: " + e);
		}
		return reply;
	}

	/** Sends an event to the connections subscribed to it. */
	private void event(String resourceId, Object data) {
		JSONObject message = new JSONObject().put("jsonrpc", "2.0").put("result", new JSONObject().put("_type", "EVENT")
				.put("emitter", "STREAM").put("resourceId", resourceId).put("data", data));
		int sent = 0;
		for (Client client : clients) {
			if (client.subscriptions.contains(resourceId)) {
				client.send(message);
				sent++;
			}
		}
		System.out.println("[slobs] -> event " + resourceId + " " + data + (sent == 0 ? " (no subscriber)" : ""));
	}

	/* ---------------- methods ---------------- */

	private Object call(Client client, String resource, String method, JSONArray args) throws RpcError {
		Set<String> events = EVENTS.get(resource);
		if (events != null && events.contains(method)) {
			String resourceId = resource + "." + method;
			client.subscriptions.add(resourceId);
			return new JSONObject().put("_type", "SUBSCRIPTION").put("resourceId", resourceId).put("emitter", "STREAM");
		}

		// This stub answers only these four services and the Scene, SceneItem and AudioSource
		// helpers. Any other resource gets a "Resource not found" error, while Streamlabs OBS
		// offers further services such as SourcesService.
		switch (resource) {
			case "ScenesService":
				return scenesService(method, args);
			case "StreamingService":
				return streamingService(method);
			case "TransitionsService":
				return transitionsService(method);
			case "AudioService":
				return audioService(method, args);
			default:
				break;
		}

		Matcher m = RESOURCE.matcher(resource);
		if (!m.matches()) {
			throw new RpcError(-32602, "Resource not found: " + resource);
		}
		List<String> ids = new ArrayList<>();
		for (String part : m.group(2).split(",")) {
			ids.add(part.trim().replace("\"", ""));
		}
		switch (m.group(1)) {
			case "Scene": {
				Scene scene = sceneById(ids.get(0));
				switch (method) {
					case "getModel":
						return sceneJson(scene);
					case "getNodes":
						return nodesJson(scene);
					case "makeActive":
						return makeSceneActive(scene);
					default:
						throw noMethod(resource, method);
				}
			}
			case "SceneItem": {
				Node node = nodeById(ids.get(0), ids.size() > 1 ? ids.get(1) : "");
				switch (method) {
					case "getModel":
						return nodeJson(node);
					case "setVisibility":
						setVisibility(node, args.getBoolean(0));
						return null;
					default:
						throw noMethod(resource, method);
				}
			}
			case "AudioSource": {
				Source source = audioSourceById(ids.get(0));
				switch (method) {
					case "getModel":
						return audioSourceJson(source);
					case "setMuted":
						if (source.muted != args.getBoolean(0)) {
							source.muted = args.getBoolean(0);
							System.out.println("[slobs]    " + source.name + (source.muted ? " muted" : " unmuted"));
						}
						return null;
					case "setDeflection":
						source.deflection = Math.max(0.0, Math.min(1.0, args.getDouble(0)));
						System.out.println("[slobs]    " + source.name + " fader at " + source.deflection);
						return null;
					default:
						throw noMethod(resource, method);
				}
			}
			default:
				throw new RpcError(-32602, "Resource not found: " + resource);
		}
	}

	private Object scenesService(String method, JSONArray args) throws RpcError {
		switch (method) {
			case "getScenes": {
				JSONArray list = new JSONArray();
				for (Scene scene : scenes.values()) {
					list.put(sceneJson(scene));
				}
				return list;
			}
			case "getScene":
				return sceneJson(sceneById(args.getString(0)));
			case "activeScene":
				return sceneJson(scenes.get(activeSceneId));
			case "activeSceneId":
				return activeSceneId;
			case "makeSceneActive":
				return makeSceneActive(sceneById(args.getString(0)));
			default:
				throw noMethod("ScenesService", method);
		}
	}

	private Object streamingService(String method) throws RpcError {
		switch (method) {
			case "getModel":
				return streamingModel();
			// Nothing is broadcast in this stub: toggling only moves the status through starting
			// or ending to live or offline. Streamlabs OBS actually starts or stops the stream.
			case "toggleStreaming":
				if (streamingStatus.equals("offline")) {
					setStreaming("starting");
					later(() -> streamingStatus.equals("starting"), () -> setStreaming("live"));
				} else if (!streamingStatus.equals("ending")) {
					setStreaming("ending");
					later(() -> streamingStatus.equals("ending"), () -> setStreaming("offline"));
				}
				return null;
			// No file is written here; only the status strings change, unlike Streamlabs OBS,
			// which really records.
			case "toggleRecording":
				if (recordingStatus.equals("offline")) {
					setRecording("starting");
					later(() -> recordingStatus.equals("starting"), () -> setRecording("recording"));
				} else if (recordingStatus.equals("recording")) {
					setRecording("stopping");
					later(() -> recordingStatus.equals("stopping"), () -> setRecording("offline"));
				}
				return null;
			case "startReplayBuffer":
				if (replayBufferStatus.equals("offline")) {
					setReplayBuffer("running");
				}
				return null;
			case "stopReplayBuffer":
				if (replayBufferStatus.equals("running")) {
					setReplayBuffer("stopping");
					later(() -> replayBufferStatus.equals("stopping"), () -> setReplayBuffer("offline"));
				}
				return null;
			case "saveReplay":
				if (!replayBufferStatus.equals("running")) {
					throw new RpcError(-32603, "The replay buffer is not running");
				}
				// Saving only raises a counter in this stub, whereas Streamlabs OBS writes the
				// buffered replay to a file.
				setReplayBuffer("saving");
				later(() -> replayBufferStatus.equals("saving"), () -> {
					savedReplays++;
					System.out.println("[slobs]    replay saved (" + savedReplays + " so far)");
					setReplayBuffer("running");
				});
				return null;
			default:
				throw noMethod("StreamingService", method);
		}
	}

	private Object transitionsService(String method) throws RpcError {
		switch (method) {
			case "getModel":
				return new JSONObject().put("studioMode", studioMode);
			case "enableStudioMode":
				if (!studioMode) {
					studioMode = true;
					studioSceneId = activeSceneId;
					event("TransitionsService.studioModeChanged", true);
				}
				return null;
			case "disableStudioMode":
				if (studioMode) {
					studioMode = false;
					studioSceneId = null;
					event("TransitionsService.studioModeChanged", false);
				}
				return null;
			case "executeStudioModeTransition":
				if (!studioMode) {
					throw new RpcError(-32603, "Studio mode is not enabled");
				}
				switchActiveScene(scenes.get(studioSceneId));
				return null;
			default:
				throw noMethod("TransitionsService", method);
		}
	}

	private Object audioService(String method, JSONArray args) throws RpcError {
		switch (method) {
			case "getSources": {
				JSONArray list = new JSONArray();
				for (Source source : sources.values()) {
					if (source.hasAudio) {
						list.put(audioSourceJson(source));
					}
				}
				return list;
			}
			case "getSource":
				return audioSourceJson(audioSourceById(args.getString(0)));
			default:
				throw noMethod("AudioService", method);
		}
	}

	/* ---------------- state changes ---------------- */

	/** In studio mode this picks the studio scene; otherwise the scene goes live. */
	private boolean makeSceneActive(Scene scene) {
		if (studioMode) {
			studioSceneId = scene.id;
			System.out.println("[slobs]    studio scene: " + scene.name);
		} else {
			switchActiveScene(scene);
		}
		return true;
	}

	private void switchActiveScene(Scene scene) {
		if (!scene.id.equals(activeSceneId)) {
			activeSceneId = scene.id;
			event("ScenesService.sceneSwitched", sceneJson(scene));
		}
	}

	private void setVisibility(Node node, boolean visible) {
		if (node.visible != visible) {
			node.visible = visible;
			event("ScenesService.itemUpdated", nodeJson(node));
		}
	}

	private void setStreaming(String status) {
		streamingStatus = status;
		streamingStatusTime = Instant.now().toString();
		event("StreamingService.streamingStatusChange", status);
	}

	private void setRecording(String status) {
		recordingStatus = status;
		recordingStatusTime = Instant.now().toString();
		event("StreamingService.recordingStatusChange", status);
	}

	private void setReplayBuffer(String status) {
		replayBufferStatus = status;
		replayBufferStatusTime = Instant.now().toString();
		event("StreamingService.replayBufferStatusChange", status);
	}

	private void later(java.util.function.BooleanSupplier stillDue, Runnable change) {
		timer.schedule(() -> {
			synchronized (this) {
				if (stillDue.getAsBoolean()) {
					change.run();
				}
			}
		}, STATUS_DELAY, TimeUnit.MILLISECONDS);
	}

	/* ---------------- models ---------------- */

	private JSONObject streamingModel() {
		return new JSONObject().put("streamingStatus", streamingStatus).put("streamingStatusTime", streamingStatusTime)
				.put("recordingStatus", recordingStatus).put("recordingStatusTime", recordingStatusTime)
				.put("replayBufferStatus", replayBufferStatus).put("replayBufferStatusTime", replayBufferStatusTime)
				.put("selectiveRecording", false);
	}

	private JSONObject sceneJson(Scene scene) {
		return new JSONObject().put("_type", "HELPER").put("resourceId", "Scene[\"" + scene.id + "\"]").put("id", scene.id)
				.put("name", scene.name).put("nodes", nodesJson(scene));
	}

	private JSONArray nodesJson(Scene scene) {
		JSONArray nodes = new JSONArray();
		for (Node node : scene.nodes) {
			nodes.put(nodeJson(node));
		}
		return nodes;
	}

	private JSONObject nodeJson(Node node) {
		JSONObject json = new JSONObject().put("id", node.id).put("sceneId", node.sceneId).put("name", node.name());
		if (node.parentId != null) {
			json.put("parentId", node.parentId);
		}
		if (node.source == null) {
			JSONArray children = new JSONArray();
			node.children.forEach(child -> children.put(child.id));
			return json.put("sceneNodeType", "folder").put("childrenIds", children)
					.put("resourceId", "SceneItemFolder[\"" + node.sceneId + "\",\"" + node.id + "\"]");
		}
		return json.put("sceneNodeType", "item").put("sceneItemId", node.id).put("sourceId", node.source.id)
				.put("visible", node.visible)
				.put("resourceId", "SceneItem[\"" + node.sceneId + "\",\"" + node.id + "\",\"" + node.source.id + "\"]");
	}

	private JSONObject audioSourceJson(Source source) {
		double mul = source.deflection * source.deflection * source.deflection; // a cubic fader, like OBS's
		double db = mul <= 0.0 ? -100.0 : 20.0 * Math.log10(mul);
		return new JSONObject().put("_type", "HELPER").put("resourceId", "AudioSource[\"" + source.id + "\"]")
				.put("sourceId", source.id).put("name", source.name).put("muted", source.muted)
				.put("fader", new JSONObject().put("deflection", source.deflection).put("mul", mul).put("db", db));
	}

	/* ---------------- look-ups ---------------- */

	private Scene sceneById(String id) throws RpcError {
		Scene scene = scenes.get(id);
		if (scene == null) {
			throw new RpcError(-32602, "Scene not found: " + id);
		}
		return scene;
	}

	private Node nodeById(String sceneId, String itemId) throws RpcError {
		Scene scene = sceneById(sceneId);
		for (Node node : scene.nodes) {
			if (node.id.equals(itemId) && node.source != null) {
				return node;
			}
		}
		throw new RpcError(-32602, "Scene item not found: " + itemId);
	}

	private Source audioSourceById(String id) throws RpcError {
		Source source = sources.get(id);
		if (source == null || !source.hasAudio) {
			throw new RpcError(-32602, "Audio source not found: " + id);
		}
		return source;
	}

	private static RpcError noMethod(String resource, String method) {
		return new RpcError(-32601, "Method not found: " + resource + "." + method);
	}
}
