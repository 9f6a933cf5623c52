/*
 * Runs the program and takes the custom states tab through the whole life of one state. The Add
 * button first meets the upgrade warning; once a PING message from the device has activated
 * upgrade 1, it opens AddCustomStateStage. Each user step runs on the FX thread through fx, and
 * each result is waited for both in the screen's text and in states.tp, since saves and updates
 * arrive asynchronously. The steps depend on each other, as the state created first is then
 * coloured, renamed and deleted.
 */
package app.mainscreen.views.customstates;

import static app.core.states.StatesTestKit.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.Api;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.mainscreen.views.customstates.stages.AddCustomStateStage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The custom states screen. Adding asks for Pro until the device reports it; then a state is created,
 * shows its live value, gets a colour, is edited and deleted, each change saved in states.tp.
 */
class CustomStatesScreenTest {

	@Test
	void createEditColourAndDeleteACustomState() throws Exception {
		startProgram();
		// Custom states are saved in states.tp in the program's data folder.
		File statesFile = new File(data, "states.tp");
		Parent screen = openTab(1);
		assertTrue(screen instanceof CustomStatesScreen, "the states tab shows " + screen);
		String add = Messages.getString("CustomStateScreen.btn_add_custom_state");

		// no Pro: the upgrade warning, no editor
		click(fx(() -> button(screen, add)));
		// Without Pro, Add shows this titled warning instead of the editor.
		Stage warning = (Stage) window(w -> w instanceof Stage s && "Upgrade Warning".equals(s.getTitle()));
		fx(() -> { button(warning.getScene().getRoot(), "Ok").fire(); return null; });
		// No editor may be showing after the warning is closed.
		assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof AddCustomStateStage && w.isShowing())));

		// The device's PING turns upgrade 1 on; it is handled asynchronously, so the next line
		// waits for it.
		device("PING", new JSONObject().put("ping", "pingtp"), true);
		waitFor("Pro from the device", () -> Api.deviceConnected.getUpgradeState(1).isActive());
		click(fx(() -> button(screen, add)));
		AddCustomStateStage editor = window(AddCustomStateStage.class);
		fx(() -> {
			// The editor's fields in order take the id, the display name and a value that the tile
			// then shows.
			List<TextField> fields = find(editor.getScene().getRoot(), TextField.class, f -> true);
			fields.get(0).setText("fav");
			fields.get(1).setText("Favourite");
			fields.get(2).setText("blue");
			button(editor.getScene().getRoot(), Messages.getString("General_save")).fire();
			return null;
		});
		waitFor("the new state's tile", () -> shows(screen, "Favourite") && shows(screen, "blue"));
		assertTrue(Files.readString(statesFile.toPath()).contains("\"STATE_ID\":\"fav\""));

		// live value
		StateAwarenessManager.getInstance().updateState("fav", "green");
		// A value set from outside the editor replaces the one on the tile.
		waitFor("the live value", () -> shows(screen, "green"));

		// colour: the palette menu's second colour (Red)
		click(fx(() -> find(screen, javafx.scene.control.Button.class, b -> b.getStyleClass().contains("GlobalEventViewToggle")).get(0)));
		ContextMenu colours = window(ContextMenu.class);
		// Index 1 is the palette's second entry.
		fx(() -> { colours.getItems().get(1).fire(); colours.hide(); return null; });
		// The chosen colour is looked for in states.tp once it has been saved.
		waitFor("the colour saved", () -> read(statesFile).contains("#d81717"));

		// edit: the id stays, the name changes
		click(fx(() -> button(screen, Messages.getString("GlobalEventView.btn_edit"))));
		AddCustomStateStage edit = window(AddCustomStateStage.class);
		fx(() -> {
			List<TextField> fields = find(edit.getScene().getRoot(), TextField.class, f -> true);
			// In edit mode the id field is disabled, so only the name can change.
			assertTrue(fields.get(0).isDisabled());
			fields.get(1).setText("Colour");
			button(edit.getScene().getRoot(), Messages.getString("General_save")).fire();
			return null;
		});
		waitFor("the new name", () -> shows(screen, "Colour") && read(statesFile).contains("\"STATE_PRETTY_NAME\":\"Colour\""));

		// delete, answered yes
		click(fx(() -> button(screen, Messages.getString("GlobalEventView.btn_delete"))));
		// Deletion asks for confirmation first.
		answerYes();
		// The state must be gone from both the file and the screen.
		waitFor("the state removed", () -> !read(statesFile).contains("fav") && !shows(screen, "Colour"));
	}
}
