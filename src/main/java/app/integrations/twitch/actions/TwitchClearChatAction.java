/*
 * Chat action that clears the Twitch chat by sending the "/clear" command through TwitchApi. It
 * holds no settings, so its JSON carries only the type key and loading ignores the input. Its
 * layout is a single rounded label.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class TwitchClearChatAction extends BaseAction {

	private static final long serialVersionUID = -118670097897779722L;

	public static final String TYPE = "KEY_TWITCH_CLEAR_CHAT";
	private static final String PRETTY_TYPE = "Twitch Chat";
	public static final int THEME_COLOR_INDEX = 10;

	@Override
	public void doAction() {
		// Sent the same way as other chat commands; no result is checked.
		TwitchApi.sendChatCommand("/clear");
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		return jsonObject;
	}

	/**
	 * Nothing is saved in toJson, so there is nothing to read back.
	 */
	@Override
	public void fromJsonString(String json) {
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Fixed text, because the action has no user data.
		return "Clear chat";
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		final String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("TwitchClearChatAction.action_text")); //$NON-NLS-1$
		// All four corners are rounded with equal side padding, since the label is the row's only
		// element.
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin,0,bottomMargin,0));

		return line;
	}
}
