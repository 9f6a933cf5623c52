/*
 * Action that opens a stored file path with the platform's default application through
 * java.awt.Desktop. The path is saved as JSON under a short key beside the type tag and is shown
 * in summaries. It is edited inline through getActionLayout, whose chooser button writes the
 * picked path into both the text field and filePath. Validation only rejects a blank path; whether
 * the file exists is checked only when the action runs.
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class OpenFileAction extends BaseAction 
{
	private static final long serialVersionUID = -6117512426726044431L;
	
	public static final String TYPE = "OPEN_FILE_ACTION";
	private static final String PRETTY_TYPE = "Open file";
	public static final int THEME_COLOR_INDEX = 5;
	/**
	 * JSON key for the path; changing it would stop previously saved data from loading the path.
	 */
	private static final String KEY_FILE_PATH = "KEY_FP";

	// Instance
	private String filePath = "";
	/**
	 * Replaced each time getActionLayout builds a new row.
	 */
	private TextFieldWithButton filePathController;

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override 
	public void doAction() 
	{
		File file = new File(filePath);
		if(file.exists())
		{
			// Without Desktop support the action does nothing and logs nothing.
			if (Desktop.isDesktopSupported())
			{
			    try 
			    {
			        Desktop.getDesktop().open(file);
			    } catch (IOException ex) 
			    {
			    	// Only IOException is caught; the log entry names the path but not the cause.
			    	Logger.get().logError("Actions", "File ("+filePath+") could not be opened.");
			    }
			}
		} else 
		{
			Logger.get().logError("Actions", "File ("+filePath+") does not exist. Cannot open the file.");
		}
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
		jsonObject.put(KEY_FILE_PATH, filePath);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) 
	{
		JSONObject jsonObject = new JSONObject(jsonString);
		// An absent key leaves the current path, which is empty for a new action.
		if(jsonObject.has(KEY_FILE_PATH)) {
			filePath = jsonObject.getString(KEY_FILE_PATH);
		}
	}

	@Override
	public String toDetailedString() {
		// Example: a path of C:\docs\a.txt gives "[Open file] C:\docs\a.txt".
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return filePath;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String imagePath) {
		this.filePath = imagePath;
	}

	@Override
	public Color getColorPrimary() {
		// Looked up on every call, so a theme switch is picked up by the next caller.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) 
	{	
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);

		// Prefix label
		Label ifPrefix = new Label(Messages.getString("OpenFileAction.prefix_file"));
		// The left corners take the override radii so the row can join neighbouring rows; the
		// field's container below always rounds only its right corners, by 10.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
					      "-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+";" +
					      "-fx-pref-height: 36px;" +
					      "-fx-padding: 0 0 0 20;" +
					      "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Field
		StackPane fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";" +
							   "\t-fx-pref-height: 36px;" +
					           "-fx-padding: 0 10 0 10;" +
							   "-fx-background-radius: 0 10 10 0;" +
							   "-fx-text-fill: #ffffff;");

		filePathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");	                
				fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("All files", "*.*"));

				// No owner window is given, so the chooser is not tied to any stage.
				File chosenFile = fileChooser.showOpenDialog(null);
				if(chosenFile != null)
				{
					filePathController.setText(chosenFile.getAbsolutePath());
					// Text field and model are updated together, then the error label is
					// re-checked so a previously blank path stops showing as invalid.
					setFilePath(chosenFile.getAbsolutePath());

					reEvaluateErrorLabel(errorLabel);
				}
			}
		}, "...");
		filePathController.setColor(colorSecond, color);
		filePathController.setText(getFilePath());
		filePathController.fit();
		
		fileContainer.getChildren().add(filePathController);
		line.getChildren().add(fileContainer);
		
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}

	@Override
	public boolean isValid()
	{
		if(filePath == null || filePath.trim().isEmpty()) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage()
	{
		// Same check in the same order as isValid, so the message matches the reason the action
		// was rejected.
		if(filePath == null || filePath.trim().isEmpty()) {
			return Messages.getString("BadAction.file_not_found");
		}
		return super.getInvalidMessage();
	}
}
