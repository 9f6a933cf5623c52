package app.categories.input.actions;

import app.WindowsFuncJNI;
import app.categories.input.RawKeyInfo;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presses every listed key together and then releases them in reverse order. The keys are held for
 * pressDuration milliseconds, which defaults to 100.
 */
public class KeyPressActionV2 extends BaseAction {

	private static final long serialVersionUID = 1960102748167761135L;

	public static final String TYPE = "KEY_PRESS_ACTION_V2";
	private static final String PRETTY_TYPE = "Low-level Key Press";
	public static final int THEME_COLOR_INDEX = 4;

	private static final String KEY_KEYCODES = "KEY_KEYCODES";
	private static final String KEY_DURATION = "KEY_DURATION";
	
	private ArrayList<RawKeyInfo> keysToPress;


	private int pressDuration = 100;

	private int type = 1;



	public KeyPressActionV2() {
		this.keysToPress = new ArrayList<>();
	}


	@Override
	public void doAction() {
		for (int i = 0; i < keysToPress.size(); i++) {
			byte keyVal = keysToPress.get(i).getKeyCode();
			int type = keysToPress.get(i).getKeyType();
			// The key code is a signed Java byte, so it is masked to the range 0..255 before the
			// native call. For example, byte -96 becomes 160.
			new WindowsFuncJNI().doRawKeyPressDownV2(((int) keyVal & 0xFF), type);
		}

		// A duration of zero or less skips the wait, so the release loop follows the presses
		// immediately.
		if (pressDuration > 0) {
			Tools.waitBlockingFor(pressDuration);
		}

		// Release runs from last to first. Keys Ctrl, Shift, A go down in that order and come up
		// as A, Shift, Ctrl, so keys listed first stay held around the later ones.
		for (int i = keysToPress.size()-1; i >= 0; i--) {
			byte keyVal = keysToPress.get(i).getKeyCode();
			int type = keysToPress.get(i).getKeyType();
			new WindowsFuncJNI().doRawKeyPressUpV2(((int) keyVal & 0xFF), type);
		}
	}

	/**
	 * This action will hold the set of special keys down if used in combination with "hold whilst ...".
	 */
	@Override
	public void doButtonDown() {
		// Only presses the keys. They stay down until doButtonUp releases them, in the same
		// reverse order as doAction.
		for (int i = 0; i < keysToPress.size(); i++) {
			byte keyVal = keysToPress.get(i).getKeyCode();
			int type = keysToPress.get(i).getKeyType();
			new WindowsFuncJNI().doRawKeyPressDownV2(((int) keyVal & 0xFF), type);
		}

		super.doButtonDown();
	}
	
	@Override
	public void doButtonUp() {
		for (int i = keysToPress.size()-1; i >= 0; i--) {
			byte keyVal = keysToPress.get(i).getKeyCode();
			int type = keysToPress.get(i).getKeyType();
			new WindowsFuncJNI().doRawKeyPressUpV2(((int) keyVal & 0xFF), type);
		}

		super.doButtonUp();
	}

	public void addKeyValue(RawKeyInfo keyValue) {
		this.keysToPress.add(keyValue);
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
		
		// KEY_KEYCODES
		ArrayList<String> keypresses = new ArrayList<String>();
		// Each key is stored as its toString form and read back with RawKeyInfo.fromString, so the
		// two must round-trip.
		for (RawKeyInfo info : this.keysToPress) {
			keypresses.add(info.toString());
		}
		jsonObject.put(KEY_KEYCODES, keypresses);
		
		// KEY_DURATION
		jsonObject.put(KEY_DURATION, this.pressDuration);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		// Clearing first makes a load replace the list rather than append to it. Without
		// KEY_KEYCODES the list stays empty, and without KEY_DURATION pressDuration keeps its
		// current value.
		keysToPress.clear();

		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has(KEY_KEYCODES)) {
			JSONArray jsonArray = jsonObject.getJSONArray(KEY_KEYCODES);

			for (int i = 0; i < jsonArray.length(); i++) {
				keysToPress.add(RawKeyInfo.fromString(jsonArray.getString(i)));
			}
		}

		if (jsonObject.has(KEY_DURATION)) {
			pressDuration = jsonObject.getInt(KEY_DURATION);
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

		// Drops the leading " + " (three characters). For example, " + Ctrl + C" becomes "Ctrl +
		// C". An empty list yields "".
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


	public ArrayList<RawKeyInfo> getKeysToPress() {
		return keysToPress;
	}

	public void setKeysToPress(ArrayList<RawKeyInfo> keysToPress) {
		this.keysToPress = keysToPress;
	}



	public int getPressDuration() {
		return pressDuration;
	}

	public void setPressDuration(int pressDuration) {
		this.pressDuration = pressDuration;
	}


	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public boolean isValid() {
		// A null or empty key list is invalid before any base-class check runs.
		boolean init_valid = (this.keysToPress != null && this.keysToPress.size() != 0);

		if (!init_valid) {
			return false;

		} else {
			return super.isValid();
		}
	}

	@Override
	public String getInvalidMessage() {
		// Uses the same condition as isValid, so the message matches the reason the action was
		// rejected.
		boolean init_valid = (this.keysToPress != null && this.keysToPress.size() != 0);

		if (!init_valid) {
			return Messages.getString("BadAction.not_specified_keys_to_press");

		} else {
			return super.getInvalidMessage();
		}
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		HBox line = new HBox(0); // spacing

		Label ifPrefix = new Label(PRETTY_TYPE);
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + 10 + " 0 0 " + 10 + ";"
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
			// A "+" separator goes only between keys, never before the first one.
			if (!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keyContainer.getChildren().add(plus);
				
				HBox.setMargin(plus, new Insets(3, 0, 0, 0));
			} else {
				isFirst = false;
			}
			
			// The "French " and "German " prefixes are removed from the button caption only. The
			// stored key names are unchanged.
			Button keycodeButton = new Button(key.getName().replace("French ", "").replace("German ", ""));
			keycodeButton.getStyleClass().add("KeyboardButton");
			
			keyContainer.getChildren().add(keycodeButton);
			
			HBox.setMargin(keycodeButton, new Insets(4, 0, 0, 0));
		}
		line.getChildren().add(keyContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(keyContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}

	@Override
	public Pane getHoldLayout() {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		
		HBox line = new HBox(0); // spacing
		
		// Shows the same key chips as getActionLayout under a localized hold prefix. No outer
		// margins are set here.
		Label ifPrefix = new Label(Messages.getString("KeyPressActionV2.hold_prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + 10 + " 0 0 " + 10 + ";"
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
			if (!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keyContainer.getChildren().add(plus);
				
				HBox.setMargin(plus, new Insets(3, 0, 0, 0));
			} else {
				isFirst = false;
			}
			
			Button keycodeButton = new Button(key.getName().replace("French ", "").replace("German ", ""));
			keycodeButton.getStyleClass().add("KeyboardButton");
			
			keyContainer.getChildren().add(keycodeButton);
			
			HBox.setMargin(keycodeButton, new Insets(4, 0, 0, 0));
		}
		
		line.getChildren().add(keyContainer);
		
		return line;
	}
	
}
