/*
 * Holds the whole configuration of one grid control, either a normal button or a slider: title,
 * icon, colors, text layout, initial states, spans, slider styling, and its attached BaseAction
 * groups (actions, events, connectors, one hold action and one hold visual change). fromJson and
 * toJson turn it to and from JSON. Writing uses only the short keys; reading also accepts the
 * older long keys, and the short keys win when both are present. handleDifference and
 * resetToDefault queue per-property change packages onto a new DeviceUpdateWithPackageThread and
 * start it. Icon files in the icons directory can be shared between controls, so safeRemoveImages
 * deletes a file only when PageManager reports no other use; imports and recreateImage write new
 * files named by the current time in milliseconds.
 */
package app.core.objects;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.Api;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.frames.Messages;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.sdk.PluginVisualsChangeAction;
import app.utils.ColorUtil;
import app.utils.FileUtil;

import com.google.common.io.Files;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A mutable value object. Its list getters and setters hand over the live ArrayList references, so
 * a caller that changes a returned list changes this object.
 */
public class TouchObject {
	/**
	 * These defaults are used both by the constructor and by resetToDefault. isEmpty compares the
	 * background colors against DEFAULT_BACKGROUND_COLOR, so a change here also changes which
	 * objects count as empty.
	 */
	public static final Color DEFAULT_BACKGROUND_COLOR = ColorUtil.GREY2F2F2F;
	public static final Color DEFAULT_FOREGROUND_COLOR = Color.WHITE;
	public static final boolean DEFAULT_BOOL_STATE = false;
	public static final int DEFAULT_COUNTER_STATE = 0;
	public static final String DEFAULT_STRING_STATE = "";
	/**
	 * Stored unchanged as the text size until one is set, and passed on as is through toJson,
	 * toJsonForMobile and getButtonStyle.
	 */
	public static final int DEFAULT_TEXT_SIZE = -1;

	/**
	 * Text positions use 1 to 3 and the alignments below use 4 to 6, so a position value can never
	 * be mistaken for an alignment value; the setters do not check either range.
	 */
	public static final int TEXT_POSITION_TOP = 1;
	public static final int TEXT_POSITION_MIDDLE = 2;
	public static final int TEXT_POSITION_BOTTOM = 3;

	public static final int TEXT_ALIGN_LEFT = 4;
	public static final int TEXT_ALIGN_CENTER = 5;
	public static final int TEXT_ALIGN_RIGHT = 6;
	
	/**
	 * Gradient directions reuse 1 to 3, the same numbers as the text positions.
	 * getBackgroundDirectionListObject maps any value outside this set back to vertical.
	 */
	public static final int BG_GRADIENT_VERTICAL = 1;
	public static final int BG_GRADIENT_HORIZONTAL = 2;
	public static final int BG_GRADIENT_DIAGONAL = 3;

	/**
	 * Long keys read only by fromJson, as a fallback for older data; toJson never writes them.
	 */
	private static final String KEY_TITLE = "KEY_TITLE";
	private static final String KEY_IMAGE_NAME = "KEY_IMAGE_NAME";
	private static final String KEY_ACTIONS = "KEY_ACTIONS";
	private static final String KEY_BASE64_IMAGE = "KEY_BASE64_IMAGE";
	private static final String KEY_BACKGROUND_COLOR = "KEY_BACKGROUND_COLOR";
	private static final String KEY_TEXT_COLOR = "KEY_TEXT_COLOR";
	private static final String KEY_BACKGROUND_IS_TRANSPARENT = "KEY_BACKGROUND_IS_TRANSPARENT";
	private static final String KEY_IS_ICON_STRETCHED = "KEY_IS_ICON_STRETCHED";
	private static final String KEY_TEXT_POSITION = "KEY_TEXT_POSITION";
	private static final String KEY_BACKGROUND_IS_ROUNDED = "KEY_BACKGROUND_IS_ROUNDED";

	/**
	 * Short keys that toJson writes and fromJson reads first. The five public ones name the
	 * action, event, connector and the two hold entries.
	 */
	public final static String KEY_PERF_ACTIONS = "A";
	public final static String KEY_PERF_EVENTS = "E";
	public final static String KEY_PERF_CONNECTORS = "C";
	public final static String KEY_PERF_HOLD_ACTIONS = "HA";
	public final static String KEY_PERF_HOLD_VISUAL_CHANGE = "HCV";
	private final static String KEY_PERF_TITLE = "T";
	private final static String KEY_PERF_TEXT_COLOR = "TC";
	private final static String KEY_PERF_TEXT_POSITION = "TP";
	private final static String KEY_PERF_TEXT_ALIGNMENT = "TA";
	private final static String KEY_PERF_TEXT_SIZE = "TS";
	private final static String KEY_PERF_TEXT_OFFSET = "TO";
	private final static String KEY_PERF_TEXT_HORIZONTAL_OFFSET = "THO";
	private final static String KEY_PERF_TEXT_EXTRA_LINE_SPACE = "TELS";
	private final static String KEY_PERF_USE_TEXT_SHADOW = "ITS";
	private final static String KEY_PERF_IMAGE_NAME = "I";
	private final static String KEY_PERF_BASE64_IMAGE = "B64I";
	private final static String KEY_PERF_EXPORTED_ICONS = "EXP";
	private final static String KEY_PERF_IS_ICON_STRETCHED = "IiS";
	private final static String KEY_PERF_BACKGROUND_COLOR = "BG";
	private final static String KEY_PERF_BACKGROUND_ENDCOLOR = "BE";
	private final static String KEY_PERF_BACKGROUND_DIRECTION = "BD";
	private final static String KEY_PERF_BACKGROUND_IS_TRANSPARENT = "BiT";
	private final static String KEY_PERF_BACKGROUND_IS_ROUNDED = "BiR";
	private final static String KEY_PERF_BUTTON_ID = "id";
	private final static String KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID = "GUid";
	private final static String KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA = "GUdata";
	private final static String KEY_PERF_BUTTON_COLUMN_SPAN = "COLS";
	private final static String KEY_PERF_BUTTON_ROWS_SPAN = "ROWS";
	private final static String KEY_PERF_BUTTON_INITIAL_STATE_BOOL = "inB";
	private final static String KEY_PERF_BUTTON_INITIAL_STATE_STRING = "inS";
	private final static String KEY_PERF_BUTTON_INITIAL_STATE_COUNTER = "inC";
	private final static String KEY_PERF_FONT_FAMILY = "FF";
	/**
	 * Written only by toJsonForMobile; fromJson does not read it back, and rebuilds the flag from
	 * the loaded actions and events instead.
	 */
	private final static String KEY_NEED_ANIMATION_LAYER = "NAL";
	/**
	 * Holds controlType. handleDifference and toJsonForMobile use the same literal "kCT" and the
	 * other slider key strings directly, so those strings must stay in step with these constants.
	 */
	private final static String KEY_CONTROL_TYPE = "kCT";
	private final static String KEY_SLIDER_TITLE_POSITION = "kSTP";
	private final static String KEY_SLIDER_ICON_POSITION = "kSIP";
	private final static String KEY_SLIDER_VALUE_POSITION = "kSVP";
	private final static String KEY_SLIDER_DIRECTION = "kSD";
	private final static String KEY_SLIDER_VALULE_AREA_COLOR = "kSVAC";
	private final static String KEY_SLIDER_CONTAINER_AREA_COLOR = "kSCAC";
	private final static String KEY_SLIDER_CONTROL_MARGIN = "kSCM";
	private final static String KEY_SLIDER_CONTROL_TOP_MARGIN = "kSCTM";
	private final static String KEY_SLIDER_CONTROL_HAS_ROUNDED_CORNERS = "kSCHRC";
	private final static String KEY_SLIDER_CONTROL_HAS_SHADOW = "kSCHS";
	private final static String KEY_SLIDER_CONTROL_IS_INLAY_VALUE_AREA = "kSCIIVA";
	private final static String KEY_SLIDER_CONTROL_IS_USE_FULL_AREA_TO_SLIDE = "kSCIUFATS";
	private final static String KEY_SLIDER_CONTROL_COLOR = "kSCC";
	private final static String KEY_SLIDER_CONTROL_TYPE = "kSCTY";
	private final static String KEY_SLIDER_CONTROL_IMAGE = "kSCI";

	/**
	 * Only the value 2 switches handleDifference and toJsonForMobile to slider handling; isEmpty
	 * treats any value other than 1 as content.
	 */
	private int controlType = 1; //1 = normal button, 2 = slider

	/**
	 * The constructor gets a fresh value from Api.getUniqueId. fromJson replaces it with the
	 * stored id when the "id" key exists, and copy(false) keeps it.
	 */
	private String id;

	/**
	 * A bare file name relative to Api.getIconsDir(), or empty when no icon is set. setImage
	 * clears it when the file is not found.
	 */
	private String imageName;
	/**
	 * Actions, events and connectors start as empty lists and stay non-null until cleanup sets
	 * them to null.
	 */
	private ArrayList<BaseAction> actions;
	private ArrayList<BaseAction> events;
	private ArrayList<BaseAction> connectors;
	/**
	 * A single optional action, null when none is set. It is serialized as a nested object under
	 * KEY_PERF_HOLD_ACTIONS.
	 */
	private BaseAction holdAction;
	/**
	 * fromJson and safeRemoveImages cast this to ChangeButtonVisualsAction whenever it is
	 * non-null, so any other BaseAction type stored here makes those paths throw
	 * ClassCastException.
	 */
	private BaseAction holdChangeVisualAction;
	private String title;
	private Color backgroundColor;
	private Color textColor;
	private Color backgroundEndColor;
	private boolean isBackgroundTransparent;
	private boolean isIconStretched;
	private boolean hasRoundedCorners;
	private boolean useTextShadow;
	/**
	 * The int style fields below take their values as given; no setter limits their range.
	 */
	private int textPosition;
	private int textAlignment;
	private int textSize;
	private int textOffset;
	private int textHorizontalOffset;
	private int extraLineSpace;
	private int backgroundDirection;
	private boolean initialBooleanState;
	private String initialStringState;
	private int initialCounterState;
	private int spanColumns;
	private int spanRows;
	/**
	 * -1 stands for "none selected" in isEmpty and isUndefined; any other value marks the control
	 * as having content.
	 */
	private int graphicsUpgradeId = -1;
	private String graphicsUpgradeData = "";
	private String fontFamily = "Default";
	/**
	 * UI selection state only; it is never serialized or copied.
	 */
	private boolean isSelected;
	/**
	 * Only ever set to true in this class: fromJson and toJson set it when an action or event is a
	 * PluginVisualsChangeAction. toJsonForMobile sends it under KEY_NEED_ANIMATION_LAYER.
	 */
	private boolean needAnimationLayer = false;

	//slider data
	private int sliderTitlePosition = 0; //0 - hidden, 1 - top, 2 - bottom
	private int sliderIconPosition = 0; //0 - hidden, 1 - begin, 2 - end
	private int sliderValuePosition = 0; //0 - hidden, 1 - top, 2 - bottom
	private int sliderDirection = 0; //0 - vertical, 1 - horizontal
	private Color sliderValueAreaColor;
	private Color sliderContainerAreaColor;
	private int sliderControlMargin = 25;
	private int sliderControlTopMargin = 0;
	private boolean hasSliderControlRoundedCorners = false;
	private boolean hasSliderControlShadow = false;
	private boolean isInlayValueArea = true;
	private boolean useFullAreaToSlide = false;
	private Color sliderControlColor;
	/**
	 * toJson and toJsonForMobile store the raw number, and getSliderControlTypeListObject maps
	 * unknown values to none.
	 */
	private int sliderControlType = 0; //0 - none, 1 - circle, 2 - rectangle, 3 - image
	/**
	 * Like imageName, this is a name relative to the icons directory. setSliderControlImage clears
	 * it when the file is missing.
	 */
	private String sliderControlImage;


	/**
	 * Only reported to toJsonForMobile as "kNFR"; toJson and copy leave it out.
	 */
	private boolean needsFullReload = false;

	/**
	 * Gives every action, event and connector its cleanUp call, then drops all references. After
	 * this the lists are null, so any method that iterates them (toJson, copy, usesImage,
	 * addAction and others) throws NullPointerException. The two hold actions are only set to null
	 * and get no cleanUp call.
	 */
	public void cleanup() {
		clearConnectors();
		clearActions();
		clearEvents();
		actions = null;
		events = null;
		connectors = null;
		holdAction = null;
		holdChangeVisualAction = null;
	}
	
	/**
	 * The same cleanUp pass as cleanup, but the emptied lists are kept, so the object can still be
	 * filled and serialized afterwards.
	 */
	public void softCleanup() {
		clearConnectors();
		clearActions();
		clearEvents();
	}

	/**
	 * Sets every field to its default. The field initializers and resetToDefault repeat many of
	 * these values, so a new default has to be changed in all three places. controlType keeps its
	 * field initializer value of 1.
	 */
	public TouchObject() {
		this.id = Api.getUniqueId();
		actions = new ArrayList<>();
		events = new ArrayList<>();
		connectors = new ArrayList<>();
		holdAction = null;
		holdChangeVisualAction = null;
		title = "";
		imageName = "";
		sliderControlImage = "";
		backgroundColor = TouchObject.DEFAULT_BACKGROUND_COLOR;
		backgroundEndColor = TouchObject.DEFAULT_BACKGROUND_COLOR;
		backgroundDirection = BG_GRADIENT_VERTICAL;
		textColor = TouchObject.DEFAULT_FOREGROUND_COLOR;
		isBackgroundTransparent = true;
		isIconStretched = false;
		hasRoundedCorners = true;
		textPosition = TouchObject.TEXT_POSITION_MIDDLE;
		this.initialBooleanState = TouchObject.DEFAULT_BOOL_STATE;
		this.initialStringState = TouchObject.DEFAULT_STRING_STATE;
		this.initialCounterState = TouchObject.DEFAULT_COUNTER_STATE;
		spanColumns = 1;
		spanRows = 1;
		textAlignment = TouchObject.TEXT_ALIGN_CENTER;
		textSize = TouchObject.DEFAULT_TEXT_SIZE;
		textOffset = 4;
		textHorizontalOffset = 4;
		extraLineSpace = 5;
		useTextShadow = true;
		isSelected = false;
		graphicsUpgradeId = -1;
		graphicsUpgradeData = "";
		fontFamily = "Default";
		sliderTitlePosition = 0; //hidden
		sliderIconPosition = 0; //hidden
		sliderValuePosition = 0; //hidden
		sliderDirection = 0; //vertical
		sliderValueAreaColor = ColorUtil.BACKGROUND_BUTTON_BLUE;
		sliderContainerAreaColor = ColorUtil.GREY282828;
		sliderControlMargin = 25;
		sliderControlTopMargin = 0;
		hasSliderControlRoundedCorners = false;
		hasSliderControlShadow = false;
		isInlayValueArea = true;
		useFullAreaToSlide = false;
		sliderControlColor = ColorUtil.BACKGROUND_BUTTON_PURPLE;
		sliderControlType = 0; //none
	}

	/**
	 * Builds a new object and overlays the stored values on the constructor defaults. For each
	 * property the legacy key is read first and the short key after it, so the short key wins when
	 * both appear. A title under neither key, or an action array under neither KEY_PERF_ACTIONS
	 * nor KEY_ACTIONS, makes getString or getJSONArray throw JSONException out of this method.
	 * fromJsonString turns that into null.
	 */
	public static TouchObject fromJson(JSONObject jsonObject) {
		TouchObject touch = new TouchObject();

		if(jsonObject.has(KEY_PERF_TITLE)) {
			touch.setTitle(jsonObject.getString(KEY_PERF_TITLE));
		}else {
			touch.setTitle(jsonObject.getString(KEY_TITLE));
		}
		
		// setImage checks that the file exists under the icons directory, so a stored icon name
		// whose file is gone loads as an empty name.
		if(jsonObject.has(KEY_PERF_IMAGE_NAME)) {
			touch.setImage(jsonObject.getString(KEY_PERF_IMAGE_NAME));
		}else {
			if(jsonObject.has(KEY_IMAGE_NAME)) {
				touch.setImage(jsonObject.getString(KEY_IMAGE_NAME));
			}else {
				touch.setImage("");
			}
		}

		//compatibility - old way
		if(jsonObject.has(KEY_BACKGROUND_COLOR)) {
			// new Color(int, true) reads the alpha from the top byte. toJson writes getRGB(),
			// which includes alpha, so transparency in a color survives a save and load.
			touch.setBackgroundColor(new Color(jsonObject.getInt(KEY_BACKGROUND_COLOR), true));
		}

		if(jsonObject.has(KEY_TEXT_COLOR)) {
			touch.setTextColor(new Color(jsonObject.getInt(KEY_TEXT_COLOR), true));
		}

		if(jsonObject.has(KEY_BACKGROUND_IS_TRANSPARENT)){
			touch.setBackgroundTransparency(jsonObject.getBoolean(KEY_BACKGROUND_IS_TRANSPARENT));
		}
		
		// Background direction has no legacy key; without "BD" the constructor's vertical gradient
		// remains.
		if(jsonObject.has(KEY_PERF_BACKGROUND_DIRECTION)) {
			touch.setBackgroundDirection(jsonObject.getInt(KEY_PERF_BACKGROUND_DIRECTION));
		}

		if(jsonObject.has(KEY_IS_ICON_STRETCHED)){
			touch.setIsIconStretched(jsonObject.getBoolean(KEY_IS_ICON_STRETCHED));
		}

		if(jsonObject.has(KEY_TEXT_POSITION)){
			touch.setTextPosition(jsonObject.getInt(KEY_TEXT_POSITION));
		}

		if(jsonObject.has(KEY_BACKGROUND_IS_ROUNDED)) {
			touch.setRoundedCorners(jsonObject.getBoolean(KEY_BACKGROUND_IS_ROUNDED));
		}

		if(jsonObject.has(KEY_PERF_TEXT_ALIGNMENT)) {
			touch.setTextAlignment(jsonObject.getInt(KEY_PERF_TEXT_ALIGNMENT));
		}
		
		if(jsonObject.has(KEY_PERF_USE_TEXT_SHADOW)) {
			touch.setUseTextShadow(jsonObject.getBoolean(KEY_PERF_USE_TEXT_SHADOW));
		}
		
		if(jsonObject.has(KEY_PERF_FONT_FAMILY)) {
			touch.setFontFamily(jsonObject.getString(KEY_PERF_FONT_FAMILY));
		}
		
		//performance color data
		if(jsonObject.has(KEY_PERF_BACKGROUND_COLOR)) {
			touch.setBackgroundColor(new Color(jsonObject.getInt(KEY_PERF_BACKGROUND_COLOR), true));
		}
		
		if(jsonObject.has(KEY_PERF_TEXT_COLOR)) {
			touch.setTextColor(new Color(jsonObject.getInt(KEY_PERF_TEXT_COLOR), true));
		}
		
		if(jsonObject.has(KEY_PERF_BACKGROUND_IS_TRANSPARENT)) {
			touch.setBackgroundTransparency(jsonObject.getBoolean(KEY_PERF_BACKGROUND_IS_TRANSPARENT));
		}
		
		if(jsonObject.has(KEY_PERF_IS_ICON_STRETCHED)) {
			touch.setIsIconStretched(jsonObject.getBoolean(KEY_PERF_IS_ICON_STRETCHED));
		}
		
		if(jsonObject.has(KEY_PERF_TEXT_POSITION)) {
			touch.setTextPosition(jsonObject.getInt(KEY_PERF_TEXT_POSITION));
		}

		if(jsonObject.has(KEY_PERF_BACKGROUND_IS_ROUNDED)) {
			touch.setRoundedCorners(jsonObject.getBoolean(KEY_PERF_BACKGROUND_IS_ROUNDED));
		}

		// Without an end color the gradient collapses to the start color. For example {"BG": c}
		// with no "BE" makes both start and end c. The short start key is checked last, so it
		// overrides the legacy one here as well.
		if(jsonObject.has(KEY_PERF_BACKGROUND_ENDCOLOR)){
			//performance version available, use that
			touch.setBackgroundEndColor(new Color(jsonObject.getInt(KEY_PERF_BACKGROUND_ENDCOLOR), true));
		}else{
			//compatibility, use the default background color
			if(jsonObject.has(KEY_BACKGROUND_COLOR)) {
				touch.setBackgroundEndColor(new Color(jsonObject.getInt(KEY_BACKGROUND_COLOR), true));
			}
			if(jsonObject.has(KEY_PERF_BACKGROUND_COLOR)) {
				touch.setBackgroundEndColor(new Color(jsonObject.getInt(KEY_PERF_BACKGROUND_COLOR), true));
			}
		}

		// The stored id replaces the freshly generated one; without "id" the object keeps its new
		// unique id.
		if(jsonObject.has(KEY_PERF_BUTTON_ID)){
			touch.setId(jsonObject.getString(KEY_PERF_BUTTON_ID));
		}
		
		if(jsonObject.has(KEY_CONTROL_TYPE)){
			touch.setControlType(jsonObject.getInt(KEY_CONTROL_TYPE));
		}
		
		if(jsonObject.has(KEY_PERF_BUTTON_INITIAL_STATE_BOOL)) {
			touch.setInitialBooleanState(jsonObject.getBoolean(KEY_PERF_BUTTON_INITIAL_STATE_BOOL));
		}
		
		if(jsonObject.has(KEY_PERF_BUTTON_INITIAL_STATE_STRING)) {
			touch.setInitialStringState(jsonObject.getString(KEY_PERF_BUTTON_INITIAL_STATE_STRING));
		}
		
		if(jsonObject.has(KEY_PERF_BUTTON_INITIAL_STATE_COUNTER)) {
			touch.setInitialCounterState(jsonObject.getInt(KEY_PERF_BUTTON_INITIAL_STATE_COUNTER));
		}
		
		if(jsonObject.has(KEY_PERF_BUTTON_COLUMN_SPAN)) {
			touch.setSpanColumns(jsonObject.getInt(KEY_PERF_BUTTON_COLUMN_SPAN));
		}
		
		if(jsonObject.has(KEY_PERF_BUTTON_ROWS_SPAN)) {
			touch.setSpanRows(jsonObject.getInt(KEY_PERF_BUTTON_ROWS_SPAN));
		}
		
		if(jsonObject.has(KEY_PERF_TEXT_SIZE)) {
			touch.setTextSize(jsonObject.getInt(KEY_PERF_TEXT_SIZE));
		}
		
		if(jsonObject.has(KEY_PERF_TEXT_OFFSET)) {
			touch.setTextOffset(jsonObject.getInt(KEY_PERF_TEXT_OFFSET));
		}
		
		if(jsonObject.has(KEY_PERF_TEXT_HORIZONTAL_OFFSET)) {
			touch.setTextHorizontalOffset(jsonObject.getInt(KEY_PERF_TEXT_HORIZONTAL_OFFSET));
		}
		
		if(jsonObject.has(KEY_PERF_TEXT_EXTRA_LINE_SPACE)){
			touch.setExtraLineSpace(jsonObject.getInt(KEY_PERF_TEXT_EXTRA_LINE_SPACE));
		}
		
		if(jsonObject.has(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID)) {
			touch.setGraphicsUpgradeId(jsonObject.getInt(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID));
		}
		
		if(jsonObject.has(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA)) {
			touch.setGraphicsUpgradeData(jsonObject.getString(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA));
		}

		// KEY_ACTIONS is only the fallback. Its absence when KEY_PERF_ACTIONS is also missing
		// aborts the load.
		JSONArray array;
		if(jsonObject.has(KEY_PERF_ACTIONS)){
			array = jsonObject.getJSONArray(KEY_PERF_ACTIONS);
		}else{
			array = jsonObject.getJSONArray(KEY_ACTIONS);
		}

		// An element may be a string holding action JSON or a nested JSON object. The String cast
		// fails for objects, and the catch then re-serializes the object and parses that. If both
		// attempts fail, the error is printed and the element is skipped. The finally block adds
		// only non-null results.
		for(int i = 0; i < array.length(); i++) {
			BaseAction action = null;
			try{
				action = ActionFactory.getActionFromJsonString((String)array.get(i));
			}catch(Exception e) {
				try{
					action = ActionFactory.getActionFromJsonString((array.getJSONObject(i)).toString());
				}catch(Exception err) {
					System.out.println("ERROR LOADING ACTIONS: " + err.getLocalizedMessage());
				}
			}finally {
				if(action != null) {
					touch.addAction(action);
					// Any plugin visuals action means the device needs an animation layer, so the
					// flag is raised while loading.
					if(action instanceof PluginVisualsChangeAction) {
						touch.setNeedAnimationLayer(true);
					}
				}
			}
		}

		// Events and connectors are optional, unlike actions, and use the same two-way parsing as
		// the action loop.
		if(jsonObject.has(KEY_PERF_EVENTS)){
			JSONArray eventsArray = jsonObject.getJSONArray(KEY_PERF_EVENTS);
			for(int i = 0; i < eventsArray.length(); i++) {
				BaseAction event = null;
				try{
					event = ActionFactory.getActionFromJsonString((String)eventsArray.get(i));
				}catch(Exception e) {
					try{
						event = ActionFactory.getActionFromJsonString((eventsArray.getJSONObject(i)).toString());
					}catch(Exception err) {
						System.out.println("ERROR LOADING EVENTS: " + err.getLocalizedMessage());
					}
				}finally {
					if(event != null) {
						touch.addEvent(event);
						if(event instanceof PluginVisualsChangeAction) {
							touch.setNeedAnimationLayer(true);
						}
					}
				}
			}
		}


		// Connectors do not affect needAnimationLayer, unlike actions and events.
		if(jsonObject.has(KEY_PERF_CONNECTORS)){
			JSONArray connectorsArray = jsonObject.getJSONArray(KEY_PERF_CONNECTORS);
			for(int i = 0; i < connectorsArray.length(); i++) {
				BaseAction connector = null;
				try{
					connector = ActionFactory.getActionFromJsonString((String)connectorsArray.get(i));
				}catch(Exception e) {
					try{
						connector = ActionFactory.getActionFromJsonString((connectorsArray.getJSONObject(i)).toString());
					}catch(Exception err) {
						System.out.println("ERROR LOADING EVENTS: " + err.getLocalizedMessage());
					}
				}finally {
					if(connector != null) {
						touch.addConnector(connector);
					}
				}
			}
		}

		// The hold entries must be JSON objects. getJSONObject runs outside the try, so a value of
		// another type aborts the whole load, while a parse failure inside ActionFactory only logs
		// and leaves the field null.
		if(jsonObject.has(KEY_PERF_HOLD_ACTIONS)){
			String actionString = jsonObject.getJSONObject(KEY_PERF_HOLD_ACTIONS).toString();
			try{
				touch.setHoldAction(ActionFactory.getActionFromJsonString(actionString));
			}catch(Exception e){
				Logger.get().logError("Actions","Could not load the hold");
			}	
		}
		if(jsonObject.has(KEY_PERF_HOLD_VISUAL_CHANGE)){
			String actionString = jsonObject.getJSONObject(KEY_PERF_HOLD_VISUAL_CHANGE).toString();
			try{
				touch.setHoldChangeVisualAction(ActionFactory.getActionFromJsonString(actionString));
			}catch(Exception e){
				Logger.get().logError("Actions","Could not load the hold");
			}	
		}
		
		// Each exported icon entry has "imageName" and "base64". Each one with data is written as
		// a new file, and every action, event and hold visual change that referred to the old name
		// is pointed at the new one.
		if(jsonObject.has(KEY_PERF_EXPORTED_ICONS)) {
			JSONArray icons = jsonObject.getJSONArray(KEY_PERF_EXPORTED_ICONS);
			for(int i = 0; i < icons.length(); i++) {
				JSONObject icon = icons.getJSONObject(i);
				String filename = icon.getString("imageName");
				// The extension is picked by substring on the lowercased name, and the GIF test
				// runs last. "photo.JPG" gives ".jpg", "a.jpg.gif" gives ".gif", and any other
				// name gives ".png".
				String extension = ".png";
				if(filename.toLowerCase().contains(".jpg")) {
					extension = ".jpg";
				}
				if(filename.toLowerCase().contains(".gif")) {
					extension = ".gif";
				}
				String base64 = icon.getString("base64");
				
				// An empty base64 string (processActionForIcons writes one when the file was
				// missing) writes nothing and leaves the references unchanged.
				if(!base64.trim().isEmpty()) {
					// The new name is the current time in milliseconds plus the chosen extension,
					// placed in the icons directory.
					String filename_new = new Date().getTime() + extension;
					File newImageFile = new File(Api.getIconsDir() + File.separator + filename_new);
					
					//full paths are written to the misc files directory instead of the icons directory
					if(filename.contains("\\")) {
						// In this branch filename_new becomes the full path, not a bare name, and
						// that full path is what the matching references receive below.
						filename_new = Api.getMiscFilesDir() + File.separator + new Date().getTime() + extension;
						newImageFile = new File(filename_new);
					}
					
					try {
						// The MIME decoder skips line separators and other characters outside the
						// base64 alphabet instead of rejecting the input.
						byte[] imageBytes = Base64.getMimeDecoder().decode(base64);
						
						System.out.println("BYTE - TouchObject loading image into memory");
						InputStream in = new ByteArrayInputStream(imageBytes);
						
						// GIF bytes are copied as they are. Other formats are decoded with ImageIO
						// and re-encoded in the format named by the extension without its dot, for
						// example "png".
						if(extension.equalsIgnoreCase(".gif")) {
							IOUtils.copy(in, new FileOutputStream(newImageFile));
						}else {
							BufferedImage bImageFromConvert = ImageIO.read(in);
							boolean result = ImageIO.write(bImageFromConvert, extension.substring(1), newImageFile);
							if(!result) {
								System.err.println("Could not write image...");
							}
						}
						
					} catch (IOException e) {
						System.err.println("Could not write image...");
					}
					// Remapping runs after the write attempt whatever its outcome. Names are
					// compared ignoring case with the name stored in the export.
					handleImages(touch.actions,filename,filename_new);
					handleImages(touch.events,filename,filename_new);
					// Assumes the hold visual change is a ChangeButtonVisualsAction; it is cast
					// without a type check.
					if(touch.getHoldChangeVisualAction() != null) {
						ChangeButtonVisualsAction a = (ChangeButtonVisualsAction)touch.getHoldChangeVisualAction();
						if(a.isChangeIcon() && a.getFilename().equalsIgnoreCase(filename)) {
							a.setFilename(filename_new);
						}
					}
				}
			}
		}
		
		//sliders
		if(jsonObject.has(KEY_SLIDER_DIRECTION)) {
			touch.setSliderDirection(jsonObject.getInt(KEY_SLIDER_DIRECTION));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTAINER_AREA_COLOR)) {
			touch.setSliderContainerAreaColor(new Color(jsonObject.getInt(KEY_SLIDER_CONTAINER_AREA_COLOR), true));
		}
		
		if(jsonObject.has(KEY_SLIDER_VALULE_AREA_COLOR)) {
			touch.setSliderValueAreaColor(new Color(jsonObject.getInt(KEY_SLIDER_VALULE_AREA_COLOR), true));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_COLOR)) {
			touch.setSliderControlColor(new Color(jsonObject.getInt(KEY_SLIDER_CONTROL_COLOR), true));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_MARGIN)) {
			touch.setSliderControlMargin(jsonObject.getInt(KEY_SLIDER_CONTROL_MARGIN));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_TOP_MARGIN)) {
			touch.setSliderControlTopMargin(jsonObject.getInt(KEY_SLIDER_CONTROL_TOP_MARGIN));
		}
		
		if(jsonObject.has(KEY_SLIDER_TITLE_POSITION)) {
			touch.setSliderTitlePosition(jsonObject.getInt(KEY_SLIDER_TITLE_POSITION));
		}
		
		if(jsonObject.has(KEY_SLIDER_ICON_POSITION)) {
			touch.setSliderIconPosition(jsonObject.getInt(KEY_SLIDER_ICON_POSITION));
		}
		
		if(jsonObject.has(KEY_SLIDER_VALUE_POSITION)) {
			touch.setSliderValuePosition(jsonObject.getInt(KEY_SLIDER_VALUE_POSITION));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_HAS_ROUNDED_CORNERS)) {
			touch.setSliderControlRoundedCorners(jsonObject.getBoolean(KEY_SLIDER_CONTROL_HAS_ROUNDED_CORNERS));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_HAS_SHADOW)) {
			touch.setSliderControlShadow(jsonObject.getBoolean(KEY_SLIDER_CONTROL_HAS_SHADOW));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_IS_INLAY_VALUE_AREA)) {
			touch.setInlayValueArea(jsonObject.getBoolean(KEY_SLIDER_CONTROL_IS_INLAY_VALUE_AREA));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_IS_USE_FULL_AREA_TO_SLIDE)) {
			touch.setUseFullControlArea(jsonObject.getBoolean(KEY_SLIDER_CONTROL_IS_USE_FULL_AREA_TO_SLIDE));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_TYPE)) {
			touch.setSliderControlType(jsonObject.getInt(KEY_SLIDER_CONTROL_TYPE));
		}
		
		if(jsonObject.has(KEY_SLIDER_CONTROL_IMAGE)) {
			touch.setSliderControlImage(jsonObject.getString(KEY_SLIDER_CONTROL_IMAGE));
		}
		
		return touch;
	}

	
	/**
	 * Private; fromJson only ever passes true.
	 */
	private void setNeedAnimationLayer(boolean needAnimationLayer) {
		this.needAnimationLayer = needAnimationLayer;
	}

	/**
	 * Replaces oldName with the new name in icon-changing visual actions and in clipboard image
	 * actions, comparing without case: a stored "Logo.PNG" matches an exported "logo.png".
	 * Clipboard actions with a null or empty path are left alone. Visual actions that do not
	 * change the icon keep their file name.
	 */
	private static void handleImages(ArrayList<BaseAction> actions, String filename, String filename_new) {
		for(BaseAction action : actions) {
			if(action instanceof ChangeButtonVisualsAction) {
				ChangeButtonVisualsAction a = (ChangeButtonVisualsAction)action;
				if(a.isChangeIcon() && a.getFilename().equalsIgnoreCase(filename)) {
					a.setFilename(filename_new);
				}
			}
			if(action instanceof CopyImageToClipboardAction) {
				CopyImageToClipboardAction a = (CopyImageToClipboardAction)action;
				if(a.getImagePath() != null && !a.getImagePath().isEmpty()) {
					if(a.getImagePath().equalsIgnoreCase(filename)) {
						a.setImagePath(filename_new);
					}
				}
			}
		}
	}


	/**
	 * May hold null; see the field for the type that other methods expect.
	 */
	public BaseAction getHoldChangeVisualAction() {
		return this.holdChangeVisualAction;
	}
	
	public void setHoldChangeVisualAction(BaseAction action){
		this.holdChangeVisualAction = action;
	}
	
	/**
	 * Returns null on any failure, whether malformed JSON or a missing required key inside
	 * fromJson, so callers must check for null.
	 */
	public static TouchObject fromJsonString(String jsonString) {
		
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			return fromJson(jsonObject);

		}catch (Exception e){
			return null;
		}
	}

	/**
	 * addAllIcons controls whether the icon files used by actions are embedded as base64 under
	 * KEY_PERF_EXPORTED_ICONS. That makes the string usable by fromJson on another machine, where
	 * the files are recreated.
	 */
	public String toJsonString(boolean addAllIcons) {
		return toJson(true, addAllIcons).toString();
	}

	/**
	 * Same content as toJsonString(false): no embedded icon data.
	 */
	public String toJsonStringLite() {
		return toJson(false, false).toString();
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	public String getImageName() {
		return this.imageName;
	}

	/**
	 * With an empty imageName this yields the icons directory plus a trailing separator, not a
	 * file.
	 */
	public String getImagePath() {
		return Api.getIconsDir() + File.separator + this.imageName;
	}
	
	public String getSliderControlImageName() {
		return this.sliderControlImage;
	}
	
	public String getSliderControlImagePath() {
		return Api.getIconsDir() + File.separator + this.sliderControlImage;
	}
	
	/**
	 * A null or empty name is stored as given without a file check. A non-empty name whose file
	 * does not exist in the icons directory is replaced by "".
	 */
	public void setSliderControlImage(String fileName) {
		this.sliderControlImage = fileName;
		if(this.sliderControlImage == null || this.sliderControlImage.isEmpty()) {
			return;
		}else {
			File imageFile = new File(this.getSliderControlImagePath());
			if(!imageFile.exists()) {
				this.sliderControlImage = "";
			}
		}
	}
	
	public int getBackgroundDirection() {
		return this.backgroundDirection;
	}
	
	public void setBackgroundDirection(int bgDirection) {
		this.backgroundDirection = bgDirection;
	}

	/**
	 * Same rule as setSliderControlImage: an unknown file name becomes "", so getImageName can
	 * differ from the value passed in.
	 */
	public void setImage(String fileName) {
		this.imageName = fileName;
		if(this.imageName == null || this.imageName.isEmpty()) {
			return;
		}else {
			File imageFile = new File(this.getImagePath());
			if(!imageFile.exists()) {
				imageName = "";
			}
		}
	}

	/**
	 * No duplicate check; the same action can be added twice and would then run and serialize
	 * twice.
	 */
	public void addAction(BaseAction newAction) {
		this.actions.add(newAction);
	}

	public ArrayList<BaseAction> getActions() {
		return this.actions;
	}
	
	/**
	 * Stores the given list itself; later changes made by the caller to that list show up here.
	 */
	public void setActions(ArrayList<BaseAction> actions){
		this.actions = actions;
	}

	public void addConnector(BaseAction newConnector) {
		this.connectors.add(newConnector);
	}

	public ArrayList<BaseAction> getConnectors() {
		return this.connectors;
	}
	
	public void setConnectors(ArrayList<BaseAction> connectors){
		this.connectors = connectors;
	}

	public void addEvent(BaseAction newEvent) {
		this.events.add(newEvent);
	}

	public ArrayList<BaseAction> getEvents() {
		return this.events;
	}
	
	public void setEvents(ArrayList<BaseAction> events){
		this.events = events;
	}

	public BaseAction getHoldAction() {
		return this.holdAction;
	}
	
	public void setHoldAction(BaseAction action){
		this.holdAction = action;
	}

	/**
	 * Gives each action its cleanUp before emptying the list. The null check lets this run safely
	 * after cleanup.
	 */
	public void clearActions() {
		if(this.actions != null) {
			for(BaseAction action : actions) {
				action.cleanUp();
			}
			this.actions.clear();
		}
	}
	
	public void clearEvents() {
		if(this.events != null) {
			for(BaseAction event : events) {
				event.cleanUp();
			}
			this.events.clear();
		}
	}
	
	public void clearConnectors() {
		if(this.connectors != null) {
			for(BaseAction connector : connectors) {
				connector.cleanUp();
			}
			this.connectors.clear();
		}
	}

	/**
	 * Drops the hold action without a cleanUp call, and leaves holdChangeVisualAction in place.
	 */
	public void clearHoldAction() {
		this.holdAction = null;
	}

	public Color getBackgroundColor() {
		return this.backgroundColor;
	}

	public void setBackgroundColor(Color newColor) {
		this.backgroundColor = newColor;
	}
	
	public Color getBackgroundEndColor() {
		return this.backgroundEndColor;
	}

	public void setBackgroundEndColor(Color newColor) {
		this.backgroundEndColor = newColor;
	}

	public Color getTextColor() {
		return this.textColor;
	}

	public void setTextColor(Color newTextColor) {
		this.textColor = newTextColor;
	}
	
	public void setBackgroundTransparency(boolean isTransparent) {
		this.isBackgroundTransparent = isTransparent;
	}

	public boolean isBackgroundTransparent() {
		return this.isBackgroundTransparent;
	}

	public void setIsIconStretched(boolean isStretched) {
		this.isIconStretched = isStretched;
	}

	public boolean isIconStretched() {
		return this.isIconStretched;
	}

	/**
	 * Out-of-range indexes are ignored: with 3 actions, index 3 or -1 does nothing. The removed
	 * action gets no cleanUp call.
	 */
	public void removeAction(int selectedIndex) {
		if((selectedIndex > -1) &&
				(selectedIndex < this.actions.size())) {
			this.actions.remove(selectedIndex);
		}
	}

	public void removeConnector(int selectedIndex) {
		if((selectedIndex > -1) &&
				(selectedIndex < this.connectors.size())) {
			this.connectors.remove(selectedIndex);
		}
	}

	public void removeEvent(int selectedIndex) {
		if((selectedIndex > -1) &&
				(selectedIndex < this.events.size())) {
			this.events.remove(selectedIndex);
		}
	}

	public void setTextPosition(int position) {
		this.textPosition = position;
	}
	
	public int getTextPosition() {
		return this.textPosition;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isInitialBooleanState() {
		return initialBooleanState;
	}

	public void setInitialBooleanState(boolean initialBooleanState) {
		this.initialBooleanState = initialBooleanState;
	}

	public String getInitialStringState() {
		return initialStringState;
	}

	public void setInitialStringState(String initialStringState) {
		this.initialStringState = initialStringState;
	}

	public int getInitialCounterState() {
		return initialCounterState;
	}

	public void setInitialCounterState(int initialCounterState) {
		this.initialCounterState = initialCounterState;
	}

	public int getSpanColumns() {
		return spanColumns;
	}

	public void setSpanColumns(int spanColumns) {
		this.spanColumns = spanColumns;
	}

	public int getSpanRows() {
		return spanRows;
	}

	public void setSpanRows(int spanRows) {
		this.spanRows = spanRows;
	}
	
	
	
	public int getGraphicsUpgradeId() {
		return graphicsUpgradeId;
	}

	public void setGraphicsUpgradeId(int graphicsUpgradeId) {
		this.graphicsUpgradeId = graphicsUpgradeId;
	}

	
	
	public String getGraphicsUpgradeData() {
		return graphicsUpgradeData;
	}

	public void setGraphicsUpgradeData(String graphicsUpradeJsonData) {
		this.graphicsUpgradeData = graphicsUpradeJsonData;
	}

	/**
	 * Builds an independent copy. Every action, event, connector and hold action is re-created
	 * from its own JSON, so no BaseAction instance is shared. Image file names are shared, not
	 * duplicated, which is why deletion goes through safeRemoveImages. isSelected,
	 * needAnimationLayer and needsFullReload are not copied.
	 */
	public TouchObject copy(boolean createNewId)
	{
		TouchObject resultObject = new TouchObject();

		// With createNewId the copy keeps the unique id the constructor made for it.
		if(!createNewId) {
			resultObject.setId(this.id);
		}
		
		resultObject.setControlType(this.controlType);
		resultObject.setBackgroundColor(this.backgroundColor);
		resultObject.setBackgroundTransparency(this.isBackgroundTransparent);
		resultObject.setBackgroundDirection(this.backgroundDirection);
		// setImage re-checks that the file exists, so a copy taken after its icon file was deleted
		// gets an empty image name.
		resultObject.setImage(this.imageName);
		resultObject.setSliderControlImage(this.sliderControlImage);
		resultObject.setIsIconStretched(this.isIconStretched);
		resultObject.setTextColor(this.textColor);
		resultObject.setTitle(this.title);

		ArrayList<BaseAction> copiedActions = new ArrayList<>();
		for (BaseAction baseAction : this.actions) {
			copiedActions.add(ActionFactory.getActionFromJsonString(baseAction.toJsonString()));
		}
		resultObject.setActions(copiedActions);
		
		ArrayList<BaseAction> copiedEvents = new ArrayList<>();
		for (BaseAction baseAction : this.events) {
			copiedEvents.add(ActionFactory.getActionFromJsonString(baseAction.toJsonString()));
		}
		resultObject.setEvents(copiedEvents);
		
		ArrayList<BaseAction> copiedConnectors = new ArrayList<>();
		for (BaseAction connector : this.connectors) {
			copiedConnectors.add(ActionFactory.getActionFromJsonString(connector.toJsonString()));
		}
		resultObject.setConnectors(copiedConnectors);

		if(this.holdAction != null){
			resultObject.setHoldAction(ActionFactory.getActionFromJsonString(this.holdAction.toJsonString()));
		}
		if(this.holdChangeVisualAction != null){
			resultObject.setHoldChangeVisualAction(ActionFactory.getActionFromJsonString(this.holdChangeVisualAction.toJsonString()));
		}
		
		resultObject.setTextPosition(this.textPosition);
		resultObject.setRoundedCorners(this.hasRoundedCorners);
		resultObject.setBackgroundEndColor(this.backgroundEndColor);
		resultObject.setInitialBooleanState(this.initialBooleanState);
		resultObject.setInitialCounterState(this.initialCounterState);
		resultObject.setInitialStringState(this.initialStringState);
		resultObject.setSpanColumns(this.spanColumns);
		resultObject.setSpanRows(this.spanRows);
		resultObject.setTextAlignment(this.textAlignment);
		resultObject.setTextSize(this.textSize);
		resultObject.setTextOffset(this.textOffset);
		resultObject.setTextHorizontalOffset(this.textHorizontalOffset);
		resultObject.setExtraLineSpace(this.extraLineSpace);
		resultObject.setUseTextShadow(this.useTextShadow);
		resultObject.setGraphicsUpgradeId(this.graphicsUpgradeId);
		resultObject.setGraphicsUpgradeData(this.graphicsUpgradeData);
		resultObject.setFontFamily(this.fontFamily);
		
		resultObject.setSliderTitlePosition(this.sliderTitlePosition);
		resultObject.setSliderIconPosition(this.sliderIconPosition);
		resultObject.setSliderValuePosition(this.sliderValuePosition);
		resultObject.setSliderDirection(this.sliderDirection);
		resultObject.setSliderValueAreaColor(this.sliderValueAreaColor);
		resultObject.setSliderContainerAreaColor(this.sliderContainerAreaColor);
		resultObject.setSliderControlMargin(this.sliderControlMargin);
		resultObject.setSliderControlTopMargin(this.sliderControlTopMargin);
		resultObject.setSliderControlRoundedCorners(this.hasSliderControlRoundedCorners);
		resultObject.setSliderControlShadow(this.hasSliderControlShadow);
		resultObject.setSliderControlColor(this.sliderControlColor);
		resultObject.setSliderControlType(this.sliderControlType);
		resultObject.setInlayValueArea(this.isInlayValueArea);
		resultObject.setUseFullControlArea(this.useFullAreaToSlide);
		
		return resultObject;
	}

	public boolean hasRoundedCorners() {
		return hasRoundedCorners;
	}

	public void setRoundedCorners(boolean hasRoundedCorners) {
		this.hasRoundedCorners = hasRoundedCorners;
	}

	/**
	 * Returns the control to its defaults and tells the device. safeRemoveImages has to run first,
	 * while the image names and actions are still set, because it needs them to find the files to
	 * delete. The lists are then cleared without cleanUp calls.
	 */
	public void resetToDefault(int x, int y, String pageTitle) {
		safeRemoveImages(null);
		
		this.actions.clear();
		this.events.clear();
		this.connectors.clear();
		this.holdAction = null;
		this.holdChangeVisualAction = null;
		this.title = "";
		this.backgroundColor = TouchObject.DEFAULT_BACKGROUND_COLOR;
		this.backgroundEndColor = TouchObject.DEFAULT_BACKGROUND_COLOR;
		this.backgroundDirection = BG_GRADIENT_VERTICAL;
		this.textColor = TouchObject.DEFAULT_FOREGROUND_COLOR;
		this.imageName = "";
		this.sliderControlImage = "";
		this.isBackgroundTransparent = true;
		this.isIconStretched = false;
		this.hasRoundedCorners = true;
		this.textPosition = TouchObject.TEXT_POSITION_MIDDLE;
		this.textAlignment = TouchObject.TEXT_ALIGN_CENTER;
		this.initialBooleanState = TouchObject.DEFAULT_BOOL_STATE;
		this.initialCounterState = TouchObject.DEFAULT_COUNTER_STATE;
		this.initialStringState = TouchObject.DEFAULT_STRING_STATE;
		this.spanColumns = 1;
		this.spanRows = 1;
		this.textSize = TouchObject.DEFAULT_TEXT_SIZE;
		this.textOffset = 4;
		this.textHorizontalOffset = 4;
		this.extraLineSpace = 5;
		this.useTextShadow = true;
		this.isIconStretched = false;
		this.graphicsUpgradeId = -1;
		this.graphicsUpgradeData = "";
		this.fontFamily = "Default";
		this.controlType = 1; //normal button

		//slider data default values
		this.sliderTitlePosition = 0; //hidden
		this.sliderIconPosition = 0; //hidden
		this.sliderValuePosition = 0; //hidden
		this.sliderDirection = 0; //vertical
		this.sliderValueAreaColor = ColorUtil.BACKGROUND_BUTTON_BLUE;
		this.sliderContainerAreaColor = ColorUtil.GREY282828;
		this.sliderControlMargin = 25;
		this.sliderControlTopMargin = 0;
		this.hasSliderControlRoundedCorners = false;
		this.hasSliderControlShadow = false;
		this.isInlayValueArea = true;
		this.useFullAreaToSlide = false;
		this.sliderControlColor = ColorUtil.BACKGROUND_BUTTON_PURPLE;
		this.sliderControlType = 0; //none
		
		// A fresh thread carries one "resetButton" package addressed by grid position and page
		// title; start() sends it in the background, so this method returns before delivery.
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);

		JSONObject changeObject = new JSONObject();
		changeObject.put("type", "resetButton");
		changeObject.put("btnX", x);
		changeObject.put("btnY", y);
		changeObject.put("pageTitle", pageTitle);
		updateThread.addPackage(changeObject);
		
		updateThread.start();
	}
	
	/**
	 * Deletes this control's icon, slider image and icon files used by visual change actions, but
	 * only those that PageManager.isImageInUse reports as unused, with the named page excluded
	 * from that check. null is treated as "". The two name fields are cleared only when their file
	 * existed; action file names are never changed here.
	 */
	public void safeRemoveImages(String exludePageName) {
		if(exludePageName == null) {
			exludePageName = "";
		}
		
		if(!this.imageName.trim().isEmpty()){
			if(!PageManager.get().isImageInUse(this.imageName, exludePageName)){
				File imageFile = new File(Api.getIconsDir() + File.separator + this.imageName);
				if(imageFile.exists()) {
					imageFile.delete();
					this.imageName = "";
				}
			}
		}
		
		if(!this.sliderControlImage.trim().isEmpty()) {
			if(!PageManager.get().isImageInUse(this.sliderControlImage, exludePageName)){
				File imageFile = new File(Api.getIconsDir() + File.separator + this.sliderControlImage);
				if(imageFile.exists()) {
					imageFile.delete();
					this.sliderControlImage = "";
				}
			}
		}
		
		
		// Only visual actions that change the icon and have a non-blank file name are considered;
		// actions in other classes are skipped.
		for(BaseAction action : actions) {
			if(action instanceof ChangeButtonVisualsAction) {
				ChangeButtonVisualsAction a = (ChangeButtonVisualsAction)action;
				if(a.isChangeIcon() 
						&& a.getFilename() != null 
						&& !a.getFilename().trim().isEmpty()){
					if(!PageManager.get().isImageInUse(a.getFilename(), exludePageName)){
						File imageFile = new File(Api.getIconsDir() + File.separator + a.getFilename());
						if(imageFile.exists()) {
							imageFile.delete();
						}
					}
				}
			}
		}
		
		for(BaseAction action : events) {
			if(action instanceof ChangeButtonVisualsAction) {
				ChangeButtonVisualsAction a = (ChangeButtonVisualsAction)action;
				if(a.isChangeIcon() 
						&& a.getFilename() != null 
						&& !a.getFilename().trim().isEmpty()){
					if(!PageManager.get().isImageInUse(a.getFilename(), exludePageName)){
						File imageFile = new File(Api.getIconsDir() + File.separator + a.getFilename());
						if(imageFile.exists()) {
							imageFile.delete();
						}
					}
				}
			}
		}
		
		
		// A non-null hold visual change must be a ChangeButtonVisualsAction, or this cast throws.
		ChangeButtonVisualsAction holdChangeAction =
				(ChangeButtonVisualsAction)this.holdChangeVisualAction;
		if(holdChangeAction != null) {
			if(holdChangeAction.isChangeIcon() 
					&& holdChangeAction.getFilename() != null 
					&& !holdChangeAction.getFilename().trim().isEmpty()){
				
				if(!PageManager.get().isImageInUse(holdChangeAction.getFilename(), exludePageName)){
					File imageFile = new File(Api.getIconsDir() + File.separator + holdChangeAction.getFilename());
					if(imageFile.exists()) {
						imageFile.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Reports whether any icon reference here matches the given name, ignoring case: the main
	 * icon, the slider image, visual actions in actions and events, and the hold visual change.
	 * Visual actions count whether or not they change the icon, and clipboard image actions are
	 * not checked. The argument must be non-null.
	 */
	public boolean usesImage(String imageName) {
		
		if(imageName.equalsIgnoreCase(this.imageName)) {
			return true;
		}
		
		if(imageName.equalsIgnoreCase(this.sliderControlImage)) {
			return true;
		}

		for(BaseAction action : actions) {
			if(action instanceof ChangeButtonVisualsAction) {
				String img = ((ChangeButtonVisualsAction)action).getFilename();
				if(img.equalsIgnoreCase(imageName)) {
					return true;
				}
			}
		}
		
		for(BaseAction action : events) {
			if(action instanceof ChangeButtonVisualsAction) {
				String img = ((ChangeButtonVisualsAction)action).getFilename();
				if(img.equalsIgnoreCase(imageName)) {
					return true;
				}
			}
		}
		
		if(this.holdChangeVisualAction instanceof ChangeButtonVisualsAction) {
			String img = ((ChangeButtonVisualsAction)this.holdChangeVisualAction).getFilename();
			if(img.equalsIgnoreCase(imageName)) {
				return true;
			}
		}
		
		
		return false;
	}

	/**
	 * Reports whether the control carries no content. Only title, icon, both background colors,
	 * the action list, graphics upgrade id, spans and control type count. An object whose only
	 * setting is an event, a connector or a text color still counts as empty.
	 */
	public boolean isEmpty() {
		if(this.title != null && !this.title.isEmpty()){
			return false;
		}

		if(this.imageName != null && !this.imageName.isEmpty()){
			return false;
		}

		// getRGB includes alpha, so a default color with a different alpha counts as a change.
		if(this.backgroundColor.getRGB() != TouchObject.DEFAULT_BACKGROUND_COLOR.getRGB()){
			return false;
		}

		if(this.backgroundEndColor.getRGB() != TouchObject.DEFAULT_BACKGROUND_COLOR.getRGB()){
			return false;
		}

		if(this.actions.size() >= 1) {
			return false;
		}
		
		if(this.graphicsUpgradeId != -1) {
			return false;
		}
		
		if(this.spanColumns != 1 || this.spanRows != 1) {
			return false;
		}

		if(this.controlType != 1) {
			return false;
		}

		return true;
	}

	/**
	 * Collects only the visual and layout fields (title, icon and actions stay here), which lets
	 * one style be applied to other controls through setButtonStyle.
	 */
	public ButtonStyle getButtonStyle(){
		ButtonStyle buttonStyle = new ButtonStyle();
		buttonStyle.setTextColor(this.textColor);
		buttonStyle.setTextPosition(this.textPosition);
		buttonStyle.setBackgroundColorStart(this.backgroundColor);
		buttonStyle.setBackgroundColorEnd(this.backgroundEndColor);
		buttonStyle.setBackgroundIsTransparent(this.isBackgroundTransparent);
		buttonStyle.setBackgroundRoundedCorners(this.hasRoundedCorners);
		buttonStyle.setBackgroundDirection(this.backgroundDirection);
		buttonStyle.setIsIconStretched(this.isIconStretched);
		buttonStyle.setColumnSpan(this.spanColumns);
		buttonStyle.setRowSpan(this.spanRows);
		buttonStyle.setTextAlignment(this.textAlignment);
		buttonStyle.setTextSize(this.textSize);
		buttonStyle.setTextOffset(this.textOffset);
		buttonStyle.setTextHorizontalOffset(this.textHorizontalOffset);
		buttonStyle.setTextExtraLineSpace(this.extraLineSpace);
		buttonStyle.setUseTextShadow(this.useTextShadow);
		buttonStyle.setGraphicsUpgradeId(this.graphicsUpgradeId);
		buttonStyle.setGraphicsUpgradeData(this.graphicsUpgradeData);
		buttonStyle.setFontFamily(this.fontFamily);
		buttonStyle.setSliderTitlePosition(this.sliderTitlePosition);
		buttonStyle.setSliderIconPosition(this.sliderIconPosition);
		buttonStyle.setSliderValuePosition(this.sliderValuePosition);
		buttonStyle.setSliderDirection(this.sliderDirection);
		buttonStyle.setSliderValueAreaColor(this.sliderValueAreaColor);
		buttonStyle.setSliderControlColor(this.sliderControlColor);
		buttonStyle.setSliderContainerAreaColor(this.sliderContainerAreaColor);
		buttonStyle.setSliderControlMargin(this.sliderControlMargin);
		buttonStyle.setSliderControlTopMargin(this.sliderControlTopMargin);
		buttonStyle.setSliderControlHasRoundedCorners(this.hasSliderControlRoundedCorners);
		buttonStyle.setSliderControlHasShadow(this.hasSliderControlShadow);
		buttonStyle.setSliderInlayValueArea(this.isInlayValueArea);
		buttonStyle.setSliderControlType(this.sliderControlType);
		return buttonStyle;
	}
	
	/**
	 * Overwrites every style field from the given style, including column and row span, so
	 * applying a style can also resize the control.
	 */
	public void setButtonStyle(ButtonStyle inStyle){
		this.textColor = inStyle.getTextColor();
		this.textPosition = inStyle.getTextPosition();
		this.backgroundColor = inStyle.getBackgroundColorStart();
		this.backgroundEndColor = inStyle.getBackgroundColorEnd();
		this.isBackgroundTransparent = inStyle.isBackgroundIsTransparent();
		this.backgroundDirection = inStyle.getBackgroundDirection();
		this.hasRoundedCorners = inStyle.isBackgroundRoundedCorners();
		this.isIconStretched = inStyle.isIconStretched();
		this.spanColumns = inStyle.getColumnSpan();
		this.spanRows = inStyle.getRowSpan();
		this.textAlignment = inStyle.getTextAlignment();
		this.textSize = inStyle.getTextSize();
		this.textOffset = inStyle.getTextOffset();
		this.textHorizontalOffset = inStyle.getTextHorizontalOffset();
		this.extraLineSpace = inStyle.getTextExtraLineSpace();
		this.useTextShadow = inStyle.useTextShadow();
		this.graphicsUpgradeId = inStyle.getGraphicsUpgradeId();
		this.graphicsUpgradeData = inStyle.getGraphicsUpgradeData();
		this.fontFamily = inStyle.getFontFamily();
		
		//slider assets
		this.sliderContainerAreaColor = inStyle.getSliderContainerAreaColor();
		this.sliderControlMargin = inStyle.getSliderControlMargin();
		this.sliderDirection = inStyle.getSliderDirection();
		this.sliderValueAreaColor = inStyle.getSliderValueAreaColor();
		this.sliderValuePosition = inStyle.getSliderValuePosition();
		this.sliderTitlePosition = inStyle.getSliderTitlePosition();
		this.sliderIconPosition = inStyle.getSliderIconPosition();
		this.sliderControlTopMargin = inStyle.getSliderControlTopMargin();
		this.hasSliderControlRoundedCorners = inStyle.hasSliderControlRoundedCorners();
		this.hasSliderControlShadow = inStyle.hasSliderControlShadow();
		this.isInlayValueArea = inStyle.isSliderInlayValueArea();
		this.sliderControlColor = inStyle.getSliderControlColor();
		this.sliderControlType = inStyle.getSliderControlType();
	}

	/**
	 * Copies the main icon, then the slider image, into newly named files and points the fields at
	 * them; the old files are left in place.
	 */
	public void recreateImage() {
		recreateImage(1);
		recreateImage(2);
	}
	
	/**
	 * imageNr 1 handles imageName and 2 handles sliderControlImage; any other value leaves the
	 * path empty. The extension is detected by substring on the full lowercased path, the same way
	 * as in fromJson.
	 */
	private void recreateImage(int imageNr) {
		
		String currentImagePath = "";
		switch (imageNr) {
		case 1: currentImagePath = Api.getIconsDir() + File.separator + this.imageName;
			break;
		case 2: currentImagePath = Api.getIconsDir() + File.separator + this.sliderControlImage;
			break;
		}
		
		// Non-GIF images are scaled to fit inside 128 by 128, keeping the aspect ratio
		// (Thumbnailator's default), and saved with an alpha channel; GIFs are copied byte for
		// byte.
		boolean resizeIcon = true;
		String extension = ".png";
		if(currentImagePath.toLowerCase().contains(".jpg")) {
			extension = ".jpg";
		}

		if(currentImagePath.toLowerCase().contains(".gif")) {
			extension = ".gif";
			resizeIcon = false; //gifs are copied without resizing
		}
		// The new name comes from the current time in milliseconds. If the write failed, the
		// setters below find no file and store "" instead.
		String filename = new Date().getTime() + extension;
		String destinationPath = Api.getIconsDir() + File.separator + filename;
		boolean success = true;
		try {
			// resize to a fixed size
			if(resizeIcon) {
				Thumbnails.of(currentImagePath)
				.size(128, 128)
				.imageType(BufferedImage.TYPE_INT_ARGB)
				.toFile(destinationPath);
			}else {
				Files.copy(new File(currentImagePath), new File(destinationPath));
			}
		} catch (IOException error) {
			success = false;
		}
		switch (imageNr) {
		case 1: setImage(filename);
			break;
		case 2: setSliderControlImage(filename);
			break;
		}
	}

	/**
	 * Delegates to each visual change action in actions, events and the hold slot; other action
	 * types and connectors have no images to recreate here.
	 */
	public void recreateActionImages() {
		for(BaseAction action : actions) {
			if(action instanceof ChangeButtonVisualsAction) {
				((ChangeButtonVisualsAction)action).recreateImages();
			}
		}
		for(BaseAction action : events) {
			if(action instanceof ChangeButtonVisualsAction) {
				((ChangeButtonVisualsAction)action).recreateImages();
			}
		}
		if(holdChangeVisualAction != null) {
			if(holdChangeVisualAction instanceof ChangeButtonVisualsAction) {
				((ChangeButtonVisualsAction)holdChangeVisualAction).recreateImages();
			}
		}
	}

	/**
	 * Compares this object, the new state, with currentObject, the previous state, and queues one
	 * package per changed group for the control at (x, y) on pageTitle. A null currentObject
	 * queues every group. Sliders (controlType 2) send grouped packages keyed with the same short
	 * keys as the JSON; buttons send one package per property. The thread is started even when
	 * nothing differs.
	 */
	public void handleDifference(int x, int y,TouchObject currentObject, String pageTitle)
	{
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		
		if(controlType == 2) {
			if(currentObject == null || currentObject.getSpanColumns() != this.getSpanColumns() 
					|| currentObject.getSpanRows() != this.getSpanRows()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonSpans");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnCols", this.getSpanColumns());
				changeObject.put("btnRows", this.getSpanRows());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			// Colors are compared by getRGB, so a change only in alpha also triggers a resend.
			if(currentObject == null 
					|| currentObject.isBackgroundTransparent() != this.isBackgroundTransparent()
					|| currentObject.getBackgroundColor().getRGB()!= this.getBackgroundColor().getRGB()
					|| currentObject.getBackgroundEndColor().getRGB() != this.getBackgroundEndColor().getRGB()
					|| currentObject.getBackgroundDirection() != this.getBackgroundDirection()
					|| currentObject.hasRoundedCorners() != this.hasRoundedCorners()
					) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderBackground");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("sIsTrans", this.isBackgroundTransparent());
				changeObject.put("sCS", this.getBackgroundColor().getRGB());
				changeObject.put("sCE", this.getBackgroundEndColor().getRGB());
				changeObject.put("sCD", this.getBackgroundDirection());
				changeObject.put("sHasC", this.hasRoundedCorners());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			// The slider bar package repeats the JSON key strings ("kSD", "kSCM" and so on)
			// literally, so the receiver can read it with the same keys as the full object.
			if(currentObject == null || currentObject.getSliderDirection() != this.getSliderDirection()
				|| currentObject.getSliderControlMargin() != this.getSliderControlMargin()
				|| currentObject.getSliderControlTopMargin() != this.getSliderControlTopMargin()
				|| currentObject.getSliderContainerAreaColor().getRGB() != this.getSliderContainerAreaColor().getRGB()
				|| currentObject.getSliderValueAreaColor().getRGB() != this.getSliderValueAreaColor().getRGB()
				|| currentObject.isInlayValueArea() != this.isInlayValueArea()
				|| currentObject.isUseFullControlArea() != this.isUseFullControlArea()
				|| currentObject.hasSliderControlRoundedCorners() != this.hasSliderControlRoundedCorners()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderBar");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("kSD", this.getSliderDirection());
				changeObject.put("kSCM", this.getSliderControlMargin());
				changeObject.put("kSCTM", this.getSliderControlTopMargin());
				changeObject.put("kSCAC", this.getSliderContainerAreaColor().getRGB());
				changeObject.put("kSVAC", this.getSliderValueAreaColor().getRGB());
				changeObject.put("kSCIIVA", this.isInlayValueArea());
				changeObject.put("kSCIUFATS", this.isUseFullControlArea());
				changeObject.put("kSCHRC", this.hasSliderControlRoundedCorners());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null
					|| currentObject.getSliderControlType() != this.getSliderControlType()
					|| currentObject.getSliderControlColor().getRGB() != this.getSliderControlColor().getRGB()
					|| currentObject.getSliderControlImageName() != this.getSliderControlImageName()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderControl");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("kSCTY", this.getSliderControlType());
				changeObject.put("kSCC", this.getSliderControlColor().getRGB());
				changeObject.put("kSCI", this.getSliderControlImageName());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			// Any change to title or text styling resends the whole text block, not only the field
			// that changed.
			if(currentObject == null || currentObject.getSliderTitlePosition() != this.getSliderTitlePosition()
					|| !currentObject.getTitle().equalsIgnoreCase(this.getTitle())
					|| !currentObject.getFontFamily().equalsIgnoreCase(this.getFontFamily())
					|| currentObject.getTextAlignment() != this.getTextAlignment()
					|| currentObject.getTextSize() != this.getTextSize()
					|| currentObject.getTextOffset() != this.getTextOffset()
					|| currentObject.getTextHorizontalOffset() != this.getTextHorizontalOffset()
					|| currentObject.getExtraLineSpace() != this.getExtraLineSpace()
					|| currentObject.useTextShadow() != this.useTextShadow()
					|| currentObject.getTextColor().getRGB() != this.getTextColor().getRGB()) {
				
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderText");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("pageTitle", pageTitle);
				changeObject.put("ITS", this.useTextShadow());
				changeObject.put("TS", this.getTextSize());
				changeObject.put("TC", this.getTextColor().getRGB());
				changeObject.put("FF", this.getFontFamily());
				changeObject.put("T", this.getTitle());
				changeObject.put("kSTP", this.getSliderTitlePosition());
				changeObject.put("TA", this.getTextAlignment());
				changeObject.put("TO", this.getTextOffset());
				changeObject.put("THO", this.getTextHorizontalOffset());
				changeObject.put("TELS", this.getExtraLineSpace());
				
				updateThread.addPackage(changeObject);
			}
			
			if(currentObject == null || currentObject.getSliderIconPosition() != this.getSliderIconPosition() || currentObject.getImageName() != this.getImageName()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateSliderIcon");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("pageTitle", pageTitle);
				changeObject.put("kSIP", this.getSliderIconPosition());
				// An empty or blank icon name is sent as a single space " ", not as an empty
				// string; the button icon package below does the same.
				if(this.getImageName() != null && !this.getImageName().trim().isEmpty()) {
					changeObject.put("I", this.getImageName());
				}else{
					changeObject.put("I", " ");
				}
				updateThread.addPackage(changeObject);
			}
			
			
		}else {
			if(currentObject == null || !currentObject.getTitle().equalsIgnoreCase(this.getTitle())) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTitle");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTitle", this.getTitle());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || !currentObject.getFontFamily().equalsIgnoreCase(this.getFontFamily())) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonFont");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnFont", this.getFontFamily());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}


			// This package also carries the transparency flag, but a change in transparency alone
			// is sent by the separate transparency package further down.
			if(currentObject == null || currentObject.getBackgroundColor().getRGB()!= this.getBackgroundColor().getRGB() ||
					currentObject.getBackgroundEndColor().getRGB() != this.getBackgroundEndColor().getRGB() ||
					currentObject.getBackgroundDirection() != this.getBackgroundDirection()
					) 
			{
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonBackground");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnBgStart", this.getBackgroundColor().getRGB());
				changeObject.put("btnBgEnd", this.getBackgroundEndColor().getRGB());
				changeObject.put("btnTransparency", this.isBackgroundTransparent());
				changeObject.put("btnBgDir", this.getBackgroundDirection());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || !currentObject.getImageName().equalsIgnoreCase(this.getImageName())) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonIcon");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				if(this.getImageName() != null && !this.getImageName().trim().isEmpty()) {
					changeObject.put("btnIcon", this.getImageName());
				}else {
					changeObject.put("btnIcon", " ");
				}
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.getTextPosition() != this.getTextPosition()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTextPosition");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextPosition", this.getTextPosition());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.isBackgroundTransparent() != this.isBackgroundTransparent()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTransparency");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTransparency", this.isBackgroundTransparent());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.isIconStretched() != this.isIconStretched()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonBgStretched");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnBgStretched", this.isIconStretched());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.hasRoundedCorners() != this.hasRoundedCorners()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonCorners");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnHasRoundedCorners", this.hasRoundedCorners());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.getTextColor().getRGB() != this.getTextColor().getRGB()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateTextColor");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextColor", this.getTextColor().getRGB());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			// Same span package as the slider branch, so span changes are sent in the same way for
			// both control types.
			if(currentObject == null 
					|| currentObject.getSpanColumns() != this.getSpanColumns() || 
					currentObject.getSpanRows() != this.getSpanRows()) 
			{
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonSpans");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnCols", this.getSpanColumns());
				changeObject.put("btnRows", this.getSpanRows());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.getTextAlignment() != this.getTextAlignment()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTextAlignment");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextAlignment", this.getTextAlignment());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.getTextSize() != this.getTextSize()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTextSize");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextSize", this.getTextSize());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.getTextOffset() != this.getTextOffset()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonTextOffset");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextOffset", this.getTextOffset());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.getTextHorizontalOffset() != this.getTextHorizontalOffset()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateButtonHorizontalTextOffset");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("btnTextHorizontalOffset", this.getTextHorizontalOffset());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			if(currentObject == null || currentObject.useTextShadow() != this.useTextShadow()) {
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateTextShadow");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("useTextShadow", this.useTextShadow());
				changeObject.put("pageTitle", pageTitle);
				updateThread.addPackage(changeObject);
			}
			
			
			// Id and data are compared together and sent together; the data comparison ignores
			// case.
			if(currentObject == null || currentObject.getGraphicsUpgradeId() != this.getGraphicsUpgradeId()
					|| !currentObject.getGraphicsUpgradeData().equalsIgnoreCase(this.getGraphicsUpgradeData())) 
			{
				JSONObject changeObject = new JSONObject();
				changeObject.put("type", "updateGU");
				changeObject.put("btnX", x);
				changeObject.put("btnY", y);
				changeObject.put("pageTitle", pageTitle);
				changeObject.put("guid", this.getGraphicsUpgradeId());
				changeObject.put("gudata", this.getGraphicsUpgradeData());
				updateThread.addPackage(changeObject);
			}
		}
		updateThread.start();
	}


	/**
	 * Writes every persisted field under the short keys. Actions, events and connectors go in as
	 * nested JSON objects; fromJson reads these through its object fallback, because the String
	 * cast fails for them. Serializing also raises needAnimationLayer when a plugin visuals action
	 * is present, so calling this changes state.
	 */
	public JSONObject toJson(boolean addBase64Image, boolean addAllIcons) {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put(KEY_PERF_BUTTON_ID,this.id);
		jsonObject.put(KEY_CONTROL_TYPE,this.controlType);	
		jsonObject.put(KEY_PERF_TITLE, this.title);
		jsonObject.put(KEY_PERF_IMAGE_NAME, this.imageName);
		jsonObject.put(KEY_PERF_BACKGROUND_COLOR, this.backgroundColor.getRGB());
		jsonObject.put(KEY_PERF_TEXT_COLOR, this.textColor.getRGB());
		
		JSONArray jsonArrayActions = new JSONArray();

		for(BaseAction action : this.actions){
			if(action instanceof PluginVisualsChangeAction) {
				this.needAnimationLayer = true;
			}
			jsonArrayActions.put(action.toJson());
		}
		
		jsonObject.put(KEY_PERF_ACTIONS, jsonArrayActions);
		
		
		JSONArray jsonArrayEvents = new JSONArray();
		for(BaseAction event : this.events) {
			if(event instanceof PluginVisualsChangeAction) {
				this.needAnimationLayer = true;
			}
			jsonArrayEvents.put(event.toJson());
		}
		jsonObject.put(KEY_PERF_EVENTS, jsonArrayEvents);
		
		
		JSONArray jsonArrayConnectors = new JSONArray();
		for(BaseAction connector : this.connectors) {
			jsonArrayConnectors.put(connector.toJson());
		}
		jsonObject.put(KEY_PERF_CONNECTORS, jsonArrayConnectors);
			

		if(this.holdAction != null){
			jsonObject.put(KEY_PERF_HOLD_ACTIONS, this.holdAction.toJson());
		}
		
		if(this.holdChangeVisualAction != null){
			jsonObject.put(KEY_PERF_HOLD_VISUAL_CHANGE, this.holdChangeVisualAction.toJson());
		}

		jsonObject.put(KEY_PERF_BACKGROUND_IS_TRANSPARENT, this.isBackgroundTransparent);
		jsonObject.put(KEY_PERF_IS_ICON_STRETCHED, this.isIconStretched);
		jsonObject.put(KEY_PERF_TEXT_POSITION, this.textPosition);
		jsonObject.put(KEY_PERF_TEXT_ALIGNMENT, this.textAlignment);
		jsonObject.put(KEY_PERF_TEXT_SIZE, this.textSize);
		jsonObject.put(KEY_PERF_TEXT_OFFSET, this.textOffset);
		jsonObject.put(KEY_PERF_TEXT_HORIZONTAL_OFFSET, this.textHorizontalOffset);
		jsonObject.put(KEY_PERF_TEXT_EXTRA_LINE_SPACE, this.extraLineSpace);

		jsonObject.put(KEY_PERF_BACKGROUND_IS_ROUNDED, this.hasRoundedCorners);
		jsonObject.put(KEY_PERF_BACKGROUND_ENDCOLOR, this.backgroundEndColor.getRGB());
		jsonObject.put(KEY_PERF_BACKGROUND_DIRECTION, this.backgroundDirection);
		jsonObject.put(KEY_PERF_USE_TEXT_SHADOW, this.useTextShadow);
		jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID, this.graphicsUpgradeId);
		jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA, this.graphicsUpgradeData);
		
		jsonObject.put(KEY_PERF_BUTTON_INITIAL_STATE_BOOL, this.initialBooleanState);
		jsonObject.put(KEY_PERF_BUTTON_INITIAL_STATE_STRING, this.initialStringState);
		jsonObject.put(KEY_PERF_BUTTON_INITIAL_STATE_COUNTER, this.initialCounterState);
		jsonObject.put(KEY_PERF_BUTTON_COLUMN_SPAN, this.spanColumns);
		jsonObject.put(KEY_PERF_BUTTON_ROWS_SPAN, this.spanRows);
		
		jsonObject.put(KEY_PERF_FONT_FAMILY, this.fontFamily);
		
		
		// Only actions, events and the hold visual change are scanned for icons; connectors and
		// the hold action are not.
		if(addAllIcons) {
			JSONArray icons = new JSONArray();
			for(BaseAction action : this.actions){
				processActionForIcons(action, icons);
			}
			for(BaseAction action : this.events){
				processActionForIcons(action, icons);
			}
			processActionForIcons(this.holdChangeVisualAction, icons);
			jsonObject.put(KEY_PERF_EXPORTED_ICONS, icons);
		}
		
		jsonObject.put(KEY_SLIDER_DIRECTION, this.sliderDirection);
		jsonObject.put(KEY_SLIDER_CONTROL_MARGIN, this.sliderControlMargin);
		jsonObject.put(KEY_SLIDER_CONTROL_TOP_MARGIN, this.sliderControlTopMargin);
		jsonObject.put(KEY_SLIDER_TITLE_POSITION, this.sliderTitlePosition);
		jsonObject.put(KEY_SLIDER_ICON_POSITION, this.sliderIconPosition);
		jsonObject.put(KEY_SLIDER_VALUE_POSITION, this.sliderValuePosition);
		
		jsonObject.put(KEY_SLIDER_VALULE_AREA_COLOR, this.sliderValueAreaColor.getRGB());
		jsonObject.put(KEY_SLIDER_CONTAINER_AREA_COLOR, this.sliderContainerAreaColor.getRGB());
		jsonObject.put(KEY_SLIDER_CONTROL_COLOR, this.sliderControlColor.getRGB());
		jsonObject.put(KEY_SLIDER_CONTROL_HAS_ROUNDED_CORNERS, this.hasSliderControlRoundedCorners);
		jsonObject.put(KEY_SLIDER_CONTROL_HAS_SHADOW, this.hasSliderControlShadow);
		jsonObject.put(KEY_SLIDER_CONTROL_IS_INLAY_VALUE_AREA, this.isInlayValueArea);
		jsonObject.put(KEY_SLIDER_CONTROL_IS_USE_FULL_AREA_TO_SLIDE, this.useFullAreaToSlide);
		jsonObject.put(KEY_SLIDER_CONTROL_TYPE, this.sliderControlType);
		jsonObject.put(KEY_SLIDER_CONTROL_IMAGE, this.sliderControlImage);
		
		return jsonObject;
	}
	
	/**
	 * Adds one {imageName, base64} entry for an icon-changing visual action, with empty base64
	 * when its file is missing, which fromJson then skips. A clipboard image action is added only
	 * when its file exists, and its name is the stored path, not a bare file name. The null check
	 * covers an unset hold visual change.
	 */
	private void processActionForIcons(BaseAction action, JSONArray icons) {
		if(action == null) {
			return;
		}
		if(action instanceof ChangeButtonVisualsAction) {
			ChangeButtonVisualsAction a = (ChangeButtonVisualsAction)action;
			if(a.isChangeIcon()) {
				JSONObject imgObj = new JSONObject();
				imgObj.put("imageName", a.getFilename());
				
				File imageFile = new File(Api.getIconsDir() + File.separator + a.getFilename());
				String image64 = "";
				if(imageFile.exists()) {
					image64 = FileUtil.fileToBase64String(imageFile);
				}
				imgObj.put("base64", image64);
				icons.put(imgObj);
			}
		}else if(action instanceof CopyImageToClipboardAction) {
			CopyImageToClipboardAction a = (CopyImageToClipboardAction)action;
			if(a.getImagePath() != null && !a.getImagePath().isEmpty()) {
				File imageFile = new File(a.getImagePath());
				if(imageFile.exists()) {
					JSONObject imgObj = new JSONObject();
					imgObj.put("imageName", "" + a.getImagePath());
					
					String image64 = "";
					image64 = FileUtil.fileToBase64String(imageFile);
					
					imgObj.put("base64", image64);
					icons.put(imgObj);
				}
			}
		}
	}
	
	/**
	 * Builds the payload for the device with the same short key strings as toJson, but without
	 * actions or events. Slider fields are added only for controlType 2. Connectors are reduced to
	 * their non-empty connector ids, and the "connectorIds" key is left out when none remain.
	 */
	public JSONObject toJsonForMobile() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("kNFR", this.needsFullReload);
		jsonObject.put("id", this.id);
		jsonObject.put("kCT", this.controlType);	
		jsonObject.put("T", this.title);
		jsonObject.put("I", this.imageName);
		jsonObject.put("BG", this.backgroundColor.getRGB());
		jsonObject.put("TC", this.textColor.getRGB());
		jsonObject.put("BiT", this.isBackgroundTransparent);
		jsonObject.put("IiS", this.isIconStretched);
		jsonObject.put("TP", this.textPosition);
		jsonObject.put("TA", this.textAlignment);
		jsonObject.put("TS", this.textSize);
		jsonObject.put("TO", this.textOffset);
		jsonObject.put("THO", this.textHorizontalOffset);
		jsonObject.put("TELS", this.extraLineSpace);
		jsonObject.put("BiR", this.hasRoundedCorners);
		jsonObject.put("BE", this.backgroundEndColor.getRGB());
		jsonObject.put("BD", this.backgroundDirection);
		jsonObject.put("ITS", this.useTextShadow);
		jsonObject.put("inB", this.initialBooleanState);
		jsonObject.put("inS", this.initialStringState);
		jsonObject.put("inC", this.initialCounterState);
		jsonObject.put("COLS", this.spanColumns);
		jsonObject.put("ROWS", this.spanRows);
		jsonObject.put("GUid", this.graphicsUpgradeId);
		jsonObject.put("GUdata", this.graphicsUpgradeData);
		jsonObject.put("FF", this.fontFamily);
		jsonObject.put(KEY_NEED_ANIMATION_LAYER, this.needAnimationLayer);
		
		if(controlType == 2) {
			//slider data
			jsonObject.put("kSD", this.sliderDirection);
			jsonObject.put("kSCM", this.sliderControlMargin);
			jsonObject.put("kSCTM", this.sliderControlTopMargin);
			jsonObject.put("kSTP", this.sliderTitlePosition);
			jsonObject.put("kSIP", this.sliderIconPosition);
			jsonObject.put("kSVP", this.sliderValuePosition);
			jsonObject.put("kSVAC", this.sliderValueAreaColor.getRGB());
			jsonObject.put("kSCAC", this.sliderContainerAreaColor.getRGB());
			jsonObject.put("kSCC", this.sliderControlColor.getRGB());
			jsonObject.put("kSCHRC", this.hasSliderControlRoundedCorners);
			jsonObject.put("kSCHS", this.hasSliderControlShadow);
			jsonObject.put("kSCIIVA", this.isInlayValueArea);
			jsonObject.put("kSCIUFATS", this.useFullAreaToSlide);
			jsonObject.put("kSCTY", this.sliderControlType);
			jsonObject.put("kSCI", this.sliderControlImage);
			
			JSONArray connectorIds = new JSONArray();
			for(BaseAction connector : this.connectors) {
				String id = connector.getConnectorId();
				if(id != null && !id.isEmpty()) {
					connectorIds.put(id);
				}
			}
			if(connectorIds.length() > 0) {
				jsonObject.put("connectorIds", connectorIds);
			}
		}

		return jsonObject;
	}

	public void setTextAlignment(int textAlign) {
		this.textAlignment = textAlign;
	}

	public int getTextAlignment() {
		return this.textAlignment;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public boolean useTextShadow() {
		return useTextShadow;
	}

	public void setUseTextShadow(boolean useTextShadow) {
		this.useTextShadow = useTextShadow;
	}

	/**
	 * Each pasted action is rebuilt from its JSON, so the pasted copies share no instance with the
	 * clipboard list; the events and connectors variants below work the same way.
	 */
	public void addActionsFromArray(ArrayList<BaseAction> clipboardActions) {
		for (BaseAction a : clipboardActions) {
			this.actions.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
		}
	}
	
	public void addEventsFromArray(ArrayList<BaseAction> clipboardEvents) {
		for (BaseAction a : clipboardEvents) {
			this.events.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
		}
	}
	
	public void addConnectorsFromArray(ArrayList<BaseAction> clipboardConnectors) {
		for (BaseAction a : clipboardConnectors) {
			this.connectors.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
		}
	}

	/**
	 * Used when a copy must not share an id with its source, the same effect as copy(true).
	 */
	public void recreateId() {
		this.id = Api.getUniqueId();
	}

	/**
	 * Exchanges the two spans: a control spanning 2 columns and 1 row becomes 1 column and 2 rows.
	 */
	public void swapColumnsAndRows() {
		int cols = this.spanColumns;
		this.spanColumns = this.spanRows;
		this.spanRows = cols;
	}

	/**
	 * A looser test than isEmpty. Only title, icon, graphics upgrade and transparency count, so an
	 * opaque background makes the control defined, while colors, actions and spans do not.
	 */
	public boolean isUndefined() {
		if(title != null && !title.isEmpty()) {
			return false;
		}
		if(imageName != null && !imageName.isEmpty()) {
			return false;
		}
		if(graphicsUpgradeId != -1) {
			return false;
		}
		if(!isBackgroundTransparent) {
			return false;
		}
		return true;
	}

	public void toggleSelected() {
		this.isSelected = !this.isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public int getControlType() {
		return controlType;
	}

	public void setControlType(int type) {
		this.controlType = type;
	}
	
	public void setSliderIconPosition(int val) {
		this.sliderIconPosition = val;
	}
	
	public int getSliderIconPosition() {
		return sliderIconPosition;
	}
	
	/**
	 * Maps the stored value to a selectable value-and-label pair for the UI. Unknown values fall
	 * back to the first entry: 7 yields (0, hidden). The other ListObject methods below follow the
	 * same pattern with their own default.
	 */
	public IntStringPair getSliderIconPositionListObject() {
		switch (this.sliderIconPosition) {
		case 0: return new IntStringPair(0, Messages.getString("General_hidden")); //$NON-NLS-1$
		case 1: return new IntStringPair(1, Messages.getString("General.begin")); //$NON-NLS-1$
		case 2: return new IntStringPair(2, Messages.getString("General.end")); //$NON-NLS-1$
		default: return new IntStringPair(0, Messages.getString("General_hidden")); //$NON-NLS-1$
		}
	}
	
	public int getSliderTitlePosition() {
		return sliderTitlePosition;
	}
	
	public void setSliderTitlePosition(int val) {
		this.sliderTitlePosition = val;
	}
	
	public IntStringPair getSliderTitlePositionListObject() {
		switch (this.sliderTitlePosition) {
		case 0: return new IntStringPair(0, Messages.getString("General_hidden")); //$NON-NLS-1$
		case 1: return new IntStringPair(1, Messages.getString("TextAlignment.top")); //$NON-NLS-1$
		case 2: return new IntStringPair(2, Messages.getString("TextAlignment.bottom")); //$NON-NLS-1$
		default: return new IntStringPair(0, Messages.getString("General_hidden")); //$NON-NLS-1$
		}
	}
	
	public int getSliderValuePosition() {
		return sliderValuePosition;
	}
	
	public void setSliderValuePosition(int val) {
		this.sliderValuePosition = val;
	}
	
	public IntStringPair getSliderValuePositionListObject() {
		switch (this.sliderValuePosition) {
		case 0: return new IntStringPair(0, Messages.getString("General_hidden")); //$NON-NLS-1$
		case 1: return new IntStringPair(1, Messages.getString("TextAlignment.top")); //$NON-NLS-1$
		case 2: return new IntStringPair(2, Messages.getString("TextAlignment.bottom")); //$NON-NLS-1$
		default: return new IntStringPair(0, Messages.getString("General_hidden")); //$NON-NLS-1$
		}
	}
	
	public int getSliderDirection() {
		return sliderDirection;
	}
	
	public void setSliderDirection(int val) {
		this.sliderDirection = val;
	}
	
	public IntStringPair getSliderDirectionListObject() {
		switch (this.sliderDirection) {
		case 0: return new IntStringPair(0, Messages.getString("General.vertical")); //$NON-NLS-1$
		case 1: return new IntStringPair(1, Messages.getString("General.horizontal")); //$NON-NLS-1$
		default: return new IntStringPair(0, Messages.getString("General.vertical")); //$NON-NLS-1$
		}
	}
	
	public void setSliderValueAreaColor(Color color) {
		this.sliderValueAreaColor = color;
	}
	
	public Color getSliderValueAreaColor() {
		return this.sliderValueAreaColor;
	}
	
	public void setSliderContainerAreaColor(Color color) {
		this.sliderContainerAreaColor = color;
	}
	
	public Color getSliderContainerAreaColor() {
		return this.sliderContainerAreaColor;
	}
	
	public void setSliderControlMargin(int value) {
		this.sliderControlMargin = value;
	}
	
	public int getSliderControlMargin() {
		return this.sliderControlMargin;
	}
	
	public void setSliderControlTopMargin(int value) {
		this.sliderControlTopMargin = value;
	}
	
	public int getSliderControlTopMargin() {
		return this.sliderControlTopMargin;
	}
	
	public void setSliderControlRoundedCorners(boolean isOn) {
		this.hasSliderControlRoundedCorners = isOn;
	}
	
	public boolean hasSliderControlRoundedCorners() {
		return this.hasSliderControlRoundedCorners;
	}
	
	public IntStringPair getBackgroundDirectionListObject() {
		switch (this.backgroundDirection) {
		case BG_GRADIENT_VERTICAL: return new IntStringPair(BG_GRADIENT_VERTICAL, Messages.getString("General.vertical")); //$NON-NLS-1$
		case BG_GRADIENT_HORIZONTAL: return new IntStringPair(BG_GRADIENT_HORIZONTAL, Messages.getString("General.horizontal")); //$NON-NLS-1$
		case BG_GRADIENT_DIAGONAL: return new IntStringPair(BG_GRADIENT_DIAGONAL, Messages.getString("General.diagonal")); //$NON-NLS-1$
		default: return new IntStringPair(BG_GRADIENT_VERTICAL, Messages.getString("General.vertical")); //$NON-NLS-1$
		}
	}
	
	public void setSliderControlShadow(boolean isOn) {
		this.hasSliderControlShadow = isOn;
	}
	
	public boolean hasSliderControlShadow() {
		return this.hasSliderControlShadow;
	}
	
	public void setInlayValueArea(boolean isOn) {
		this.isInlayValueArea = isOn;
	}
	
	public boolean isInlayValueArea() {
		return this.isInlayValueArea;
	}
	
	public void setUseFullControlArea(boolean isOn) {
		this.useFullAreaToSlide = isOn;
	}
	
	public boolean isUseFullControlArea() {
		return this.useFullAreaToSlide;
	}
	
	public void setSliderControlColor(Color color) {
		this.sliderControlColor = color;
	}
	
	public Color getSliderControlColor() {
		return this.sliderControlColor;
	}

	public void setSliderControlType(int value) {
		this.sliderControlType = value;
	}
	
	public int getSliderControlType() {
		return this.sliderControlType;
	}
	
	public IntStringPair getSliderControlTypeListObject() {
		switch (this.sliderControlType) {
		case 0: return new IntStringPair(0, Messages.getString("General.none")); //$NON-NLS-1$
		case 1: return new IntStringPair(1, Messages.getString("General.circle")); //$NON-NLS-1$
		case 2: return new IntStringPair(2, Messages.getString("General.rectangle")); //$NON-NLS-1$
		case 3: return new IntStringPair(3, Messages.getString("General.image")); //$NON-NLS-1$
		default: return new IntStringPair(0, Messages.getString("General.none")); //$NON-NLS-1$
		}
	}
	
	public IntStringPair getControlTextAlignmentListObject() {
		switch (this.textAlignment) {
		case TEXT_ALIGN_LEFT: return new IntStringPair(TEXT_ALIGN_LEFT, Messages.getString("TextAlignment.left")); //$NON-NLS-1$
		case TEXT_ALIGN_CENTER: return new IntStringPair(TEXT_ALIGN_CENTER, Messages.getString("TextAlignment.center")); //$NON-NLS-1$
		case TEXT_ALIGN_RIGHT: return new IntStringPair(TEXT_ALIGN_RIGHT, Messages.getString("TextAlignment.right")); //$NON-NLS-1$
		default: return new IntStringPair(TEXT_ALIGN_CENTER, Messages.getString("TextAlignment.center")); //$NON-NLS-1$
		}
	}

	public int getTextOffset() {
		return this.textOffset;
	}

	public void setTextOffset(int textOffset) {
		this.textOffset = textOffset;
	}

	public int getTextHorizontalOffset() {
		return this.textHorizontalOffset;
	}

	public void setTextHorizontalOffset(int textOffset) {
		this.textHorizontalOffset = textOffset;
	}

	public void setExtraLineSpace(int value){
		this.extraLineSpace = value;
	}

	/**
	 * Returns the int field widened to double; comparisons in handleDifference stay exact because
	 * every int converts to double without loss.
	 */
	public double getExtraLineSpace(){
		return extraLineSpace;
	}

	
	
	/**
	 * Only events are checked, and true means at least one is an auto updater, a source output to
	 * icon, or a file change event.
	 */
	public boolean hasAutomatedSystemsComponents() {
		//checks the events for auto updater, source output to icon and file change events
		for(BaseAction event : this.events) {
			if(event instanceof AutoUpdaterEvent ||
				event instanceof OnSourceOutputToIconEvent ||
				event instanceof OnFileChangesEvent) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Compares connector ids ignoring case and stops at the first match.
	 */
	public boolean hasConnectorWithId(String id) {
		for(BaseAction connector : this.connectors) {
			if(connector.getConnectorId().equalsIgnoreCase(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only read back for toJsonForMobile; it is not saved by toJson.
	 */
	public boolean isNeedsFullReload() {
		return needsFullReload;
	}

	public void setNeedsFullReload(boolean needsFullReload) {
		this.needsFullReload = needsFullReload;
	}

}
