/*
 * Defines an action that, when run, sends the device a package switching one button on a page to a
 * given graphics upgrade and settings. The upgrade id and its serialized settings live in the data
 * keys kUI and kUD, while the button location and page name come from the setters. getActionLayout
 * shows a one-line summary naming the option and upgrade, or a removal text when the id is below
 * 1.
 */
package app.upgrades.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.objects.GridLocation;
import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.stages.AddChangeGraphicsUpgradeSettingsStage;

import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.json.JSONObject;

public class ChangeGraphicsUpgradeSettingsAction extends BaseAction {
	public static String TYPE = "CHANGE_GU_SETTINGS_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	/**
	 * Defaults to GridLocation.EMPTY, and doAction sends its x and y as they are, so
	 * setButtonIndex must be called first to target a real button.
	 */
	private GridLocation buttonIndex = GridLocation.EMPTY;
	private String pageName = "";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);
	}

	public ChangeGraphicsUpgradeSettingsAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change Graphics Upgrade settings");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_Change_graphics_upgrade_settings"));
		setInfo("kCI", 13);
		setInfo("kESC", AddChangeGraphicsUpgradeSettingsStage.class);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", true);
		setInfo("kIsOnHoldReady", false);
		addData("kUI", "");
		addData("kUD", "");
	}

	@Override
	public void doAction() {
		// Builds an updateGU JSON object with the button location, page, upgrade id and settings
		// string, and hands it to a new DeviceUpdateWithPackageThread. Since the send runs on that
		// thread, the method returns at once, and each call starts a fresh thread.
		int upgradeId = (int) getData("kUI");
		String upgradeData = (String) getData("kUD");
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		JSONObject changeObject = new JSONObject();
		changeObject.put("type", "updateGU");
		changeObject.put("btnX", buttonIndex.x);
		changeObject.put("btnY", buttonIndex.y);
		changeObject.put("pageTitle", pageName);
		changeObject.put("guid", upgradeId);
		changeObject.put("gudata", upgradeData);
		updateThread.addPackage(changeObject);
		updateThread.start();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin,  int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		// The key is the upgrade title and the value is the option name, so the label reads "Set
		// Graphics Upgrade <option> from <upgrade>".
		Pair<String, String> names = getGraphicsUpgradeNames();
		if(this.isNotRemovingUpgrade()) {
			container.addLabel(1, "Set Graphics Upgrade");
			container.addLabelDark(2, names.getValue());
			container.addLabel(2, "from");
			container.addLabelDark(3, names.getKey());
		} else {
			container.addLabel(4, Messages.getString("ChangeGraphicsUpgradeSettingsAction.set_no_upgrade_description"));
		}
		return container;
	}

	/**
	 * Example: an id of 0 gives ("-", "-"). An id of 3 with kUD {"optionId":0} gives ("_", "_").
	 * An id of 3 with a positive optionId gives the model's title and its current option name, or
	 * "-" if there is no current option. A kUD that is not JSON makes the JSONObject constructor
	 * throw.
	 */
	private Pair<String, String> getGraphicsUpgradeNames() {
		int upgradeId = (int) getData("kUI");
		if(upgradeId < 1) {
			return new Pair<String, String>("-", "-");
		}
		String upgradeData = (String) getData("kUD");
		JSONObject data = new JSONObject(upgradeData);
		if(data != null) {
			int optionId = data.optInt("optionId", -1);
			if(optionId > 0) {
				BaseUpgradeModel model = UpgradeApi.getUpgradeModel(upgradeId);
				// The model is filled from the same kUD string before its title and current option
				// are read.
				model.loadData(upgradeData);
				String guName = model.getTitle();
				if(model.getCurrentOption() != null) {
					String optionName = model.getCurrentOption().getName();
					return new Pair<String, String>(guName, optionName);
				} else {
					return new Pair<String, String>(guName, "-");
				}
			}
		}
		return new Pair<String, String>("_", "_");
	}

	/**
	 * Uses the same threshold as getGraphicsUpgradeNames: an id below 1 means the upgrade is being
	 * removed.
	 */
	private boolean isNotRemovingUpgrade() {
		int upgradeId = (int) getData("kUI");
		if(upgradeId < 1) {
			return false;
		} else {
			return true;
		}
	}

	public GridLocation getButtonIndex() {
		return buttonIndex;
	}

	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
}
