/*
 * Stores a code for one of ten macOS system actions, volume changes and iTunes playback, as a
 * BaseAction that can be saved to JSON, drawn as a colored row and run. The code is its only
 * state: setActionByString sets it from a label, fromJsonString from saved JSON, and doAction
 * turns it into an AppleScript that AppleFunctions runs. Labels and codes are kept in step by two
 * parallel switch statements.
 */
package app.os.macos;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.swing.JOptionPane;

import org.json.JSONObject;

public class AppleAction extends BaseAction {

	private static final long serialVersionUID = -1569651334066700693L;

		/**
		 * Codes 1 to 10; these numbers are what toJson writes, so renumbering one would make saved
		 * actions load as a different action.
		 */
		public static final int APPLE_SPECIAL_FUNCTION_VOLUME_UP = 1;
		public static final int APPLE_SPECIAL_FUNCTION_VOLUME_DOWN = 2;
		public static final int APPLE_SPECIAL_FUNCTION_VOLUME_MUTE = 3;
		public static final int APPLE_SPECIAL_FUNCTION_VOLUME_20 = 4;
		public static final int APPLE_SPECIAL_FUNCTION_VOLUME_50 = 5;
		public static final int APPLE_SPECIAL_FUNCTION_VOLUME_100 = 6;
		public static final int APPLE_SPECIAL_FUNCTION_ITUNES_PLAY = 7;
		public static final int APPLE_SPECIAL_FUNCTION_ITUNES_PAUSE = 8;
		public static final int APPLE_SPECIAL_FUNCTION_ITUNES_PREVIOUS_TRACK = 9;
		public static final int APPLE_SPECIAL_FUNCTION_ITUNES_NEXT_TRACK = 10;


		/**
		 * Labels shown to the user and matched exactly, case included, by setActionByString.
		 */
		public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP = "Volume up";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN = "Volume down";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE = "Mute volume";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_20   = "Volume 20%";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_50   = "Volume 50%";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_VOLUME_100  = "Volume 100%";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PLAY = "iTunes Play track";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PAUSE = "iTunes Pause track";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PREVIOUS_TRACK = "iTunes previous track";
		public static final String APPLE_SPECIAL_FUNCTION_STRING_ITUNES_NEXT_TRACK = "iTunes next track";

		/**
		 * Written under KEY_TYPE by toJson and returned by getActionType.
		 */
		public static final String TYPE = "KEY_APPLE_SPECIAL";
		private static final String PRETTY_TYPE = "Apple System";
		private static final String KEY_APPLE_SPECIAL_CODE = "KEY_APPLE_SPECIAL_CODE";
		public static final int THEME_COLOR_INDEX = 4;

		/**
		 * Stays 0 until set; 0 matches no case, so doAction then runs an empty script and the row
		 * shows Unknown.
		 */
		private int appleSpecialCode;

		public AppleAction() {
			
		}
		
		@Override
		public void doAction() {
			String script = "";
			
			// In these scripts the text after -- is an AppleScript comment, so for example --100%
			// is ignored when run.
			switch (appleSpecialCode) {
			case APPLE_SPECIAL_FUNCTION_VOLUME_UP:
				// Example: at output volume 40 this sets 50.
				script = "set volume output volume (output volume of (get volume settings) + 10) --100%";
				break;
				
			case APPLE_SPECIAL_FUNCTION_VOLUME_DOWN:
				script = "set volume output volume (output volume of (get volume settings) - 10) --0%";
				break;
				
			case APPLE_SPECIAL_FUNCTION_VOLUME_MUTE:
				// Toggles: a muted output becomes unmuted and the other way round, based on the
				// current output muted flag.
				script = "set curVolume to get volume settings\n"
						+ "if output muted of curVolume is false then\n"
						+ "	set volume with output muted\n"
						+ "else\n"
						+ "	set volume without output muted\n"
						+ "end if";
				break;
			
			case APPLE_SPECIAL_FUNCTION_VOLUME_20:
				// These three fixed levels also unmute the output while setting the volume.
				script = "set volume without output muted output volume 20 --100%";
				break;
				
			case APPLE_SPECIAL_FUNCTION_VOLUME_50:
				script = "set volume without output muted output volume 50 --100%";
				break;
				
			case APPLE_SPECIAL_FUNCTION_VOLUME_100:
				script = "set volume without output muted output volume 100 --100%";
				break;
				
			case APPLE_SPECIAL_FUNCTION_ITUNES_PLAY:
				script = "tell application \"iTunes\" to play";
				break;
				
			case APPLE_SPECIAL_FUNCTION_ITUNES_PAUSE:
				script = "tell application \"iTunes\" to pause";
				break;
				
			case APPLE_SPECIAL_FUNCTION_ITUNES_PREVIOUS_TRACK:
				script = "tell application \"iTunes\" to previous track";
				break;
				
			case APPLE_SPECIAL_FUNCTION_ITUNES_NEXT_TRACK:
				script = " tell application \"iTunes\" to next track";
				break;
			}
			
			// A false result means neither the script engine nor osascript could be started.
			boolean success = AppleFunctions.runAppleScript(script);
			
			if (!success) {
				// A Swing dialog, shown with no owner window.
				JOptionPane.showConfirmDialog(null, "Apple functions can only be used when AppleScript is installed on your mac. Please install AppleScript.");
			}
			

		}

		public void setAppleSpecialCode(int code) {
			this.appleSpecialCode = code;
		}
		


		@Override
		public String toJsonString() {
			return toJson().toString();
		}

		@Override
		public JSONObject toJson() {
			// Example: code 5 gives an object holding KEY_TYPE KEY_APPLE_SPECIAL and
			// KEY_APPLE_SPECIAL_CODE 5.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("KEY_TYPE", TYPE);
			jsonObject.put(KEY_APPLE_SPECIAL_CODE, appleSpecialCode);
			return jsonObject;
		}

		@Override
		public void fromJsonString(String json) {

			// Only the code is read back; KEY_TYPE is not checked here, a missing code key leaves
			// the current value as it was, and a value that is not an int makes getInt throw.
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.has(KEY_APPLE_SPECIAL_CODE)) {
				this.appleSpecialCode = jsonObject.getInt(KEY_APPLE_SPECIAL_CODE);
			}
		}

		@Override
		public String toDetailedString() {
			// Example: code 2 gives [Apple System] Volume down.
			return "[" + getTypeString() + "] " + getUserDataString();
		}
		
		/**
		 * Inverse of setActionByString; any code outside 1 to 10 gives Unknown.
		 */
		private String getStringFromCode(int code) {
			switch (code) {
			case APPLE_SPECIAL_FUNCTION_VOLUME_UP :
				return APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP;
				
			case APPLE_SPECIAL_FUNCTION_VOLUME_DOWN :
				return APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN;
				
			case APPLE_SPECIAL_FUNCTION_VOLUME_MUTE :
				return APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE;

			case APPLE_SPECIAL_FUNCTION_VOLUME_20 :
				return APPLE_SPECIAL_FUNCTION_STRING_VOLUME_20;

			case APPLE_SPECIAL_FUNCTION_VOLUME_50 :
				return APPLE_SPECIAL_FUNCTION_STRING_VOLUME_50;

			case APPLE_SPECIAL_FUNCTION_VOLUME_100 :
				return APPLE_SPECIAL_FUNCTION_STRING_VOLUME_100;

			case APPLE_SPECIAL_FUNCTION_ITUNES_PLAY :
				return APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PLAY;

			case APPLE_SPECIAL_FUNCTION_ITUNES_PAUSE :
				return APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PAUSE;

			case APPLE_SPECIAL_FUNCTION_ITUNES_PREVIOUS_TRACK :
				return APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PREVIOUS_TRACK;

			case APPLE_SPECIAL_FUNCTION_ITUNES_NEXT_TRACK :
				return APPLE_SPECIAL_FUNCTION_STRING_ITUNES_NEXT_TRACK;

			}
			return "Unknown";

		}

		public void setActionByString(String selectedAction) {
			// A label that matches no case leaves the code unchanged; a null label makes the
			// String switch throw NullPointerException.
			switch (selectedAction) {
			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_UP:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_VOLUME_UP;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_DOWN:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_VOLUME_DOWN;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_MUTE:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_VOLUME_MUTE;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_20:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_VOLUME_20;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_50:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_VOLUME_50;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_VOLUME_100:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_VOLUME_100;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PLAY:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_ITUNES_PLAY;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PAUSE:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_ITUNES_PAUSE;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_ITUNES_PREVIOUS_TRACK:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_ITUNES_PREVIOUS_TRACK;
				break;

			case APPLE_SPECIAL_FUNCTION_STRING_ITUNES_NEXT_TRACK:
				this.appleSpecialCode = APPLE_SPECIAL_FUNCTION_ITUNES_NEXT_TRACK;
				break;
			}

			
		}
		
		@Override
		public String getTypeString() {
			return PRETTY_TYPE;
		}

		@Override
		public String getUserDataString() {
			return getStringFromCode(appleSpecialCode);
		}

		@Override
		public Color getColorPrimary() {
			// Both colors come from the current theme at the same index, so this action's rows
			// share one color slot.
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
		public HBox getActionLayout(int radius,int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
			String color = ColorUtil.getHexStringFromColor(getColorPrimary());
			String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());


			
			// Builds a row of the type label followed by a rounded container holding the action's
			// label in the darker color.
			HBox line = new HBox(0);
			Label ifPrefix = new Label(getTypeString());
			// The override values round only the left corners of the type label, so the caller
			// decides how the row's left edge looks.
			ifPrefix.setStyle(
					"-fx-background-color: " + color + ";" +

					"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +

					" -fx-pref-height: 36px;" +
					"-fx-padding: 0 0 0 20;" +
					"-fx-text-fill: #ffffff;" 
					);
			line.getChildren().add(ifPrefix);

			StackPane valueContainer = new StackPane();
			valueContainer.setStyle(
					"-fx-background-color: " + color + ";" +
					"	-fx-pref-height: 36px;" +
					"-fx-padding: 0 10 0 10;" +
					"-fx-background-radius: 0 10 10 0;" +
					"-fx-text-fill: #ffffff;"
			);

			Label appPath = new Label(getUserDataString());
			appPath.setStyle(
					"-fx-background-color: " + colorSecond + ";" +
					"-fx-background-radius: 10 10 10 10;" +
					"-fx-padding: 4 20 4 20;" +
					"-fx-text-fill: #ffffff;"
			);
			line.getChildren().add(appPath);
			// A JavaFX node has one parent, so this moves appPath out of line and into
			// valueContainer.
			valueContainer.getChildren().add(appPath);
			line.getChildren().add(valueContainer);

			// Both pieces get the same top and bottom margins so they line up vertically.
			HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
			HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

			return line;
		}

		@Override
		public String getActionType() {
			return TYPE;
		}	
}
