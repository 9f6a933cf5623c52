/*
 * Sets the volume of a chosen Windows audio input or output by posting a
 * SetVolumeWindowsAudioSourceMsg through PubSub. The volume is the stored one when the action is
 * triggered, or the incoming value when it comes from a connector. State lives in the base class
 * data map under four keys, with defaults of an empty name and ID, volume 30 and the output type.
 * Both layouts build an InlineActionContainer with a type list and a source list, and the action
 * layout adds a 0 to 100 volume picker. loadSource fetches the sources of the stored type from
 * WindowsAudioApi and refills the source list.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.audio.msg.SetVolumeWindowsAudioSourceMsg;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetVolumeWindowsAudioSourceAction extends BaseAction {
	private static final long serialVersionUID = 1497792276372233450L;
	public static final String TYPE = "SET_WINDOWS_SOURCE_VOLUME_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	public static final int AUDIO_TYPE_OUTPUT = 0;
	public static final int AUDIO_TYPE_INPUT = 1;
	private static final String KEY_SOURCE = "kS";
	private static final String KEY_SOURCE_ID = "kSi";
	private static final String KEY_VOLUME = "kV";
	private static final String KEY_SOURCE_TYPE = "kSrcT";
	
	private ComboBox<Object> winAudioSourcesComboBox = new ComboBox<Object>();
	private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<WindowsAudioSource>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
	}
	
	public SetVolumeWindowsAudioSourceAction() {
		setInfo("kActionType", SetVolumeWindowsAudioSourceAction.TYPE);
		setInfo("kName", "Set Windows Audio Source Volume");
		setInfo("kMN", Messages.getString("Action.media_set_volume_windows_audio_source"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		
		// Type and volume are seeded as ints because doAction, processConnectorValue and
		// loadSource cast them with (int).
		addData(KEY_SOURCE, "");
		addData(KEY_SOURCE_ID, "");
		addData(KEY_VOLUME, 30);
		addData(KEY_SOURCE_TYPE, AUDIO_TYPE_OUTPUT);
	}
	
	@Override
	public void doAction() {		
		// Reads ID, type and volume at call time, so edits made in the layout apply on the next
		// trigger; an unmatched source name leaves the ID as the empty string.
		String sourceId = (String) getData(KEY_SOURCE_ID);
		int sourceType = (int) getData(KEY_SOURCE_TYPE);
		int volume = (int) getData(KEY_VOLUME);		
		PubSub.get().post(
				new SetVolumeWindowsAudioSourceMsg(sourceId, sourceType, volume)
		);
	}
	
	@Override
	public void processConnectorValue(int value) {
		String sourceId = (String) getData(KEY_SOURCE_ID);
		int sourceType = (int) getData(KEY_SOURCE_TYPE);
		PubSub.get().post(
				new SetVolumeWindowsAudioSourceMsg(sourceId, sourceType, value)
		);
	}
	
	@Override
	public String getConnectorId() {
		// Built from the source name; for example "Speakers" gives
		// "connectorWinSourceVolumeSpeakers", so choosing another source changes the connector ID.
		String source = (String) getData(KEY_SOURCE);
		return "connectorWinSourceVolume"+source;
	}

	@Override
	public void doButtonDown() {
		
	}

	@Override
	public void doButtonUp() {
		
	}
	
	//
	// GUI
	//
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<Object> sourceTypesList = new ArrayList<Object>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(1, Messages.getString("SetVolumeWindowsAudioSourceAction.source_prefix"), true);
		// A type change stores the new code, fetches the sources for it and blanks the source
		// selection.
		container.addList(2, String.class, getAudioOutputTypeString((int) getData(KEY_SOURCE_TYPE)), sourceTypesList, (v) -> {
			updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) v));
			loadSource();
			winAudioSourcesComboBox.setValue("");
		});
		System.out.println("Source name (load): "+((String) getData(KEY_SOURCE)));
		// The field now points at this new list, so loadSource and the type handler work on it; a
		// null value leaves the stored name and ID untouched.
		winAudioSourcesComboBox = container.addList(2, String.class, ((String) getData(KEY_SOURCE)), new ArrayList<>(), (v) -> {
			if(v != null) {
				updateData(KEY_SOURCE, (String) v);
				updateData(KEY_SOURCE_ID, getIdFromName((String) v));
			}
		});
		container.addLabel(2, Messages.getString("SetVolumeWindowsAudioSourceAction.source_postfix"), true);
		// Picker bounded 0 to 100 in steps of 1; each change goes straight into the data map.
		container.addIntegerPicker(2, (int) getData(KEY_VOLUME), 0, 100, 1, (v) -> {
			updateData(KEY_VOLUME, v);
		});
		container.addLabel(3, "%", true);
		
		// Called last, after the field points at the new source list, so the refill and the
		// reselection of the stored name reach it.
		loadSource();
		return container;
	}
	
	@Override
	public Pane getConnectorLayout() {
		// Same as the action layout but without the volume picker, because processConnectorValue
		// takes the volume from the connector.
		ArrayList<Object> sourceTypesList = new ArrayList<Object>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(1, Messages.getString("SetVolumeWindowsAudioSourceAction.slider_control_prefix"), true);
		container.addList(2, String.class, getAudioOutputTypeString((int) getData(KEY_SOURCE_TYPE)), sourceTypesList, (v) -> {
			updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) v));
			loadSource();
			winAudioSourcesComboBox.setValue("");
		});
		winAudioSourcesComboBox = container.addList(3, String.class, ((String) getData(KEY_SOURCE)), new ArrayList<>(), (v) -> {
			if(v != null) {
				updateData(KEY_SOURCE, (String) v);
				updateData(KEY_SOURCE_ID, getIdFromName((String) v));
			}
		});
		
		loadSource();
		return container;
	}
	
	//
	// Misc
	//
	
	protected String getIdFromName(String name) {
		for(WindowsAudioSource source : winAudioSources) {
			if(source.getName().equalsIgnoreCase(name)) {
				return source.getId();
			}
		}
		return "";
	}
	
	/**
	 * Inverse of getSourceTypeByString: code 1 gives the input label and any other code the output
	 * label.
	 */
	private String getAudioOutputTypeString(int value) {
		if(value == AUDIO_TYPE_INPUT) {
			return Messages.getString("WindowsAudio.source_type_input");
		} else {
			return Messages.getString("WindowsAudio.source_type_output");
		}
	}
	
	private int getSourceTypeByString(String value) {
		if(value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			return AUDIO_TYPE_INPUT;
		} else {
			return AUDIO_TYPE_OUTPUT;
		}
	}
	
	private void loadSource() {
		// The source fetch runs on the calling thread; only the list update is deferred to the FX
		// thread, which then reselects the stored name when it is not null.
		int sourceType = (int) getData(KEY_SOURCE_TYPE);
		if(sourceType == AUDIO_TYPE_INPUT) {
			winAudioSources = WindowsAudioApi.get().getSourcesIn();
		} else {
			winAudioSources = WindowsAudioApi.get().getSourcesOut();
		}
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				winAudioSourcesComboBox.getItems().clear();
				for(WindowsAudioSource source : winAudioSources) {
					winAudioSourcesComboBox.getItems().add(source.getName());
				}
				String sourceName = (String) getData(KEY_SOURCE);
				if(sourceName != null) {
					winAudioSourcesComboBox.setValue(sourceName);
				}
			}
		});
	}
}
