/*
 * Reports which OS the program runs on and, on Windows only, puts up a tray icon whose menu and
 * click post events on the PubSub bus: Open or a click posts RestoreStagesEvent, and Close posts
 * AppIsClosingMessage then CloseAppGracefullyEvent.
 */
package app.utils;

import app.core.localevents.AppIsClosingMessage;
import app.core.localevents.CloseAppGracefullyEvent;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.util.Locale;

public class OSUtils {

	/**
	 * The system property tp.os (windows or mac) overrides os.name, so that another OS can stand in for the host.
	 */
	private static String osName() {
		// Locale.ROOT keeps the prefix tests independent of the default locale; an unset os.name
		// gives an empty string, so both tests return false.
		return System.getProperty("tp.os", System.getProperty("os.name", "")).toLowerCase(Locale.ROOT);
	}

	public static boolean isWindowsOs() {
		return osName().startsWith("win");
	}

	public static boolean isMacOs() {
		return osName().startsWith("mac");
	}

	public static void addSystemTrayBehaviour() {
		if (!isWindowsOs() || !SystemTray.isSupported()) {
			return;
		}
		try {
			PopupMenu menu = new PopupMenu();
			MenuItem restore = new MenuItem("Open");
			restore.addActionListener(e -> PubSub.get().post(new RestoreStagesEvent()));
			MenuItem exit = new MenuItem("Close");
			exit.addActionListener(e -> {
				PubSub.get().post(new AppIsClosingMessage());
				// The bus delivers at once, so subscribers to the closing message run before the
				// close event is handled.
				PubSub.get().post(new CloseAppGracefullyEvent());
			});
			menu.add(restore);
			menu.add(exit);
			TrayIcon trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(OSUtils.class.getResource("/resources/androidicon.png")), "Touch Portal", menu);
			trayIcon.setImageAutoSize(true);
			trayIcon.addActionListener(e -> PubSub.get().post(new RestoreStagesEvent()));
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException | UnsupportedOperationException e) {
			// A failure is only logged; the program keeps running without a tray icon.
			Logger.get().logError("Could not add the system tray icon: " + e.getMessage());
		}
	}
}
