/*
 * Shows the log file in a text area, reading it on a background daemon thread and handing the text
 * back to the FX thread for display. The view registers on the PubSub bus in its constructor and
 * unregisters in cleanup, and every RefreshLogMsg triggers another full reload. The first load is
 * queued with runLater, so the placeholder text is shown until the read finishes.
 */
package app.mainscreen.views.logging;

import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.mainscreen.views.BaseMainScreenView;
import app.mainscreen.views.logging.msg.RefreshLogMsg;
import app.utils.FileUtil;
import app.utils.OSUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.nio.charset.Charset;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class LogView extends BaseMainScreenView {
	
	private TextArea fileContainer;
	private Label title;
	
	/**
	 * constructor
	 */
	public LogView() {
		PubSub.get().register(this);
		
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		
	    fileContainer = new TextArea();
	    if(OSUtils.isWindowsOs())
	    	fileContainer.setStyle("-fx-text-fill: #eeeeee;-fx-font-family: Consolas;");
	    else
	    	fileContainer.setStyle("-fx-text-fill: #eeeeee;-fx-font-family: Courier;");
	    getChildren().add(fileContainer);
	    VBox.setVgrow(fileContainer, Priority.ALWAYS);
	    fileContainer.setText("Loading the log file... Please wait...");
	    VBox.setMargin(fileContainer, new Insets(26, 20, 20, 20));
	    
	    Platform.runLater(
	    	new Runnable() {
	    		@Override 
	    		public void run() {
	    			init();
	    		} 
	    	});
	}
	
	@Override
	public void cleanup() {
		// Unregistering first stops new refresh messages from starting reads while the view is
		// being torn down.
		PubSub.get().unregister(this);
		fileContainer.clear();
		fileContainer = null;
		getChildren().clear();
		super.cleanup();
	}

	@Override
	public void updateVisuals() {}
	
	/**
	 * Each message starts a separate read thread; if reads overlap, each replaces the text when it
	 * finishes, so the last one to finish wins.
	 */
	@Subscribe
	public void onRefreshLogMsg(RefreshLogMsg msg) {
		init();
	}
	
	/**
	 * load the log file in a background thread and show it
	 */
	private void init() {
		Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {
				// The whole file is read into memory as UTF-8 on this worker thread, keeping file
				// I/O off the FX thread.
				final String file = FileUtil.readFile(Logger.LOG_PATH.toFile().getAbsolutePath(), Charset.forName("UTF-8"));
				
				Platform.runLater(
	    			new Runnable() {
	    				@Override 
	    				public void run() {
	    					// cleanup sets fileContainer to null, so a read that finishes after
	    					// the view is gone is discarded.
	    					if(fileContainer != null) {
	    						fileContainer.clear();
	    						fileContainer.setText(file);
	    						fileContainer.appendText(" ");
	    						// Scrolling to the maximum offset shows the end of the file, where
	    						// the newest entries are.
	    						fileContainer.setScrollTop(Double.MAX_VALUE);
	    					}
	    				} 
	    			});

				// The task's return value is unused; the text reaches the UI only through
				// runLater.
				return null;
			}
		};
		
		// start thread
		Thread th = new Thread(task);
		// As a daemon thread, it will not keep the JVM running if the application exits mid-read.
		th.setDaemon(true);
		th.start();
	}

}
