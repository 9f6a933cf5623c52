/*
 * Shows a fixed 350 x 200 undecorated dialog with a wrapped message and two buttons that share the
 * bottom row. Cancel only hides it. The website button opens the updates site through Tools and
 * then hides the dialog. The title bar moves the window by dragging, and the centre and right
 * panes are empty boxes.
 */
package app.frames;

import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Dialog that points the user to the updates website.
 */
public class UpdateStage extends Stage {

	/**
	 * Self reference used by the anonymous handlers to move and hide this stage.
	 */
	private UpdateStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	private TouchButtonStage parent;

	/**
	 * Constructor.
	 */
	public UpdateStage() {
		this.parent = parent;
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();

		root.setBottom(getBottomButtons());

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("UpdateStage.Title"));

		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 350, 200);
		setScene(scene);
	}

	/**
	 * Press records the cursor's position inside the scene, and drag places the window so that
	 * point stays under the cursor. Pressing at scene (40, 10) and dragging to screen (500, 300)
	 * puts the window at (460, 290).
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

	/* ----------------------------------------- */

	/**
	 * Get the left side gui controls.
	 * 
	 * @return A BorderPane with the gui controls.
	 */
	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();
		Label lblPage = new Label(Messages.getString("UpdateStage.message"));
		lblPage.getStyleClass().add("StandardLabel");
		// Capped at 300 wide with wrapping, so a long message breaks into lines inside the 350
		// wide dialog.
		lblPage.setMaxWidth(300);
		lblPage.setPrefWidth(300);
		lblPage.setWrapText(true);

		box.setTop(lblPage);
		BorderPane.setMargin(lblPage, new Insets(10, 10, 10, 10));

		return box;
	}

	/**
	 * Get the middel side gui controls.
	 * 
	 * @return A VBox with the gui controls.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Get the Right side gui controls.
	 * 
	 * @return A VBox with the gui controls.
	 */
	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	private HBox getBottomButtons() {
		HBox pane = new HBox();

		pane.setAlignment(Pos.BOTTOM_RIGHT);

		Button btnCancel = new Button(Messages.getString("General_cancel"));
		// Both buttons ask for the same large width and may grow, so they split the row equally
		// whatever the dialog width.
		btnCancel.setPrefWidth(2500);
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ref.hide();
			}
		});
		btnCancel.getStyleClass().add("secundaryButton");

		Button btnAdd = new Button(Messages.getString("UpdateStage.goto_website"));
		btnAdd.setPrefWidth(2500);
		btnAdd.getStyleClass().add("primaryButton");

		btnAdd.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Tools.openUpdatesWebsite();
				ref.hide();
			}
		});

		pane.getChildren().add(btnCancel);
		pane.getChildren().add(btnAdd);

		HBox.setHgrow(btnCancel, Priority.ALWAYS);
		HBox.setHgrow(btnAdd, Priority.ALWAYS);

		return pane;
	}

}
