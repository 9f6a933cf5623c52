/*
 * Sends the Hue alert field for the selected target: a stored state of "Active", matched without
 * regard to case, becomes lselect, and any other value becomes none. The class reuses
 * HueLightOnOffAction's protected constructor for the target selection, replaces doAction entirely
 * and edits its state through a two-item list.
 */
package app.integrations.hue.actions;

import app.core.api.InlineActionContainer;
import app.frames.Messages;

import java.util.ArrayList;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Starts ("Active": the light breathes for 15 seconds) or stops ("None") the alert of a Hue light, room or zone.
 */
public class HueSetAlertAction extends HueLightOnOffAction {

	private static final long serialVersionUID = 3482011760935522808L;

	public static final String TYPE = "HUE_LIGHT_ALERT_ACTION";

	private static final String KEY_STATE = "kState";

	public static final String STATE_NONE = "None";
	public static final String STATE_ACTIVE = "Active";

	public HueSetAlertAction() {
		super(TYPE, "Philips Hue Set Alert", "TouchObjectFrame.MenuItem_hue_set_alert");
		// New actions start as Active.
		addData(KEY_STATE, STATE_ACTIVE);
	}

	@Override
	public void doAction() {
		JSONObject state = new JSONObject();
		// Any state other than Active, including null or an unknown string, sends none.
		state.put("alert", STATE_ACTIVE.equalsIgnoreCase(getState()) ? "lselect" : "none");
		sendToSource(state);
	}

	/**
	 * @return "None" or "Active"
	 */
	public String getState() {
		return getString(KEY_STATE);
	}

	public void setState(String state) {
		// A null state is stored as None rather than null.
		updateData(KEY_STATE, state == null ? STATE_NONE : state);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = createSourceLayout(Messages.getString("HueSetAlertAction.prefix"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueAction.label_to"), true);

		ArrayList<String> options = new ArrayList<>();
		options.add(STATE_NONE);
		options.add(STATE_ACTIVE);
		container.addList(InlineActionContainer.SECTION_END, String.class, getState(), options, newValue -> {
			// A cleared list selection keeps the previous state.
			if (newValue != null) {
				setState((String) newValue);
			}
		});
		return container;
	}
}
