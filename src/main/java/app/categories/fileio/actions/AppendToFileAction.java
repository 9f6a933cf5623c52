package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * @file     AppendToFileAction.java
 * 
 * This class is responsible for the append to file action.
 */
public class AppendToFileAction extends BaseAction {
	private static final long serialVersionUID = -6117512426726026631L;

	/** Base data */
	public static final String TYPE = "APPEND_TO_FILE";
	private static final String PRETTY_TYPE = "Append to file";

	public static final int THEME_COLOR_INDEX = 2;
	private static final int HEIGHT_MARGIN = 6;

	/** Data keys */
	private static final String KEY_FILE_PATH = "KEY_FP";
	/**
	 * These key strings are written into saved action JSON. Renaming one makes previously saved
	 * actions load with their default empty values.
	 */
	private static final String KEY_TEXT_VALUE = "KEY_TV";

	/** JSON data */
	private String filePath = "";
	private String textValue = "";

	/** Append to file GUI */
	private TextFieldWithButton filePathController;
	private TextAreaWithTag valueTextField;

	/** SEGMENTS */
	private Label ifPrefix;
	private Label valuePrefix;
	
	private StackPane fileContainer;
	private StackPane valueContainer;
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public void doAction() {
		// Appends only to a file that already exists. A missing file is logged and never created.
		File file = new File(this.filePath);
		
		if (file.exists()) {
			// State placeholders are substituted first, and then the literal two-character
			// sequence backslash-n becomes the platform line separator. Because of this order, a
			// state value containing backslash-n is also converted. For example, "a\nb" is written
			// as "a", CRLF, "b" on Windows.
			String translatedData = StateStore.formatWithStateReplacement(this.textValue);
			translatedData = translatedData.replace("\\n", System.lineSeparator());
			try {
				// The final argument is true, so the text is appended in UTF-8 after the existing
				// content instead of replacing it.
				FileUtils.writeStringToFile(file, translatedData, "UTF-8", true);
				
			} catch (IOException e) {
				// Write failures are logged and swallowed. They differ from the missing-file
				// message only by the "(Error code 2)" suffix.
				Logger.get().logError("Actions", "File (" + this.filePath + ") does not exist. Cannot append to file. (Error code 2)");
			}
		}
		else {
			Logger.get().logError("Actions", "File (" + this.filePath + ") does not exist. Cannot append to file.");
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
		
		jsonObject.put("KEY_TYPE", AppendToFileAction.TYPE);
		jsonObject.put(AppendToFileAction.KEY_FILE_PATH, this.filePath);
		jsonObject.put(AppendToFileAction.KEY_TEXT_VALUE, this.textValue);
		
		return jsonObject;
	}

	/**
	 * Fills the object's fields from JSON string
	 * @param jsonString the JSON string which is used to fill the object's fields
	 */
	@Override 
	public void fromJsonString(String jsonString) {
		// Keys that are absent leave the current field values unchanged, so a partial JSON keeps
		// the empty defaults.
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if (jsonObject.has(AppendToFileAction.KEY_FILE_PATH)) {
			this.filePath = jsonObject.getString(AppendToFileAction.KEY_FILE_PATH);
		}
		
		if (jsonObject.has(AppendToFileAction.KEY_TEXT_VALUE)) {
			this.textValue = jsonObject.getString(AppendToFileAction.KEY_TEXT_VALUE);
		}
	}

	/**
	 * Returns a detailed human readable description for the action. Used in the Actions list.
	 * @return a detailed human readable description for the action. Used in the Actions list.
	 */
	@Override 
	public String toDetailedString() {
		return "[" + this.getTypeString() + "] in file " + this.filePath + " => " + this.textValue;
	}

	/**
	 * Returns the action pretty name.
	 * @return the action pretty name
	 */
	@Override 
	public String getTypeString() {
		return AppendToFileAction.PRETTY_TYPE;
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

	public String getTextValue() {
		return this.textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}

	/**
	 * Returns the color of action.
	 * @return the color of action
	 */
	@Override 
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(AppendToFileAction.THEME_COLOR_INDEX);
	}

	/**
	 * Returns the color of intersections and different elements of action.
	 * @return the color of intersections
	 */
	@Override 
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(AppendToFileAction.THEME_COLOR_INDEX);
	}

	/**
	 * Creates the GUI part of the action.
	 * @return the GUI representation of the action
	 */
	@Override 
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The line holds four segments in order: file label, path box, value label, value box. The
		// override radii round only the left edge of the first label, and the value box closes the
		// right edge with radius 10.
		final String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		// Create main GUI
		HBox line = new HBox(0);

		// Prefix
		this.ifPrefix = new Label(Messages.getString("AppendToFileAction.prefix_file"));
		this.ifPrefix.setStyle("-fx-background-color: " + color + ";"
									   + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
									   + "-fx-pref-height: 36px;"
									   + "-fx-padding: 11 0 0 20;"
									   + "-fx-text-fill: #ffffff;");
		line.getChildren().add(this.ifPrefix);
		this.ifPrefix.setAlignment(Pos.TOP_CENTER);


		// File container
		this.fileContainer = new StackPane();
		this.fileContainer.setStyle("-fx-background-color: " + color + ";"
								   + "	-fx-pref-height: 36px;"
								   + "-fx-padding: 6 10 0 10;"
								   + "-fx-background-radius: 0 0 0 0;"
								   + "-fx-text-fill: #ffffff;");
		this.fileContainer.setAlignment(Pos.TOP_CENTER);

		// Create box for path and button
		this.filePathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();

				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("All files", "*.*")
				);

				
				String lastUsedPath = Pref.get().getLastPathFileIo();
				// An empty or no-longer-existing stored directory is ignored, and the dialog opens
				// at its default location.
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					
					if (path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}
				
				
				File chosenFile = fileChooser.showOpenDialog(null);

				if (chosenFile != null) {
					// The visible text and the action's field are both set, so they stay in step
					// and the saved path is absolute.
					AppendToFileAction.this.filePathController.setText(chosenFile.getAbsolutePath());
					AppendToFileAction.this.setFilePath(chosenFile.getAbsolutePath());
					
					if (chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
					
					// The error label is re-checked now, because validity depends on the path that
					// was just chosen.
					AppendToFileAction.this.reEvaluateErrorLabel(AppendToFileAction.this.errorLabel);
				}
			}
		}, "...");
		this.filePathController.setColor(colorSecond, color);
		this.filePathController.setText(this.getFilePath());
		this.filePathController.fit();
		this.fileContainer.getChildren().add(this.filePathController);
		line.getChildren().add(this.fileContainer);

		// Middle text
		this.valuePrefix = new Label(Messages.getString("AppendToFileAction.prefix_text_value"));
		this.valuePrefix.setStyle("-fx-background-color: " + color + ";"
									   + "-fx-background-radius: 0 0 0 0;"
									   + " -fx-pref-height: 36px;"
									   + "-fx-padding: 11 0 0 0;"
									   + "-fx-text-fill: #ffffff;");
		line.getChildren().add(this.valuePrefix);
		this.valuePrefix.setAlignment(Pos.TOP_CENTER);

		// Value container
		this.valueContainer = new StackPane();
		this.valueContainer.setStyle("-fx-background-color: " + color + ";"
								   + "	-fx-pref-height: 36px;"
								   + "-fx-padding: 0 10 0 10;"
								   + "-fx-background-radius: 0 10 10 0;"
								   + "-fx-text-fill: #ffffff;");
		
		// Create text field for the value
		this.valueTextField = new TextAreaWithTag();
		this.valueTextField.setColor(colorSecond, color);
		this.valueTextField.getTextAreaPart().textProperty().addListener( (observable, oldValue, newValue) ->
		{
		   // Only real text changes update the value, resize the segments and re-check validity.
		   if (!oldValue.equals(newValue)) {
			   this.setTextValue(newValue);
			   this.resizeHeight();
			   
			   AppendToFileAction.this.reEvaluateErrorLabel(AppendToFileAction.this.errorLabel);
		   }
		});
		
		// If the initial text equals the field's current text, setText fires no change, so the
		// height is also set explicitly afterwards.
		this.valueTextField.setText(this.getTextValue());
		this.resizeHeight();
		this.valueTextField.setVisible(true);
		this.valueContainer.getChildren().add(this.valueTextField);
		line.getChildren().add(this.valueContainer);
		
		// The same vertical margins go on all four segments so that they stay aligned in the row.
		HBox.setMargin(this.ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(this.valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(this.valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(this.fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	/**
	 * All four segments get the same height: the text area's calculated height plus 13, for
	 * example 40 gives 53. It must run only after all four segments exist.
	 */
	private void resizeHeight() {
		this.valueTextField.fit();
		int height = this.valueTextField.getCalculatedHeight() + 13;

		JavaFXUtils.setNodeExactHeight(this.ifPrefix, height);
		JavaFXUtils.setNodeExactHeight(this.valuePrefix, height);
		JavaFXUtils.setNodeExactHeight(this.fileContainer, height);
		JavaFXUtils.setNodeExactHeight(this.valueContainer, height);
	}

	@Override 
	public boolean isValid() {
		// A path or text that is only whitespace counts as missing. The checks run in the same
		// order as getInvalidMessage, so the message matches the first failed check.
		if (this.filePath == null || this.filePath.trim().isEmpty()) {
			return false;
		}

		if (this.textValue == null || this.textValue.trim().isEmpty()) {
			return false;
		}

		return super.isValid();
	}

	@Override 
	public String getInvalidMessage() {
		if (this.filePath == null || this.filePath.trim().isEmpty()) {
			return Messages.getString("BadAction.file_not_found");
		}
		
		if (this.textValue == null || this.textValue.trim().isEmpty()) {
			return Messages.getString("BadAction.no_value_specified_to_write_to_file");
		}

		return super.getInvalidMessage();
	}

	/**
	 * Returns the height of the action layout, estimated from the text value if the layout is not built yet.
	 * @return the height of the action layout
	 */
	public int getSizeOfActionLayout() {
		// Before the layout is built, the height is estimated from the text. The +13 must stay
		// equal to the padding used in resizeHeight.
		if (this.valueTextField == null) {
			return TextAreaWithTag.getApproximationOfHeight(this.getTextValue()) + 13;
		}
		
		return this.valueTextField.getCalculatedHeight() + 13;
	}
	
	/**
	 * Returns action type
	 * @return action type
	 */
	@Override
	public String getActionType() {
		return AppendToFileAction.TYPE;
	}
}
