/*
 * Stores a list of raw keys and presses each one down through native calls when run. It saves them
 * to JSON as the text RawKeyInfo writes, so fromJsonString can rebuild the same list. A random id
 * is made on construction and saved with the keys; loading replaces it with the stored id when one
 * is present. Validity needs at least one key and no positive error code set from outside. The
 * editor row shows a prefix label followed by the key names joined with plus signs.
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
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start of a hold block: presses the raw keys down. The {@link HoldKeyPressEndAction} with the same id
 * releases them, so the actions in between run while the keys are held.
 */
public class HoldKeyPressAction extends BaseAction {

	private static final long serialVersionUID = 3960102748167761137L;

	public static final String TYPE = "KEY_HOLD_ACTION";
	private static final String PRETTY_TYPE = "Hold keys";
	public static final int THEME_COLOR_INDEX = 4;

	private static final String KEY_KEYCODES = "KEY_KEYCODES";
	private static final String KEY_ID = "KEY_ID";

	private String id;
	private ArrayList<RawKeyInfo> keysToPress;

	/**
	 * Zero means no error. Any positive value makes isValid false, and 30 selects the not-closed
	 * message in getInvalidMessage.
	 */
	private int errorCode = 0;

	public HoldKeyPressAction() {
		this.id = UUID.randomUUID().toString();
		this.keysToPress = new ArrayList<>();
	}

	@Override
	public void doAction() {
		// Presses in list order and releases nothing here, so the keys stay down after this method
		// returns.
		for (int i = 0; i < keysToPress.size(); i++) {
			byte keyVal = keysToPress.get(i).getKeyCode();
			int type = keysToPress.get(i).getKeyType();
			// The mask turns the signed byte back into 0..255, e.g. a stored byte of -96 becomes
			// 160 before the native press. A new native helper is made for each key.
			new WindowsFuncJNI().doRawKeyPressDownV2(((int) keyVal & 0xFF), type);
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

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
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
		// Each key becomes a "code|type|name" string with the code as a signed byte, e.g.
		// "-96|1|Right Shift" for code 160.
		for (RawKeyInfo info : this.keysToPress) {
			keypresses.add(info.toString());
		}
		jsonObject.put(KEY_KEYCODES, keypresses);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		// Cleared first so loading twice does not append to keys already in the list. If an entry
		// fails to parse, RawKeyInfo.fromString throws and the keys read before it stay in the
		// list.
		keysToPress.clear();

		JSONObject jsonObject = new JSONObject(json);

		// Without KEY_ID the random id from the constructor is kept.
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

		// Each name adds a " + " prefix, so cutting the first three characters turns " + A + B"
		// into "A + B". An empty list leaves "" and the cut is skipped.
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
		return true;
	}

	@Override
	public boolean isValid() {
		if (this.keysToPress == null || this.keysToPress.size() == 0) {
			return false;
		}
		if (this.errorCode > 0) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// The checks run in the same order as isValid, so an empty key list is reported before any
		// error code.
		if (this.keysToPress == null || this.keysToPress.size() == 0) {
			return Messages.getString("BadAction.not_specified_keys_to_press");
		}
		if (this.errorCode == 30) {
			return Messages.getString("BadAction.hold_key_press_not_closed");
		}
		return super.getInvalidMessage();
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The prefix takes the override radii on its left corners while the key box keeps fixed
		// right corners of 10, so the two read as one rounded bar.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		HBox line = new HBox(0); // spacing

		Label ifPrefix = new Label(Messages.getString("HoldKeyPressAction.prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
				+ " -fx-pref-height: 44px;"
				+ "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		HBox keyContainer = new HBox();
		keyContainer.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + 0 + " " + 10 + " " + 10 + " " + 0 + ";"
				+ "-fx-pref-height: 44px;"
				+ "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;");

		boolean isFirst = true;

		for (RawKeyInfo key : keysToPress) {
			// A plus label goes before every key but the first, e.g. three keys give A + B + C.
			if (!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keyContainer.getChildren().add(plus);

				HBox.setMargin(plus, new Insets(3, 0, 0, 0));
			} else {
				isFirst = false;
			}

			Button keycodeButton = new Button(key.getName());
			keycodeButton.getStyleClass().add("KeyboardButton");

			keyContainer.getChildren().add(keycodeButton);

			HBox.setMargin(keycodeButton, new Insets(4, 0, 0, 0));
		}
		line.getChildren().add(keyContainer);

		// Both children get the same vertical margins so they stay aligned in the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(keyContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
