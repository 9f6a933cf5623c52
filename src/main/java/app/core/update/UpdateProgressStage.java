/*
 * Downloads an update archive for the selected release track into a temporary file in the base
 * directory while a progress bar tracks the download, then unpacks it on a second background
 * thread. Unpacking only starts from the download task's succeeded handler, so the two tasks
 * always run in that order. Both tasks share the status label and the control container: a failure
 * in either one shows the failure message in the label, and a successful unpack replaces the
 * container's contents with a restart prompt. Files locked by a running executable are
 * force-closed and written again.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.logging.Logger;
import app.frames.Messages;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.utils.AsyncStreamProcessing;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.SystemInfo;
import app.utils.Tools;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

/**
 * General UI used for Touch Portal updates
 */
public class UpdateProgressStage extends TPStage {

	/**
	 * Alias of this, passed to the base styling helper.
	 */
	private UpdateProgressStage ref = this;
	private double width = 500;
	private double height = 150;

	private double xOffset = 0;
	private double yOffset = 0;
	/**
	 * Fixed total used as the progress denominator, not the real archive size: after 10485760
	 * bytes the bar shows 0.5, and a larger archive keeps the bar full.
	 */
	private long bytesizeUpdater = 20971520;
	private Task updaterTask;
	private Label status;
	private VBox controlContainer;
	/**
	 * Release track: 1 and 2 select their own archive, and any other value selects the default
	 * one.
	 */
	private int track = 2;
	private int remotePublicVersion = 200000;
	private int remoteSubVersion = 1;
	/**
	 * Shown in the title bar text; overwritten by the constructor.
	 */
	private String remoteVersion = "3.0";
	private long time = 0;

	/**
	 * Builds the whole window at once, which also starts the download task.
	 */
	public UpdateProgressStage(int track, String newVersion) {
		this.track = track;
		this.remoteVersion = newVersion;
		createStage();
	}

	private void createStage() {
		// Keeps the JavaFX runtime alive if this window is the last one closed, so the update can
		// finish.
		Platform.setImplicitExit(false);
		
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, ref);

		BorderPane root = new BorderPane();
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, "Updating Touch Portal to version "+this.remoteVersion+"..."); 
		setDraggable(titleBar);

		root.setTop(titleBar);
		root.setCenter(getMainView());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, width, height);
		setScene(scene);

		this.time = System.currentTimeMillis();

		Point pos = Tools.getStartLocation(MainStage.ref, width, height);
		setX(pos.x);
		setY(pos.y);
	}

	private Node getMainView() {
		this.controlContainer = new VBox();

		
		// The task must exist before the bar so the bar can bind to its progress property.
		this.updaterTask = runUpdateDownload();

		ProgressBar bar = new ProgressBar();
		
		bar.progressProperty().unbind();
		bar.progressProperty().bind(updaterTask.progressProperty());
		bar.setPrefWidth(476);
		bar.setMinWidth(476);
		bar.setMaxWidth(476);
		bar.setPrefHeight(20);
		controlContainer.getChildren().add(bar);
		VBox.setMargin(bar, new Insets(10, 10, 10, 10));
		
		updaterTask.messageProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				System.out.println(newValue);
			}
		});

		// Runs the download on its own thread; the task's succeeded and failed handlers still run
		// on the JavaFX thread.
		new Thread(updaterTask).start();
		status = new Label("Downloading update...");
		status.setPrefWidth(480);
		status.setMinWidth(480);
		status.setMaxWidth(480);
		status.setStyle("-fx-text-fill: white");
		

		VBox.setMargin(status, new Insets(10, 10, 10, 10));
		controlContainer.getChildren().add(status);

		return controlContainer;
	}

	

	private Task<Integer> runUpdateDownload() {
		return new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				
				Logger.get().log("Touch Portal Updater", "Download update file started");
				// Running count of bytes written, fed to updateProgress.
				long skipped = 0;

				File updaterFile = new File(Api.getBaseDir() + File.separator + "updater.tmp");
				System.out.println("Updater file: "+updaterFile.getAbsolutePath());
				Logger.get().log("Touch Portal Updater", "Temporary update file stored in : "+ updaterFile.getAbsolutePath());

				String downloadUrl = "https://www.touch-portal.com/downloads/update.zip";
				switch(track) {
				case 1: downloadUrl = "https://www.touch-portal.com/downloads/update_beta.zip"; break;
				case 2: downloadUrl = "https://www.touch-portal.com/downloads/update_alpha.zip"; break;
				}

				try(BufferedInputStream in = new BufferedInputStream(new URL(downloadUrl).openStream());
						FileOutputStream fileOutputStream = new FileOutputStream(updaterFile)) {
					byte dataBuffer[] = new byte[1024];
					int bytesRead;
					// Copies in 1 KB chunks until read returns -1 at end of stream, reporting
					// progress after each chunk.
					while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
						fileOutputStream.write(dataBuffer, 0, bytesRead);
						skipped += bytesRead;
						updateProgress(skipped, bytesizeUpdater);
					}
				} catch (IOException e) {
					Logger.get().log("Error", "Error downloading file: "+e.getMessage());
					// Rethrown so the task ends in the failed state and failed() shows the error
					// instead of starting the unpack.
					throw e;
				}

				return 0;
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				
				Logger.get().log("Touch Portal Updater", "Download completed");
				
				// Chains the second stage only after a complete download.
				startUpdatingFiles();
			}

			@Override
			protected void failed() {
				super.failed();
				status.setText(Messages.getString("Updater.update_failed"));
			}
		};
	}

	public void startUpdatingFiles() {
		new Thread(runUpdate()).start();
	}

	private Task<Integer> runUpdate() {
		return new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				
				// Marks the app as updating for the duration of the unpack; cleared again before
				// the result is decided.
				AppUpdater.get().setUpdating(true);
				
				Platform.runLater(() -> {status.setText("Updating Touch Portal...");});
				Logger.get().log("Touch Portal Updater", "Updating files");
				boolean isDirty = false;

				// Entries are extracted relative to the working directory, not the base directory
				// that holds the archive.
				String path = new File("").getAbsolutePath();
				File updaterFile = new File(Api.getBaseDir()+File.separator + "updater.tmp");

				File updateFile = new File(updaterFile.getAbsolutePath());

				byte[] buffer = new byte[1024];
				String currentFile = "";
				String currentFilePath = "";

				// A missing archive skips extraction and is flagged as a failure further down.
				if (updateFile.exists()) {
					try {
						FileInputStream fis = new FileInputStream(updateFile);
						ZipInputStream zis = new ZipInputStream(fis);

						ZipEntry ze = zis.getNextEntry();

						while (ze != null) {
							// Directory entries only create folders and carry no data to copy.
							if (ze.isDirectory()) {
								File newFile = new File(path + File.separator + ze.getName());
								newFile.mkdirs();
								zis.closeEntry();
								ze = zis.getNextEntry();
								continue;
							}

							String fileName = ze.getName();
							currentFile  = fileName;
							System.out.println("Unzipping file: "+fileName);
							Logger.get().log("Touch Portal Updater", "Unzipping file: "+fileName);

							// Archive paths may use backslashes; on macOS they are turned into the
							// platform separator.
							if (OSUtils.isMacOs()) {
								fileName = fileName.replace("\\", File.separator);
							}

							File newFile = new File(path + File.separator + fileName);

							// create all non exists folders
							// else you will hit FileNotFoundException for compressed folder
							new File(newFile.getParent()).mkdirs();
							currentFilePath = newFile.getAbsolutePath();
							Logger.get().log("Touch Portal Updater", "Saving file to: "+ newFile.getAbsolutePath());

							FileOutputStream fos;
							boolean isClosed = false;
							// FileNotFoundException can only come from opening the output stream,
							// so no bytes of the entry have been read yet when it is caught.
							try {
								fos = new FileOutputStream(newFile);

								int len;
								while ((len = zis.read(buffer)) > 0) {
									fos.write(buffer, 0, len);
								}

								fos.close();
							}catch(FileNotFoundException fileE) {
								isClosed = tryCloseingFile(newFile);
								if(isClosed) {
									Logger.get().log("Touch Portal Updater","File still running but closed file: "+newFile.getAbsolutePath());
								}else {
									Logger.get().log("Touch Portal Updater", "File still running but could not close file: "+newFile.getAbsolutePath());	
								}
							}

							// when the locking process was killed, the same entry is written again
							if(!isClosed) {
								zis.closeEntry();
								ze = zis.getNextEntry();
							}
						}

						zis.closeEntry();
						zis.close();

						fis.close();
					}catch(IOException e) {
						Logger.get().logError("Touch Portal Updater", "Failed unzipping: "+ e.getMessage());
						isDirty = true;
					}
				}

				// The archive is removed after extraction, even after a failed unpack; a missing
				// archive counts as a failure.
				if (updateFile.exists()) {
					updateFile.delete();
				}else {
					isDirty = true;
				}
				
				System.err.println("Finished updater. Next step is showing user options");
				AppUpdater.get().setUpdating(false);
				// Throwing makes the task fail, so failed() shows the error instead of the restart
				// prompt.
				if (isDirty) {
					throw new IOException("Updating files failed");
				}
				return 0;
			}
			
			@Override
			protected void succeeded() {
				super.succeeded();
				
				System.err.println("Succeeded?");
				

				// Removes the progress bar and status label and puts the restart message and
				// button in their place.
				controlContainer.getChildren().clear();

				
				Label lbl = new Label(Messages.getString("Updater.tp_needs_restart"));
				lbl.setStyle("-fx-text-fill: #ffffff;");
				lbl.setWrapText(true);
				VBox.setMargin(lbl, new Insets(10, 10, 10, 10));
				controlContainer.getChildren().add(lbl);
				
				Button btnRestartButton = new Button(Messages.getString("Updater.btn_restart"));

				btnRestartButton.setOnAction((event) ->{
					Logger.get().log("Touch Portal Updater", "Restarting TP...");

					String exePath = SystemInfo.getInstance().getJava_firewall_entry();
					Logger.get().log("Touch Portal Updater", "Exe Location: "+exePath);

					// A blank executable path means no automatic restart; the user is told to
					// restart by hand and the app keeps running.
					if(SystemInfo.getInstance().getJava_firewall_entry().isBlank()) {
						MessageUtil.showInfoMessage(Messages.getString("Updater.failed_auto_restart_need_manual_restart"));
					}else {
						try {
							Logger.get().log("Touch Portal Updater", "Restarting : "+ exePath);
							Runtime.getRuntime().exec(new String[]{exePath});
						} catch (IOException e) {
							Logger.get().log("Touch Portal Updater", "Restarting : failed: "+ e.getMessage());
						}
						// Exits even if launching the new process threw, after logging the error.
						System.exit(0);
					}
				});
				btnRestartButton.getStyleClass().add("SettingsButtonBlue");
				VBox.setMargin(btnRestartButton, new Insets(10, 10, 10, 10));
				controlContainer.getChildren().add(btnRestartButton);
			}

			@Override
			protected void failed() {
				super.failed();
				status.setText(Messages.getString("Updater.update_failed"));
			}
		};
	}

	/**
	 * Force-ends processes whose image name matches the file name, so a locked executable can be
	 * overwritten. Returns false without running anything if the file is absent or its name has no
	 * ".exe"; otherwise returns true only when the command exits with code 0.
	 */
	protected boolean tryCloseingFile(File testFile) {
		if(!testFile.exists()) {
			return false;
		}
		if(!testFile.getName().contains(".exe")) {
			return false;
		}

		ProcessBuilder pb = null;
		
		// Uses the Windows taskkill command: /F forces the stop and /IM matches by image name.
		pb = new ProcessBuilder("taskkill","/F", "/IM", testFile.getName());

		try {
			Process process = pb.start();
			// Both output streams are drained on their own readers so the child process cannot
			// block on a full pipe before waitFor returns.
			AsyncStreamProcessing outputReader = new AsyncStreamProcessing(process.getInputStream(), "()", "Touch Portal Updater");
			outputReader.start();

			AsyncStreamProcessing errorReader = new AsyncStreamProcessing(process.getErrorStream(), "(Error)", "Touch Portal Updater");
			errorReader.start();


			return process.waitFor() == 0;
		} catch (IOException e) {
			Logger.get().logError("Error", "Could not force the file to stop: " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			Logger.get().logError("Error", "Could not wait for closing file: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the folder that contains the application's code source, such as the jar's parent
	 * directory, logging it as the base folder.
	 */
	public static String getExeLocation() {
		CodeSource codeSource = MainJavaFXApp.class.getProtectionDomain().getCodeSource();
		File jarFile = null;
		try {
			jarFile = new File(codeSource.getLocation().toURI().getPath());
			String jarDir = jarFile.getParentFile().getPath();
			Logger.get().log("Info Gathering", "Base folder: "+jarDir);
			return jarDir;
		} catch (URISyntaxException e) {
			Logger.get().log("Error", "Could not retrieve the base folder: "+ e.getMessage());
		}

		// Reached only when the code source location cannot be turned into a URI.
		return "";
	}
}
