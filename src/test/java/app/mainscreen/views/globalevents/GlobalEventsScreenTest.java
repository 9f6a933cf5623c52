/*
 * Runs the program and builds a global event through the screen's flow editor, with every click
 * and keystroke done on the FX thread via fx. It then drives the mood custom state with
 * updateState to check that the event's flow appends to a file. The view's toggle button pauses
 * and plays the event and its edit button reopens the editor. Delete, answered yes, removes it
 * from the manager and from states.dat, which a reload confirms. Pro comes from the device's PING,
 * which the screen requires.
 */
package app.mainscreen.views.globalevents;

import static app.core.states.StatesTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.Api;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;

import java.io.File;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The global events screen (Pro). An event made in the flow editor ("when custom state Mood equals happy")
 * runs its flow when the state changes, is paused and played again, edited and deleted, each change saved.
 */
class GlobalEventsScreenTest {

	@Test
	void createRunPauseEditAndDeleteAGlobalEvent() throws Exception {
		startProgram();
		// Mood starts at calm, so setting it to happy below is a change that matches the event.
		CustomStateManager.getInstance().addAndSave("mood", "Mood", "calm");
		File out = newFile("global-out.txt");
		// Global events are saved in states.dat in the data folder.
		File saved = new File(data, "states.dat");
		device("PING", new JSONObject().put("ping", "pingtp"), true);
		waitFor("Pro from the device", () -> Api.deviceConnected.getUpgradeState(1).isActive());
		Parent screen = openTab(2);
		assertTrue(screen instanceof GlobalEventsScreen, "the global events tab shows " + screen);

		click(fx(() -> button(screen, Messages.getString("GlobalEvent.btn_add_event"))));
		FlowEditorStage editor = window(FlowEditorStage.class);
		fx(() -> {
			Parent root = editor.getScene().getRoot();
			beside(root, "FlowEditorStage.label_name", TextField.class).setText("Happy alert");
			// beside finds the control placed next to the label with that message key; choosing
			// the custom-state event brings up the state, comparison and value controls.
			choose(beside(root, "FlowEditorStage.label_event", ComboBox.class), Messages.getString("TouchObjectFrame.MenuItem_on_custom_state"));
			return null;
		});
		// one user step at a time: choose the state, type the value (the event's line: state, comparison, value), add
		ComboBox<?> state = fx(() -> find(editor.getScene().getRoot(), ComboBox.class, c -> c.getItems().contains("Mood")).get(0));
		fx(() -> {
			choose(state, "Mood");
			return null;
		});
		fx(() -> {
			// The value field sits in the same row as the state picker, found two parents up.
			find(state.getParent().getParent(), TextField.class, f -> true).get(0).setText("happy");
			return null;
		});
		fx(() -> {
			// An append action becomes the event's whole flow.
			editor.addAction(append(out, "ran "));
			return null;
		});
		fx(() -> {
			button(editor.getScene().getRoot(), Messages.getString("General_save")).fire();
			return null;
		});
		// Both the view and states.dat are waited for, since the save is asynchronous.
		waitFor("the event's view", () -> shows(screen, "Happy alert") && saved.exists());
		GlobalEventModel model = GlobalEventManager.get().getEvents().get(0);

		StateAwarenessManager.getInstance().updateState("mood", "happy");
		waitFor("the event's flow", () -> read(out).equals("ran "));

		// paused: the state change does not run it; played again: it does
		Button playPause = fx(() -> find(screen, Button.class, b -> b.getStyleClass().contains("GlobalEventViewToggle")).get(0));
		fx(() -> { playPause.fire(); return null; });
		// calm then happy makes a fresh matching change while the event is paused.
		StateAwarenessManager.getInstance().updateState("mood", "calm");
		StateAwarenessManager.getInstance().updateState("mood", "happy");
		// Still one run, because the paused event skipped that change.
		assertEquals(1, model.getTriggeredInSession());
		fx(() -> { playPause.fire(); return null; });
		StateAwarenessManager.getInstance().updateState("mood", "calm");
		StateAwarenessManager.getInstance().updateState("mood", "happy");
		// After play, the same pair of changes runs the flow a second time.
		waitFor("the flow after play", () -> read(out).equals("ran ran "));

		// edit the name
		click(fx(() -> button(screen, Messages.getString("GlobalEventView.btn_edit"))));
		FlowEditorStage edit = window(FlowEditorStage.class);
		fx(() -> {
			beside(edit.getScene().getRoot(), "FlowEditorStage.label_name", TextField.class).setText("Joy alert");
			button(edit.getScene().getRoot(), Messages.getString("General_save")).fire();
			return null;
		});
		waitFor("the new name", () -> shows(screen, "Joy alert"));

		click(fx(() -> button(screen, Messages.getString("GlobalEventView.btn_delete"))));
		answerYes();
		// Deletion is checked in memory and on screen, then load rereads states.dat to show that
		// the file lost the event too.
		waitFor("the event removed", () -> GlobalEventManager.get().getEvents().isEmpty() && !shows(screen, "Joy alert"));
		GlobalEventManager.get().load();
		assertTrue(GlobalEventManager.get().getEvents().isEmpty(), "deleted from states.dat");
	}
}
