/*
 * Writes a log line, builds LogInfoView and LogView on the FX thread, and waits for LogView's text
 * area to show log.txt. Changing LogInfoView's controls stores the level, tag and plug-in output
 * setting in Pref, after which Logger writes only errors for the chosen tag. The hidden clear
 * button rewrites log.txt as a single header line, which LogView then shows.
 */
package app.mainscreen.views.logging;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

import app.TestHost;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.frames.FxKit;
import app.frames.Messages;

import java.nio.file.Files;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

/**
 * The logs tab shows log.txt; its settings (level, section, plug-in output) are kept in Pref and change what
 * is written; its hidden button clears the log and the view shows the cleared file.
 */
class LogViewTest {

	@Test
	void showsTheLogAndItsSettingsApply() throws Exception {
		FxKit.prepare();
		// Written before the view exists, so the view has to read it from the file.
		Logger.get().log(Logger.TAG_OBS, "before the view");
		LogInfoView info = fx(LogInfoView::new);
		LogView view = fx(LogView::new);
		TextArea text = find(view, TextArea.class, t -> true);
		until("the log shown", () -> text.getText().contains("(OBS) before the view"));

		@SuppressWarnings("unchecked")
		ComboBox<Object> level = find(info, ComboBox.class, c -> c.getItems().contains(Logger.LOG_LEVEL_ERROR_ONLY));
		@SuppressWarnings("unchecked")
		ComboBox<String> tag = find(info, ComboBox.class, c -> c.getItems().contains(Logger.TAG_OBS));
		TestHost.onFx(() -> {
			level.setValue(Logger.LOG_LEVEL_ERROR_ONLY);
			tag.setValue(Logger.TAG_OBS);
		});
		fire(find(info, CheckBox.class, Messages.getString("Logs.checkbox_label_include_plugin_logs")));
		// The error-only choice is stored as level 1.
		assertEquals(1, Pref.get().getLogLevel());
		assertEquals(Logger.TAG_OBS, Pref.get().getLogTag());
		assertTrue(Pref.get().getLogPluginOutput());
		// An OBS note at error-only level and an error under another tag are both dropped; only
		// the OBS error is written.
		Logger.get().log(Logger.TAG_OBS, "dropped note");
		Logger.get().logError(Logger.TAG_TWITCH, "dropped error");
		Logger.get().logError(Logger.TAG_OBS, "kept error");
		String log = Files.readString(Logger.LOG_PATH);
		assertTrue(log.contains("kept error"));
		assertFalse(log.contains("dropped"));

		// The clear button has no text, so it is found by an empty label.
		fire(find(info, Button.class, ""));
		assertEquals("--- Manually Cleaned Log File ---", Files.readString(Logger.LOG_PATH).trim());
		until("the cleared log shown", () -> text.getText().startsWith("--- Manually Cleaned Log File ---"));
	}
}
