/*
 * Builds an undecorated dialog in which the user picks a Streamlabs OBS scene, one of its scene
 * items and whether to wait for it being shown or hidden. Choosing a scene refills the source list
 * through loadSources. Confirming reads the source and value boxes, builds an
 * OnStateAwarenessChangedEvent from them, hands it to the parent button and closes. Dragging the
 * title bar moves the window, and Escape closes it without adding anything.
 */
package app.integrations.slobs;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.states.States;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsNode;
import app.integrations.slobs.v2.StreamlabsObsScene;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Stage to add an event on the visibility of a Streamlabs OBS source:
 * an {@link OnStateAwarenessChangedEvent} on the source visibility state of the chosen scene item.
 */
public class AddSlobsSourceVisibilityEventStage extends Stage {

	/**
	 * These are the two choices offered for the state; the chosen string is stored unchanged as
	 * the value of the event.
	 */
	private static final String VALUE_SHOWN = "Shown";
	private static final String VALUE_HIDDEN = "Hidden";

	/**
	 * Inside the anonymous mouse handlers this names the handler, so the drag code moves the
	 * window through this reference.
	 */
	private AddSlobsSourceVisibilityEventStage ref = this;
	/**
	 * These hold where inside the scene the pointer was pressed, and are kept from the press
	 * handler for the drag handler.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	private ComboBox<StreamlabsObsScene> scenesCombobox;
	private ComboBox<StreamlabsObsNode> sourcesCombobox;
	private ComboBox<String> valueCombobox;

	public AddSlobsSourceVisibilityEventStage(final Stage parent , final Object[] args) {
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling( stageContainer , this );
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		BorderPane root = new BorderPane();
		root.setBottom( JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				StreamlabsObsNode node = sourcesCombobox.getValue();
				// Returning here keeps the dialog open and adds nothing until both a source and a
				// value are chosen.
				if( node == null || valueCombobox.getValue() == null ) {
					// nothing chosen yet
					return;
				}
				
				OnStateAwarenessChangedEvent action = new OnStateAwarenessChangedEvent();
				// The state id is the visibility state's id with the node id appended, so each
				// scene item gets a state id of its own.
				action.setStateId( States.STATE_SLOBS_SOURCE_VISIBILITY.id + node.getId() );
				action.setStateValue( valueCombobox.getValue() );
				action.setDescription( node.getName() );
				// A parent that is not a TouchButtonStage receives no event, yet the dialog still
				// closes below.
				if( parent instanceof TouchButtonStage ) {
					((TouchButtonStage) parent).addEvent(action);
				}
				
				hide();
			}
		}) );
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("TouchObjectFrame.MenuItem_slobs_on_scene_item_visibility") );
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setCenter(getControls());
		
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 550, 450);
		setScene(scene);
		
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if( event.getCode() == KeyCode.ESCAPE ) {
					hide();
				}
		    	// Every key press is consumed, not only Escape, so none travels further along the
		    	// event chain.
		    	event.consume();
			}
		});
		
	}
	
	/**
	 * Moves the window so the grabbed point stays under the pointer. Pressed at scene point (40,
	 * 10) and dragged to screen point (500, 300), the window goes to (460, 290).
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
	
	private BorderPane getControls(){
		BorderPane box = new BorderPane();
		
		Label lblExplain = new Label( Messages.getString("AddSlobsSourceVisibilityEventStage.Label_explain") );
		lblExplain.setWrapText(true);
		lblExplain.setPrefWidth(500);
		lblExplain.setMaxWidth(500);
		lblExplain.getStyleClass().add("StandardLabel");
		box.setTop(lblExplain);
		
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		
		Label lblScene = new Label( Messages.getString("AddSlobsSourceVisibilityEventStage.Label_scene") );
		lblScene.getStyleClass().add("StandardLabel");
		scenesCombobox = new ComboBox<>();
		scenesCombobox.setPrefWidth(350);
		scenesCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsScene>() {
			@Override
			protected void updateItem(StreamlabsObsScene item, boolean empty) {
				super.updateItem(item, empty);
				setText( empty || item == null ? null : item.getName() );
			}
		});
		// The scenes are copied into the box once, when the dialog is built, so scenes that appear
		// later are not listed until it is opened again.
		scenesCombobox.getItems().addAll( StreamlabsOBS.get().getScenes() );
		// Each new choice of scene refills the source box with that scene's items.
		scenesCombobox.setOnAction(event -> loadSources( scenesCombobox.getValue() ));
		
		Label lblSource = new Label( Messages.getString("AddSlobsSourceVisibilityEventStage.Label_source") );
		lblSource.getStyleClass().add("StandardLabel");
		sourcesCombobox = new ComboBox<>();
		sourcesCombobox.setPrefWidth(350);
		sourcesCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsNode>() {
			@Override
			protected void updateItem(StreamlabsObsNode item, boolean empty) {
				super.updateItem(item, empty);
				setText( empty || item == null ? null : item.getName() );
			}
		});
		
		Label lblState = new Label( Messages.getString("AddSlobsSourceVisibilityEventStage.Label_state") );
		lblState.getStyleClass().add("StandardLabel");
		valueCombobox = new ComboBox<>();
		valueCombobox.setPrefWidth(350);
		valueCombobox.getItems().addAll( VALUE_SHOWN , VALUE_HIDDEN );
		valueCombobox.setValue( VALUE_SHOWN );
		
		grid.add(lblScene, 0, 0);
		grid.add(scenesCombobox, 1, 0);
		grid.add(lblSource, 0, 1);
		grid.add(sourcesCombobox, 1, 1);
		grid.add(lblState, 0, 2);
		grid.add(valueCombobox, 1, 2);
		box.setCenter(grid);

		BorderPane.setMargin(lblExplain, new Insets(23, 10, 10, 10));
		BorderPane.setMargin(grid, new Insets(20, 10, 10, 10));
		
		return box;
	}
	
	/** The scene items (not the folders) of the scene */
	private void loadSources( StreamlabsObsScene scene ) {
		// Clearing first keeps the items of an earlier scene out of the list, and a null scene
		// leaves the box empty.
		sourcesCombobox.getItems().clear();
		if( scene != null ) {
			for( StreamlabsObsNode node : scene.getNodes() ) {
				// Only nodes with a scene item id are offered, and the others never reach the
				// state id built on confirm.
				if( node.getSceneItemId() != null ) {
					sourcesCombobox.getItems().add(node);
				}
			}
		}
	}

}
