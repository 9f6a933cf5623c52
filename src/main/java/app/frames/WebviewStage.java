/*
 * Shows a URL in an undecorated 700 x 600 window with an embedded WebView. After each load that
 * completes successfully, the optional Listener receives the engine's current location together
 * with this stage. The bottom OK button runs the caller's handler if one is given, otherwise it
 * hides the window. Escape also hides it, and the title bar drags the window.
 */
package app.frames;

import app.utils.JavaFXUtils;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class WebviewStage extends Stage {
	private WebviewStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	private String url = "";
	private Listener listener;

	/**
	 * Constructor.
	 */
	public WebviewStage(String url, EventHandler<ActionEvent> eventHandler, Listener listener) {
		this.listener = listener;
		// Must be set before the layout is built, because getMiddelControls loads this URL.
		this.url = url;

		BorderPane helpRoot = new BorderPane();
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("helpStage");

		// A null handler gives OK a default that only hides the window. A caller-supplied handler
		// replaces that, so hiding is then up to the caller.
		if (eventHandler == null) {
			helpRoot.setBottom(JavaFXUtils.addBottomOk(ref, new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					ref.hide();
				}
			}));
		} else {
			helpRoot.setBottom(JavaFXUtils.addBottomOk(ref, eventHandler));
		}

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, "Webview");

		setDraggable(titleBar);
		helpRoot.setTop(titleBar);
		helpRoot.setLeft(getLeftControls());
		helpRoot.setCenter(getMiddelControls());
		helpRoot.setRight(getRightControls());

		stageContainer.getChildren().add(helpRoot);
		Scene scene = new Scene(stageContainer, 700, 600);
		setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				// All key presses are consumed here, not only Escape.
				event.consume();
			}
		});
	}

	/**
	 * Keeps the grabbed point of the title bar under the cursor while dragging, using the scene
	 * offset recorded on press.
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
	 * @return A VBox with the gui controls.
	 */
	private VBox getLeftControls() {
		VBox box = new VBox(20);

		return box;
	}

	/**
	 * Get the middel side gui controls.
	 * 
	 * @return A VBox with the gui controls.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		WebView browser = new WebView();
		final WebEngine webEngine = browser.getEngine();

		webEngine.load(url);

		// Fires for every successful load, including later navigation inside the view, reporting
		// the engine's location at that moment rather than the starting URL.
		webEngine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
			if (Worker.State.SUCCEEDED.equals(newValue)) {
				if (listener != null) {
					listener.onUrlChange(webEngine.getLocation(), ref);
				}
			}
		});

		box.getChildren().add(browser);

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

	/**
	 * Passing the stage lets the receiver react to the reached address, for example by hiding the
	 * window.
	 */
	public interface Listener {
		public void onUrlChange(String url, WebviewStage frame);
	}
}
