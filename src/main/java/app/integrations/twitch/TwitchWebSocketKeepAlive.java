/*
 * Keeps one Twitch chat connection over a WebSocket, speaking the IRC text protocol. The
 * constructor registers the instance on the PubSub bus, connects with the instance as the
 * annotated endpoint, and starts a ping timer. Incoming lines pass from onMessage to the JavaFX
 * thread, where handleMessage drives the login handshake, updates chat, role, raid and host
 * states, and posts events. Other instances are told to drop their sessions when a new one opens.
 * kill ends the timer, session and bus registration, and posts a disconnect event unless recovery
 * was turned off.
 */
package app.integrations.twitch;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.twitch.msg.TwitchChatCommandMsg;
import app.integrations.twitch.msg.TwitchChatDisconnectedMessage;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.integrations.twitch.msg.TwitchKillGhostClients;
import app.integrations.twitch.msg.TwitchNewHostMessage;
import app.integrations.twitch.msg.TwitchNewRaidMessage;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class TwitchWebSocketKeepAlive {

	/**
	 * Set by onOpen and cleared on close, kill or ghost eviction; while it is null, sendMessage
	 * only logs a failure.
	 */
	private Session userSession = null;
	
	/**
	 * Gate read by onMessage and sendMessage; onOpen clears it, and kill and onClose set it.
	 */
	private boolean isKilled = false;

	/**
	 * Per-instance id; onOpen broadcasts it so every other registered instance can tell that it is
	 * the older, ghost connection.
	 */
	private String id = Api.getUniqueId();
	
	/**
	 * When true, kill does not post the disconnect event; softKill and a failed login set it.
	 */
	private boolean doNotRecoverThisConnection = false;
	
	/**
	 * 3*60*1000 = 180000 ms between proactive pings.
	 */
	private static final int PING_TIME = 3*60*1000;
	
	/**
	 * Cancelled by kill, and a cancelled Timer cannot be rescheduled, so reconnecting takes a new
	 * instance.
	 */
	private Timer pingponger = new Timer();

	public TwitchWebSocketKeepAlive() throws DeploymentException {
		// Registered before connecting, so command and ghost events already reach this instance
		// when onOpen posts; its own ghost broadcast comes back with a matching id and is ignored.
		PubSub.get().register(this);
		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			container.connectToServer(this, new URI("wss://irc-ws.chat.twitch.tv:443"));
		} catch (DeploymentException e) {
			Logger.get().logError("Twitch", "Connecting Twitch WebSocket: " + e.getMessage());
			// Rethrown as is; the ping timer below is then never started.
			throw e;
		} catch (Exception e) {
			Logger.get().logError("Twitch", "Twitch WebSocket error: " + e.getMessage());
			// Other failures, such as a bad URI, are soft-killed first, which cancels the timer
			// and unregisters without a disconnect event, then wrapped so callers handle one
			// exception type.
			softKill();
			throw new DeploymentException("Twitch WebSocket error: " + e.getMessage(), e);
		}
		// Runs on the Timer thread, not the JavaFX thread: first ping after 1 s, then every
		// PING_TIME.
		pingponger.schedule(new TimerTask() {
			@Override
			public void run() {
				sendMessage("PING :tmi.twitch.tv");
			}
		}, 1000, PING_TIME);
	}

	@OnOpen
	public void onOpen(Session userSession) {
		Logger.get().log("Twitch", "Twitch connected for chat listener");
		this.userSession = userSession;
		// Cleared first so that the PASS and NICK sends below pass the isKilled gate.
		isKilled = false;
		// The token is masked in sendMessage's log output.
		sendMessage("PASS oauth:" + TwitchApi.getChatToken());
		sendMessage("NICK " + TwitchApi.getLoginName());
		PubSub.get().post(new TwitchKillGhostClients(id));
	}

	@OnError
	public void onError(Session userSession, Throwable t) {
		Logger.get().log("Twitch", "Twitch chat error: " + t.getMessage());
		kill();
	}

	@OnClose
	public void onClose(Session userSession, CloseReason reason) {
		Logger.get().log("Twitch", "Twitch closing chat listener (" + id + "): " + reason);
		this.userSession = null;
		// The session is dropped before kill, so kill does not close a session that is already
		// closing.
		isKilled = true;
		kill();
	}

	@OnMessage
	public void onMessage(final String message) {
		// The server's PONG replies, one per ping, are kept out of the log.
		if(!message.contains("PONG tmi.twitch.tv")) {
			Logger.get().log("Twitch", "Twitch Chat received message: " + message);
		}
		// After a kill, lines are still logged but no longer handled; handling happens on the
		// JavaFX thread, so state updates and replies run there in arrival order.
		if(isKilled) {
			return;
		}

		// Handle the message on the JavaFX application thread
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				handleMessage(message);
			}
		});
	}

	private void handleMessage(String message) {
		// Checks run in order and the first match wins; the server's "PING :tmi.twitch.tv" is
		// answered with "PONG :tmi.twitch.tv".
		if(message.contains("PING :tmi.twitch.tv")) {
			sendMessage("PONG :tmi.twitch.tv");
		} else if(message.contains("PONG tmi.twitch.tv")) {
			Logger.get().log("Twitch", "Twitch Chat PING PONG (pro-active)");
		} else if(message.contains("tmi.twitch.tv 376")) {
			sendMessage("JOIN #" + TwitchApi.getLoginName());
		} else if(message.contains("tmi.twitch.tv JOIN")) {
			sendMessage("CAP REQ :twitch.tv/tags twitch.tv/commands");
		} else if(message.contains("NOTICE * :Login authentication failed")) {
			TwitchApi.createTwitchNotConnectedNotification();
			doNotRecoverThisConnection = true;
			kill();
		} else if(message.contains("PRIVMSG") && !message.contains("is now hosting you")) {
			// A null parse result drops the line without any state change or event.
			TwitchIncomingChatMessage incomingChat = TwitchIncomingChatMessage.fromTwitch(message);
			if(incomingChat != null) {
				TwitchApi.addNewChatMessage(incomingChat);
				String sender = incomingChat.getSender();
				String msg = incomingChat.getMessage();

				// Each role flag is checked on its own, so a sender who is, for example, both mod
				// and sub updates both name/message pairs.
				if(sender != null && msg != null) {
					if(incomingChat.isVip()) {
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_VIP_NAME.id, sender);
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_VIP_MESSAGE.id, msg);
					}
					if(incomingChat.isSub()) {
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_NAME.id, sender);
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_MESSAGE.id, msg);
					}
					if(incomingChat.isStaff()) {
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_STAFF_NAME.id, sender);
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_STAFF_MESSAGE.id, msg);
					}
					if(incomingChat.isMod()) {
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_MOD_NAME.id, sender);
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_MOD_MESSAGE.id, msg);
					}
					if(incomingChat.isBroadcaster()) {
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BROADCASTER_NAME.id, sender);
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BROADCASTER_MESSAGE.id, msg);
					}
				}
				Logger.get().log("Twitch", "Incoming processed chat message from " + incomingChat.getSender() + ": " + incomingChat.getMessage());
				PubSub.get().post(new TwitchChatMessage(incomingChat));
			}
		} else if(message.contains("PRIVMSG") && message.contains("is now hosting you") && !message.contains("@badge-info")) {			
			handleHost(message);
		} else if(message.contains("USERNOTICE") && message.contains("msg-id=raid;")) {			
			handleRaid(message);
		}
	}

	public void sendMessage(String message) {
		// Pings from the timer also hit this gate after a kill and are logged as errors.
		if(isKilled) {
			Logger.get().logError("Twitch", "Cannot send message on this connection because it is killed (" + id + "): " + message);
			return;
		}
		// Credentials are never written to the log, and outgoing pings are not logged at all.
		if(message.contains("PASS oauth")) {
			Logger.get().log("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
		} else if(message.contains("PONG :")) {
			Logger.get().log("Twitch", "Twitch Chat PING PONG (react)");
		} else if(!message.contains("PING :")) {
			Logger.get().log("Twitch", "Twitch Chat sendMessage: " + message);
		}
		if(userSession != null && message != null) {
			// Sent asynchronously; the send result is not awaited.
			userSession.getAsyncRemote().sendText(message);			
		} else {
			Logger.get().logError("Twitch", "Sending message failed (" + id + "): " + message + " - Restart Touch Portal fully if this keeps happening.");
		}
	}
	
	public void softKill() {
		// Recovery is disabled before kill, so kill skips the disconnect event.
		doNotRecoverThisConnection = true;
		kill();
	}

	public void kill() {
		Logger.get().log("Twitch", "Killing twitch chat listener (" + id + ")");
		try {
			// Each step swallows its own exception, so the session is still closed and the state
			// still reset if timer cleanup fails.
			pingponger.purge();
		} catch(Exception e) {}
		try {
			pingponger.cancel();
		} catch(Exception e) {}
		try {
			if(userSession != null) {
				userSession.close();
			}
		} catch(IOException e) {}
		// Cleared even when close threw an IOException.
		userSession = null;
		isKilled = true;
		if(!doNotRecoverThisConnection) {
			PubSub.get().post(new TwitchChatDisconnectedMessage());
		}
		try {
			// kill can run more than once, for example onError followed by onClose, and Guava's
			// EventBus throws IllegalArgumentException when unregistering an object that is not
			// registered.
			PubSub.get().unregister(this);
		} catch(IllegalArgumentException e) {}
	}

	public boolean isKilled() {
		return isKilled;
	}

	private void handleRaid(String message) {
		// Raider name comes from the tags; the raider count is the first word of system-msg
		String raider = Tools.parseFrom(message, "msg-param-displayName=", ";");
		String amount = Tools.parseFrom(message, "system-msg=", "\\s");
		// Both values are stored as parsed, then carried on the raid event.
		StateAwarenessManager.getInstance().updateState(States.TWITCH_RAID_NAME.id, raider);
		StateAwarenessManager.getInstance().updateState(States.TWITCH_RAID_AMOUNT.id, amount);
		PubSub.get().post(new TwitchNewRaidMessage(raider, amount).setEventType("ON_TWITCH_NEW_RAID_EVENT")); 
	}
	
	private void handleHost(String message) {
		// Host name is the text between " :" and " is now hosting you"
		String who = Tools.parseFrom(message, " :", " is now hosting you");
		StateAwarenessManager.getInstance().updateState(States.TWITCH_HOST_NAME.id, who);
		PubSub.get().post(new TwitchNewHostMessage(who).setEventType("ON_TWITCH_NEW_HOST_EVENT")); 
	}
	
	@Subscribe
	public void onTwitchKillGhostClients(TwitchKillGhostClients msg) {
		// Ids are compared without regard to case; the broadcaster's own id matches, so it keeps
		// its session.
		if(!msg.getId().equalsIgnoreCase(id)) {
			Logger.get().log("Twitch", "Kill Ghost with id: " + id + ", triggered from id: " + msg.getId());
			try {
				// A ghost only loses its session; isKilled and the timer are left as they are, so
				// its later sends log a failure.
				if(userSession != null) {
					userSession.close();
				}
			} catch(IOException e) {}
			userSession = null;
		} else {
			Logger.get().log("Twitch", "I am not a Ghost with id: " + id + ", triggered from id: " + msg.getId());
		}
	}

	@Subscribe
	public void onTwitchCommand(TwitchChatCommandMsg msg) {
		// The command text is sent unchanged.
		sendMessage(msg.getCmd());
	}

}
