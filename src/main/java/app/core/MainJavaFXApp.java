package app.core;

import app.core.connection.ServerThread;
import app.core.logging.Logger;
import app.frames.SplashScreen;
import app.os.windows.WindowsEventsCommunicationThread;
import app.utils.OSUtils;
import app.utils.Tools;

import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * The program's start: shows the splash screen, which loads everything and opens the onboarding wizard or the main
 * window. The argument -m (written by the start at boot setting) starts minimized.
 */
public class MainJavaFXApp extends Application {

	/** major.minor.bugfix.track.trackVersion, read by AppVersion.from */
	public static final String app_version = "3.0.0.0.0";
	/** increases with every release: the "what's new" screen shows once per new code; sent to the device as TPDV */
	public static final int app_version_code = 300;
	/** the oldest device apps that can work with this version (sent to the device as MIN_A and MIN_I) */
	public static final int MINIMUM_ANDROID_VERSION = 200;
	public static final int MINIMUM_IOS_VERSION = 200;

	public static final String ARGUMENT_MINIMIZED = "-m";

	/** when the main window started building (MainStage) */
	public static long timingStartGui = 0;

	private ServerThread serverThread = null;
	private WindowsEventsCommunicationThread windowsEventsThread = null;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		List<String> arguments = getParameters().getRaw();
		boolean isMinimized = arguments.contains(ARGUMENT_MINIMIZED);
		Logger.get().log("Initializing TP", "Starting version " + app_version + (isMinimized ? " minimized" : ""));

		SplashScreen splash = new SplashScreen(this, isMinimized);
		splash.show();
	}

	/**
	 * Starts the device server (which also starts the integrations) and, on Windows, the communication with the
	 * Windows helper service.
	 */
	public void initCommunicationThread() {
		if (serverThread == null) {
			try {
				serverThread = new ServerThread();
				serverThread.setDaemon(true);
				serverThread.start();
			} catch (IOException e) {
				Logger.get().logError("Initializing TP", "Could not start the device server: " + e.getMessage());
			}
		}

		if (OSUtils.isWindowsOs() && windowsEventsThread == null && serverThread != null) {
			// only a copy whose device server runs starts the helper: a second copy's end would close the first one's
			ServerThread server = serverThread;
			Thread starter = new Thread(() -> {
				while (server.isAlive() && !server.isListening()) {
					Tools.waitBlockingFor(250);
				}
				if (server.isListening()) {
					windowsEventsThread = new WindowsEventsCommunicationThread();
					windowsEventsThread.setDaemon(true);
					windowsEventsThread.start();
				}
			}, "Windows services start");
			starter.setDaemon(true);
			starter.start();
		}
	}
}
