package app.integrations.youtube.live;

import app.core.logging.Logger;

/**
 * YouTube Live integration. Only its sign-in entry point exists; nothing starts it yet.
 */
public class YouTubeLive {

	private static YouTubeLive instance;

	private YouTubeLive() {
	}

	public static synchronized YouTubeLive get() {
		if (instance == null) {
			instance = new YouTubeLive();
		}
		return instance;
	}

	/**
	 * Starts the sign-in to YouTube Live. There is no YouTube Live account support, so it only logs that.
	 */
	public void doAuth() {
		Logger.get().log("YouTube Live", "YouTube Live sign-in is not available.");
	}
}
