/*
 * Shows an undecorated, draggable window for entering a folder path, used both to create an
 * OpenFolderAction and to edit one. The constructor builds the title bar, the path row and the
 * bottom controls. The confirm handler rejects a blank path, then either updates the action passed
 * to setData or hands a new action to the parent. The parent is only refreshed or extended when it
 * is a TouchButtonStage or a FlowEditorStage. The Choose button opens a folder picker that starts
 * from the last remembered parent folder and saves a new one after each pick.
 */
package app.categories.run;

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
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddOpenFolderActionStage extends Stage {

	/**
	 * Lets the anonymous handlers refer to this stage directly.
	 */
	private AddOpenFolderActionStage ref = this;
	
	//Movable window
	private double xOffset = 0;
	private double yOffset = 0;
	
	/**
	 * Receives the new or edited action; a parent of any other type is left unchanged.
	 */
	private Stage parent;

	//Code UI
	private TextField appPathTextfield;

	//Editing
	private boolean isEditing = false;
	/**
	 * Set by setData. It must be an OpenFolderAction, or the cast in the confirm handler throws
	 * ClassCastException.
	 */
	private BaseAction editAction = null; 
	
	
	public AddOpenFolderActionStage(Stage parent, Object[] args) {
		this.parent = parent;
		
		initStyle(StageStyle.UNDECORATED);

		// ROOT CONTAINER THAT WE USE TO DRAW A BORDER AROUND THE STAGE
		final StackPane stageContainer = new StackPane();

		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		final BorderPane root = new BorderPane();

		// ---------------------------------------BOTTOM
		// BUTTONS---------------------------------------------------------

		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				
				// A null or whitespace-only path shows a message and keeps the window open.
				if (appPathTextfield.getText() == null || appPathTextfield.getText().trim().isEmpty()) {
					MessageUtil.showInfoMessage(Messages.getString("AddOpenFolderAction.Message_no_folder_selected"));
					return;
				}
				
				// Edit mode changes the existing action in place, then asks the parent to reload
				// its list so the change is shown.
				if (isEditing) {
					
					((OpenFolderAction) editAction).setFolderPath(appPathTextfield.getText());
				
					//Refresh to reflect changes
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).reloadActionsAndEvents();
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).reloadActionsAndEvents();
					}
				
				} else {
				
					OpenFolderAction a = new OpenFolderAction();
					a.setFolderPath(appPathTextfield.getText());
					
					//Add action to parent
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(a);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(a);
					}
				}
				
				// The window closes only after a path was accepted.
				ref.hide();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(ref, Messages.getString("AddOpenFolderAction.Title"));

		setDraggable(titleBar);

		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		
		// Create the scene with the stage container as its root
		Scene scene = new Scene(stageContainer, 520, 170);
		setScene(scene);

		// ---------------------------------------------------------------------------------------------------------------

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				// Every key event is consumed, not only Escape.
				event.consume();
			}
		});
	}

	/**
	 * Set root up for dragging this stage
	 * 
	 * @param root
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
				// Example: a press at scene point (40,10) followed by a drag to screen point
				// (500,300) moves the window to (460,290).
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private BorderPane getLeftControls() {

		BorderPane box = new BorderPane();
		
		Label lblPage = new Label(Messages.getString("AddOpenFolderAction.Label_folder"));
		lblPage.getStyleClass().add("StandardLabel");
		box.setLeft(lblPage);
		
		appPathTextfield = new TextField();
		appPathTextfield.getStyleClass().add("StandardTextfield");
		appPathTextfield.setPrefWidth(300);
		appPathTextfield.setMaxWidth(300);
		
		box.setCenter(appPathTextfield);
		
		String lastPath = Pref.get().getLastPathFolder();
		
		// An empty saved preference falls back to a default start folder chosen by platform.
		if (lastPath.isEmpty()) {
			if (OSUtils.isWindowsOs()) {
				lastPath = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
			} else {
				lastPath = "\\applications";
			}
		}

		// Computed once when the window is built, so later picks in the same window still start
		// from this folder.
		final String startingPath = lastPath;
		
		Button btn = new Button(Messages.getString("AddOpenFolderAction.Button_choose"));
		btn.getStyleClass().add("StandardInframeButton");
		btn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				DirectoryChooser directoryChooser = new DirectoryChooser();

				// The start folder is only applied if it exists; otherwise the chooser uses its
				// own default.
				File startFilePath = new File(startingPath);
				if (startFilePath.exists()) {
					directoryChooser.setInitialDirectory(startFilePath);
				}

				// Set title for DirectoryChooser
				directoryChooser.setTitle(Messages.getString("AddOpenFolderAction.open_folder_directory_title"));

				// Open a new window where we can choose the folder
				File selectedDirectory = directoryChooser.showDialog(ref);

				// Check if we made a selection
				if (selectedDirectory != null) {

					appPathTextfield.setText(selectedDirectory.getAbsolutePath());
					
					// Remembers the parent so the next window opens beside the chosen folder. A
					// root directory has no parent, so nothing is saved for it.
					if (selectedDirectory.getParent() != null) {
						Pref.get().setLastPathFolder(selectedDirectory.getParent());
					}
				}
			}
		});
		box.setRight(btn);
		
		// ---------------------------------------------------------------------------------------------

		BorderPane.setMargin(appPathTextfield, new Insets(0, 10, 10, 10));
		BorderPane.setMargin(lblPage, new Insets(33, 10, 10, 10));
		BorderPane.setMargin(btn, new Insets(27, 10, 10, 10));

		return box;
	}

	
	/**
	 * Both side regions are empty VBoxes with 10-pixel spacing.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		return box;
	}

	private VBox getRightControls() {
		VBox box = new VBox(10);
		return box;
	}
	
	
	//Set data when editing
	public void setData(BaseAction editAction) {
		// Puts the confirm handler into edit mode; nothing in this class switches it back.
		this.editAction = editAction;
		isEditing = true;
		
		// Fills the text field created in the constructor with the action's current folder path.
		appPathTextfield.setText(((OpenFolderAction)  editAction).getFolderPath());
	}
	
	
}
