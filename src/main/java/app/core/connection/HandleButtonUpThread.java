/*
 * Handles the release of a held button. It locates the touch object at the JSON x/y cell on the
 * current or given page, runs its hold visual action in release mode, then tells its hold action
 * the button went up. The visuals step always runs before doButtonUp.
 */
package app.core.connection;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.objects.GridLocation;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.utils.StateStore;

import org.json.JSONObject;

public class HandleButtonUpThread extends Thread {

    private JSONObject data;

    private String titleOfPageToUse;

    public HandleButtonUpThread(JSONObject btendataPressed) {
        this.data = btendataPressed;
    }

    public HandleButtonUpThread(JSONObject btendataPressed, String titleOfPageToUse) {
        this.data = btendataPressed;
        this.titleOfPageToUse = titleOfPageToUse;
    }

    @Override
    public void run() {

        int x = data.getInt("x");
        int y = data.getInt("y");
        GridLocation loc = new GridLocation(x, y);

        // The one-argument constructor leaves the title null, which keeps the session's current
        // page.
        String pageId = StateStore.getInstance().getSession().getCurrentPagePath();

        if (titleOfPageToUse != null) {
            pageId = titleOfPageToUse;
        }

        TouchObject buttonPressed = PageManager.get().getPage(pageId).getTouchObject(loc);

        // The hold visual action is cast to ChangeButtonVisualsAction and given this cell and page
        // before doAction runs. A null action skips the visuals step.
        ChangeButtonVisualsAction visualsAction = (ChangeButtonVisualsAction) buttonPressed.getHoldChangeVisualAction();
        if (visualsAction != null) {
            visualsAction.setButtonIndex(new GridLocation(x, y));
            visualsAction.setPageName(pageId);
            visualsAction.doAction(false, true);
        }

        if (buttonPressed.getHoldAction() != null) {
            buttonPressed.getHoldAction().doButtonUp();
        }
    }
}
