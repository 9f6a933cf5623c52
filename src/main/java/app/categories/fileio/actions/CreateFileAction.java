package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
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

/**
 * @file     CreateFileAction.java
 * 
 * This class is responsible for the creating file action.
 */
public class CreateFileAction extends BaseAction {
	private static final long serialVersionUID = -6117534526726044431L;




	/** Base data */
	public static final String TYPE = "CREATE_FILE";
	private static final String PRETTY_TYPE = "Create file";

	public static final int THEME_COLOR_INDEX = 2;

	/** Data keys */
	private static final String KEY_FILE_PATH = "KEY_FP"; 

	/** JSON data */
	private String filePath = "";

	/** Create file GUI */
	private TextFieldWithButton filePathController;

	/**
	 * Is action editable or it depends on other application.
	 * 
	 */
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public String getActionType() {
		return CreateFileAction.TYPE;
	}

	@Override
	public void doAction() {
		// Creates the file only when nothing exists at the path. An existing file is logged and
		// left untouched.
		File file = new File(this.filePath);
		
		if (!file.exists()) {
			// Missing parent directories are created first, because createNewFile throws when the
			// parent is absent. A bare file name has no parent and resolves against the working
			// directory.
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			
			// If the directories could not be made, createNewFile throws IOException, and the
			// error is logged here.
			try {
				file.createNewFile();
			} catch (IOException e) {
				Logger.get().logError("Actions", "File (" + this.filePath + ") creation failed. (Error code 2)");
			}
		}
		else {
			Logger.get().logError("Actions", "File (" + this.filePath + ") already exists. Cannot create file.");
		}
	}

	/**
	 * Used to transform the object into JSON string.
	 * @return the JSON representation of the object as a String
	 */
	@Override 
	public String toJsonString() {
		return this.toJson().toString();
	}

	/**
	 * Used to transform the object into JSON object.
	 * @return the JSON representation of the object as a JSONObject
	 */
	@Override 
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("KEY_TYPE", CreateFileAction.TYPE);
		jsonObject.put(CreateFileAction.KEY_FILE_PATH, this.filePath);
		
		return jsonObject;
	}

	/**
	 * Fills the object's fields from JSON string
	 * @param jsonString the JSON string which is used to fill the object's fields
	 */
	@Override 
	public void fromJsonString(String jsonString) {
		// An absent path key keeps the current value.
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if (jsonObject.has(CreateFileAction.KEY_FILE_PATH)) {
			this.filePath = jsonObject.getString(CreateFileAction.KEY_FILE_PATH);
		}
	}

	/**
	 * Returns a detailed human readable description for the action. Used in the Actions list.
	 * @return a detailed human readable description for the action. Used in the Actions list.
	 */
	@Override 
	public String toDetailedString() {
		return "[" + this.getTypeString() + "] " + this.getUserDataString();
	}

	/**
	 * Returns the action pretty name.
	 * @return the action pretty name
	 */
	@Override 
	public String getTypeString() {
		return CreateFileAction.PRETTY_TYPE;
	}

	/**
	 * Returns user data for search.
	 * @return user data for search
	 */
	@Override 
	public String getUserDataString() {
		return this.filePath;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setFilePath(String imagePath) {
		this.filePath = imagePath;
	}

	/**
	 * Returns the color of action.
	 * @return the color of action
	 */
	@Override 
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(CreateFileAction.THEME_COLOR_INDEX);
	}

	/**
	 * Returns the color of intersections and different elements of action.
	 * @return the color of intersections
	 */
	@Override 
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(CreateFileAction.THEME_COLOR_INDEX);
	}

	/**
	 * Creates the GUI part of the action.
	 * @return the GUI representation of the action
	 */
	@Override 
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		final String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		// Create main GUI
		HBox line = new HBox(0);

		// Add file prefix label at the start of the line
		Label ifPrefix = new Label(Messages.getString("CreateFileAction.prefix_file"));
		// Only the left corners use the override radii. The file container rounds the right end
		// with radius 10.
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
									   + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
									   + "-fx-pref-height: 36px;"
									   + "-fx-padding: 0 0 0 20;"
									   + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Create box for the file path
		StackPane fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";"
								   + "	-fx-pref-height: 36px;"
								   + "-fx-padding: 0 10 0 10;"
								   + "-fx-background-radius: 0 10 10 0;"
								   + "-fx-text-fill: #ffffff;");

		// Create box for path and button
		this.filePathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();

				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("All files", "*.*")
				);

				
				// An empty or no-longer-existing stored directory is ignored, so the dialog opens
				// at its default location.
				String lastUsedPath = Pref.get().getLastPathFileIo();
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					
					if (path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}
				
				
				// A save dialog is used so the user can name a file that does not exist yet.
				File chosenFile = fileChooser.showSaveDialog(null);

				if (chosenFile != null) {
					CreateFileAction.this.filePathController.setText(chosenFile.getAbsolutePath());
					CreateFileAction.this.setFilePath(chosenFile.getAbsolutePath());

					// The parent folder is remembered as the shared last-used file-IO directory.
					if (chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
					
					// The error label is re-checked because validity depends on the new path.
					CreateFileAction.this.reEvaluateErrorLabel(CreateFileAction.this.errorLabel);
				}
			}
		}, "...");
		this.filePathController.setColor(colorSecond, color);
		this.filePathController.setText(this.getFilePath());
		this.filePathController.fit();
		fileContainer.getChildren().add(this.filePathController);
		line.getChildren().add(fileContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}

	/**
	 * Check if this BaseAction is valid Action.
	 * @return true if action is valid else false
	 */	
	@Override 
	public boolean isValid() {
		// A path that is only whitespace is invalid. Existence is not checked, because the file is
		// expected to be created when the action runs.
		if (this.filePath == null || this.filePath.trim().isEmpty()) {
			return false;
		}

		return super.isValid();
	}

	/**
	 * Get the invalid message of this Action.
	 * @return the invalid message of this Action
	 * @see #isValid() isValid
	 */
	@Override 
	public String getInvalidMessage() {
		if (this.filePath == null || this.filePath.trim().isEmpty()) {
			return Messages.getString("BadAction.file_not_found");
		}

		return super.getInvalidMessage();
	}
}
