/*
 * Converts a stored Kelvin value, kept within 2000..6500, into a mired value for the bridge and
 * sends it with on=true to the selected Hue target. getKelvin and setKelvin both clamp, and the
 * integer picker in getActionLayout edits the value in steps of 100 K.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.frames.Messages;
import app.utils.Tools;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Sets the white colour temperature of a Hue light, room or zone, in Kelvin (2000 to 6500), and turns it on.
 */
public class HueSetColorTemperatureAction extends HueAction {

	private static final long serialVersionUID = 3482011760935522805L;

	public static final String TYPE = "HUE_LIGHT_SET_COLOR_TEMP_ACTION";

	private static final String KEY_KELVIN = "kKelvin";

	public static final int MIN_KELVIN = 2000;
	public static final int MAX_KELVIN = 6500;

	public HueSetColorTemperatureAction() {
		super(TYPE, "Philips Hue Set Color Temperature", "TouchObjectFrame.MenuItem_hue_set_color_temp");
		addSourceData();
		// New actions start at 4000 K, the same value that missing data reads as.
		addData(KEY_KELVIN, 4000);
	}

	@Override
	public void doAction() {
		JSONObject state = new JSONObject();
		// The ct value below is 1,000,000 / Kelvin. For example, 4000 K gives 250, 6500 K gives
		// 153.8 rounded to 154, and 2000 K gives 500. The extra clamp holds the result within
		// 153..500.
		state.put("on", true);
		// the bridge takes the temperature in mired, 153 (6500 K) to 500 (2000 K)
		state.put("ct", Tools.minmax(153, Math.round(1000000f / getKelvin()), 500));
		sendToSource(state);
	}

	public int getKelvin() {
		return Tools.minmax(MIN_KELVIN, getInt(KEY_KELVIN, 4000), MAX_KELVIN);
	}

	public void setKelvin(int kelvin) {
		updateData(KEY_KELVIN, Tools.minmax(MIN_KELVIN, kelvin, MAX_KELVIN));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = createSourceLayout(Messages.getString("HueSetColorTemperatureAction.prefix"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueAction.label_to"), true);
		// The picker steps by 100 K between MIN_KELVIN and MAX_KELVIN.
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, getKelvin(), MIN_KELVIN, MAX_KELVIN, 100,
				newValue -> {
					setKelvin((Integer) newValue);
				});
		container.addLabel(InlineActionContainer.SECTION_END, "K", true);
		return container;
	}
}
