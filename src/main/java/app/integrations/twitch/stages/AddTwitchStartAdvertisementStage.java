/*
 * Dialog that creates an advertisement action for a chosen duration and passes it to the window
 * that opened it. The constructor lays out an explanation, a duration label and a combo box on the
 * left, empty centre and right columns, and the title bar, which is the only drag handle.
 * fillPages then loads the fixed durations into the combo box. The handler given to the bottom
 * controls parses the selected value into an integer for the new action. With no selection it
 * shows an info message and leaves the dialog open; Escape hides it.
 */
package app.integrations.twitch.stages;

import app.core.alert.MessageUtil;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.twitch.actions.TwitchStartAdertisementAction;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddTwitchStartAdvertisementStage extends Stage {

	private AddTwitchStartAdvertisementStage ref = this;

	private double xOffset = 0;
	private double yOffset = 0;

	private Stage parent;

	/**
	 * Duration choices are kept as strings and parsed to an int only on confirm.
	 */
	private ComboBox<String> adTimeComboBox; 

	/**
	 * Creates the stage
	 * 
	 * @param parent
	 */
	public AddTwitchStartAdvertisementStage(Stage parent, Object[] args) {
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
				
				// The value stays null until the user picks an entry, because fillPages adds the
				// items without selecting one.
				if(adTimeComboBox.getValue() != null) {
					String adTime = adTimeComboBox.getValue();

					TwitchStartAdertisementAction action = new TwitchStartAdertisementAction();
					// Values come only from the fixed list in fillPages, and the combo box is not
					// made editable. parseInt therefore receives a numeric string, for example
					// "90" gives 90.
					action.setAdTime(Integer.parseInt(adTime));

					// Only these two parent types receive the action; for any other parent the
					// action is discarded, but the dialog is still hidden.
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).addAction(action);
					}else if(parent instanceof FlowEditorStage) {
						((FlowEditorStage)parent).addAction(action);
					}
					ref.hide();
				}else {
					MessageUtil.showInfoMessage(Messages.getString("AddTwitchStartAdvertisementStage.Message_not_selected_duration_action_not_added"));
				}
			}
		}));
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddTwitchStartAdvertisementStage.Title"));
		// Only the title bar is draggable in this dialog, whereas the set-marker dialog drags by
		// its whole root.
		setDraggable(titleBar);
		root.setTop(titleBar);

		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, 605, 220);
		this.setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>(){
			@Override
			public void handle(KeyEvent event){
				if(event.getCode() == KeyCode.ESCAPE){ 
					ref.hide();
				} 
				// Every key press is consumed here, whether or not it is Escape.
				event.consume();
			}
		});		

		//Fill the ad durations
		fillPages();
	}

	/**
	 * Add draggable behaviour to the stage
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
				// Same grab-point arithmetic: a press at scene x 50 with the pointer at screen x
				// 700 places the stage at x 650.
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	/**
	 * Get the container with all the controls on the left of the stage  
	 */
	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();

		Label info = new Label(Messages.getString("AddTwitchStartAdvertisementStage.Label_advertisement_explanation"));
		info.getStyleClass().add("StandardLabel");
		info.setWrapText(true);
		// 585 plus the 10 px left and right margins matches the 605 px scene width, so the
		// explanation wraps inside the window.
		info.setMaxWidth(585);
		box.setTop(info);
		
		Label lblPage = new Label(Messages.getString("AddTwitchStartAdvertisementStage.Label_advertisement_duration"));
		lblPage.getStyleClass().add("StandardLabel");
		box.setLeft(lblPage);

		adTimeComboBox = new ComboBox<String>();
		adTimeComboBox.getStyleClass().add("StandardComboBox");
		adTimeComboBox.getStyleClass().add("pageSelectorCombobox");		
		box.setRight(adTimeComboBox);
		
		BorderPane.setMargin(info, new Insets(10, 10, 10, 10));
		BorderPane.setMargin(lblPage, new Insets(10, 10, 10, 10));
		BorderPane.setMargin(adTimeComboBox, new Insets(10, 10, 10, 10));

		return box;
	}

	/**
	 * Get the container with all the controls in the center of the stage  
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);


		return box;
	}

	/**
	 * Get the container with all the controls on the right of the stage  
	 */
	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}
	

	/**
	 * Fill the ad duration combobox.
	 */
	private void fillPages() {
		// Clearing first keeps the list at exactly six entries if this runs again, instead of
		// appending duplicates.
		adTimeComboBox.getItems().clear();
		String[] adTime = new String[] {"30", "60", "90", "120", "150", "180"};
		adTimeComboBox.getItems().addAll(adTime);
	}
}
