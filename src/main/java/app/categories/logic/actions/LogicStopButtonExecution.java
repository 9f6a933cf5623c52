/*
 * Defines a stop action that carries no data: its JSON holds only the type tag, fromJsonString
 * reads nothing, and doAction does nothing. It reports the fixed type name "Stop" with a fixed
 * description. It is drawn as one label, rounded on all four corners, whose text comes from the
 * message bundle.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class LogicStopButtonExecution extends BaseAction {
	private static final long serialVersionUID = 3611860477389384622L;

	public static final String TYPE = "LOGIC_STOP_BUTTON_EXECUTION";

	private static final String PRETTY_TYPE = "Stop";

	public static final int THEME_COLOR_INDEX = 1;

	@Override
	public void doAction() {

	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
	}

	@Override
	public String toDetailedString() {
		// Always yields "[Stop] Ending executing this button", as both parts are constants.
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "Ending executing this button";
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());

		final HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("LogicStopButtonExecution.action_description"));
		// All four corners are rounded by 10, since this single label makes up the whole row.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 10 10 10;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 20 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Only the vertical margins come from the caller; the horizontal margins are 0.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
