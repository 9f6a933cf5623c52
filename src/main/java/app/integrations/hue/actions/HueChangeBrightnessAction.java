/*
 * Builds a relative brightness step for the selected Hue target: the stored percentage is clamped
 * to -100..100, scaled to the bridge's 254-step range and sent as bri_inc through sendToSource.
 * getActionLayout edits the same value with an integer picker whose callback writes it back
 * through setChangeValue.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.frames.Messages;
import app.utils.Tools;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Changes the brightness of a Hue light, room or zone by a percentage (-100 to 100) of the full range.
 */
public class HueChangeBrightnessAction extends HueAction {

	private static final long serialVersionUID = 3482011760935522803L;

	public static final String TYPE = "HUE_LIGHT_CHANGE_BRIGHTNESS_ACTION";

	private static final String KEY_CHANGE = "kChange";

	public HueChangeBrightnessAction() {
		super(TYPE, "Philips Hue Change Brightness", "TouchObjectFrame.MenuItem_hue_change_brightness");
		addSourceData();
		// New actions start at +10 percent.
		addData(KEY_CHANGE, 10);
	}

	@Override
	public void doAction() {
		JSONObject state = new JSONObject();
		// the bridge's brightness runs from 1 to 254
		state.put("bri_inc", Math.round(getChangeValue() * 254 / 100f));
		sendToSource(state);
	}

	/**
	 * @return the change in percent, -100 to 100
	 */
	public int getChangeValue() {
		// Clamping on read as well as on write holds out-of-range stored data such as 150 at 100;
		// missing data reads as 0, which sends a zero step.
		return Tools.minmax(-100, getInt(KEY_CHANGE, 0), 100);
	}

	public void setChangeValue(int changeValue) {
		updateData(KEY_CHANGE, Tools.minmax(-100, changeValue, 100));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = createSourceLayout(Messages.getString("HueChangeBrightnessAction.prefix"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueAction.label_by"), true);
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, getChangeValue(), -100, 100, 1, newValue -> {
			setChangeValue((Integer) newValue);
		});
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);
		return container;
	}
}
