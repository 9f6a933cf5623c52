package app.core.update;

import static org.junit.jupiter.api.Assertions.*;

import app.TestHost;
import app.core.MainJavaFXApp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rule of the update check (AppUpdateCheckThread): a remote version is offered only when it is newer on the
 * same track, compared by major, minor, bug fix, then the track's own version; and how it is named to the user.
 */
class AppVersionTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestHost.prepare();
	}

	private static boolean newer(String remote, String current) {
		return AppVersion.from(remote).isNewerThan(AppVersion.from(current));
	}

	@Test
	void newerOnlyOnTheSameTrackPartByPart() {
		// Parts are major, minor, bug fix, track, track version. Track 0 is production, 1 beta, 2
		// alpha, e.g. "3.0.0.1.3" is newer than "3.0.0.1.2".
		assertTrue(newer("4.0.0.0.0", "3.9.9.0.9"));
		assertTrue(newer("3.1.0.0.0", "3.0.9.0.9"));
		assertTrue(newer("3.0.1.0.0", "3.0.0.0.9"));
		assertTrue(newer("3.0.0.1.3", "3.0.0.1.2"));
		assertFalse(newer("3.0.0.0.0", "3.0.0.0.0"));
		assertFalse(newer("2.9.9.0.0", "3.0.0.0.0"));
		assertFalse(newer("3.0.0.0.9", "3.1.0.0.0"));
		// Track 1 against track 0 is never newer, even with a higher major (4 against 3).
		assertFalse(newer("4.0.0.1.0", "3.0.0.0.0"), "a beta is not offered to the production track");
		// Holds only while app_version stays below 3.1; its friendly name is "3.0".
		assertTrue(newer("3.1", MainJavaFXApp.app_version), "missing parts count as 0");
	}

	@Test
	void userFriendlyName() {
		assertEquals("3.0", AppVersion.from(MainJavaFXApp.app_version).getUserFriendlyVersionString());
		// A zero bug-fix part is dropped from the name: "3.2.0.2.7" becomes "3.2 alpha-7".
		assertEquals("3.2.1 beta-4", AppVersion.from("3.2.1.1.4").getUserFriendlyVersionString());
		assertEquals("3.2 alpha-7", AppVersion.from("3.2.0.2.7").getUserFriendlyVersionString());
	}
}
