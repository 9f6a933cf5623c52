/*
 * Resolves a button press from a JSON message with grid x/y into the touch object on a page, logs
 * it, and starts that object's action flow on a separate ExecuteFlowThread. The page is the
 * session's current page unless the constructor was given a page title.
 */
package app.core.connection;

import app.core.api.ExecuteFlowThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.utils.StateStore;

import org.json.JSONObject;

public class HandleButtonPressThread extends Thread {

    private JSONObject data;

    private String titleOfPageToUse;

    public HandleButtonPressThread(JSONObject btendataPressed) {
        this.data = btendataPressed;
    }

    public HandleButtonPressThread(JSONObject btnData, String titleOfPageToUse) {
        this.data = btnData;
        this.titleOfPageToUse = titleOfPageToUse;
    }

    @Override
    public void run() {

        int x = data.getInt("x");
        int y = data.getInt("y");

        GridLocation loc = new GridLocation(x, y);

        // A title from the two-argument constructor replaces the session's current page, so a
        // press can target a page other than the one being shown.
        String pageId = StateStore.getInstance().getSession().getCurrentPagePath();
        if (titleOfPageToUse != null) {
            pageId = titleOfPageToUse;
        }

        TouchObject buttonPressed = PageManager.get().getPage(pageId).getTouchObject(loc);

        Logger.get().log("Flow Triggered", "Button Pressed at " + loc.toString() + " on Page: " + pageId);

        // The flow runs on its own thread, so this thread ends right after starting it.
        ExecuteFlowThread thread = new ExecuteFlowThread(buttonPressed.getActions(), pageId, loc, buttonPressed.isInitialBooleanState());
        thread.start();
    }
}
