/*
 * Drives the button editor through the interface of a running program, then checks the page file
 * it saves. Each test opens a button with edit(), changes it through the editor's controls, menus
 * and dialogs, and ends with save or cancel. line() and lines() find the action lists by their
 * ActionListView style class, and folder() fills the open-folder dialog, both for a new action and
 * for editing one. The first test reads back the order, data, event and hold action of the saved
 * button. The second checks that a deleted end if can be added back and that cancel leaves the
 * saved button without actions.
 */
package app.frames;

import static app.mainscreen.views.pages.PagesKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.media.actions.SpotifyVolumeUpAction;
import app.categories.navigation.OpenUrlAction;
import app.categories.run.AddOpenFolderActionStage;
import app.categories.run.OpenFolderAction;
import app.core.objects.TouchObject;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A button of the grid is opened in the button editor, given a text, actions (one from its dialog, then
 * edited and reordered), an event and a hold action, snapshot to the clipboard and saved with its page.
 */
class TouchButtonStageTest {

	/**
	 * Runs once for the class, so both tests share one started program; each opens its own page
	 * file (/Edit.tml, /Logic.tml) so their saves and reads don't overlap.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		start();
	}

	/** The action line of the on press (0) or on event (1) list. */
	static Node line(Parent editor, int list, int index) {
		// skip(list) passes over the first list action lists, so 0 takes the first and 1 the
		// second; findFirst().get() throws NoSuchElementException when there are fewer lists, and
		// get(index) throws when the list is shorter.
		return fx(() -> FxKit.nodes(editor).stream().filter(n -> n.getStyleClass().contains("ActionListView")).skip(list)
				.map(n -> ((VBox) n).getChildren().get(index)).findFirst().get());
	}

	/**
	 * Looks up the open AddOpenFolderActionStage window, takes its first TextField (the filter
	 * accepts any), sets the path and presses the add button found by its localised label.
	 */
	static void folder(String path) throws Exception {
		Stage dialog = FxKit.window(AddOpenFolderActionStage.class);
		TextField field = FxKit.find(FxKit.root(dialog), TextField.class, f -> true);
		run(() -> field.setText(path));
		FxKit.press(FxKit.root(dialog), Messages.getString("General_add"));
	}

	/**
	 * Counts the lines of the first action list only, which is the on press list.
	 */
	static int lines(Parent editor) {
		return fx(() -> ((VBox) FxKit.nodes(editor).stream().filter(n -> n.getStyleClass().contains("ActionListView")).findFirst().get())
				.getChildren().size());
	}

	@Test
	void aButtonIsGivenTextActionsAnEventAndAHoldActionAndSaved() throws Exception {
		Parent editor = edit("/Edit.tml");
		TextArea text = FxKit.find(editor, TextArea.class, t -> true);
		run(() -> text.setText("Hello"));

		add(editor, Messages.getString("TouchObjectFrame.MenuItem_open_folder"));
		folder(data.getAbsolutePath());
		add(editor, Messages.getString("TouchObjectFrame.MenuItem_open_url"));
		// The URL action needs no dialog, so two lines are expected as soon as both menu items
		// have run.
		await("two actions", () -> lines(editor) == 2);
		clicked(line(editor, 0, 1), MouseButton.SECONDARY, 1, null);
		// Moving the URL line to the top leaves the order URL, folder, which is what the
		// assertions on the saved button expect.
		menu(Messages.getString("ActionsMenu_move_to_top"));
		clicked(line(editor, 0, 1), MouseButton.PRIMARY, 2, null); // the folder action, now second: edited in its dialog
		// The edited path replaces the first one; the saved folder action must hold this parent
		// folder.
		folder(data.getParent());

		TabPane lists = FxKit.find(editor, TabPane.class, t -> t.getStyleClass().contains("ActionsTabPane"));
		// Tab 1 sends the next added item to the events and tab 2 to the hold action, as the
		// assertions on getEvents() and getHoldAction() require.
		run(() -> lists.getSelectionModel().select(1));
		add(editor, Messages.getString("TouchObjectFrame.MenuItem_on_button_state_change"));
		run(() -> lists.getSelectionModel().select(2));
		add(editor, Messages.getString("Action.media_volume_up"));

		run(FxKit.find(editor, Button.class, b -> b.getStyleClass().contains("btnSnapshotToClipboard"))::fire);
		await("the snapshot in the clipboard", () -> fx(() -> Clipboard.getSystemClipboard().hasImage()));
		FxKit.press(editor, Messages.getString("General_save"));

		// Polls the saved page until its button 0,0 has the new title; returning null until then
		// keeps await() waiting, since the file can still hold the older button.
		TouchObject button = await("the saved button", () -> {
			TouchObject saved = saved("/Edit.tml").getTouchObject(0, 0);
			return "Hello".equals(saved.getTitle()) ? saved : null;
		});
		assertEquals(2, button.getActions().size());
		assertTrue(button.getActions().get(0) instanceof OpenUrlAction);
		assertEquals(data.getParent(), ((OpenFolderAction) button.getActions().get(1)).getFolderPath());
		assertTrue(button.getEvents().get(0) instanceof OnButtonChangeEvent);
		assertTrue(button.getHoldAction() instanceof SpotifyVolumeUpAction);
	}

	@Test
	void anIfComesWithItsEndIfThatIsFixedBackWhenDeletedAndCancelKeepsTheButton() throws Exception {
		Parent editor = edit("/Logic.tml");
		// Adding an if gives two lines, the if and its end if.
		add(editor, Messages.getString("TouchObjectFrame.MenuItem_logic_if"));
		await("if and end if", () -> lines(editor) == 2);
		clicked(line(editor, 0, 1), MouseButton.SECONDARY, 1, null);
		menu(Messages.getString("ActionsMenu_delete_action"));
		FxKit.answer(Messages.getString("Alert.yes"));
		// Only the if is left, which puts the error indicator in place.
		await("the end if deleted", () -> lines(editor) == 1);

		// Takes the error indicator with a width above zero among those carrying the
		// ActionErrorIndicator class.
		Hyperlink error = FxKit.find(editor, Hyperlink.class, h -> h.getStyleClass().contains("ActionErrorIndicator") && h.getPrefWidth() > 0);
		// Fired with runLater and not waited for, so the test thread stays free to answer the
		// alert the indicator opens.
		Platform.runLater(error::fire);
		FxKit.answer(Messages.getString("Alert.fix"));
		await("the end if added back", () -> lines(editor) == 2);

		FxKit.press(editor, Messages.getString("General_cancel"));
		// Cancel keeps the button as saved before, and it had no actions.
		assertTrue(saved("/Logic.tml").getTouchObject(0, 0).getActions().isEmpty());
	}
}
