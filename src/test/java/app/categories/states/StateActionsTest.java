/*
 * Checks the custom state actions, which change states as far as the device reports the Pro. Five
 * states are created once for the class and persist across tests, so later tests read values left
 * by earlier ones. Values are read back through StateAwarenessManager. The calculate action writes
 * into the result state, and its cases run in order, one of them depending on the result before
 * it.
 */
package app.categories.states;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.categories.states.actions.*;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The state actions; set, increment and calculate need the Pro the device reports. */
class StateActionsTest {

	/**
	 * Held so their JSON can name them as targets of the calculate, replace and download actions.
	 */
	static CustomState result, text, page;

	@BeforeAll
	static void setUp() throws Exception {
		start();
		CustomStateManager states = CustomStateManager.getInstance();
		states.addAndSave("count", "Count", "1");
		result = states.addAndSave("result", "Result", "");
		text = states.addAndSave("text", "Text", "a-b-c");
		page = states.addAndSave("page", "Page", "");
		states.addAndSave("dice", "Dice", "0");
	}

	static String value(String id) {
		// State values are stored as objects and read here as strings.
		return (String) StateAwarenessManager.getInstance().getStateById(id).get();
	}

	/**
	 * Builds an action that sets the state with the given id to a fixed value.
	 */
	static LogicSetCustomStateAction set(String id, String value) {
		LogicSetCustomStateAction action = new LogicSetCustomStateAction();
		action.setId(id);
		action.setValue(value);
		return action;
	}

	/**
	 * Builds an action that adds the given step to the count state.
	 */
	static LogicIncrementCustomState increment(String by) {
		LogicIncrementCustomState action = new LogicIncrementCustomState();
		action.setId("count");
		action.setValue(by);
		return action;
	}

	static LogicCalculateStatesAction calc(String a, int op, String b) {
		LogicCalculateStatesAction action = new LogicCalculateStatesAction();
		// The result state is always the target; a and b are the operands and op selects the
		// operation.
		action.updateData("kS1", result.getJson().toString());
		action.updateData("kS2", a);
		action.updateData("kC", op);
		action.updateData("kV", b);
		return action;
	}

	/**
	 * Builds an action that rolls the dice state between from and to; equal bounds give a fixed
	 * value.
	 */
	static LogicRandomizeCustomState roll(int from, int to) {
		LogicRandomizeCustomState action = new LogicRandomizeCustomState();
		action.setId("dice");
		action.setStart(from);
		action.setEnd(to);
		return action;
	}

	@Test
	void withTheProAPressSetsIncrementsCalculatesRandomizesReplacesAndDownloadsStates() throws Exception {
		String url = http();
		devicePro(true);
		LogicStateReplaceTextAction replace = new LogicStateReplaceTextAction();
		replace.updateData("kS", text.getJson().toString());
		replace.updateData("kR", "-(\\w)");
		replace.updateData("kV", "+$1");
		LogicUrlToStateAction download = new LogicUrlToStateAction();
		download.updateData("kS", page.getJson().toString());
		download.updateData("kU", url + "/v?c=${value:count}");
		// count is set to 5, then 7; calculate gives 7 * 3 = 21; the roll has one outcome, 4; the
		// replace turns a-b-c into a+b+c; the download puts c=7 in the URL.
		button(0, 0, set("count", "5"), increment("2"), calc("${value:count}", 3, "3"), roll(4, 4), replace, download);

		press(0, 0);

		// The download is the last action, so once it lands the earlier ones have run.
		await("downloaded state", () -> value("page").equals("ok /v"));
		awaitRequest("GET /v?c=7");
		assertEquals("7", value("count"));
		assertEquals("21", value("result"));
		assertEquals("4", value("dice"));
		assertEquals("a+b+c", value("text"));
	}

	@Test
	void withoutTheProSetIncrementAndCalculateLeaveTheStatesButRandomizeRuns() throws Exception {
		devicePro(false);
		String count = value("count");
		String result = value("result");
		// Without the Pro only the roll changes a state, to 6.
		run(set("count", "99"), increment("1"), calc("40", 1, "2"), roll(6, 6));
		assertEquals("6", value("dice"));
		assertEquals(count, value("count"));
		assertEquals(result, value("result"));
	}

	@Test
	void calculateAddsNumbersDecimalsAndTextsAndRefusesDivisionByZero() throws Exception {
		devicePro(true);
		// Each row is operand, operation, operand, expected result: 7 / 2 gives 3, 1.5 + 0.25
		// gives 1.75, ab + cd gives abcd, abcab - b gives aca; 9 / 0 leaves the previous aca, so
		// row order matters.
		String[][] cases = { { "7", "4", "2", "3" }, { "1.5", "1", "0.25", "1.75" }, { "12", "4", "4", "3" },
				{ "ab", "1", "cd", "abcd" }, { "abcab", "2", "b", "aca" }, { "9", "4", "0", "aca" }, { "0", "4", "5", "0" },
				{ "1.0", "4", "3", "0.3333333333333333333333333333333333" } };
		for (String[] c : cases) {
			run(calc(c[0], Integer.parseInt(c[1]), c[2]));
			assertEquals(c[3], value("result"), String.join(" ", c));
		}
	}
}
