/*
 * Defines a deck action that plays or pauses media on one OBS source chosen by name. The
 * constructor registers the action's info and seeds two data entries: "kS" holds an empty source
 * name and "kA" holds 0. The layout from getActionLayout rewrites both entries through updateData,
 * and doAction reads them back to look up the source via Obs.get() and pass it the stored code,
 * where 0 stands for play and 1 for pause.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class ObsMediaPlayPauseAction extends BaseAction {
	
	public final static String TYPE = "OBS_MEDIA_PLAY_PAUSE_ACTION";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	// deck types this action may be placed in
	static {
		IS_ALLOWED_IN.add(0);	
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
	}
	private final static String KEY_SOURCE = "kS";
	private final static String KEY_ACTION = "kA";
	
	public ObsMediaPlayPauseAction() {
		super();
		
		this.setInfo("kActionType", TYPE);
	    setInfo("kName", Messages.getString("ObsAction.title_media_play_pause"));
	    setInfo("kMN", Messages.getString("ObsAction.title_media_play_pause"));
	    setInfo("kCI", 6);
	    setInfo("kColorIndex", 9);
	    setInfo("kIsEvent", Boolean.valueOf(false));
	    setInfo("kIsEdit", Boolean.valueOf(false));
	    setInfo("kIsOnHoldReady", Boolean.valueOf(false));
	    
	    addData(KEY_SOURCE, "");
	    addData(KEY_ACTION, 0);
	    
	    
	}

	@Override
	public void doAction() {
		// The stored "kA" integer is passed on unchanged, and the list in the layout only ever
		// writes 0 or 1 there.
		Obs.get().getSourceByName((String)this.getData(KEY_SOURCE)).doMediaPlayPause((Integer)this.getData(KEY_ACTION));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		ArrayList<String> actionOptions = new ArrayList<>();
		
		actionOptions.add(Messages.getString("General_play"));
		actionOptions.add(Messages.getString("General_pause"));
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		// The list shows text but stores a code. Picking the play text (compared ignoring case)
		// stores 0, and any other pick stores 1, so a stored 1 reopens showing the pause text.
		container.addList(1, String.class, 
									(Integer)this.getData(KEY_ACTION) == 0 ? Messages.getString("General_play") : Messages.getString("General_pause"), 
									actionOptions,
									(newValue) -> { updateData(KEY_ACTION, ((String)newValue).equalsIgnoreCase(Messages.getString("General_play")) ? 0 : 1);});
		
		container.addLabel(2, Messages.getString("ObsAction.label_media_play_pause"));
		
		ComboBox<String> sourcesBox = container.addList(3, String.class, (String)this.getData(KEY_SOURCE), Obs.get().getSourcesStrings(), (newValue) -> {updateData(KEY_SOURCE, (String)newValue);});
		
		// The not-connected message appears only when OBS lists no sources and no name was saved;
		// a saved name stays on display even with an empty list.
		if(sourcesBox.getItems().size() < 1 && Tools.isNullOrEmpty((String)this.getData(KEY_SOURCE))) {
			sourcesBox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
		}
		
		return container;
	}

}
