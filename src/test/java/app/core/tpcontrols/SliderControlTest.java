package app.core.tpcontrols;

import static app.mainscreen.views.pages.PagesKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.core.objects.TouchObject;
import app.core.tpcontrols.slider.SliderView;
import app.core.views.TouchButton;
import app.frames.FxKit;
import app.frames.Messages;
import app.frames.TouchButtonStage;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 18: a button is turned into a slider in the button editor and given a connector; the grid shows it as a
 * slider. Connectors are copied, pasted and deleted, and the slider turns back into a button.
 */
class SliderControlTest {

	@BeforeAll
	static void startProgram() throws Exception {
		start();
	}

	@SuppressWarnings("unchecked")
	static void control(Parent editor, String type) {
		run(() -> FxKit.nodes(editor).stream().filter(n -> n instanceof ComboBox c && c.getItems().contains(type))
				.map(n -> (ComboBox<String>) n).findFirst().get().getSelectionModel().select(type));
	}

	/** The connector lines of the slider editor. */
	static List<Node> connectors(Parent editor) {
		return fx(() -> FxKit.nodes(editor).stream().filter(n -> n.getStyleClass().contains("ActionListView")).findFirst()
				.map(n -> ((VBox) n).getChildren().stream().filter(l -> !(l instanceof HBox)).toList()).get());
	}

	static TouchObject savedSlider(String page, int connectors) throws Exception {
		return await("the saved slider", () -> {
			TouchObject saved = saved(page).getTouchObject(0, 0);
			return saved.getControlType() == 2 && saved.getConnectors().size() == connectors ? saved : null;
		});
	}

	@Test
	void aButtonBecomesASliderWithAConnector() throws Exception {
		Parent editor = edit("/Mixer.tml");
		control(editor, Messages.getString("controls.name_slider"));
		add(editor, Messages.getString("Action.media_set_volume_windows_audio_source"));
		await("the connector", () -> connectors(editor).size() == 1);
		FxKit.press(editor, Messages.getString("General_save"));

		TouchObject saved = savedSlider("/Mixer.tml", 1);
		assertTrue(saved.getConnectors().get(0) instanceof SetVolumeWindowsAudioSourceAction);
		await("the slider in the grid", () -> cell(0, 0) instanceof SliderView);
	}

	@Test
	void connectorsAreCopiedPastedAndDeletedAndASliderTurnsBackIntoAButton() throws Exception {
		Parent editor = edit("/Fader.tml");
		control(editor, Messages.getString("controls.name_slider"));
		add(editor, Messages.getString("Action.media_set_volume_windows_audio_source"));
		await("the connector", () -> connectors(editor).size() == 1);
		clicked(connectors(editor).get(0), MouseButton.SECONDARY, 1, null);
		menu(Messages.getString("ActionsMenu_copy_all_actions"));
		clicked(connectors(editor).get(0), MouseButton.SECONDARY, 1, null);
		menu(Messages.getString("ActionsMenu_paste_all_actions"));
		await("the pasted connector", () -> connectors(editor).size() == 2);
		clicked(connectors(editor).get(1), MouseButton.SECONDARY, 1, null);
		menu(Messages.getString("ActionsMenu_delete_action"));
		FxKit.answer(Messages.getString("Alert.yes"));
		await("the deleted connector", () -> connectors(editor).size() == 1);
		FxKit.press(editor, Messages.getString("General_save"));
		savedSlider("/Fader.tml", 1);

		click(cell(0, 0), MouseButton.PRIMARY, false, false);
		Parent again = FxKit.window(TouchButtonStage.class).getScene().getRoot();
		assertEquals(1, connectors(again).size());
		control(again, Messages.getString("controls.name_touchbutton"));
		FxKit.press(again, Messages.getString("General_save"));
		await("a button again", () -> saved("/Fader.tml").getTouchObject(0, 0).getControlType() == 1 && cell(0, 0) instanceof TouchButton);
	}
}
