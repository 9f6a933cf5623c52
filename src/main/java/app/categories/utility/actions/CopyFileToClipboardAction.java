/*
 * Puts one file chosen by the user onto the system clipboard as a file list through AWT. The path
 * lives in filePath. It is persisted as JSON under KEY_IP with a KEY_TYPE marker, and restored by
 * fromJsonString. getActionLayout renders a three-part row whose "..." button opens a FileChooser.
 * The button handler writes the chosen absolute path into filePath, refreshes the label, stores
 * the parent folder in Pref and re-evaluates the error label. isValid and getInvalidMessage reject
 * a null or blank path. doAction separately checks at run time that the file still exists.
 */
package app.categories.utility.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.TransferableFiles;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

/**
 * Copies a file to the host systems Clipboard.
 * The user must provide the path to an file.
 */
public class CopyFileToClipboardAction extends BaseAction {

	private static final long serialVersionUID = -1747413436726025631L;
	public static final String TYPE = "COPY_FILE_CLIPBOARD";
	private static final String PRETTY_TYPE = "Copy file to clipboard";

    public static final int THEME_COLOR_INDEX = 1;
	/**
	 * JSON key for the stored path; the same key is used by the image clipboard action.
	 */
	private static final String KEY_IMAGE_PATH = "KEY_IP";

	/**
	 * Empty until the user picks a file or fromJsonString loads one, so a fresh action is reported
	 * invalid.
	 */
	private String filePath = "";
	/**
	 * Replaced by a new "..." button each time getActionLayout runs.
	 */
	private Button fileButton = new Button();

	public CopyFileToClipboardAction() {
		super();
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction() {
		// Existence is checked at run time because a path that was valid when chosen may since
		// have been moved or deleted.
		File file = new File(filePath);
		if (file.exists()) {
			List<File> files = new ArrayList<>();
			// The clipboard payload is a one-element list holding a new File built from the same
			// path.
			files.add(new File(filePath));
			TransferableFiles trans = new TransferableFiles(files);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// A null owner means no ClipboardOwner is told when another program later replaces the
			// clipboard contents.
			clipboard.setContents(trans, null);
			Logger.get().log("Clipboard", "Copied file " + filePath + " to clipboard");
		} else {
			Logger.get().logError("Actions", "File does not exist. Cannot copy image to the clipboard.");
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// Only the type marker and the path are serialized; nothing else about this action is
		// written here.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_IMAGE_PATH, filePath);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// A JSON object without KEY_IP leaves filePath at its current value; a string that is not
		// a JSON object makes org.json throw JSONException.
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_IMAGE_PATH))
			this.filePath = jsonObject.getString(KEY_IMAGE_PATH);
	}

	@Override
	public String toDetailedString() {
		// For example, with filePath "/tmp/a.txt" this returns "[Copy file to clipboard]
		// /tmp/a.txt".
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

	/**
	 * Accessors for filePath; the chooser handler uses them to set the path and read it back into
	 * the label.
	 */
	public String getImagePath() {
		return filePath;
	}

	public void setImagePath(String imagePath) {
		this.filePath = imagePath;
	}

	@Override
	public Color getColorPrimary() {
		// Both row colours come from the current theme at index THEME_COLOR_INDEX, read each time
		// the row is built.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}
	
	@Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Hex strings are needed because the colours are placed inside JavaFX inline CSS below.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);

		// Prefix Label
		Label ifPrefix = new Label(Messages.getString("CopyFileToClipboardAction.prefix_copy_file"));
		// Only the left corners use the caller's override radii, so the row can join the shape of
		// the block to its left.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";" + "-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Value | Selection
		Label imgPathLbl = new Label(filePath);
		imgPathLbl.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 0 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(imgPathLbl);

		// Value | Button
		StackPane valueContainer = new StackPane();
		// The right end is always rounded to 10, closing the row after the button.
		valueContainer
				.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
						+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		fileButton = new Button("...");
		fileButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("All files");
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

				// The last folder is reused only when it is non-empty and still exists on disk;
				// otherwise the chooser opens at its default folder.
				String lastUsedPath = Pref.get().getLastPathFileClipboard();
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if (path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}

				// With no owner window the dialog is not tied to a stage; cancelling returns null
				// and leaves the current path unchanged.
				File chosenFile = fileChooser.showOpenDialog(null);
				if (chosenFile != null) {
					setImagePath(chosenFile.getAbsolutePath());
					imgPathLbl.setText(getImagePath());

					// Save last used directory
					if (chosenFile.getParent() != null) {
						// The parent folder, not the file, is saved so the next dialog opens
						// beside the previous choice; a file with no parent saves nothing.
						Pref.get().setLastPathFileClipboard(chosenFile.getParent());
					}

					// errorLabel is inherited from BaseAction; re-evaluating it after a valid pick
					// can clear the earlier invalid-path message.
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		valueContainer.getChildren().add(fileButton);

		line.getChildren().add(valueContainer);

		// All three segments get the same top and bottom margins so the row stays vertically
		// aligned.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(imgPathLbl, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public boolean isValid() {
		// Only a null or blank path is rejected here; whether the file exists is checked later in
		// doAction.
		if (filePath == null) {
			return false;
		}

		if (filePath.trim().isEmpty()) {
			return false;
		}

		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Check the path first is not null and not empty
		if (filePath == null || filePath.trim().isEmpty()) {
			return Messages.getString("BadAction.copy_image_to_clipboard_image_not_found");
		}

		return super.getInvalidMessage();
	}

}
