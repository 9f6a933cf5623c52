/*
 * Launches an external program, script or shortcut as a configurable action, and saves that setup
 * as JSON. Path, arguments, run type and the two script flags are fields. The editing row built by
 * getActionLayout writes them, fromJsonString restores them, and doAction reads them to pick how
 * the process is started. Processes started through a ProcessBuilder, the cmd /c script branch or
 * the bash branch get their output and error streams drained by AsyncStreamProcessing. Only the
 * plain batch-script branch can block until the process ends.
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.AsyncStreamProcessing;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.Tools;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class StartApplicationAction extends BaseAction {
	
	/**
	 * Windows run types use 1 to 3 and Mac run types use 11 and 12. The chosen value is saved as a
	 * plain int under KEY_RUN_TYPE, so these numbers must not change.
	 */
	public static final int TYPE_WINDOWS_EXECUTABLE = 1;
	public static final int TYPE_WINDOWS_SCRIPT = 2;
	public static final int TYPE_WINDOWS_LINK = 3;
	
	public static final int TYPE_MAC_EXECUTABLE = 11;
	public static final int TYPE_MAC_SCRIPT = 12;
	

	private static final long serialVersionUID = 8949667639940823002L;
	
	public static final String TYPE = "START_APPLICATION_ACTION";
	public static final String PRETTY_TYPE = "Start Application";
	public static final String PRETTY_TYPE_SCRIPT = "Start script";
	
	public static final int THEME_COLOR_INDEX = 5;
	
	private static final String KEY_PATH = "KEY_PATH";
	private static final String KEY_COMMANDLINE = "KEY_COMMANDLINE";
	/**
	 * The short keys below are written by toJson and read by fromJsonString; renaming one makes
	 * older saved actions lose that setting.
	 */
	private static final String KEY_WAIT_FOR_EXECUTION = "kWFE";
	
	private static final String KEY_RUN_TYPE = "kRT";
	private static final String KEY_OPEN_BATCH = "kOB";

	private TextFieldWithButton appPathController;
	/**
	 * Holds the command-line arguments, not an id; getActionLayout replaces this placeholder with
	 * a new field on each call.
	 */
	private TextField idField = new TextField();
	private ComboBox<String> valueCombobox = new ComboBox<>();
	
	private String applicationPath = "";
	private String commandLine = "";
	/**
	 * Only honoured by the batch-script branch that does not open a visible console.
	 */
	private Boolean waitForExecution = false;
	/**
	 * When true, a batch script runs in its own console window and waitForExecution is ignored.
	 */
	private boolean openBatchScreen = false;
	
	private int runType = TYPE_WINDOWS_EXECUTABLE;
	

	
	@Override
	public void doAction() {
		try {
			// Trimmed path and arguments joined by one space; used only when a Windows path begins
			// with a quote.
			String pathWithCommandLine = (applicationPath.trim() + " " + commandLine).trim();
			// The program's folder becomes the working directory of every process started with it
			// below.
			File parent = new File(applicationPath).getParentFile();
			
			Runtime runTime = Runtime.getRuntime();
			
			if (runType == TYPE_WINDOWS_SCRIPT) { //if we run a batch
				// Example: "C:\tools\build.bat" gives fileOnly "build.bat"; with parent "C:\tools"
				// as working directory, cmd finds the script by its bare name.
				int start = applicationPath.lastIndexOf("\\");
				String fileOnly = applicationPath.substring(start + 1);
				
				if (openBatchScreen) {
					// The outer cmd uses start to open a new window whose own cmd /k runs the
					// script and keeps that window open; no handle to it is kept, so nothing is
					// piped or awaited.
					String[] command = {
							"cmd.exe", "/k", "start", "cmd.exe", "/k",
							fileOnly, commandLine
							}; 
					runTime.exec(command, null, parent);
				} else { //run batch in cmd, display no shell command
					String[] command = {
							"cmd.exe", "/c",
							 fileOnly, commandLine
							}; 
					Process p = runTime.exec(command, null, parent);
					
					//Pipe out logs
					new AsyncStreamProcessing(p.getInputStream(), "LOG", "Batch Script").start();
					new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Batch Script").start();
					
					if (waitForExecution) {
						try {
							// Blocks the calling thread until the script exits.
							p.waitFor();
						} catch (InterruptedException e) {
							Logger.get().logError("Could not wait for batch process. Please ensure the batch file is properly set up.");
						}
					}
				}
				
			} 
			else if (runType == TYPE_WINDOWS_LINK) { //If we run a shortcut
				// Shortcuts are handed to cmd /c, giving for example ["cmd", "/c", "C:\x\app.lnk",
				// "-v"].
				ProcessBuilder pb = new ProcessBuilder(tokenizeFullPath(applicationPath, commandLine, "cmd", "/c"));
				pb.directory(parent);
				Process p = pb.start();
				
				new AsyncStreamProcessing(p.getInputStream(), "LOG", "Run Shortcut").start();
				new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Run Shortcut").start();
			} 
			else if (runType == TYPE_MAC_SCRIPT) { //If we run a mac scripts
				// Arguments are split on single spaces, so quoted arguments that contain spaces
				// are not kept together.
				String[] commands = this.commandLine.trim().split(" ");
				
				// Example: path "run.sh" and arguments "a b" give ["/bin/bash", "run.sh", "a",
				// "b"].
				String[] cmds = new String[commands.length + 2];
				cmds[0] = "/bin/bash";
				cmds[1] = applicationPath.trim();
				for (int i=2; i < cmds.length; i++) {
					cmds[i] = commands[i-2];
				}
				Process macp = Runtime.getRuntime().exec(cmds, null, parent);
				//Pipe out logs
				new AsyncStreamProcessing(macp.getInputStream(), "LOG", "Batch Script").start();
				new AsyncStreamProcessing(macp.getErrorStream(), "ERROR", "Batch Script").start();
			}
			else {
				
				if (OSUtils.isMacOs()) {
					
					String[] command = null;
					// Example: "/Applications/X.app" with arguments "-v 2" gives ["/usr/bin/open",
					// "/Applications/X.app", "--args", "-v", "2"]; with no arguments "--args" is
					// left out.
					if (commandLine.trim().isEmpty()) {
						command = new String[2];
						command[0] = "/usr/bin/open";
						command[1] = applicationPath.trim();
					} else {
						String[] args = commandLine.trim().split(" ");
						command = new String[3 + args.length];
						command[0] = "/usr/bin/open";
						command[1] = applicationPath.trim();
						command[2] = "--args";
						System.arraycopy(args, 0, command, 3, args.length);
					}
					Runtime.getRuntime().exec(command, null, parent);
					
				} else {
					// A path starting with a quote goes to Runtime.exec(String), which splits the
					// whole string on whitespace itself.
					if (applicationPath.trim().indexOf("\"") == 0) {
						Runtime.getRuntime().exec(pathWithCommandLine);
					} else {
						String path = applicationPath.trim();
						// Example: "C:\x\Tool.EXE" gives ".EXE", which the case-insensitive test
						// below treats as an executable; a path with no dot gets an empty
						// extension and goes through cmd /c.
						int extensionStart = path.lastIndexOf(".");
						String extension = extensionStart >= 0 ? path.substring(extensionStart) : "";
						
						ProcessBuilder pb = null;
						if (extension.equalsIgnoreCase(".exe")) {
							pb = new ProcessBuilder(tokenizeFullPath(applicationPath, commandLine));
						} else {
							pb = new ProcessBuilder(tokenizeFullPath(applicationPath, commandLine, "cmd", "/c"));
						}
						pb.directory(parent);
						Process p = pb.start();
						
						new AsyncStreamProcessing(p.getInputStream(), "LOG", "Run Application").start();
						new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Run Application").start();
					}
				}
				
			}
		} catch (IOException e) {
			// A failed launch is only printed; the caller gets no signal.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the argv array as prefix commands, then the trimmed path, then the trimmed command
	 * line split on single spaces. Example: prefixes "cmd", "/c", path "a.lnk" and command line
	 * "-x -y" give length 2+1+2=5 and ["cmd", "/c", "a.lnk", "-x", "-y"].
	 */
	private String[] tokenizeFullPath(String applicationPath, String commandline, String ...prefixCommands) {
		
		String[] cutCommandLine = new String[0];
		// An empty command line adds no argument, because splitting "" would add one empty string.
		if (!commandLine.trim().isEmpty()) {
			cutCommandLine = commandLine.trim().split(" ");
		}
		String[] total = new String[cutCommandLine.length + 1 + prefixCommands.length];
		int currentIndex = 0;
		for (; currentIndex < prefixCommands.length; currentIndex++) {
			total[currentIndex] = prefixCommands[currentIndex];
		}
		total[currentIndex] = applicationPath.trim();
		for (int i=currentIndex + 1; i < total.length; i++) {
			// The offset 1 + currentIndex skips the prefixes and the path slot, so the first
			// argument is read from index 0.
			total[i] = cutCommandLine[i - 1 - currentIndex];
		}
		
		return total;
	}
	
	public int getRunType() {
		return runType;
	}
	
	public void setRunType(int runType) {
		this.runType = runType;
	}
	
	public String getApplicationPath() {
		return applicationPath;
	}
	
	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}
	
	public void setCommandLine(String commandline) {
		this.commandLine = commandline; 
	}
	
	public String getCommandLine() {
		return this.commandLine;
	}
	
	public Boolean getWaitForExecution() {
		return waitForExecution;
	}
	
	public void setWaitForExecution(Boolean waitForExecution) {
		this.waitForExecution = waitForExecution;
	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The type tag is written next to the settings, presumably so the loader can tell which
		// action class to rebuild.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_PATH, this.applicationPath);
		jsonObject.put(KEY_COMMANDLINE, this.commandLine);
		jsonObject.put(KEY_WAIT_FOR_EXECUTION, this.waitForExecution);
		jsonObject.put(KEY_RUN_TYPE, this.runType);
		jsonObject.put(KEY_OPEN_BATCH, this.openBatchScreen);
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		// A missing key leaves the current field value, so older JSON without a key keeps the
		// defaults.
		if (jsonObject.has(KEY_PATH)) {
			this.applicationPath = jsonObject.getString(KEY_PATH);
		}
		
		if (jsonObject.has(KEY_COMMANDLINE)) {
			this.commandLine = jsonObject.getString(KEY_COMMANDLINE);
		}
		
		if (jsonObject.has(KEY_WAIT_FOR_EXECUTION)) {
			waitForExecution = jsonObject.getBoolean(KEY_WAIT_FOR_EXECUTION);
		}
		
		if (jsonObject.has(KEY_OPEN_BATCH)) {
			this.openBatchScreen = jsonObject.getBoolean(KEY_OPEN_BATCH);
		}
		
		// Without a saved run type it is inferred from the path, in order .bat, .lnk, .sh, then
		// the current OS. Example: "C:\go.bat" gives TYPE_WINDOWS_SCRIPT.
		if (jsonObject.has(KEY_RUN_TYPE)) {
			this.runType = jsonObject.getInt(KEY_RUN_TYPE);
		} else {
			if (applicationPath.contains(".bat")) {
				runType = TYPE_WINDOWS_SCRIPT;
			} else if (applicationPath.contains(".lnk")) {
				runType = TYPE_WINDOWS_LINK;
			} else if (applicationPath.contains(".sh")) {
				runType = TYPE_MAC_SCRIPT;
			} else {
				if (OSUtils.isMacOs()) {
					runType = TYPE_MAC_EXECUTABLE;
				} else {
					runType = TYPE_WINDOWS_EXECUTABLE;
				}
			}
		}
	}
	
	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}
	
	@Override
	public String getTypeString() {
		// The label is chosen from the path text, not from runType, so a script saved under
		// another run type is still shown as a script.
		if (applicationPath.contains(".bat") || applicationPath.contains(".sh")) {
			if (this.waitForExecution) {
				return "Start script and wait";
			} else {
				return "Start script";
			}
		}
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		// The path is not trimmed, but the arguments are.
		return this.applicationPath + " " + this.commandLine.trim(); 
	}
	
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		// Both theme colours are turned into hex strings for the inline styles below.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);
		
		Label ifPrefix = null;
		StackPane waitContainer = null;
		
		// Batch scripts get a drop-down with three modes in place of the fixed prefix label, and
		// its left corners always use radius 10.
		if (runType == TYPE_WINDOWS_SCRIPT) {
			waitContainer = new StackPane();
			waitContainer.setStyle(
					"-fx-background-color: "+ color +";"
					+ "	-fx-pref-height: 36px;"
					+ "-fx-padding: 0 10 0 10;"
					+ "-fx-background-radius: 10 0 0 10;"
					+ "-fx-text-fill: #ffffff;"
					);
			
			valueCombobox = new ComboBox<String>();

			valueCombobox.setStyle(
					"-fx-background-color: "+ colorSecond +";"
					+ "-fx-background-radius: 10 10 10 10;"
					+ "-fx-border-width: 0px;"
					+ "-fx-text-fill: #ffffff;"
					);
			
			valueCombobox.setCellFactory((listView) -> new ListCell<String>() {
		            @Override
		            protected void updateItem(String item, boolean empty) {
		                super.updateItem(item, empty);

		                if (empty || item == null) {
		                    setText(null);
		                    setStyle(null);
		                } else {
		                    setText(item);
		                    setStyle(
		                    		"-fx-background-color: "+ colorSecond +";"
		        					);
		                }
		            }
		        });
			
			// The three choices map onto the flags: "open" sets openBatchScreen and leaves
			// waitForExecution as is, plain script clears both, and "and wait" clears
			// openBatchScreen and sets waitForExecution.
			valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					if (valueCombobox.getValue().equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script_and_open"))) {
						openBatchScreen = true;
					} else {
						openBatchScreen = false;
						if (valueCombobox.getValue().equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script"))) {
							setWaitForExecution(false);
						} else {
							setWaitForExecution(true);
						}
					}
					
					reEvaluateErrorLabel(errorLabel);
				}
			} );
			
			// Items are added before the initial value is set so that value matches one of the
			// entries.
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script"));
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script_and_wait"));
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script_and_open"));
			
			// The initial choice mirrors the saved flags, with openBatchScreen taking priority
			// over waitForExecution.
			if (openBatchScreen) {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script_and_open"));
			} else {
				if (getWaitForExecution()) {
					valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script_and_wait"));
				} else {
					valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script"));
				}
			}
			
			waitContainer.getChildren().add(valueCombobox);
			line.getChildren().add(waitContainer);
			
		} else {
			
			ifPrefix = new Label(getPathPrefix());
			ifPrefix.setStyle(
					"-fx-background-color: "+ color +";"
					+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
					+ "-fx-pref-height: 36px;"
					+ "-fx-padding: 0 10 0 20;"
					+ "-fx-text-fill: #ffffff;"
					);
			
			line.getChildren().add(ifPrefix);
		}
		
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: "+ color +";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;"
				);
		
		appPathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Starts from the last folder the user picked, or a platform default when none is
				// stored.
				String lastPath = Pref.get().getLastPathStartApp();
				
				if (lastPath.isEmpty()) {
					if (OSUtils.isWindowsOs()) {
						lastPath = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
					} else {
						lastPath = "\\applications";
					}
				}

				String startingPath = lastPath;
				
				FileChooser fileChooser = new FileChooser();

				//Set extension filter depending on the run type
				if (OSUtils.isMacOs()) {
					if (runType == TYPE_MAC_SCRIPT) { // Show only shell sccripts
						fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_title"));
						fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
		                        Messages.getString("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh"));
					} else { // Show also apps to start
						fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title"));
						fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
		                        Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title"), "*.exe", "*.lnk", "*.app"));
					}

				} else {
					fileChooser.setTitle(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"));

					if (runType == TYPE_WINDOWS_EXECUTABLE) {
						// Show only *.exe AND *.lnk files
						fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
			                        Messages.getString("TouchObjectFrame.MenuItem_start_application"), "*.exe", "*.lnk"));
					} else if (runType == TYPE_WINDOWS_LINK) {
						// Show only shortcuts
						fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
		                        Messages.getString("TouchObjectFrame.file_selector_lnk"), "*.lnk"));
					} else if (runType == TYPE_WINDOWS_SCRIPT) {
						// Show only batch scripts
						fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
		                        Messages.getString("TouchObjectFrame.MenuItem_start_batch"), "*.bat", "*.cmd"));
					} else {
						// Show everything
						fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
		                        Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"), "*.exe", "*.bat", "*.lnk", "*.cmd"));
					}
				}

				File startingPathFile = new File(startingPath);
				// The initial directory is only set when the folder exists, so a stale stored
				// folder is simply skipped.
				if (startingPathFile.exists()) {
					fileChooser.setInitialDirectory(startingPathFile);
				}
				
				File chosenFile = fileChooser.showOpenDialog(null);
				
				if (chosenFile != null) {
					appPathController.setText(chosenFile.getAbsolutePath());
					// The path is written both to the visible field and to the action, and its
					// folder is remembered for the next dialog.
					setApplicationPath(chosenFile.getAbsolutePath());
					Pref.get().setLastPathStartApp(chosenFile.getParent());
				}
				
				// Runs even when the dialog is cancelled.
				reEvaluateErrorLabel(errorLabel);
			}
		}, "...");
		
		appPathController.setColor(
				colorSecond,
				color
				);
		// Shows the saved path when the row is built.
		appPathController.setText(getApplicationPath());
		appPathController.fit();
		valueContainer.getChildren().add(appPathController);
		line.getChildren().add(valueContainer);
		
		Label cmdPrefix = new Label(Messages.getString("StartApplicationAction.with_arguments"));
		
		cmdPrefix.setStyle(
				"-fx-background-color: "+ color +";"
				+ "-fx-background-radius: 0 0 0 0;"
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;"
				);
		line.getChildren().add(cmdPrefix);
		
		StackPane idContainer = new StackPane();
		idContainer.setStyle(
				"-fx-background-color: "+ color +";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
				);
		
		idField = new TextField();
		// Consuming the request suppresses the field's default context menu.
		idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, (event) -> {
			event.consume();
		});

		idField.setStyle(
				"-fx-background-color: "+ colorSecond +";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				);

		// Every edit is written straight to the action, and the field is resized to fit its text.
		idField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				setCommandLine(newValue);
				Tools.autoResizeTextField(idField);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// The listener is attached first, so loading a non-empty saved command line also resizes
		// and re-checks; the explicit resize after it covers the empty case, where no change
		// fires.
		idField.setText(getCommandLine());
		Tools.autoResizeTextField(idField);
		
		idContainer.getChildren().add(idField);
		line.getChildren().add(idContainer);
		
		// Only one of the two left segments exists, so each is null-checked before its margin is
		// set.
		if (ifPrefix != null) {
			HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		}
		
		if (waitContainer != null) {
			HBox.setMargin(waitContainer, new Insets(topMargin, 0, bottomMargin, 0));
		}
		HBox.setMargin(cmdPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
	
	/**
	 * Any run type not listed, including TYPE_WINDOWS_EXECUTABLE, falls to the generic application
	 * prefix.
	 */
	private String getPathPrefix() {
		
		switch (getRunType()) {
		
		case TYPE_WINDOWS_SCRIPT:
			return Messages.getString("StartApplicationAction.prefix_script");
		case TYPE_WINDOWS_LINK:			
			return Messages.getString("StartApplicationAction.prefix_link");
		case TYPE_MAC_EXECUTABLE:
			return Messages.getString("StartApplicationAction.prefix_mac_application");
		case TYPE_MAC_SCRIPT:
			return Messages.getString("StartApplicationAction.prefix_bash_script");
		default:
			return Messages.getString("StartApplicationAction.prefix_application");
		}
	}
	
	@Override
	public boolean isValid() {
		String path = getApplicationPath().trim();
		File f = new File(path);
		
		// A path that does not exist on disk makes the action invalid before the base class checks
		// run.
		if (!f.exists()) {
			return false;
		}
		
		return super.isValid();
	}
	
	@Override
	public String getInvalidMessage() {
		String path = getApplicationPath().trim();
		File f = new File(path);
		
		// Mirrors isValid so the message matches the reason the action was rejected.
		if (!f.exists()) {
			return Messages.getString("BadAction.start_application_path_not_found");
		}
		
		return super.getInvalidMessage();
	}
	
}
