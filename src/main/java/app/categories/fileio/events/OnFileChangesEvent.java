/*
 * Configures a trigger tied to one file path: it stores the path, round-trips it through JSON, and
 * builds a UI row whose file chooser writes the chosen path into filePath. isEvent returns true
 * and doAction is empty, so the object only carries the path and its editor. The chooser shares
 * the remembered folder preference with the write action's chooser.
 */
package app.categories.fileio.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class OnFileChangesEvent extends BaseAction {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -3814846215217417777L;

	/** The Constant TYPE. */
	public static final String TYPE = "ON_FILE_CHANGE";

	/** The Constant PRETTY_TYPE. */
	public static final String PRETTY_TYPE = "When file changes";

	/**
	 * Index into the current theme for this row's primary and dark colors.
	 */
	public static final int THEME_COLOR_INDEX = 0;

	/** The Constant KEY_FILE_PATH. */
	private static final String KEY_FILE_PATH = "KEY_FP";

	/** The file path. */
	private String filePath = "";

	/**
	 * Held as a field so the chooser handler can update the text it shows.
	 */
	private TextFieldWithButton filePathController;

	public OnFileChangesEvent() {

	}

	/**
	 * Empty, so running this object has no effect.
	 */
	@Override
	public void doAction() {
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// Stores only the type and the path; the path key is the same string the write action
		// uses, and KEY_TYPE tells the two apart.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_FILE_PATH, filePath);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// An absent key keeps the current path, which defaults to empty.
		if (jsonObject.has(KEY_FILE_PATH)) {
			filePath = jsonObject.getString(KEY_FILE_PATH);
		}
	}

	@Override
	public String toDetailedString() {
		// getUserDataString returns an empty string, so this yields "[When file changes] " with a
		// trailing space.
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// The path is left out of the user data string.
		return "";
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
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	@Override
	public String getActionType() {
		return TYPE;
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

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("OnFileChangesEvent.prefix_file"));
		// Only the top-left corner is rounded here, and the postfix label rounds the top-right, so
		// the bottom corners of the row stay square.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ "-fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

		filePathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

				String lastUsedPath = Pref.get().getLastPathFileIo();
				// Starts the chooser in the remembered folder only when that folder is non-empty
				// and still exists.
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if (path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}
				// Returns null on cancel, which leaves the path and the field unchanged.
				File chosenFile = fileChooser.showOpenDialog(null);
				if (chosenFile != null) {
					filePathController.setText(chosenFile.getAbsolutePath());
					setFilePath(chosenFile.getAbsolutePath());

					if (chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}

					// Rechecks validity so the error label reflects the new path.
					reEvaluateErrorLabel(errorLabel);
				}
			}
		}, "...");

		filePathController.setColor(colorSecond, color);
		// Shows a path loaded from JSON before any edit.
		filePathController.setText(getFilePath());
		filePathController.fit();

		fileContainer.getChildren().add(filePathController);
		line.getChildren().add(fileContainer);

		Label valuePrefix = new Label(Messages.getString("OnFileChangesEvent.postfix"));
		valuePrefix.setStyle(
				"-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 0 0;" + " -fx-pref-height: 36px;"
						+ "-fx-padding: 0 10 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(valuePrefix);

		// The same top and bottom margin on each child keeps the three nodes level.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
