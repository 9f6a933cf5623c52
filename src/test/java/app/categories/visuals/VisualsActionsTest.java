/*
 * Checks that pressing a button sends updates for its own title and background to the device, and
 * that a comment action in the same flow is kept but changes nothing. The test adds a state used
 * in the title, presses, takes the pushed list of changes and compares the title and background
 * entries field by field.
 */
package app.categories.visuals;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.states.customstates.CustomStateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A press changes the look of its own button on the device; a comment in the flow changes nothing. */
class VisualsActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	@Test
	void aPressSendsTheNewTitleAndColoursOfThePressedButton() throws Exception {
		CustomStateManager.getInstance().addAndSave("viewers", "Viewers", "3");
		CommentAction comment = new CommentAction();
		comment.setComment("turn the button red");
		ChangeButtonVisualsAction visuals = new ChangeButtonVisualsAction();
		visuals.setChangeTitle(true);
		visuals.setNewTitle("Live ${value:viewers}");
		visuals.setChangeBackgroundColors(true);
		visuals.setStartColor(0xff0000);
		visuals.setEndColor(0x800000);
		// The comment stays as the first action of the button it was added to.
		assertEquals("turn the button red", ((CommentAction) button(2, 1, comment, visuals).getActions().get(0)).getComment());

		press(2, 1);

		// The push starts with upkg=, five characters, followed by the JSON array of changes.
		JSONArray changes = new JSONArray(awaitPush("upkg=").substring(5));
		JSONObject title = changes.getJSONObject(0);
		JSONObject background = changes.getJSONObject(1);
		// The title state 3 replaces ${value:viewers}, giving Live 3.
		assertEquals("updateButtonTitle 2 1 Live 3 " + MAIN, title.getString("type") + " " + title.getInt("btnX") + " "
				+ title.getInt("btnY") + " " + title.getString("btnTitle") + " " + title.getString("pageTitle"));
		// 0xff0000 is 16711680 and 0x800000 is 8388608 in decimal.
		assertEquals("updateButtonBackground 2 1 16711680 8388608", background.getString("type") + " "
				+ background.getInt("btnX") + " " + background.getInt("btnY") + " " + background.getInt("btnBgStart")
				+ " " + background.getInt("btnBgEnd"));
	}
}
