/*
 * Dialog that creates a set-marker action from a user-entered description and hands it to the
 * window that opened it. The constructor builds an undecorated stage with the title bar on top, a
 * label on the left, the description field in the centre and an empty right column. The handler
 * passed to the bottom controls reads the field, substitutes the localised default when it is
 * blank, and adds the action only if the parent is a TouchButtonStage or FlowEditorStage. In
 * either case the dialog then closes. Escape hides the dialog, and dragging anywhere on the root
 * pane moves it.
 */
package app.integrations.twitch.stages;

import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.twitch.actions.TwitchSetMarkerAction;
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

public class AddTwitchSetMarkerStage extends Stage {

	/**
	 * Self-reference used by the anonymous handlers to close or hide this stage.
	 */
	private AddTwitchSetMarkerStage ref = this;
	
	private Stage parent;
	
	/**
	 * Pointer position within the scene at mouse press; the drag handler subtracts it from the
	 * screen position so the window keeps the same grab point.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage stage = this;
	
	private TextField markerDescTextfield;
	
	public AddTwitchSetMarkerStage(Stage parent, Object[] args) {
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
				String desc = "";
				// Null, empty or whitespace-only text falls back to the default. For example, "
				// " gives the default, while " x " is kept as " x " without trimming.
				if(AddTwitchSetMarkerStage.this.markerDescTextfield.getText() == null || AddTwitchSetMarkerStage.this.markerDescTextfield.getText().trim().isEmpty()) {
					desc = Messages.getString("AddTwitchSetMarkerStage.Default_description");
				}else {
					desc = AddTwitchSetMarkerStage.this.markerDescTextfield.getText();
				}

				TwitchSetMarkerAction action = new TwitchSetMarkerAction();
				action.setDescription(desc);
				
				if(parent instanceof TouchButtonStage) {
					((TouchButtonStage)parent).addAction(action);
				}else if(parent instanceof FlowEditorStage) {
					((FlowEditorStage)parent).addAction(action);
				}

				// The stage closes after confirming even when the parent is neither supported type
				// and the action was discarded.
				ref.close();
			}
		}));
		root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddTwitchSetMarkerStage.Title")));
		root.setLeft(getLeftControls());
		// getMiddelControls creates markerDescTextfield, which the confirm handler reads. The
		// handler only runs after the constructor has finished, so the field exists by then.
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 600, 200);
		this.setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>(){
			@Override
			 public void handle(KeyEvent event){
				if(event.getCode() == KeyCode.ESCAPE){ 
					AddTwitchSetMarkerStage.this.ref.hide();
				} 
				// Every key press is consumed here, not only Escape.
				event.consume();
			 }
		});
		
		setDraggable(root);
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
		        // Example: a press at scene (40, 10) with the pointer now at screen (500, 300)
		        // moves the stage to (460, 290).
		        stage.setX(event.getScreenX() - xOffset);
		        stage.setY(event.getScreenY() - yOffset);
		    }
		});
	}
	
	private VBox getLeftControls() {
		VBox box = new VBox(20);
		
		Label lblDescription = new Label(Messages.getString("AddTwitchSetMarkerStage.Label_description"));
		lblDescription.getStyleClass().add("StandardLabel");
		box.getChildren().add(lblDescription);
		VBox.setMargin(lblDescription, new Insets(32, 10, 0, 25));
		
		return box;
	}
	
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		
		markerDescTextfield = new TextField();
		markerDescTextfield.getStyleClass().add("StandardTextfield");
		box.getChildren().add(markerDescTextfield);
		VBox.setMargin(markerDescTextfield, new Insets(30, 10, 0, 0));
		
		// Prefilled with the default description, so confirming without editing gives the same
		// text as the blank fallback.
		markerDescTextfield.setText(Messages.getString("AddTwitchSetMarkerStage.Default_description"));

		return box;
	}
	
	private VBox getRightControls() {
		VBox box = new VBox(10);
		return box;
	}
}
