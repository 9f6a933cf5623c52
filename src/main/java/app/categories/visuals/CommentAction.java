/*
 * Keeps a free text that is saved as JSON next to its type key and does nothing when run. The
 * editor row binds a TextField to the text: every change is written through setComment and the
 * field is resized to fit. Both colors come from the current theme at index 7, so the row follows
 * theme changes whenever it is rebuilt. fromJsonString restores only the text.
 */
package app.categories.visuals;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * A comment line in a flow. Running it does nothing.
 */
public class CommentAction extends BaseAction {

	private static final long serialVersionUID = -2857460736726060471L;

	public static final String TYPE = "COMMENT_ACTION";
	private static final String PRETTY_TYPE = "Comment";
	public static final int THEME_COLOR_INDEX = 7;

	private static final String KEY_COMMENT = "KEY_COMMENT";

	private static final int MIN_FIELD_WIDTH = 200;

	/**
	 * Starts empty, so a new comment is serialized as an empty string and the field shows its
	 * prompt text.
	 */
	private String comment = "";

	/**
	 * Replaced on every getActionLayout call, so it always refers to the field of the most
	 * recently built row.
	 */
	private TextField commentField;

	@Override
	public void doAction() {
		// A comment does nothing
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * A comment may stand anywhere, also above an event.
	 */
	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		// Only the type and the text are written; fromJsonString reads back only the text key.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_COMMENT, comment);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// A JSON object without the text key leaves the current comment unchanged instead of
		// clearing it.
		if (jsonObject.has(KEY_COMMENT)) {
			comment = jsonObject.getString(KEY_COMMENT);
		}
	}

	@Override
	public String toDetailedString() {
		// For example, the comment "check volume" produces "[Comment] check volume".
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return comment;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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

		final HBox line = new HBox(0);

		Label prefix = new Label(Messages.getString("CommentAction.prefix"));
		// The prefix rounds only its left corners, using the override radii, and the container
		// below rounds only its right corners by 10, so together the two pieces form one rounded
		// bar of the same 36px height.
		prefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(prefix);

		StackPane commentContainer = new StackPane();
		commentContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		commentField = new TextField();
		commentField.setPromptText(Messages.getString("CommentAction.prompt"));
		commentField.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-prompt-text-fill: #cccccc;");
		// The text is set before the listener is attached, so loading the stored comment does not
		// call setComment again.
		commentField.setText(comment);
		commentField.textProperty().addListener((observable, oldValue, newValue) -> {
			setComment(newValue);
			Tools.autoResizeTextField(commentField, MIN_FIELD_WIDTH);
		});
		// The listener fires only on later edits, so the first resize has to happen here to size
		// the field for the loaded text.
		Tools.autoResizeTextField(commentField, MIN_FIELD_WIDTH);

		commentContainer.getChildren().add(commentField);
		line.getChildren().add(commentContainer);

		// Both pieces get the same top and bottom margins so they stay aligned in the row.
		HBox.setMargin(prefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(commentContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
