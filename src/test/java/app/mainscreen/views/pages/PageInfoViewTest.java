/*
 * Sets the controls of the page settings panel as a user does, then checks the page reloaded from
 * its file. Auto navigation is tested by passing PageManager.tryAutoChangePage the JSON the helper
 * sends and reading the session's current page path. The helpers find controls by type inside the
 * info panel: a combo box by one of its items, the name field as the first text field outside a
 * ValueSpinner, and a spinner's plus button as its child at index 2. Before a switch is tested,
 * sendToMobile puts the device on a known page, so that each navigation step starts from that
 * page.
 */
package app.mainscreen.views.pages;

import static app.mainscreen.views.pages.PagesKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.FxKit;
import app.frames.Messages;
import app.utils.StateStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The page settings at the side of the Pages tab (grid, margins, stretched buttons, background colour and
 * image, graphics upgrade, auto navigation) are saved with the page; the auto navigation switches the device's page
 * when the Windows helper reports the active program.
 */
class PageInfoViewTest {

	@BeforeAll
	static void startProgram() throws Exception {
		start();
		devicePro(true); // no Pro and upgrade warnings, no free page limit
	}

	static <T> List<T> all(Class<T> type) {
		// Runs on the FX thread because it walks the live scene graph.
		return fx(() -> FxKit.nodes(info()).stream().filter(type::isInstance).map(type::cast).toList());
	}

	@SuppressWarnings("unchecked")
	static ComboBox<String> combo(String item) {
		// The raw ComboBox class forces the unchecked cast; the first box listing the item is
		// taken, and get() throws if no box lists it.
		return all(ComboBox.class).stream().filter(c -> c.getItems().contains(item)).findFirst().get();
	}

	static void plus(ValueSpinner spinner) {
		// Each call fires that button once; the first test expects one press each to give 5
		// columns, 3 rows and margin 1.
		run(() -> ((Button) spinner.getChildrenUnmodifiable().get(2)).fire());
	}

	/** Chooses the page's auto navigation and types its names as a user does. */
	static void navigation(String page, String type, String names) throws Exception {
		open(page);
		// The combo box is found through its "none" item, which stays in its list, and then
		// switched to the wanted type.
		run(() -> combo(Messages.getString("MainStage.page_navigation_none")).getSelectionModel().select(Messages.getString(type)));
		// Skipping the spinners' own text fields leaves the name field as the first match.
		TextField field = all(TextField.class).stream().filter(f -> !(f.getParent() instanceof ValueSpinner)).findFirst().get();
		for (char c : names.toCharArray()) {
			run(() -> field.appendText("" + c));
		}
	}

	/** The Windows helper reports the active program and its window title. */
	static String active(String process, String title) {
		PageManager.get().tryAutoChangePage(new JSONObject().put("process", process).put("title", title).toString());
		// The session's current page path shows where tryAutoChangePage sent the device.
		return StateStore.getInstance().getSession().getCurrentPagePath();
	}

	@Test
	void pageSettingsAreSavedAndTheAutoNavigationFollowsTheActiveProgram() throws Exception {
		open(page("/Desk.tml"));
		List<ValueSpinner> spinners = all(ValueSpinner.class);
		plus(spinners.get(0));
		plus(spinners.get(1));
		plus(spinners.get(2));
		// The switch just after the grow-buttons label is clicked; the saved page shows it through
		// shouldMaximizeButtons.
		click(FxKit.after(info(), Messages.getString("MainStage.page_settings_grow_buttons"), 0, Switch.class), MouseButton.PRIMARY, false, false);
		ColorPicker colour = all(ColorPicker.class).get(0);
		run(() -> {
			colour.setValue(Color.web("#336699")); // picked from its palette
			colour.fireEvent(new ActionEvent());
		});
		File png = new File(data, "wall.png");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		run(() -> info().setBackgroundImage(png.getAbsolutePath())); // the image chosen in the file window
		// The chosen image is copied into the icons folder under the page's background name, and
		// that file has to exist.
		File background = new File(Api.getIconsDir(), saved("/Desk.tml").getBackgroundName());
		assertTrue(background.isFile());
		// Removing the background has to clear the name and delete that copied file, as the
		// assertions below check.
		FxKit.press(info(), Messages.getString("Button.Remove_Background"));
		run(() -> combo("Edges Graphics Upgrade").getSelectionModel().select("Edges Graphics Upgrade"));
		navigation("/Desk.tml", "MainStage.page_navigation_by_filename", "notepad");

		// The polling waits for the grow setting and the typed name together, so the other fields
		// are read from a file that holds every setting.
		TemplatePage desk = await("the saved settings", () -> {
			TemplatePage page = saved("/Desk.tml");
			return page.shouldMaximizeButtons() && "notepad".equals(page.getActivationToken()) ? page : null;
		});
		assertEquals(5, desk.getColumns());
		assertEquals(3, desk.getRows());
		assertEquals(1, desk.getFieldMargin());
		assertEquals(0x336699, desk.getBackgroundColor().getRGB() & 0xffffff);
		assertEquals("", desk.getBackgroundName());
		assertFalse(background.exists());
		assertEquals(101, desk.getGraphicsUpgradeId());
		assertEquals(TemplatePage.ACTIVATION_TYPE_FILENAME, desk.getActivationType());
		// The main page goes to the device first, so a move to Desk is a real change.
		PageManager.get().getPage(MAIN).sendToMobile(false); // the device shows the main page
		// The helper reports the full program path; the filename rule still has to match "notepad"
		// in it.
		assertEquals(p("/Desk.tml"), active("C:\\Windows\\notepad.exe", "Untitled - Notepad"));
	}

	@Test
	void theWindowTitleComesFirstThenTheDefaultPageAndABlockingPageStays() throws Exception {
		navigation(page("/Browser.tml"), "MainStage.page_navigation_by_window_title", "YouTube");
		navigation(page("/Home.tml"), "MainStage.page_navigation_default_to_go_to", "");
		// Browser follows a window title containing YouTube, and Home is the default page for a
		// program that no rule matches.
		assertEquals(p("/Browser.tml"), active("chrome.exe", "Cats - YouTube"));
		// Explorer matches no rule, so Home is taken; the next call shows that chrome then
		// switches back by title.
		assertEquals(p("/Home.tml"), active("explorer.exe", "Files"));
		assertEquals(p("/Browser.tml"), active("chrome.exe", "Dogs - YouTube"));

		navigation("/Home.tml", "MainStage.page_navigation_none", ""); // Home is no default page any more
		// With no default page left, a program that no rule matches leaves the device on Browser.
		assertEquals(p("/Browser.tml"), active("winword.exe", "Letter"));

		open(page("/Locked.tml"));
		// Once the block switch is saved and Locked is on the device, even a matching YouTube
		// title must leave it there.
		click(FxKit.after(info(), Messages.getString("MainStage.page_navigation_block_auto_navigation_when_on_this_page"), 0, Switch.class), MouseButton.PRIMARY, false, false);
		await("the blocking page saved", () -> saved("/Locked.tml").isShouldBlockPageNavigation());
		PageManager.get().getPage(p("/Locked.tml")).sendToMobile(false); // a go-to-page button
		assertEquals(p("/Locked.tml"), active("chrome.exe", "Birds - YouTube"));
	}

	@Test
	void aNameAfterASemicolonAndASpaceIsFollowedAlsoAfterAReload() throws Exception {
		// Two names are separated by a semicolon and a space, and the second one must match as
		// well.
		navigation(page("/Office.tml"), "MainStage.page_navigation_by_filename", "onenote; excel");
		await("the setting saved", () -> "onenote; excel".equals(saved("/Office.tml").getActivationToken()));
		PageManager.get().getPage(MAIN).sendToMobile(false);
		assertEquals(p("/Office.tml"), active("C:\\Office\\excel.exe", "Book1 - Excel"));
		// After a reload, another program and a reset to the main page, excel still has to lead to
		// Office.
		PageManager.get().load(); // as a restart does
		active("C:\\Windows\\explorer.exe", "Files"); // another program in between
		PageManager.get().getPage(MAIN).sendToMobile(false);
		assertEquals(p("/Office.tml"), active("C:\\Office\\excel.exe", "Book1 - Excel"));
	}

	@Test
	void theEditorTheDeviceAndTheAutoNavigationKeepOnePageObjectThroughReloads() throws Exception {
		open(page("/Notes.tml"));
		// After load(), PageManager has to return this same object, so that a later save from the
		// editor keeps the typed name "Paint", as the last assertion checks.
		TemplatePage edited = PageManager.get().getPage(p("/Notes.tml")); // the page the editor holds
		navigation("/Notes.tml", "MainStage.page_navigation_by_filename", "Paint");
		await("the setting saved", () -> "Paint".equals(saved("/Notes.tml").getActivationToken()));
		PageManager.get().load(); // as adding a folder does
		assertSame(edited, PageManager.get().getPage(p("/Notes.tml")));
		edited.getTouchObject(0, 0).setTitle("Edited");
		edited.save(); // a button saved in the editor
		assertEquals("Paint", saved("/Notes.tml").getActivationToken());
	}
}
