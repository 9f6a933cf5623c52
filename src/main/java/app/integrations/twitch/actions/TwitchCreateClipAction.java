/*
 * Action that asks TwitchApi to create a clip when it runs. It holds no settings, so its JSON
 * carries only the type key and loading does nothing. Its detail text comes from the localized
 * menu entry.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;

import java.awt.Color;

import org.json.JSONObject;

public class TwitchCreateClipAction extends BaseAction {

	private static final long serialVersionUID = -960581799915439013L;
	public static final String TYPE = "KEY_TWITCH_CREATE_CLIP";
	private static final String PRETTY_TYPE = "Twitch";
	public static final int THEME_COLOR_INDEX = 10;

	@Override
	public void doAction() {
		// The whole clip request is handled by TwitchApi, and this action passes no arguments.
		TwitchApi.createClip();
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
	 * Left empty because toJson stores only the type.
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

	/**
	 * Uses the same localized string as the menu entry that offers this action.
	 */
	@Override
	public String getUserDataString() {
		return Messages.getString("TouchObjectFrame.MenuItem_twitch_create_clip"); //$NON-NLS-1$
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
	
}
