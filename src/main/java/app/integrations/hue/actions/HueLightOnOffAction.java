/*
 * Sends an on/off state to the selected Hue target: the stored boolean goes out as the "on" field
 * and is edited through a two-item list whose text is mapped back to the boolean. The protected
 * constructor adds only the target selection, so subclasses reuse the selection layout without
 * getting the turn-on data.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.frames.Messages;

import java.util.ArrayList;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Turns a Hue light, room or zone on or off.
 */
public class HueLightOnOffAction extends HueAction {

	private static final long serialVersionUID = 3482011760935522801L;

	public static final String TYPE = "HUE_LIGHT_ON_OFF_ACTION";

	private static final String KEY_TURN_ON = "kTurnOn";

	private static final String ON = "On";
	private static final String OFF = "Off";

	public HueLightOnOffAction() {
		this(TYPE, "Philips Hue Turn Light On/Off", "TouchObjectFrame.MenuItem_turn_light_on_off");
		// Only the public constructor stores the turn-on flag, after the protected constructor has
		// added the source data.
		addData(KEY_TURN_ON, true);
	}

	/**
	 * For the actions that share the light selection of this action.
	 */
	protected HueLightOnOffAction(String type, String name, String menuNameKey) {
		super(type, name, menuNameKey);
		addSourceData();
	}

	@Override
	public void doAction() {
		JSONObject state = new JSONObject();
		state.put("on", isTurnLightOn());
		sendToSource(state);
	}

	public boolean isTurnLightOn() {
		// Missing data reads as true, so an action without the flag turns the light on.
		return getBoolean(KEY_TURN_ON, true);
	}

	public void setTurnLightOn(boolean turnLightOn) {
		updateData(KEY_TURN_ON, turnLightOn);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = createSourceLayout(Messages.getString("HueLightOnOffAction.prefix"));

		ArrayList<String> options = new ArrayList<>();
		options.add(ON);
		options.add(OFF);
		// The list preselects "On" or "Off" from the stored flag.
		container.addList(InlineActionContainer.SECTION_END, String.class, isTurnLightOn() ? ON : OFF, options,
				newValue -> {
					// A cleared selection leaves the stored flag as it is; any value other than
					// "On" stores false.
					if (newValue != null) {
						setTurnLightOn(ON.equals(newValue));
					}
				});
		return container;
	}
}
