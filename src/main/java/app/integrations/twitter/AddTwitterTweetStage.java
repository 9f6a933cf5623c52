/*
 * Shows an undecorated window with a text area for the tweet and a field for an image path, filled
 * by hand or through a file chooser. On confirm it either updates the action given to setData or
 * builds a new TwitterTweetAction, passes it to the parent when that is a TouchButtonStage or
 * FlowEditorStage, and closes. setData must come after construction, because the constructor
 * creates the controls it fills. The title bar drags the window, and Escape hides it without
 * saving.
 */
package app.integrations.twitter;

import app.core.api.actions.BaseAction;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Window that creates or edits a {@link TwitterTweetAction}: the text to tweet and an optional image.
 */
public class AddTwitterTweetStage extends Stage {

	/**
	 * Lets the anonymous handlers reach this window.
	 */
	private AddTwitterTweetStage ref = this;

	private Stage parent;

	/**
	 * These hold where the mouse was inside the scene at press time, so a drag keeps the same
	 * window point under the pointer.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	private TextArea tweetTextArea;
	private TextField fileTextfield;

	/**
	 * This is null while creating a new tweet; setData sets it, which switches confirm into edit
	 * mode.
	 */
	private TwitterTweetAction editAction = null;

	public AddTwitterTweetStage(Stage parent, Object[] args) {
		this.parent = parent;
		this.initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();

		JavaFXUtils.applyBaseStyling(stageContainer, this);

		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();

		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Null text is stored as empty. The file path is also trimmed; the tweet text is
				// not.
				String text = tweetTextArea.getText() == null ? "" : tweetTextArea.getText();
				String file = fileTextfield.getText() == null ? "" : fileTextfield.getText().trim();

				if (editAction != null) {
					editAction.setText(text);
					editAction.setFileToTweet(file);

					// The edited object is not added again; the parent only reloads its lists.
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).reloadActionsAndEvents();
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).reloadActionsAndEvents();
					}
				} else {
					TwitterTweetAction action = new TwitterTweetAction();
					action.setText(text);
					action.setFileToTweet(file);

					// With any other kind of parent the new action is passed to no one, and the
					// window still closes.
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
				}

				ref.close();
			}
		}));
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddTwitterTweetStage.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setCenter(getControls());

		stageContainer.getChildren().add(root);

		// The window has a fixed size of 600 by 330.
		Scene scene = new Scene(stageContainer, 600, 330);
		this.setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				// Every key event is consumed, not just Escape.
				event.consume();
			}
		});
	}

	public void setDraggable(BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Example: pressed at scene point (40, 10) and dragged to screen point (500, 300),
				// the window moves to (460, 290).
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private VBox getControls() {
		VBox box = new VBox(10);

		Label lblText = new Label(Messages.getString("AddTwitterTweetStage.Label_text"));
		lblText.getStyleClass().add("StandardLabel");
		box.getChildren().add(lblText);

		tweetTextArea = new TextArea();
		tweetTextArea.getStyleClass().add("StandardTextfield");
		tweetTextArea.setWrapText(true);
		tweetTextArea.setPrefRowCount(4);
		box.getChildren().add(tweetTextArea);

		Label lblFile = new Label(Messages.getString("AddTwitterTweetStage.Label_file"));
		lblFile.getStyleClass().add("StandardLabel");
		box.getChildren().add(lblFile);

		HBox fileBox = new HBox(10);
		fileTextfield = new TextField();
		fileTextfield.getStyleClass().add("StandardTextfield");
		fileTextfield.setPrefWidth(480);
		fileBox.getChildren().add(fileTextfield);

		Button browse = new Button("...");
		browse.getStyleClass().add("StandardButton");
		browse.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(Messages.getString("AddTwitterTweetStage.Label_file"));
				// The first filter lists png, jpg, jpeg and gif; the second allows any file.
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif"),
						new FileChooser.ExtensionFilter("All files", "*.*"));
				File chosen = fileChooser.showOpenDialog(ref);
				if (chosen != null) {
					// Only a chosen file replaces the path; cancelling keeps the current text.
					fileTextfield.setText(chosen.getAbsolutePath());
				}
			}
		});
		fileBox.getChildren().add(browse);
		box.getChildren().add(fileBox);

		VBox.setMargin(lblText, new Insets(10, 25, 0, 25));
		VBox.setMargin(tweetTextArea, new Insets(0, 25, 0, 25));
		VBox.setMargin(lblFile, new Insets(0, 25, 0, 25));
		VBox.setMargin(fileBox, new Insets(0, 25, 0, 25));

		return box;
	}

	/**
	 * Fills the window with the given tweet action; confirming changes that action.
	 */
	public void setData(BaseAction action) {
		// The cast throws ClassCastException for an action that is not a TwitterTweetAction; null
		// text or path is shown as empty.
		this.editAction = (TwitterTweetAction) action;
		tweetTextArea.setText(editAction.getTweetText() == null ? "" : editAction.getTweetText());
		fileTextfield.setText(editAction.getFileToTweet() == null ? "" : editAction.getFileToTweet());
	}
}
