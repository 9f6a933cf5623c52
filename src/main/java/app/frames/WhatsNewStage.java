/*
 * Builds an undecorated, draggable 500x400 window that shows a localized heading and wrapped body
 * text under a title bar naming the running version. The constructor stacks the title bar, the
 * view from getMainView and an OK/close bar in a BorderPane inside a styled StackPane, then sets a
 * scene that closes on key presses.
 */
package app.frames;

import app.core.MainJavaFXApp;
import app.core.update.AppVersion;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

/**
 * Tells what changed in this version. SplashScreen shows it once per new version code.
 */
public class WhatsNewStage extends TPStage {

	private static final int WINDOW_WIDTH = 500;
	private static final int WINDOW_HEIGHT = 400;

	public WhatsNewStage() {
		initStyle(StageStyle.UNDECORATED);
		setDefaultBounds(WINDOW_WIDTH, WINDOW_HEIGHT);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		BorderPane root = new BorderPane();

		// The title carries the user-friendly form of MainJavaFXApp.app_version.
		AppVersion version = AppVersion.from(MainJavaFXApp.app_version);
		BorderPane titleBar = JavaFXUtils.addTitleBar(this,
				Messages.getString("WhatsNewStage.title", version.getUserFriendlyVersionString()));
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setCenter(getMainView());
		root.setBottom(JavaFXUtils.addBottomOkClose(this));

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, WINDOW_WIDTH, WINDOW_HEIGHT);
		// Escape and Enter both hide the stage; other keys do nothing.
		scene.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE || event.getCode() == KeyCode.ENTER) {
				hide();
			}
		});
		setScene(scene);
	}

	private VBox getMainView() {
		VBox box = new VBox(10);

		Label lblTitle = new Label(Messages.getString("WhatsNewStage.heading"));
		lblTitle.getStyleClass().add("panelSubTitle");
		box.getChildren().add(lblTitle);
		VBox.setMargin(lblTitle, new Insets(20, 20, 0, 20));

		Label lblBody = new Label(Messages.getString("WhatsNewStage.body"));
		lblBody.getStyleClass().add("StandardLabel");
		lblBody.setWrapText(true);
		// A fixed width of 500 - 60 = 440 px makes long body text wrap inside the 20 px side
		// margins instead of widening the box.
		JavaFXUtils.setNodeExactWidth(lblBody, WINDOW_WIDTH - 60);
		box.getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(0, 20, 20, 20));

		return box;
	}
}
