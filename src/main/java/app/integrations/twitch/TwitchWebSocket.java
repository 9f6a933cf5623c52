/*
 * One-shot chat client over a WebSocket. The constructor connects, onOpen logs in with PASS then
 * NICK, and onMessage waits for the server's 376 line before sending the single command given to
 * the constructor and closing. isKilled is the shared stop flag: kill and onClose set it, and
 * onMessage and sendMessage check it so nothing is sent or passed to the handler after shutdown.
 * An optional MessageHandler sees each incoming line until then.
 */
package app.integrations.twitch;

import app.core.logging.Logger;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class TwitchWebSocket {

	/**
	 * Set only in onOpen and cleared by onClose and kill; sendMessage and kill treat null as not
	 * connected.
	 */
	Session userSession = null;
	private MessageHandler messageHandler;
	
	boolean isKilled = false;
	
	private String commandToSend;
	/**
	 * Once set, the next incoming message closes the socket before it reaches the handler.
	 */
	private boolean isCommandSend = false;
	
	public TwitchWebSocket(String command) throws DeploymentException {
		
		commandToSend = command;
		
		try {
			//Connect to the twitch WebSocket
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			// Only a DeploymentException reaches the caller; any other failure, such as a bad URI
			// or an I/O error, is only logged and leaves the object without a session.
			container.connectToServer(this, new URI("ws://irc-ws.chat.twitch.tv:80"));
		} catch(DeploymentException e) {
			Logger.get().logError("Twitch", "Connecting Twitch WebSocket: " + e.getMessage());
			throw e;
		} catch(Exception e) {
			Logger.get().logError("Twitch", "Twitch WebSocket error: " + e.getMessage());
		}
	}
	
	@OnOpen
    public void onOpen(Session userSession) {
        Logger.get().log("Twitch", "Twitch connected for action");
        this.userSession = userSession;
        isKilled = false;
        
        // The token is masked in the log by sendMessage's first branch.
        sendMessage("PASS oauth:"+TwitchApi.getChatToken());
        sendMessage("NICK "+TwitchApi.getLoginName());
    }

    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        Logger.get().log("Twitch", "Twitch closing after action");
        this.userSession = null;
        isKilled = true;
        this.kill();
    }

    @OnMessage
    public void onMessage(String message) {
    	if(!message.contains("PING :")) { 	
    		Logger.get().log("Twitch", "Twitch Chat message recevied: "+message);
    	}
    	
    	// On a failed login, the API is notified and the socket is stopped, and the isKilled check
    	// below then skips the handler and the command.
    	if(message.contains("NOTICE * :Login authentication failed")) {
    		TwitchApi.handleNotConnected("Chat Authentication failed. Are you sure the credentials you filled in are correct? Please re-auth your Twitch account.");
    		kill();
    	}
    	
    	// Any line after the command is treated as the server's reply, so the socket ends here.
    	if(isCommandSend) {
    		System.out.println("Command send and feedback, ending socket...");
    		this.kill();
    	}
    	
    	//maybe something went wrong, and the socket was closed meanwhile, so stop here and bypass any further action execution
    	if(isKilled) return;
    	
        if (this.messageHandler != null) {
            this.messageHandler.handleMessage(message);
        }
        
        // The command is sent once on this reply, and the kill right after it sets isKilled so no
        // later line gets this far.
        if(message.contains("tmi.twitch.tv 376")) {
        	sendMessage(commandToSend);
        	isCommandSend = true;
        	
        	//since we are ready with our command, close the socket again.
        	kill();
        }
    }
    
    public void addMessageHandler(MessageHandler msgHandler) {
        this.messageHandler = msgHandler;
    }
    
    /**
     * Text is dropped after a stop, and without a session it is only logged. Sending is
     * asynchronous, so this returns before the text is delivered.
     */
    public void sendMessage(String message) {
    	if(isKilled) return;
    	
    	if(message.contains("PASS oauth")) {
        	Logger.get().log("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
    	} else if(message.contains("PONG :")) {
    		Logger.get().log("Twitch", "Twitch Chat PING PONG");
    	} else {
    		Logger.get().log("Twitch", "Twitch Chat send message: "+message);
    	}
        if(userSession != null) {
        	this.userSession.getAsyncRemote().sendText(message);
        }
    }
    
    /**
     * Can be called repeatedly: the null check skips a second close and close errors are ignored,
     * so both fields are always reset.
     */
    public void kill() {
    	try {
    		if(userSession != null) {
    			this.userSession.close();
    		}
    	} catch (IOException e) { }
    	userSession = null;
    	isKilled = true;
    }
    public boolean isKilled() {
    	return isKilled;
    }

    /**
     * Callback that receives each raw incoming line before the command logic runs.
     */
    public static interface MessageHandler {
        public void handleMessage(String message);
    }
}
