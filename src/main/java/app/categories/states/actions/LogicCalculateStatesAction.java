/*
 * Applies an arithmetic or text operation to two operands and writes the result into a chosen
 * custom state. The settings live in the action's data map: kS1 holds the target state as JSON,
 * kS2 and kV hold the operands, and kC holds the operator code 1 to 4. getActionLayout builds an
 * inline editor whose callbacks write those entries back. doAction reads them on each run and
 * tries integer math first, then decimal math, then plain text.
 */
package app.categories.states.actions;

import app.core.api.Api;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;
import app.utils.StateStore;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

public class LogicCalculateStatesAction extends BaseAction {

	public static String TYPE = "CALCULATE_STATES_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(5);
	}

	/**
	 * Seeds the four data entries next to the display info; kC starts at 1, so a new action adds
	 * until another operator is picked.
	 */
	public LogicCalculateStatesAction () {

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);

		setInfo("kActionType", TYPE);
		setInfo("kName", "Calculate and Store States");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_calculus_custom_state"));
		setInfo("kColorIndex", 1);
		setInfo("kCI", 17);

		setInfo("kIsOnHoldReady", false);

		addData("kS1", "");
		addData("kS2", "");
		addData("kC", 1);
		addData("kV", "");
	}

	@Override
	public void doAction() {

		// The run needs upgrade state 1 to be active; otherwise it logs and leaves the target
		// state untouched.
		if(!Api.deviceConnected.getUpgradeState(1).isActive()) {
			Logger.get().logError("Actions", "Could not run the State Calculus action, Pro Upgrade is required for custom state actions. If Pro upgrade active, press refresh on your mobile device.");
			return;
		}

		CustomState store = null;

		// The target state is parsed again from its stored JSON on every run; a parse failure logs
		// and stops the run before any operand is read.
		try { store = CustomState.fromJsonString((String) getData("kS1")); } catch(Exception e) { Logger.get().logError("Actions", "Could not run the State Calculus action, store state is undefined"); return; }
		String valueA = (String) getData("kS2");
		String valueB = (String) getData("kV");

		// A missing operand entry ends the run silently, with no log.
		if(valueA == null || valueB == null) return;

		// Both operands pass through StateStore formatting first, so the numeric checks below test
		// the formatted text, not the raw entry.
		valueA = StateStore.formatWithStateReplacement(valueA);
		valueB = StateStore.formatWithStateReplacement(valueB);

		// The integer path is taken only when both texts parse as int; a value with a decimal
		// point or outside int range fails here and falls to the BigDecimal path. Example: "7" and
		// "2" with kC 4 give 7 / 2 = 3, because int division truncates.
		boolean integers = false; int valueAInt = 0, valueBInt = 0;
		try {
			valueAInt = Integer.parseInt(valueA);
			valueBInt = Integer.parseInt(valueB);
			integers = true;
		} catch (Exception e) {
		}
		if(integers) {
			int ret = 0;
			switch ((Integer) getData("kC")) {
				case 1:
					ret = valueAInt + valueBInt;
					break;
				case 2:
					ret = valueAInt - valueBInt;
					break;
				case 3:
					ret = valueAInt * valueBInt;
					break;
				// Any code other than 1 to 3 divides, which matches getPairFromId showing unknown
				// codes as divide.
				default:
					if(valueBInt == 0) {
						Logger.get().logError("Actions", "Could not run the State Calculus action, cannot divide by zero");
						return;
					}
					ret = valueAInt / valueBInt;
					break;
			}
			StateAwarenessManager.getInstance().updateState(store.getId(), ret+"");
			return;
		}

		// Decimal path example: "7.5" divided by "2" gives 3.75, and "1" divided by "3" is rounded
		// to DECIMAL128 precision, 34 significant digits, rather than throwing for a result that
		// never terminates.
		boolean doubles = false; BigDecimal valueADouble = new BigDecimal(0.0), valueBDouble = new BigDecimal(0.0);
		try {
			valueADouble = new BigDecimal(valueA);
			valueBDouble = new BigDecimal(valueB);
			doubles = true;
		} catch (Exception e) {}
		if(doubles) {
			BigDecimal ret = new BigDecimal(0.0);
			switch ((Integer) getData("kC")) {
				case 1:
					ret = valueADouble.add(valueBDouble);
					break;
				case 2:
					ret = valueADouble.subtract(valueBDouble);
					break;
				case 3:
					ret = valueADouble.multiply(valueBDouble);
					break;
				default:
					// compareTo is used rather than equals, so a zero written with any scale, such
					// as "0.00", is still caught.
					if(valueBDouble.compareTo(BigDecimal.ZERO) == 0) {
						Logger.get().logError("Actions", "Could not run the State Calculus action, cannot divide by zero");
						return;
					}
					ret = valueADouble.divide(valueBDouble, MathContext.DECIMAL128);
					break;
			}
			// toPlainString keeps the stored text free of exponent notation.
			StateAwarenessManager.getInstance().updateState(store.getId(), ret.toPlainString()+"");
			return;
		}

		// Non-numeric operands: add concatenates, subtract removes the second text from the first
		switch ((Integer) getData("kC")) {
			// Codes 3 and 4 match no case here, so text operands with multiply or divide leave the
			// state unchanged and log nothing.
			case 1:
				StateAwarenessManager.getInstance().updateState(store.getId(), valueA+valueB);
				break;
			case 2:
				// replace removes every occurrence, so "abcab" minus "ab" stores "c".
				String newValueRemoved = valueA.replace(valueB, "");
				StateAwarenessManager.getInstance().updateState(store.getId(), newValueRemoved);
				break;
		}
	}

	/**
	 * Builds the inline editor from the current data; each control's callback writes its choice
	 * straight back with updateData, so doAction sees the edit on its next run. The operator list
	 * holds Pair entries whose keys are the codes doAction switches on.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
								int overrideRadiusLeftBottom) {

		ArrayList<Object> arithmetics = new ArrayList<>();

		arithmetics.add(new Pair<Integer, String>(1, Messages.getString("Calculus.add")));
		arithmetics.add(new Pair<Integer, String>(2, Messages.getString("Calculus.substract")));
		arithmetics.add(new Pair<Integer, String>(3, Messages.getString("Calculus.multiply")));
		arithmetics.add(new Pair<Integer, String>(4, Messages.getString("Calculus.divide")));

		CustomState store = null;
		// A missing or unparsable kS1 is swallowed here; store stays null and is passed on as the
		// list's current selection.
		try { store = CustomState.fromJsonString((String) getData("kS1")); } catch(Exception e) {}

		InlineActionContainer container = new InlineActionContainer(this);
		// The chosen state is saved as its JSON text, the same form doAction parses back.
		container.addList(1, CustomState.class, store, CustomStateManager.getInstance().getStates(), newvalue -> updateData("kS1", ((CustomState) newvalue).getJson().toString()));
		container.addLabel(2, " = ");
		container.addText(2, (String) getData("kS2"), newvalue -> updateData("kS2", (String) newvalue));
		container.addList(2, Pair.class, getPairFromId((Integer) getData("kC")), arithmetics, newvalue -> updateData("kC", ((Pair<Integer, String>) newvalue).getKey()));
		container.addText(3, (String) getData("kV"), newvalue -> updateData("kV", (String) newvalue));
		return container;
	}

	/**
	 * Maps an operator code to its list entry; any code other than 1 to 3 shows as divide, which
	 * is also what doAction runs for it.
	 */
	private Pair<Integer, String> getPairFromId(int id) {
		switch (id) {
			case 1: return new Pair<Integer, String>(1, Messages.getString("Calculus.add"));
			case 2: return new Pair<Integer, String>(2, Messages.getString("Calculus.substract"));
			case 3: return new Pair<Integer, String>(3, Messages.getString("Calculus.multiply"));
			default: return new Pair<Integer, String>(4, Messages.getString("Calculus.divide"));
		}
	}
}
