/*
 * Starts the whole program with a second page, finds the main window's stretch-buttons switch, and
 * edits pages as the main window does while the device shows one page or the other. The page the
 * device shows is set by its last page request, so each test asks for its page first and reads
 * pushes from an index taken after it.
 */
package app.core.connection;

import static app.core.connection.DeviceKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.views.Switch;
import app.frames.Messages;
import app.mainscreen.MainStage;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * While the page the device shows is edited in the main window, a saved button goes to the device as its
 * changes (upkg) and a page setting as the whole page (rfp); edits of a page the device does not show are not sent.
 */
class LiveUpdateTest {

	static MainStage main;
	static Switch stretch;

	@BeforeAll
	static void setUp() throws Exception {
		main = startApp();
		page("Other");
		// Polled, since the page settings may not be built yet; a failed search counts as not
		// found.
		Label label = await("the page settings", () -> {
			try {
				return find(main.getScene().getRoot(), Label.class, l -> Messages.getString("MainStage.page_settings_grow_buttons").equals(l.getText()));
			} catch (Exception e) {
				return null;
			}
		});
		// The switch is taken as the second child of the label's parent, read on the JavaFX
		// thread.
		stretch = fx(() -> (Switch) label.getParent().getChildrenUnmodifiable().get(1));
	}

	/** Saves button x,y of the main page with a new title, as the button editor saves it. */
	static void saveButton(int x, int y, String title) throws Exception {
		// Edits a copy and hands it to the main window on the JavaFX thread, as the button editor
		// does.
		TouchObject edited = PageManager.get().getPage(MAIN).getTouchObject(x, y).copy(false);
		edited.setTitle(title);
		TestHost.onFx(() -> main.setAndSaveTouchObject(x, y, edited));
	}

	static void toggleStretch() throws Exception {
		// A single primary-button click, still since its press.
		TestHost.onFx(() -> Event.fireEvent(stretch, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
				1, false, false, false, false, true, false, false, false, false, true, null)));
	}

	static List<String> since(int from, String prefix) {
		return pushes.stream().skip(from).filter(p -> p.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	void editsOfTheShownPageReachTheDeviceAtOnce() throws Exception {
		requestPage(MAIN, false);
		int from = pushes.size();
		saveButton(1, 1, "Live");
		JSONArray changes = new JSONArray(awaitPush(from, "upkg=").substring(5));
		// One title change gives exactly one entry, not the whole button.
		assertEquals(1, changes.length(), "only what changed: " + changes);
		JSONObject title = changes.getJSONObject(0);
		assertEquals("updateButtonTitle", title.getString("type"));
		assertEquals("Live", title.getString("btnTitle"));
		assertEquals(1, title.getInt("btnX"));
		assertEquals("(main)", title.getString("pageTitle"));

		// Read before the toggle so the check holds whichever state the other test left.
		boolean stretched = PageManager.get().getPage(MAIN).shouldMaximizeButtons();
		toggleStretch();
		JSONObject page = pageOf(awaitPush(from, "rfp="));
		assertEquals(!stretched, page.getBoolean("MAX"));
		// The whole page also carries the title saved just before.
		assertEquals("Live", page.getJSONArray("BUTTONS").getJSONArray(1).getJSONObject(1).getString("T"));
	}

	@Test
	void editsOfAPageTheDeviceDoesNotShowAreNotSent() throws Exception {
		requestPage(java.io.File.separator + "Other.tml", false);
		int from = pushes.size();
		saveButton(2, 1, "Quiet");
		toggleStretch();
		// The edit was saved in the program even though the device got nothing.
		assertEquals("Quiet", PageManager.get().getPage(MAIN).getTouchObject(2, 1).getTitle());
		// Awaiting this page push gives any push from the edits time to arrive before the check.
		requestPage("getCurrentPage", false);
		assertTrue(since(from, "upkg=").isEmpty() && since(from, "rfp=").isEmpty(), pushes.toString());
	}
}
