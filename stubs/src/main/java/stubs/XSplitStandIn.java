/*
 * Stand-in for: the Touch Portal extension inside XSplit Broadcaster (and the XSplit it controls), which this
 * machine lacks.
 *
 * Written from the program's side in src/main/java (app.integrations.xsplit: XSplitServerThreadManager, XSplitApi,
 * XSplitScene, XSplitSource; app.core.api.DataStore): a client that connects to the program's XSplit server on
 * 127.0.0.1, Pref xsplitPort (default 8889; another port may be given as first argument), and connects again
 * whenever the connection ends. Messages go one per line both ways, each "CODE(TP)payload".
 * The program asks TP001 (scene list) on connection; this answers "TP001(TP)" + the scenes joined by "(tp2)",
 * each scene the JSON that XSplitScene reads: {"id", "name", "sources": [{"id", "name"}]}.
 * Commands it carries out on its own state: TP020 scene id (active scene), TP040 source id (toggle that source's
 * visibility), TP100 / TP101 (toggle microphone / speaker mute), TP200 / TP201 broadcast type (start / stop a
 * broadcast, e.g. "Twitch", "Local Recording"), TP300 n (recording: 1 start, 2 stop, 3 toggle, 4 pause, 5 resume),
 * TP400 (push the preview to live), TP000 (test). TP002 is answered with the sources of the active scene.
 *
 * It prints every command with the state after it; with a second argument it also appends one line per command
 * to that file: "CODE<TAB>payload<TAB>state as JSON".
 *
 * Run: java -cp "stubs/target/classes:stubs/target/lib/*" stubs.XSplitStandIn [port] [record-file]
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class XSplitStandIn {

	private static final String SPLITTER = "(TP)";
	private static final String SCENE_SPLITTER = "(tp2)"; // DataStore splits on "(tp2)" as written, lower case
	private static final long RETRY_DELAY = 2000;

	static class Source {
		final String id;
		final String name;
		boolean visible = true;

		Source(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static class Scene {
		final String id;
		final String name;
		final List<Source> sources = new ArrayList<>();

		Scene(String id, String name, String... sourceNames) {
			this.id = id;
			this.name = name;
			for (String sourceName : sourceNames) {
				sources.add(new Source(id + "_" + sourceName.toLowerCase().replaceAll("[^a-z0-9]+", "_"), sourceName));
			}
		}
	}

	private final Map<String, Scene> scenes = new LinkedHashMap<>();
	private String activeSceneId;
	private boolean micMuted = false;
	private boolean speakerMuted = false;
	private final Map<String, Boolean> broadcasts = new TreeMap<>(); // broadcast type -> live
	private String recording = "stopped"; // stopped, recording, paused
	private int pushesToLive = 0;
	private int tests = 0;
	private final Path recordFile;
	private Writer out;

	public XSplitStandIn(Path recordFile) {
		this.recordFile = recordFile;
		scene(new Scene("scene_1", "Scene 1", "Game Capture", "Webcam", "Alerts"));
		scene(new Scene("scene_2", "Scene 2", "Webcam", "Chat Box"));
		scene(new Scene("scene_3", "Intermission", "Background", "Music", "Countdown"));
		scene(new Scene("scene_4", "Ending", "Background", "Credits"));
		activeSceneId = "scene_1";
	}

	private void scene(Scene scene) {
		scenes.put(scene.id, scene);
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8889;
		Path recordFile = args.length > 1 ? Paths.get(args[1]) : null;
		new XSplitStandIn(recordFile).run(port);
	}

	private void run(int port) throws InterruptedException {
		boolean saidWaiting = false;
		while (true) {
			try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
				saidWaiting = false;
				System.out.println("[xsplit] connected to the program at 127.0.0.1:" + port);
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						handle(line.trim());
					}
				}
				System.out.println("[xsplit] the program closed the connection");
			} catch (IOException e) {
				if (!saidWaiting) {
					saidWaiting = true;
					System.out.println("[xsplit] waiting for the program's XSplit server on 127.0.0.1:" + port + " (" + e.getMessage() + ")");
				}
			}
			out = null;
			Thread.sleep(RETRY_DELAY);
		}
	}

	private void send(String message) throws IOException {
		System.out.println("[xsplit] -> " + (message.length() > 300 ? message.substring(0, 300) + "..." : message));
		out.write(message);
		out.write("\n");
		out.flush();
	}

	/** Carries out one command of the program, then prints and records it with the state after it. */
	private void handle(String line) throws IOException {
		int at = line.toUpperCase().indexOf(SPLITTER);
		String code = (at < 0 ? line : line.substring(0, at)).trim();
		String payload = at < 0 ? "" : line.substring(at + SPLITTER.length());
		String result;

		switch (code) {
			case "TP000":
				tests++;
				result = "test received (" + tests + ")";
				break;
			case "TP001":
				send("TP001" + SPLITTER + sceneList());
				result = "sent " + scenes.size() + " scenes";
				break;
			case "TP002": {
				JSONArray list = new JSONArray();
				for (Source source : scenes.get(activeSceneId).sources) {
					list.put(new JSONObject().put("id", source.id).put("name", source.name));
				}
				send("TP002" + SPLITTER + list);
				result = "sent the sources of " + scenes.get(activeSceneId).name;
				break;
			}
			case "TP020": {
				Scene scene = scenes.get(payload.trim());
				if (scene == null) {
					result = "unknown scene id '" + payload + "'";
				} else {
					activeSceneId = scene.id;
					result = "active scene: " + scene.name;
				}
				break;
			}
			case "TP040": {
				Source source = sourceById(payload.trim());
				if (source == null) {
					result = "unknown source id '" + payload + "'";
				} else {
					source.visible = !source.visible;
					result = source.name + (source.visible ? " shown" : " hidden");
				}
				break;
			}
			case "TP100":
				micMuted = !micMuted;
				result = "microphone " + (micMuted ? "muted" : "unmuted");
				break;
			case "TP101":
				speakerMuted = !speakerMuted;
				result = "speaker " + (speakerMuted ? "muted" : "unmuted");
				break;
			case "TP200":
			case "TP201": {
				String type = payload.trim();
				if (type.isEmpty()) {
					result = "no broadcast type";
				} else {
					boolean start = code.equals("TP200");
					Boolean wasLive = broadcasts.getOrDefault(type, false);
					broadcasts.put(type, start);
					result = type + (start ? (wasLive ? " was already live" : " is live") : (wasLive ? " stopped" : " was not live"));
				}
				break;
			}
			case "TP300":
				result = recordingCommand(payload.trim());
				break;
			case "TP400":
				pushesToLive++;
				result = "preview pushed to live (" + pushesToLive + ")";
				break;
			default:
				result = "unknown command";
				break;
		}

		JSONObject state = state();
		System.out.println("[xsplit] <- " + line + "  => " + result + "  " + state);
		if (recordFile != null) {
			Files.writeString(recordFile, code + "\t" + payload + "\t" + state + "\n", StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	private String recordingCommand(String type) {
		switch (type) {
			case "1":
				if (!recording.equals("stopped")) {
					return "recording already on";
				}
				recording = "recording";
				return "recording started";
			case "2":
				if (recording.equals("stopped")) {
					return "recording was not on";
				}
				recording = "stopped";
				return "recording stopped";
			case "3":
				recording = recording.equals("stopped") ? "recording" : "stopped";
				return "recording " + (recording.equals("stopped") ? "stopped" : "started");
			case "4":
				if (!recording.equals("recording")) {
					return "nothing to pause";
				}
				recording = "paused";
				return "recording paused";
			case "5":
				if (!recording.equals("paused")) {
					return "recording was not paused";
				}
				recording = "recording";
				return "recording resumed";
			default:
				return "unknown recording type '" + type + "'";
		}
	}

	private String sceneList() {
		List<String> parts = new ArrayList<>();
		for (Scene scene : scenes.values()) {
			JSONArray sources = new JSONArray();
			for (Source source : scene.sources) {
				sources.put(new JSONObject().put("id", source.id).put("name", source.name));
			}
			parts.add(new JSONObject().put("id", scene.id).put("name", scene.name).put("sources", sources).toString());
		}
		return String.join(SCENE_SPLITTER, parts);
	}

	private Source sourceById(String id) {
		for (Scene scene : scenes.values()) {
			for (Source source : scene.sources) {
				if (source.id.equals(id)) {
					return source;
				}
			}
		}
		return null;
	}

	private JSONObject state() {
		JSONObject hidden = new JSONObject();
		for (Scene scene : scenes.values()) {
			for (Source source : scene.sources) {
				if (!source.visible) {
					hidden.put(source.id, source.name);
				}
			}
		}
		return new JSONObject().put("scene", scenes.get(activeSceneId).name).put("hiddenSources", hidden)
				.put("micMuted", micMuted).put("speakerMuted", speakerMuted).put("live", new JSONObject(broadcasts))
				.put("recording", recording);
	}
}
