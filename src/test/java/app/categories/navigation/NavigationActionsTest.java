package app.categories.navigation;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.utils.StateStore;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Go to a page and back to the previous one; the page is pushed to the device. */
class NavigationActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	static GoToPageAction goTo(String path) {
		GoToPageAction action = new GoToPageAction();
		action.setPage(path);
		return action;
	}

	static void pressAndAwaitPage(int x, String title) throws Exception {
		// cleared so an earlier page push is not taken for this one
		pushes.clear();
		press(x, 0);
		// "ufp=" is four characters; the rest is JSON whose page entry is itself JSON text, parsed
		// again for its title
		assertEquals(title, new JSONObject(new JSONObject(awaitPush("ufp=").substring(4))
				.getString("COMMUNICATION_RESULT_PAGE")).getString("KEY_TITLE"));
	}

	@Test
	void goToPageAndPreviousPageAcrossTwoLevelsWithThePro() throws Exception {
		String other = page("Other");
		String third = page("Third");
		button(0, 0, goTo(other));
		button(other, 0, 0, goTo(third));
		button(other, 1, 0, goTo(GoToPageAction.PREVIOUS_PAGE_SPECIAL));
		button(third, 1, 0, goTo(GoToPageAction.PREVIOUS_PAGE_SPECIAL));
		// the device shows the main page
		send("PAGE", new JSONObject().put("pageId", "getCurrentPage"));
		awaitPush("(main)");

		pressAndAwaitPage(0, "Other");
		assertEquals(other, StateStore.getInstance().getSession().getCurrentPagePath());
		// a second page besides the main one needs the Pro: refused
		pushes.clear();
		press(0, 0);
		// nothing arrives to wait for, so the refusal is checked after a fixed wait
		Thread.sleep(1500);
		assertFalse(pushes.stream().anyMatch(p -> p.startsWith("ufp=")), "" + pushes);
		// with the Pro the same press goes on to Third; back from Third leads to Other, and back
		// from Other to the main page
		devicePro(true);
		pressAndAwaitPage(0, "Third");
		pressAndAwaitPage(1, "Other");
		pressAndAwaitPage(1, "(main)");
	}
}
