/*
 * Keeps a list of AWT key codes and a press duration in milliseconds. Running the action makes a
 * fresh java.awt.Robot, presses every key in order, waits the duration and then releases the keys
 * last to first. Button-down and button-up split those same two steps, so the keys stay held while
 * a button is held. JSON stores the codes as an integer array next to the duration. Key names come
 * from KeyEvent.getKeyText, except the Command code, which shows as Cmd. The editor row and the
 * hold row share one builder.
 */
package app.categories.input.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presses a combination of keys (AWT key codes) for a duration and releases them in reverse order.
 */
public class KeyPressAction extends BaseAction {

	private static final long serialVersionUID = 2960102748167761134L;

	public static final String TYPE = "KEY_PRESS_ACTION";
	private static final String PRETTY_TYPE = "Key Press";
	public static final int THEME_COLOR_INDEX = 4;

	private static final String KEY_KEYCODES = "KEY_KEYCODES";
	private static final String KEY_DURATION = "KEY_DURATION";

	// The key stage stores the JavaFX code of the Command key, which AWT knows as VK_META
	private static final int KEY_CODE_COMMAND = 768;

	private ArrayList<Integer> keysToPress;

	/**
	 * In milliseconds; 0 or less skips the wait, so the keys are released right after being
	 * pressed.
	 */
	private int pressDuration = 100;

	public KeyPressAction() {
		this.keysToPress = new ArrayList<>();
	}

	@Override
	public void doAction() {
		// If the Robot cannot be made, the error is logged and nothing is pressed.
		Robot robot = createRobot();
		if (robot == null) {
			return;
		}

		pressKeys(robot);

		if (pressDuration > 0) {
			// Blocks the calling thread for the full duration, 100 ms by default.
			Tools.waitBlockingFor(pressDuration);
		}

		// Releasing in reverse means keys pressed first, such as Ctrl in Ctrl + C, are released
		// last.
		releaseKeys(robot);
	}

	/**
	 * This action will hold the set of keys down if used in combination with "hold whilst ...".
	 */
	@Override
	public void doButtonDown() {
		// A separate Robot is made on each call. Nothing but the key list ties this press to the
		// later release in doButtonUp.
		Robot robot = createRobot();
		if (robot != null) {
			pressKeys(robot);
		}

		super.doButtonDown();
	}

	@Override
	public void doButtonUp() {
		Robot robot = createRobot();
		if (robot != null) {
			releaseKeys(robot);
		}

		super.doButtonUp();
	}

	/**
	 * Returns null instead of throwing, so callers can skip pressing. AWTException is raised when
	 * the platform does not allow low-level input control.
	 */
	private Robot createRobot() {
		try {
			return new Robot();
		} catch (AWTException e) {
			Logger.get().logError("Actions", "Cannot press keys: " + e.getMessage());
			return null;
		}
	}

	private void pressKeys(Robot robot) {
		for (int i = 0; i < keysToPress.size(); i++) {
			try {
				// Robot.keyPress rejects an invalid code with IllegalArgumentException. That key
				// is logged and the loop goes on with the rest.
				robot.keyPress(toAwtKeyCode(keysToPress.get(i)));
			} catch (IllegalArgumentException e) {
				Logger.get().logError("Actions", "Cannot press key " + getKeyName(keysToPress.get(i)) + ": " + e.getMessage());
			}
		}
	}

	private void releaseKeys(Robot robot) {
		// Runs backwards from the last key. A key that fails to release is logged and the others
		// are still released.
		for (int i = keysToPress.size() - 1; i >= 0; i--) {
			try {
				robot.keyRelease(toAwtKeyCode(keysToPress.get(i)));
			} catch (IllegalArgumentException e) {
				Logger.get().logError("Actions", "Cannot release key " + getKeyName(keysToPress.get(i)) + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Only the Command code 768 is remapped to VK_META; every other value passes through
	 * unchanged.
	 */
	private static int toAwtKeyCode(int keyCode) {
		if (keyCode == KEY_CODE_COMMAND) {
			return KeyEvent.VK_META;
		}
		return keyCode;
	}

	/**
	 * Mirrors toAwtKeyCode, so the Command code shows as Cmd instead of the text AWT gives for
	 * 768.
	 */
	private static String getKeyName(int keyCode) {
		if (keyCode == KEY_CODE_COMMAND) {
			return "Cmd";
		}
		return KeyEvent.getKeyText(keyCode);
	}

	public void addKeyValue(int keyValue) {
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
		jsonObject.put(KEY_KEYCODES, new JSONArray(this.keysToPress));

		// KEY_DURATION
		jsonObject.put(KEY_DURATION, this.pressDuration);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		// Cleared first so a load replaces the list rather than appending to it.
		keysToPress.clear();

		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has(KEY_KEYCODES)) {
			JSONArray jsonArray = jsonObject.getJSONArray(KEY_KEYCODES);

			for (int i = 0; i < jsonArray.length(); i++) {
				keysToPress.add(jsonArray.getInt(i));
			}
		}

		// Without KEY_DURATION the current value stays, 100 by default.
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

		for (Integer value : keysToPress) {
			buttons += " + " + getKeyName(value);
		}

		// Strips the first " + " so two keys read "A + B".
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

	public ArrayList<Integer> getKeysToPress() {
		return keysToPress;
	}

	public void setKeysToPress(ArrayList<Integer> keysToPress) {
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
		// A null or empty key list is invalid before the base checks run.
		boolean init_valid = (this.keysToPress != null && this.keysToPress.size() != 0);

		if (!init_valid) {
			return false;

		} else {
			return super.isValid();
		}
	}

	@Override
	public String getInvalidMessage() {
		boolean init_valid = (this.keysToPress != null && this.keysToPress.size() != 0);

		if (!init_valid) {
			return Messages.getString("BadAction.not_specified_keys_to_press");

		} else {
			return super.getInvalidMessage();
		}
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		HBox line = createKeysLine(PRETTY_TYPE);

		// Child 0 is the prefix label and child 1 the key box, the order in which createKeysLine
		// adds them.
		HBox.setMargin(line.getChildren().get(0), new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(line.getChildren().get(1), new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public Pane getHoldLayout() {
		// The hold row uses the localized hold prefix and gets no extra margins.
		return createKeysLine(Messages.getString("KeyPressAction.hold_prefix"));
	}

	private HBox createKeysLine(String prefix) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		HBox line = new HBox(0); // spacing

		Label ifPrefix = new Label(prefix);
		// The prefix has rounded left corners and the key box rounded right corners, so together
		// they form one bar.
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

		for (Integer key : keysToPress) {
			// Plus signs go between keys, not before the first one.
			if (!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keyContainer.getChildren().add(plus);

				HBox.setMargin(plus, new Insets(3, 0, 0, 0));
			} else {
				isFirst = false;
			}

			Button keycodeButton = new Button(getKeyName(key));
			keycodeButton.getStyleClass().add("KeyboardButton");

			keyContainer.getChildren().add(keycodeButton);

			HBox.setMargin(keycodeButton, new Insets(4, 0, 0, 0));
		}
		line.getChildren().add(keyContainer);

		return line;
	}

}
