/*
 * Defines a serializable action that speaks a stored piece of text on macOS by wrapping it in an
 * AppleScript say command. The text is set through setAppleSpecialCode or restored by
 * fromJsonString, and toJson writes it back out. getUserDataString returns it, and the two-part
 * layout built by getActionLayout displays it. Colors come from the current theme at a fixed
 * palette index, so the layout uses whichever theme is active when it is built.
 */
package app.os.macos;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.swing.JOptionPane;

import org.json.JSONObject;

public class AppleTextToSpeechAction extends BaseAction {

	private static final long	serialVersionUID						= 9189988191822851416L;

	public static final String	TYPE									= "KEY_APPLE_TEXT_TO_SPEECH_SPECIAL";
	private static final String	PRETTY_TYPE								= "Speech";
	private static final String	KEY_APPLE_TEXT_TO_SPEECH_STRING			= "KEY_APPLE_TEXT_TO_SPEECH_STRING";

	public static final int		THEME_COLOR_INDEX						= 8;
	/**
	 * Text to speak. It is null until set or loaded, and doAction, the JSON methods and the layout
	 * all read it.
	 */
	private String				scriptToRun;

	@Override
	public void doAction() {
		// escape the text so it stays inside the AppleScript string literal
		final String text = this.scriptToRun == null ? null : this.scriptToRun.replace("\\", "\\\\").replace("\"", "\\\"");
		final String script = "say \"" + text + "\"";

		// A false return from runAppleScript is reported to the user with a dialog, and the method
		// returns without running anything else.
		if (!AppleFunctions.runAppleScript(script)) {
			JOptionPane.showConfirmDialog(null, "Apple functions can only be used when AppleScript is installed on your mac. Please install AppleScript.");
		}
	}

	public void setAppleSpecialCode(final String scriptToRun) {
		this.scriptToRun = scriptToRun;
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {

		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		// org.json drops a key whose value is null, so an unset text is left out of the output.
		jsonObject.put(KEY_APPLE_TEXT_TO_SPEECH_STRING, this.scriptToRun);
		return jsonObject;
	}

	@Override
	public void fromJsonString(final String json) {
		final JSONObject jsonObject = new JSONObject(json);

		// A missing key leaves the current text unchanged rather than clearing it.
		if (jsonObject.has(KEY_APPLE_TEXT_TO_SPEECH_STRING)) {
			this.scriptToRun = jsonObject.getString(KEY_APPLE_TEXT_TO_SPEECH_STRING);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + this.getTypeString() + "] " + this.getUserDataString();

	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return this.scriptToRun;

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
	public HBox getActionLayout(final int radius, final int topMargin, final int bottomMargin, final int overrideRadiusLeftTop, final int overrideRadiusLeftBottom) {

		final String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		final HBox line = new HBox(0);

		// The left label carries the type name. Its left corner radii come from the override
		// parameters, so the caller decides how that end is rounded.
		final Label ifPrefix = new Label(this.getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +

				"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +

				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;" +

				"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		final StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" +
				"	-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-text-fill: #ffffff;");

		final Label ifText = new Label(this.getUserDataString());
		ifText.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-padding: 4 20 4 20;" +
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifText);

		// A JavaFX node has only one parent, so adding ifText to valueContainer removes it from
		// line again. The text ends up only inside the container, which is placed right of the
		// prefix.
		valueContainer.getChildren().add(ifText);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}
}
