/*
 * Defines an event entry for a widget that is shown or hidden: the constructor registers its
 * metadata and a single option under KEY_OPTION, which defaults to 1. getActionLayout offers show
 * (key 1) and hide (key 2) and writes the chosen key back through updateData. getDescription,
 * getValue and the list's initial selection all read that stored key, and getPairFromId turns it
 * into a display pair.
 */
package app.integrations.streamelements.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsOnMediaRequestWidgetShowHideEvent extends BaseAction  {

	public static String TYPE = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_WIDGET_EVENT";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
    	IS_ALLOWED_IN.add(0);
    	IS_ALLOWED_IN.add(1);
    	IS_ALLOWED_IN.add(3);
    }

	public static final String KEY_OPTION = "kO";
	
	public StreamElementsOnMediaRequestWidgetShowHideEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "StreamElements - Media Request Widget Show / Hide Event");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_media_request_widget_showhide_event"));
		setInfo("kCI", 18);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		// 1 means "show"; every other stored value is treated as "hide" by getPairFromId.
		addData(KEY_OPTION, 1);
	}

	@Override
	public String getDescription(int col) {
		int val = (int)getData(KEY_OPTION);
		// The suffix comes from getPairFromId, so an unexpected stored value such as 0 reads as
		// the hide text instead of failing.
		return "When OBS.Live Media Requests widget change to "+getPairFromId(val).getValue();
	}

	@Override
	public void doAction() {
		// No runtime action, this is an event
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> alertActions = new ArrayList<>();
		alertActions.add(new IntStringPair(1, Messages.getString("General.show")));
		alertActions.add(new IntStringPair(2, Messages.getString("General.hide")));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(1, Messages.getString("StreamElementsOnMediaRequestWidgetShowHideEvent.prefix"));
		// The preselected entry is built from the stored key so that it lines up with
		// alertActions, and the callback keeps only the key of the picked pair.
		container.addList(3, IntStringPair.class, getPairFromId((int)getData(KEY_OPTION)), alertActions,
			(newvalue) -> {
				updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
			}
		);
		return container;
	}

	/**
	 * For example, id 1 gives (1, show text), while 2 or any other id gives (2, hide text).
	 */
	private IntStringPair getPairFromId(int id) {
		switch (id) {
		case 1:
			return new IntStringPair(1, Messages.getString("General.show"));
		default:
			return new IntStringPair(2, Messages.getString("General.hide"));
		}
	}

	/**
	 * Returns the raw stored integer without mapping it to show or hide.
	 */
	public int getValue() {
		return (int)getData(KEY_OPTION);
	}
}
