package app.core.alert;

import app.core.themes.AppThemeManager;
import app.frames.TPStage;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.StageStyle;

/**
 * A modal message window in the look of the app: a title, a message, optional extra content
 * and a row of buttons, each answering with its own result.
 */
public class TPAlert extends TPStage {

	private static final int WIDTH = 460;
	private static final int MAX_MESSAGE_HEIGHT = 420;

	private final VBox content = new VBox(10);
	private final HBox buttons = new HBox(10);
	private int result;

	/**
	 * @param closeResult the result when the window is closed without a button (Escape)
	 */
	public TPAlert(String title, String message, int closeResult) {
		result = closeResult;
		initStyle(StageStyle.UNDECORATED);
		initModality(Modality.APPLICATION_MODAL);
		setAlwaysOnTop(true);
		setTitle(title);

		StackPane container = new StackPane();
		JavaFXUtils.applyBaseStyling(container, this);
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());

		BorderPane root = new BorderPane();
		BorderPane titleBar = JavaFXUtils.addTitleBarWithoutControls(title);
		setDraggable(titleBar);
		root.setTop(titleBar);

		Label text = new Label(message);
		text.getStyleClass().add("StandardLabel");
		text.setStyle("-fx-text-fill: #ffffff;");
		text.setWrapText(true);
		text.setPrefWidth(WIDTH - 50);
		Text measure = new Text(message);
		measure.setFont(text.getFont());
		measure.setWrappingWidth(WIDTH - 50);
		double textHeight = measure.getLayoutBounds().getHeight() + 10;
		text.setMinHeight(textHeight);

		ScrollPane scroll = new ScrollPane(text);
		scroll.setFitToWidth(true);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scroll.setStyle("-fx-background: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";"
				+ "-fx-background-color: transparent;");
		scroll.setPrefViewportHeight(Math.min(textHeight, MAX_MESSAGE_HEIGHT));
		content.getChildren().add(scroll);
		content.setPadding(new Insets(20));
		content.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");
		root.setCenter(content);

		buttons.setAlignment(Pos.CENTER_RIGHT);
		buttons.setPadding(new Insets(10, 20, 20, 20));
		buttons.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");
		root.setBottom(buttons);

		container.getChildren().add(root);
		Scene scene = new Scene(container);
		scene.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				hide();
			}
		});
		setScene(scene);
		container.setPrefWidth(WIDTH);
	}

	/**
	 * Adds a node under the message.
	 */
	public void addContent(Node node) {
		content.getChildren().add(node);
	}

	/**
	 * Adds a button that closes the window with the given result.
	 */
	public Button addButton(String text, int buttonResult, boolean isPrimary) {
		Button button = new Button(text);
		button.getStyleClass().add(isPrimary ? "primaryButton" : "secundaryButton");
		button.setMinWidth(90);
		HBox.setHgrow(button, Priority.NEVER);
		button.setOnAction(event -> {
			result = buttonResult;
			hide();
		});
		if (isPrimary) {
			button.setDefaultButton(true);
		}
		buttons.getChildren().add(button);
		return button;
	}

	/**
	 * Shows the window on the screen of the mouse pointer and waits until it is closed.
	 * Must be called on the JavaFX thread.
	 *
	 * @return the result of the chosen button, or the close result
	 */
	public int showAndWaitForChoice() {
		sizeToScene();
		try {
			javafx.geometry.Point2D mouse = new Robot().getMousePosition();
			Rectangle2D bounds = Screen.getScreensForRectangle(mouse.getX(), mouse.getY(), 1, 1).get(0).getVisualBounds();
			setOnShown(event -> {
				setX(bounds.getMinX() + (bounds.getWidth() - getWidth()) * 0.5);
				setY(bounds.getMinY() + (bounds.getHeight() - getHeight()) * 0.5);
			});
		} catch (Exception e) {
			centerOnScreen();
		}
		showAndWait();
		return result;
	}
}
