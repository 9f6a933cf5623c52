/*
 * Action that runs a user-written AppleScript on macOS. Unlike the neighbouring actions, it keeps
 * its metadata in setInfo entries and its script in the data map under KEY_SCRIPT. getActionLayout
 * edits that map directly: each text change is written back with updateData, and each height
 * change resizes the label and the text area together.
 */
package app.categories.run;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.os.macos.AppleFunctions;
import app.utils.JavaFXUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import javax.swing.JOptionPane;

public class RunAppleScriptAction extends BaseAction 
{
	public static String TYPE = "RUN_APPLE_SCRIPT_ACTION";

	/**
	 * Filled with four values once, when the class is loaded.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	};

	private static final String KEY_SCRIPT = "kS";

	private Label prefix; 
	private TextAreaWithTag textarea;

	public RunAppleScriptAction()
	{
		setInfo("kActionType", TYPE);
		setInfo("kName", "Run Apple Script");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_run_apple_script"));
		setInfo("kCI", 1);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Registers the script entry as empty so getData returns a string before the user types
		// anything.
		addData(KEY_SCRIPT, "");
		
	}
	
	@Override 
	public void doAction()
	{
		// State replacement runs before the emptiness check, so a script is rejected when it is
		// empty after substitution.
		String script = StateStore.formatWithStateReplacement((String)getData(KEY_SCRIPT));
		if(Tools.isNullOrEmpty(script)) 
		{
			Logger.get().logError("Actions", "Cannot run an empty Apple script.");
			return;
		}
		// Platform line separators become plain newlines before the script is passed on.
		script = script.replace(System.lineSeparator(), "\n");

		boolean success = AppleFunctions.runAppleScript(script);
		if(!success) {
			// A failed run produces a Swing confirm dialog with no owner instead of a log entry.
			JOptionPane.showConfirmDialog(null, "AppleScript can not be run, is Applescript installed on your mac? Please install AppleScript.");
		}
	}

	@Override 
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) 
	{
		InlineActionContainer container = new InlineActionContainer(this);

		prefix = container.addLabel(1, Messages.getString("RunAppleScriptAction.run_script_prefix"));
		textarea = container.addTextArea(3, (String)getData(KEY_SCRIPT), 
			newvalue -> {
				updateData(KEY_SCRIPT, newvalue);
			},
			height -> {
				adjustHeights(height);
			},
			true);

		return container;
	}

	private void adjustHeights(int newHeight)
	{
		if(prefix != null) {
			// The label is kept 13 pixels taller than the text area: a height of 40 gives a
			// 53-pixel label and a 40-pixel area. The null checks cover a call made before
			// getActionLayout has stored both nodes.
			JavaFXUtils.setNodeExactHeight(prefix, newHeight+13);
		}
		if(textarea != null) {
			JavaFXUtils.setNodeExactHeight(textarea, newHeight);
		}
	}

}
