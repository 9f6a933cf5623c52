/*
 * Checks in the background for a newer app version. It builds the local version, sets its track
 * from the "beta" setting, downloads the version file for that track, and reads the first line as
 * the full version, the second as a what's-new URL and the rest as message text. If the remote
 * version is newer on the same track, it records the display string in AppUpdater and posts a
 * pinned, unread notification with an update action and, when a URL was given, a change-log
 * action. An IOException is logged and ends the check with no notification.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.frames.Messages;
import app.utils.SettingsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class AppUpdateCheckThread extends Thread {

	@Override
	public void run() {
		AppVersion currentVersion = AppVersion.from(MainJavaFXApp.app_version);
		String betaString = SettingsUtil.getInstance().getSetting("beta", "false");
		// "true" selects the beta track and "alpha" the alpha track; any other value keeps the
		// track parsed from the local version string.
		if (betaString.equalsIgnoreCase("true")) {
			currentVersion.setTrackId(AppVersion.TRACK_BETA);
		} else if (betaString.equalsIgnoreCase("alpha")) {
			currentVersion.setTrackId(AppVersion.TRACK_ALPHA);
		}
		
		AppVersion remoteVersion = null;
		
		String fullversion = "1.0.0.0.0";
		String whatsNewUrl = "";
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(getTrackUrl(currentVersion.getTrackId()).openStream()));

			fullversion = in.readLine();
			whatsNewUrl = in.readLine();
			remoteVersion = AppVersion.from(fullversion);

			
			ArrayList<String> infoRules = new ArrayList<String>();
			// Every further line that is ready to read is kept as a line of the custom message.
			while (in.ready()) {
				infoRules.add(in.readLine());
			}
			remoteVersion.setCustomMessage(infoRules);
		} catch (IOException e) {
			Logger.get().logError("Touch Portal Updater", "Could not retrieve remote version. Could not check for new update of Touch Portal...");
		}
		
		// isNewerThan returns false when the tracks differ, so a remote file whose fourth part
		// names another track never raises a notification.
		if (remoteVersion != null && remoteVersion.isNewerThan(currentVersion)) {
			AppUpdater.get().setRemoveVersion(remoteVersion.getUserFriendlyVersionString());
			createNewVersionNotification(remoteVersion, whatsNewUrl);
		}	
	}

	private void createNewVersionNotification(AppVersion remoteVersion, String whatsNewUrl) {
		Date today = new Date();
		Notification n = new Notification();
		// The version string in the id gives each remote version its own notification id.
		n.setId("NEW_UPDATE_AVAILABLE_" + remoteVersion.getUserFriendlyVersionString());
		n.setTitle(Messages.getString("Updater.msg_title_update_available") + " (" + remoteVersion.getUserFriendlyVersionString() +  ")");
		if (remoteVersion.hasCustomMessage())
			n.setMessage(remoteVersion.getNotificationFormattedCustomMessage());
		else 
			n.setMessage(Messages.getString("Updater.msg_body_update_available_generic"));
		n.setDateCreated(today);
		n.setDateLastUpdated(today);
		n.setImportanceLevel(0);
		n.setRead(false);
		n.setPinnedToTop(true);
		n.setOriginId("TP");
		NotificationAction action = new NotificationAction.Builder()
				.id("1")
				.name(Messages.getString("General.update"))
				.type(NotificationAction.TYPE_UPDATE_TOUCH_PORTAL_MAIN)
				.build();
		n.addCustomAction(action);
		
		
		// The change-log action is added only when the second line of the file held a URL.
		if (!whatsNewUrl.isBlank()) {
			NotificationAction actionWhatsNew = new NotificationAction.Builder()
					.id("2")
					.name(Messages.getString("Updater.change_log"))
					.type(NotificationAction.TYPE_UPDATE_TOUCH_PORTAL_CHANGLOG)
					.url(whatsNewUrl)
					.markAsRead(false)
					.build();
			n.addCustomAction(actionWhatsNew);
		}
		
		NotificationManager.get().addNotification(n);
	}

	private URL getTrackUrl(int trackId) {
		URL result = null;
		// The production file is the default; only the beta and alpha tracks switch to their own
		// files, so any other track id uses production.
		String url = "https://www.updates.example/win_updatev3.ver";
		switch (trackId) {
			case AppVersion.TRACK_BETA: url = "https://www.updates.example/win_update_betav3.ver"; break;
			case AppVersion.TRACK_ALPHA: url = "https://www.updates.example/win_update_alphav3.ver"; break;
		}
		
		try {
			result = new URL(url);
		} catch (MalformedURLException e) {
			
		}
		// Returns null when the URL string cannot be parsed.
		return result;
	}

}
