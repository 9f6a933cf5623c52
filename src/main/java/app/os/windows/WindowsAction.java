/*
 * Represents one system action chosen from a fixed set of integer codes, each paired with a
 * display string. setActionByString and fromJsonString set the code, and toJson stores it next to
 * the type tag. doAction dispatches on the code: media, volume and sleep go to the native bridge,
 * while shutdown and locking start an external process. getStringFromCode turns the code back into
 * the text used by the detail string and by the JavaFX row that getActionLayout builds. That row
 * takes its colours from the current theme at slot THEME_COLOR_INDEX.
 */
package app.os.windows;

import app.WindowsFuncJNI;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class WindowsAction extends BaseAction {
	
	private static final long serialVersionUID = -6221832076864790065L;
	
	/**
	 * Numeric codes are saved in JSON and switched on in doAction. Values 8 and 9 are not used,
	 * and a new code has to be added to doAction, getStringFromCode and setActionByString
	 * together.
	 */
	public static final int WIN_SPECIAL_FUNCTION_VOLUME_UP 			= 1;
	public static final int WIN_SPECIAL_FUNCTION_VOLUME_DOWN 		= 2;
	public static final int WIN_SPECIAL_FUNCTION_VOLUME_MUTE 		= 3;
	public static final int WIN_SPECIAL_FUNCTION_NEXT_TRACK 		= 4;
	public static final int WIN_SPECIAL_FUNCTION_PREVIOUS_TRACK 	= 5;
	public static final int WIN_SPECIAL_FUNCTION_MEDIA_STOP 		= 6;
	public static final int WIN_SPECIAL_FUNCTION_MEDIA_PLAYPAUSE 	= 7;
	public static final int WIN_SPECIAL_FUNCTION_SLEEP 				= 10;
	public static final int WIN_SPECIAL_FUNCTION_POWER_DOWN 		= 11;
	public static final int WIN_SPECIAL_FUNCTION_LOCK_COMPUTER 		= 12;
	
	/**
	 * setActionByString matches these display texts exactly, so editing one changes which
	 * selection strings it accepts as well as what getStringFromCode shows.
	 */
	public static final String WIN_SPECIAL_FUNCTION_STRING_VOLUME_UP 			= "Volume up";
	public static final String WIN_SPECIAL_FUNCTION_STRING_VOLUME_DOWN 			= "Volume down";
	public static final String WIN_SPECIAL_FUNCTION_STRING_VOLUME_MUTE 			= "Mute volume";
	public static final String WIN_SPECIAL_FUNCTION_STRING_NEXT_TRACK 			= "Media next track";
	public static final String WIN_SPECIAL_FUNCTION_STRING_PREVIOUS_TRACK 		= "Media previous track";
	public static final String WIN_SPECIAL_FUNCTION_STRING_MEDIA_STOP 			= "Media stop";
	public static final String WIN_SPECIAL_FUNCTION_STRING_MEDIA_PLAY_PAUSE 	= "Media play / pause";
	public static final String WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SLEEP 		= "Computer to sleep mode";
	public static final String WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SHUTDOWN 	= "Shut down computer";
	public static final String WIN_SPECIAL_FUNCTION_STRING_LOCK_COMPUTER 		= "Lock Windows";
	
	/**
	 * TYPE is written under KEY_TYPE by toJson, while PRETTY_TYPE is the label shown in the detail
	 * string and the layout row.
	 */
	public final static String TYPE 		= "KEY_WINDOWS_SPECIAL";
	private final static String PRETTY_TYPE = "Windows System";
	
	private final static String KEY_WINDOWS_SPECIAL_CODE = "KEY_WINDOWS_SPECIAL_CODE";
	/**
	 * Slot in the current theme's colour lists, read by both colour getters.
	 */
	public static final int THEME_COLOR_INDEX = 4;
	/**
	 * Starts at 0, which matches no case, so a fresh action does nothing and displays as Unknown
	 * until a code is set.
	 */
	private int windowsSpecialCode;
	
	/**
	 * Each case creates a new native bridge object for its single call. A code with no case falls
	 * through the switch with no effect.
	 */
	public void doAction() {
		switch(windowsSpecialCode){
		case WIN_SPECIAL_FUNCTION_VOLUME_UP:
			new WindowsFuncJNI().doMediaVolumeUp();
			break;
		case WIN_SPECIAL_FUNCTION_VOLUME_DOWN:
			new WindowsFuncJNI().doMediaVolumeDown();
			break;
		case WIN_SPECIAL_FUNCTION_VOLUME_MUTE:
			new WindowsFuncJNI().doMediaVolumeMute();
			break;
		case WIN_SPECIAL_FUNCTION_NEXT_TRACK:
			new WindowsFuncJNI().doMediaNextTrack();
			break;
		case WIN_SPECIAL_FUNCTION_PREVIOUS_TRACK:
			new WindowsFuncJNI().doMediaPreviousTrack();
			break;
		case WIN_SPECIAL_FUNCTION_MEDIA_STOP:
			new WindowsFuncJNI().doMediaStop();
			break;
		case WIN_SPECIAL_FUNCTION_MEDIA_PLAYPAUSE:
			new WindowsFuncJNI().doMediaPlayPause();
			break;
		case WIN_SPECIAL_FUNCTION_SLEEP:
			new WindowsFuncJNI().doComputerSleep();
			break;
		case WIN_SPECIAL_FUNCTION_POWER_DOWN:
			// Runs shutdown with a zero-second timeout. An IOException from starting the process
			// is caught and ignored, so a failure to launch goes unnoticed.
			try {  
				Runtime.getRuntime().exec("shutdown -s -t 0"); 
			} catch (IOException e) {
			} 
			break;
		case WIN_SPECIAL_FUNCTION_LOCK_COMPUTER:
			try {
				// Builds the rundll32 path from the windir environment variable and asks it to run
				// LockWorkStation in user32.dll.
				String path = System.getenv("windir") + File.separator + "System32" + File.separator + "rundll32.exe";
			    Runtime.getRuntime().exec(path + " user32.dll,LockWorkStation");
			} catch (IOException e) {
			}
			break;
		}
	}

	/**
	 * Stores any int without a range check. Codes outside the set make doAction do nothing and
	 * display as Unknown.
	 */
	public void setWindowsSpecialCode(int code){
		windowsSpecialCode = code;
	}
	
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * For example, code 4 yields an object with KEY_TYPE set to KEY_WINDOWS_SPECIAL and
	 * KEY_WINDOWS_SPECIAL_CODE set to 4. fromJsonString reads back only the code key.
	 */
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", WindowsAction.TYPE);
		jsonObject.put(KEY_WINDOWS_SPECIAL_CODE, windowsSpecialCode);
		return jsonObject;
		
	}

	/**
	 * A missing code key leaves the current code unchanged. Malformed JSON makes the constructor
	 * throw JSONException, and a value that isn't an integer makes getInt throw it.
	 */
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		if(jsonObject.has(KEY_WINDOWS_SPECIAL_CODE)){
			windowsSpecialCode = jsonObject.getInt(KEY_WINDOWS_SPECIAL_CODE);
		}
	}
 
	/**
	 * For example, code 12 gives "[Windows System] Lock Windows".
	 */
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	public String getTypeString() {
		return PRETTY_TYPE;
	}

	public String getUserDataString() {
		return getStringFromCode(windowsSpecialCode);
	}
	
	/**
	 * Reverse of setActionByString. Any code outside the ten known values gives Unknown.
	 */
	private String getStringFromCode(int code) {
		switch(code){
		case WIN_SPECIAL_FUNCTION_VOLUME_UP:
			return WIN_SPECIAL_FUNCTION_STRING_VOLUME_UP;
		case WIN_SPECIAL_FUNCTION_VOLUME_DOWN:
			return WIN_SPECIAL_FUNCTION_STRING_VOLUME_DOWN;
		case WIN_SPECIAL_FUNCTION_VOLUME_MUTE:
			return WIN_SPECIAL_FUNCTION_STRING_VOLUME_MUTE;
		case WIN_SPECIAL_FUNCTION_NEXT_TRACK:
			return WIN_SPECIAL_FUNCTION_STRING_NEXT_TRACK;
		case WIN_SPECIAL_FUNCTION_PREVIOUS_TRACK:
			return WIN_SPECIAL_FUNCTION_STRING_PREVIOUS_TRACK;
		case WIN_SPECIAL_FUNCTION_MEDIA_STOP:
			return WIN_SPECIAL_FUNCTION_STRING_MEDIA_STOP;
		case WIN_SPECIAL_FUNCTION_MEDIA_PLAYPAUSE:
			return WIN_SPECIAL_FUNCTION_STRING_MEDIA_PLAY_PAUSE;
		case WIN_SPECIAL_FUNCTION_SLEEP:
			return WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SLEEP;
		case WIN_SPECIAL_FUNCTION_POWER_DOWN:
			return WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SHUTDOWN;
		case WIN_SPECIAL_FUNCTION_LOCK_COMPUTER:
			return WIN_SPECIAL_FUNCTION_STRING_LOCK_COMPUTER;
		}
		return "Unknown";
	}

	/**
	 * Exact, case-sensitive match. An unmatched string leaves the code as it was, and a null
	 * argument throws NullPointerException from the string switch.
	 */
	public void setActionByString(String selectedAction) {
		switch(selectedAction){
		case WIN_SPECIAL_FUNCTION_STRING_VOLUME_UP:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_VOLUME_UP;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_VOLUME_DOWN:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_VOLUME_DOWN;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_VOLUME_MUTE:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_VOLUME_MUTE;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_NEXT_TRACK:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_NEXT_TRACK;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_PREVIOUS_TRACK:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_PREVIOUS_TRACK;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_MEDIA_STOP:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_MEDIA_STOP;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_MEDIA_PLAY_PAUSE:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_MEDIA_PLAYPAUSE;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SLEEP:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_SLEEP;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_COMPUTER_SHUTDOWN:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_POWER_DOWN;
			break;
		case WIN_SPECIAL_FUNCTION_STRING_LOCK_COMPUTER:
			windowsSpecialCode = WIN_SPECIAL_FUNCTION_LOCK_COMPUTER;
			break;
		}
	}
	
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public boolean isEditable() {
		return false;
	}

	/**
	 * Builds a row from the type label and a container that holds the value label on a darker
	 * pill. The type label's left corners use the two override radii and its right corners are
	 * square, while the container rounds only its right side.
	 */
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, 
			int overrideRadiusLeftTop,	int overrideRadiusLeftBottom) {
		
		// Both theme colours are turned into hex strings for inline CSS. The main colour fills the
		// type label and the container, and the dark colour fills the value pill.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);

		Label typeLabel = new Label(getTypeString());
		typeLabel.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(color).append(";")
				.append("-fx-background-radius: ").append(overrideRadiusLeftTop).append(" 0 0 ").append(overrideRadiusLeftBottom).append(";")
				.append(" -fx-pref-height: 36px;")
				.append("-fx-padding: 0 0 0 20;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
		);
		line.getChildren().add(typeLabel);
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(color).append(";")
				.append("\t-fx-pref-height: 36px;")
				.append("-fx-padding: 0 10 0 10;")
				.append("-fx-background-radius: 0 10 10 0;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
		);
		
		Label valueLabel = new Label(getStringFromCode(windowsSpecialCode));
		valueLabel.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(colorSecond).append(";")
				.append("-fx-background-radius: 10 10 10 10;")
				.append("-fx-padding: 4 20 4 20;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
		);
		line.getChildren().add(valueLabel);
		valueContainer.getChildren().add(valueLabel);
		
		line.getChildren().add(valueContainer);
		
		// Both children get the same top and bottom margins so the type label and the value
		// container line up vertically.
		HBox.setMargin(typeLabel, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
}
