/*
 * An undecorated window with one text field, whose OK handler builds an AppleTextToSpeechAction
 * from non-blank text, hands it to the parent stage and closes. The title bar drags the window,
 * and Escape closes it without adding anything.
 */
package app.frames;

import app.core.alert.MessageUtil;
import app.os.macos.AppleTextToSpeechAction;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Asks for the text a {@link AppleTextToSpeechAction} speaks (macOS).
 */
public class AddTextToSpeechStage extends Stage {

	/**
	 * Needed because inside the anonymous handlers, this names the handler, not the stage.
	 */
	private AddTextToSpeechStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	private TextField textTextfield;

	public AddTextToSpeechStage(Stage parent, Object[] args) {
		this.parent = parent;
		this.initStyle(StageStyle.UNDECORATED);

		// Base container for stage:
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		Scene scene;
		BorderPane root = new BorderPane();

		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Text made only of spaces counts as empty and shows the info message; the action
				// gets the text untrimmed.
				if (textTextfield.getText() != null && !textTextfield.getText().trim().isEmpty()) {

					AppleTextToSpeechAction action = new AppleTextToSpeechAction();
					action.setAppleSpecialCode(textTextfield.getText());

					// Only a TouchButtonStage or FlowEditorStage parent receives the action; for
					// any other parent the window just closes.
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
					ref.hide();
				} else {
					MessageUtil.showInfoMessage(Messages.getString("AddTextToSpeechStage.Message_no_text"));
				}
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this,
				Messages.getString("AddTextToSpeechStage.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);

		// getCenterControls assigns textTextfield, which the OK handler above reads only later,
		// when it is clicked.
		root.setCenter(getCenterControls());

		stageContainer.getChildren().add(root);
		scene = new Scene(stageContainer, 605, 140);
		this.setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
					event.consume();
				}
			}
		});
	}

	public void setDraggable(BorderPane root) {

		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				// The press stores the pointer's offset inside the window, and dragging places the
				// window so that point stays under the pointer: pressed at scene x 50, a drag to
				// screen x 600 puts the window at x 550.
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private BorderPane getCenterControls() {
		BorderPane box = new BorderPane();
		Label lblText = new Label(Messages.getString("AddTextToSpeechStage.Label_text"));
		lblText.getStyleClass().add("StandardLabel");
		box.setLeft(lblText);

		textTextfield = new TextField();
		textTextfield.getStyleClass().add("StandardTextfield");
		box.setCenter(textTextfield);

		BorderPane.setMargin(lblText, new Insets(10, 10, 10, 10));
		BorderPane.setMargin(textTextfield, new Insets(10, 10, 10, 10));
		return box;
	}

}
