/*
 * Defines an action that, when run, starts a Windows process asking powrprof.dll to suspend the
 * machine. It saves itself to JSON holding only its type key and shows fixed text. Its two colors
 * come from the current theme at a fixed index, and it builds a two-part JavaFX label row from
 * that text and those colors.
 */
package app.os.windows;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;
import java.io.IOException;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class WinSleepAction extends BaseAction {

	private static final long	serialVersionUID								= -6221832056864790065L;

	public static final int		WIN_SPECIAL_FUNCTION_VOLUME_UP					= 1;
	public static final String	WIN_SPECIAL_FUNCTION_STRING_SHUT_DOWN_COMPUTER	= "Go to sleepmode";

	public static final String	TYPE											= "KEY_WINDOWS_SPECIAL_SLEEP";
	private static final String	PRETTY_TYPE										= "Windows System";

	public static final int		THEME_COLOR_INDEX								= 5;

	@Override
	public void doAction() {
		try {
			// Starts rundll32 with SetSuspendState from powrprof.dll and returns without waiting
			// for that process to finish.
			Runtime.getRuntime().exec("rundll32.exe powrprof.dll,SetSuspendState 0,1,0");
		} catch (final IOException e) {}
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {

		final JSONObject jsonObject = new JSONObject();
		// Only the TYPE constant is stored, so the JSON carries no per-instance settings.
		jsonObject.put("KEY_TYPE", TYPE);
		return jsonObject;
	}

	@Override
	public void fromJsonString(final String json) {

	}

	@Override
	public String toDetailedString() {
		// With the fixed strings this yields "[Windows System] Go to sleepmode".
		return "[" + this.getTypeString() + "] " + this.getUserDataString();

	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return WIN_SPECIAL_FUNCTION_STRING_SHUT_DOWN_COMPUTER;

	}

	@Override
	public Color getColorPrimary() {
		// Both colors read the theme at call time, so a theme switch shows up the next time the
		// layout is built.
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

		final Label actionType = new Label(this.getTypeString());
		// The left label rounds only its left corners and the right label only its right ones, so
		// the pair reads as one rounded pill with a darker right half.
		actionType.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 10 0 0 10;" +
				"    -fx-pref-height: 36px;" +
				"-fx-padding: 0 20 0 20;" +

				"-fx-text-fill: #ffffff;");
		
		final Label values = new Label(this.getUserDataString());
		values.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 0 10 10 0;" +
				"    -fx-pref-height: 36px;" +
				"-fx-padding: 0 20 0 20;" +
				"-fx-text-fill: #ffffff;");

		line.getChildren().addAll(actionType, values);

		// The same top and bottom margin on both labels keeps them level inside the row.
		HBox.setMargin(actionType, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(values, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
