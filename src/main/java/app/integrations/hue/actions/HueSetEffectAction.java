/*
 * Sends the Hue effect field for the selected target. A stored state of "Colorloop", matched
 * without regard to case, sends effect colorloop together with on=true; any other value sends
 * effect none without an on field. Like the alert action, it borrows HueLightOnOffAction's
 * protected constructor for the target selection and edits its state with a two-item list.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.frames.Messages;

import java.util.ArrayList;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Starts ("Colorloop") or stops ("None") the colour loop effect of a Hue light, room or zone.
 */
public class HueSetEffectAction extends HueLightOnOffAction {

	private static final long serialVersionUID = 3482011760935522807L;

	public static final String TYPE = "HUE_LIGHT_EFFECT_ACTION";

	private static final String KEY_STATE = "kState";

	public static final String STATE_NONE = "None";
	public static final String STATE_COLORLOOP = "Colorloop";

	public HueSetEffectAction() {
		super(TYPE, "Philips Hue Set Effect", "TouchObjectFrame.MenuItem_hue_set_special_effects");
		// New actions start with the colour loop selected.
		addData(KEY_STATE, STATE_COLORLOOP);
	}

	@Override
	public void doAction() {
		JSONObject state = new JSONObject();
		if (STATE_COLORLOOP.equalsIgnoreCase(getState())) {
			// the effect only shows on a light that is on
			state.put("on", true);
			state.put("effect", "colorloop");
		} else {
			// Null or unknown states also land here; no on field is sent, so this request leaves
			// the power state alone.
			state.put("effect", "none");
		}
		sendToSource(state);
	}

	/**
	 * @return "None" or "Colorloop"
	 */
	public String getState() {
		return getString(KEY_STATE);
	}

	public void setState(String state) {
		// A null state is stored as None.
		updateData(KEY_STATE, state == null ? STATE_NONE : state);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = createSourceLayout(Messages.getString("HueSetEffectAction.prefix"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueAction.label_to"), true);

		ArrayList<String> options = new ArrayList<>();
		options.add(STATE_NONE);
		options.add(STATE_COLORLOOP);
		container.addList(InlineActionContainer.SECTION_END, String.class, getState(), options, newValue -> {
			if (newValue != null) {
				// A cleared list selection keeps the previous state.
				setState((String) newValue);
			}
		});
		return container;
	}
}
