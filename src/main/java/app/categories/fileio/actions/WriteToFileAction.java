/*
 * Stores a file path and a text template, and when run writes the template into that file after
 * passing it through StateStore.formatWithStateReplacement. Both values round-trip through JSON
 * under short keys. getActionLayout builds one row in which a file chooser feeds filePath and a
 * text area feeds textValue, so edits in the row change the fields that doAction, toJson and
 * isValid read. resizeHeight sizes nodes that only getActionLayout creates, and
 * getSizeOfActionLayout estimates from the text while the text area is still null.
 */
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

public class WriteToFileAction extends BaseAction {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -6757513436726026631L;

	/** The Constant TYPE. */
	public static final String TYPE = "WRITE_TO_FILE";

	/** The Constant PRETTY_TYPE. */
	private static final String PRETTY_TYPE = "Write to file";

	/**
	 * Index into the current theme's palette, used for both the primary and the dark color of this
	 * row.
	 */
	public static final int THEME_COLOR_INDEX = 2;

	/** The Constant HEIGHT_MARGIN. */
	private static final int HEIGHT_MARGIN = 6;

	/** The Constant KEY_FILE_PATH. */
	private static final String KEY_FILE_PATH = "KEY_FP";

	/** The Constant KEY_TEXT_VALUE. */
	private static final String KEY_TEXT_VALUE = "KEY_TV";

	/** The file path. */
	private String filePath = "";
	/**
	 * Raw text to write, set from JSON or by the text area listener; placeholders stay unreplaced
	 * here.
	 */
	private String textValue = "";

	/** The app path controller. */
	private TextFieldWithButton appPathController;

	/** The text value field. */
	private TextAreaWithTag valueTextField;

	/**
	 * Kept as fields so resizeHeight can give all four the same height; they stay null until
	 * getActionLayout runs.
	 */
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
		File file = new File(filePath);
		// Writes only to a file that already exists; a missing path is logged and no file is
		// created.
		if (file.exists()) {
			// Replacement happens at run time, so textValue keeps its raw form for JSON and the
			// editor.
			String translatedData = StateStore.formatWithStateReplacement(textValue);
			try {
				// Replaces the whole file content with the translated text, encoded as UTF-8.
				FileUtils.writeStringToFile(file, translatedData, "UTF-8");
			} catch (IOException e) {
				// Write failures are logged rather than rethrown, so doAction does not propagate
				// the IOException.
				Logger.get().logError("Actions", "File (" + filePath + ") does not exist. Cannot write to file. (Error code 2)");
			}
		} else {
			Logger.get().logError("Actions", "File (" + filePath + ") does not exist. Cannot write to file.");
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// KEY_TYPE identifies the class; the two short keys match those read back in
		// fromJsonString.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_FILE_PATH, filePath);
		jsonObject.put(KEY_TEXT_VALUE, textValue);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// An absent key leaves the current value in place, so a partial object overrides only what
		// it contains.
		if (jsonObject.has(KEY_FILE_PATH)) {
			filePath = jsonObject.getString(KEY_FILE_PATH);
		}
		if (jsonObject.has(KEY_TEXT_VALUE)) {
			textValue = jsonObject.getString(KEY_TEXT_VALUE);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + filePath + " => " + textValue;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return filePath;
	}

	/**
	 * Gets the file path.
	 *
	 * @return the file path
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Sets the file path.
	 *
	 * @param imagePath the new file path
	 */
	public void setFilePath(String imagePath) {
		this.filePath = imagePath;
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);
		line.setAlignment(Pos.TOP_LEFT);

		ifPrefix = new Label(Messages.getString("WriteToFileAction.prefix_file"));
		// The left corners take the caller's override radii so the row can join neighbouring rows;
		// the right corners stay square.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";" + "-fx-pref-height: 36px;" + "-fx-padding: 11 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		ifPrefix.setAlignment(Pos.TOP_CENTER);

		fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 6 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		fileContainer.setAlignment(Pos.TOP_CENTER);

		// The "..." button opens a chooser; a chosen file sets both the shown text and filePath,
		// and its parent folder becomes the next starting directory.
		appPathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

				String lastUsedPath = Pref.get().getLastPathFileIo();
				// The remembered folder is used only when it is non-empty and still exists;
				// otherwise the chooser opens at its default location.
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if (path.exists()) {
						fileChooser.setInitialDirectory(new File(lastUsedPath));
					}
				}
				// Returns null on cancel, which leaves the path and the field unchanged.
				File chosenFile = fileChooser.showOpenDialog(null);
				if (chosenFile != null) {
					appPathController.setText(chosenFile.getAbsolutePath());
					setFilePath(chosenFile.getAbsolutePath());

					if (chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}

					// Rechecks validity so the error label reflects the new path.
					reEvaluateErrorLabel(errorLabel);
				}
			}
		}, "...");

		appPathController.setColor(colorSecond, color);
		// Shows a path loaded from JSON before any edit.
		appPathController.setText(getFilePath());
		appPathController.fit();

		fileContainer.getChildren().add(appPathController);
		line.getChildren().add(fileContainer);

		valuePrefix = new Label(Messages.getString("WriteToFileAction.prefix_text_value"));
		valuePrefix.setStyle(
				"-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;"
						+ "-fx-padding: 11 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(valuePrefix);
		valuePrefix.setAlignment(Pos.TOP_CENTER);

		valueContainer = new StackPane();
		// Only this last container rounds its right corners, closing the row.
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		valueTextField = new TextAreaWithTag();
		valueTextField.setColor(colorSecond, color);
		valueTextField.getTextAreaPart().textProperty().addListener((observable, oldValue, newValue) -> {
			// Equal values skip the resize and validity check.
			if (!oldValue.equals(newValue)) {
				setTextValue(newValue);
				resizeHeight();

				reEvaluateErrorLabel(errorLabel);
			}
		});
		valueTextField.setText(getTextValue());
		valueTextField.setVisible(true);
		// Called after setText so the row height matches the loaded text even if no change event
		// fired.
		resizeHeight();

		valueContainer.getChildren().add(valueTextField);

		line.getChildren().add(valueContainer);

		// The same top and bottom margin on every child keeps the four nodes level.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	private void resizeHeight() {
		valueTextField.fit();
		// Text area height plus HEIGHT_MARGIN and the fixed 5 and 2; for example, 30 gives 30 + 6
		// + 5 + 2 = 43, applied to all four nodes.
		int height = valueTextField.getCalculatedHeight() + HEIGHT_MARGIN + 5 + 2;
		JavaFXUtils.setNodeExactHeight(ifPrefix, height);
		JavaFXUtils.setNodeExactHeight(valuePrefix, height);
		JavaFXUtils.setNodeExactHeight(fileContainer, height);
		JavaFXUtils.setNodeExactHeight(valueContainer, height);
	}

	@Override
	public boolean isValid() {
		// Whitespace-only counts as empty after trim; both the path and the text must pass before
		// the base check runs.
		if (filePath == null || filePath.trim().isEmpty()) {
			return false;
		} else if (textValue == null || textValue.trim().isEmpty()) {
			return false;
		}

		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Same order as isValid, so a blank path is reported before blank text.
		if (filePath == null || filePath.trim().isEmpty()) {
			return Messages.getString("BadAction.file_not_found");
		} else if (textValue == null || textValue.trim().isEmpty()) {
			return Messages.getString("BadAction.no_value_specified_to_write_to_file");
		}
		return super.getInvalidMessage();
	}

	public int getSizeOfActionLayout() {
		int height;

		// Uses the same formula as resizeHeight, so the estimate before layout and the measured
		// height afterwards line up; an estimate of 20 gives 33.
		if (valueTextField == null) {
			// layout not built yet, estimate from the text
			height = TextAreaWithTag.getApproximationOfHeight(getTextValue()) + HEIGHT_MARGIN + 5 + 2;
		} else {
			height = valueTextField.getCalculatedHeight() + HEIGHT_MARGIN + 5 + 2;
		}
		return height;
	}
}
