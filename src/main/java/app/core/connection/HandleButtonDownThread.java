/*
 * Handles a button-down message on its own thread. It reads x and y and finds the button on the
 * current page, or on a page given to the constructor. It then applies the button's hold visuals
 * and starts its hold action.
 */
package app.core.connection;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.utils.StateStore;

import org.json.JSONObject;

public class HandleButtonDownThread extends Thread {

	private JSONObject data;
	private String titleOfPageToUse;
	
	public HandleButtonDownThread(JSONObject btnData) {
		data = btnData;
	}
	
	public HandleButtonDownThread(JSONObject btnData, String title) {
		data = btnData;
		titleOfPageToUse = title;
	}

	public void run() {	
		//--- Get On Hold Actions Thread ---
		int x = data.getInt("x");
		int y = data.getInt("y");
		// Both x and y are required, because getInt throws when either one is missing.
		GridLocation loc = new GridLocation(x, y);
		String pageId = StateStore.getInstance().getSession().getCurrentPagePath();
		if(titleOfPageToUse != null) {
			// A page given in the constructor overrides the session's current page.
			pageId = titleOfPageToUse;
		}
		TemplatePage currentPage = PageManager.get().getPage(pageId);
		TouchObject buttonPressed = currentPage.getTouchObject(loc);

		//--- Update the button visuals to represent ON HOLD ---
		ChangeButtonVisualsAction visualsAction = (ChangeButtonVisualsAction) buttonPressed.getHoldChangeVisualAction();
		// The hold visuals are applied before the hold action runs, so the button shows its held
		// look first.
		if(visualsAction != null) {
			visualsAction.setButtonIndex(new GridLocation(x, y));
			visualsAction.setPageName(pageId);
			visualsAction.doAction(true, false);
			
			Logger.get().log("Actions", "Sending image update... ");
		}
		
		//--- Perform On Hold Actions ---
		boolean hasDoneOnhold = false;
		if(buttonPressed.getHoldAction() != null) {
			buttonPressed.getHoldAction().doButtonDown();
			hasDoneOnhold = true;
		}

		if(hasDoneOnhold) {
			Logger.get().log("Actions", "Button State DOWN for index: " + loc.toString() + " on page " + pageId);
		}
	}
}
