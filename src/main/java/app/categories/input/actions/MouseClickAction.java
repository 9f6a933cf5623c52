package app.categories.input.actions;

import app.categories.input.msg.MouseClickEventMessage;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * Clicks a mouse button in one of two ways: directly through AWT Robot, or by posting a
 * MouseClickEventMessage for a low-level handler.
 */
public class MouseClickAction extends BaseAction {

	private static final long serialVersionUID = 1160112748168860035L;

	public static final String TYPE = "KEY_MOUSE_CLICK_ACTION";
	private static final String PRETTY_TYPE = "Mouse Click";
	public static final int THEME_COLOR_INDEX = 4;
	
	public static final int METHOD_DEFAULT = 1;
	public static final int METHOD_LOW_LEVEL = 2;

	/**
	 * This sentinel is stored in mouseButton next to the InputEvent masks. setMouseButton and
	 * fromJsonString derive doDoubleClick from it, so toJson does not store doDoubleClick
	 * separately.
	 */
	public static final int DOUBLE_LEFT_CLICK = 99;

	private static final String KEY_MOUSE_BUTTON = "KEY_MOUSE_BUTTON";
	private static final String KEY_DURATION = "KEY_DURATION";
	private static final String KEY_LOCATION_X = "KEY_LOCATION_X";
	private static final String KEY_LOCATION_Y = "KEY_LOCATION_Y";
	private static final String KEY_USE_MOUSE = "kUM";
	private static final String KEY_METHOD = "kMM";

	private int clickDuration = 0; // default instant click
	private int mouseButton = InputEvent.BUTTON1_DOWN_MASK; // left click default
	private Point clickLocation = new Point(-1, -1); // default
	private boolean useMouseLocation = false;
	private boolean doDoubleClick = false;
	
	private int method = METHOD_DEFAULT;

	public MouseClickAction() {
	}

	@Override
	public void doAction() {
		// Any method value other than METHOD_LOW_LEVEL uses Robot, including unknown values loaded
		// from JSON.
		if (method == METHOD_LOW_LEVEL) {
			doMouseClickMethodLowLevel();
		} else {
			doMouseClickMethodRobot();
		}
	}

	private void doMouseClickMethodLowLevel() {
		// Event codes: left is 1, middle is 2, right is 3, and anything else is 0. The
		// double-click code 9 survives only when mouseButton matches none of the three masks, as
		// with DOUBLE_LEFT_CLICK.
		int mouseClickEvent = 0;

		if (doDoubleClick) {
			mouseClickEvent = 9;
		}

		if (mouseButton == InputEvent.BUTTON1_DOWN_MASK) {
			mouseClickEvent = 1;
		}

		if (mouseButton == InputEvent.BUTTON2_DOWN_MASK) {
			mouseClickEvent = 2;
		}

		if (mouseButton == InputEvent.BUTTON3_DOWN_MASK) {
			mouseClickEvent = 3;
		}

		// The click is carried out by whatever subscribes to this message. clickDuration is not
		// passed on.
		PubSub.get().post(new MouseClickEventMessage(clickLocation.x, clickLocation.y, mouseClickEvent, useMouseLocation));
	}

	private void doMouseClickMethodRobot() {
		// The pointer position is saved before any move so it can be restored after the click.
		Point oldLocation = MouseInfo.getPointerInfo().getLocation();

		// An IllegalArgumentException from Robot, for example a mask such as a raw 99, ends the
		// click silently without moving the pointer back.
		try {
			Robot robot = new Robot();

			// With useMouseLocation the click lands wherever the pointer already is, and the
			// pointer is neither moved nor restored.
			if (!useMouseLocation) {
				robot.mouseMove(clickLocation.x, clickLocation.y);
			}

			// A double click always uses the left button with fixed 50 ms presses and gap, and
			// clickDuration is ignored.
			if (doDoubleClick) {
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				waitForDuration(50);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

				waitForDuration(50);

				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				waitForDuration(50);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

			} else {
				robot.mousePress(mouseButton);
				waitForDuration(clickDuration);
				robot.mouseRelease(mouseButton);
			}

			if (!useMouseLocation) {
				robot.mouseMove(oldLocation.x, oldLocation.y);
			}

		} catch (AWTException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
		}
	}

	public void waitForDuration(int duration) {
		// A duration of zero or less means press and release happen back to back. An interrupt
		// only cuts the sleep short.
		if (duration > 0) {
			try {
				Thread.sleep(duration);
			} catch (InterruptedException e) {
				// ignore
			}
		}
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

		// KEY_MOUSE_BUTTON
		jsonObject.put(KEY_MOUSE_BUTTON, this.mouseButton);

		// KEY_DURATION
		jsonObject.put(KEY_DURATION, this.clickDuration);

		// KEY_LOCATION_X
		jsonObject.put(KEY_LOCATION_X, this.clickLocation.x);

		// KEY_LOCATION_Y
		jsonObject.put(KEY_LOCATION_Y, this.clickLocation.y);
		
		// KEY_USE_MOUSE
		jsonObject.put(KEY_USE_MOUSE, this.useMouseLocation);
		
		// KEY_METHOD
		jsonObject.put(KEY_METHOD, this.method);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);

		// Fields whose keys are absent keep their current values. doDoubleClick is only ever set
		// to true here.
		if (jsonObject.has(KEY_DURATION)) {
			clickDuration = jsonObject.getInt(KEY_DURATION);
		}

		if (jsonObject.has(KEY_MOUSE_BUTTON)) {
			mouseButton = jsonObject.getInt(KEY_MOUSE_BUTTON);

			if (mouseButton == DOUBLE_LEFT_CLICK) {
				doDoubleClick = true;
			}
		}
		
		if (jsonObject.has(KEY_METHOD)) {
			method = jsonObject.getInt(KEY_METHOD);
		}

		// The location is replaced only when both coordinates are present. Otherwise it keeps its
		// value, (-1, -1) by default.
		if (jsonObject.has(KEY_LOCATION_X) && jsonObject.has(KEY_LOCATION_Y)) {
			clickLocation = new Point(jsonObject.getInt(KEY_LOCATION_X), jsonObject.getInt(KEY_LOCATION_Y));
		}
		
		if (jsonObject.has(KEY_USE_MOUSE)) {
			useMouseLocation = jsonObject.getBoolean(KEY_USE_MOUSE);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + this.getTypeString() + "] " + this.getUserDataString();
	}

	@Override
	public String getTypeString() {
		if (mouseButton == InputEvent.BUTTON1_DOWN_MASK) {
			return Messages.getString("Option.Click_type_left");
		}

		if (mouseButton == InputEvent.BUTTON2_DOWN_MASK) {
			return Messages.getString("Option.Click_type_middle");
		}

		if (mouseButton == InputEvent.BUTTON3_DOWN_MASK) {
			return Messages.getString("Option.Click_type_right");
		}

		if (mouseButton == DOUBLE_LEFT_CLICK) {
			return Messages.getString("Option.Click_type_double_left");
		}

		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		String output = "";

		// Both parts start with a space, for example " at 100, 200 for 0 milliseconds".
		output += " at " + this.clickLocation.x + ", " + this.clickLocation.y;
		output += " for " + this.clickDuration + " milliseconds";

		return output;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public int getClickDuration() {
		return clickDuration;
	}

	public void setClickDuration(int pressDuration) {
		this.clickDuration = pressDuration;
	}

	public int getMouseButton() {
		return mouseButton;
	}

	public void setMouseButton(int mouseButton) {
		this.mouseButton = mouseButton;

		// Keeps doDoubleClick in step with the sentinel. setDoDoubleClick, by contrast, leaves
		// mouseButton alone.
		this.doDoubleClick = (mouseButton == DOUBLE_LEFT_CLICK);
	}

	public Point getClickLocation() {
		return clickLocation;
	}

	public void setClickLocation(Point clickLocation) {
		this.clickLocation = clickLocation;
	}

	public boolean isUseMouseLocation() {
		return useMouseLocation;
	}
	
	public void setUseMouseLocation(boolean useMouseLocation) {
		this.useMouseLocation = useMouseLocation;
	}
	
	public boolean isDoDoubleClick() {
		return doDoubleClick;
	}

	public void setDoDoubleClick(boolean doDoubleClick) {
		this.doDoubleClick = doDoubleClick;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}
	
	@Override
	public boolean isEditable() {
		return true;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0); // spacing

		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		String location = clickLocation.x + ", " + clickLocation.y;
		
		if (useMouseLocation) {
			location = Messages.getString("MouseClickAction.use_current_position_value");
		}
		
		Label mouseLocation = new Label(location);
		mouseLocation.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 0 0 0 0;"
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		
		line.getChildren().add(mouseLocation);

		// The duration labels are hidden for a double click because that path uses fixed timings.
		if (!doDoubleClick) {
			Label at = new Label("for");
			at.setStyle("-fx-background-color: " + color + ";"
					+ "-fx-pref-height: 36px;"
					+ "-fx-padding: 0 10 0 10;"
					+ "-fx-text-fill: #ffffff;");
			line.getChildren().add(at);

			Label mouseDuration = new Label(this.clickDuration + " milliseconds");
			mouseDuration.setStyle("-fx-background-color: " + colorSecond + ";"
					+ "-fx-background-radius: 0 0 0 0;"
					+ "-fx-pref-height: 36px;"
					+ "-fx-padding: 0 10 0 10;"
					+ "-fx-text-fill: #ffffff;");
			line.getChildren().add(mouseDuration);
			
			HBox.setMargin(at, new Insets(topMargin, 0, bottomMargin, 0));
			HBox.setMargin(mouseDuration, new Insets(topMargin, 0, bottomMargin, 0));
		}

		Label methodPrefix = new Label(Messages.getString("MouseClickAction.label_using_method"));
		methodPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(methodPrefix);

		Label methodName = new Label(getMethodName(method));
		methodName.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 0 " + 10 + " " + 10 + " 0;"
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(methodName);
		
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(mouseLocation, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(methodPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(methodName, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	/**
	 * Any id other than METHOD_LOW_LEVEL shows the default name, matching the fallback in
	 * doAction.
	 */
	private String getMethodName(int id) {
		if (id == METHOD_LOW_LEVEL) {
			return Messages.getString("Option.mouse_method_lowlevel");
		}
		
		return Messages.getString("Option.mouse_method_default");
	}
}
