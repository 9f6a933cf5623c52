/*
 * Drives the Pages tab's button grid with the mouse events and context-menu choices of PagesKit,
 * then checks the page as reloaded from its file rather than the live object, so every assertion
 * also proves the change was saved. grid prepares a page whose first-row buttons each append their
 * title to a file, which makes a test-run visible through the file's contents. startProgram
 * launches the program and reports a Pro device, so it has to come before every test. Export and
 * import of a button are called by reflection on the view's private methods, skipping the file
 * windows.
 */
package app.mainscreen.views.pages;

import static app.mainscreen.views.pages.PagesKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.fileio.actions.AppendToFileAction;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.views.BaseControlView;
import app.frames.FxKit;
import app.frames.Messages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The button grid of the Pages tab: a button is dragged to another place, copied and pasted, selected
 * with others and deleted, and test-run with Alt (the device reports the Pro upgrade).
 */
class PageButtonFieldViewTest {

	@BeforeAll
	static void startProgram() throws Exception {
		start();
		devicePro(true);
	}

	/** A page with buttons of these titles in its first row, each appending its title to the file. */
	static String grid(String path, File out, String... titles) throws Exception {
		// Emptying the file first means a later read holds only what this page's runs appended,
		// e.g. exactly "B" after one run of B.
		Files.writeString(out.toPath(), "");
		page(path);
		TemplatePage page = PageManager.get().getPage(p(path));
		for (int x = 0; x < titles.length; x++) {
			// The buttons belong to the page object PageManager holds, so page.save() writes them
			// and open() then shows them in the editor.
			TouchObject button = page.getTouchObject(x, 0);
			button.setTitle(titles[x]);
			button.setBackgroundTransparency(false);
			AppendToFileAction append = new AppendToFileAction();
			append.setFilePath(out.getAbsolutePath());
			append.setTextValue(titles[x]);
			button.addAction(append);
		}
		page.save();
		open(path);
		return path;
	}

	static String title(String page, int x, int y) {
		// Reads the file anew on each call, so a title shows up only once the view has saved it;
		// the tests read an empty title as a cell with no button.
		return saved(page).getTouchObject(x, y).getTitle();
	}

	static void rightClick(int x, int y, String item) throws Exception {
		click(cell(x, y), MouseButton.SECONDARY, false, false);
		menu(item);
	}

	@Test
	void buttonsAreMovedCopiedSelectedDeletedAndTestRun() throws Exception {
		File out = new File(data, "run.txt");
		String page = grid("/Stream/Grid.tml", out, "A", "B");

		// Moving A from (0,0) to (2,0) must both put it at column 2 and leave column 0 with an
		// empty title.
		drag(cell(0, 0), cell(2, 0));
		await("A moved", () -> "A".equals(title(page, 2, 0)) && title(page, 0, 0).isEmpty());

		rightClick(2, 0, Messages.getString("Button.copy_button"));
		rightClick(3, 0, Messages.getString("Button.paste_button"));
		await("A pasted", () -> "A".equals(title(page, 3, 0)));
		// A paste must make a new button with its own id, not a second entry holding the copied
		// one's id.
		assertNotEquals(saved(page).getTouchObject(2, 0).getId(), saved(page).getTouchObject(3, 0).getId());

		// Ctrl-clicks build a selection of two, which is why the menu item's text carries the
		// count 2.
		click(cell(2, 0), MouseButton.PRIMARY, true, false);
		click(cell(3, 0), MouseButton.PRIMARY, true, false);
		rightClick(0, 1, "Delete 2 selected buttons");
		FxKit.answer(Messages.getString("Alert.yes"));
		// B at (1,0) outliving the delete shows that only the selected buttons were removed.
		await("both deleted", () -> title(page, 2, 0).isEmpty() && title(page, 3, 0).isEmpty() && "B".equals(title(page, 1, 0)));

		// With the Pro upgrade reported, the Alt-click runs B's action, so the file reads exactly
		// "B".
		click(cell(1, 0), MouseButton.PRIMARY, false, true);
		await("B test-run", () -> read(out).equals("B"));
	}

	@Test
	void pastedStylesAndActionsDroppedIconsAndDeletionsAreSaved() throws Exception {
		String page = grid("/Style.tml", new File(data, "style.txt"), "A", "B", "C", "D");
		TemplatePage live = PageManager.get().getPage(p(page));
		// The colour is set on the live page and saved, and the page is reopened so the grid shows
		// it before its style is copied.
		live.getTouchObject(1, 0).setBackgroundColor(new java.awt.Color(0x123456));
		live.save();
		open(page);

		rightClick(1, 0, Messages.getString("Button.copy_style"));
		rightClick(0, 1, Messages.getString("Button.paste_style"));
		// Only the low 24 bits are compared, so the alpha byte of the AWT colour is ignored; the
		// empty title at (0,1) shows the style was pasted without the title.
		await("the style pasted", () -> (saved(page).getTouchObject(0, 1).getBackgroundColor().getRGB() & 0xffffff) == 0x123456);
		assertEquals("", title(page, 0, 1));

		rightClick(0, 0, Messages.getString("Button.copy_actions_events"));
		rightClick(2, 0, Messages.getString("Button.paste_actions_events"));
		// C already has its own append action from grid, so a count of 2 means A's action was
		// added after it, at index 1.
		await("the actions pasted", () -> saved(page).getTouchObject(2, 0).getActions().size() == 2);
		assertEquals("A", ((AppendToFileAction) saved(page).getTouchObject(2, 0).getActions().get(1)).getTextValue());

		File png = new File(data, "drop.png");
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB), "png", png);
		// The listener is a private field of BaseControlView, so it is read by reflection from the
		// control at (3,0).
		Field listener = BaseControlView.class.getDeclaredField("listener");
		listener.setAccessible(true);
		BaseControlView.DropListener drop = (BaseControlView.DropListener) listener.get(cell(3, 0));
		Platform.runLater(() -> drop.onFileDrop(png.getAbsolutePath())); // as the button's drop handler does
		// The dialog the drop opens is answered yes before the image name can appear in the saved
		// page.
		FxKit.answer(Messages.getString("Alert.yes"));
		await("the dropped icon", () -> !saved(page).getTouchObject(3, 0).getImageName().isEmpty());
		// The saved image path must name a file that exists, not just carry a name.
		assertTrue(new File(saved(page).getTouchObject(3, 0).getImagePath()).isFile());

		rightClick(1, 0, Messages.getString("Button.delete_button"));
		FxKit.answer(Messages.getString("Alert.yes"));
		// A deleted button stays in the saved page as an undefined touch object rather than
		// vanishing.
		await("B deleted", () -> saved(page).getTouchObject(1, 0).isUndefined());
	}

	@Test
	void aButtonIsExportedToATpbFileAndImportedElsewhere() throws Exception {
		String page = grid("/Share.tml", new File(data, "share.txt"), "A");
		File tpb = new File(data, "a.tpb");
		// Both private methods take the file and the grid cell, the values the file windows would
		// otherwise supply.
		Method export = PageButtonFieldView.class.getDeclaredMethod("exportButton", File.class, int.class, int.class);
		Method in = PageButtonFieldView.class.getDeclaredMethod("importButton", File.class, int.class, int.class);
		export.setAccessible(true);
		in.setAccessible(true);
		PageButtonFieldView field = field();
		// the files chosen in the file windows
		Platform.runLater(() -> invoke(export, field, tpb, 0, 0));
		// The dialog that export opens is answered no; the import below still finds the button in
		// the written file.
		FxKit.answer(Messages.getString("Alert.no"));
		// run blocks until the import has finished on the FX thread before the saved page is
		// polled.
		run(() -> invoke(in, field, tpb, 3, 1));
		await("the imported button", () -> "A".equals(title(page, 3, 1)));
		// The imported button brings the one append action A had.
		assertEquals(1, saved(page).getTouchObject(3, 1).getActions().size());

		File notAButton = new File(data, "note.tpb");
		Files.writeString(notAButton.toPath(), "hello");
		// A file that is not an exported button must be refused with the message asking for a tpb
		// file, and cell (2,1) must stay undefined.
		Platform.runLater(() -> invoke(in, field, notAButton, 2, 1));
		assertTrue(FxKit.answer(Messages.getString("General_OK"))
				.contains(Messages.getString("TouchObjectFrame.Message_selected_file_can_not_be_imported_use_tpb_file")));
		assertTrue(saved(page).getTouchObject(2, 1).isUndefined());
	}

	static void invoke(Method method, Object on, Object... args) {
		try {
			// Reflective failures become unchecked, so the call fits in a Runnable lambda.
			method.invoke(on, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static String read(File file) {
		try {
			// A missing or unreadable file reads as "", so await keeps polling instead of failing.
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}
}
