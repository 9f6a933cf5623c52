/*
 * An action that, when run, only calls Obs.get() and ignores the result, so connecting rests on
 * that call's side effects. The constructor records the action's type, display names, indices and
 * false flags through setInfo, and IS_ALLOWED_IN lists the integer codes 0, 1, 4 and 5.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;

import java.util.HashSet;

public class ObsConnectAction extends BaseAction {

	private static final long serialVersionUID = 3672860477389382372L;
	public static final String TYPE = "OBS_CONNECT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ObsConnectAction() {
		setInfo("kActionType", TYPE); // @formatter:off
		setInfo("kName", "OBS Connect action");
		setInfo("kMN", Messages.getString("MainFrame.MenuItem_connect_with_obs"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kISC", false); // @formatter:on
	}

	@Override
	public void doAction() {
		Obs.get();
	}

	@Override
	public String getTypeString() {
		return "OBS";
	}

	@Override
	public String getUserDataString() {
		// Returns the same localized text the constructor stores as the menu name.
		return Messages.getString("MainFrame.MenuItem_connect_with_obs");
	}

}
