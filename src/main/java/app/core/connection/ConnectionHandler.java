package app.core.connection;

import app.core.logging.Logger;
import app.core.objects.TemplatePage;

/**
 * The transport that pushes pages, images, messages and connector values to the connected device
 * (Wi-Fi or USB). StateStore keeps the one in use.
 */
public abstract class ConnectionHandler {

	public ConnectionHandler() {
	}

	/** Sends a full page ("ufp=") to the device. */
	public abstract void updatePageOnDevice(String page, TemplatePage templatePage, boolean isHardReset);

	/** Sends a page to be refreshed ("rfp=") on the device. */
	public abstract void refreshPageOnDevice(String msgJson, TemplatePage templatePage, boolean isHardReset);

	public abstract void sendImage(String json);

	public abstract void sendMessage(String json);

	public abstract void sendConnectorValueUpdate(String id, double value);

	/** Stops this transport; subclasses stop their own threads first. */
	public void kill() {
		Logger.get().log("Connection", getClass().getSimpleName() + " stopped");
	}
}
