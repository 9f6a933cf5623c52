/*
 * Applies a slider value from a JSON message on its own thread: it reads x, y and value, finds the
 * control at that position on the session's current page, and passes the value to every connector
 * of that control if it is a slider.
 */
package app.core.tpcontrols.slider;

import app.core.api.actions.BaseAction;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.tpcontrols.base.BaseControl;
import app.utils.StateStore;

import org.json.JSONObject;

public class HandleSliderValueChangedThread extends Thread {

	private JSONObject data;

	public HandleSliderValueChangedThread(JSONObject btnData) {
		this.data = btnData;
	}

	public void run() {

		int x = data.getInt("x");
		int y = data.getInt("y");
		int value = data.getInt("value");

		String pageId = StateStore.getInstance().getSession().getCurrentPagePath();

		TemplatePage page = PageManager.get().getPage(pageId);
		if (page != null) {
			TouchObject slider = page.getTouchObject(x, y);
			
			// A missing page or an empty position drops the value without any error.
			if (slider == null) return;
			
			// control type 2 is a slider
			if (slider.getControlType() == BaseControl.TYPE_SLIDER) {
				for (BaseAction connector: slider.getConnectors()) {
					connector.processConnectorValue(value);
				}
			}
		}
	}

}
