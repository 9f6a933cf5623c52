// Stand-in for Photoshop's Remote Connection (Edit > Remote Connections), as app.integrations.photoshop.Photoshop
// talks to it: a TCP server (default 127.0.0.1:49494) speaking the framing and encryption that the class comment of
// Photoshop describes (int length, int status, then 3DES (DESede/ECB/PKCS5Padding) with a key of
// PBKDF2WithHmacSHA1(password, "Adobe Photoshop", 1000 iterations, 24 bytes) over: int protocol version, int
// transaction id, int content type, content).
// It decrypts each request and prints its script. It runs no script: it recognises the scripts of
// app.integrations.photoshop.PhotoshopScriptBank by their form and keeps what they would change (current tool, a
// brush per brush tool, the layers of one open document with opacity, fill, blend mode, visibility, lock and text,
// foreground and background colours, subscriptions). It answers the tagged results the program reads
// (toolChanged, toolSet, brushInfo, brushSizeSet, brushHardnessSet, layerInfo, subSuccess), the value of the last
// statement for the other scripts, an error message (content type 1) when Photoshop could not run the script, and
// sends the subscribed toolChanged event when the tool changes. A wrong password gets an unencrypted error frame.
//
// Run: java -cp "stubs/target/classes:stubs/target/lib/*" stubs.PhotoshopStandIn <password> [port (49494)]
// The program connects with Pref photoshopIp 127.0.0.1, photoshopPort and photoshopPassword set to the same values.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on the loopback address and gives each client a thread running a Connection. The
 * Connection reads length-prefixed frames and decrypts them with ciphers built from the
 * password-derived key. It passes JavaScript content to runScript under the outer object's lock.
 * runScript only matches known script shapes with regular expressions and text checks against the
 * state of a single open document, so no JavaScript is evaluated as Photoshop would evaluate it. A
 * tool change made by one client's script is pushed as a toolChanged event to every connection
 * subscribed to that event.
 */
public class PhotoshopStandIn {

	private static final int PROTOCOL_VERSION = 1;
	private static final int STATUS_OK = 0;
	private static final int STATUS_ERROR = 1;
	private static final int CONTENT_TYPE_ERROR = 1;
	private static final int CONTENT_TYPE_JAVASCRIPT = 2;
	private static final int EVENT_TRANSACTION_ID = 0;

	/** Photoshop's tool ids (typeIDToStringID of the tool classes). */
	private static final Set<String> TOOLS = Set.of("moveTool", "artboardTool", "marqueeRectTool", "marqueeEllipTool",
			"marqueeSingleRowTool", "marqueeSingleColumnTool", "lassoTool", "polySelTool", "magneticLassoTool",
			"magicLassoTool", "quickSelectTool", "magicWandTool", "cropTool", "perspectiveCropTool", "sliceTool",
			"sliceSelectTool", "framedGroupTool", "eyedropperTool", "3DMaterialSelectTool", "colorSamplerTool",
			"rulerTool", "textAnnotTool", "countTool", "spotHealingBrushTool", "magicStampTool", "patchSelection",
			"recomposeSelection", "redEyeTool", "paintbrushTool", "pencilTool", "colorReplacementBrushTool",
			"wetBrushTool", "cloneStampTool", "patternStampTool", "historyBrushTool", "artBrushTool", "eraserTool",
			"backgroundEraserTool", "magicEraserTool", "gradientTool", "bucketTool", "3DMaterialDropTool", "blurTool",
			"sharpenTool", "smudgeTool", "dodgeTool", "burnInTool", "saturationTool", "penTool", "freeformPenTool",
			"curvaturePenTool", "addKnotTool", "deleteKnotTool", "convertKnotTool", "typeCreateOrEditTool",
			"typeVerticalCreateOrEditTool", "typeVerticalCreateMaskTool", "typeCreateMaskTool",
			"pathComponentSelectTool", "directSelectTool", "rectangleTool", "roundedRectangleTool", "ellipseTool",
			"polygonTool", "lineTool", "customShapeTool", "handTool", "rotateTool", "zoomTool");

	/** The tools whose options hold a brush. */
	private static final Set<String> BRUSH_TOOLS = Set.of("spotHealingBrushTool", "magicStampTool", "paintbrushTool",
			"pencilTool", "colorReplacementBrushTool", "wetBrushTool", "cloneStampTool", "patternStampTool",
			"historyBrushTool", "artBrushTool", "eraserTool", "backgroundEraserTool", "blurTool", "sharpenTool",
			"smudgeTool", "dodgeTool", "burnInTool", "saturationTool", "quickSelectTool");

	private static final Set<String> BLEND_MODES = Set.of("NORMAL", "DISSOLVE", "DARKEN", "MULTIPLY", "COLORBURN",
			"LINEARBURN", "DARKERCOLOR", "LIGHTEN", "SCREEN", "COLORDODGE", "LINEARDODGE", "LIGHTERCOLOR", "OVERLAY",
			"SOFTLIGHT", "HARDLIGHT", "VIVIDLIGHT", "LINEARLIGHT", "PINLIGHT", "HARDMIX", "DIFFERENCE", "EXCLUSION",
			"SUBTRACT", "DIVIDE", "HUE", "SATURATION", "COLORBLEND", "LUMINOSITY");

	static class Layer {
		String name;
		boolean text;
		String contents = "";
		int opacity = 100;
		int fill = 100;
		String blendMode = "NORMAL";
		boolean visible = true;
		boolean allLocked;
		final boolean background;

		Layer(String name, boolean background) {
			this.name = name;
			this.background = background;
		}

		@Override
		public String toString() {
			return name + (text ? " (text \"" + contents + "\")" : "") + " opacity " + opacity + " fill " + fill + " "
					+ blendMode + (visible ? "" : " hidden") + (allLocked ? " locked" : "");
		}
	}

	static class Brush {
		double diameter = 13;
		double hardness = 100;
	}

	/** Photoshop could not run the script: the message it gives. */
	static class ScriptError extends Exception {
		private static final long serialVersionUID = 1L;

		ScriptError(String message) {
			super(message);
		}
	}

	private final SecretKey key;
	private final List<Connection> connections = new CopyOnWriteArrayList<>();

	// the state of Photoshop
	private String currentTool = "paintbrushTool";
	private final Map<String, Brush> brushes = new HashMap<>();
	/** Top first. */
	private final List<Layer> layers = new ArrayList<>();
	/** -1: no layer selected. */
	private int activeLayer;
	private int layerCounter = 1;
	private final int[] foreground = { 0, 0, 0 };
	private final int[] background = { 255, 255, 255 };
	private boolean notifiersEnabled;
	private boolean dialogsOff;

	PhotoshopStandIn(String password) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), "Adobe Photoshop".getBytes(StandardCharsets.UTF_8), 1000,
				24 * 8);
		key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "DESede");

		Layer title = new Layer("Title", false);
		title.text = true;
		title.contents = "Hello";
		layers.add(title);
		layers.add(new Layer("Background", true));
		layers.get(1).allLocked = true;
		activeLayer = 0;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args[0].isEmpty()) {
			System.err.println("usage: PhotoshopStandIn <password> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 49494;
		PhotoshopStandIn photoshop = new PhotoshopStandIn(args[0]);
		try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
			System.out.println("Photoshop stand-in listening on 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				Connection connection = photoshop.new Connection(socket);
				Thread thread = new Thread(connection::run, "client " + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	/** One connected client (the program). */
	class Connection {
		private final Socket socket;
		private final DataOutputStream out;
		private final Cipher encrypt;
		private final Cipher decrypt;
		private final Set<String> subscriptions = new HashSet<>();

		Connection(Socket socket) throws IOException, GeneralSecurityException {
			this.socket = socket;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			encrypt = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			encrypt.init(Cipher.ENCRYPT_MODE, key);
			decrypt = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			decrypt.init(Cipher.DECRYPT_MODE, key);
		}

		void run() {
			System.out.println("connected: " + socket.getRemoteSocketAddress());
			connections.add(this);
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
				while (true) {
					int length = in.readInt();
					int status = in.readInt();
					if (length < 4 || length > 64 * 1024 * 1024) {
						throw new IOException("invalid message length " + length);
					}
					byte[] body = new byte[length - 4];
					in.readFully(body);
					if (status != STATUS_OK) {
						System.out.println("client sent status " + status);
						continue;
					}
					onMessage(body);
				}
			} catch (EOFException e) {
				System.out.println("disconnected: " + socket.getRemoteSocketAddress());
			} catch (IOException | GeneralSecurityException e) {
				System.out.println("connection ended: " + e);
			} finally {
				connections.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
					// closed
				}
			}
		}

		private void onMessage(byte[] body) throws IOException, GeneralSecurityException {
			byte[] plain;
			try {
				plain = decrypt.doFinal(body);
			} catch (GeneralSecurityException e) {
				plain = null;
			}
			ByteBuffer message = plain == null || plain.length < 12 ? null : ByteBuffer.wrap(plain);
			if (message == null || message.getInt() != PROTOCOL_VERSION) {
				System.out.println("cannot decrypt a message: wrong password");
				sendError("Decryption failed. Is the password right?");
				return;
			}
			int transactionId = message.getInt();
			int contentType = message.getInt();
			String content = new String(plain, 12, plain.length - 12, StandardCharsets.UTF_8);
			// Photoshop's protocol has further content types, such as images; here each of them
			// gets an error reply.
			if (contentType != CONTENT_TYPE_JAVASCRIPT) {
				System.out.println("[" + transactionId + "] content type " + contentType + " (not handled)");
				send(transactionId, CONTENT_TYPE_ERROR, "Content type " + contentType + " is not supported by the stand-in.");
				return;
			}
			System.out.println("[" + transactionId + "] script: " + content.trim());

			String result;
			String toolEvent = null;
			synchronized (PhotoshopStandIn.this) {
				String toolBefore = currentTool;
				try {
					result = runScript(content, this);
				} catch (ScriptError e) {
					System.out.println("[" + transactionId + "] error: " + e.getMessage());
					send(transactionId, CONTENT_TYPE_ERROR, e.getMessage());
					return;
				}
				if (!currentTool.equals(toolBefore)) {
					toolEvent = "toolChanged\r" + currentTool;
				}
			}
			System.out.println("[" + transactionId + "] result: " + result.replace('\r', '|'));
			System.out.println("[" + transactionId + "] state: " + PhotoshopStandIn.this);
			send(transactionId, CONTENT_TYPE_JAVASCRIPT, result);
			// toolChanged is the only event ever sent: a subscription to any other event is stored
			// but never fires, whereas Photoshop notifies each subscribed event.
			if (toolEvent != null) {
				for (Connection connection : connections) {
					if (connection.subscriptions.contains("toolChanged")) {
						System.out.println("event to " + connection.socket.getRemoteSocketAddress() + ": "
								+ toolEvent.replace('\r', '|'));
						connection.send(EVENT_TRANSACTION_ID, CONTENT_TYPE_JAVASCRIPT, toolEvent);
					}
				}
			}
		}

		synchronized void send(int transactionId, int contentType, String content) throws IOException {
			byte[] text = content.getBytes(StandardCharsets.UTF_8);
			ByteBuffer plain = ByteBuffer.allocate(12 + text.length);
			plain.putInt(PROTOCOL_VERSION);
			plain.putInt(transactionId);
			plain.putInt(contentType);
			plain.put(text);
			byte[] encrypted;
			try {
				encrypted = encrypt.doFinal(plain.array());
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			out.writeInt(encrypted.length + 4);
			out.writeInt(STATUS_OK);
			out.write(encrypted);
			out.flush();
		}

		synchronized void sendError(String text) throws IOException {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length + 4);
			out.writeInt(STATUS_ERROR);
			out.write(bytes);
			out.flush();
		}
	}

	// ------------------------------------------------------------------ the scripts

	private static final Pattern SUBSCRIBE = Pattern
			.compile("stringIDToTypeID\\( 'eventIDAttr' \\), stringIDToTypeID\\( '([^']+)' \\)");
	private static final Pattern SELECT_TOOL = Pattern.compile("selectedToolRef\\.putClass\\( stringIDToTypeID\\( '([^']+)' \\) \\)");
	private static final Pattern BRUSH_DIAMETER = Pattern.compile("masterDiameter\"\\), charIDToTypeID\\('#Pxl'\\), (-?\\d+)\\)");
	private static final Pattern BRUSH_HARDNESS = Pattern.compile("stringIDToTypeID\\('hardness'\\),\\s*(-?\\d+)\\)");
	private static final Pattern OPACITY = Pattern.compile("activeLayer\\.opacity = (-?\\d+);");
	private static final Pattern FILL = Pattern.compile("activeLayer\\.fillOpacity = (-?\\d+);");
	private static final Pattern BLEND = Pattern.compile("activeLayer\\.blendMode = BlendMode\\.(\\w+);");
	private static final Pattern TEXT = Pattern.compile("textItem\\.contents = \"((?:[^\"\\\\]|\\\\.)*)\";");
	private static final Pattern COLOR = Pattern.compile("app\\.(foreground|background)Color\\.rgb\\.(red|green|blue) = (-?\\d+);");
	private static final Pattern LOCK = Pattern.compile("activeLayer\\.allLocked = (true|false);");
	private static final Pattern VISIBLE = Pattern.compile("activeLayer\\.visible = (true|false|!old);");

	/**
	 * Works out what the script would do to Photoshop's state, and its result.
	 */
	private String runScript(String script, Connection connection) throws ScriptError {
		Matcher m;

		// The checks run in this order and the first that matches decides. A script that does
		// several of these things therefore changes only one of them, while Photoshop would run
		// all its statements.
		if (script.contains("app.notifiersEnabled = true")) {
			notifiersEnabled = true;
			return "[Notifier]";
		}
		if (script.contains("networkEventSubscribe") && (m = SUBSCRIBE.matcher(script)).find()) {
			connection.subscriptions.add(m.group(1));
			System.out.println("subscribed to " + m.group(1));
			return "subSuccess";
		}
		if (script.contains("'toolChanged'")) {
			return "toolChanged\r" + currentTool;
		}
		if (script.contains("'toolSet'")) {
			m = SELECT_TOOL.matcher(script);
			if (!m.find() || !TOOLS.contains(m.group(1))) {
				return "toolSet\rERROR";
			}
			currentTool = m.group(1);
			return "toolSet\rSUCCESS";
		}
		if (script.contains("'brushSizeSet'")) {
			m = BRUSH_DIAMETER.matcher(script);
			if (!BRUSH_TOOLS.contains(currentTool) || !m.find()) {
				return "brushSizeSet\rERROR";
			}
			int diameter = Integer.parseInt(m.group(1));
			if (diameter < 1 || diameter > 5000) {
				return "brushSizeSet\rERROR";
			}
			brush().diameter = diameter;
			return "brushSizeSet\rSUCCESS";
		}
		if (script.contains("'brushHardnessSet'")) {
			m = BRUSH_HARDNESS.matcher(script);
			if (!BRUSH_TOOLS.contains(currentTool) || !m.find()) {
				return "brushHardnessSet\rERROR";
			}
			int hardness = Integer.parseInt(m.group(1));
			if (hardness < 0 || hardness > 100) {
				return "brushHardnessSet\rERROR";
			}
			brush().hardness = hardness;
			return "brushHardnessSet\rSUCCESS";
		}
		if (script.contains("'brushInfo'")) {
			if (!BRUSH_TOOLS.contains(currentTool)) {
				throw new ScriptError("Error 8500: The requested property does not exist. Line: 1");
			}
			Brush brush = brush();
			// The values after diameter and hardness are fixed here whatever the brush, where
			// Photoshop reports the tool's actual settings.
			return "brushInfo\r" + number(brush.diameter) + "\r" + number(brush.hardness) + "\r0\r100\r25";
		}
		if (script.contains("'layerInfo'")) {
			Layer layer = activeLayer();
			return "layerInfo\r" + layer.opacity + "\r" + layer.fill;
		}
		if ((m = OPACITY.matcher(script)).find()) {
			Layer layer = editableLayer();
			layer.opacity = percentage(m.group(1), "opacity");
			return "null";
		}
		if ((m = FILL.matcher(script)).find()) {
			Layer layer = editableLayer();
			layer.fill = percentage(m.group(1), "fillOpacity");
			return "null";
		}
		if ((m = BLEND.matcher(script)).find()) {
			Layer layer = editableLayer();
			if (!BLEND_MODES.contains(m.group(1))) {
				throw new ScriptError("Error 1220: Illegal argument - argument 1 - BlendMode." + m.group(1)
						+ " is not a valid blend mode for an art layer. Line: 1");
			}
			layer.blendMode = m.group(1);
			return "null";
		}
		if ((m = TEXT.matcher(script)).find()) {
			Layer layer = activeLayer();
			if (layer.text) {
				if (layer.allLocked) {
					throw new ScriptError("Error 8800: The layer is locked. Line: 1");
				}
				layer.contents = unescapeJs(m.group(1));
			}
			return "null";
		}
		if (COLOR.matcher(script).find()) {
			m = COLOR.matcher(script);
			String last = "undefined";
			while (m.find()) {
				int[] color = m.group(1).equals("foreground") ? foreground : background;
				int index = m.group(2).equals("red") ? 0 : m.group(2).equals("green") ? 1 : 2;
				int value = Integer.parseInt(m.group(3));
				if (value < 0 || value > 255) {
					throw new ScriptError("Error 1245: Illegal numeric value - must be between 0 and 255. Line: 1");
				}
				color[index] = value;
				last = String.valueOf(value);
			}
			return last;
		}
		if ((m = LOCK.matcher(script)).find()) {
			Layer layer = activeLayer();
			layer.allLocked = Boolean.parseBoolean(m.group(1));
			return "null";
		}
		if (script.contains("artLayers.add()")) {
			if (layers.size() >= 8000) {
				throw new ScriptError("Error 8800: Too many layers. Line: 1");
			}
			Layer layer = new Layer("Layer " + layerCounter++, false);
			int index = activeLayer < 0 ? 0 : activeLayer;
			layers.add(index, layer);
			activeLayer = index;
			return "null";
		}
		if (script.contains("'selectNoLayers'")) {
			activeLayer = -1;
			return "undefined";
		}
		if (script.contains("activeLayer.remove()")) {
			activeLayer();
			if (layers.size() == 1) {
				throw new ScriptError("Error 8800: Could not complete the command because a document must have at least one layer. Line: 1");
			}
			layers.remove(activeLayer);
			activeLayer = Math.min(activeLayer, layers.size() - 1);
			return "undefined";
		}
		if ((m = VISIBLE.matcher(script)).find()) {
			Layer layer = activeLayer();
			layer.visible = m.group(1).equals("!old") ? !layer.visible : Boolean.parseBoolean(m.group(1));
			return String.valueOf(layer.visible);
		}
		if (script.contains("app.bringToFront()")) {
			return "undefined";
		}
		if (script.contains("app.displayDialogs = DialogModes.NO")) {
			dialogsOff = true;
			return "DialogModes.NO";
		}
		// Any script that matches none of the forms above fails here, though Photoshop would run
		// it.
		throw new ScriptError("The stand-in does not know this script; it runs no script.");
	}

	private Brush brush() {
		return brushes.computeIfAbsent(currentTool, tool -> new Brush());
	}

	private Layer activeLayer() throws ScriptError {
		if (activeLayer < 0 || activeLayer >= layers.size()) {
			throw new ScriptError("Error 8500: The requested property does not exist. Line: 1");
		}
		return layers.get(activeLayer);
	}

	private Layer editableLayer() throws ScriptError {
		Layer layer = activeLayer();
		if (layer.background) {
			throw new ScriptError("Error 8800: Could not complete the command because the background layer cannot be changed this way. Line: 1");
		}
		if (layer.allLocked) {
			throw new ScriptError("Error 8800: Could not complete the command because the layer is locked. Line: 1");
		}
		return layer;
	}

	private static int percentage(String value, String property) throws ScriptError {
		int number = Integer.parseInt(value);
		if (number < 0 || number > 100) {
			throw new ScriptError("Error 1245: Illegal numeric value for " + property + " - must be between 0 and 100. Line: 1");
		}
		return number;
	}

	private static String number(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	private static String unescapeJs(String value) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				result.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	@Override
	public synchronized String toString() {
		return "tool " + currentTool + ", brushes " + brushes.keySet() + ", layers " + layers + ", active " + activeLayer
				+ ", foreground " + java.util.Arrays.toString(foreground) + ", background "
				+ java.util.Arrays.toString(background) + ", notifiers " + notifiersEnabled + ", dialogs off " + dialogsOff;
	}
}
