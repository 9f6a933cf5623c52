/*
 * Sends the device an updatePageGU package that applies a graphics upgrade and its settings to a
 * whole named page, taking the upgrade id and settings string from the data keys kUI and kUD. The
 * page name comes from setPageName. When it is empty, nothing is sent and an error is logged. The
 * editor layout shows fixed text whatever the data holds.
 */
package app.upgrades.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.frames.Messages;
import app.upgrades.stages.AddChangeGuPageSettingsStage;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ChangeGuPageSettingsAction extends BaseAction {
	public static String TYPE = "CHANGE_GU_PAGE_SETTINGS_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	private String pageName = "";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);
	}

	public ChangeGuPageSettingsAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change Page GU settings");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_Change_gu_page_settings"));
		setInfo("kCI", 13);
		setInfo("kESC", AddChangeGuPageSettingsStage.class);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", true);
		setInfo("kIsOnHoldReady", false);
		addData("kUI", "");
		addData("kUD", "");
	}

	@Override
	public void doAction() {
		int upgradeId = (int) getData("kUI");
		String upgradeData = (String) getData("kUD");
		// pageName starts out empty, so setPageName must be called before running, or the action
		// only logs an error.
		if(pageName.isEmpty() == false) {
			DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updatePageGU");
			// Unlike the button-level action, which sends a grid location, this sends -1 for both
			// button coordinates.
			changeObject.put("btnX", -1);
			changeObject.put("btnY", -1);
			changeObject.put("pageTitle", pageName);
			changeObject.put("guid", upgradeId);
			changeObject.put("gudata", upgradeData);
			updateThread.addPackage(changeObject);
			updateThread.start();
		} else {
			Logger.get().logError("Action Flow", "Could not execute Page Graphics Upgrade settings change action. No page specified.");
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin,  int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		// The labels sit at positions 1 and 3 and do not reflect the chosen upgrade or settings.
		container.addLabel(1, "Graphics Upgrade - ");
		container.addLabel(3, "change Page settings");
		return container;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
}
