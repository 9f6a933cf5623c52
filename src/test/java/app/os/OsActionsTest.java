/*
 * Checks that the Windows and macOS system actions run the expected system commands, read back
 * from the harness's record of them. One button with four actions must record four commands. Two
 * saved actions must be loaded back as sleep.
 */
package app.os;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.os.macos.AppleAction;
import app.os.macos.AppleTextToSpeechAction;
import app.os.windows.WinLockComputerAction;
import app.os.windows.WinShutdownAction;
import app.os.windows.WinSleepAction;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Windows lock and shutdown, the macOS functions and text to speech, run by the system's commands. */
class OsActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	@Test
	void aPressLocksShutsDownSetsTheMacVolumeAndSpeaks() throws Exception {
		AppleAction volume = new AppleAction();
		volume.setAppleSpecialCode(AppleAction.APPLE_SPECIAL_FUNCTION_VOLUME_50);
		AppleTextToSpeechAction speak = new AppleTextToSpeechAction();
		speak.setAppleSpecialCode("Say \"hi\"");
		button(0, 0, new WinLockComputerAction(), new WinShutdownAction(), volume, speak);

		press(0, 0);

		// Waits for four records, then compares them as a set, because the order of separate
		// processes is not fixed.
		await("four commands", () -> stub().size() >= 4);
		assertEquals(Set.of("rundll32.exe user32.dll,LockWorkStation", "shutdown -s -t 0",
				"osascript -e set volume without output muted output volume 50 --100%", "osascript -e say \"Say \\\"hi\\\"\""),
				new HashSet<>(stub())); // each command runs in its own process
	}

	@Test
	void aSavedWindowsSpecialActionPutsTheComputerToSleep() throws Exception {
		// Code 10 of the saved Windows special action must be read back as the sleep call.
		run(load("KEY_WINDOWS_SPECIAL", new org.json.JSONObject().put("KEY_WINDOWS_SPECIAL_CODE", 10)));

		assertEquals("doComputerSleep", awaitStub("doComputerSleep"));
	}

	@Test
	void aSavedSleepActionIsLoadedBackAsSleepAndNotAsShutdown() throws Exception {
		run(new WinSleepAction()); // saved and loaded through ActionFactory

		// The exact suspend command, not the shutdown one, shows the saved sleep action kept its
		// type on loading.
		assertEquals("rundll32.exe powrprof.dll,SetSuspendState 0,1,0", awaitStub("rundll32.exe powrprof"));
	}
}
