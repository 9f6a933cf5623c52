/*
 * Skips to the next media item of an OBS source whose name is kept in the action's data under
 * KEY_SOURCE, which starts empty. The layout lets the user choose that source from the names Obs
 * reports and stores the choice back through updateData.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class ObsMediaNextAction extends BaseAction {

	public static final String TYPE = "OBS_MEDIA_NEXT_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_SOURCE = "kS";

	public ObsMediaNextAction() {
		setInfo("kActionType", TYPE); // @formatter:off
		setInfo("kName", Messages.getString("ObsAction.title_media_next"));
		setInfo("kMN", Messages.getString("ObsAction.title_media_next"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false); // @formatter:on
		addData(KEY_SOURCE, "");
	}

	@Override
	public void doAction() {
		// The cast expects a String, which is what both the constructor and the list callback
		// store under this key.
		Obs.get().getSourceByName((String) getData(KEY_SOURCE)).doMediaNext();

	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(1, Messages.getString("ObsAction.prefix_media_next"));

		ComboBox<String> sourcesBox = container.addList(3, String.class, (String) getData(KEY_SOURCE),
				Obs.get().getSourcesStrings(), newValue -> updateData(KEY_SOURCE, (String) newValue));
		// With no sources listed and no saved choice, the box shows a localized not-connected
		// message instead of staying blank.
		if (sourcesBox.getItems().size() < 1 && Tools.isNullOrEmpty((String) getData(KEY_SOURCE))) {
			sourcesBox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
		}

		return container;
	}

}
