/*
 * Defines a deck action with no settings that asks OBS to move the current preview scene to
 * program. Its JSON holds only the type marker, so fromJsonString has nothing to restore, and the
 * action reports that it cannot be edited.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;

import java.awt.Color;

import org.json.JSONObject;

public class ObsTransitionToProgramAction extends BaseAction {

	private static final long		serialVersionUID	= 2702754462138194746L;

	public static final String		TYPE				= "OBS_TRANSITION_TO_PROGRAM_ACTION";

	private static final String		PRETTY_TYPE			= "OBS";

	/**
	 * Uses the same theme colour slot as the source volume action.
	 */
	public static final int			THEME_COLOR_INDEX	= 9;

	public ObsTransitionToProgramAction() {
	}

	@Override
	public void doAction() {
		// Hands the work to the shared Obs object, since this action keeps no state of its own.
		Obs.get().setPreviewToLive();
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

	@Override
	public void fromJsonString(String jsonString) {

	}

	@Override
	public String toDetailedString() {
		return new StringBuilder().append("[").append(getTypeString()).append("] ").append(getUserDataString()).toString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// The label comes from the translated message table, so it follows the selected language.
		return Messages.getString("OBSActions.transition_to_live");
	}

	@Override
	public java.awt.Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public java.awt.Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}
}
