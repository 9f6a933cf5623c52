/*
 * Stand-in for: a plug-in of the program's plug-in SDK (app.sdk), the process that its entry.tp starts
 * (stubs/plugin/entry.tp, "plugin_start_cmd").
 *
 * It speaks the protocol of the program's side, written from its callers in src/main/java: one TCP connection to
 * 127.0.0.1:12136 (PluginCommunicator), one JSON object per line each way.
 *  - It sends (handleIncomingPluginCommunicationThread): pair {id}, stateUpdate {id, value}, choiceUpdate {id, value[]},
 *    settingUpdate {name, value} (read-only settings only), connectorUpdate {connectorId, value 0-100},
 *    showNotification {notificationId, title, msg, options[{id, title}]}.
 *  - It gets: info (after pairing, with the settings), action / down / up {actionId, data[{id, value}]},
 *    connectorChange {connectorId, value, data}, listChange, broadcast (pageChange), settings, notificationOptionClicked,
 *    closePlugin (then it stops).
 * It prints every line it gets and sends ("<<" and ">>"); the program logs a plug-in's output.
 *
 * What it does: the action "stubs.standin.act.all" sets the state stubs.standin.state to its chosen value (so the
 * event on that state fires) and writes the other values to stubs.standin.last; the hold action keeps the state at
 * "held" from down to up; a connector change sets stubs.standin.level and reports the level back to the connector;
 * every page the program shows is added to the choice list of the hold action; it counts the actions it handled in
 * the read-only setting "Actions handled"; it shows one notification after pairing.
 *
 * Second use, for the entry's execute action (the program runs it as a command line):
 *   java -cp ... stubs.PluginStandIn exec LOGFILE WORDS...   appends the words as one line to LOGFILE.
 */
package stubs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginStandIn {

	static final String PLUGIN_ID = "stubs.standin";

	static final String ACTION_ALL = "stubs.standin.act.all";
	static final String ACTION_HOLD = "stubs.standin.act.hold";
	static final String DATA_STATE = "stubs.standin.act.state";
	static final String DATA_PAGE = "stubs.standin.hold.page";

	static final String STATE = "stubs.standin.state";
	static final String STATE_LAST = "stubs.standin.last";
	static final String STATE_LEVEL = "stubs.standin.level";

	static final String SETTING_GREETING = "Greeting";
	static final String SETTING_COUNT = "Actions handled";

	private final String host = "127.0.0.1";
	private int port = 12136;

	private BufferedWriter writer;
	private final Object writeLock = new Object();

	// what the plug-in keeps
	private final Map<String, String> settings = new LinkedHashMap<>();
	private final List<String> pagesSeen = new ArrayList<>();
	private String state = "idle";
	private String stateBeforeHold = null;
	private int actionsHandled = 0;
	private boolean notificationShown = false;

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("exec")) {
			exec(args);
			return;
		}
		PluginStandIn plugin = new PluginStandIn();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port") && i + 1 < args.length) {
				plugin.port = Integer.parseInt(args[++i]);
			} else {
				System.err.println("Usage: stubs.PluginStandIn [--port N]   or   stubs.PluginStandIn exec LOGFILE WORDS...");
				System.exit(2);
			}
		}
		System.exit(plugin.run());
	}

	/** The execute action: appends the words to the log file. */
	private static void exec(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: stubs.PluginStandIn exec LOGFILE WORDS...");
			System.exit(2);
		}
		Path log = Paths.get(args[1]);
		String words = String.join(" ", java.util.Arrays.asList(args).subList(2, args.length));
		String line = LocalDateTime.now() + " " + words;
		if (log.getParent() != null) {
			Files.createDirectories(log.getParent());
		}
		Files.writeString(log, line + System.lineSeparator(), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.out.println("[plugin exec] " + line + " -> " + log);
	}

	private int run() {
		Socket socket = connect();
		if (socket == null) {
			log("could not connect to " + host + ":" + port + "; stopping");
			return 1;
		}
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			send(new JSONObject().put("type", "pair").put("id", PLUGIN_ID));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) continue;
				log("<< " + line);
				try {
					if (!handle(new JSONObject(line))) {
						log("closePlugin received; stopping");
						return 0;
					}
				} catch (JSONException e) {
					log("could not read that message: " + e.getMessage());
				}
			}
			log("the program closed the connection; stopping");
			return 0;
		} catch (IOException e) {
			log("connection lost: " + e.getMessage() + "; stopping");
			return 1;
		}
	}

	/** The program may open its port a moment after it started this process. */
	private Socket connect() {
		for (int attempt = 0; attempt < 30; attempt++) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(host, port), 2000);
				s.setTcpNoDelay(true);
				log("connected to " + host + ":" + port);
				return s;
			} catch (IOException e) {
				try {
					s.close();
					Thread.sleep(1000);
				} catch (IOException | InterruptedException ignored) {
					// try again
				}
			}
		}
		return null;
	}

	/** @return false when the plug-in must stop */
	private boolean handle(JSONObject msg) {
		String type = msg.optString("type");
		switch (type) {
		case "info":
			readSettings(msg.optJSONArray("settings"));
			log("paired; SDK version " + msg.opt("sdkVersion") + ", plug-in version " + msg.opt("pluginVersion")
					+ ", settings " + settings);
			sendChoices();
			if (!notificationShown) {
				notificationShown = true;
				JSONArray options = new JSONArray()
						.put(new JSONObject().put("id", "ok").put("title", "OK"))
						.put(new JSONObject().put("id", "count").put("title", "How many actions?"));
				send(new JSONObject().put("type", "showNotification")
						.put("notificationId", PLUGIN_ID + ".hello")
						.put("title", "Stand-in plug-in")
						.put("msg", settings.getOrDefault(SETTING_GREETING, "Hello") + " (paired with SDK version "
								+ msg.opt("sdkVersion") + ")")
						.put("options", options));
			}
			break;
		case "settings":
			readSettings(msg.optJSONArray("values"));
			log("settings now " + settings);
			break;
		case "action":
			onAction(msg);
			break;
		case "down":
			if (stateBeforeHold == null) {
				stateBeforeHold = state;
			}
			setState("held");
			setLast("down " + msg.optString("actionId") + " " + values(msg));
			break;
		case "up":
			setState(stateBeforeHold != null ? stateBeforeHold : "idle");
			stateBeforeHold = null;
			setLast("up " + msg.optString("actionId") + " " + values(msg));
			break;
		case "connectorChange": {
			int value = msg.optInt("value", -1);
			sendState(STATE_LEVEL, String.valueOf(value));
			setLast("connector " + msg.optString("connectorId") + " " + values(msg) + " = " + value);
			// report the level back, under the connector id the program builds: id|dataId=value...
			StringBuilder connectorId = new StringBuilder(msg.optString("connectorId"));
			JSONArray data = msg.optJSONArray("data");
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject d = data.getJSONObject(i);
				connectorId.append('|').append(d.optString("id")).append('=').append(d.opt("value"));
			}
			if (value >= 0 && value <= 100) {
				send(new JSONObject().put("type", "connectorUpdate").put("connectorId", connectorId.toString()).put("value", value));
			}
			break;
		}
		case "listChange":
			setLast("list " + msg.optString("listId") + " of " + msg.optString("actionId") + " set to " + msg.optString("value"));
			break;
		case "broadcast":
			if (msg.optString("event").equals("pageChange")) {
				String pageName = msg.optString("pageName");
				if (!pageName.isEmpty() && !pagesSeen.contains(pageName)) {
					pagesSeen.add(pageName);
					sendChoices();
				}
			}
			break;
		case "notificationOptionClicked":
			setLast("notification option " + msg.optString("optionId"));
			if (msg.optString("optionId").equals("count")) {
				log(actionsHandled + " action(s) handled");
			}
			break;
		case "closePlugin":
			return false;
		default:
			log("(a message type this plug-in does not use)");
		}
		return true;
	}

	private void onAction(JSONObject msg) {
		String actionId = msg.optString("actionId");
		if (actionId.equals(ACTION_ALL)) {
			String chosen = value(msg, DATA_STATE);
			if (chosen != null && !chosen.isEmpty()) {
				setState(chosen);
			}
		}
		setLast("action " + actionId + " " + values(msg));
		actionsHandled++;
		send(new JSONObject().put("type", "settingUpdate").put("name", SETTING_COUNT).put("value", String.valueOf(actionsHandled)));
	}

	// ---------------------------------------------------------------- helpers

	private void readSettings(JSONArray array) {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item == null) continue;
			for (String key : item.keySet()) {
				settings.put(key, String.valueOf(item.opt(key)));
			}
		}
	}

	/** The page list of the hold action: "(any)" and every page the program showed so far. */
	private void sendChoices() {
		JSONArray list = new JSONArray().put("(any)");
		for (String p : pagesSeen) {
			list.put(p);
		}
		send(new JSONObject().put("type", "choiceUpdate").put("id", DATA_PAGE).put("value", list));
	}

	private void setState(String value) {
		state = value;
		sendState(STATE, value);
	}

	private void setLast(String value) {
		sendState(STATE_LAST, value);
	}

	private void sendState(String id, String value) {
		send(new JSONObject().put("type", "stateUpdate").put("id", id).put("value", value));
	}

	private static String value(JSONObject msg, String dataId) {
		JSONArray data = msg.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject d = data.optJSONObject(i);
			if (d != null && d.optString("id").equals(dataId)) {
				return String.valueOf(d.opt("value"));
			}
		}
		return null;
	}

	/** "short id=value, ..." of the message's data. */
	private static String values(JSONObject msg) {
		List<String> parts = new ArrayList<>();
		JSONArray data = msg.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject d = data.optJSONObject(i);
			if (d == null) continue;
			String id = d.optString("id");
			parts.add(id.substring(id.lastIndexOf('.') + 1) + "=" + d.opt("value"));
		}
		return String.join(", ", parts);
	}

	private void send(JSONObject msg) {
		String line = msg.toString();
		synchronized (writeLock) {
			try {
				writer.write(line);
				writer.write("\n");
				writer.flush();
				log(">> " + line);
			} catch (IOException e) {
				log("could not send " + line + ": " + e.getMessage());
			}
		}
	}

	private static synchronized void log(String s) {
		System.out.println("[plugin " + PLUGIN_ID + "] " + s);
		System.out.flush();
	}
}
