/*
 * Checks the flow engine in two ways. The first test nests an if-file block inside an if / else
 * and records which marks run when the outer condition holds and when it does not. The second
 * walks every action list for a button, makes each listed action whose window class is not a
 * Stage, saves it to JSON and loads it back, and collects every class that comes back as a
 * different type.
 */
package app.core.api;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicSetButtonState;
import app.categories.run.StartApplicationAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.BaseAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The flow engine: blocks of if / if-file / else nested in each other; every listed action loads back from a saved page. */
class ExecuteFlowThreadTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	/**
	 * Builds an if-file action on the given file with file action 3; with a missing file its block
	 * is skipped.
	 */
	static IfFileAction ifExists(File file) {
		IfFileAction action = new IfFileAction();
		action.setFilePath(file.getPath());
		action.setFileAction(3);
		return action;
	}

	@Test
	void anIfFileBlockInsideAnIfElseKeepsTheOuterElse() throws Exception {
		LogicSetButtonState off = new LogicSetButtonState();
		off.setValueIsSet(false);
		File missing = new File(data, "missing.txt");
		int from = marks(0).size();
		// outer if not met: its else runs
		run(off, ifOn(true), ifExists(missing), mark(1), new EndIfFileAction(), new LogicElseAction(), mark(2),
				new LogicEndIfAction(), mark(3));
		// outer if met: what follows the inner block runs, the outer else does not
		run(off, ifOn(false), ifExists(missing), mark(4), new EndIfFileAction(), mark(5), new LogicElseAction(), mark(6),
				new LogicEndIfAction(), mark(7));
		// First flow: 2 and 3. Second flow: the inner block is skipped, 5 runs, the else is
		// skipped and 7 runs.
		assertEquals(List.of("2", "3", "5", "7"), marks(from));
	}

	@Test
	void everyActionListedForAButtonLoadsBackFromTheSavedPage() throws Exception {
		List<String> lost = new ArrayList<>();
		List<ActionInfo> listed = new ArrayList<>();
		// The loop assumes the list ids run in unbroken order from the first constant to the last.
		for (int list = ActionManager.ACTION_LIST_FOR_BUTTON_ON_PRESS; list <= ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS; list++) {
			listed.addAll(ActionManager.getFilteredCategoryActionsList(list, "").getActions());
		}
		for (ActionInfo info : listed) {
			Class<?> type = info.getActionWindowClass();
			if (type == null || Stage.class.isAssignableFrom(type)) {
				continue; // an edit window makes these
			}
			BaseAction action = (BaseAction) type.getConstructor().newInstance();
			// The run type comes from the list entry, so each listed variant of this class is
			// saved with its own type.
			if (action instanceof StartApplicationAction) {
				((StartApplicationAction) action).setRunType((Integer) info.getArgs()[0]);
			}
			// A round trip through JSON is what loading from a saved page does.
			BaseAction loaded = ActionFactory.getActionFromJsonString(action.toJsonString());
			// Mismatches are collected rather than failing at once, so one run names every lost
			// class.
			if (loaded.getClass() != type) {
				lost.add(type.getSimpleName() + " -> " + loaded.getClass().getSimpleName());
			}
		}
		assertEquals(List.of(), lost);
	}
}
