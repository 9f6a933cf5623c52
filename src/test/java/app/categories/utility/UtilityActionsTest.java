/*
 * Checks the utility actions. One test presses two buttons: the first copies a text file to the
 * system clipboard and switches a global event off, the second copies a PNG image; results are
 * read from the clipboard and from the event list, reloaded from storage. The other test runs
 * switch actions directly to cover switch on, an action with no event chosen and the toggle used
 * when no switch mode is set.
 */
package app.categories.utility;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.categories.utility.actions.*;
import app.mainscreen.views.globalevents.GlobalEventManager;
import app.mainscreen.views.globalevents.GlobalEventModel;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A file or an image to the clipboard; a global event switched off, on or toggled. */
class UtilityActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
		// Event 7 is the only event created, which the enabled check below relies on.
		GlobalEventManager.get().addAndSave(new GlobalEventModel(7, "Raid alert", null, new ArrayList<>()));
	}

	static boolean enabled() {
		// Reads the first event in the list, which is event 7 here.
		return GlobalEventManager.get().getEvents().get(0).isEnabled();
	}

	static SwitchEventOnOffAction switchEvent(int id, int how) {
		SwitchEventOnOffAction action = new SwitchEventOnOffAction();
		// kEI picks the event by id and kSw picks how to switch: 1 switches off and 2 on in these
		// tests.
		action.updateData("kEI", id);
		action.updateData("kSw", how);
		return action;
	}

	@Test
	void aPressCopiesTheFileAndTheImageAndSwitchesTheEventOff() throws Exception {
		File text = new File(data, "notes.txt");
		Files.writeString(text.toPath(), "hi");
		File png = new File(data, "pic.png");
		ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		CopyFileToClipboardAction file = new CopyFileToClipboardAction();
		file.setImagePath(text.getPath());
		CopyImageToClipboardAction image = new CopyImageToClipboardAction();
		image.setImagePath(png.getPath());
		button(0, 0, file, switchEvent(7, 1));
		button(1, 0, image);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		press(0, 0);
		await("the file on the clipboard", () -> clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor));
		// The clipboard holds a file list with the one text file.
		assertEquals(List.of(text), clipboard.getData(DataFlavor.javaFileListFlavor));
		await("the event switched off", () -> !enabled());
		// Reloading proves the switch was saved, not just held in memory.
		GlobalEventManager.get().load(); // saved with the events
		assertFalse(enabled());

		press(1, 0);
		await("the image on the clipboard", () -> clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor));
		// The width 12 matches the image written above.
		assertEquals(12, ((Image) clipboard.getData(DataFlavor.imageFlavor)).getWidth(null));
	}

	@Test
	void switchOnAndTheDefaultToggleReachTheChosenEventOnly() throws Exception {
		run(switchEvent(7, 2));
		assertEquals(true, enabled());
		// With no event chosen, event 7 stays on.
		run(new SwitchEventOnOffAction()); // no event chosen
		assertEquals(true, enabled());
		SwitchEventOnOffAction toggle = new SwitchEventOnOffAction();
		toggle.updateData("kEI", 7);
		// Without kSw the action toggles, so event 7 goes from on to off.
		run(toggle);
		assertEquals(false, enabled());
	}
}
