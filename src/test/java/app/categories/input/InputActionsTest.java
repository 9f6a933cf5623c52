package app.categories.input;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestHost;
import app.categories.input.actions.*;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Keys, text and a mouse click reach the window that has the focus; low-level keys go to the native library. */
class InputActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	@Test
	void aPressTypesKeysAndTextIntoTheFocusedFieldAndClicksAButton() throws Exception {
		TextField field = new TextField();
		Button target = new Button("target");
		AtomicInteger clicks = new AtomicInteger();
		target.setOnAction(e -> clicks.incrementAndGet());
		target.setPrefSize(200, 100);
		// JavaFX stages must be created and shown on the FX application thread, hence the
		// hand-off.
		TestHost.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new VBox(field, target), 200, 140));
			stage.setX(100);
			stage.setY(100);
			stage.show();
			stage.requestFocus();
			field.requestFocus();
		});
		// Typed keys go to whichever window has the focus, so the press must wait until the field
		// holds it.
		await("focus", field::isFocused);
		KeyPressAction keys = new KeyPressAction();
		// Shift held with H types a capital, which together with i and " there" makes "Hi there".
		keys.addKeyValue(KeyEvent.VK_SHIFT);
		keys.addKeyValue(KeyEvent.VK_H);
		KeyPressAction i = new KeyPressAction();
		i.addKeyValue(KeyEvent.VK_I);
		WriteTextAction text = new WriteTextAction();
		text.setText(" there");
		// Screen point (200, 200) is 100 px right of and below the stage origin at (100, 100),
		// over the 200 x 100 button under the field.
		button(0, 0, keys, i, text, load(MouseClickAction.TYPE, new JSONObject().put("KEY_MOUSE_BUTTON", 1024)
				.put("KEY_LOCATION_X", 200).put("KEY_LOCATION_Y", 200).put("kMM", MouseClickAction.METHOD_DEFAULT)));

		press(0, 0);

		await("typed text", () -> field.getText().equals("Hi there"));
		await("click", () -> clicks.get() == 1);
	}

	@Test
	void heldKeysAreReleasedInReverseOrderAtTheEndOfTheirBlock() throws Exception {
		RawKeyInfo ctrl = new RawKeyInfo((byte) 163, "Right Ctrl", 1); // a code above 127, an extended key
		HoldKeyPressAction hold = new HoldKeyPressAction();
		hold.addKeyValue(ctrl);
		KeyPressActionV2 a = new KeyPressActionV2();
		a.addKeyValue(new RawKeyInfo((byte) 0x41, "A"));
		HoldKeyPressEndAction end = new HoldKeyPressEndAction();
		end.addKeyValue(ctrl);
		// Sharing the hold's id ties this end to that hold block.
		end.setId(hold.getId());

		run(hold, a, end);

		// The extended key gets flag 1 and the plain key 0; the held key goes down first and comes
		// up last, after A is released.
		assertEquals(List.of("doRawKeyPressDownV2 163 1", "doRawKeyPressDownV2 65 0", "doRawKeyPressUpV2 65 0",
				"doRawKeyPressUpV2 163 1"), stub());
	}
}
