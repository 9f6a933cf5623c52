/*
 * Describes an action that restyles one button on a page and sends that restyling to a connected
 * device. Eleven change flags choose which of the value fields take effect. doAction turns each
 * set flag into its own JSON package, queues all of them on a single DeviceUpdateWithPackageThread
 * and starts that thread once. toJson and fromJsonString save and restore the flags and values,
 * but not the button position or the page name; the caller must set those through their setters
 * before doAction. getActionLayout draws a block of summary rows, and getSizeOfActionLayout must
 * predict that block's height row for row, so the two have to change together.
 */
package app.categories.visuals;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.StateStore;

import com.google.common.io.Files;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONObject;

/**
 * Always reports itself as editable. Its layout colors come from one fixed slot of the current
 * theme.
 */
public class ChangeButtonVisualsAction extends BaseAction {
	
	private static final long serialVersionUID = -6757460736726060473L;
	
	/**
	 * getActionType returns this identifier, and toJson writes it under KEY_TYPE, so it is how
	 * saved JSON is recognised as this kind of action.
	 */
	public static final String TYPE = "CHANGE_BUTTON_VISUALS_ACTION";
	/**
	 * Label that getTypeString returns and that toDetailedString puts in square brackets.
	 */
	private static final String PRETTY_TYPE = "Visuals";
	/**
	 * Palette slot passed to the current theme for both the primary and the dark color, so the
	 * layout's two shades always come from the same slot.
	 */
	public static final int THEME_COLOR_INDEX = 7;
	
	@Override
    public String getActionType() {
        return TYPE;
    }
                    
	/**
	 * JSON keys for the change flags. toJson writes each one and fromJsonString reads it back, so
	 * renaming a key makes earlier saved actions lose that flag and fall back to false.
	 */
	private static final String KEY_IS_CHANGE_TITLE = "KEY_IS_CHANGE_TITLE";
	private static final String KEY_IS_CHANGE_ICON = "KEY_IS_CHANGE_ICON";
	private static final String KEY_IS_CHANGE_BG_COLOR = "KEY_IS_CHANGE_BG_COLOR";
	private static final String KEY_IS_CHANGE_TEXT_COLOR = "KEY_IS_CHANGE_TEXT_COLOR";
	private static final String KEY_IS_CHANGE_IS_TRANSPARENT = "KEY_IS_CHANGE_IS_TRANSPARENT";
	private static final String KEY_IS_CHANGE_IS_ROUNDED = "KEY_IS_CHANGE_IS_ROUNDED";
	private static final String KEY_IS_CHANGE_IS_FULL_ICON = "KEY_IS_CHANGE_IS_FULL_ICON";
	private static final String KEY_IS_CHANGE_ALIGN_VERT = "KEY_IS_CHANGE_ALIGN_VERT";
	private static final String KEY_IS_CHANGE_ALIGN_HOR = "KEY_IS_CHANGE_ALIGN_HOR";
	/**
	 * These two flag keys are short strings, unlike the rest. Keep their spelling exactly, because
	 * fromJsonString looks up only these spellings.
	 */
	private static final String KEY_IS_CHANGE_TEXT_SIZE = "kC";
	private static final String KEY_IS_CHANGE_BACKGROUND_DIRECTION = "kiBD";
	
	/**
	 * JSON keys for the values that go with the flags. Each is written and read under the same
	 * constant.
	 */
	private static final String KEY_TITLE = "KEY_TITLE";
	private static final String KEY_START_COLOR = "KEY_START_COLOR";
	private static final String KEY_END_COLOR = "KEY_END_COLOR";
	private static final String KEY_FILENAME = "KEY_FILENAME";
	
	private static final String KEY_IS_TRANSPARENT = "KEY_IS_TRANSPARENT";
	private static final String KEY_IS_ROUNDED = "KEY_IS_ROUNDED";
	private static final String KEY_IS_FULL_ICON = "KEY_IS_FULL_ICON";
	private static final String KEY_TEXT_COLOR = "KEY_TEXT_COLOR";
	private static final String KEY_ALIGN_VERT = "KEY_ALIGN_VERT";
	private static final String KEY_ALIGN_HOR = "KEY_ALIGN_HOR";
	/**
	 * Short keys again; the same warning about spelling applies as for the flag keys above.
	 */
	private static final String KEY_TEXT_SIZE = "kTS";
	private static final String KEY_BACKGROUND_DIRECTION = "kBD";
	
	/* If true we will change the titles, icons, colors, etc */
	private boolean isChangeTitle = false;
	private boolean isChangeIcon = false;
	/**
	 * One flag covers both gradient colors, startColor and endColor, which are always sent
	 * together.
	 */
	private boolean isChangeBackgroundColors = false;
	private boolean isChangeTextColor = false;
	private boolean isChangeIsTransparent = false;
	private boolean isChangeIsRounded = false;
	private boolean isChangeIsFullIcon = false;
	private boolean isChangeAlignVert = false;
	private boolean isChangeAlignHor = false;
	private boolean isChangeTextSize = false;
	private boolean isChangeBackgroundDirection = false;
	
	/**
	 * May span several lines. The layout and getSizeOfActionLayout give the title row 72 px
	 * instead of 36 px as soon as it splits into more than one line.
	 */
	private String newTitle = "";
	/**
	 * Colors are packed ARGB ints. The layout reads them with new Color(value, true), so the top
	 * byte is alpha and this default is opaque white.
	 */
	private int startColor = 0xFFFFFFFF; /* all bytes 'FF' */
	private int endColor = 0xFFFFFFFF; /* all bytes 'FF' */
	
	/**
	 * Bare file name inside Api.getIconsDir(), not a full path. doAction sends it as is, the
	 * layout joins it to the icons directory for the preview, and recreateImages replaces it with
	 * a new name.
	 */
	private String filename = "";
	
	private boolean isBackgroundTransparent = false;
	private boolean isRoundedCorners = false;
	private boolean isFullsizeIcon = false;
	private int textColor = 0xFFFFFFFF; /* all bytes 'FF' */
	/**
	 * Going by the layout, horizontal uses 4, 5 and 6 and vertical uses 1, 2 and 3. The default -1
	 * matches none of them, so the layout shows no word for it, while doAction still sends -1 if
	 * the matching flag is set.
	 */
	private int textAlignmentHorizontal = -1;
	private int textAlignmentVertical = -1;
	/**
	 * -1 is shown in the layout as the automatic text size message. Any value above -1 is shown as
	 * the number itself, and doAction sends the value unchanged.
	 */
	private int textSize = -1;
	/* 1 = vertical, 2 = horizontal, 3 = diagonal gradient */
	private int backgroundDirection = 1;
	
	/* NON - JSON fields */
	private GridLocation buttonIndex = GridLocation.EMPTY;
	/**
	 * Every device package carries these two values to address the button. They are never written
	 * to JSON, so after fromJsonString they remain GridLocation.EMPTY and the empty string until
	 * setButtonIndex and setPageName are called.
	 */
	private String pageName = "";
	
	/**
	 * Always true; this action type can always be edited.
	 */
	@Override
	public boolean isEditable() {
		return true;
	}
	
	@Override
	/**
	 * Starts a thread, collects all the changes being done and sends it to the device
	 */
	public void doAction() {
		// Plain run: no temporary store and no restore, only the packages for the flags that are
		// set.
		doAction(false, false);
	}
	
	/**
	 * With shouldRestore true, only a restore package is sent and every flag is ignored. With
	 * shouldTemporaryStore true, a temp-store package goes first, followed by the change packages.
	 * With neither, only the change packages are sent, and a call with no flags set starts a
	 * thread with no packages.
	 */
	public void doAction(boolean shouldTemporaryStore, boolean shouldRestore) {
		// One thread collects every package from this call, and that thread is started exactly
		// once on each path.
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		
		/* Only a restore of the button visuals */
		if(shouldRestore) {
			
			// The restore branch builds its own package and returns early, so it has to start the
			// thread itself; otherwise nothing would be sent.
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "restoreButtonVisuals"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
			updateThread.start();
			return;
		}
		
		if(shouldTemporaryStore) {
			// Added to the thread before any change package, so it comes ahead of them in the
			// queue.
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "tempStoreButtonVisuals"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		// Each block below follows one pattern: a type string, the button's x and y from
		// buttonIndex, one value, and the page name. The blocks are queued in this fixed order
		// whatever order the flags were set in.
		if(isChangeTitle) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateButtonTitle"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			// The title goes through StateStore.formatWithStateReplacement only at send time, so
			// newTitle, and the JSON saved from it, keep the unformatted text.
			changeObject.put("btnTitle", StateStore.formatWithStateReplacement(newTitle)); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeBackgroundColors) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateButtonBackground"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			// Both gradient ends are sent as raw ARGB ints, not as hex strings.
			changeObject.put("btnBgStart", startColor); //$NON-NLS-1$
			changeObject.put("btnBgEnd", endColor); //$NON-NLS-1$
			changeObject.put("btnTransparency", false); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeIcon) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateButtonIcon"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			// Only the bare file name is sent, not the icons directory path.
			changeObject.put("btnIcon", filename); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeAlignHor) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateButtonTextAlignement"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			// The horizontal value travels in the alignment package and the vertical value in a
			// separate position package. Each one is sent only when its own flag is set.
			changeObject.put("btnTextAlignment", textAlignmentHorizontal); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeAlignVert) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateButtonTextPosition"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			changeObject.put("btnTextPosition", textAlignmentVertical); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeIsTransparent) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateButtonTransparency"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			// Sends the current isBackgroundTransparent value, whether that is true or false, so a
			// set flag can also switch transparency off.
			changeObject.put("btnTransparency", isBackgroundTransparent); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeIsFullIcon) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateButtonBgStretched"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			changeObject.put("btnBgStretched", isFullsizeIcon); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeIsRounded) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateButtonCorners"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			changeObject.put("btnHasRoundedCorners", isRoundedCorners); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeTextColor) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateTextColor"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			// Sent as the raw ARGB int, in the same form as the background colors.
			changeObject.put("btnTextColor", textColor); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeTextSize) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateTextSize"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			// -1 is sent unchanged when the layout would show the size as automatic.
			changeObject.put("btnTextSize", textSize); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
		if(isChangeBackgroundDirection) {
			JSONObject changeObject = new JSONObject();
			
			/* Add type */
			changeObject.put("type", "updateBgDirection"); //$NON-NLS-1$
			
			changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
			changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
			// Raw direction code; going by the layout, 1 is vertical, 2 horizontal and 3 diagonal.
			changeObject.put("btnBgDirection", backgroundDirection); //$NON-NLS-1$
			changeObject.put("pageTitle", pageName); //$NON-NLS-1$
			updateThread.addPackage(changeObject);
		}
		
        // The temp-store path and the plain path both end here, so the temp-store package and the
        // change packages leave on the same thread.
        updateThread.start();
        
        return;
	}
	
	@Override
	public String toJsonString() {
		// Serialises whatever toJson builds, so the two always agree.
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		// Writes the type, all eleven flags and all twelve values, whether or not their flag is
		// set. buttonIndex and pageName are left out.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(KEY_TYPE, TYPE);
		
		jsonObject.put(KEY_IS_CHANGE_TITLE, isChangeTitle);
		jsonObject.put(KEY_IS_CHANGE_ICON, isChangeIcon);
		jsonObject.put(KEY_IS_CHANGE_BG_COLOR, isChangeBackgroundColors);
		jsonObject.put(KEY_IS_CHANGE_BACKGROUND_DIRECTION, isChangeBackgroundDirection);
		jsonObject.put(KEY_IS_CHANGE_TEXT_COLOR, isChangeTextColor);
		jsonObject.put(KEY_IS_CHANGE_IS_TRANSPARENT, isChangeIsTransparent);
		jsonObject.put(KEY_IS_CHANGE_IS_ROUNDED, isChangeIsRounded);
		jsonObject.put(KEY_IS_CHANGE_IS_FULL_ICON, isChangeIsFullIcon);
		jsonObject.put(KEY_IS_CHANGE_ALIGN_VERT, isChangeAlignVert);
		jsonObject.put(KEY_IS_CHANGE_ALIGN_HOR, isChangeAlignHor);
		jsonObject.put(KEY_IS_CHANGE_TEXT_SIZE, isChangeTextSize);
		
		jsonObject.put(KEY_TITLE, newTitle);
		jsonObject.put(KEY_START_COLOR, startColor); 
		jsonObject.put(KEY_END_COLOR, endColor); 
		jsonObject.put(KEY_FILENAME, filename);
		
		jsonObject.put(KEY_TEXT_COLOR, textColor);
		jsonObject.put(KEY_IS_TRANSPARENT, isBackgroundTransparent);
		jsonObject.put(KEY_IS_ROUNDED, isRoundedCorners);
		jsonObject.put(KEY_IS_FULL_ICON, isFullsizeIcon);
		jsonObject.put(KEY_ALIGN_VERT, textAlignmentVertical);
		jsonObject.put(KEY_ALIGN_HOR, textAlignmentHorizontal);
		jsonObject.put(KEY_TEXT_SIZE, textSize);
		jsonObject.put(KEY_BACKGROUND_DIRECTION, backgroundDirection);
		
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String json) {
		// Each key is optional: a missing key keeps the field's current value, so a partial object
		// overlays the defaults. Malformed JSON, or a value of the wrong type, throws org.json's
		// JSONException. KEY_TYPE is not checked here.
		JSONObject jsonObject = new JSONObject(json);
		
		if(jsonObject.has(KEY_IS_CHANGE_TITLE)) {
			isChangeTitle = jsonObject.getBoolean(KEY_IS_CHANGE_TITLE);
		}
		if(jsonObject.has(KEY_IS_CHANGE_ICON)) {
			isChangeIcon = jsonObject.getBoolean(KEY_IS_CHANGE_ICON);
		}
		if(jsonObject.has(KEY_IS_CHANGE_BG_COLOR)) {
			isChangeBackgroundColors = jsonObject.getBoolean(KEY_IS_CHANGE_BG_COLOR);
		}
		if(jsonObject.has(KEY_IS_CHANGE_BACKGROUND_DIRECTION)) {
			isChangeBackgroundDirection = jsonObject.getBoolean(KEY_IS_CHANGE_BACKGROUND_DIRECTION);
		}
		if(jsonObject.has(KEY_IS_CHANGE_TEXT_COLOR)) {
			isChangeTextColor = jsonObject.getBoolean(KEY_IS_CHANGE_TEXT_COLOR);
		}
		if(jsonObject.has(KEY_IS_CHANGE_IS_TRANSPARENT)) {
			isChangeIsTransparent = jsonObject.getBoolean(KEY_IS_CHANGE_IS_TRANSPARENT);
		}
		if(jsonObject.has(KEY_IS_CHANGE_IS_ROUNDED)) {
			isChangeIsRounded = jsonObject.getBoolean(KEY_IS_CHANGE_IS_ROUNDED);
		}
		if(jsonObject.has(KEY_IS_CHANGE_IS_FULL_ICON)) {
			isChangeIsFullIcon = jsonObject.getBoolean(KEY_IS_CHANGE_IS_FULL_ICON);			
		}
		if(jsonObject.has(KEY_IS_CHANGE_ALIGN_VERT)) {
			isChangeAlignVert = jsonObject.getBoolean(KEY_IS_CHANGE_ALIGN_VERT);
		}
		if(jsonObject.has(KEY_IS_CHANGE_ALIGN_HOR)) {
			isChangeAlignHor = jsonObject.getBoolean(KEY_IS_CHANGE_ALIGN_HOR);
		}
		if(jsonObject.has(KEY_IS_CHANGE_TEXT_SIZE)) {
			isChangeTextSize = jsonObject.getBoolean(KEY_IS_CHANGE_TEXT_SIZE);
		}
		
		// Values are read independently of their flags, so a value can be restored even when its
		// flag is false.
		if(jsonObject.has(KEY_TITLE)) {
			newTitle = jsonObject.getString(KEY_TITLE);
		}
		if(jsonObject.has(KEY_START_COLOR)) {
			startColor = jsonObject.getInt(KEY_START_COLOR);
		}
		if(jsonObject.has(KEY_END_COLOR)) {
			endColor = jsonObject.getInt(KEY_END_COLOR);
		}
		if(jsonObject.has(KEY_FILENAME)) {
			filename = jsonObject.getString(KEY_FILENAME);
		}

		if(jsonObject.has(KEY_TEXT_COLOR)) {
			textColor = jsonObject.getInt(KEY_TEXT_COLOR);
		}
		if(jsonObject.has(KEY_ALIGN_HOR)) {
			textAlignmentHorizontal = jsonObject.getInt(KEY_ALIGN_HOR);
		}
		if(jsonObject.has(KEY_ALIGN_VERT)) {
			textAlignmentVertical = jsonObject.getInt(KEY_ALIGN_VERT);
		}
		if(jsonObject.has(KEY_IS_TRANSPARENT)) {
			isBackgroundTransparent = jsonObject.getBoolean(KEY_IS_TRANSPARENT);
		}
		if(jsonObject.has(KEY_IS_FULL_ICON)) {
			isFullsizeIcon = jsonObject.getBoolean(KEY_IS_FULL_ICON);
		}
		if(jsonObject.has(KEY_IS_ROUNDED)) {
			isRoundedCorners = jsonObject.getBoolean(KEY_IS_ROUNDED);
		}
		if(jsonObject.has(KEY_TEXT_SIZE)) {
			textSize = jsonObject.getInt(KEY_TEXT_SIZE);
		}
		if(jsonObject.has(KEY_BACKGROUND_DIRECTION)) {
			backgroundDirection = jsonObject.getInt(KEY_BACKGROUND_DIRECTION);
		}
		
	}
	
	@Override
	public String toDetailedString() {
		// For example, with only the title flag set this gives "[Visuals] Change visuals for the
		// Title".
		return "[" + getTypeString() + "] " + getUserDataString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		// Only the title, icon and background color flags count here; with only other flags set,
		// the text is "No change...". The items join as in English, so title and icon give "Change
		// visuals for the Title and Icon".
		String output = "Change visuals for the ";  //$NON-NLS-1$
		ArrayList<String> items = new ArrayList<String>();
		if(isChangeTitle) {
			items.add("Title"); //$NON-NLS-1$
		}
		if(isChangeIcon) {
			items.add("Icon"); //$NON-NLS-1$
		}
		if(isChangeBackgroundColors) {
			items.add("Background colors"); //$NON-NLS-1$
		}
		
		// There are at most three items, so these four cases cover every list size.
		if(items.size() == 0) {
			output = "No change..."; //$NON-NLS-1$
		} else if(items.size() == 1) {
			output += items.get(0);
		} else if(items.size() == 2) {
			output += items.get(0) + " and " + items.get(1);  //$NON-NLS-1$
		} else if(items.size() == 3) {
			output += items.get(0) + ", " + items.get(1) + " and " + items.get(2);  //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return output;
	}
	
	@Override
	public Color getColorPrimary() {			
		// Both colors read ThemeUtil.currentTheme at call time, so they follow theme changes
		// without being stored.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public boolean isChangeTitle() {
		return isChangeTitle;
	}

	public void setChangeTitle(boolean isChangeTitle) {
		this.isChangeTitle = isChangeTitle;
	}

	public boolean isChangeIcon() {
		return isChangeIcon;
	}

	public void setChangeIcon(boolean isChangeIcon) {
		this.isChangeIcon = isChangeIcon;
	}

	public boolean isChangeBackgroundColors() {
		return isChangeBackgroundColors;
	}

	public void setChangeBackgroundColors(boolean isChangeBackgroundColors) {
		this.isChangeBackgroundColors = isChangeBackgroundColors;
	}

	public boolean isChangeTextColor() {
		return isChangeTextColor;
	}

	public void setChangeTextColor(boolean isChangeTextColor) {
		this.isChangeTextColor = isChangeTextColor;
	}

	public boolean isChangeIsTransparent() {
		return isChangeIsTransparent;
	}

	public void setChangeIsTransparent(boolean isChangeIsTransparent) {
		this.isChangeIsTransparent = isChangeIsTransparent;
	}

	public boolean isChangeIsRounded() {
		return isChangeIsRounded;
	}

	public void setChangeIsRounded(boolean isChangeIsRounded) {
		this.isChangeIsRounded = isChangeIsRounded;
	}

	public boolean isChangeIsFullIcon() {
		return isChangeIsFullIcon;
	}

	public void setChangeIsFullIcon(boolean isChangeIsFullIcon) {
		this.isChangeIsFullIcon = isChangeIsFullIcon;
	}

	public boolean isChangeAlignVert() {
		return isChangeAlignVert;
	}

	public void setChangeAlignVert(boolean isChangeAlignVert) {
		this.isChangeAlignVert = isChangeAlignVert;
	}

	public boolean isChangeAlignHor() {
		return isChangeAlignHor;
	}

	public void setChangeAlignHor(boolean isChangeAlignHor) {
		this.isChangeAlignHor = isChangeAlignHor;
	}
	
	public boolean isChangeTextSize() {
		return isChangeTextSize;
	}

	public void setChangeTextSize(boolean isChangeTextSize) {
		this.isChangeTextSize = isChangeTextSize;
	}
	

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public String getNewTitle() {
		return newTitle;
	}

	public void setNewTitle(String newTitle) {
		this.newTitle = newTitle;
	}

	public int getStartColor() {
		return startColor;
	}

	public void setStartColor(int startColor) {
		this.startColor = startColor;
	}

	public int getEndColor() {
		return endColor;
	}

	public void setEndColor(int endColor) {
		this.endColor = endColor;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public boolean isBackgroundTransparent() {
		return isBackgroundTransparent;
	}

	public void setBackgroundTransparent(boolean isBackgroundTransparent) {
		this.isBackgroundTransparent = isBackgroundTransparent;
	}

	public boolean isRoundedCorners() {
		return isRoundedCorners;
	}

	public void setRoundedCorners(boolean isRoundedCorners) {
		this.isRoundedCorners = isRoundedCorners;
	}

	public boolean isFullsizeIcon() {
		return isFullsizeIcon;
	}

	public void setFullsizeIcon(boolean isFullsizeIcon) {
		this.isFullsizeIcon = isFullsizeIcon;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getTextAlignmentHorizontal() {
		return textAlignmentHorizontal;
	}

	public void setTextAlignmentHorizontal(int textAlignmentHorizontal) {
		this.textAlignmentHorizontal = textAlignmentHorizontal;
	}

	public int getTextAlignmentVertical() {
		return textAlignmentVertical;
	}

	public void setTextAlignmentVertical(int textAlignmentVertical) {
		this.textAlignmentVertical = textAlignmentVertical;
	}
	

	public GridLocation getButtonIndex() {
		return buttonIndex;
	}

	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * Must stay in step with getActionLayout, adding the height of each row that method adds.
	 * Example: a two-line title, an icon, and transparency plus rounded corners give 52 + 36 + 36
	 * + 72 + 36 + 36 = 268.
	 */
	public int getSizeOfActionLayout() {
		// 52 is the 36 px header label plus the 16 px footer label that getActionLayout always
		// adds.
		int size = 52;
		
		if(isChangeTitle) {
			size = size + 36;
			// String.split drops trailing empty strings, so "Play\n" counts as one line and only a
			// real second line adds height. Three or more lines still add only one extra 36.
			if(getNewTitle().split("\r\n|\r|\n").length > 1) { //$NON-NLS-1$
				size = size + 36;
			}
		}
		if(isChangeIcon) {
			size = size + 72;
		}
		
		// Horizontal and vertical alignment share a single 36 px row.
		if(isChangeAlignHor || isChangeAlignVert) {
			size = size + 36;
		}
		
		if(isChangeIsFullIcon || isChangeIsTransparent || isChangeIsRounded) {
			size = size + 36;
			
			// Any two of the three attributes give a 72 px row. All three together also give 72,
			// because the layout only adds one extra 36 whatever the line count.
			if((isChangeIsFullIcon && isChangeIsTransparent) || (isChangeIsRounded && isChangeIsTransparent) || (isChangeIsFullIcon && isChangeIsRounded)) {
				size = size + 36;
			}
		}
		
		if(isChangeBackgroundColors) {
			size = size + 36;
		}
		
		if(isChangeBackgroundDirection) {
			size = size + 36;
		}
		
		if(isChangeTextColor) {
			size = size + 36;
		}
		if(isChangeTextSize) {
			size = size + 36;
		}
		
		return size;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		// color fills the prefix, border, header and footer labels; colorSecond fills the data
		// cell of each row.
		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		
		// Each row is 200 + 180 + 20 = 400 px wide, which matches CLOSER_WIDTH, so the header and
		// footer line up with the rows between them.
		int PREFIX_WIDTH = 200;
		int BORDER_WIDTH = 20;
		int DATA_WITH = 180;
		int CLOSER_WIDTH = PREFIX_WIDTH + DATA_WITH + BORDER_WIDTH;
		
		/** ---- Line --- */
		HBox line = new HBox(0);
		/** ---- Line --- */
		
		/** ---- The whole block that contains it all --- */
		VBox changesContainer = new VBox();	line.getChildren().add(changesContainer);
		/** ---- The whole block that contains it all --- */
		
		Label ifPrefix = new Label(Messages.getString("ChangeButtonVisualsAction.changes_prefix")); //$NON-NLS-1$
		// The header takes the two override radii on its top corners and has square bottom
		// corners; the footer does the reverse.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-background-radius: " + overrideRadiusLeftTop + " " + overrideRadiusLeftBottom + " 0 0;" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"	-fx-pref-height: 36px;" + //$NON-NLS-1$
				"-fx-padding: 0 0 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-pref-width: " + (CLOSER_WIDTH) + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-text-fill: #ffffff;" + //$NON-NLS-1$
				"-fx-font-weight: bold;"); //$NON-NLS-1$
		changesContainer.getChildren().add(ifPrefix);
		
		if(isChangeTitle) {
			String newTitle = getNewTitle();
			// Same line count as in getSizeOfActionLayout, so both give this row 36 px for one
			// line and 72 px for more.
			int count = newTitle.split("\r\n|\r|\n").length; //$NON-NLS-1$
			int height = 36;
			if(count > 1) {
				height = 36 + 36;
			}
			
			/** ---- The whole block that contains it all --- */
			HBox titleContainer = new HBox();
			/** ---- The whole block that contains it all --- */
			
			Label titlePrefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_title_to")); //$NON-NLS-1$
			titlePrefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + height + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-padding: 0 " + 20 + " 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + PREFIX_WIDTH + "px;" +  //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			titleContainer.getChildren().add(titlePrefix);
			
			Label title = new Label(newTitle);
			// Shows newTitle as stored, before the state replacement that doAction applies.
			title.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + height + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-padding: 0 " + (BORDER_WIDTH) + " 0 " + (BORDER_WIDTH) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + DATA_WITH + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			titleContainer.getChildren().add(title);
			
			Label border = new Label("");  //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + (height) + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + (BORDER_WIDTH) + "px;");  //$NON-NLS-1$ //$NON-NLS-2$
			titleContainer.getChildren().add(border);
			
			changesContainer.getChildren().add(titleContainer);
		}
		
		if(isChangeTextSize) {
			String description = Messages.getString("ChangeButtonVisualsAction.text_size_automatic"); //$NON-NLS-1$
			// -1, the default, keeps the automatic message; 0 and up are shown as the number.
			if(textSize > -1) {
				description = textSize + ""; //$NON-NLS-1$
			}
			
			/** ---- The whole block that contains it all --- */
			int height = 36;
			HBox titleContainer = new HBox();
			/** ---- The whole block that contains it all --- */
			
			Label titlePrefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_text_size_to")); //$NON-NLS-1$
			titlePrefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + height + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-padding: 0 " + 20 + " 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + PREFIX_WIDTH + "px;" +  //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			titleContainer.getChildren().add(titlePrefix);
			
			Label title = new Label(description);
			title.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + height + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + DATA_WITH + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			titleContainer.getChildren().add(title);
			
			Label border = new Label("");  //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + (height) + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + (BORDER_WIDTH) + "px;");  //$NON-NLS-1$ //$NON-NLS-2$
			titleContainer.getChildren().add(border);
			
			changesContainer.getChildren().add(titleContainer);
		}
		
		if(isChangeTextColor) {
			/** ---- The whole block that contains it all --- */
			HBox container = new HBox();
			/** ---- The whole block that contains it all --- */
			
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_text_color_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: 36px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + 20 + " 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + PREFIX_WIDTH + "px;" +  //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(prefix);
			
			/** ---- The whole block that contains it all --- */
			HBox dataContainer = new HBox();
			/** ---- The whole block that contains it all --- */
			
			dataContainer.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					" -fx-pref-height: 36px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + DATA_WITH + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(dataContainer);
			
			// The alpha-aware Color keeps transparency in the hex string, so a translucent text
			// color shows as such in the swatch.
			String hexColor1 = ColorUtil.getHexStringFromColor(new Color(textColor, true));
			
			Label bgColor = new Label(""); //$NON-NLS-1$
			bgColor.setStyle("-fx-background-color: " + hexColor1 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					" -fx-pref-height: 32px;" + //$NON-NLS-1$
					" -fx-pref-width: 32px;" + //$NON-NLS-1$
					"-fx-background-radius: 10 10 10 10;" + //$NON-NLS-1$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			dataContainer.getChildren().add(bgColor);
			// The 2 px top margin pushes the 32 px swatch toward the middle of the 36 px row.
			HBox.setMargin(bgColor, new Insets(2, 0, 0, 0));
			
			Label border = new Label("");  //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + 36 + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + (BORDER_WIDTH) + "px;");  //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(border);
			
			changesContainer.getChildren().add(container);
		}
		
		if(isChangeAlignHor || isChangeAlignVert) {
			/** ---- The whole block that contains it all --- */
			HBox container = new HBox();
			/** ---- The whole block that contains it all --- */
			
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_text_alignment_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: 36px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + 20 + " 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + PREFIX_WIDTH + "px;" +  //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(prefix);
			
			// Vertical comes first, followed by a space, then horizontal. For example, vertical 2
			// and horizontal 4 give the middle text, a space, then the left text. A code outside 1
			// to 6 adds nothing, so the cell can end up empty or contain only a space.
			String description = ""; //$NON-NLS-1$
			if(isChangeAlignVert) {
				/* 1 = top, 2 = middle, 3 = bottom */
				if(textAlignmentVertical == 1) {
					description = description + Messages.getString("TextAlignment.top"); //$NON-NLS-1$
				} else if(textAlignmentVertical == 2) {
					description = description + Messages.getString("TextAlignment.middle"); //$NON-NLS-1$
				} else if(textAlignmentVertical == 3) {
					description = description + Messages.getString("TextAlignment.bottom"); //$NON-NLS-1$
				}
				description = description + " "; //$NON-NLS-1$
			}
			if(isChangeAlignHor) {
				/* 4 = left, 5 = center, 6 = right */
				if(textAlignmentHorizontal == 4) {
					description = description + Messages.getString("TextAlignment.left"); //$NON-NLS-1$
				} else if(textAlignmentHorizontal == 5) {
					description = description + Messages.getString("TextAlignment.center"); //$NON-NLS-1$
				} else if(textAlignmentHorizontal == 6) {
					description = description + Messages.getString("TextAlignment.right"); //$NON-NLS-1$
				}
			}
			
			Label title = new Label(description);
			title.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					" -fx-pref-height: 36px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + DATA_WITH + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(title);
			
			Label border = new Label("");  //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + (36) + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + (BORDER_WIDTH) + "px;");  //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(border);
			
			changesContainer.getChildren().add(container);
		}
		
		if(isChangeIcon) {
			/** ---- The whole block that contains it all --- */
			HBox container = new HBox();
			/** ---- The whole block that contains it all --- */
			
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_icon_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: 72px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + 20 + " 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + PREFIX_WIDTH + "px;" +  //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(prefix);
			
			/** ---- The whole block that contains it all --- */
			HBox dataContainer = new HBox();
			/** ---- The whole block that contains it all --- */
			
			dataContainer.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					" -fx-pref-height: 72px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + DATA_WITH + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(dataContainer);
			
			ImageView preview = new ImageView();
			// Rebuilds the full path from the icons directory and the stored bare file name.
			File file = new File(Api.getIconsDir()+File.separator+filename);
			// Loaded directly at 64 × 64 with aspect ratio kept and smooth scaling, so it fits
			// inside the 72 px icon row.
			Image image = new Image(file.toURI().toString(), 64, 64, true, true);
			preview.setImage(image);
			preview.setPreserveRatio(true);
			
			dataContainer.getChildren().add(preview);
			
			Label border = new Label("");  //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + (72) + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + (BORDER_WIDTH) + "px;");  //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(border);
			
			changesContainer.getChildren().add(container);
		}
		
		if(isChangeIsFullIcon || isChangeIsTransparent || isChangeIsRounded) {
			// Each chosen attribute adds one message, and the messages are joined with a newline.
			// The line count then decides the row height: one message gives 36 px, and two or
			// three give 72 px, matching getSizeOfActionLayout.
			String description = ""; //$NON-NLS-1$
			
			if(isChangeIsFullIcon) {
				if(isFullsizeIcon) {
					description = description + Messages.getString("ChangeButtonVisualsAction.set_icon_full_size"); //$NON-NLS-1$
				} else {
					description = description + Messages.getString("ChangeButtonVisualsAction.unset_icon_full_size"); //$NON-NLS-1$
				}
			}
			
			if(isChangeIsTransparent) {
				if(description.length() > 0) {
					description = description + "\n"; //$NON-NLS-1$
				}
				if(isBackgroundTransparent) {
					description = description + Messages.getString("ChangeButtonVisualsAction.set_background_transparent"); //$NON-NLS-1$
				} else {
					description = description + Messages.getString("ChangeButtonVisualsAction.unset_background_transparent"); //$NON-NLS-1$
				}
			}
			
			if(isChangeIsRounded) {
				if(description.length() > 0) {
					description = description + "\n"; //$NON-NLS-1$
				}
				if(isRoundedCorners) {
					description = description + Messages.getString("ChangeButtonVisualsAction.set_button_uses_rounded_corners"); //$NON-NLS-1$
				} else {
					description = description + Messages.getString("ChangeButtonVisualsAction.unset_button_uses_rounded_corners"); //$NON-NLS-1$
				}
			}
			
			int height = 36;
			// Same split rule as for the title, so the height follows the newlines that were added
			// above.
			if(description.split("\r\n|\r|\n").length > 1) { //$NON-NLS-1$
				height = height + 36;
			}
			
			/** ---- The whole block that contains it all --- */
			HBox container = new HBox();
			/** ---- The whole block that contains it all --- */
			
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_attributes")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + height + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-padding: 0 " + 20 + " 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + PREFIX_WIDTH + "px;" +  //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(prefix);
			
			Label title = new Label(description);
			title.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					" -fx-pref-height: " + height + "px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + DATA_WITH + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(title);
			
			Label border = new Label("");  //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + (height) + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + (BORDER_WIDTH) + "px;");  //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(border);
			
			changesContainer.getChildren().add(container);
		}
		
		if(isChangeBackgroundColors) {
			/** ---- The whole block that contains it all --- */
			HBox container = new HBox();
			/** ---- The whole block that contains it all --- */
			
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_background_color_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: 36px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + 20 + " 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + PREFIX_WIDTH + "px;" +  //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(prefix);
			
			/** ---- The whole block that contains it all --- */
			HBox dataContainer = new HBox();
			/** ---- The whole block that contains it all --- */
			
			dataContainer.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					" -fx-pref-height: 36px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + DATA_WITH + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(dataContainer);
			
			// The preview gradient always runs from top to bottom. The actual direction is shown
			// separately by the background direction row.
			String hexColor1 = ColorUtil.getHexStringFromColor(new Color(startColor, true));
			String hexColor2 = ColorUtil.getHexStringFromColor(new Color(endColor, true));
			
			Label bgColor = new Label(""); //$NON-NLS-1$
			bgColor.setStyle("-fx-background-color: linear-gradient(" +  //$NON-NLS-1$
					"from 0% 0% to 0% 100%, " + //$NON-NLS-1$
					hexColor1+ ", " + //$NON-NLS-1$
					hexColor2 + ");" + //$NON-NLS-1$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					" -fx-pref-height: 32px;" + //$NON-NLS-1$
					" -fx-pref-width: 32px;" + //$NON-NLS-1$
					"-fx-background-radius: 10 10 10 10;" + //$NON-NLS-1$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			dataContainer.getChildren().add(bgColor);
			Label border = new Label("");  //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + 36 + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + (BORDER_WIDTH) + "px;");  //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(border);
			
			HBox.setMargin(bgColor, new Insets(2, 0, 0, 0));
			
			changesContainer.getChildren().add(container);
		}
		
		if(isChangeBackgroundDirection) {
			/** ---- The whole block that contains it all --- */
			HBox container = new HBox();
			/** ---- The whole block that contains it all --- */
			
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_background_direction_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: 36px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + 20 + " 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + PREFIX_WIDTH + "px;" +  //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(prefix);
			
			/** ---- The whole block that contains it all --- */
			HBox dataContainer = new HBox();
			/** ---- The whole block that contains it all --- */
			
			dataContainer.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					" -fx-pref-height: 36px;" + //$NON-NLS-1$
					"-fx-padding: 0 " + (20) + " 0 " + (20) + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + DATA_WITH + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
			container.getChildren().add(dataContainer);
			
			// Codes 2 and 3 pick the horizontal and diagonal pictures; any other value, including
			// 1, shows the vertical one.
			String imagePath = "bg_gradient_vertical.png"; //$NON-NLS-1$
			if(backgroundDirection == 2) {
				imagePath = "bg_gradient_horizontal.png"; //$NON-NLS-1$
			} else if(backgroundDirection == 3) {
				imagePath = "bg_gradient_diagonal.png"; //$NON-NLS-1$
			}
			
			ImageView iconRun = new ImageView(ImagePool.get().getImage(imagePath, 32, 32));
			dataContainer.getChildren().add(iconRun);
			
			Label border = new Label("");  //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
					"	-fx-pref-height: " + 36 + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
					"-fx-pref-width: " + (BORDER_WIDTH) + "px;");  //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(border);
			
			HBox.setMargin(iconRun, new Insets(2, 0, 0, 0));
			
			changesContainer.getChildren().add(container);
		}
		
		Label end = new Label(""); //$NON-NLS-1$
		// A 16 px closing strip; this height is part of the 52 px base in getSizeOfActionLayout.
		end.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-background-radius: 0 0 " + overrideRadiusLeftTop + " " + overrideRadiusLeftBottom + ";" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"  -fx-pref-height: " + 16 + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-padding: 0 0 0 " + 20 + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-pref-width: " + (CLOSER_WIDTH) + "px;" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-text-fill: #ffffff;" + //$NON-NLS-1$
				"-fx-font-weight: bold;"); //$NON-NLS-1$
		changesContainer.getChildren().add(end);
		
		// topMargin moves the whole block down. The other parameters, apart from the two override
		// radii, do not affect the result.
		HBox.setMargin(changesContainer, new Insets(topMargin, 0, 0, 0));
		
		return line;
	}
	
	/**
	 * Recreates the icon image under a new, unique file name and points this action to it.
	 */
	public void recreateImages() {
		// Does nothing unless the icon flag is set. On success, filename points to a new copy in
		// the icons directory and the old file is left where it is.
		if(isChangeIcon) {
			String currentImagePath = Api.getIconsDir()+File.separator+getFilename();
			String destinationPath;
			boolean resizeIcon = true;
			
			String extension = ".png"; //$NON-NLS-1$
			// The extension is found with contains, not endsWith, and .gif is checked last, so a
			// path containing both .jpg and .gif is treated as a gif and is not resized. Anything
			// else becomes .png.
			if(currentImagePath.toLowerCase().contains(".jpg")) { //$NON-NLS-1$
				extension = ".jpg"; //$NON-NLS-1$
			}
			if(currentImagePath.toLowerCase().contains(".gif")) { //$NON-NLS-1$
				extension = ".gif"; //$NON-NLS-1$
				resizeIcon = false;
			}
			
			// The new name is the current time in milliseconds plus the extension. The loop builds
			// a new time-based name until no file with that name exists, which can take several
			// tries within one millisecond.
			String filename = "" + (new Date()).getTime() + extension; //$NON-NLS-1$
			destinationPath = Api.getIconsDir()+File.separator+filename;
			while(new File(destinationPath).exists()) {
				filename = "" + (new Date()).getTime() + extension; //$NON-NLS-1$
				destinationPath = Api.getIconsDir()+File.separator+filename;
			}
			
			/** Convert them */
			boolean success = true;
			try {
				if(resizeIcon) {
					// Thumbnailator's size keeps the aspect ratio by default, so the image fits
					// inside 128 × 128 rather than being stretched. It is written with an ARGB
					// image type so transparency is kept.
					Thumbnails.of(currentImagePath) 
				    	.size(128, 128)
				    	.imageType(BufferedImage.TYPE_INT_ARGB)
				    	.toFile(destinationPath);
				} else {
					/** Gifs are not resized, just copied */
					Files.copy(new File(currentImagePath), new File(destinationPath));
				}
			} catch (IOException e) {
				// Any IOException, such as a missing source file, ends up here and leaves the
				// action pointing at the old file.
				success = false;
			}
			
			if(!success) {
				// The error is logged and the method returns, so filename keeps its old value.
				Logger.get().logError("Actions", "Touch Portal could not recreate images. Button may not function proper anymore."); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			} else {
				// The local variable filename hides the field, and setFilename stores the newly
				// generated name, not the old one.
				this.setFilename(filename);
			}
		}
	}
	

	public boolean isChangeBackgroundDirection() {
		return isChangeBackgroundDirection;
	}

	public void setChangeBackgroundDirection(boolean isChangeBackgroundDirection) {
		this.isChangeBackgroundDirection = isChangeBackgroundDirection;
	}
	
	public int getBackgroundDirection() {
		return backgroundDirection;
	}

	/**
	 * Stored and sent unchecked; the layout treats any value other than 2 or 3 as vertical.
	 */
	public void setBackgroundDirection(int backgroundDirection) {
		this.backgroundDirection = backgroundDirection;
	}
}
