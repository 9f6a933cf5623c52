/*
 * Dialog that creates a RunPowershellScriptAction or edits one passed to setData, using a script
 * path field, an optional arguments field and a chooser button. The constructor builds the border
 * layout and wires three things: the save handler from JavaFXUtils.addActionBottomControls,
 * Escape-to-hide and window dragging. Saving reads both fields and either writes them into the
 * edited action or builds a new one, then hands the result to the parent if it is a
 * TouchButtonStage or FlowEditorStage. setData must be called after construction, because the text
 * fields only exist once the constructor has run.
 */
package app.categories.run;

import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.utilities.Pref;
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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddRunPowershellScriptStage extends Stage
{
	/**
	 * Self-reference used inside the anonymous handlers, where this would name the handler instead
	 * of the stage.
	 */
	private AddRunPowershellScriptStage ref;
	private Stage parent;

	/**
	 * Pointer position within the scene at mouse press, kept so dragging moves the window without
	 * the grabbed point jumping.
	 */
	private double xOffset = 0; 
	private double yOffset = 0;
	private Stage stage;

	private TextField scriptPathTextfield;
	private TextField cmdLineTextfield;

	/**
	 * Switched on by setData; it selects whether saving updates editAction or creates a new
	 * action.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;

	public AddRunPowershellScriptStage(Stage parent, Object[] args)
	{
		ref = this;
		stage = this;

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

				// A blank or whitespace-only path shows a message and keeps the dialog open, so no
				// action is added or changed.
				if(scriptPathTextfield.getText() == null || scriptPathTextfield.getText().trim().isEmpty())
				{
					MessageUtil.showInfoMessage(Messages.getString("RunPowerScript.Message_not_selected_script_action_not_added"));
					return;
				}

				if(isEditing)
				{
					((RunPowershellScriptAction)editAction).setApplicationPath(scriptPathTextfield.getText());
					((RunPowershellScriptAction)editAction).setCommandLine(cmdLineTextfield.getText());

					// The edited action was changed in place, so the parent only needs to refresh
					// its lists; any other parent type gets no refresh.
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).reloadActionsAndEvents();
					} else if(parent instanceof FlowEditorStage) {
						((FlowEditorStage)parent).reloadActionsAndEvents();
					}

				} else {
					RunPowershellScriptAction action = new RunPowershellScriptAction();
					action.setApplicationPath(scriptPathTextfield.getText());
					action.setCommandLine(cmdLineTextfield.getText());

					// A parent of any other type receives nothing, and the new action is dropped
					// when the dialog closes.
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).addAction(action);
					} else if(parent instanceof FlowEditorStage) {
						((FlowEditorStage)parent).addAction(action);
					}
				}
				ref.close();
			}
		}));

		root.setTop(JavaFXUtils.addTitleBarHelp(this, Messages.getString("RunPowerScript.Title"), "/resources/help_run_powershell.txt"));
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		// Fixed 600 by 200 window; with the undecorated style set above, the custom title bar and
		// the drag handler are the only window chrome.
		Scene scene = new Scene(stageContainer, 600, 200);
		setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				// Escape hides the dialog without saving; every key press that reaches the scene
				// is consumed.
				if(event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				event.consume();
			}
        });

		setDraggable(root);
	}

	/**
	 * Example: pressing at scene (50, 20) and dragging to screen (400, 300) puts the window at
	 * (350, 280), keeping the grabbed point under the pointer.
	 */
	public void setDraggable(BorderPane root)
	{
		root.setOnMousePressed(new EventHandler<MouseEvent>() 
        {
            @Override 
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        
        root.setOnMouseDragged(new EventHandler<MouseEvent>() 
        {
            @Override 
            public void handle(MouseEvent event) {
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            }
        });
	}

	private VBox getLeftControls()
	{
		VBox box = new VBox(20);

		Label appPath = new Label(Messages.getString("RunPowerScript.Label_script_path"));
		appPath.getStyleClass().add("StandardLabel");

		Label cmdLine = new Label(Messages.getString("RunPowerScript.Label_optional_command_line"));
		cmdLine.getStyleClass().add("StandardLabel");

		box.getChildren().add(appPath);
		box.getChildren().add(cmdLine);

		VBox.setMargin(appPath, new Insets(32,10,0,25));
		VBox.setMargin(cmdLine, new Insets(0,10,0,25));

		return box;
	}

	private VBox getMiddelControls()
	{
		VBox box = new VBox(10);

		scriptPathTextfield = new TextField();
		scriptPathTextfield.getStyleClass().add("StandardTextfield");

		cmdLineTextfield = new TextField();
		cmdLineTextfield.getStyleClass().add("StandardTextfield");

		box.getChildren().add(scriptPathTextfield);
		box.getChildren().add(cmdLineTextfield);

		VBox.setMargin(scriptPathTextfield, new Insets(30,10,0,0));
		VBox.setMargin(cmdLineTextfield, new Insets(0,10,0,0));

		return box;
	}

	private VBox getRightControls()
	{
		// Read once when the controls are built, so a folder saved by an earlier click in the same
		// dialog is not used as the starting folder until a new dialog is opened.
		String lastPath = Pref.get().getLastPathScript();

		VBox box = new VBox(10);

		Button btn = new Button(Messages.getString("RunPowerScript.Button_choose"));
		btn.getStyleClass().add("StandardInframeButton");
		btn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) 
			{
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(Messages.getString("RunPowerScript.open_file_powershell_script_title"));                   
				fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(Messages.getString("RunPowerScript.open_file_powershell_script_extension"), "*.ps1"));

				File startingPathFile = new File(lastPath);
				// A stored folder that no longer exists is skipped, and the chooser opens at its
				// default location.
				if(startingPathFile.exists()) {
					fileChooser.setInitialDirectory(startingPathFile);
				}

				File chosenFile = fileChooser.showOpenDialog(stage);
				if(chosenFile != null)
				{
					scriptPathTextfield.setText(chosenFile.getAbsolutePath());
					// Stores the script's folder, not the file itself, as the next starting
					// folder.
					Pref.get().setLastPathScript(chosenFile.getParent());
				}
			}
        });

        box.getChildren().add(btn);
        VBox.setMargin(btn, new Insets(30,10,0,0));

        return box;
	}

	/**
	 * Loads an existing action's path and arguments into the fields and switches saving to edit
	 * mode; the cast assumes a RunPowershellScriptAction.
	 */
	public void setData(BaseAction editAction)
	{
		this.editAction = editAction;
		isEditing = true;

		scriptPathTextfield.setText(((RunPowershellScriptAction)editAction).getApplicationPath());
		cmdLineTextfield.setText(((RunPowershellScriptAction)editAction).getCommandLine());
	}
}
