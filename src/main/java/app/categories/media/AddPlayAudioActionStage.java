/*
 * Shows an undecorated, draggable dialog that creates a play-audio action or edits an existing
 * one. The constructor builds the title bar, the path and volume inputs with a file chooser, and
 * an OK handler that validates the input. Calling setData after construction switches the dialog
 * to editing mode and copies the action's values into the text fields. On success the handler
 * either updates the edited action or adds a new one to the parent, depending on whether the
 * parent is a TouchButtonStage or a FlowEditorStage. It then hides the dialog.
 */
package app.categories.media;

import app.categories.media.actions.PlayAudioFileAction;
import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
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

public class AddPlayAudioActionStage extends Stage {

	/**
	 * Lets the anonymous handlers reach this stage, since "this" inside them refers to the handler
	 * object.
	 */
	private AddPlayAudioActionStage ref = this;

	/**
	 * The pointer position within the scene at mouse press, kept so that dragging moves the window
	 * without it jumping under the cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	private Stage parent;
	private TextField appPathTextfield;
	private TextField volumeTextfield;

	/**
	 * Set only by setData; it decides whether the OK handler mutates editAction or builds a new
	 * action.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;

	public AddPlayAudioActionStage(Stage parent, Object args[]) {
		this.parent = parent;
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();

		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();

		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// The path must be non-blank, then the volume text must be non-blank, then it must
				// parse and lie in 1..100. Each failure shows a message and keeps the dialog open.
				if (appPathTextfield.getText() != null && !appPathTextfield.getText().trim().isEmpty()) {
					if (volumeTextfield.getText() != null && !volumeTextfield.getText().trim().isEmpty()) {

						int volume = 100;
						try {
							// Text is parsed without trimming: "050" gives 50 and is accepted, but
							// " 50" passes the blank check and then fails here.
							volume = Integer.parseInt(volumeTextfield.getText());
						} catch (Exception e) {
							MessageUtil.showInfoMessage(Messages.getString("AddPlayAudioActionFrame.Message_volume_not_correct"));
							return;
						}

						if (volume < 1 || volume > 100) {
							MessageUtil.showInfoMessage(Messages.getString("AddPlayAudioActionFrame.Message_volume_not_correct"));
							return;
						}

						if (isEditing) {
							((PlayAudioFileAction) editAction).setAudioFile(appPathTextfield.getText());
							((PlayAudioFileAction) editAction).setVolumePercentage(volume);
							// If the parent is neither stage type, nothing is updated, yet the
							// dialog still hides below.
							if (parent instanceof TouchButtonStage) {
								((TouchButtonStage) parent).reloadActionsAndEvents();
							} else if (parent instanceof FlowEditorStage) {
								((FlowEditorStage) parent).reloadActionsAndEvents();
							}
						} else {
							PlayAudioFileAction action = new PlayAudioFileAction();
							action.setAudioFile(appPathTextfield.getText());
							action.setVolumePercentage(volume);
							if (parent instanceof TouchButtonStage) {
								((TouchButtonStage) parent).addAction(action);
							} else if (parent instanceof FlowEditorStage) {
								((FlowEditorStage) parent).addAction(action);
							}
						}
						ref.hide();
					} else {
						MessageUtil.showInfoMessage(Messages.getString("AddPlayAudioActionFrame.Message_volume_not_set"));
					}
				} else {
					MessageUtil.showInfoMessage(Messages.getString("AddPlayAudioActionFrame.Message_not_selected_audio_action_not_added"));
				}

			}
		}));
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddPlayAudioActionFrame.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);

		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 530, 340);
		setScene(scene);
		// Escape hides the dialog. Every key press is consumed, not just Escape.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				event.consume();
			}
		});
	}

	/**
	 * On press the scene coordinates are stored; dragging sets the stage origin to the screen
	 * position minus those offsets. For example, a press at scene (40,10) followed by a drag to
	 * screen (500,300) places the stage at (460,290).
	 */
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
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}

		});
	}

	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();

		Label explain = new Label(Messages.getString("AddPlayAudioActionFrame.playback_explain_message"));
		explain.getStyleClass().add("StandardLabel");
		explain.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(explain, 475);
		BorderPane.setMargin(explain, new Insets(20, 20, 0, 20));

		box.setTop(explain);

		VBox vbox = new VBox(20);

		Label lblPage = new Label(Messages.getString("AddPlayAudioActionFrame.Label_audio_file"));
		lblPage.getStyleClass().add("StandardLabel");

		Label lblVolume = new Label(Messages.getString("AddPlayAudioActionFrame.label_audio_volume"));
		lblVolume.getStyleClass().add("StandardLabel");

		vbox.getChildren().add(lblPage);
		vbox.getChildren().add(lblVolume);

		box.setLeft(vbox);

		VBox boxCenter = new VBox(10);

		appPathTextfield = new TextField();
		appPathTextfield.getStyleClass().add("StandardTextfield");
		appPathTextfield.setPrefWidth(300);
		appPathTextfield.setMaxWidth(300);

		boxCenter.getChildren().add(appPathTextfield);

		HBox hbox = new HBox(2);

		volumeTextfield = new TextField();
		volumeTextfield.getStyleClass().add("StandardTextfield");
		volumeTextfield.setPrefWidth(70);
		volumeTextfield.setMaxWidth(70);
		volumeTextfield.setText("100");

		hbox.getChildren().add(volumeTextfield);

		Label lblPercentage = new Label("%");
		lblPercentage.getStyleClass().add("StandardLabel");

		hbox.getChildren().add(lblPercentage);

		boxCenter.getChildren().add(hbox);

		box.setCenter(boxCenter);

		// An empty stored path falls back to a per-OS default. On Windows, a missing ProgramData
		// variable makes String.valueOf produce "null" as the path prefix.
		String lastPath = Pref.get().getLastPathAudio();

		if (lastPath.isEmpty()) {
			if (OSUtils.isWindowsOs()) {
				lastPath = new StringBuilder(String.valueOf(System.getenv("ProgramData"))).append("\\Microsoft\\Windows\\Start Menu\\Programs\\").toString();
			} else {
				lastPath = "\\applications";
			}
		}

		// Captured once when the dialog is built, so a folder saved by the chooser updates Pref
		// but not this dialog's later chooser openings.
		final String startingPath = lastPath;

		Button btn = new Button(Messages.getString("AddPlayAudioActionFrame.Button_choose"));
		btn.getStyleClass().add("StandardInframeButton");
		btn.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();

				fileChooser.setTitle(Messages.getString("AddPlayAudioActionFrame.open_file_audio_files"));
				fileChooser.getExtensionFilters()
						.addAll(new FileChooser.ExtensionFilter(Messages.getString("AddPlayAudioActionFrame.open_file_audio_files"), "*.mp3", "*.wav"));

				File audioStartPath = new File(startingPath);

				// A starting folder that does not exist is simply not applied, so the chooser
				// opens at its own default location.
				if (audioStartPath.exists()) {
					fileChooser.setInitialDirectory(audioStartPath);
				}
				File chosenFile = fileChooser.showOpenDialog(ref);

				if (chosenFile != null) {
					appPathTextfield.setText(chosenFile.getAbsolutePath());
					// The chosen file's parent folder is remembered as the starting point for
					// future dialogs.
					Pref.get().setLastPathAudio(chosenFile.getParent());
				}
			}
		});

		box.setRight(btn);

		BorderPane.setMargin(boxCenter, new Insets(30, 10, 10, 10));
		BorderPane.setMargin(vbox, new Insets(33, 10, 10, 20));
		BorderPane.setMargin(btn, new Insets(27, 10, 10, 10));

		return box;
	}

	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		return box;
	}

	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * The action must be a PlayAudioFileAction, or the casts here and in the OK handler throw
	 * ClassCastException. It must be called after construction, since the text fields are created
	 * by the constructor.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		isEditing = true;

		appPathTextfield.setText(((PlayAudioFileAction) editAction).getAudioFile());
		volumeTextfield.setText(((PlayAudioFileAction) editAction).getVolumePercentage() + "");
	}
}
