/*
 * Checks the logic actions by running flows and reading back button states, pushes to the device
 * and the global list of marks. Some tests press a grid button and others call run directly.
 * Button states live in the StateStore for the main page and persist between tests, so each test
 * either sets the state first or reads it before acting. Marks accumulate across tests, so each
 * test records the current size and compares only what follows.
 */
package app.categories.logic;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.logic.actions.*;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.states.customstates.CustomStateManager;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logic in a flow: if / else on the button state, repeat, timer, stop, button states, flow templates. */
class LogicActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	/**
	 * Builds an action that sets the running button's state to on or off.
	 */
	static LogicSetButtonState setState(boolean on) {
		LogicSetButtonState action = new LogicSetButtonState();
		action.setValueIsSet(on);
		return action;
	}

	/**
	 * Builds a visuals action that changes only the title.
	 */
	static ChangeButtonVisualsAction title(String title) {
		ChangeButtonVisualsAction action = new ChangeButtonVisualsAction();
		action.setChangeTitle(true);
		action.setNewTitle(title);
		return action;
	}

	/**
	 * Reads the stored boolean state of the main-page button at x, y, false when none is stored.
	 */
	static boolean state(int x, int y) {
		return StateStore.getInstance().checkBoolState(MAIN, new GridLocation(x, y), false);
	}

	@Test
	void aToggleButtonSwitchesItsStateAndTitleOnEachPress() throws Exception {
		button(0, 1, ifOn(true), setState(false), title("Off"), new LogicElseAction(), setState(true), title("On"),
				new LogicEndIfAction());
		// The state starts off, so the else branch runs: state on, title On; the second press
		// takes the if branch back to off and Off.
		press(0, 1);
		awaitPush("\"btnTitle\":\"On\"");
		assertTrue(state(0, 1));
		// Clearing the pushes keeps the next wait from matching an older title push.
		pushes.clear();
		press(0, 1);
		awaitPush("\"btnTitle\":\"Off\"");
		assertEquals(false, state(0, 1));
	}

	@Test
	void repeatRunsItsBlockTheGivenTimesAndReevaluatesTheIfInside() throws Exception {
		int from = marks(0).size();
		BaseAction repeat = load(LogicRepeatAmountAction.TYPE, new JSONObject().put("KEY_AMOUNT_VALUE", 3));
		// toggle: on, off, on; the block inside the if runs on the 1st and the 3rd round
		run(setState(false), repeat, new LogicToggleStateButtonAction(), ifOn(true), mark(10), new LogicEndIfAction(), mark(11),
				new LogicRepeatAmountEndAction(), mark(12));
		// Round 1 toggles off to on and gives 10, 11; round 2 toggles to off and gives only 11;
		// round 3 gives 10, 11; then 12 follows the block.
		assertEquals(List.of("10", "11", "11", "10", "11", "12"), marks(from));
	}

	@Test
	void stopEndsTheFlowAndTheExperimentalTimerGoesOnLater() throws Exception {
		int from = marks(0).size();
		// With the state off, ifOn(false) is met, so the stop runs and mark 21 is never reached.
		run(mark(20), setState(false), ifOn(false), new LogicStopButtonExecution(), new LogicEndIfAction(), mark(21));
		TimerAction wait = new TimerAction();
		wait.updateData("KEY_TIMER_VALUE", 300);
		wait.updateData("kTS", TimerAction.TIMER_SYSTEM_EXPERIMENTAL);
		long start = System.currentTimeMillis();
		// With the experimental timer, run may return before the wait ends, so the rest of the
		// flow is awaited.
		run(mark(22), wait, mark(23));
		await("the rest of the flow after the timer", () -> marks(from).contains("23"));
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals(List.of("20", "22", "23"), marks(from));
	}

	@Test
	void aFlowWithTheExperimentalTimerReportsItsEndOnceAfterItsLastAction() throws Exception {
		int from = marks(0).size();
		TimerAction wait = new TimerAction();
		wait.updateData("KEY_TIMER_VALUE", 200);
		wait.updateData("kTS", TimerAction.TIMER_SYSTEM_EXPERIMENTAL);
		List<List<String>> ends = new CopyOnWriteArrayList<>();
		// The callback copies the marks at the moment the flow reports its end.
		new ExecuteFlowThread(new ArrayList<>(List.of(mark(24), wait, mark(25))), () -> ends.add(marks(from))).start();
		await("the end of the flow", () -> !ends.isEmpty() && marks(from).contains("25"));
		// Waiting 100 ms beyond the 200 ms timer gives a second end report time to show up.
		Thread.sleep(300);
		assertEquals(List.of(List.of("24", "25")), ends);
	}

	@Test
	void anIfOnACustomStateComparesItsTextIgnoringCase() throws Exception {
		CustomStateManager.getInstance().addAndSave("mode", "Mode", "Live");
		int from = marks(0).size();
		// "live" matches the stored "Live" when case is ignored and marks 30; "off" does not and
		// takes the else, marking 31.
		for (String value : new String[] { "live", "off" }) {
			LogicIfAction ifMode = new LogicIfAction();
			ifMode.setStateId("mode");
			ifMode.setStringValue(value);
			ifMode.setValueType(LogicIfAction.VALUE_TYPE_STRING);
			run(ifMode, mark(30), new LogicElseAction(), mark(31), new LogicEndIfAction());
		}
		assertEquals(List.of("30", "31"), marks(from));
	}

	@Test
	void otherButtonStateAndAFlowTemplateActOnTheirButtons() throws Exception {
		String id = button(3, 1, title("x")).getId();
		LogicSetOtherButtonState other = new LogicSetOtherButtonState();
		other.setButtonId(id);
		other.setValueIsSet(true);
		FlowTemplate template = new FlowTemplate();
		// Id 41 is the one the execute action names through kFI below.
		template.setId(41);
		template.setName("Toggle me");
		template.setFlow(new ArrayList<>(List.of(new LogicToggleStateButtonAction())));
		TemplateManager.get().addAndSave(template);
		// The toggle's direction depends on the current state, so only the change is checked.
		boolean before = state(0, 0);
		run(other, load(ExecuteFlowTemplateAction.TYPE, new JSONObject().put("kFI", 41)));
		assertTrue(state(3, 1));
		assertEquals(!before, state(0, 0), "the template toggles the state of the pressed button");
	}
}
