/*
 * Stand-in for: the phone app (the device that shows the pages and sends presses), which this machine lacks.
 *
 * It speaks the protocol of the program's side, written from its callers in src/main/java:
 *  - Wi-Fi (app.core.connection.ServerThread / handleIncomingRequestThread / Communication): one TCP connection
 *    to Pref portOne (12134) per request; the request is one line of JSON (app.core.objects.Message: pT type,
 *    pD data, pUP, pUI, pAT, pOS, pAC, pRX, pRY, pSO, pDN, v); the answer is one JSON object
 *    (COMMUNICATION_RESULT_CODE, COMMUNICATION_RESULT_EXRA_STRING, MIN_A, MIN_I, TPDV) and the socket closes.
 *    The program pushes to the device (DeviceUpdatePageThread, SendWifiMessageToDeviceThread) by connecting to
 *    the device's address on Pref portTwo (12135) and writing one line: "ufp=" / "rfp=" + {"COMMUNICATION_RESULT_PAGE":
 *    TemplatePage.toJsonForMobile()}, "ui=" + image, "upkg=" + [changes], "cval=" + {id, val}.
 *  - USB (UsbCommunicationThread, after "adb forward"): the program connects to 127.0.0.1:portUsb (13145), where
 *    the device listens; requests go up and pushes come down as lines on that one socket; "pingtp" is answered "pongtp".
 * Request types: PAGE {pageId | "getCurrentPage"}, BTN / BTND / BTNU {x, y}, SLI {x, y, value}, IMG {imageName, x, y}.
 *
 * It reports no purchase: pUP is false and every pUI upgrade is false. Only a test's own line (command "send")
 * can say otherwise. All traffic stays on the loopback address.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStandIn {

	private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList(
			"page", "press", "hold", "slider", "icon", "icons", "ping", "send", "listen", "help", "quit", "exit"));

	private static final String USAGE = String.join("\n",
			"Usage: java -cp \"stubs/target/classes:stubs/target/lib/*\" stubs.DeviceStandIn [options] [command...]",
			"Options:",
			"  --host ADDR        the program's address, a loopback one (default 127.0.0.1)",
			"  --port N           the program's port, Pref portOne (default 12134)",
			"  --push-port N      where this device listens for pushes, Pref portTwo (default 12135)",
			"  --usb [--usb-port N]  USB mode: listen on 127.0.0.1:N (default 13145, Pref portUsb) for the program",
			"  --name NAME        device name, pDN (default \"Stand-in Device\")",
			"  --token CODE       access token, pAT, checked by the secure connection (default standin01)",
			"  --os android|ios   pOS (default android)",
			"  --app-code N       app version code, pAC (default 300)",
			"  --res WxH          button field size, pRX x pRY (default 1280x720)",
			"  --wait MS          how long to print pushes after each command (default 1000)",
			"  --icons-dir DIR    save every received icon there",
			"  --raw              also print every line received in full",
			"Commands (several may follow each other; with none, they are read from standard input):",
			"  page [PAGE]        ask for the current page (or the page with that path, e.g. \"/(main).tml\"), print it",
			"  press B            press button B: its id, its title or x,y (column,row)",
			"  hold B MS          press B down, keep it MS milliseconds, release it",
			"  slider B VALUE     move slider B to VALUE (0-100)",
			"  icon B|IMAGE       ask for the icon of button B, or for the image file IMAGE",
			"  icons              ask for the icons of every button of the page",
			"  ping               a ping with the device info (answer: pongtp)",
			"  send LINE          send LINE as it is and print the answer (a test's own message)",
			"  listen [SECONDS]   only print pushes, for SECONDS or until stopped",
			"  help, quit",
			"Exit code: 0 when every command got what it asked for, 1 otherwise.");

	// options
	private String host = "127.0.0.1";
	private int port = 12134;
	private int pushPort = 12135;
	private boolean usb = false;
	private int usbPort = 13145;
	private String deviceName = "Stand-in Device";
	private String token = "standin01";
	private String os = "android";
	private String appCode = "300";
	private int resX = 1280;
	private int resY = 720;
	private long waitMs = 1000;
	private Path iconsDir = null;
	private boolean raw = false;

	// what came back
	private final Object lock = new Object();
	private JSONObject page = null; // last page pushed (toJsonForMobile)
	private int pageCount = 0; // pages received so far
	private final Map<String, Integer> imagesReceived = new HashMap<>();

	// USB transport
	private ServerSocket usbServer;
	private volatile Socket usbSocket;
	private final Object usbWriteLock = new Object();

	public static void main(String[] args) {
		DeviceStandIn device = new DeviceStandIn();
		List<String> commands = new ArrayList<>();
		try {
			for (int i = 0; i < args.length; i++) {
				String a = args[i];
				switch (a) {
				case "--host": device.host = args[++i]; break;
				case "--port": device.port = Integer.parseInt(args[++i]); break;
				case "--push-port": device.pushPort = Integer.parseInt(args[++i]); break;
				case "--usb": device.usb = true; break;
				case "--usb-port": device.usbPort = Integer.parseInt(args[++i]); break;
				case "--name": device.deviceName = args[++i]; break;
				case "--token": device.token = args[++i]; break;
				case "--os": device.os = args[++i]; break;
				case "--app-code": device.appCode = args[++i]; break;
				case "--res": {
					String[] wh = args[++i].toLowerCase().split("x");
					device.resX = Integer.parseInt(wh[0]);
					device.resY = Integer.parseInt(wh[1]);
					break;
				}
				case "--wait": device.waitMs = Long.parseLong(args[++i]); break;
				case "--icons-dir": device.iconsDir = Paths.get(args[++i]); break;
				case "--raw": device.raw = true; break;
				case "-h": case "--help": System.out.println(USAGE); return;
				default:
					if (a.startsWith("--")) {
						throw new IllegalArgumentException("unknown option " + a);
					}
					commands.add(a);
				}
			}
			if (!InetAddress.getByName(device.host).isLoopbackAddress()) {
				throw new IllegalArgumentException("--host must be a loopback address, not " + device.host);
			}
		} catch (RuntimeException | IOException e) {
			System.err.println("DeviceStandIn: " + e.getMessage());
			System.err.println(USAGE);
			System.exit(2);
			return;
		}
		System.exit(device.run(commands) ? 0 : 1);
	}

	private boolean run(List<String> commands) {
		try {
			if (usb) {
				startUsb();
			} else {
				startPushListener();
			}
		} catch (IOException e) {
			out("!! " + e.getMessage());
			return false;
		}

		boolean ok = true;
		if (!commands.isEmpty()) {
			ok = runCommands(commands);
		} else {
			out("Device stand-in ready; type commands (help lists them), quit or end of input stops.");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty()) continue;
					if (line.equals("quit") || line.equals("exit")) break;
					List<String> tokens;
					if (line.startsWith("send ")) {
						tokens = Arrays.asList("send", line.substring(5).trim());
					} else {
						tokens = tokenize(line);
					}
					ok &= runCommands(tokens);
				}
			} catch (IOException e) {
				out("!! reading input: " + e.getMessage());
			}
		}
		return ok;
	}

	private boolean runCommands(List<String> tokens) {
		boolean ok = true;
		int i = 0;
		while (i < tokens.size()) {
			String cmd = tokens.get(i++);
			try {
				switch (cmd) {
				case "page": {
					String pageId = "getCurrentPage";
					if (i < tokens.size() && !COMMANDS.contains(tokens.get(i))) {
						pageId = tokens.get(i++);
					}
					ok &= requestPage(pageId);
					break;
				}
				case "press": {
					int[] xy = resolve(arg(tokens, i++, cmd));
					ok &= xy != null && sendAndWait("BTN", xy(xy));
					break;
				}
				case "hold": {
					int[] xy = resolve(arg(tokens, i++, cmd));
					long ms = Long.parseLong(arg(tokens, i++, cmd));
					if (xy == null) {
						ok = false;
						break;
					}
					boolean down = send("BTND", xy(xy));
					sleep(ms);
					boolean up = send("BTNU", xy(xy));
					sleep(waitMs);
					ok &= down && up;
					break;
				}
				case "slider": {
					int[] xy = resolve(arg(tokens, i++, cmd));
					int value = Integer.parseInt(arg(tokens, i++, cmd));
					ok &= xy != null && sendAndWait("SLI", xy(xy).put("value", value));
					break;
				}
				case "icon":
					ok &= requestIcon(arg(tokens, i++, cmd));
					break;
				case "icons":
					ok &= requestAllIcons();
					break;
				case "ping":
					ok &= ping();
					break;
				case "send":
					ok &= sendRaw(arg(tokens, i++, cmd));
					break;
				case "listen": {
					long seconds = 0;
					if (i < tokens.size() && tokens.get(i).matches("\\d+")) {
						seconds = Long.parseLong(tokens.get(i++));
					}
					out("-- listening" + (seconds > 0 ? " for " + seconds + " s" : " until stopped"));
					sleep(seconds > 0 ? seconds * 1000 : Long.MAX_VALUE);
					break;
				}
				case "help":
					out(USAGE);
					break;
				case "quit":
				case "exit":
					return ok;
				default:
					out("!! unknown command: " + cmd + " (help lists them)");
					ok = false;
				}
			} catch (IllegalArgumentException e) {
				out("!! " + cmd + ": " + e.getMessage());
				ok = false;
			}
		}
		return ok;
	}

	private static String arg(List<String> tokens, int i, String cmd) {
		if (i >= tokens.size()) {
			throw new IllegalArgumentException("missing argument (help lists them)");
		}
		return tokens.get(i);
	}

	private static JSONObject xy(int[] xy) {
		return new JSONObject().put("x", xy[0]).put("y", xy[1]);
	}

	// ---------------------------------------------------------------- requests

	/** The message the app sends: see app.core.objects.Message.fromJsonString. */
	private String message(String type, JSONObject data) {
		JSONObject upgrades = new JSONObject();
		for (String id : new String[] { "1", "101", "201", "501" }) {
			upgrades.put(id, false);
		}
		JSONObject msg = new JSONObject();
		msg.put("v", 1);
		msg.put("pT", type);
		msg.put("pD", data);
		msg.put("pUP", false);
		msg.put("pUI", upgrades);
		msg.put("pAT", token);
		msg.put("pAC", appCode);
		msg.put("pOS", os);
		msg.put("pRX", resX);
		msg.put("pRY", resY);
		msg.put("pSO", resX >= resY ? 1 : 2);
		msg.put("pDN", deviceName);
		return msg.toString();
	}

	private boolean send(String type, JSONObject data) {
		return sendLine(message(type, data), ">> " + type + " " + data + (raw ? "" : "  (device " + JSONObject.quote(deviceName) + ", no purchase)"));
	}

	private boolean sendAndWait(String type, JSONObject data) {
		boolean ok = send(type, data);
		sleep(waitMs);
		return ok;
	}

	private boolean sendRaw(String line) {
		return sendLine(line, ">> " + line);
	}

	/** Sends one line; over Wi-Fi prints the answer and returns false when it is missing or a refusal. */
	private boolean sendLine(String line, String shown) {
		out(raw ? ">> " + line : shown);
		if (usb) {
			return usbWrite(line);
		}
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 3000);
			s.setSoTimeout(15000);
			OutputStream o = s.getOutputStream();
			o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			o.flush();
			String answer = new String(readAll(s.getInputStream()), StandardCharsets.UTF_8).trim();
			if (answer.isEmpty()) {
				out("!! no answer from " + host + ":" + port);
				return false;
			}
			out("<< answer " + answer);
			try {
				String extra = new JSONObject(answer).optString("COMMUNICATION_RESULT_EXRA_STRING", "");
				if (extra.equals("TPNotAllowedTP")) {
					out("!! refused: the secure connection does not allow device \"" + deviceName + "\" with code "
							+ token + " yet (allow it from the program's notification)");
					return false;
				}
			} catch (JSONException e) {
				// not JSON: printed above as it is
			}
			return true;
		} catch (SocketTimeoutException e) {
			out("!! no answer from " + host + ":" + port + " within 15 s");
			return false;
		} catch (IOException e) {
			out("!! cannot reach the program at " + host + ":" + port + ": " + e.getMessage());
			return false;
		}
	}

	private boolean requestPage(String pageId) {
		int before;
		synchronized (lock) {
			before = pageCount;
		}
		if (!send("PAGE", new JSONObject().put("pageId", pageId))) {
			return false;
		}
		if (!waitFor(() -> pageCount > before, Math.max(waitMs, 5000))) {
			out("!! no page was pushed (not sent by the program: free pages used up, unknown page, or no route back)");
			return false;
		}
		sleep(Math.min(waitMs, 500)); // states and connector values follow the page
		return true;
	}

	/** Communication answers "pongtp" to any message holding pingtp (over Wi-Fi) and takes the device info from it. */
	private boolean ping() {
		return send("PING", new JSONObject().put("ping", "pingtp"));
	}

	private boolean requestIcon(String target) {
		String imageName = target;
		int[] xy = new int[] { 0, 0 };
		if (target.matches("\\d+,\\d+") && !ensurePage()) return false;
		JSONObject button = findButton(target, false);
		if (button != null) {
			xy = new int[] { button.getInt("_x"), button.getInt("_y") };
			imageName = button.optString("I", "");
			if (imageName.isEmpty()) {
				out("!! button " + target + " has no icon");
				return false;
			}
		}
		List<Object[]> wanted = new ArrayList<>();
		wanted.add(new Object[] { imageName, xy });
		return requestImages(wanted);
	}

	private boolean requestAllIcons() {
		if (!ensurePage()) return false;
		List<Object[]> wanted = new ArrayList<>();
		for (JSONObject b : buttons()) {
			String image = b.optString("I", "");
			if (!image.isEmpty()) {
				wanted.add(new Object[] { image, new int[] { b.getInt("_x"), b.getInt("_y") } });
			}
		}
		if (wanted.isEmpty()) {
			out("-- the page has no icons");
			return true;
		}
		return requestImages(wanted);
	}

	private boolean requestImages(List<Object[]> wanted) {
		Map<String, Integer> before = new HashMap<>();
		synchronized (lock) {
			for (Object[] w : wanted) {
				before.put((String) w[0], imagesReceived.getOrDefault((String) w[0], 0));
			}
		}
		boolean ok = true;
		for (Object[] w : wanted) {
			int[] xy = (int[]) w[1];
			ok &= send("IMG", new JSONObject().put("imageName", w[0]).put("x", xy[0]).put("y", xy[1]));
		}
		boolean all = waitFor(() -> {
			for (Object[] w : wanted) {
				if (imagesReceived.getOrDefault((String) w[0], 0) <= before.get((String) w[0])) return false;
			}
			return true;
		}, Math.max(waitMs, 5000));
		if (!all) {
			out("!! not every image came back (a missing icon file is not sent)");
		}
		return ok && all;
	}

	// ---------------------------------------------------------------- the page and its buttons

	private boolean ensurePage() {
		synchronized (lock) {
			if (page != null) return true;
		}
		return requestPage("getCurrentPage");
	}

	/** The non-empty buttons of the last page, each with _x and _y added. BUTTONS is rows of columns. */
	private List<JSONObject> buttons() {
		List<JSONObject> result = new ArrayList<>();
		JSONObject p;
		synchronized (lock) {
			p = page;
		}
		if (p == null) return result;
		JSONArray rows = p.optJSONArray("BUTTONS");
		if (rows == null) return result;
		for (int y = 0; y < rows.length(); y++) {
			JSONArray row = rows.optJSONArray(y);
			if (row == null) continue;
			for (int x = 0; x < row.length(); x++) {
				JSONObject b = row.optJSONObject(x);
				if (b != null && b.has("id")) {
					JSONObject copy = new JSONObject(b.toString());
					copy.put("_x", x).put("_y", y);
					result.add(copy);
				}
			}
		}
		return result;
	}

	private JSONObject findButton(String target, boolean mustExist) {
		if (target.matches("\\d+,\\d+")) {
			String[] p = target.split(",");
			int x = Integer.parseInt(p[0]);
			int y = Integer.parseInt(p[1]);
			for (JSONObject b : buttons()) {
				if (b.getInt("_x") == x && b.getInt("_y") == y) return b;
			}
			return new JSONObject().put("_x", x).put("_y", y);
		}
		if (!ensurePage()) return null;
		for (JSONObject b : buttons()) {
			if (b.optString("id").equalsIgnoreCase(target)) return b;
		}
		for (JSONObject b : buttons()) {
			if (b.optString("T").trim().equalsIgnoreCase(target)) return b;
		}
		if (mustExist) {
			out("!! no button with id or title \"" + target + "\" on the page");
		}
		return null;
	}

	/** x,y of a button given by id, title or "x,y". */
	private int[] resolve(String target) {
		JSONObject b = findButton(target, true);
		if (b == null) return null;
		return new int[] { b.getInt("_x"), b.getInt("_y") };
	}

	// ---------------------------------------------------------------- pushes

	private void startPushListener() throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		try {
			server.bind(new InetSocketAddress(InetAddress.getByName(host), pushPort));
		} catch (IOException e) {
			server.close();
			throw new IOException("cannot listen for pushes on " + host + ":" + pushPort + ": " + e.getMessage());
		}
		out("-- listening for pushes on " + host + ":" + pushPort);
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread reader = new Thread(() -> readPushes(s, false), "push-reader");
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "push-listener");
		t.setDaemon(true);
		t.start();
	}

	private void startUsb() throws IOException {
		usbServer = new ServerSocket();
		usbServer.setReuseAddress(true);
		try {
			usbServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), usbPort));
		} catch (IOException e) {
			usbServer.close();
			throw new IOException("cannot listen on 127.0.0.1:" + usbPort + ": " + e.getMessage());
		}
		out("-- USB: waiting for the program on 127.0.0.1:" + usbPort + " (Pref portUsb, through adb forward)");
		usbServer.setSoTimeout(120000);
		try {
			acceptUsb(usbServer.accept());
		} catch (SocketTimeoutException e) {
			throw new IOException("the program did not connect to 127.0.0.1:" + usbPort + " within 120 s");
		}
		usbServer.setSoTimeout(0);
		// the program connects again when it thinks the connection is lost
		Thread t = new Thread(() -> {
			while (true) {
				try {
					acceptUsb(usbServer.accept());
				} catch (IOException e) {
					return;
				}
			}
		}, "usb-listener");
		t.setDaemon(true);
		t.start();
	}

	private void acceptUsb(Socket s) {
		out("-- USB: the program connected from " + s.getRemoteSocketAddress());
		Socket old = usbSocket;
		usbSocket = s;
		if (old != null) {
			try {
				old.close();
			} catch (IOException e) {
				// already gone
			}
		}
		Thread reader = new Thread(() -> readPushes(s, true), "usb-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private boolean usbWrite(String line) {
		Socket s = usbSocket;
		if (s == null || s.isClosed()) {
			out("!! USB: the program is not connected");
			return false;
		}
		synchronized (usbWriteLock) {
			try {
				OutputStream o = s.getOutputStream();
				o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				o.flush();
				return true;
			} catch (IOException e) {
				out("!! USB: " + e.getMessage());
				return false;
			}
		}
	}

	private void readPushes(Socket s, boolean isUsb) {
		try (Socket socket = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) continue;
				if (isUsb && line.equals("pingtp")) {
					usbWrite("pongtp"); // keeps the program's USB connection alive
					continue;
				}
				onPush(line);
			}
		} catch (IOException e) {
			if (isUsb && s == usbSocket) {
				out("-- USB: connection closed (" + e.getMessage() + ")");
			}
		}
	}

	private void onPush(String line) {
		int eq = line.indexOf('=');
		String prefix = eq > 0 && eq <= 5 ? line.substring(0, eq) : "";
		String body = prefix.isEmpty() ? line : line.substring(eq + 1);
		StringBuilder text = new StringBuilder();
		try {
			switch (prefix) {
			case "ufp":
			case "rfp": {
				JSONObject outer = new JSONObject(body);
				JSONObject p = new JSONObject(outer.getString("COMMUNICATION_RESULT_PAGE"));
				synchronized (lock) {
					page = p;
					pageCount++;
					lock.notifyAll();
				}
				text.append("<< ").append(prefix).append(prefix.equals("ufp") ? " page " : " page refresh ")
						.append(JSONObject.quote(p.optString("KEY_TITLE"))).append(" (").append(p.optInt("KEY_ROWS"))
						.append(" rows x ").append(p.optInt("KEY_COLUMNS")).append(" columns")
						.append(outer.optBoolean("NEED_PING") ? ", ping asked" : "").append(")");
				for (JSONObject b : buttons()) {
					text.append("\n   [").append(b.getInt("_x")).append(",").append(b.getInt("_y")).append("] ")
							.append(b.optInt("kCT", 1) == 2 ? "slider" : "button").append(" id=").append(b.optString("id"))
							.append(" title=").append(JSONObject.quote(b.optString("T")));
					if (!b.optString("I").isEmpty()) text.append(" icon=").append(b.optString("I"));
					if (b.has("connectorIds")) text.append(" connectors=").append(b.getJSONArray("connectorIds"));
				}
				break;
			}
			case "ui": {
				JSONObject img = new JSONObject(body);
				String name = img.optString("COMMUNICATION_RESULT_IMAGE_NAME");
				byte[] bytes = Base64.getMimeDecoder().decode(img.optString("COMMUNICATION_RESULT_IMAGE"));
				text.append("<< ui image ").append(name).append(" for [").append(img.optInt("x")).append(",")
						.append(img.optInt("y")).append("]: ").append(bytes.length).append(" bytes").append(pngSize(bytes));
				if (iconsDir != null && !name.isEmpty()) {
					Files.createDirectories(iconsDir);
					Path file = iconsDir.resolve(Paths.get(name).getFileName());
					Files.write(file, bytes);
					text.append(", saved to ").append(file);
				}
				synchronized (lock) {
					imagesReceived.merge(name, 1, Integer::sum);
					lock.notifyAll();
				}
				break;
			}
			case "upkg": {
				JSONArray changes = new JSONArray(body);
				text.append("<< upkg ").append(changes.length()).append(" change(s)");
				for (int i = 0; i < changes.length(); i++) {
					JSONObject c = changes.optJSONObject(i);
					text.append("\n   ").append(c == null ? String.valueOf(changes.get(i)) : describe(c));
				}
				break;
			}
			case "cval": {
				JSONObject v = new JSONObject(body);
				text.append("<< cval connector ").append(v.optString("id")).append(" = ").append(v.opt("val"));
				break;
			}
			default:
				text.append("<< ").append(raw ? line : shorten(line, 300));
			}
		} catch (JSONException | IllegalArgumentException | IOException e) {
			text.setLength(0);
			text.append("<< ").append(shorten(line, 300)).append("\n   (could not read it: ").append(e.getMessage()).append(")");
		}
		if (raw && !prefix.isEmpty()) {
			text.append("\n   raw: ").append(line);
		}
		out(text.toString());
	}

	/** "type=... key=value ..." with long values cut. */
	private static String describe(JSONObject c) {
		StringBuilder sb = new StringBuilder();
		sb.append("type=").append(c.optString("type", "?"));
		for (String key : new java.util.TreeSet<>(c.keySet())) {
			if (key.equals("type")) continue;
			sb.append(' ').append(key).append('=').append(shorten(String.valueOf(c.get(key)), 80));
		}
		return sb.toString();
	}

	private static String pngSize(byte[] b) {
		if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			int w = ((b[16] & 0xff) << 24) | ((b[17] & 0xff) << 16) | ((b[18] & 0xff) << 8) | (b[19] & 0xff);
			int h = ((b[20] & 0xff) << 24) | ((b[21] & 0xff) << 16) | ((b[22] & 0xff) << 8) | (b[23] & 0xff);
			return " (PNG " + w + "x" + h + ")";
		}
		return "";
	}

	// ---------------------------------------------------------------- helpers

	private interface Condition {
		boolean holds();
	}

	/** Waits until the condition (read under the lock) holds, or the time is over. */
	private boolean waitFor(Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (lock) {
			while (!condition.holds()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) return false;
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return true;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static String shorten(String s, int max) {
		return s.length() <= max ? s : s.substring(0, max) + "... (" + s.length() + " chars)";
	}

	/** Splits a typed line on spaces; "double quotes" keep spaces. */
	private static List<String> tokenize(String line) {
		List<String> tokens = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean has = false;
		for (char ch : line.toCharArray()) {
			if (ch == '"') {
				quoted = !quoted;
				has = true;
			} else if (Character.isWhitespace(ch) && !quoted) {
				if (has) tokens.add(current.toString());
				current.setLength(0);
				has = false;
			} else {
				current.append(ch);
				has = true;
			}
		}
		if (has) tokens.add(current.toString());
		return tokens;
	}

	private static synchronized void out(String s) {
		System.out.println(s);
		System.out.flush();
	}
}
