/*
 * Drives the shared Logger through its level, section and plug-in switches and then reads log.txt
 * back from disk to see which lines were written. The tests share one log file, so each checks
 * only for its own unique message texts. The first test puts the section back to "All" at its end
 * so that later logging is not filtered by it.
 */
package app.core.logging;

import static org.junit.jupiter.api.Assertions.*;

import app.TestHost;
import app.core.utilities.Pref;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Log rules: the log level and the chosen section decide what reaches log.txt; plug-in output only when chosen.
 */
class LoggerTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestHost.prepare();
	}

	/**
	 * Reads the whole file each time, so every check sees all the lines written so far.
	 */
	private static String log() throws Exception {
		return Files.readString(Logger.LOG_PATH);
	}

	@Test
	void levelAndSectionChooseWhatIsWritten() throws Exception {
		Logger log = Logger.get();
		// With errors only, error-1 is kept and note-1 is dropped; with non-errors only it is the
		// other way round for note-2 and error-2.
		log.setLogLevel(Logger.LOG_LEVEL_ERROR_ONLY);
		log.log(Logger.TAG_OBS, "note-1");
		log.logError(Logger.TAG_OBS, "error-1");
		log.setLogLevel(Logger.LOG_LEVEL_NON_ERROR_ONLY);
		log.log(Logger.TAG_OBS, "note-2");
		log.logError(Logger.TAG_OBS, "error-2");

		log.setLogLevel(Logger.LOG_LEVEL_ALL);
		// Choosing the Twitch section drops both OBS lines (note-3, error-3) at the full level.
		log.setLogTag(Logger.TAG_TWITCH);
		log.log(Logger.TAG_OBS, "note-3");
		log.logError(Logger.TAG_OBS, "error-3");
		log.log(Logger.TAG_TWITCH, "note-4");
		log.log(Logger.TAG_ACTIONS, "note-5"); // a default section is always written
		// A line with no section is kept and written without a section in brackets.
		log.log("note-6");
		log.setLogTag("All");

		String text = log();
		assertTrue(text.contains("[ERROR] (OBS) error-1"), text);
		assertTrue(text.contains("[LOG] (OBS) note-2"), text);
		assertTrue(text.contains("[LOG] (Twitch) note-4"), text);
		assertTrue(text.contains("[LOG] (Actions) note-5"), text);
		assertTrue(text.contains("[LOG] note-6"), text);
		for (String dropped : new String[] { "note-1", "error-2", "note-3", "error-3" }) {
			assertFalse(text.contains(dropped), dropped);
		}
	}

	@Test
	void pluginOutputOnlyWhenChosenAndCut() throws Exception {
		Logger log = Logger.get();
		// Turning plug-in logging off also stores false in the preferences, as the next assertion
		// checks.
		log.changePluginLogging(false);
		log.log(Logger.TAG_PLUGIN_INSTANCE, "plugin-off");
		assertFalse(log().contains("plugin-off"));
		assertFalse(Pref.get().getLogPluginOutput());

		log.changePluginLogging(true);
		assertTrue(Pref.get().getLogPluginOutput());
		// The message is 409 characters long, and the part of the written line from "(Plugin
		// Instance)" on is checked to be 256 characters, so it is cut.
		log.log(Logger.TAG_PLUGIN_INSTANCE, "plugin-on" + "x".repeat(400));
		List<String> lines = Files.readAllLines(Logger.LOG_PATH);
		String line = lines.stream().filter(l -> l.contains("plugin-on")).findFirst().orElseThrow();
		assertEquals(256, line.substring(line.indexOf("(Plugin Instance)")).length());
	}
}
