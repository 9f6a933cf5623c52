/*
 * Shows a small dialog where the user picks a macOS volume action from a combo box. OK turns the
 * chosen label into an AppleAction and hands it to the opening stage, which must be a
 * TouchButtonStage or FlowEditorStage to receive it. Escape or a successful OK hides the dialog,
 * and OK with nothing picked shows a message instead.
 */
package app.os.macos;

import app.core.alert.MessageUtil;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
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

public class AddAppleSpecialActionStage extends Stage {

	/**
	 * Lets the anonymous handlers hide and move this stage.
	 */
	private AddAppleSpecialActionStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	private ComboBox<String> appleActionComboBox;

	public AddAppleSpecialActionStage(Stage parent, Object[] args) {
		this.parent = parent;
		this.initStyle(StageStyle.UNDECORATED);

		
		// Base container for stage:
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		Scene scene;
		BorderPane root = new BorderPane();

		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// The combo box has no value until the user picks one, so null means nothing was
				// selected.
				if (appleActionComboBox.getValue() != null) {

					String selectedAction = appleActionComboBox.getValue();
					AppleAction action = new AppleAction();
					// Maps the displayed label back to its numeric code; the combo box holds only
					// labels taken from AppleAction's constants, so each one matches a case.
					action.setActionByString(selectedAction);

					// For any other parent type the action is dropped, yet the dialog still hides.
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
					ref.hide();
				} else {
					MessageUtil.showInfoMessage(Messages.getString("AddAppleSpecialActionFrame.Message_no_action_selected"));
				}
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this,
				Messages.getString("AddGoToPageActionFrame.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);

		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		scene = new Scene(stageContainer, 605, 140);
		this.setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				// Every key is consumed here, not only Escape.
				event.consume();
			}
		});
		
		// Needs the combo box created by getLeftControls above, so it must stay after the layout
		// calls.
		fillActions();
	}

	public void setDraggable(BorderPane root) {

		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				// Moves the window so the point grabbed in the title bar stays under the cursor.
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();
		Label lblPage = new Label(Messages.getString("AddAppleSpecialActionFrame.Label_apple_special_action"));
		lblPage.getStyleClass().add("StandardLabel");
		box.setLeft(lblPage);

		appleActionComboBox = new ComboBox<String>();
		appleActionComboBox.getStyleClass().add("StandardComboBox");
		appleActionComboBox.getStyleClass().add("pageSelectorCombobox");
		box.setRight(appleActionComboBox);

		BorderPane.setMargin(lblPage, new Insets(10, 10, 10, 10));
		BorderPane.setMargin(appleActionComboBox, new Insets(10, 10, 10, 10));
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
	 * Clears before adding so a repeated call doesn't duplicate entries; only three of
	 * AppleAction's ten labels are offered.
	 */
	private void fillActions() {
		appleActionComboBox.getItems().clear();
		appleActionComboBox.getItems().add(AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP );
		appleActionComboBox.getItems().add(AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN );
		appleActionComboBox.getItems().add(AppleAction.APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE );
		
	}

}
