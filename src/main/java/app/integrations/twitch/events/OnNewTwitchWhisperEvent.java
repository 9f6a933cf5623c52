/*
 * Declares a Twitch whisper event with one parameter: a sender name kept in the data map under
 * kName. The constructor seeds that entry, and the layout's text field writes edits back through
 * updateData. getName and getDescription both read the stored value.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnNewTwitchWhisperEvent extends BaseAction {

	public static String TYPE = "TWITCH_ON_WHISPER_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}
	
	public OnNewTwitchWhisperEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch On New Whisper");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_on_new_whisper"));
		setInfo("kCI", 11);
		
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		// Seeds kName with an empty string, so the text field and getDescription start from a
		// string value.
		addData("kName", "");
	}
	
	@Override public String getDescription(int type) {
		// With the seeded empty name, the result is the label followed by one trailing space.
		return Messages.getString("Twitch.event_label_on_new_whisper_from")+" "+getName();
	}
	
	@Override
	public void doAction() {}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(1, Messages.getString("Twitch.event_label_on_new_whisper_from"));
		// Slot 3 shows the stored name, and every edit is written back under kName, so later
		// getName calls return the edited text.
		container.addText(3, (String) getData("kName"), newVal -> updateData("kName", (String) newVal));
		
		return container;
	}
	
	public String getName() {
		return (String) getData("kName");
	}
}
