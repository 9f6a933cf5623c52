/*
 * Drives the button editor of the grid cell at 0,0 on the /Mixer.tml page. It switches the control
 * type to slider through a combo box, adds two volume connectors, deletes the second one from its
 * menu after a yes answer, and saves. The saved page and the grid are then polled until they show
 * control type 2 with one connector and a SliderView. Clicking the cell opens the editor again,
 * which switches the control back and saves; the page must then hold type 1 and the grid a
 * TouchButton.
 */
package app.core.tpcontrols;

import static app.mainscreen.views.pages.PagesKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.core.api.Api;
import app.core.objects.TouchObject;
import app.core.tpcontrols.slider.SliderView;
import app.core.views.TouchButton;
import app.frames.FxKit;
import app.frames.Messages;
import app.frames.TouchButtonStage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/**
 * A button is turned into a slider in the button editor and given connectors (one deleted from its menu);
 * the grid shows it as a slider, until it is turned back into a button.
 */
class SliderControlTest {

	/**
	 * Picks the first combo box under the editor whose items include this text; get() fails the
	 * test if no such box exists.
	 */
	@SuppressWarnings("unchecked")
	static void control(Parent editor, String type) {
		run(() -> FxKit.nodes(editor).stream().filter(n -> n instanceof ComboBox c && c.getItems().contains(type))
				.map(n -> (ComboBox<String>) n).findFirst().get().getSelectionModel().select(type));
	}

	/** The connector lines of the slider editor. */
	static List<Node> connectors(Parent editor) {
		// The first node styled ActionListView is cast to VBox, and its non-HBox children are
		// counted as connectors.
		return fx(() -> FxKit.nodes(editor).stream().filter(n -> n.getStyleClass().contains("ActionListView")).findFirst()
				.map(n -> ((VBox) n).getChildren().stream().filter(l -> !(l instanceof HBox)).toList()).get());
	}

	@Test
	void aButtonBecomesASliderWithAConnectorAndTurnsBackIntoAButton() throws Exception {
		start();
		// a slider's control image comes back from the saved button
		Files.write(Path.of(Api.getIconsDir(), "knob.png"), new byte[0]);
		// An empty knob.png is written to the icons folder first, then the name must survive
		// toJsonString(false) and fromJsonString.
		TouchObject knob = new TouchObject();
		knob.setSliderControlImage("knob.png");
		assertEquals("knob.png", TouchObject.fromJsonString(knob.toJsonString(false)).getSliderControlImageName());

		Parent editor = edit("/Mixer.tml");
		control(editor, Messages.getString("controls.name_slider"));
		for (int i = 1; i <= 2; i++) {
			add(editor, Messages.getString("Action.media_set_volume_windows_audio_source"));
			// A copy of i, because the lambda can only capture an effectively final local; the
			// wait after each add expects 1, then 2.
			int count = i;
			await("the connectors", () -> connectors(editor).size() == count);
		}
		// Right-clicks the second connector, index 1, so the one left is the first.
		clicked(connectors(editor).get(1), MouseButton.SECONDARY, 1, null);
		menu(Messages.getString("ActionsMenu_delete_action"));
		FxKit.answer(Messages.getString("Alert.yes"));
		await("the deleted connector", () -> connectors(editor).size() == 1);
		FxKit.press(editor, Messages.getString("General_save"));

		// Gives null until the saved page holds control type 2 with one connector.
		TouchObject saved = await("the saved slider", () -> {
			TouchObject button = saved("/Mixer.tml").getTouchObject(0, 0);
			return button.getControlType() == 2 && button.getConnectors().size() == 1 ? button : null;
		});
		assertTrue(saved.getConnectors().get(0) instanceof SetVolumeWindowsAudioSourceAction);
		await("the slider in the grid", () -> cell(0, 0) instanceof SliderView);

		// Clicking the cell reopens the editor; the deleted connector must still be gone.
		click(cell(0, 0), MouseButton.PRIMARY, false, false);
		Parent again = FxKit.window(TouchButtonStage.class).getScene().getRoot();
		assertEquals(1, connectors(again).size());
		control(again, Messages.getString("controls.name_touchbutton"));
		FxKit.press(again, Messages.getString("General_save"));
		await("a button again", () -> saved("/Mixer.tml").getTouchObject(0, 0).getControlType() == 1 && cell(0, 0) instanceof TouchButton);
	}
}
