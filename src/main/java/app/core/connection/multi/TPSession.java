package app.core.connection.multi;

import app.core.api.Api;
import app.core.utilities.Pref;
import app.utils.Tools;

import java.io.File;

/**
 * The session with the connected device: where it is, and which page it shows.
 */
public class TPSession {

	private volatile String currentPagePath = Api.BASE_TEMPLATE_PATH;
	private volatile String freeExtraPagePath = null;
	private volatile String clientIp = null;
	private volatile String serverIp = null;
	private volatile int portToClient = 0;
	private volatile int portFromClient = 0;

	public TPSession() {
	}

	/** Starts the session on the default page of the settings (the main page when that one is gone). */
	public void initialLoadPageOnMobile() {
		String pagePath = Tools.migratePagePathV23ToV24(Pref.get().getDefaultPage());
		if (!new File(Api.getPagesDir() + pagePath).exists()) {
			pagePath = Api.BASE_TEMPLATE_PATH;
		}
		currentPagePath = pagePath;
	}

	public String getCurrentPagePath() {
		return currentPagePath;
	}

	public void setCurrentPage(String pagePath) {
		if (pagePath != null) {
			currentPagePath = pagePath;
		}
	}

	public String getFreeExtraPagePath() {
		return freeExtraPagePath;
	}

	public void setFreeExtraPagePath(String freeExtraPagePath) {
		this.freeExtraPagePath = freeExtraPagePath;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public int getPortToClient() {
		return portToClient;
	}

	public void setPortToClient(int portToClient) {
		this.portToClient = portToClient;
	}

	public void setPortFromClient(int portFromClient) {
		this.portFromClient = portFromClient;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
}
