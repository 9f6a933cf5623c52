/*
 * Shows an undecorated progress window that downloads an asset from a URL into a temporary file,
 * installs it according to the URL's extension, and then hides itself. The constructor builds the
 * UI through getMainView, which creates the download task, binds the progress bar to it and starts
 * it on a new thread. The task runs off the JavaFX thread, so it updates the status label only
 * through Platform.runLater. It closes the window through kill, both after a failed download and
 * after installation.
 */
package app.mainscreen.views.assetmarket;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.ImportPageSummary;
import app.core.pages.PageManager;
import app.frames.Messages;
import app.frames.TPStage;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

public class DownloadAssetStage extends TPStage {

	private DownloadAssetStage ref = this;
	
	private Task<Integer> downloadTask;
	
	private Label status;
	/**
	 * Used as the total for progress reporting, so the bar's fraction is bytes received divided by
	 * this value. The constructor overwrites it with the caller's size.
	 */
	private long downloadSize = 100000L; // just a large init value. we'll be receiving the real value from the parameters
	
	private String url;
	private String name;
	
	public DownloadAssetStage(String url, String name, long size) {
		
		// Without this, hiding this stage when it is the last open window would shut down the
		// JavaFX runtime.
		Platform.setImplicitExit(false);
		
		this.downloadSize = size;
		this.url = url;
		this.name = name;

		this.initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		BorderPane root = new BorderPane();
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, "Downloading and installing '" + name + "'...");
		this.setDraggable(titleBar);
		
		root.setTop(titleBar);
		root.setCenter(this.getMainView());
		
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 500, 150);
		setScene(scene);
	}
	
	private Node getMainView() {
		
		VBox vbox = new VBox();
		
		// The task must exist before the progress bar can be bound to its progress property below.
		this.downloadTask = runUpdateDownload();
		
		ProgressBar bar = new ProgressBar();
		bar.progressProperty().unbind();
		bar.progressProperty().bind(this.downloadTask.progressProperty());
		bar.setPrefWidth(480);
		bar.setMinWidth(480);
		bar.setMaxWidth(480);
		bar.setPrefHeight(50);
		vbox.getChildren().add(bar);
		
		VBox.setMargin(bar, new Insets(10, 10, 10, 10));
		
		this.downloadTask.messageProperty().addListener(new ChangeListener<String>() {
		    @Override
		    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		    	System.out.println("Download output: " + newValue);
		    }
		});
		
		// Starts the download immediately, while the stage is still being built in the
		// constructor.
		new Thread(downloadTask).start();
		
		this.status = new Label("Downloading update...");
		this.status.setPrefWidth(480);
		this.status.setMinWidth(480);
		this.status.setMaxWidth(480);
		this.status.setStyle("-fx-text-fill: white");
		VBox.setMargin(this.status, new Insets(10, 10, 10, 10));
		vbox.getChildren().add(this.status);
		
		return vbox;
	}
	
	private void kill() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				DownloadAssetStage.this.hide();	
			}
		});
	}
	
	private Task<Integer> runUpdateDownload() {
		
		Task<Integer> task = new Task<Integer>() {
			
			@Override
			protected Integer call() throws Exception {

				// A fixed file name in the API base directory, so each download overwrites the
				// previous temporary file.
				File tmpAssetFile = new File(Api.getBaseDir() + File.separator + "asset.tmp");
	
				Logger.get().log("Asset Gallery", "Downloading '" + url + "' to temporary file '" + tmpAssetFile.getAbsolutePath() + "'");
				Logger.get().log("Asset Gallery", "Download size: '" + downloadSize + "'");
				
				try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
				FileOutputStream fileOutputStream = new FileOutputStream(tmpAssetFile)) {
					byte dataBuffer[] = new byte[1024];
					int bytesRead;
					long totalReported = 0;
					// Reads up to 1024 bytes per pass and writes exactly the number of bytes read,
					// so a short final chunk is copied without trailing buffer data.
					while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
						fileOutputStream.write(dataBuffer, 0, bytesRead);
						totalReported += bytesRead;
						// For example, after 512000 bytes of a 1024000-byte asset, the bar shows
						// 0.5.
						updateProgress(totalReported, downloadSize);
					}
				} catch (IOException e) {
					Logger.get().logError("Asset Gallery", "Could not download file: " + e.getLocalizedMessage());
					MessageUtil.showInfoMessage("Could not download asset. Please try again. For more information, check the log file.");
					kill();
					return 0;
				}
				
				// The label belongs to the scene graph, so the text change is posted to the JavaFX
				// thread instead of being made from the task thread.
				Platform.runLater(new Runnable() {					
					@Override
					public void run() {
						status.setText("Installing asset '" + name + "'...");
						
					}
				});
				
				// The install step is chosen by the trimmed URL's suffix, and the comparison is
				// case-sensitive: .tpi is imported as an icon pack and .tpz as pages.
				if (url.trim().endsWith(".tpi") ) {
					Tools.importIconPackByFile(tmpAssetFile);
				}  else if (url.trim().endsWith(".tpz")) {
					saveDownloadedPage(tmpAssetFile);
				} else if (url.trim().endsWith(".tpp")) {
					
				} else {
					MessageUtil.showInfoMessage("Unfortunately, the link is broken and could not be installed...");
				}
				
				// cleanup rubbish
				if (tmpAssetFile.exists()) {
					tmpAssetFile.delete();
				}
				
				kill();
				
				return 0;
			}
		};
		
		return task;
	}

	/**
	 * Imports a downloaded .tpz file through PageManager and maps the asynchronous result code to
	 * a localized message. A result code outside these four cases produces no message.
	 */
	protected void saveDownloadedPage(File selectedFile) {
		PageManager.get().importTpzFile(selectedFile, true, new PageManager.PageImportListener() {
			
			@Override
			public void onResult(ImportPageSummary summary) {

				switch(summary.getResultCode()) {	
			    		case Api.IMPORT_STATE_SUCCESS:
			    			if (summary.isHasMiscImages()) {
				    			MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_import_success_with_misc_images"));
			    			} else {
				    			MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_import_success"));			    				
			    			}
			    		break;
			    		
				    	case Api.IMPORT_STATE_FAILED:
				    		MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_cannot_import_file_unknown_error"));
				    	break;
				    	
				    	case Api.IMPORT_STATE_FILES_EXIST:
				    		MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_cannot_import_file_contains_existing_pages"));
				    	break;
			    		
			    		case Api.IMPORT_STATE_SUCCESS_BUT_RENAMED:
			    			MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_import_success_but_renamed"));
			    		break;
				}
			}
		});
	}
}
