/*
 * Defines a StreamElements action that takes no settings and calls StreamElements.get().emptyCup()
 * when run. Unlike the other actions in this package, it adds no data and does not override
 * getDescription, and its layout holds only two fixed text labels.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsEmptyCupAction extends BaseAction {
	
	public static String TYPE = "STREAM_ELEMENTS_EMPTY_CUP_ACTION";
	
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	
	public StreamElementsEmptyCupAction () {
		
		setInfo("kActionType", TYPE);
		setInfo("kName","StreamElements - Empty Cup");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_empty_cup"));
		// 13+5 evaluates to 18 and 9+5 below to 14, the same values the other actions in this
		// package set.
		setInfo("kCI", 13+5);
		setInfo("kColorIndex", 9+5);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		
		
	}
	
	

	@Override
	public void doAction() {

		// Takes no argument, so nothing chosen in the layout changes what is called.
		StreamElements.get().emptyCup(); 
	}

	

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		
		InlineActionContainer actionLayout = new InlineActionContainer(this);
		
		actionLayout.addLabel(1, Messages.getString("StreamElements.generic_prefix"));
		
		actionLayout.addLabelDark(3, Messages.getString("StreamElementsEmptyCupAction.postfix"));
		
		
		
		return actionLayout;
	}

}
