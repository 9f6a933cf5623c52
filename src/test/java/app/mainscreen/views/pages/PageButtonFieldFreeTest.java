/*
 * Marks the device as lacking the Pro upgrade and builds a page through
 * PageButtonFieldViewTest.grid whose button appends "B" to a file. The test then Alt-clicks the
 * button, closes the upgrade warning that the click must open, and expects the file to still be
 * empty.
 */
package app.mainscreen.views.pages;

import static app.mainscreen.views.pages.PagesKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.frames.FxKit;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Free version: a test-run (Alt-click) is stopped by the Pro upgrade warning and runs nothing. */
class PageButtonFieldFreeTest {

	@Test
	void testRunNeedsThePro() throws Exception {
		start();
		devicePro(false);
		File out = new File(data, "free.txt");
		PageButtonFieldViewTest.grid("/Free.tml", out, "B");

		click(cell(0, 0), MouseButton.PRIMARY, false, true);
		Window warning = await("the upgrade warning", () -> fx(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w instanceof Stage s && "Upgrade Warning".equals(s.getTitle())).findFirst().orElse(null)));
		FxKit.press(FxKit.root(warning), "Ok");
		run(() -> {
		}); // the click handler has ended
		// A run could finish after the handler returns, so the test waits one second before
		// reading the file; otherwise an append arriving late could be missed.
		Thread.sleep(1000);
		assertEquals("", Files.readString(out.toPath()));
	}
}
