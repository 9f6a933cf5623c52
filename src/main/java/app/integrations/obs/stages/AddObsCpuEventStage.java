/*
 * Undecorated JavaFX dialog that creates or edits an OnObsCPUToTextEvent through one text field.
 * The constructor builds the layout. The bottom action handler reads the field, then either
 * changes the event given to setData or creates a new one, tells the parent when it is a
 * TouchButtonStage, and hides. setData must come after construction, because it writes into the
 * field the constructor creates. Escape hides the dialog, and the title bar drags it.
 */
package app.integrations.obs.stages;

import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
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
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddObsCpuEventStage extends Stage {

	/**
	 * Lets the drag handlers move this stage from inside their anonymous classes.
	 */
	private AddObsCpuEventStage ref = this;
	/**
	 * Stores where the press landed within the scene, so a drag keeps that same point under the
	 * cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	private TextField updateTextfield;

	/**
	 * Only setData sets this, and nothing clears it.
	 */
	private boolean isEditing = false;
	
	private BaseAction editAction = null;
	
	/**
	 * Stage to add or edit an OBS CPU to text event
	 */
	public AddObsCpuEventStage(final Stage parent , final Object[] args) {
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling( stageContainer , this );
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		BorderPane root = new BorderPane();
		root.setBottom( JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The text is read at click time, so it is whatever the field holds when the
				// action fires.
				String inputValue = updateTextfield.getText();
				
				if( isEditing ) {
					// In edit mode the given event is changed in place, and the parent is only
					// asked to reload, not to add anything.
					OnObsCPUToTextEvent action = (OnObsCPUToTextEvent) editAction;
					action.setText( inputValue );
					// With any other parent the text is still set, but no reload happens.
					if( parent instanceof TouchButtonStage ) {
						((TouchButtonStage) parent).reloadActionsAndEvents();
					}
					
				}else {
					OnObsCPUToTextEvent action = new OnObsCPUToTextEvent();
					action.setText(inputValue);
					if( parent instanceof TouchButtonStage ) {
						((TouchButtonStage) parent).addEvent(action);
					}
				}
				
				hide();
			}
		}) );
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddObsCpuEventStage.Title") );
		setDraggable(titleBar);
		root.setTop(titleBar);
		// This builds updateTextfield, which the action handler and setData both use.
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 550, 450);
		setScene(scene);
		
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if( event.getCode() == KeyCode.ESCAPE ) {
					hide();
				}
		    	// Every key event is consumed here, not only Escape.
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
				// Example: a press at scene point (30,10) and a drag to screen point (500,300)
				// move the stage to (470,290).
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}
	
	private BorderPane getLeftControls(){
		BorderPane box = new BorderPane();
		
		Label lblExplain = new Label( Messages.getString("AddObsCpuEventStage.Label_explain") );
		lblExplain.setWrapText(true);
		lblExplain.setPrefWidth(500);
		lblExplain.setMaxWidth(500);
		lblExplain.getStyleClass().add("StandardLabel");
		box.setTop(lblExplain);
		
		Label lblPage = new Label( Messages.getString("AddObsCpuEventStage.Label_update_text") );
		lblPage.getStyleClass().add("StandardLabel");
		box.setLeft(lblPage);
		
		updateTextfield = new TextField();
		updateTextfield.getStyleClass().add("StandardTextfield");
		updateTextfield.setPrefWidth(400);
		updateTextfield.setMaxWidth(400);
		box.setRight(updateTextfield);

		BorderPane.setMargin(lblExplain, new Insets(23, 10, 10, 10));
		BorderPane.setMargin(lblPage, new Insets(23, 10, 10, 10));
		BorderPane.setMargin(updateTextfield, new Insets(20, 10, 10, 10));
		
		return box;
	}
	
	/**
	 * The middle and right areas are empty VBoxes with spacing 10.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		
		return box;
	}
	
	private VBox getRightControls(){
		VBox box = new VBox(10);
		
		return box;
	}
	
	/**
	 * The argument must be an OnObsCPUToTextEvent, or the cast below throws a ClassCastException.
	 */
	public void setData( BaseAction editAction ) {
		this.editAction = editAction;
		isEditing = true;
		updateTextfield.setText( ((OnObsCPUToTextEvent)editAction).getText() );
	}
	

}
