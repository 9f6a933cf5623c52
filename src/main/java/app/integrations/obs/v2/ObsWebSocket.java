/*
 * Wraps a javax.websocket client session to an OBS endpoint and forwards its events to a Listener.
 * The constructor connects at once: failures mark the socket killed and report an error code to
 * the listener, while a successful open stores the session and calls onConnected. The isKilled
 * flag, set by close, kill or a failed connect, drops incoming messages and outgoing sends.
 */
package app.integrations.obs.v2;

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
public class ObsWebSocket {

  /**
   * Codes passed to Listener.onConnectionError that separate deployment failures from any other
   * connection exception.
   */
  public static final int ERROR_CODE_DEPLOYMENT_EXCEPTION = 90001;
  public static final int ERROR_CODE_GENERAL_EXCEPTION = 90002;

  Session userSession = null;
  boolean isKilled = false;
  private Listener listener;

  /**
   * connectToServer runs inside the constructor, so the listener's failure callback can fire
   * before the object is returned to the caller.
   */
  public ObsWebSocket(URI endpointURI, Listener listener) {
    this.listener = listener;
    try {
      WebSocketContainer container = ContainerProvider.getWebSocketContainer();
      container.connectToServer(this, endpointURI);
    } catch (DeploymentException e) {
      isKilled = true;
      this.listener.onConnectionError(ERROR_CODE_DEPLOYMENT_EXCEPTION, e.getMessage());
    } catch (Exception e) {
      isKilled = true;
      Logger.get().logError("OBS", "Connecting WebSocket failed (General): " + e.getMessage());
      this.listener.onConnectionError(ERROR_CODE_GENERAL_EXCEPTION, e.getMessage());
    }
  }

  @OnOpen
  public void onOpen(Session userSession) {
    this.userSession = userSession;
    isKilled = false;

    if (this.listener != null) {
      this.listener.onConnected();
    }
  }

  @OnClose
  public void onClose(Session userSession, CloseReason reason) {
    this.userSession = null;
    isKilled = true;
  }

  @OnMessage
  public void onMessage(String message) {
    if (isKilled) {
      return;
    }
    if (this.listener != null) {
      this.listener.onMessage(message);
    }
  }

  public void sendMessage(String message) {
    if (isKilled) {
      return;
    }
    // A missing session, either not yet opened or already closed, is reported through
    // onSendFailed; the send itself is asynchronous and its outcome is not checked.
    if (this.userSession != null) {
      this.userSession.getAsyncRemote().sendText(message);
    } else {
      this.listener.onSendFailed();
    }
  }

  public void kill() {
    try {
      if (this.userSession != null) {
        this.userSession.close();
      }
    } catch (IOException e) {
      // the session is dropped below either way
    }

    this.userSession = null;
    isKilled = true;
  }

  public boolean isKilled() {
    return isKilled;
  }

  public interface Listener {
    void onConnectionError(int errorCode, String errorMessage);

    void onMessage(String message);

    void onSendFailed();

    void onConnected();
  }
}
