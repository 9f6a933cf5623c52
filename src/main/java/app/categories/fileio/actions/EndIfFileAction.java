/*
 * Represents a non-editable action of type IF_FILE_END_ACTION that does nothing when run and holds
 * no user data, so it serializes to just its type key and is drawn as a single colored label. Its
 * colors come from palette slot 2 of the current theme, the same slot the file-contents action
 * uses.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class EndIfFileAction extends BaseAction {
	private static final long serialVersionUID = -2225437555307498691L;
	public static final String TYPE = "IF_FILE_END_ACTION";
	public static final String PRETTY_TYPE = "END FILE IF";
	public final static int THEME_COLOR_INDEX = 2;
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public String getActionType() {
		return EndIfFileAction.TYPE;
	}
	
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
		jsonObject.put("KEY_TYPE", EndIfFileAction.TYPE);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
	}

	@Override
	public String toDetailedString() {
		// With an empty user-data string this yields "[END FILE IF] " with a trailing space.
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(this.getTypeString());
		// Fixed radii leave the top-left corner square and round the other three.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 10 10 10;" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 20 0 20;" +
				"-fx-text-fill: #ffffff;");
		
		line.getChildren().add(ifPrefix);
		
		// The caller controls only the vertical margins; horizontal margins stay zero.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
}
