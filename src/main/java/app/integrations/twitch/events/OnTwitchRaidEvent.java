/*
 * Represents a raid event as an event entry in an action list: running it does nothing, it has no
 * settings and isEditable returns false. Saving writes only the type key, and loading accepts any
 * string without reading it. toDetailedString returns the user-data text. getActionLayout builds a
 * one-label row coloured from the current theme, with its label text taken from the message
 * bundle.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class OnTwitchRaidEvent extends BaseAction {

	private static final long serialVersionUID = -423333986400131508L;

	/**
	 * Identifier used both as the action type and as the KEY_TYPE value in the JSON, so changing
	 * it changes what is saved.
	 */
	public static final String TYPE ="ON_TWITCH_NEW_RAID_EVENT";

	private static final String PRETTY_TYPE = "On Twitch Raid event";

	/**
	 * Theme palette slot shared by the primary and dark colour lookups.
	 */
	public static final int THEME_COLOR_INDEX = 0;


	@Override
	public void doAction() {
		//Does nothing
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// No other field is written because the event holds no data.
		jsonObject.put("KEY_TYPE", TYPE);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		//There is nothing to do here
	}

	@Override
	public String toDetailedString() {
		return getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "On Twitch Raid Event";
	}

	@Override
	public Color getColorPrimary() {
		// The theme is read at call time, so a theme switch shows up the next time the layout is
		// built.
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorDark = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("OnTwitchRaidEvent.event_text"));
		// White text on the theme colour, with 20 px horizontal padding and a 36 px preferred
		// height.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + 
				"-fx-background-radius: 10 10 0 0;" + 
				" -fx-pref-height: 36px;" + 
				"-fx-padding: 0 20 0 20;" +
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
