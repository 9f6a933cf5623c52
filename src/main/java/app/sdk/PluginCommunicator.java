package app.sdk;

import app.core.logging.Logger;
import app.utils.PubSub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens on a local server socket for plugin connections and hands each one to its own thread.
 */
public class PluginCommunicator extends Thread {
	
	private ServerSocket serverSocket;
	private String serverIp = "127.0.0.1";
	private int serverPort = 12136;
	
	/**
	 * Starts true and is read before each accept; cancel clears it.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(true);
	
	public PluginCommunicator(int serverPort) throws IOException {
		this.serverPort = serverPort;
	}
	
	public void run() {
		try {
			// A timeout of 0 makes accept block with no limit.
			int timeout = 0;
			serverSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));
			serverSocket.setSoTimeout(timeout);
		} catch (UnknownHostException e1) {
			Logger.get().logError("Plugin System",
					"Server - creating socket error: " + serverIp + " | " + serverPort + " | " + e1.getLocalizedMessage());
		} catch (IOException e1) {
			Logger.get().logError("Plugin System",
					"Server - creating socket error: " + serverIp + " | " + serverPort + " | " + e1.getLocalizedMessage());
		}
		
		while (isRunning.get()) {
			try {
				// Null only when the bind before the loop failed; the else branch retries that
				// bind.
				if (serverSocket != null) {
					Logger.get().log("Plugin System", "(" + serverIp + ") Waiting for request on port " + serverSocket.getLocalPort() + "...");
					Socket server = serverSocket.accept();
					// Disables Nagle buffering so short plugin messages go out without delay.
					server.setTcpNoDelay(true);
					// Execute request in thread
					this.handleIncomingRequestAsync(server);
				} else {
					try {
						Thread.sleep(1000);
						// A failed bind here throws a SocketException, which the handlers below
						// sort by its message, e.g. "Address already in use" ends the loop.
						serverSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));
						serverSocket.setSoTimeout(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (SocketException s) {
				Logger.get().logError("Plugin System",
						"Server - Socket exits: " + s.getMessage() + " | " + s.getLocalizedMessage());
				// This is the path taken when cancel() closes the socket while accept is blocked.
				if (s.getMessage().contains("closed")) {
					break;
				} else if (s.getMessage().contains("Address already in use")) {
					Logger.get().logError("Plugin System", "Error starting plugin communication service. Address and port already in use. Try to restart the PC.");
					break;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			} catch (SocketTimeoutException s) {
				Logger.get().logError("Plugin System", "Socket timed out!");
				break; // Stop listening to changes
			} catch (IOException e) {
				Logger.get().logError("Plugin System", "Error: " + e.getMessage() + " | " + e.getLocalizedMessage());
				break; // Stop listening to changes
			}
		}
		Logger.get().logError("Plugin System", "Error: Shutting down the plugin communication service... Restart Touch Portal!");
		// Runs after every loop exit, releasing the socket and the PubSub registration even when
		// the loop ended by error.
		this.cancel();
	}
	
	/**
	 * Handles a new incoming connection on an own thread
	 *
	 * @param sc the socket
	 */
	private void handleIncomingRequestAsync(Socket sc) {
		Logger.get().log("Plugin System", "Creating plugin instance connection on port " + sc.getLocalPort() + " on " + sc.getInetAddress().getHostAddress());
		PluginCommunicationInstanceThread thread = new PluginCommunicationInstanceThread(sc);
		thread.start();
	}
	
	public void cancel() {
		try {
			PubSub.get().unregister(this);
			if (serverSocket != null) {
				serverSocket.close();
			}
			isRunning.set(false);
		} catch (IOException e) {
		}
	}
}
