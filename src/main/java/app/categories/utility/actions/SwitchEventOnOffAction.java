/*
 * Holds a chosen global event id and a switch mode as action data, and passes both to
 * GlobalEventManager.toggleEvent when run. The editor row offers the three modes as localized
 * strings and the manager's current events as a second list. getSwitchString and getSwitchByString
 * convert between mode numbers and their labels, so only the number is ever stored. Running
 * without a chosen event logs an error and does nothing.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.frames.Messages;
import app.mainscreen.views.globalevents.GlobalEventManager;
import app.mainscreen.views.globalevents.GlobalEventModel;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

/**
 * Switches a chosen global event off, on, or toggles it.
 */
public class SwitchEventOnOffAction extends BaseAction {

	public static String TYPE = "SWITCH_EVENT_ON_OFF_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		// Only membership in this set matters: a HashSet keeps no insertion order, so adding 5
		// before 4 has no effect.
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	// the values GlobalEventManager.toggleEvent understands
	private static final int SWITCH_OFF = 1;
	private static final int SWITCH_ON = 2;
	private static final int SWITCH_TOGGLE = 3;

	/**
	 * Keys under which addData stores the event id and the mode; every getData on them casts the
	 * value back to Integer.
	 */
	private static final String KEY_EVENT_ID = "kEI";
	private static final String KEY_SWITCH = "kSw";

	public SwitchEventOnOffAction() {
		// Set Info
		setInfo("kActionType", TYPE);
		setInfo("kName", "Switch Global Event On/Off");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_switch_event_on_off"));
		setInfo("kCI", 5);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Init Data
		addData(KEY_EVENT_ID, -1);
		addData(KEY_SWITCH, SWITCH_TOGGLE);
	}

	@Override
	public void doAction() {
		int eventId = (Integer) getData(KEY_EVENT_ID);
		// Any negative id, including the -1 default, stops here before the manager is called.
		if (eventId < 0) {
			Logger.get().logError("Actions", "No global event chosen to switch on or off");
			return;
		}
		// The mode reaches the manager as stored; values written by the editor list are always 1,
		// 2 or 3 because getSwitchByString returns nothing else.
		GlobalEventManager.get().toggleEvent(eventId, (Integer) getData(KEY_SWITCH));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<String> switchList = new ArrayList<>();
		switchList.add(getSwitchString(SWITCH_OFF));
		switchList.add(getSwitchString(SWITCH_ON));
		switchList.add(getSwitchString(SWITCH_TOGGLE));

		GlobalEventModel selectedEvent = null;
		int eventId = (Integer) getData(KEY_EVENT_ID);
		// Linear search for the stored id without a break, so with duplicate ids the last match
		// wins; if nothing matches (for example -1 or a deleted event), selectedEvent stays null
		// and the list opens with no selection.
		for (GlobalEventModel model : GlobalEventManager.get().getEvents()) {
			if (model.getId() == eventId) {
				selectedEvent = model;
			}
		}

		InlineActionContainer inlineLayout = new InlineActionContainer(this);
		inlineLayout.addList(1, String.class, getSwitchString((Integer) getData(KEY_SWITCH)), switchList,
				(newvalue) -> {
					// The chosen label is mapped back to its number; a label that matches neither
					// off nor on is stored as toggle.
					updateData(KEY_SWITCH, getSwitchByString((String) newvalue));
				}
		);
		inlineLayout.addLabel(2, Messages.getString("SwitchEventOnOffAction.prefix_event"));
		inlineLayout.addList(3, GlobalEventModel.class, selectedEvent, new ArrayList<>(GlobalEventManager.get().getEvents()),
				(newvalue) -> {
					// A null selection is ignored, so the previously stored event id is kept.
					if (newvalue != null) {
						updateData(KEY_EVENT_ID, ((GlobalEventModel) newvalue).getId());
					}
				}
		);
		return inlineLayout;
	}

	/**
	 * Any value other than 1 or 2 is shown as toggle; for example, a stored 7 displays the toggle
	 * label.
	 */
	private String getSwitchString(int value) {
		if (value == SWITCH_OFF) {
			return Messages.getString("SwitchEventOnOffAction.option_off");
		} else if (value == SWITCH_ON) {
			return Messages.getString("SwitchEventOnOffAction.option_on");
		} else {
			return Messages.getString("SwitchEventOnOffAction.option_toggle");
		}
	}

	private int getSwitchByString(String value) {
		if (Messages.getString("SwitchEventOnOffAction.option_off").equals(value)) {
			return SWITCH_OFF;
		} else if (Messages.getString("SwitchEventOnOffAction.option_on").equals(value)) {
			return SWITCH_ON;
		} else {
			return SWITCH_TOGGLE;
		}
	}

}
