/*
 * Converts a stored ARGB colour into the Hue hue, saturation and brightness fields and sends them
 * with on=true to the selected target. The colour picker in getActionLayout writes the chosen ARGB
 * int back through setLightColor; white is the default.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.frames.Messages;

import java.awt.Color;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Sets the colour of a Hue light, room or zone (and turns it on).
 */
public class HueLightSetColorAction extends HueAction {

	private static final long serialVersionUID = 3482011760935522802L;

	public static final String TYPE = "HUE_LIGHT_COLOR_ACTION";

	private static final String KEY_COLOR = "kColor";

	public HueLightSetColorAction() {
		super(TYPE, "Philips Hue Set Light Color", "TouchObjectFrame.MenuItem_set_light_color");
		addSourceData();
		addData(KEY_COLOR, Color.WHITE.getRGB());
	}

	@Override
	public void doAction() {
		Color color = new Color(getLightColor());
		// RGBtoHSB gives each component in 0..1 and alpha plays no part. Example: pure red gives
		// (0, 1, 1), sent as hue 0, sat 254, bri 254; white gives (0, 0, 1), so sat 0 and bri 254.
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

		JSONObject state = new JSONObject();
		state.put("on", true);
		state.put("hue", Math.round(hsb[0] * 65535));
		state.put("sat", Math.round(hsb[1] * 254));
		// Brightness is kept at least 1: black gives 0 from RGBtoHSB, but bri 1 is sent and the
		// light is still turned on.
		state.put("bri", Math.max(1, Math.round(hsb[2] * 254)));
		sendToSource(state);
	}

	/**
	 * @return the colour as an ARGB int
	 */
	public int getLightColor() {
		// Missing data reads as white.
		return getInt(KEY_COLOR, Color.WHITE.getRGB());
	}

	public void setLightColor(int argb) {
		updateData(KEY_COLOR, argb);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = createSourceLayout(Messages.getString("HueLightSetColorAction.prefix"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueAction.label_to"), true);
		container.addColorPicker(InlineActionContainer.SECTION_END, getLightColor(), newValue -> {
			setLightColor((Integer) newValue);
		});
		return container;
	}
}
