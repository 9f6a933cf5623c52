/*
 * Reads a whole file as UTF-8 text and stores it as the value of a chosen custom state when the
 * action runs. The file path, state id and state display name are held in three string fields,
 * written with short JSON keys and read back by fromJsonString. getActionLayout builds the editing
 * row. A file chooser button sets the path, and a combo box of custom state names sets both the
 * display name and the id looked up from it. Each of these choices refreshes the error label.
 * Validity needs a non-blank path before the base checks apply.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.FileUtil;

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
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class FileContentsToStateAction extends BaseAction {
	private static final long serialVersionUID = -6117574626726026631L;
	public static final String TYPE = "FILE_CONTENT_TO_STATE";
	private static final String PRETTY_TYPE = "File contents to state";
	public final static int THEME_COLOR_INDEX = 2;
	
	/**
	 * These short keys are what saved JSON holds, so renaming them stops earlier saved actions
	 * from loading their values.
	 */
	private static final String KEY_FILE_PATH = "KEY_FP";
	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_STATE_PRETTY_NAME = "kPN";
	
	/**
	 * The empty-string defaults remain whenever a key is absent from the JSON or nothing has been
	 * picked in the layout.
	 */
	private String id = "";
	private String prettyName = "";
	private String filePath = "";
	
	private TextFieldWithButton filePathController;
	/**
	 * A fresh combo box replaces this one on every getActionLayout call, so only the latest
	 * layout's box is referenced.
	 */
	private ComboBox<String> valueCombobox = new ComboBox<String>();
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public String getActionType() {
		return FileContentsToStateAction.TYPE;
	}
	
	@Override
	public void doAction() {	
		File file = new File(filePath);
		// If the file is missing, the error is logged and the state is not updated.
		if (file.exists()) {
			try {
				// The entire file content goes to the state as one string. On an IOException the
				// path is logged and updateState is not called.
				String data = FileUtil.readFile(filePath, Charset.forName("UTF-8"));
				StateAwarenessManager.getInstance().updateState(id, data);
			} catch (IOException e) {
				Logger.get().logError("Actions", "Something went wrong with reading the file: " + filePath);
			}
		} else {
			Logger.get().logError("Actions", "File (" + filePath + ") does not exist. Cannot get contents to set to state.");
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", FileContentsToStateAction.TYPE);
		jsonObject.put(FileContentsToStateAction.KEY_FILE_PATH, filePath);
		jsonObject.put(FileContentsToStateAction.KEY_STATE_ID, id);
		jsonObject.put(FileContentsToStateAction.KEY_STATE_PRETTY_NAME, prettyName);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		
		// Each field is set only when its key is present, so absent keys keep the current value.
		// For example, JSON holding only KEY_FP leaves id and prettyName as they were.
		if (jsonObject.has(FileContentsToStateAction.KEY_FILE_PATH)) {
			this.filePath = jsonObject.getString(FileContentsToStateAction.KEY_FILE_PATH);
		}
		
		if (jsonObject.has(FileContentsToStateAction.KEY_STATE_ID)) {
			this.id = jsonObject.getString(FileContentsToStateAction.KEY_STATE_ID);
		}
		
		if (jsonObject.has(FileContentsToStateAction.KEY_STATE_PRETTY_NAME)) {
			this.prettyName = jsonObject.getString(FileContentsToStateAction.KEY_STATE_PRETTY_NAME);
		}
	}

	@Override
	public String toDetailedString() {
		// For example, prettyName Counter and path /tmp/a.txt give "[File contents to state]
		// Counter to file /tmp/a.txt".
		return "[" + getTypeString() + "] " + prettyName + " to file " + filePath;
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
		return this.filePath;
	}
	
	public void setFilePath(String imagePath) {
		this.filePath = imagePath;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getPrettyName() {
		return this.prettyName;
	}
	
	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(Messages.getString("FileContentsToStateAction.prefix_file"));
		// The left corners take the caller's override radii and the right side stays square, so
		// the label joins the file container seamlessly.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +
				"-fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;" +
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		StackPane fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		
		this.filePathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));
				
				// The dialog starts in the last file-I/O directory only when that preference is
				// non-empty and the path still exists; otherwise the chooser's default applies.
				String lastUsedPath = Pref.get().getLastPathFileIo();
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if (path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}
				
				// With a null owner the dialog has no parent window. Cancelling returns null,
				// which leaves the path and the preference unchanged.
				File chosenFile = fileChooser.showOpenDialog(null);
				if (chosenFile != null) {
					filePathController.setText(chosenFile.getAbsolutePath());
					setFilePath(chosenFile.getAbsolutePath());

					// The parent directory is remembered for the next dialog. A path with no
					// parent, such as a filesystem root, is skipped.
					if (chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
					
					// isValid depends on filePath, so the error label is re-evaluated right after
					// the path changes.
					reEvaluateErrorLabel(errorLabel);
					
				}
			}
		}, "...");
		
		filePathController.setColor(colorSecond, color);
		
		filePathController.setText(getFilePath());
		filePathController.fit();

		fileContainer.getChildren().add(filePathController);
		
		line.getChildren().add(fileContainer);
		
		Label valuePrefix = new Label(Messages.getString("FileContentsToStateAction.prefix_id"));
		valuePrefix.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 0 0 0;" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		
		line.getChildren().add(valuePrefix);
		
		StackPane stateContainer = new StackPane();
		// Only this last container rounds its right corners, closing the shape that the prefix
		// label's left corners open.
		stateContainer.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 10 10 0;" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;");
		
		valueCombobox = new ComboBox<String>();
		
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");
		
		// Dropdown cells use the darker color. Empty cells clear both text and style, so a reused
		// cell does not keep a previous item's look.
		valueCombobox.setCellFactory((ListView<String> listView) -> new ListCell<String>() {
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
		});

		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The selected display name is mapped back to its state id. The id is what
				// doAction passes to updateState.
				if (valueCombobox.getValue() != null) {
					String prettyName = valueCombobox.getValue();
					String id = CustomStateManager.getInstance().getIdFromPrettyName(prettyName);
					setId(id);
					setPrettyName(prettyName);
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		
		// Items are the custom state names at the moment the layout is built; states added later
		// appear only after the layout is built again.
		valueCombobox.getItems().addAll(CustomStateManager.getInstance().getStateStringList());
		
		// Preselects the stored display name so that a loaded action shows its current state.
		valueCombobox.setValue(getPrettyName());
		
		stateContainer.getChildren().add(valueCombobox);
		
		line.getChildren().add(stateContainer);
		
		// All four pieces get the same vertical margins so they line up as one row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	@Override
	public boolean isValid() {
		// Whitespace-only paths count as blank. For example, "  " trims to "" and makes the action
		// invalid without consulting the base check.
		if (this.filePath == null || this.filePath.trim().isEmpty()) {
			return false;
		} else {
			return super.isValid();
		}
	}
	
	@Override
	public String getInvalidMessage() {
		// Uses the same blank-path test as isValid, returning the file message in that case and
		// the base message otherwise.
		if (filePath == null || filePath.trim().isEmpty()) {
			return Messages.getString("BadAction.file_not_found");
		}
		
		return super.getInvalidMessage();
	}
}
