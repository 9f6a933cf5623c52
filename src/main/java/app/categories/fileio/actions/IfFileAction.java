/*
 * Holds a file condition (a path, a comparison kind and a text value) that an if statement reads
 * through evaluate(); doAction itself does nothing. The three fields are saved to JSON under short
 * keys, and fromJsonString keeps the current value of any field whose key is missing.
 * getActionLayout builds a JavaFX row whose file picker, drop-down and text field write straight
 * back into those fields, so edits need no separate save step. Two helpers map drop-down labels to
 * integer codes, and an unknown code or label falls back to the contents-equal comparison.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.FileUtil;
import app.utils.Tools;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

/**
 * Action which controls if statement based on a file data/content.
 * 
 * This action is single of a kind action, because it does not do anything. It
 * just stores information which is used by if statement. If statement will
 * analyze this action and do action based on that.
 */
public class IfFileAction extends BaseAction {

	private static final long serialVersionUID = -3815137935307008611L;
	public static final String TYPE = "IF_FILE_ACTION";
	private static final String PRETTY_TYPE = "If file statement";
	/**
	 * Selects both the primary and the dark theme colour used by getColorPrimary and
	 * getColorPrimaryDark.
	 */
	public static final int THEME_COLOR_INDEX = 2;

	// JSON KEYS
	private static final String KEY_FILE_PATH = "KEY_FP";
	/**
	 * Renaming these keys would stop fromJsonString from finding values written earlier, so saved
	 * actions would reload with defaults.
	 */
	private static final String KEY_FILE_ACTION_TYPE = "KEY_FA";
	private static final String KEY_TEXT_VALUE = "KEY_TV";

	// TYPE VALUES
	private static final int ACTION_FILE_CONTENTS_EQUAL = 1;
	/**
	 * These codes are what is stored under KEY_FA, so renumbering them changes the meaning of
	 * saved actions.
	 */
	private static final int ACTION_FILE_CONTAINS = 2;
	private static final int ACTION_FILE_EXISTS = 3;

	// TYPE LABELS
	private static final String ACTION_FILE_CONTENTS_EQUAL_STRING = Messages
			.getString("IfFileAction.action_file_contents_equal");
	/**
	 * Localized labels shown in the drop-down; getActionIdFromString compares against them
	 * ignoring case, so each label must stay distinct from the others.
	 */
	private static final String ACTION_FILE_CONTAINS_STRING = Messages
			.getString("IfFileAction.action_file_contains");
	private static final String ACTION_FILE_EXISTS_STRING = Messages
			.getString("IfFileAction.action_file_exists");

	/**
	 * An empty or blank path makes isValid return false until a file is chosen.
	 */
	private String filePath = "";
	private int fileAction = ACTION_FILE_CONTENTS_EQUAL;
	private String textValue = "";

	/**
	 * Created anew on each getActionLayout call; the event handlers read these fields, so they act
	 * on the most recently built controls.
	 */
	private TextFieldWithButton filePathController;
	private ComboBox<String> fileActionComboBox;
	private TextField valueTextField;

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void doAction() {
		// do nothing
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// The type key is written for whoever loads the action, but fromJsonString here does not
		// read it.
		obj.put("KEY_TYPE", TYPE);
		obj.put(KEY_FILE_PATH, filePath);
		obj.put(KEY_FILE_ACTION_TYPE, fileAction);
		obj.put(KEY_TEXT_VALUE, textValue);

		return obj;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// org.json throws JSONException on malformed text, and getInt or getString throw if a key
		// holds the wrong type.
		JSONObject obj = new JSONObject(jsonString);

		if (obj.has(KEY_FILE_PATH)) {
			this.filePath = obj.getString(KEY_FILE_PATH);
		}

		if (obj.has(KEY_FILE_ACTION_TYPE)) {
			// Any integer is stored as given; a code other than 1, 2 or 3 is shown and evaluated
			// as contents-equal.
			this.fileAction = obj.getInt(KEY_FILE_ACTION_TYPE);
		}

		if (obj.has(KEY_TEXT_VALUE)) {
			this.textValue = obj.getString(KEY_TEXT_VALUE);
		}
	}

	@Override
	public String toDetailedString() {
		// For example, path /tmp/a.txt, code 2 and value hello give "[If file statement]
		// /tmp/a.txt <contains label> hello".
		return "[" + getTypeString() + "] " + this.filePath + " " + getActionStringFromId(this.fileAction)
				+ " " + this.textValue;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return this.filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getFileAction() {
		return fileAction;
	}

	public void setFileAction(int fileAction) {
		this.fileAction = fileAction;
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

		// Colours are turned into hex strings because they are spliced into the inline CSS below.
		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		HBox line = new HBox(0.0D);

		// set starting label
		Label ifPrefix = new Label(Messages.getString("IfFileAction.prefix_if_file"));
		// Only the top-left corner is rounded here; the value container at the end of the row
		// rounds the right side, so the blocks read as one shape.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ "-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// set file path picker
		StackPane fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		// The chooser opens in the last file-IO directory if it still exists; on cancel the path
		// stays unchanged, and on a pick the parent folder is remembered for next time.
		filePathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				String lastPath = Pref.get().getLastPathFileIo();
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(Messages.getString("IfFileAction.open_file"));

				fileChooser.getExtensionFilters()
						.addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

				File startingPathFile = new File(lastPath);
				if (startingPathFile.exists()) {
					fileChooser.setInitialDirectory(startingPathFile);
				}

				File chosenFile = fileChooser.showOpenDialog(null);
				if (chosenFile != null) {
					filePathController.setText(chosenFile.getAbsolutePath());
					// Both the visible text and the stored field are set, since the text field
					// itself does not feed filePath back.
					setFilePath(chosenFile.getAbsolutePath());
					Pref.get().setLastPathFileIo(chosenFile.getParent());
				}
				reEvaluateErrorLabel(errorLabel);
			}
		}, "...");
		filePathController.setColor(colorSecond, color);
		filePathController.setText(this.getFilePath());
		filePathController.fit();
		fileContainer.getChildren().add(filePathController);
		line.getChildren().add(fileContainer);

		// set type of drop down menu
		StackPane fileActionContainer = new StackPane();
		fileActionContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");
		fileActionComboBox = new ComboBox<>();
		// Maps the chosen label back to its code and shows the value field only for the two
		// comparisons that use text.
		fileActionComboBox.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				setFileAction(
						getActionIdFromString(fileActionComboBox.getValue()));

				if (fileActionComboBox.getValue()
						.equalsIgnoreCase(ACTION_FILE_EXISTS_STRING)) {
					valueTextField.setVisible(false);
				} else {
					valueTextField.setVisible(true);
				}
			}
		});

		fileActionComboBox.getItems().add(ACTION_FILE_CONTENTS_EQUAL_STRING);
		fileActionComboBox.getItems().add(ACTION_FILE_CONTAINS_STRING);
		fileActionComboBox.getItems().add(ACTION_FILE_EXISTS_STRING);

		fileActionComboBox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		// ListCells are reused, so empty cells clear both text and style; otherwise a recycled
		// cell could keep an old label or colour.
		fileActionComboBox.setCellFactory(listView -> {
			return new ListCell<String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (empty || item == null) {
						setText(null);
						setStyle(null);
					} else {
						setText(item);
						setStyle("-fx-background-color: " + colorSecond + ";");
					}
				}
			};
		});
		// Shows the label for the stored code, so an unknown code appears as contents-equal.
		fileActionComboBox.setValue(this.getActionStringFromId(fileAction));
		fileActionContainer.getChildren().add(fileActionComboBox);
		line.getChildren().add(fileActionContainer);

		// add value input, for equal and contains actions
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");
		valueTextField = new TextField();
		valueTextField.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		// Copies the text into textValue and resizes the field; an edit that differs only in
		// letter case, such as abc to ABC, is not copied.
		valueTextField.textProperty().addListener((event, oldstringvalue, newstringvalue) -> {
			if (!oldstringvalue.equalsIgnoreCase(newstringvalue)) {
				setTextValue(this.valueTextField.getText());
				Tools.autoResizeTextField(this.valueTextField);
			}
		});
		// Set after the listener is added, so the first value passes through it and sizes the
		// field.
		valueTextField.setText(getTextValue());
		// Built hidden for the exists check, matching what the drop-down handler does on later
		// changes.
		valueTextField.setVisible(this.getFileAction() != ACTION_FILE_EXISTS);
		Tools.autoResizeTextField(valueTextField);
		valueContainer.getChildren().add(valueTextField);
		line.getChildren().add(valueContainer);

		// set margins
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		// All four blocks get the same top and bottom margins so they line up along one row.
		HBox.setMargin(fileActionContainer, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));

		return line;
	}

	/**
	 * For example, 3 gives the exists label, while 1 or any unknown value such as 7 gives the
	 * contents-equal label.
	 */
	private String getActionStringFromId(int fileAction) {
		switch (fileAction) {
		case ACTION_FILE_CONTAINS:
			return ACTION_FILE_CONTAINS_STRING;
		case ACTION_FILE_EXISTS:
			return ACTION_FILE_EXISTS_STRING;
		case ACTION_FILE_CONTENTS_EQUAL:
		default:
			return ACTION_FILE_CONTENTS_EQUAL_STRING;
		}
	}

	/**
	 * Matching ignores case; any text that matches neither label yields
	 * ACTION_FILE_CONTENTS_EQUAL.
	 */
	private int getActionIdFromString(String fileAction) {
		if (fileAction.equalsIgnoreCase(ACTION_FILE_CONTAINS_STRING)) {
			return ACTION_FILE_CONTAINS;

		} else if (fileAction.equalsIgnoreCase(ACTION_FILE_EXISTS_STRING)) {
			return ACTION_FILE_EXISTS;
		} else {
			return ACTION_FILE_CONTENTS_EQUAL;
		}
	}

	@Override
	public boolean isValid() {
		// A path of only spaces, such as "   ", counts as missing.
		if (this.filePath == null || this.filePath.trim().isEmpty()) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		if (this.filePath == null || this.filePath.trim().isEmpty()) {
			return Messages.getString("BadAction.if_file_does_not_exist");
		}
		return super.getInvalidMessage();
	}

	/**
	 * Returns if statement statement by looking at this action options. This is
	 * called by if statement and it will treat this action in a different way.
	 * 
	 * @return if statement statement from this action
	 */
	public boolean evaluate() {
		boolean result = false;
		// Built up front but only used by the exists branch.
		File file = new File(getFilePath());
		String fileContents = "";

		switch (this.fileAction) {
		case ACTION_FILE_CONTAINS:
			try {
				// A file that cannot be read leaves fileContents empty, so the check runs against
				// empty text instead of failing.
				fileContents = FileUtil.readFile(getFilePath(), Charset.forName("UTF-8"));
			} catch (IOException e) {
				// unreadable file is treated as empty
			}
			// This test is case-sensitive, unlike the equal test below: content Hello with value
			// hello gives false here but true for contents-equal.
			result = fileContents.contains(getTextValue());
			break;
		case ACTION_FILE_EXISTS:
			// File.exists also returns true for a directory at that path.
			result = file.exists();
			break;
		case ACTION_FILE_CONTENTS_EQUAL:
		default:
			try {
				fileContents = FileUtil.readFile(getFilePath(), Charset.forName("UTF-8"));
			} catch (IOException e) {
				// unreadable file is treated as empty
			}
			result = fileContents.equalsIgnoreCase(getTextValue());
			
			break;
		}

		return result;
	}

}
