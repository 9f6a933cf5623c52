/*
 * Launches the program with an empty plugins folder and waits for its log to show the plug-in
 * search. It then builds a .tpp zip holding Imported/entry.tp and stores the zip's folder as the
 * last-used path. The first import is answered with Alert.dont_run: the dialog must list both
 * commands, the file must be unpacked, and the plug-in must stay untrusted. The second import of
 * the same file is answered with Alert.run_once: the start command must appear once in the log and
 * only one plug-in may be loaded. The plug-in must then pair and report version 1.
 */
package app.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.MainJavaFXApp;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Application;
import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/**
 * Plug-in import: a .tpp picked in the file chooser is unpacked into the plug-ins folder and, as the trust dialog is
 * answered, left alone or run once; importing it again replaces it.
 */
class PluginImportTest {

	/**
	 * The entry uses the lenient unquoted form org.json accepts, with one category and one execute
	 * action; its two cmd.exe commands are what the dialog text and the log are searched for.
	 */
	static final String ENTRY = "{sdk: 4, version: 1, name: Imported, id: test.imported,"
			+ " plugin_start_cmd: 'cmd.exe /c start imported', categories: [{id: c, name: Imported, actions: [{id: x,"
			+ " prefix: I, name: Run, type: execute, execution_cmd: 'cmd.exe /c imported-exec'}]}]}";

	@Test
	void importedPluginsRunOnlyAsTheTrustDialogIsAnswered() throws Exception {
		// logStart is the field PluginTest.stubLog cuts from, so the log checks below only see
		// what this test produced.
		PluginTest.logStart = PluginTest.stubLog().length();
		File data = TestHost.prepare();
		new File(data, "plugins").mkdirs();
		// Application.launch blocks until the program exits, so it runs on its own daemon thread,
		// which does not keep the JVM alive after the test.
		Thread app = new Thread(() -> Application.launch(MainJavaFXApp.class), "app");
		app.setDaemon(true);
		app.start();
		TestHost.waitFor("plug-ins loaded at start", () -> {
			try {
				// Until the log file exists the read throws, and that counts as not loaded yet.
				return Files.readString(new File(data, "log.txt").toPath()).contains("Searching and loading plugins");
			} catch (java.io.IOException notYet) {
				return false;
			}
		});

		File dir = Files.createTempDirectory("tpp").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "imported.tpp")))) {
			zip.putNextEntry(new ZipEntry("Imported/"));
			zip.putNextEntry(new ZipEntry("Imported/entry.tp"));
			zip.write(ENTRY.getBytes(StandardCharsets.UTF_8));
		}
		// The file chooser opened by importPlugin is answered with the selected file, imported.tpp
		// in this folder.
		Pref.get().setLastPathFile(dir.getPath());

		AtomicReference<String> name = importPlugin();
		String question = TestHost.answerDialog(Messages.getString("Alert.dont_run"));
		assertTrue(question.contains("cmd.exe /c start imported") && question.contains("Command: cmd.exe /c imported-exec"), question);
		TestHost.waitFor("import result", () -> name.get() != null);
		assertEquals("Imported", name.get());
		assertTrue(new File(data, "plugins/Imported/entry.tp").isFile());
		assertFalse(Pref.get().isPluginTrusted("test.imported"));

		Pref.get().trustPlugin("test.imported2"); // another plug-in, trusted: replacing this one leaves it trusted
		importPlugin();
		TestHost.answerDialog(Messages.getString("Alert.run_once"));
		TestHost.waitFor("started", () -> PluginTest.stubLog().contains("cmd.exe /c start imported"));
		// split with limit -1 keeps trailing empty parts, so parts minus one counts the matches: a
		// log with one start splits into 2 parts, giving 1, which shows the dont_run answer
		// started nothing.
		assertEquals(1, PluginTest.stubLog().split("cmd.exe /c start imported", -1).length - 1, "started once: not when not to run");
		assertEquals(1, Sdk.get().getPlugins().size());
		assertFalse(Pref.get().isPluginTrusted("test.imported"));
		assertTrue(Pref.get().isPluginTrusted("test.imported2"));
		PluginTest.Conn conn = new PluginTest.Conn();
		conn.send("{type: pair, id: test.imported}");
		assertEquals(1, conn.next("info").getInt("pluginVersion"));
	}

	/**
	 * Returns at once with a reference that stays null until the import on the FX thread finishes,
	 * so callers answer the dialog and then poll it.
	 */
	static AtomicReference<String> importPlugin() throws Exception {
		AtomicReference<String> name = new AtomicReference<>();
		TestHost.waitFor("JavaFX started", () -> {
			try {
				// Platform.runLater throws IllegalStateException while the JavaFX toolkit is not
				// up, so the post is retried until it is accepted.
				Platform.runLater(() -> name.set(Tools.triggerImportPlugin(null)));
				return true;
			} catch (IllegalStateException notYet) {
				return false;
			}
		});
		TestHost.openSelectedFileInChooser();
		return name;
	}
}
