/*
 * Runs a loopback TCP server on its own daemon thread for the XSplit extension, serving one
 * connection at a time and exchanging one text message per line. run binds the port from Pref,
 * accepts a client and hands it to serveClient. serveClient first asks for the scene list, then
 * splits each incoming line into a type and a body and posts it on PubSub. The @Subscribe handlers
 * turn requests into lines through the synchronized send, which shares the writer with
 * serveClient, and they set the matching streaming, recording or scene state right after sending.
 * cancel stops the loops by closing the sockets and interrupting the thread.
 */
package app.integrations.xsplit;

import app.core.api.DataStore;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.States;
import app.core.utilities.Pref;
import app.integrations.xsplit.msg.RequestXSplitSceneChangeEvent;
import app.integrations.xsplit.msg.RequestXSplitSourceToggleEvent;
import app.integrations.xsplit.msg.RequestXSplitStartBroadcastEvent;
import app.integrations.xsplit.msg.RequestXSplitStopBroadcastEvent;
import app.integrations.xsplit.msg.RequestXSplitToggleMicMuteEvent;
import app.integrations.xsplit.msg.RequestXSplitToggleSpeakerMuteEvent;
import app.integrations.xsplit.msg.SetXSplitRecordingStateMessage;
import app.integrations.xsplit.msg.SetXSplitStreamingStateMessage;
import app.integrations.xsplit.msg.XSplitMessageReceivedEvent;
import app.integrations.xsplit.msg.XSplitPushToLiveMessage;
import app.integrations.xsplit.msg.XSplitTestEvent;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * The server the XSplit extension connects to (Pref xsplitPort, 8889): one client at a time, one message per line,
 * each message "CODE(TP)payload" (see {@link XSplitApi}). Turns the XSplit requests on the PubSub into messages
 * to the extension, posts what the extension sends as {@link XSplitMessageReceivedEvent} and keeps the XSplit states.
 */
public class XSplitServerThreadManager extends Thread {

	private static final String LOG_TAG = "XSplit";
	/**
	 * Wait in milliseconds before binding the port again after the server fails or the bind is
	 * refused.
	 */
	private static final long RETRY_DELAY = 5000;

	/**
	 * Action codes carried by getType of the streaming and recording messages; the streaming
	 * handler acts on the first three, the recording handler on all five.
	 */
	private static final int TYPE_START = 1;
	private static final int TYPE_STOP = 2;
	private static final int TYPE_TOGGLE = 3;
	private static final int TYPE_PAUSE = 4;
	private static final int TYPE_RESUME = 5;

	/**
	 * The splitter is matched in either letter case, so a type and a body are found whatever case
	 * the extension uses.
	 */
	private static final Pattern MESSAGE_SPLITTER = Pattern.compile(XSplitApi.MESSAGE_SPLITTER_REGEX, Pattern.CASE_INSENSITIVE);

	/**
	 * Volatile so that a cancel called from another thread is seen by the loops here; cancel reads
	 * the two socket fields for the same reason.
	 */
	private volatile boolean isRunning = true;
	private volatile ServerSocket serverSocket;
	private volatile Socket client;
	/**
	 * Null whenever no extension is connected; it is set and cleared only under the lock that send
	 * holds.
	 */
	private BufferedWriter writer;

	public XSplitServerThreadManager() {
		super("XSplit Server");
		// As a daemon thread, the server does not keep the JVM alive on exit.
		setDaemon(true);
	}

	@Override
	public void run() {
		// Registering here, on the server thread, means requests are handled only once run has
		// started.
		PubSub.get().register(this);
		boolean hasLoggedBindError = false;

		while (isRunning) {
			int port = Pref.get().getXsplitPort();
			// With a backlog of 1 on the loopback address, only local programs can connect;
			// clients are served in turn, so a second one waits in the queue until the first
			// disconnects.
			try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				serverSocket = server;
				// A successful bind re-arms the error log, so each new run of bind failures is
				// logged once and not every 5 seconds.
				hasLoggedBindError = false;
				Logger.get().log(LOG_TAG, "Waiting for the XSplit extension on port " + port);

				while (isRunning) {
					Socket socket = server.accept();
					// serveClient blocks until this client goes away, and only then is the next
					// one accepted.
					serveClient(socket);
				}
			} catch (IOException e) {
				// After cancel closes the socket, accept throws here; isRunning is false by then,
				// so that close is not logged as a failure.
				if (isRunning && !hasLoggedBindError) {
					hasLoggedBindError = true;
					Logger.get().logError(LOG_TAG, "XSplit server on port " + port + " failed: " + e.getMessage());
				}
			}
			// Cleared so that cancel does not close a socket that try-with-resources has already
			// closed.
			serverSocket = null;
			if (isRunning) {
				// An interrupt from cancel ends this sleep early, and the loop then sees isRunning
				// as false.
				sleepQuietly(RETRY_DELAY);
			}
		}
	}

	/** Reads the messages of one client until it goes away. */
	private void serveClient(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// The writer is published under the same lock that send takes, so a request arriving
			// from PubSub never writes through a half-set writer.
			synchronized (this) {
				client = socket;
				writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			}
			Logger.get().log(LOG_TAG, "The XSplit extension is connected.");

			// ask for the scene list
			send(XSplitApi.ACTION_GET_SCENES);

			String line;
			// readLine returns null when the extension closes the connection, which ends the loop
			// without an exception; blank lines are skipped.
			while (isRunning && (line = reader.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					handleMessage(line.trim());
				}
			}
		} catch (IOException e) {
			if (isRunning) {
				Logger.get().log(LOG_TAG, "Connection with the XSplit extension ended: " + e.getMessage());
			}
		} finally {
			// Clearing the writer makes later requests log "not connected" and not write to the
			// closed socket.
			synchronized (this) {
				client = null;
				writer = null;
			}
			closeQuietly(socket);
			if (isRunning) {
				Logger.get().log(LOG_TAG, "The XSplit extension disconnected.");
			}
		}
	}

	private void handleMessage(String message) {
		// A limit of 2 splits only at the first splitter, so a body can itself hold the splitter
		// text; a line without a splitter becomes the whole type with an empty body.
		String[] parts = MESSAGE_SPLITTER.split(message, 2);
		String type = parts[0].trim();
		String body = parts.length > 1 ? parts[1] : "";
		PubSub.get().post(new XSplitMessageReceivedEvent(type, body));
	}

	/**
	 * Stops the server and closes the connection with the extension.
	 */
	public void cancel() {
		// The flag goes down first, so the loops see it when the closes below make accept and
		// readLine throw; interrupt ends a retry sleep.
		isRunning = false;
		PubSub.get().unregister(this);
		ServerSocket server = serverSocket;
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		Socket socket = client;
		if (socket != null) {
			closeQuietly(socket);
		}
		interrupt();
	}

	private synchronized void send(String message) {
		// With no extension connected, a request is only logged and dropped, yet the callers still
		// update their states afterwards.
		if (writer == null) {
			Logger.get().logError(LOG_TAG, "Could not send to XSplit, the XSplit extension is not connected. (" + message + ")");
			return;
		}
		try {
			writer.write(message);
			// The newline ends the message because the extension reads one message per line; flush
			// sends it at once.
			writer.write("\n");
			writer.flush();
		} catch (IOException e) {
			Logger.get().logError(LOG_TAG, "Could not send to XSplit: " + e.getMessage());
		}
	}

	/* REQUESTS */

	@Subscribe
	public void onRequestXSplitSceneChangeEvent(RequestXSplitSceneChangeEvent event) {
		send(XSplitApi.createSceneSelectMessage(event.getSceneId()));

		// The state takes the scene's name from DataStore's scene list and falls back to the id
		// when no scene has that id; if several scenes share the id, the last one's name is used.
		String sceneName = event.getSceneId();
		for (XSplitScene scene : DataStore.getInstance().getXsplitScenes()) {
			if (scene.getId().equals(event.getSceneId())) {
				sceneName = scene.getName();
			}
		}
		// The state is written only when it changes, so choosing the scene already stored leaves
		// it untouched.
		if (!sceneName.equals(StateStore.getInstance().getStringState(StateStore.STATE_ID_ON_XSPLIT_SCENE_CHANGED))) {
			StateStore.getInstance().setStringState(StateStore.STATE_ID_ON_XSPLIT_SCENE_CHANGED, sceneName);
		}
	}

	@Subscribe
	public void onRequestXSplitSourceToggleEvent(RequestXSplitSourceToggleEvent event) {
		send(XSplitApi.createSourceSelectMessage(event.getSourceId()));
	}

	@Subscribe
	public void onRequestXSplitStartBroadcastEvent(RequestXSplitStartBroadcastEvent event) {
		startBroadcast(event.getBroadcaster());
	}

	@Subscribe
	public void onRequestXSplitStopBroadcastEvent(RequestXSplitStopBroadcastEvent event) {
		stopBroadcast(event.getBroadcaster());
	}

	@Subscribe
	public void onSetXSplitStreamingStateMessage(SetXSplitStreamingStateMessage message) {
		switch (message.getType()) {
			case TYPE_START:
				startBroadcast(message.getBroadcaster());
				break;
			case TYPE_STOP:
				stopBroadcast(message.getBroadcaster());
				break;
			case TYPE_TOGGLE:
				// Toggle reads the broadcaster's current streaming state, and only the exact on
				// value leads to a stop. Anything else starts a broadcast, including "" for an
				// unknown broadcaster or an unset state.
				if (XSplitApi.STATE_STREAMING_ON.equals(getState(getStreamingState(message.getBroadcaster())))) {
					stopBroadcast(message.getBroadcaster());
				} else {
					startBroadcast(message.getBroadcaster());
				}
				break;
		}
	}

	@Subscribe
	public void onSetXSplitRecordingStateMessage(SetXSplitRecordingStateMessage message) {
		// The type is sent as it is, even one that no case below knows; such a type leaves the
		// recording state unchanged through the default return.
		send(XSplitApi.createRecordingActiontMessage(message.getType()));

		String state;
		switch (message.getType()) {
			case TYPE_START:
			case TYPE_RESUME:
				state = XSplitApi.STATE_RECORDING_ON;
				break;
			case TYPE_STOP:
			case TYPE_PAUSE:
				state = XSplitApi.STATE_RECORDING_OFF;
				break;
			case TYPE_TOGGLE:
				// Toggle flips the current state: on becomes off, and off, "" or any other value
				// becomes on.
				state = XSplitApi.STATE_RECORDING_ON.equals(getState(States.STATE_XSPLIT_RECORDING))
						? XSplitApi.STATE_RECORDING_OFF : XSplitApi.STATE_RECORDING_ON;
				break;
			default:
				return;
		}
		StateAwarenessManager.getInstance().updateState(States.STATE_XSPLIT_RECORDING.id, state);
	}

	@Subscribe
	public void onXSplitPushToLiveMessage(XSplitPushToLiveMessage message) {
		send(XSplitApi.ACTION_PUSH_TO_LIVE);
	}

	@Subscribe
	public void onXSplitTestEvent(XSplitTestEvent event) {
		send(XSplitApi.ACTION_TEST);
	}

	@Subscribe
	public void onRequestXSplitToggleMicMuteEvent(RequestXSplitToggleMicMuteEvent event) {
		send(XSplitApi.ACTION_TOGGLE_MUTE_MIC);
	}

	@Subscribe
	public void onRequestXSplitToggleSpeakerMuteEvent(RequestXSplitToggleSpeakerMuteEvent event) {
		send(XSplitApi.ACTION_TOGGLE_MUTE_SPEAKER);
	}

	/* STATES */

	private void startBroadcast(String broadcaster) {
		send(XSplitApi.createStartBroadcastMessage(broadcaster));
		// The state is set as soon as the message is written, without waiting for a reply from the
		// extension.
		updateStreamingState(broadcaster, XSplitApi.STATE_STREAMING_ON);
	}

	private void stopBroadcast(String broadcaster) {
		send(XSplitApi.createStopBroadcastMessage(broadcaster));
		updateStreamingState(broadcaster, XSplitApi.STATE_STREAMING_OFF);
	}

	private void updateStreamingState(String broadcaster, String value) {
		StateInfo state = getStreamingState(broadcaster);
		// An unknown broadcaster has no state, so only the message goes out.
		if (state != null) {
			StateAwarenessManager.getInstance().updateState(state.id, value);
		}
	}

	private static String getState(StateInfo state) {
		// Returns "" for an unknown broadcaster, for a state the manager has not registered, or
		// for a null value, so callers can compare with equals without null checks.
		if (state == null || StateAwarenessManager.getInstance().getStateById(state.id) == null) {
			return "";
		}
		Object value = StateAwarenessManager.getInstance().getStateById(state.id).get();
		return value == null ? "" : value.toString();
	}

	/** The streaming state of a broadcaster (as XSplitApi names them), null for an unknown broadcaster. */
	private static StateInfo getStreamingState(String broadcaster) {
		if (broadcaster == null) {
			return null;
		}
		// A switch on a null String throws, which the check above prevents; any name not listed
		// here maps to null.
		switch (broadcaster) {
			case XSplitApi.BROADCAST_TYPE_TWITCH:
				return States.STATE_XSPLIT_TWITCH_STREAMING;
			case XSplitApi.BROADCAST_TYPE_FACEBOOK:
				return States.STATE_XSPLIT_FACEBOOK_STREAMING;
			case XSplitApi.BROADCAST_TYPE_YOUTUBE:
				return States.STATE_XSPLIT_YOUTUBE_STREAMING;
			case XSplitApi.BROADCAST_TYPE_YOUNOW:
				return States.STATE_XSPLIT_YOUNOW_STREAMING;
			case XSplitApi.BROADCAST_TYPE_RESTREAM:
				return States.STATE_XSPLIT_RESTREAM_STREAMING;
			case XSplitApi.BROADCAST_TYPE_PERISCOPE:
				return States.STATE_XSPLIT_PERISCOPE_STREAMING;
			case XSplitApi.BROADCAST_TYPE_USTREAM:
				return States.STATE_XSPLIT_USTREAM_STREAMING;
			case XSplitApi.BROADCAST_TYPE_GOODGAME:
				return States.STATE_XSPLIT_GOODGAME_STREAMING;
			case XSplitApi.BROADCAST_TYPE_CUSTOM_RTMP:
				return States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING;
			default:
				return null;
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private static void sleepQuietly(long millis) {
		try {
			// An interrupt only ends the wait; whether to stop is left to the isRunning check in
			// run.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// stopping
		}
	}

}
