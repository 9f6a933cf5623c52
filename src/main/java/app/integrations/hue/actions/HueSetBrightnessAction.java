/*
 * Sends an absolute brightness to the selected Hue target. The stored percentage, clamped to
 * 0..100, becomes either on=false for 0, or on=true with bri scaled to the bridge's 1..254 range.
 * The integer picker in getActionLayout reads and writes the same value through getBrightness and
 * setBrightness, so both paths clamp.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.frames.Messages;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Sets the brightness of a Hue light, room or zone in percent; 0 turns it off.
 */
public class HueSetBrightnessAction extends HueAction {

	private static final long serialVersionUID = 3482011760935522804L;

	public static final String TYPE = "HUE_LIGHT_SET_BRIGHTNESS_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	private static final String KEY_BRIGHTNESS = "kBrightness";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(5);
	}

	public HueSetBrightnessAction() {
		super(TYPE, "Philips Hue Set Brightness", "TouchObjectFrame.MenuItem_hue_set_brightness");
		addSourceData();
		// New actions start at full brightness.
		addData(KEY_BRIGHTNESS, 100);
	}

	@Override
	public void doAction() {
		int brightness = getBrightness();
		JSONObject state = new JSONObject();
		// Zero sends only on=false, with no bri field.
		if (brightness <= 0) {
			state.put("on", false);
		} else {
			// Example for the bri value below: 50 percent gives 50 * 254 / 100 = 127; 1 percent
			// gives 2.54, rounded to 3; 100 gives 254.
			state.put("on", true);
			// the bridge's brightness runs from 1 to 254
			state.put("bri", Math.max(1, Math.round(brightness * 254 / 100f)));
		}
		sendToSource(state);
	}

	/**
	 * @return the brightness in percent, 0 to 100
	 */
	public int getBrightness() {
		// Missing data reads as 100 percent, and stored values outside 0..100 are clamped.
		return Tools.minmax(0, getInt(KEY_BRIGHTNESS, 100), 100);
	}

	public void setBrightness(int brightness) {
		updateData(KEY_BRIGHTNESS, Tools.minmax(0, brightness, 100));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = createSourceLayout(Messages.getString("HueSetBrightnessAction.prefix"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueAction.label_to"), true);
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, getBrightness(), 0, 100, 1, newValue -> {
			setBrightness((Integer) newValue);
		});
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);
		return container;
	}
}
