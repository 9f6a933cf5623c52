/*
 * Shows an undecorated pop-up window listing categories with a checkbox each, bound to each
 * category's visible property, so ticking or unticking edits the caller's CategoryVisibilityState
 * objects directly. Closing the window through its title bar collects the names of the categories
 * left unticked into one comma-separated string and passes it to the CategorySelectionListener.
 * The window is then closed. The title bar also moves the window: a press records where the cursor
 * sits inside the window, and each drag moves the window so that point stays under the cursor.
 */
package app.frames;

import app.core.objects.CategoryVisibilityState;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class SelectingCategoriesStage extends Stage {

	/**
	 * Self reference used by the anonymous handlers, where a plain this would mean the handler
	 * object rather than the stage.
	 */
	private SelectingCategoriesStage ref = this;
	/**
	 * The caller's own list: the list view shows these objects, not copies, and the close handler
	 * reads the same objects after the user has toggled them.
	 */
	private ArrayList<CategoryVisibilityState> catVisibilities;

	public SelectingCategoriesStage(Stage callerStage,ArrayList<CategoryVisibilityState> catVisibilities,CategorySelectionListener listener) {
		this.catVisibilities = catVisibilities;
		createStage(callerStage, listener);
	}

	private void createStage(Stage callerStage, final CategorySelectionListener listener) {
		this.initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		BorderPane root = new BorderPane();
		
		BorderPane titleBar =  JavaFXUtils.addTitleBar(this,Messages.getString("CategorySelection.title"),new EventHandler<Event>() {
			
			@Override
			public void handle(Event event) {
				// Builds the hidden list with no leading comma: with A visible and B and C hidden
				// the result is "B,C", and with nothing hidden it is an empty string.
				String categoryStates = "";
				boolean firstHiddenCategory = true;
				for(CategoryVisibilityState state : catVisibilities)
				{
					if(!state.isVisible())
					{
						if(firstHiddenCategory)
						{
							categoryStates += state.getName();
							firstHiddenCategory=false;
						}
						else
							categoryStates += "," + state.getName();
					}
				}
				// The listener gets the string before the window closes; the listener is called on
				// every close, even if nothing was changed.
				listener.onSelectionChanged(categoryStates);
				ref.close();
			}
		});
		
		setDraggable(titleBar);
		root.setTop(titleBar);
		
		root.setCenter(getMainView());
		

		stageContainer.getChildren().add(root);

		setTitle("Hide Categories");
		Scene scene = new Scene(stageContainer, 300, 400);
		this.setScene(scene);
	}
	
	private Node getMainView()
	{
		VBox vbox = new VBox();
		
		ListView<CategoryVisibilityState> listView = new ListView<CategoryVisibilityState>();
		listView.getItems().addAll(this.catVisibilities);
		
		// The checkbox of each cell follows the item's isVisibleProperty; when that property is
		// writable, clicking the box writes back into it, which is how isVisible() sees the user's
		// choices later.
		final Callback<ListView<CategoryVisibilityState>, ListCell<CategoryVisibilityState>> defaultCellFactory = CheckBoxListCell.forListView(new Callback<CategoryVisibilityState, ObservableValue<Boolean>>() {
		    @Override
		    public ObservableValue<Boolean> call(CategoryVisibilityState item) {
		       return item.isVisibleProperty();
		    }
		});
		// Wraps the default checkbox cell factory so every cell also gets the dark background
		// while keeping its checkbox behaviour.
		listView.setCellFactory(lv -> {
		    ListCell<CategoryVisibilityState> cell = defaultCellFactory.call(lv);
		    cell.setStyle("-fx-background-color: #3e3e3e;");
		   
		    return cell ;
		});     
	   
	    // The large preferred height lets the list stretch to the height the 400-pixel scene
	    // leaves below the title bar, rather than keeping its smaller default height.
	    listView.setPrefHeight(5000);
	    
		vbox.getChildren().add(listView);
		
		return vbox;
	}
	

	// DRAG DROP Stage
	private double xOffset = 0;
	/**
	 * Cursor position inside the scene at the moment of the press, kept between the press and the
	 * drag events.
	 */
	private double yOffset = 0;

	/**
	 * On a drag the window's screen position is the cursor's screen position minus the press
	 * offset: a press at scene (40, 10) followed by a drag to screen (500, 300) puts the window at
	 * (460, 290).
	 */
	public void setDraggable(BorderPane root)
	{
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
	
	/**
	 * Callback that receives the comma-separated names of the hidden categories when the selection
	 * window is closed.
	 */
	public static interface CategorySelectionListener
	{
		public void onSelectionChanged(String newHiddenCategories); 
	}

	
}
