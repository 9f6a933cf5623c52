package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.frames.Messages;
import app.utils.Tools;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Changes the white colour temperature of a Hue light, room or zone by a percentage (-100 to 100) of the
 * full range; a positive change makes the light cooler (more Kelvin), a negative one warmer.
 */
public class HueChangeColorTemperatureAction extends HueAction {

	private static final long serialVersionUID = 3482011760935522806L;

	public static final String TYPE = "HUE_LIGHT_CHANGE_COLOR_TEMP_ACTION";

	private static final String KEY_CHANGE = "kChange";

	/** The bridge's temperature range in mired: 153 (6500 K) to 500 (2000 K). */
	private static final int MIRED_RANGE = 500 - 153;

	public HueChangeColorTemperatureAction() {
		super(TYPE, "Philips Hue Change Color Temperature", "TouchObjectFrame.MenuItem_hue_change_color_temp");
		addSourceData();
		addData(KEY_CHANGE, 10);
	}

	@Override
	public void doAction() {
		JSONObject state = new JSONObject();
		// more Kelvin is fewer mired
		state.put("ct_inc", -Math.round(getChangeValue() * MIRED_RANGE / 100f));
		sendToSource(state);
	}

	/**
	 * @return the change in percent, -100 to 100
	 */
	public int getChangeValue() {
		return Tools.minmax(-100, getInt(KEY_CHANGE, 0), 100);
	}

	public void setChangeValue(int changeValue) {
		updateData(KEY_CHANGE, Tools.minmax(-100, changeValue, 100));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = createSourceLayout(Messages.getString("HueChangeColorTemperatureAction.prefix"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueAction.label_by"), true);
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, getChangeValue(), -100, 100, 1, newValue -> {
			setChangeValue((Integer) newValue);
		});
		container.addLabel(InlineActionContainer.SECTION_END,
				Messages.getString("HueChangeColorTemperatureAction.suffix"), true);
		return container;
	}
}
