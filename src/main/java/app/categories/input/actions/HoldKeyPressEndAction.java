/*
 * Holds its own copy of the raw key list and id, saved and loaded in the same JSON shape as the
 * start action, and releases the keys through native calls when run. The id starts empty and is
 * filled only by setId or fromJsonString. The action reports itself as not editable. Its editor
 * row shows only an end label, not the keys.
 */
package app.categories.input.actions;

import app.WindowsFuncJNI;
import app.categories.input.RawKeyInfo;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * End of a hold block: releases, in reverse order, the raw keys that the {@link HoldKeyPressAction}
 * with the same id pressed down.
 */
public class HoldKeyPressEndAction extends BaseAction {

	private static final long serialVersionUID = 3960102748167761138L;

	public static final String TYPE = "KEY_HOLD_END_ACTION";
	private static final String PRETTY_TYPE = "Release keys";
	public static final int THEME_COLOR_INDEX = 4;

	private static final String KEY_KEYCODES = "KEY_KEYCODES";
	private static final String KEY_ID = "KEY_ID";

	/**
	 * Empty until set; unlike the start action, no id is generated here.
	 */
	private String id = "";
	private ArrayList<RawKeyInfo> keysToPress;

	public HoldKeyPressEndAction() {
		this.keysToPress = new ArrayList<>();
	}

	@Override
	public void doAction() {
		// Walks the list backwards, so keys [Ctrl, Shift, A] are released as A, Shift, Ctrl,
		// undoing the presses in reverse.
		for (int i = keysToPress.size() - 1; i >= 0; i--) {
			byte keyVal = keysToPress.get(i).getKeyCode();
			int type = keysToPress.get(i).getKeyType();
			// Uses the same byte-to-unsigned mask as the press side, e.g. -96 becomes 160, so the
			// release targets the code that was pressed.
			new WindowsFuncJNI().doRawKeyPressUpV2(((int) keyVal & 0xFF), type);
		}
	}

	public void addKeyValue(RawKeyInfo keyValue) {
		this.keysToPress.add(keyValue);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<RawKeyInfo> getKeysToPress() {
		return keysToPress;
	}

	public void setKeysToPress(ArrayList<RawKeyInfo> keysToPress) {
		this.keysToPress = keysToPress;
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		// KEY_TYPE
		jsonObject.put("KEY_TYPE", TYPE);

		// KEY_ID
		jsonObject.put(KEY_ID, this.id);

		// KEY_KEYCODES
		ArrayList<String> keypresses = new ArrayList<String>();
		for (RawKeyInfo info : this.keysToPress) {
			keypresses.add(info.toString());
		}
		jsonObject.put(KEY_KEYCODES, keypresses);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		// Cleared first so repeated loads replace the list. A bad entry throws from
		// RawKeyInfo.fromString after the earlier entries are added.
		keysToPress.clear();

		JSONObject jsonObject = new JSONObject(json);

		// A missing KEY_ID leaves the current id, which is "" by default.
		if (jsonObject.has(KEY_ID)) {
			id = jsonObject.getString(KEY_ID);
		}

		if (jsonObject.has(KEY_KEYCODES)) {
			JSONArray jsonArray = jsonObject.getJSONArray(KEY_KEYCODES);

			for (int i = 0; i < jsonArray.length(); i++) {
				keysToPress.add(RawKeyInfo.fromString(jsonArray.getString(i)));
			}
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
		String buttons = "";

		for (RawKeyInfo value : keysToPress) {
			buttons += " + " + value.getName();
		}

		// Drops the leading " + " that the loop puts before the first name.
		if (buttons.length() > 2) {
			buttons = buttons.substring(3);
		}

		return buttons;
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
		// Unlike the start action, this one reports itself as not editable.
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("HoldKeyPressEndAction.end"));
		// Only a label is shown. Its top-left corner is square (radius 0 10 10 10) and the row is
		// 36px high, lower than the 44px start row.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 10 10;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 20 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
