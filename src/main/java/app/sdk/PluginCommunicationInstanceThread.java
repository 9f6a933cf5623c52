/*
 * Serves one plugin socket: run reads UTF-8 text line by line on this thread, hands each non-blank
 * line to handleIncomingPluginCommunicationThread with the current pairing flag and the listener,
 * and closes the socket when the stream ends or fails. The listener turns plugin requests into
 * state, variable, setting, connector and notification changes; a successful pair records
 * pluginId, sets isPaired and replies with an info message. While registered on PubSub, the
 * @Subscribe handlers forward host messages whose plugin id matches this connection, or any
 * broadcast once paired, through send. The pairing fields are volatile and writes are locked
 * because bus handlers may run on other threads.
 */
package app.sdk;

import app.core.dynamictext.DynamicText;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.sdk.localmessages.PluginActionDataChangeMessage;
import app.sdk.localmessages.PluginNotificationActionTriggered;
import app.sdk.localmessages.PluginSettingsUpdated;
import app.sdk.localmessages.SendClosePluginMessage;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * One connection with a plugin. Reads the plugin's messages (one JSON object per line) and writes
 * the messages meant for the plugin it is paired with.
 */
public class PluginCommunicationInstanceThread extends Thread {
	
	private Socket socket;
	/**
	 * Created in run before the PubSub registration, so send finds it null only if called before
	 * run has set it up, and then drops the message.
	 */
	private BufferedWriter writer;
	/**
	 * Guards writer so that the info reply from the reading thread and lines from bus handlers
	 * never interleave; each message is written, ended with a newline and flushed under it.
	 */
	private final Object writeLock = new Object();
	
	/**
	 * Set true only by OnPairSuccess when a loaded plugin matches, and reset by close; it gates
	 * every outgoing message and the setting, connector and notification callbacks.
	 */
	private volatile boolean isPaired = false;
	/**
	 * Empty until pairing, then the id exactly as the loaded Plugin reports it; used for matching,
	 * connector prefixes and ownership of states and notifications.
	 */
	private volatile String pluginId = "";
	
	public PluginCommunicationInstanceThread(Socket socket) {
		this.socket = socket;
		// A daemon thread, so an open plugin connection does not keep the JVM running.
		setDaemon(true);
	}
	
	@Override
	public void run() {
		try {
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Registered only once both streams exist; close unregisters it.
			PubSub.get().register(this);
			
			String line;
			// readLine returns null when the plugin closes its end, which ends the loop normally;
			// a socket error throws IOException and is logged as a lost connection.
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				// A line that fails to parse or whose handler throws is logged and skipped, and
				// reading goes on; isPaired is passed as it is now, so a pair message affects only
				// the lines after it.
				try {
					// handled on this thread so that the messages are processed in the order they came in
					new handleIncomingPluginCommunicationThread(line, isPaired, listener).run();
				} catch (Exception e) {
					Logger.get().logError("Plugin Instance", "Invalid plugin message. Could not parse the message: " + e.getLocalizedMessage());
				}
			}
			Logger.get().log("Plugin Instance", "Plugin connection closed" + (isPaired ? " (" + pluginId + ")" : ""));
		} catch (IOException e) {
			Logger.get().logError("Plugin Instance", "Plugin connection lost" + (isPaired ? " (" + pluginId + ")" : "") + ": " + e.getLocalizedMessage());
		} finally {
			// Runs on both the normal end and the IOException path.
			close();
		}
	}
	
	/**
	 * Unregisters first so no further bus events reach send, then clears the pairing and closes
	 * the socket; an error while closing is ignored because the connection is ending anyway.
	 */
	private void close() {
		PubSub.get().unregister(this);
		isPaired = false;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
	
	private boolean isForThisPlugin(String id) {
		// Case-insensitive, so "MyPlugin" matches "myplugin"; a null id or an unpaired connection
		// never matches.
		return isPaired && id != null && pluginId.equalsIgnoreCase(id);
	}
	
	/**
	 * A write error is logged and not rethrown, so a failing plugin connection does not propagate
	 * out of the bus handler that called send.
	 */
	private void send(String message) {
		synchronized (writeLock) {
			if (writer == null || socket.isClosed()) {
				return;
			}
			try {
				writer.write(message);
				writer.write("\n");
				writer.flush();
			} catch (IOException e) {
				Logger.get().logError("Plugin Instance", "Could not send a message to plugin " + pluginId + ": " + e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * The pairing reply: SDK and plugin versions plus the array under "values" of the plugin's
	 * settings JSON.
	 */
	private void sendInfo(Plugin plugin) {
		JSONObject info = new JSONObject();
		info.put("type", "info");
		info.put("status", "paired");
		info.put("sdkVersion", Sdk.get().getSdkVersion());
		info.put("pluginVersion", plugin.getVersion());
		info.put("settings", plugin.getSettingsJson().getJSONArray("values"));
		send(info.toString());
	}
	
	// the connector id as PluginAction builds it: "pc_" + <plugin id> + "_" + <connector id and data>
	private String toConnectorId(String id) {
		String prefix = "pc_" + pluginId + "_";
		// Ids already carrying the prefix pass through, so it is never doubled: with plugin id p,
		// "c1" becomes "pc_p_c1" and "pc_p_c1" stays as is.
		if (id.startsWith(prefix)) {
			return id;
		}
		return prefix + id;
	}
	
	private boolean isPluginVariable(String stateId) {
		// Searches every SDK variable ignoring case, not only those of this plugin.
		for (DynamicText dynamicText : Sdk.get().getVariables()) {
			if (dynamicText.getId().equalsIgnoreCase(stateId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Callbacks from the message handler; they run on this reading thread, one line at a time.
	 */
	private final handleIncomingPluginCommunicationThread.CallBackListener listener = new handleIncomingPluginCommunicationThread.CallBackListener() {
		
		@Override
		public void OnPairSuccess(String id) {
			Plugin plugin = Sdk.get().getPluginById(id);
			if (plugin == null) {
				Logger.get().logError("Plugin Instance", "Pairing failed, no plugin loaded with id " + id);
				return;
			}
			pluginId = plugin.getId();
			isPaired = true;
			Logger.get().log("Plugin Instance", "Plugin paired: " + pluginId);
			sendInfo(plugin);
		}
		
		@Override
		public void OnPairingFailed() {
			Logger.get().logError("Plugin Instance", "Plugin could not be paired.");
		}
		
		@Override
		public void OnSetState(String id, String state) {
			StateAwarenessManager.getInstance().updateState(id, state);
		}
		
		@Override
		public void OnCreateState(String id, String prettyName, String defaultValue) {
			// A repeated create keeps the existing state and value; otherwise the state is
			// registered with its default, added as a variable of this plugin, and the dynamic
			// variables are reloaded so the new code can be used.
			if (isPluginVariable(id)) {
				Logger.get().log("Plugin Instance", "State " + id + " already exists and is not created again.");
				return;
			}
			String code = Plugin.CODE_PREFIX + id + "}";
			StateAwarenessManager.getInstance().registerState(new StateInfo(id, prettyName, code), defaultValue);
			Sdk.get().addVariable(new DynamicText(id, prettyName, code), pluginId, true);
			Sdk.get().loadDynamicVars();
		}
		
		@Override
		public void OnRemoveState(String id) {
			// Removes both the state and the variable, then reloads the dynamic variables.
			StateAwarenessManager.getInstance().removeState(id);
			Sdk.get().removeVariable(id, pluginId);
			Sdk.get().loadDynamicVars();
		}
		
		@Override
		public void OnChoiceChange(String id, ArrayList<String> value, String instanceId) {
			StateAwarenessManager.getInstance().updateStateList(id, value, instanceId);
		}
		
		@Override
		public void OnActionDataChange(String instanceId, String dataId, double min, double max) {
			// Posted without a pairing check, for the code that holds the action instances.
			PubSub.get().post(new PluginActionDataChangeMessage(instanceId, dataId, min, max));
		}
		
		@Override
		public void OnSettingChange(String name, String value) {
			// The plugin is looked up on each change by the paired id.
			Plugin plugin = isPaired ? Sdk.get().getPluginById(pluginId) : null;
			if (plugin == null) {
				Logger.get().logError("Plugin Instance", "A setting can only be updated by a paired plugin.");
				return;
			}
			plugin.updateSetting(name, value, true);
		}
		
		@Override
		public void OnConnectorChange(String id, int value) {
			if (!isPaired) {
				Logger.get().logError("Plugin Instance", "A connector can only be updated by a paired plugin.");
				return;
			}
			StateAwarenessManager.getInstance().setConnectorState(toConnectorId(id), value, true);
		}
		
		@Override
		public void OnNotificationReceived(String notificationId, String title, String msg, ArrayList<NotificationAction> actions) {
			if (!isPaired) {
				Logger.get().logError("Plugin Instance", "A notification can only be shown by a paired plugin.");
				return;
			}
			// Creation and last update share one timestamp; the notification is normal level,
			// unread, unpinned and owned by this plugin.
			Date now = new Date();
			Notification notification = new Notification();
			notification.setId(notificationId);
			notification.setTitle(title);
			notification.setMessage(msg);
			notification.setDateCreated(now);
			notification.setDateLastUpdated(now);
			notification.setImportanceLevel(Notification.LEVEL_NORMAL);
			notification.setRead(false);
			notification.setPinnedToTop(false);
			notification.setOriginId(pluginId);
			notification.setPluginOwner(true);
			notification.setOwnerPluginId(pluginId);
			for (NotificationAction action : actions) {
				notification.addCustomAction(action);
			}
			NotificationManager.get().addNotification(notification);
		}
	};
	
	@Subscribe
	public void onPluginOutgoingMessage(PluginOutgoingMessage message) {
		// Serialized and written only to the connection paired with the message's plugin id.
		if (isForThisPlugin(message.getPluginId())) {
			send(message.toJsonString());
		}
	}
	
	@Subscribe
	public void onPluginMessage(PluginMessage message) {
		if (isForThisPlugin(message.getPluginId())) {
			send(message.toJsonString());
		}
	}
	
	@Subscribe
	public void onPluginBroadcastMessage(PluginBroadcastMessage message) {
		// Broadcasts go to every paired connection whatever its id.
		if (isPaired) {
			send(message.toJsonString());
		}
	}
	
	@Subscribe
	public void onPluginSettingsUpdated(PluginSettingsUpdated message) {
		if (isForThisPlugin(message.getPluginId())) {
			// The settings JSON is sent as built by the poster, unchanged.
			send(message.getJson());
		}
	}
	
	@Subscribe
	public void onSendClosePluginMessage(SendClosePluginMessage message) {
		if (isForThisPlugin(message.getPluginId())) {
			JSONObject json = new JSONObject();
			json.put("type", "closePlugin");
			// The reply carries this connection's own pluginId, not the casing in the request.
			json.put("pluginId", pluginId);
			send(json.toString());
		}
	}
	
	@Subscribe
	public void onPluginNotificationActionTriggered(PluginNotificationActionTriggered message) {
		if (isForThisPlugin(message.getPluginId())) {
			JSONObject json = new JSONObject();
			// Tells the plugin which option of which of its notifications was clicked.
			json.put("type", "notificationOptionClicked");
			json.put("pluginId", pluginId);
			json.put("notificationId", message.getNotificationId());
			json.put("optionId", message.getOptionId());
			send(json.toString());
		}
	}
}
