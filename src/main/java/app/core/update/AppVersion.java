/*
 * Holds an app version of up to five dot-separated numbers (major, minor, bug fix, track id and
 * track version) plus optional message lines. from parses a string into these fields and keeps the
 * defaults 1.0.0, production track, track version 0, for parts that are missing or blank.
 * isNewerThan compares two versions field by field but only within one track, and
 * getUserFriendlyVersionString formats a version for display. A part that is not a number makes
 * Integer.parseInt throw a NumberFormatException, which from does not catch.
 */
package app.core.update;

import app.core.logging.Logger;

import java.util.ArrayList;

public class AppVersion {

	public static final int TRACK_PRODUCTION = 0;
	public static final int TRACK_BETA = 1;
	public static final int TRACK_ALPHA = 2;
	
	int major = 1;
	int minor = 0;
	int bugFix = 0;
	int trackId = 0;
	int trackVersion = 0;
	
	ArrayList<String> messageLines = new ArrayList<String>();
	
	public static AppVersion from(String version) {
		AppVersion result = new AppVersion();
		String[] currentVersionParts = version.split("\\.");
		
		// Splitting an empty string gives one empty element, so empty input is logged and returns
		// the defaults.
		if (currentVersionParts.length == 1 && currentVersionParts[0].isEmpty()) {
			Logger.get().logError("Cannot create app version object as version string is empty...");
			return result;
		}
		
		if (currentVersionParts.length > 0 && !currentVersionParts[0].isBlank()) {
			result.setMajor(Integer.parseInt(currentVersionParts[0].trim()));
		}
		
		if (currentVersionParts.length > 1 && !currentVersionParts[1].isBlank()) {
			result.setMinor(Integer.parseInt(currentVersionParts[1].trim()));
		}
		
		if (currentVersionParts.length > 2 && !currentVersionParts[2].isBlank()) {
			result.setBugFix(Integer.parseInt(currentVersionParts[2].trim()));
		}
		
		// For example, "2.4.1.1.3" gives major 2, minor 4, bug fix 1, the beta track and track
		// version 3.
		if (currentVersionParts.length > 3 && !currentVersionParts[3].isBlank()) {
			result.setTrackId(Integer.parseInt(currentVersionParts[3].trim()));
		}
		
		if (currentVersionParts.length > 4 && !currentVersionParts[4].isBlank()) {
			result.setTrackVersion(Integer.parseInt(currentVersionParts[4].trim()));
		}
		
		return result;
	}
	
	
	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getBugFix() {
		return bugFix;
	}

	public void setBugFix(int bugFix) {
		this.bugFix = bugFix;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getTrackVersion() {
		return trackVersion;
	}

	public void setTrackVersion(int trackVersion) {
		this.trackVersion = trackVersion;
	}

	public boolean isNewerThan(AppVersion compareversion) {
		
		// Versions on different tracks are never treated as newer, whatever their numbers.
		if (this.trackId != compareversion.getTrackId()) {
			Logger.get().logError("Cannot compare version from different tracks...");
			return false;
		}
		
		// Fields are compared from most to least significant; for example, 2.4.0 against 2.3.9 has
		// equal majors and minor 4 > 3, so it returns true.
		if (major > compareversion.getMajor()) return true;
		
		if (major == compareversion.getMajor()) {
			if (minor > compareversion.getMinor()) return true;
			
			if (minor == compareversion.getMinor()) {
				if (bugFix > compareversion.getBugFix()) return true;

				if (bugFix == compareversion.getBugFix()) {
					// The track version only decides the result when major, minor and bug fix are
					// all equal; a full tie returns false.
					if (trackVersion > compareversion.getTrackVersion()) return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Replaces any earlier lines by copying the given list's elements into this object's own list.
	 */
	public void setCustomMessage(ArrayList<String> infoRules) {
		messageLines.clear();
		messageLines.addAll(infoRules);
	}
	
	public String getUserFriendlyVersionString() {
		String result = major + "." + minor;
		// A zero bug fix is left out, so major 2, minor 4, bug fix 0 on beta track version 3 shows
		// as "2.4 beta-3".
		if (bugFix > 0) result += "." + bugFix;
		if (trackId == AppVersion.TRACK_ALPHA) result += " alpha-" + trackVersion;
		else if (trackId == AppVersion.TRACK_BETA) result += " beta-" + trackVersion;
		return result;
	}


	public String getNotificationFormattedCustomMessage() {
		String result = "";
		
		for (String line: messageLines) {
			// Each line, the last included, is followed by a newline.
			result += line + "\n";
		}
		
		return result;
	}


	public boolean hasCustomMessage() {
		if (messageLines != null && messageLines.size() > 0) {
			return true;
		}
		
		return false;
	}

}
