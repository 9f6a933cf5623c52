package app.integrations.photoshop;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.utilities.Pref;
import app.integrations.photoshop.actions.PhotoShopSetBrushSizeAction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The connection to Photoshop's Remote Connection (Edit > Remote Connections), on Pref's photoshopIp and
 * photoshopPort with the password photoshopPassword. It is started with the server and reconnects when
 * Photoshop is not there (yet) or goes away.
 * <p>
 * Every message, both ways, is framed as (big-endian ints):
 * <pre>
 * int length                the number of bytes that follow this field
 * int communication status  0 = ok; otherwise the rest is an unencrypted error text
 * encrypted:                3DES (DESede/ECB/PKCS5Padding), the key derived from the password
 *   int protocol version    1
 *   int transaction id
 *   int content type        1 error text, 2 JavaScript (and its result), 3 image, ...
 *   byte[] content          for JavaScript: the script in UTF-8
 * </pre>
 * The key is PBKDF2WithHmacSHA1 of the password, salt "Adobe Photoshop", 1000 iterations, 24 bytes.
 * <p>
 * The scripts of {@link PhotoshopScriptBank} answer tagged texts whose parts are separated by a carriage
 * return; the subscribed Photoshop events come in the same form. {@code toolChanged} sets the state
 * {@code ps_current_tool}, {@code brushInfo} and {@code layerInfo} set the values of the slider connectors.
 */
public class Photoshop {

	public static final String STATE_CURRENT_TOOL = "ps_current_tool";

	private static final String TAG = Logger.TAG_PHOTOSHOP;

	private static final int PROTOCOL_VERSION = 1;
	private static final int STATUS_OK = 0;
	private static final int CONTENT_TYPE_ERROR = 1;
	private static final int CONTENT_TYPE_JAVASCRIPT = 2;

	private static final String KEY_SALT = "Adobe Photoshop";
	private static final int KEY_ITERATIONS = 1000;
	private static final int KEY_LENGTH_BYTES = 24;

	private static final int CONNECT_TIMEOUT = 3000;
	private static final long RETRY_DELAY_MIN = 5000;
	private static final long RETRY_DELAY_MAX = 60000;
	/** Larger messages than this are not Photoshop's answers to our scripts. */
	private static final int MAX_MESSAGE_LENGTH = 64 * 1024 * 1024;

	private static final int TRANSACTION_INITIAL = 2000;
	private static final int TRANSACTION_SUBSCRIBE_TOOL = 2001;
	private static final int TRANSACTION_UPDATE_TOOL = 2002;
	private static final int TRANSACTION_UPDATE_BRUSH = 2003;
	private static final int TRANSACTION_UPDATE_LAYER = 2004;

	private static Photoshop instance;

	private final Object sendLock = new Object();
	private volatile Socket socket;
	private volatile DataOutputStream output;
	private volatile Cipher encryptCipher;
	private volatile Cipher decryptCipher;

	private Photoshop() {
		if (!StateAwarenessManager.getInstance().hasState(STATE_CURRENT_TOOL)) {
			StateAwarenessManager.getInstance().registerState(new StateInfo(STATE_CURRENT_TOOL, "Photoshop current tool"), "");
		}

		Thread connectionThread = new Thread(this::keepConnected, "Photoshop connection");
		connectionThread.setDaemon(true);
		connectionThread.start();
	}

	public static synchronized Photoshop get() {
		if (instance == null) {
			instance = new Photoshop();
		}
		return instance;
	}

	/**
	 * Sends a script to Photoshop. Its answer, if tagged, is handled when it comes in.
	 */
	public void doAction(int transactionId, String script) {
		if (!isConnected()) {
			Logger.get().logError(TAG, "Photoshop is not connected, cannot run action " + transactionId + ".");
			return;
		}
		try {
			send(transactionId, script);
		} catch (IOException | GeneralSecurityException e) {
			Logger.get().logError(TAG, "Sending to Photoshop failed: " + e.getMessage());
			closeConnection();
		}
	}

	/**
	 * Asks Photoshop for the current tool, brush and layer, to bring the state and the sliders up to date.
	 */
	public void updateAll() {
		if (!isConnected()) {
			return;
		}
		doAction(TRANSACTION_UPDATE_TOOL, PhotoshopScriptBank.getScriptUpdateCurrentTool());
		doAction(TRANSACTION_UPDATE_BRUSH, PhotoshopScriptBank.getScriptGetCurrentBrushInfo());
		doAction(TRANSACTION_UPDATE_LAYER, PhotoshopScriptBank.getScriptGetOpacityCurrentSelectedLayer());
	}

	private boolean isConnected() {
		Socket current = socket;
		return current != null && current.isConnected() && !current.isClosed() && output != null;
	}

	// ------------------------------------------------------------------ connection

	private void keepConnected() {
		long retryDelay = RETRY_DELAY_MIN;
		boolean failureLogged = false;

		while (true) {
			String ip = Pref.get().getPhotoshopIp();
			int port = Pref.get().getPhotoshopPort();
			String password = Pref.get().getPhotoshopPassword();

			if (password == null || password.isEmpty()) {
				if (!failureLogged) {
					Logger.get().log(TAG, "No Photoshop password is set, not connecting to Photoshop.");
					failureLogged = true;
				}
			} else {
				Socket newSocket = new Socket();
				boolean wasConnected = false;
				try {
					setUpCiphers(password);
					newSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
					DataInputStream input = new DataInputStream(new BufferedInputStream(newSocket.getInputStream()));
					synchronized (sendLock) {
						socket = newSocket;
						output = new DataOutputStream(new BufferedOutputStream(newSocket.getOutputStream()));
					}
					Logger.get().log(TAG, "Connected to Photoshop at " + ip + ":" + port);
					failureLogged = false;
					wasConnected = true;
					retryDelay = RETRY_DELAY_MIN;

					onConnected();
					readMessages(input);
				} catch (IOException | GeneralSecurityException e) {
					if (wasConnected) {
						Logger.get().log(TAG, "Connection to Photoshop lost. Trying again in the background.");
						failureLogged = true;
					} else if (!failureLogged) {
						Logger.get().log(TAG, "No connection to Photoshop at " + ip + ":" + port + ": " + e.getMessage()
								+ ". Trying again in the background.");
						failureLogged = true;
					}
				} finally {
					closeConnection();
					try {
						newSocket.close();
					} catch (IOException e) {
						// closed already
					}
				}
			}

			try {
				Thread.sleep(retryDelay);
			} catch (InterruptedException e) {
				return;
			}
			retryDelay = Math.min(RETRY_DELAY_MAX, retryDelay * 2);
		}
	}

	private void onConnected() throws IOException, GeneralSecurityException {
		send(TRANSACTION_INITIAL, PhotoshopScriptBank.getScriptInitial());
		send(TRANSACTION_SUBSCRIBE_TOOL, PhotoshopScriptBank.getScriptSubscribeTo("toolChanged"));
		send(TRANSACTION_UPDATE_TOOL, PhotoshopScriptBank.getScriptUpdateCurrentTool());
		send(TRANSACTION_UPDATE_BRUSH, PhotoshopScriptBank.getScriptGetCurrentBrushInfo());
		send(TRANSACTION_UPDATE_LAYER, PhotoshopScriptBank.getScriptGetOpacityCurrentSelectedLayer());
	}

	private void closeConnection() {
		synchronized (sendLock) {
			Socket current = socket;
			socket = null;
			output = null;
			if (current != null) {
				try {
					current.close();
					Logger.get().log(TAG, "Disconnected from Photoshop.");
				} catch (IOException e) {
					// closed already
				}
			}
		}
	}

	// ------------------------------------------------------------------ protocol

	private void setUpCiphers(String password) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), KEY_SALT.getBytes(StandardCharsets.UTF_8),
				KEY_ITERATIONS, KEY_LENGTH_BYTES * 8);
		SecretKey key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "DESede");
		spec.clearPassword();

		Cipher encrypt = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		encrypt.init(Cipher.ENCRYPT_MODE, key);
		Cipher decrypt = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		decrypt.init(Cipher.DECRYPT_MODE, key);

		synchronized (sendLock) {
			encryptCipher = encrypt;
			decryptCipher = decrypt;
		}
	}

	private void send(int transactionId, String script) throws IOException, GeneralSecurityException {
		byte[] content = (script + "\n").getBytes(StandardCharsets.UTF_8);

		ByteBuffer plain = ByteBuffer.allocate(12 + content.length);
		plain.putInt(PROTOCOL_VERSION);
		plain.putInt(transactionId);
		plain.putInt(CONTENT_TYPE_JAVASCRIPT);
		plain.put(content);

		synchronized (sendLock) {
			DataOutputStream out = output;
			if (out == null) {
				throw new IOException("not connected");
			}
			byte[] encrypted = encryptCipher.doFinal(plain.array());
			out.writeInt(encrypted.length + 4);
			out.writeInt(STATUS_OK);
			out.write(encrypted);
			out.flush();
		}
	}

	private void readMessages(DataInputStream input) throws IOException {
		while (true) {
			int length = input.readInt();
			int status = input.readInt();
			if (length < 4 || length - 4 > MAX_MESSAGE_LENGTH) {
				throw new IOException("invalid message length " + length);
			}
			byte[] body = new byte[length - 4];
			input.readFully(body);

			if (status != STATUS_OK) {
				Logger.get().logError(TAG, "Photoshop reports an error (" + status + "): "
						+ new String(body, StandardCharsets.UTF_8).trim());
				return; // connect again, with the password as set now
			}

			byte[] plain;
			try {
				plain = decryptCipher.doFinal(body);
			} catch (GeneralSecurityException e) {
				Logger.get().logError(TAG, "Cannot decrypt Photoshop's message; is the password right? " + e.getMessage());
				return;
			}
			if (plain.length < 12) {
				continue;
			}
			ByteBuffer message = ByteBuffer.wrap(plain);
			message.getInt(); // protocol version
			int transactionId = message.getInt();
			int contentType = message.getInt();
			String content = new String(plain, 12, plain.length - 12, StandardCharsets.UTF_8);

			if (contentType == CONTENT_TYPE_ERROR) {
				Logger.get().log(TAG, "Photoshop could not run script " + transactionId + ": " + clean(content));
			} else if (contentType == CONTENT_TYPE_JAVASCRIPT) {
				handleAnswer(clean(content));
			}
		}
	}

	private static String clean(String content) {
		return content.replace("\u0000", "").trim();
	}

	/**
	 * Handles a tagged answer: the tag, then the values, separated by carriage returns.
	 */
	private void handleAnswer(String answer) {
		String[] parts = answer.split("\r");
		String tag = parts[0].trim();

		try {
			switch (tag) {
			case "toolChanged":
				if (parts.length > 1 && !parts[1].trim().isEmpty()) {
					StateAwarenessManager.getInstance().updateState(STATE_CURRENT_TOOL, parts[1].trim());
					// the brush belongs to the tool
					doAction(TRANSACTION_UPDATE_BRUSH, PhotoshopScriptBank.getScriptGetCurrentBrushInfo());
				}
				break;
			case "brushInfo":
				if (parts.length > 2) {
					int diameter = (int) Math.round(Double.parseDouble(parts[1].trim()));
					double hardness = Double.parseDouble(parts[2].trim());
					StateAwarenessManager.getInstance().setConnectorState("ps_brush_radius",
							PhotoShopSetBrushSizeAction.fromRangeToPercentage(diameter), true);
					StateAwarenessManager.getInstance().setConnectorState("ps_brush_hardness", hardness, true);
				}
				break;
			case "layerInfo":
				if (parts.length > 2) {
					double opacity = Double.parseDouble(parts[1].trim());
					double fill = Double.parseDouble(parts[2].trim());
					StateAwarenessManager.getInstance().setConnectorState("ps_current_layer_opacity", opacity, true);
					StateAwarenessManager.getInstance().setConnectorState("ps_current_layer_fill", fill, true);
				}
				break;
			case "toolSet":
			case "brushSizeSet":
			case "brushHardnessSet":
				if (parts.length > 1 && parts[1].trim().equalsIgnoreCase("ERROR")) {
					Logger.get().logError(TAG, "Photoshop could not do " + tag + ".");
				}
				break;
			case "subSuccess":
				Logger.get().log(TAG, "Subscribed to Photoshop's tool changes.");
				break;
			default:
				// answers of scripts without a result
				break;
			}
		} catch (NumberFormatException e) {
			Logger.get().logError(TAG, "Unexpected answer of Photoshop: " + answer);
		}
	}
}
