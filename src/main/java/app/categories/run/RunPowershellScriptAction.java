/*
 * Action that launches a PowerShell script as a separate process with optional arguments, storing
 * the script path and argument string as JSON. doAction starts the process and two
 * AsyncStreamProcessing readers, then returns without waiting for the process to finish.
 * AddRunPowershellScriptStage reads and writes the two values through getApplicationPath,
 * setApplicationPath, getCommandLine and setCommandLine.
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.AsyncStreamProcessing;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RunPowershellScriptAction extends BaseAction
{
	private static final long serialVersionUID = 8948667639940823012L;
	
	public static final String TYPE = "RUN_POWERSHELL_SCRIPT_ACTION";
	public static final String PRETTY_TYPE = "Run Powershell script";
	public static final int THEME_COLOR_INDEX = 5;
	private static final String KEY_PATH = "KEY_PATH";
	private static final String KEY_COMMANDLINE = "KEY_COMMANDLINE";
	private String scriptPath;
	private String commandLine;
	
	@Override 
	public void doAction()
	{
		try {
			
			// The script's folder becomes the working directory; a path without a parent gives
			// null, which makes exec use the current directory.
			File parent = new File(scriptPath).getParentFile();
			List<String> cmd = new ArrayList<>();
			cmd.add("powershell.exe");
			cmd.add(scriptPath.trim());
			if (commandLine != null) {
				// Arguments are split on runs of whitespace with no quote handling, so an argument
				// containing spaces arrives as several. Example: " -x  1 " with C:\s\a.ps1 gives
				// powershell.exe C:\s\a.ps1 -x 1, run in C:\s; an empty string yields one empty
				// token, which the check below drops.
				for (String arg : commandLine.trim().split("\\s+")) {
					if (!arg.isEmpty()) {
						cmd.add(arg);
					}
				}
			}
			Process proc = Runtime.getRuntime().exec(cmd.toArray(new String[0]), null, parent);
			
			// Standard output is passed on as LOG and standard error as ERROR; both streams are
			// read so the process does not stall on a full pipe.
			AsyncStreamProcessing in = new AsyncStreamProcessing(proc.getInputStream(), "LOG", "PowerShell");
			in.start();
			AsyncStreamProcessing err = new AsyncStreamProcessing(proc.getErrorStream(), "ERROR", "PowerShell");
			err.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getApplicationPath() {
		return scriptPath;
	}
	
	public void setApplicationPath(String applicationPath) {
		this.scriptPath = applicationPath;
	}

	public void setCommandLine(String commandline) {
		this.commandLine = commandline;
	}

	public String getCommandLine() {
		return commandLine;
	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() 
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_PATH, scriptPath);
		// A null argument string is left out of the JSON, because org.json removes keys set to
		// null.
		jsonObject.put(KEY_COMMANDLINE, commandLine);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) 
	{
		JSONObject jsonObject = new JSONObject(json);
		if(jsonObject.has(KEY_PATH)) {
			scriptPath = jsonObject.getString(KEY_PATH);
		}
		if(jsonObject.has(KEY_COMMANDLINE)) {
			commandLine = jsonObject.getString(KEY_COMMANDLINE);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// A null argument string leaves a trailing space, as in "a.ps1 ".
		return scriptPath.trim() + " " + (commandLine == null ? "" : commandLine.trim());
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
		return true;
	}
}
