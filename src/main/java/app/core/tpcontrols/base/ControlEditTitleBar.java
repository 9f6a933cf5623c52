/*
 * Builds a custom title bar for a TouchButtonStage, with a title label, an exit button and a
 * maximize toggle laid out in a BorderPane whose arrangement depends on the operating system. On
 * macOS the exit button sits on the left beside the title and the maximize button is never added
 * to the layout; elsewhere maximize and exit sit on the right with the title on the left. The exit
 * handler saves the window state and, unless the stage is flagged as resizing, cleans it up and
 * hides it.
 */
package app.core.tpcontrols.base;

import app.frames.TouchButtonStage;
import app.utils.OSUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class ControlEditTitleBar extends BorderPane {
	
	private Label titleLbl;
	private TouchButtonStage parentStage;
	
	private String title = "";
	
	public ControlEditTitleBar(TouchButtonStage parentStage, String initialTitle) {
		// The title must be stored before init runs, because init builds the label from this
		// field.
		title = initialTitle;
		this.parentStage = parentStage;
		init();
	}
	
	private void init() {
		getStyleClass().add("generalTitleBar");
		
		titleLbl = new Label(title);
		titleLbl.getStyleClass().add("generalTitleBarText");
		
		HBox buttonContainer = new HBox(10);
		
		Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		if (OSUtils.isMacOs())
			exitButton.getStyleClass().add("exitButtonMac");
		else
			exitButton.getStyleClass().add("exitButtonWin");
		exitButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				 // save the window location
				parentStage.saveWindowState();
				
        		// don't close, as window is resizing itself
        		if (parentStage.isStagedResized.get()) return;
        		
        		parentStage.isStagedResized.set(false);
        		
        		// call the cleanup of the window
        		parentStage.cleanUp();
        		
        		parentStage.hide();
        		
        		System.gc();
			}
			
		});
		
		Button maxButton = new Button();
		maxButton.getStyleClass().add("maxButton");
		maxButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Toggles the stage between maximized and its normal size on each click.
				if (parentStage.isMaximized()) {
					parentStage.setMaximized(false);
				} else{
					parentStage.setMaximized(true);
				}
			}
			
		});
		
		if (OSUtils.isMacOs()) {
			HBox leftContainer = new HBox(10);
			leftContainer.getChildren().add(exitButton);
			leftContainer.getChildren().add(titleLbl);
			this.setLeft(leftContainer);
			// On macOS this right-hand container stays empty, since only the exit button and title
			// are placed on the left.
			this.setRight(buttonContainer);
		} else {
			buttonContainer.getChildren().add(maxButton);
			buttonContainer.getChildren().add(exitButton);
			this.setRight(buttonContainer);
			this.setLeft(titleLbl);
		}
		
	}

	/**
	 * Updates both the stored title and the visible label; it relies on init having created the
	 * label, which the constructor does.
	 */
	public void changeTitle(String newTitle) {
		title = newTitle;
		titleLbl.setText(title);
	}

}
