/*
 * Builds an undecorated JavaFX window with three text fields for an id, a display name and a
 * default value, and saves them through CustomStateManager. The constructor builds the layout: a
 * draggable title bar, a left column of fields, and empty middle and right columns. It then places
 * the stage using Tools.getStartLocation relative to MainStage.ref. Save checks the input and
 * calls updateAndSave if setData has switched the stage to editing, or addAndSave otherwise. It
 * passes the result to the OnResultListener and then hides the stage.
 */
package app.mainscreen.views.customstates.stages;

import app.core.alert.MessageUtil;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Point;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddCustomStateStage extends Stage {

	/**
	 * Lets the anonymous handlers below refer to the stage itself, since inside them this is the
	 * handler.
	 */
	private AddCustomStateStage ref = this;
	// offsets for dragging the stage
	private double xOffset = 0;
	private double yOffset = 0;
	
	
	/**
	 * Created by getLeftControls during construction, so all three are non-null once the
	 * constructor returns.
	 */
	private TextField idField, prettyNameField, initValueField;
	
	
	/**
	 * when true the id field won't allow editing
	 */
	private boolean isEditing = false;
	
	/**
	 * If the user wants to edit an entry, this is the edited one. 
	 * 
	 */
	private CustomState editState = null;
	
	
	
	/**
	 * 
	 * @param args
	 * @param onResultListener
	 */
	public AddCustomStateStage(Object[] args, OnResultListener onResultListener) {
		
		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, AddCustomStateStage.this);
		
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(Messages.getString("General_cancel"), new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				ref.hide();
				onResultListener.onCanceled();
			}
		}, Messages.getString("General_save"), new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				
				// Trimming comes before the emptiness check, so a field holding only whitespace
				// counts as empty; the default value may stay empty.
				final String id = idField.getText().trim();
				final String name = prettyNameField.getText().trim();
				final String def = initValueField.getText().trim();
				
				if(!id.isEmpty() && !name.isEmpty()) {
					
					//block spaces in id:
					if(id.contains(" ")) {
						// Only the space character is tested, after outer whitespace is trimmed:
						// "a b" is rejected here, while " ab " is saved as "ab".
						MessageUtil.showInfoMessage(Messages.getString("BadCustomState.used_spaces_in_id"));
						return;
					}
					
					CustomState savedState = null;
					// The id field is disabled in edit mode, so the id passed to updateAndSave is
					// the one setData loaded.
					if(isEditing) {
						savedState = CustomStateManager.getInstance().updateAndSave(id, name, def);
					} else {
						savedState = CustomStateManager.getInstance().addAndSave(id, name, def);
					}
					// The listener gets whatever the manager returned before the stage hides.
					onResultListener.onSuccess(savedState);
					
					ref.hide();
				} else {
					// Reached when the id or the name is empty; the dialog stays open so the user
					// can correct it.
					MessageUtil.showInfoMessage(Messages.getString("BadCustomState.not_all_fields_supplied"));
				}
				
			}
		}));
			
		// top title bar and make it draggable
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddCustomStateStage.Title"));
		// Only the title bar gets the drag handlers, so pressing elsewhere in the window does not
		// move it.
		setDraggable(titleBar);
		root.setTop(titleBar);
		
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		// add root to stack pane node
		stageContainer.getChildren().add(root);

		// finish setup of stage
		Scene scene = new Scene(stageContainer, 450, 500);

		this.setScene(scene);
		
		// Unlike the cancel button, Escape only hides the stage and does not notify the listener.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				// Every key press is consumed here, not only Escape.
				event.consume();
			}
		});
		// get the position on screen where we can show this stage:
		Point pos = Tools.getStartLocation(MainStage.ref, 450, 500);
		// The size passed to getStartLocation matches the 450x500 scene, so the position is
		// computed for the real window size.
		this.setX(pos.x);
		this.setY(pos.y);
	}

	public void setDraggable(BorderPane root) {
		// remember where the drag started
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Scene coordinates at press time are the pointer's offset inside the window.
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		// move the stage along with the mouse
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Subtracting the stored offset keeps the pointer on the same spot of the window:
				// pressed at scene (30,10) and dragged to screen (500,300), the stage moves to
				// (470,290).
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}
	
	/**
	 * Right side of the screen
	 */
	private VBox getRightControls() {
		// Left empty, so the right region of the BorderPane holds only this spacer box.
		VBox box = new VBox(10);
		
		
		return box;
	}

	/**
	 * Middle part.
	 */
	private VBox getMiddelControls() {
		// Left empty; the center region holds only this box.
		VBox box = new VBox(10);
		
	
		return box;
	}

	/**
	 * Left side of the screen
	 */
	private VBox getLeftControls() {

		VBox box = new VBox(20);
		BorderPane.setMargin(box, new Insets(20, 20, 20, 20));
		
		// base id definition
		HBox idLine = new HBox(10);
		Label lblId = new Label(Messages.getString("AddCustomStateStage.label_custom_state_id"));
		lblId.getStyleClass().add("StandardLabelBold");
		JavaFXUtils.setNodeExactWidth(lblId, 200);
		idField = new TextField();
		// The constructor calls this while isEditing is still false, so this branch does not run
		// then; setData disables the field itself.
		if(isEditing) {
			idField.setDisable(true);
		}
		JavaFXUtils.setNodeExactWidth(idField, 200);
		idField.getStyleClass().add("StandardTextfield");

		idLine.getChildren().addAll(lblId, idField);
		// Moves each label 4 px down relative to its text field in the row.
		HBox.setMargin(lblId, new Insets(4,0,0,0));
		
		Label lblIdExplain = new Label(Messages.getString("AddCustomStateStage.label_custom_state_id_explanation"));
		lblIdExplain.setWrapText(true);
		lblIdExplain.getStyleClass().add("washedWhiteLabel");
		// 480 - 20 - 50 = 410, which equals one row's width: a 200 px label, 10 px spacing and a
		// 200 px field.
		JavaFXUtils.setNodeExactWidth(lblIdExplain, 480 - 20 - 50);

		// pretty name for list display
		HBox prettyLine = new HBox(10);
		Label lblPrettyName = new Label(Messages.getString("AddCustomStateStage.label_custom_state_pretty_name"));
		lblPrettyName.getStyleClass().add("StandardLabelBold");
		JavaFXUtils.setNodeExactWidth(lblPrettyName, 200);
		prettyNameField = new TextField();
		JavaFXUtils.setNodeExactWidth(prettyNameField, 200);
		prettyNameField.getStyleClass().add("StandardTextfield");

		prettyLine.getChildren().addAll(lblPrettyName, prettyNameField);
		HBox.setMargin(lblPrettyName, new Insets(4,0,0,0));
		
		Label lblPrettyNameExplain = new Label(Messages.getString("AddCustomStateStage.label_custom_state_pretty_name_explanation"));
		lblPrettyNameExplain.setWrapText(true);
		lblPrettyNameExplain.getStyleClass().add("washedWhiteLabel");
		JavaFXUtils.setNodeExactWidth(lblPrettyNameExplain, 480 - 20 - 50);
		
		// defaults
		HBox defaultLine = new HBox(10);
		Label lblDefault = new Label(Messages.getString("AddCustomStateStage.label_custom_state_default_value"));
		lblDefault.getStyleClass().add("StandardLabelBold");
		JavaFXUtils.setNodeExactWidth(lblDefault, 200);
		initValueField = new TextField();
		JavaFXUtils.setNodeExactWidth(initValueField, 200);
		initValueField.getStyleClass().add("StandardTextfield");

		defaultLine.getChildren().addAll(lblDefault, initValueField);
		HBox.setMargin(lblDefault, new Insets(4,0,0,0));
		
		Label lblDefaultExplain = new Label(Messages.getString("AddCustomStateStage.label_custom_state_default_value_explanation"));
		lblDefaultExplain.setWrapText(true);
		lblDefaultExplain.getStyleClass().add("washedWhiteLabel");
		JavaFXUtils.setNodeExactWidth(lblDefaultExplain, 480 - 20 - 50);
		
		
		
		// add all to title box container
		box.getChildren().addAll(lblIdExplain, idLine, lblPrettyNameExplain, prettyLine, lblDefaultExplain, defaultLine);

		return box;
	}
	
	/**
	 * Use prefilled values instead of filling them in from null.
	 * @param editCustomState
	 */
	public void setData(CustomState editCustomState) {
		// Meant to be called after the constructor, when the fields exist and the null checks
		// pass; it disables the id field directly, because the disable check in getLeftControls
		// has already run.
		isEditing = true;
		editState = editCustomState;
		
		if(idField != null) {
			idField.setText(editCustomState.getId());
			idField.setDisable(true);
		}
		if(prettyNameField != null) {
			prettyNameField.setText(editCustomState.getPrettyName());
		}
		if(initValueField != null) {
			initValueField.setText(editCustomState.getDefaultValue());
		}
	}

	/**
	 * Callback for the dialog's outcome: onSuccess receives the saved state after save, and
	 * onCanceled fires only from the cancel button.
	 */
	public interface OnResultListener {
		public void onSuccess(CustomState state);
		public void onCanceled();
	}
}
