/*
 * Presses the page bar's buttons by index through PagesKit.bar, answers the windows and dialogs
 * they open, and checks the outcome on disk with exists and in the editor with editing. In the
 * first test each step works on the page the previous step left in the editor, so the order of
 * steps matters. The other tests cover refusals, the main page kept and names taken or containing
 * "(main)", and go-to-page actions that follow a rename and lose a deleted page.
 */
package app.mainscreen.views.pages;

import static app.mainscreen.views.pages.PagesKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.navigation.GoToPageAction;
import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.pages.stages.PageSelectorAddStage;
import app.core.pages.stages.PageSelectorMovePageStage;
import app.core.pages.stages.PageSelectorStage;
import app.core.utilities.Pref;
import app.frames.FxKit;
import app.frames.Messages;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pages are added, put in folders, moved, renamed, duplicated, made the default page, selected and deleted
 * from the page bar of the Pages tab.
 */
class PageManageViewTest {

	@BeforeAll
	static void startProgram() throws Exception {
		start();
		devicePro(true); // no Pro warning for a third page
	}

	static String message(String button) throws Exception {
		// Answers the showing dialog with the given button and returns what FxKit.answer reports,
		// which the tests search for a message.
		return FxKit.answer(Messages.getString(button));
	}

	static void manageMenu(String item) throws Exception {
		// Index 4 of the page bar opens the manage menu, from which the item is then chosen.
		bar(4);
		menu(Messages.getString(item));
	}

	static void add(String name, String button) throws Exception {
		bar(2);
		// The add window is found by its class; its text field takes the name, and the button
		// pressed decides between a page and a folder.
		Node stage = FxKit.root(FxKit.window(PageSelectorAddStage.class));
		TextField field = FxKit.find(stage, TextField.class, f -> true);
		run(() -> field.setText(name));
		FxKit.press(stage, Messages.getString(button));
	}

	/** Selects the entry of the window's pages tree that shows this text (a folder shows "name/"). */
	@SuppressWarnings("unchecked")
	static TreeView<Object> choose(Node window, String entry) throws Exception {
		TreeView<Object> tree = FxKit.find(window, TreeView.class, t -> true);
		// Searching from the tree's root finds the entry anywhere in the tree, folders included.
		run(() -> tree.getSelectionModel().select(find(tree.getRoot(), entry)));
		return tree;
	}

	static TreeItem<Object> find(TreeItem<Object> item, String text) {
		// Compares the value's toString, checks the item before its children depth-first, and
		// gives null when nothing below it shows the text.
		return item.getValue().toString().equals(text) ? item
				: item.getChildren().stream().map(c -> find(c, text)).filter(c -> c != null).findFirst().orElse(null);
	}

	static void rename(String name) throws Exception {
		manageMenu("MainFrame.MenuItem_rename_page");
		// Renaming first asks a question answered yes, and only then does the name input appear.
		message("Alert.yes");
		input(name);
	}

	@Test
	void addMoveRenameDuplicateSetDefaultSelectAndDeletePages() throws Exception {
		add("Alpha", "PageSelector.btn_add_page");
		// A newly added page becomes the page in the editor.
		await("the new page in the editor", () -> exists("/Alpha.tml") && editing("/Alpha.tml"));
		add("Games", "PageSelector.btn_add_folder");
		await("the new folder", () -> new File(Api.getPagesDir(), "Games").isDirectory());

		manageMenu("MainFrame.MenuItem_move_page");
		Node move = FxKit.root(FxKit.window(PageSelectorMovePageStage.class));
		// Folders show with a trailing slash, so "Games/" picks the folder and not a page.
		choose(move, "Games/");
		FxKit.press(move, Messages.getString("PageSelector.btn_move"));
		await("the page moved", () -> exists("/Games/Alpha.tml") && !exists("/Alpha.tml") && editing("/Games/Alpha.tml"));

		rename("Beta");
		await("the page renamed", () -> exists("/Games/Beta.tml") && !exists("/Games/Alpha.tml") && editing("/Games/Beta.tml"));
		// The page's title follows its new file name.
		assertEquals("Beta", saved("/Games/Beta.tml").getTitle());

		manageMenu("MainFrame.MenuItem_duplicate_page");
		input("Gamma");
		await("the copy", () -> exists("/Games/Gamma.tml") && exists("/Games/Beta.tml") && editing("/Games/Gamma.tml"));

		manageMenu("MainFrame.MenuItem_set_as_default_page");
		await("the default page", () -> p("/Games/Gamma.tml").equals(Pref.get().getDefaultPage()));

		bar(0);
		// A single click on the Beta entry of the selector tree opens it in the editor.
		clicked(choose(FxKit.root(FxKit.window(PageSelectorStage.class)), "Beta"), MouseButton.PRIMARY, 1, null);
		await("the selected page", () -> editing("/Games/Beta.tml"));

		bar(3);
		message("Alert.yes");
		// Deleting Beta leaves Gamma, the default page set above, in the editor.
		await("the page deleted, the default page shown", () -> !exists("/Games/Beta.tml") && editing("/Games/Gamma.tml"));
	}

	@Test
	void theMainPageStaysAndTakenOrReservedNamesAreRefused() throws Exception {
		open(MAIN);
		bar(3);
		// The main page cannot be deleted; the message is checked and the page stays open.
		assertTrue(message("General_OK").contains(Messages.getString("MainFrame.Message_cannot_remove_default_page")));
		assertTrue(exists(MAIN) && editing(MAIN));

		page("/Epsilon.tml");
		open(page("/Delta.tml"));
		// A name containing "(main)" and the taken name Epsilon are both refused, leaving both
		// files and the editor unchanged.
		rename("My (main)");
		assertTrue(message("General_OK").contains(Messages.getString("MainFrame.Message_rename_page_name_cannot_contain_main")));
		rename("Epsilon");
		assertTrue(message("General_OK").contains(Messages.getString("MainFrame.Message_could_not_rename_page_name_already_exists")));
		assertTrue(exists("/Delta.tml") && exists("/Epsilon.tml") && editing("/Delta.tml"));
	}

	static String goesTo(String page) {
		// Reads the first action of button (0,0) in the saved page as a GoToPageAction.
		return ((GoToPageAction) saved(page).getTouchObject(0, 0).getActions().get(0)).getPage();
	}

	@Test
	void buttonsThatGoToAPageFollowItsRenameAndLoseItsDeletion() throws Exception {
		TemplatePage source = PageManager.get().getPage(page("/Source.tml"));
		GoToPageAction go = new GoToPageAction();
		go.setPage(page("/Target.tml"));
		source.getTouchObject(0, 0).addAction(go);
		source.save();

		open("/Target.tml");
		rename("Goal");
		// Renaming Target must rewrite the reference saved in Source to the Goal path.
		await("the reference renamed", () -> p("/Goal.tml").equals(goesTo("/Source.tml")) && editing("/Goal.tml"));

		// the deleted page was the default page: the editor goes back to the main page
		manageMenu("MainFrame.MenuItem_set_as_default_page");
		await("the default page", () -> p("/Goal.tml").equals(Pref.get().getDefaultPage()));
		bar(3);
		message("Alert.yes");
		// Once Goal is deleted, the saved reference in Source may no longer name it.
		await("the page deleted", () -> !exists("/Goal.tml") && !goesTo("/Source.tml").contains("Goal"));
		await("the main page in the editor", () -> editing(MAIN));
	}

	@Test
	void duplicatesAndRenamesAreNamedByTheirFileName() throws Exception {
		open(MAIN);
		manageMenu("MainFrame.MenuItem_duplicate_page");
		input("Main copy");
		await("the copy of the main page", () -> exists("/Main copy.tml") && editing("/Main copy.tml"));
		// The copy keeps the main page's buttons, checked through the title at (1,0).
		assertEquals(saved(MAIN).getTouchObject(1, 0).getTitle(), saved("/Main copy.tml").getTouchObject(1, 0).getTitle());

		open(page("/Decks/Deck.tml"));
		rename("Board");
		// A page inside a folder is renamed within that folder.
		await("the page renamed in its folder", () -> exists("/Decks/Board.tml") && !exists("/Decks/Deck.tml"));
	}
}
