/*
 * Starts the program with three custom states and a device that has asked for the (main) page,
 * then rewrites that page's buttons in memory for each test. set replaces a button's events or
 * actions, triggers come from device presses or direct state updates, and results are read from
 * files the actions write or from "upkg=" pushes. Because all tests share one page and one
 * program, each test uses its own buttons and output file.
 */
package app.core.states;

import static app.core.states.StatesTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.core.api.actions.BaseAction;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.customstates.CustomStateManager;
import app.utils.StateStore;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Button events (HandleStateChangesService) and the visual state of buttons when a page is sent
 * (StateUtils), in the running program with a device on its (main) page.
 */
class HandleStateChangesServiceTest {

	/**
	 * The page the device is shown, taken from the session after the first page request.
	 */
	static TemplatePage page;

	@BeforeAll
	static void start() throws Exception {
		startProgram();
		CustomStateManager.getInstance().addAndSave("mood", "Mood", "calm");
		CustomStateManager.getInstance().addAndSave("level", "Level", "0");
		CustomStateManager.getInstance().addAndSave("shade", "Shade", "dark"); // its value, without a change event
		// The page has to be asked for first so that the session's current page path is set.
		askPage();
		page = PageManager.get().getPage(StateStore.getInstance().getSession().getCurrentPagePath());
	}

	static void askPage() throws Exception {
		device("PAGE", new JSONObject().put("pageId", "getCurrentPage"), true);
	}

	/** Gives the button these events (or actions) and nothing else. */
	static TouchObject set(int x, int y, boolean asActions, BaseAction... list) {
		TouchObject button = page.getTouchObject(x, y);
		List<BaseAction> target = asActions ? button.getActions() : button.getEvents();
		target.clear();
		target.addAll(List.of(list));
		return button;
	}

	/**
	 * Matches any "upkg=" push seen so far, not only newer ones, so each awaited text is chosen to
	 * be new for that test.
	 */
	static void awaitPush(String text) throws InterruptedException {
		waitFor("a push with " + text, () -> pushes.stream().anyMatch(p -> p.startsWith("upkg=") && p.contains(text)));
	}

	@Test
	void customStateEventRunsTheButtonsActionsAndAutoTextFollows() throws Exception {
		File out = newFile("event-out.txt");
		set(0, 0, true, action("SET_CUSTOM_STATE_ACTION", "kSI", "mood", "kSV", "happy"));
		set(1, 0, false, onCustomState("mood", 0, "happy"), action("WRITE_TO_FILE", "KEY_FP", out.getPath(), "KEY_TV", "mood is ${value:mood}"));
		set(2, 0, false, action("AUTO_UPDATE_EVENT", "kTxt", "Mood: ${value:mood}"));

		// Asking again sends the page, which makes the auto text show the current value "calm".
		askPage();
		awaitPush("Mood: calm");
		// Pressing 0,0 sets mood to happy, which fires the event on 1,0 and updates the auto text
		// on 2,0.
		device("BTN", new JSONObject().put("x", 0).put("y", 0), true);
		waitFor("the event's action", () -> read(out).equals("mood is happy"));
		awaitPush("Mood: happy");
	}

	@Test
	void eachEventRunsOnlyTheActionsUpToTheNextEventWhenItsComparisonHolds() throws Exception {
		File out = newFile("compare-out.txt");
		set(0, 1, false, onCustomState("level", 2, "5"), append(out, "H"), onCustomState("level", 3, "3"), append(out, "L"),
				onCustomState("level", 0, "abc"), append(out, "="));
		// Traced: 7 is above 5, giving H; 1 is below 3, giving L; ABC matches "abc", giving =; 4
		// meets none of the three; 9 gives H again.
		String[][] steps = { { "7", "H" }, { "1", "HL" }, { "ABC", "HL=" }, { "4", "HL=" }, { "9", "HL=H" } };
		for (String[] step : steps) {
			StateAwarenessManager.getInstance().updateState("level", step[0]);
			waitFor("level " + step[0], () -> read(out).equals(step[1]));
		}
		assertEquals("HL=H", read(out));
	}

	@Test
	void buttonStateAndSceneEventsRunTheirActions() throws Exception {
		File out = newFile("scene-out.txt");
		set(1, 1, true, action("LOGIC_TOGGLE_BUTTON_STATE_ACTION"));
		set(1, 1, false, action("ON_BUTTON_STATE_CHANGE", "KEY_STATE_TRUEFALSE", true), append(out, "T"),
				action("ON_BUTTON_STATE_CHANGE", "KEY_STATE_TRUEFALSE", false), append(out, "F"));
		set(2, 1, false, action("ON_SLOBS_SCENE_CHANGE", "KEY_SCENE_NAME", "Live", "KEY_IS_NOT_EQUAL", false), append(out, "S"),
				action("ON_XSPLIT_SCENE_CHANGE", "KEY_SCENE_NAME", "Live", "KEY_IS_NOT_EQUAL", true), append(out, "X"),
				action("ON_OBS_SOURCE_VISIBILITY", "KEY_SOURCE_NAME", "Cam", "KEY_VISIBILITY", true), append(out, "V"));

		// Two presses on the toggle turn the state on and then off, so T comes before F.
		device("BTN", new JSONObject().put("x", 1).put("y", 1), true);
		waitFor("button state on", () -> read(out).equals("T"));
		device("BTN", new JSONObject().put("x", 1).put("y", 1), true);
		waitFor("button state off", () -> read(out).equals("TF"));
		StateStore.getInstance().setStringState(StateStore.STATE_ID_ON_SLOBS_SCENE_CHANGED, "Live");
		waitFor("SLOBS scene", () -> read(out).equals("TFS"));
		// Live does not fire the XSplit event, which requires a scene not equal to Live; Intro
		// does.
		StateStore.getInstance().setStringState(StateStore.STATE_ID_ON_XSPLIT_SCENE_CHANGED, "Live");
		StateStore.getInstance().setStringState(StateStore.STATE_ID_ON_XSPLIT_SCENE_CHANGED, "Intro");
		waitFor("XSplit scene other than Live", () -> read(out).equals("TFSX"));
		// The state id is the OBS prefix plus the source name, set here to "visible".
		StateStore.getInstance().setStringState(StateStore.STATE_ID_OBS_PREFIX + "Cam", "visible");
		waitFor("OBS source visible", () -> read(out).equals("TFSXV"));
	}

	@Test
	void aPageSentAgainRedoesOnlyTheVisualChangesOfStatesThatHold() throws Exception {
		File out = newFile("visual-out.txt");
		set(3, 1, false, onCustomState("shade", 0, "dark"), append(out, "no"),
				action("CHANGE_BUTTON_VISUALS_ACTION", "KEY_IS_CHANGE_TITLE", true, "KEY_TITLE", "Shade ${value:shade}"));
		set(3, 0, false, onCustomState("shade", 0, "light"),
				action("CHANGE_BUTTON_VISUALS_ACTION", "KEY_IS_CHANGE_TITLE", true, "KEY_TITLE", "Wrong"));

		// Sending the page again redoes the title change because shade still holds "dark".
		askPage();
		awaitPush("Shade dark");
		// The append action under the same event is not run when the page is sent, so the file
		// stays empty.
		assertEquals("", read(out));
		assertFalse(pushes.stream().anyMatch(p -> p.contains("Wrong")), "a visual change whose state does not hold");
	}
}
