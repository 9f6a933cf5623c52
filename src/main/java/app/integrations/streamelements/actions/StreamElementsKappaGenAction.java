/*
 * Configures and runs a StreamElements KappaGen command at one of four numbered sizes. The
 * constructor seeds the option key with 1, and the list in getActionLayout stores the picked size
 * number under that key. doAction hands that number to StreamElements.get().doKappaGenAction.
 * getDescription maps the same number to its label through getPairFromId, which also supplies the
 * list's initial selection.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsKappaGenAction extends BaseAction {
	
	public static String TYPE = "STREAM_ELEMENTS_KAPPA_GEN_ACTION";
	
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_OPTION = "kO";
	
	public StreamElementsKappaGenAction () {
		
		setInfo("kActionType", TYPE);
		setInfo("kName","StreamElements - KappaGen Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_kappagen"));
		setInfo("kCI", 13+5);
		setInfo("kColorIndex", 9+5);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		// Default 1 maps to the small option in getPairFromId.
		addData(KEY_OPTION, 1);
		
	}
	
	

	@Override
	public String getDescription(int actionObjectType) {
		
		int val = (int) getData(KEY_OPTION);
		
		// With option 3 stored, this yields "KappaGen " followed by the large option's message
		// text.
		return "KappaGen "+getPairFromId(val).getValue();
		
	}



	@Override
	public void doAction() {
		int option = (int) getData(KEY_OPTION);
		StreamElements.get().doKappaGenAction(option); 
	}

	

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		
		// Four options, ids 1 to 4, built from the same message keys that getPairFromId uses, so
		// the two must be edited together.
		ArrayList<IntStringPair> alertActions = new ArrayList<>();
		alertActions.add(new IntStringPair(Integer.valueOf(1), Messages.getString("StreamElementsKappaGenAction.option_small")));
		alertActions.add(new IntStringPair(Integer.valueOf(2), Messages.getString("StreamElementsKappaGenAction.option_medium")));
		alertActions.add(new IntStringPair(Integer.valueOf(3), Messages.getString("StreamElementsKappaGenAction.option_large")));
		alertActions.add(new IntStringPair(Integer.valueOf(4), Messages.getString("StreamElementsKappaGenAction.option_huge")));
		
		
		InlineActionContainer actionLayout = new InlineActionContainer(this);
		
		actionLayout.addLabel(1, Messages.getString("StreamElementsKappaGenAction.prefix"));
		
		actionLayout.addList(3, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), alertActions, newvalue -> {
				// Stores just the pair's integer key; doAction later passes that number on
				// unchanged.
				updateData(KEY_OPTION, ((IntStringPair)newvalue).getKey());
			
		});
		
		
		return actionLayout;
	}
	
	/**
	 * Any id other than 1, 2 or 3 reaches the default and becomes id 4 with the huge label, so an
	 * out-of-range stored value still produces a description.
	 */
	private IntStringPair getPairFromId(int id) {
		
		IntStringPair pair = null;
		switch (id) {
			case 1:
				pair = new IntStringPair(1, Messages.getString("StreamElementsKappaGenAction.option_small"));
				break;
			case 2:
				pair = new IntStringPair(2, Messages.getString("StreamElementsKappaGenAction.option_medium"));
				break;
			case 3:
				pair = new IntStringPair(3, Messages.getString("StreamElementsKappaGenAction.option_large"));
				break;
			default:
				pair = new IntStringPair(4, Messages.getString("StreamElementsKappaGenAction.option_huge"));
				break;
		}
		
		return pair;
	}

}
