/*
 * Places an image, chosen by path, onto the system clipboard through AWT. The path is kept in
 * imagePath. It is saved to JSON under KEY_IP beside a KEY_TYPE marker and read back by
 * fromJsonString. getActionLayout shows a labelled row with a "..." button whose FileChooser is
 * limited to jpg, png and gif files. A pick updates imagePath, the label, the stored last image
 * folder in Pref and the error label. isValid requires a non-blank path. doAction checks at run
 * time that the file exists before building a TransferableImage from it.
 */
package app.categories.utility.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.TransferableImage;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.io.File;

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
 * Copies a image to the host systems Clipboard.
 * The user must provide the path to an image.
 */
public class CopyImageToClipboardAction extends BaseAction {

	/**
	 * Serialization id; the type string below is what the JSON form records under KEY_TYPE.
	 */
	private static final long serialVersionUID = -6747413436726026631L;
	public static final String TYPE = "COPY_IMAGE_CLIPBOARD";
	private static final String PRETTY_TYPE = "Copy image to clipboard";

	// Color index for the theme
    public static final int THEME_COLOR_INDEX = 1;
	/**
	 * Same JSON key as the file clipboard action, holding this action's image path.
	 */
	private static final String KEY_IMAGE_PATH = "KEY_IP";

	/**
	 * Starts empty, so the action stays invalid until a path is chosen or loaded.
	 */
	private String imagePath = "";
	/**
	 * Overwritten with a fresh "..." button whenever the layout is rebuilt.
	 */
	private Button fileButton = new Button();

	public CopyImageToClipboardAction() {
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
		// The existence check happens on every run, since the file may have gone away after it was
		// chosen.
		File file = new File(imagePath);
		if (file.exists()) {
			// TransferableImage receives the path string; unlike the file clipboard action,
			// nothing is logged on success.
			TransferableImage trans = new TransferableImage(imagePath);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Passing null as owner means no lostOwnership notification when the clipboard is
			// later overwritten.
			clipboard.setContents(trans, null);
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
		// The JSON holds only the type marker and the image path.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_IMAGE_PATH, imagePath);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// A missing KEY_IP keeps the current imagePath; input that is not a JSON object throws
		// JSONException from org.json.
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_IMAGE_PATH))
			this.imagePath = jsonObject.getString(KEY_IMAGE_PATH);
	}

	@Override
	public String toDetailedString() {
		// With imagePath "/img/x.png" the result is "[Copy image to clipboard] /img/x.png".
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return imagePath;
	}

	/**
	 * Path accessors, also called from the chooser handler to store the selection and refresh the
	 * label.
	 */
	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	@Override
	public Color getColorPrimary() {
		// Colours follow the active theme at THEME_COLOR_INDEX, so a theme change shows once the
		// row is rebuilt.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}
	
	@Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Converted to hex strings for use inside the inline style declarations.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);

		// Prefix Label
		Label ifPrefix = new Label(Messages.getString("CopyImageToClipboardAction.prefix_copy_image"));
		// The left corner radii come from the caller so this row fits the shape of whatever sits
		// beside it.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";" + "-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Value | Selection
		Label imgPathLbl = new Label(imagePath);
		imgPathLbl.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 0 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(imgPathLbl);

		// Value | Button
		StackPane valueContainer = new StackPane();
		// Fixed right-hand rounding of 10 finishes the row at the button.
		valueContainer
				.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
						+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		fileButton = new Button("...");
		fileButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
				// The filter offers only .jpg, .png and .gif files, under the same localized text
				// as the dialog title.
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png", "*.gif")
				);

				// Uses the image-specific last folder, kept apart from the file action's, and only
				// when it is set and still exists.
				String lastUsedPath = Pref.get().getLastPathImageClipboard();
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if (path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}

				// A cancelled dialog returns null, and the existing path and label are then left
				// as they were.
				File chosenFile = fileChooser.showOpenDialog(null);
				if (chosenFile != null) {
					setImagePath(chosenFile.getAbsolutePath());
					imgPathLbl.setText(getImagePath());

					// Save last used directory
					if (chosenFile.getParent() != null) {
						// Stores the chosen file's folder so the next image dialog starts there; a
						// path with no parent stores nothing.
						Pref.get().setLastPathImageClipboard(chosenFile.getParent());
					}

					// Refreshes the inherited errorLabel, so a blank-path warning disappears once
					// an image is picked.
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		valueContainer.getChildren().add(fileButton);

		line.getChildren().add(valueContainer);

		// Matching top and bottom margins on all three parts keep them on one baseline.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(imgPathLbl, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public boolean isValid() {
		// Null and whitespace-only paths both fail; existence on disk is left to doAction.
		if (imagePath == null) {
			return false;
		}

		if (imagePath.trim().isEmpty()) {
			return false;
		}

		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Check image first is not null and not empty
		if (imagePath == null || imagePath.trim().isEmpty()) {
			return Messages.getString("BadAction.copy_image_to_clipboard_image_not_found");
		}

		return super.getInvalidMessage();
	}

}
