package app.core.connection;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.localevents.ConnectedDeviceDataHasChangedEvent;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbCommunicationThread extends Thread {

	private Socket socket;
	/**
	 * Inner loop flag, cleared only by Kill; when it is cleared the socket is closed and the outer
	 * loop ends as well.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(true);
	private AtomicBoolean isSecuringConnectionLoopRunning = new AtomicBoolean(true);

	private ArrayList<String> messages = new ArrayList<String>();

	private int port;
	private long lastTimeSendPing;
	private long lastTimeAlive;

	/**
	 * Picks the keepalive mode; it is loaded from preferences at start and replaced by the
	 * device's version code once a line arrives.
	 */
	private int lastConnectedDeviceVersion = 1;

	public UsbCommunicationThread() {

		port = Pref.get().getPortUsb();

	}

	public void run() {
		log("Starting USB communication thread");
		if (!setupAdb())
			log("ADB is not setup");

		lastConnectedDeviceVersion = Pref.get().getLastConnectedDeviceAndroidAppVersion();

		// Setup connection, sending ping, receiving messages
		String ip = findServer();

		if (ip == null || ip.isEmpty()) {
			log("ip is not correct, could not create connection");
			return;
		}

		while (isSecuringConnectionLoopRunning.get()) {
			try {
				log("Setting up socket " + port + " on " + ip);

				if (socket == null || socket.isClosed())
					socket = new Socket(ip, port);

				BufferedReader dis = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

				log("Socket created, streams set up");
				String requestValue = "";

				while (isRunning.get()) {

					// from device

					if (dis.ready()) {
						// Reading comes first: a waiting line is handled before any queued message
						// is sent, and ready() lets the loop carry on when nothing has arrived.
						requestValue = dis.readLine();

						if (requestValue == null || requestValue.trim().isEmpty()) {
							log("Retrieved empty communication string, we do nothing with this request");
							continue;
						}

						// Any non-empty line, pong included, resets the 5 second silence timer
						// below.
						lastTimeAlive = System.currentTimeMillis();

						if (!requestValue.equalsIgnoreCase("pongtp"))
							Communication.handleMessage(requestValue);

						// On the first line after a disconnect, the device version is stored so
						// later runs start in the right mode, then both directions are marked
						// connected and listeners are notified once.
						if (!Api.deviceConnected.isConnectedIncoming() || !Api.deviceConnected.isConnectedOutcoming()) {
							// update device detail
							lastConnectedDeviceVersion = Api.deviceConnected.getVersionCode();
							Pref.get().setLastConnectedDeviceAndroidAppVersion(lastConnectedDeviceVersion);

							Api.deviceConnected.setConnectedIncoming(true);
							Api.deviceConnected.setConnectedOutcoming(true);
							PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());

						}
					} else {
						// to device

						if (MessageToDeviceManager.getInstance().hasMessages()) {
							// At most one queued message goes out per pass, written as a UTF-8
							// line and flushed at once.
							String sendMessage = MessageToDeviceManager.getInstance().pop();

							PrintWriter output = new PrintWriter(new OutputStreamWriter(dos, StandardCharsets.UTF_8));

							output.println(sendMessage);
							output.flush();
						}

						if (lastConnectedDeviceVersion > 144) {
							// Check if we need to reset connection
							if (System.currentTimeMillis() > lastTimeAlive + 5000) {

								// Example: the last line came at 10000 ms and it is now 15001 ms,
								// so the link counts as lost; listeners hear of it only if a flag
								// actually changes.
								if (Api.deviceConnected.isConnectedIncoming()
										|| Api.deviceConnected.isConnectedOutcoming()) {
									Api.deviceConnected.setConnectedIncoming(false);
									Api.deviceConnected.setConnectedOutcoming(false);
									PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
								}

								Logger.get().log("USB Connection", "Connection lost... Recreating...");
								// The socket is rebuilt only when the adb forward succeeds, which
								// never happens off Windows; the timer is reset either way, so the
								// next check comes 5 seconds later.
								if (setupAdb()) {
									closeSocket();
									socket = new Socket(ip, port);
									dis = new BufferedReader(new InputStreamReader(socket.getInputStream()));
									dos = new DataOutputStream(socket.getOutputStream());
								}
								lastTimeAlive = System.currentTimeMillis();
							}

							// The ping is queued, not written, so it goes out on a later pass like
							// any other message.
							if (System.currentTimeMillis() > lastTimeSendPing + 2000) {
								MessageToDeviceManager.getInstance().add("pingtp");
								lastTimeSendPing = System.currentTimeMillis();

							}

							sleep(10);
						} else
							sleep(100);

					}
				}

				socket.close();

			} catch (IOException e) {
				Logger.get().logError("USB Connection", "USB Connection IO error: " + e.getMessage());
			} catch (InterruptedException e) {
				Logger.get().logError("USB Connection", "USB Connection Inter error: " + e.getMessage());
			} catch (Exception e) {
				Logger.get().logError("USB Connection", "USB Connection General error: " + e.getMessage());
			}

			// After Kill the loop exits without the delay; otherwise the socket is closed so the
			// next pass opens a new one.
			if (isSecuringConnectionLoopRunning.get()) {
				closeSocket();
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					Logger.get().logError("USB Connection", "USB Connection Inter error: " + e.getMessage());
				}
			}
		}
	}

	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.get().logError("USB Connection", "USB Connection close error: " + e.getMessage());
			}
		}
	}

	/**
	 * Success requires every stdout line to equal the port number and stderr to be empty; on
	 * non-Windows systems it returns false without running anything.
	 */
	private boolean setupAdb() {
		boolean isAdbSetup = true;
		String adbLocation = "adb.exe";
		ProcessBuilder builder = new ProcessBuilder();

		// The adb port forward command is only set up on Windows
		if (OSUtils.isWindowsOs()) {
			builder.command("cmd.exe", "/c", adbLocation, "forward", "tcp:" + port, "tcp:" + port);
		} else {
			return false;
		}
		builder.directory(new File(System.getProperty("user.home")));
		
		try {

			Process process = builder.start();
			String line = "";

			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = input.readLine()) != null) {
				Logger.get().logError("USB Connection", "ADB LINE (correct): " + line);
				// Check if the found port is the correct one
				if (!line.equals(port + ""))
					isAdbSetup = false;
			}
			input.close();

			BufferedReader errorIn = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((line = errorIn.readLine()) != null) {
				Logger.get().logError("USB Connection", "ADB LINE (error): " + line);
				isAdbSetup = false;
			}
			errorIn.close();

		} catch (IOException e) {
			isAdbSetup = false;
		}
		return isAdbSetup;
	}

	private String findServer() {
		return "127.0.0.1";
	}

	private void log(String msg) {
	}

	/**
	 * The thread sees the cleared flags only on its next pass, so it may still finish a send or a
	 * sleep.
	 */
	public void Kill() {
		isRunning.set(false);
		isSecuringConnectionLoopRunning.set(false);
	}

	public void updatePageOnDevice(String page, TemplatePage pageObject) {
		MessageToDeviceManager.getInstance().add("ufp=" + page);

		redoVisualsOnDevice(pageObject);
	}

	public void refreshPageOnDevice(String page, TemplatePage pageObject) {
		MessageToDeviceManager.getInstance().add("rfp=" + page);

		redoVisualsOnDevice(pageObject);
	}

	/**
	 * Walks every cell in the grid of columns by rows (3 by 2 gives 6 cells), redoing its visual
	 * state and resending the current state of each of its connectors.
	 */
	private void redoVisualsOnDevice(TemplatePage page) {
		String pageName = page.getPath();

		for (int x = 0; x < page.getColumns(); x++) {
			for (int y = 0; y < page.getRows(); y++) {
				StateUtils.redoVisualStateChanges(page.getTouchObject(x, y), pageName, new GridLocation(x, y));

				// resend connector state
				for (BaseAction connector : page.getTouchObject(x, y).getConnectors()) {

					StateAwarenessManager.getInstance().sendCurrentStateToMobile(connector);
				}
			}
		}
	}
}
