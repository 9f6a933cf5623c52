/*
 * Configures and runs a StreamElements volume change by a signed percentage. The constructor seeds
 * the value key with 0, and the integer picker in getActionLayout writes each new value back under
 * that key. doAction passes the stored integer to StreamElements.get().doChangeVolumeAction, and
 * getDescription shows the same number.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsChangeVolumeAction extends BaseAction {
	
	public static String TYPE = "STREAM_ELEMENTS_CHANGE_VOLUME_ACTION";
	
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_VALUE = "kV";
	
	public StreamElementsChangeVolumeAction () {
		
		setInfo("kActionType", TYPE);
		setInfo("kName","StreamElements - Change Volume Action");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_change_volume"));
		setInfo("kCI", 13+5);
		setInfo("kColorIndex", 9+5);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		addData(KEY_VALUE,0);
		
	}
	
	

	@Override
	public String getDescription(int actionObjectType) {
		
		int val = (int) getData(KEY_VALUE);
		
		// A stored value of -5 yields a description ending in "with -5%".
		return "Change OBS.Live Volume with "+val+"%";
		
	}



	@Override
	public void doAction() {
		int val = (int) getData(KEY_VALUE);
		StreamElements.get().doChangeVolumeAction(val); 
	}

	

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		
		InlineActionContainer actionLayout = new InlineActionContainer(this);
		
		actionLayout.addLabel(1, Messages.getString("StreamElementsChangeVolume.prefix"));
		
		// The picker limits values to -30 through 30 in steps of 1 and starts from the stored
		// value.
		actionLayout.addIntegerPicker(3, (int)getData(KEY_VALUE), -30, 30, 1, newvalue -> {
				updateData(KEY_VALUE, (int)newvalue);
			
		});
		
		
		
		return actionLayout;
	}

}
