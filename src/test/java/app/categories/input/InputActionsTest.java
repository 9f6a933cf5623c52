package app.categories.input;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestHost;
import app.categories.input.actions.KeyPressAction;
import app.categories.input.actions.WriteTextAction;

import java.awt.event.KeyEvent;

import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InputActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	@Test
	void keysAndTextReachTheFocusedWindow() throws Exception {
		TextField field = new TextField();
		TestHost.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(field, 300, 80));
			stage.show();
			stage.requestFocus();
			field.requestFocus();
		});
		Thread.sleep(1000);
		KeyPressAction keys = new KeyPressAction();
		keys.addKeyValue(KeyEvent.VK_SHIFT);
		keys.addKeyValue(KeyEvent.VK_H);
		KeyPressAction i = new KeyPressAction();
		i.addKeyValue(KeyEvent.VK_I);
		WriteTextAction text = new WriteTextAction();
		text.setText(" there");
		button(0, 0, keys, i, text);
		press(0, 0);
		await("text", () -> field.getText().equals("Hi there"));
	}
}
