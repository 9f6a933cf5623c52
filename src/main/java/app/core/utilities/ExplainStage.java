/*
 * Shows a message in a borderless popup window that can be dragged by its title bar and closed
 * with Escape or the bottom OK/close bar. While the content is built, getMiddelControls measures
 * the wrapped message and sets the stage height, so the window grows with the text.
 */
package app.core.utilities;

import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ExplainStage extends Stage {

	/**
	 * A reference to this stage, so the anonymous handlers can reach the stage directly.
	 */
	private ExplainStage ref = this;

	/**
	 * These hold where the pointer sat inside the scene when the title bar was pressed.
	 * Subtracting them while dragging keeps that same grab point under the cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	
	private String msg = "";
	private int height = 100;

	public ExplainStage(String msg) {
		this.msg = msg;
		BorderPane root = new BorderPane();
		
		initStyle(StageStyle.UNDECORATED);
		
		StackPane container = new StackPane();
		JavaFXUtils.applyBaseStyling(container, this);
		container.getStylesheets().add("frames.css");
		container.getStyleClass().add("helpStage");
		root.setBottom(JavaFXUtils.addBottomOkClose(ref));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("SettingsHelpFrame.Title")); //$NON-NLS-1$
		
		setDraggable(titleBar);
		
		root.setTop(titleBar);
		root.setCenter(getMiddelControls());
		
		container.getChildren().add(root);
		
		Scene scene = new Scene(container, 500, height);
		setScene(scene);
		
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				} 
				// Every key event is consumed, not only Escape, so no key press reaches other
				// handlers.
				event.consume();
			}
		});

	}
	
	public void setDraggable(BorderPane node) {
		node.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		
		node.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private VBox getMiddelControls() {

		VBox box = new VBox(10);
		box.setStyle("-fx-background-color: #333333;");
		Label text = new Label(msg);
		text.getStyleClass().add("StandardLabel");
		text.setStyle("-fx-background-color: #333333;");
		text.setWrapText(true);
		box.getChildren().add(text);
		VBox.setMargin(text, new Insets(20,20,20,20));
		
		// Measure the wrapped text to size the stage
		Text calc = new Text(msg);
		// 460 is the 500-wide scene minus the 20-pixel left and right margins of the label, so the
		// measured wrapping matches the label's.
		calc.setWrappingWidth(460);
		// Height is the wrapped text height plus 40 for the label's top and bottom margins, plus
		// 50 and 40 more. For example, text 60 pixels high gives 60+40+50+40 = 190.
		ref.setHeight(calc.getBoundsInLocal().getHeight()+40+50+40);
		
		return box;
	}

}
