/*
 * Holds a choice among five recording commands (start, stop, toggle, pause, resume) for XSplit.
 * doAction posts that choice on the PubSub bus from the JavaFX thread. The choice is an int stored
 * under "kV" in JSON. getActionLayout shows a combobox of localized command names that writes back
 * into the same field. idToTypeString and typeStringToId map between the ids and the Messages
 * strings, so both the summary text and the combobox depend on the current localization.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.xsplit.msg.SetXSplitRecordingStateMessage;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitRecordingAction extends BaseAction {

	/**
	 * Ids kept in recordingType and in JSON; the order 1 to 5 matches the order of the combobox
	 * items added in getActionLayout.
	 */
	public static final int TYPE_START = 1;
	public static final int TYPE_STOP = 2;
	public static final int TYPE_TOGGLE = 3;
	public static final int TYPE_PAUSE = 4;
	public static final int TYPE_RESUME = 5;

	private static final long serialVersionUID = 2702752582738115846L;
	
	public static final String TYPE = "XSPLIT_START_RECORDING_ACTION";
	private static final String PRETTY_TYPE = "XSplit Recording";
	
	public static final int THEME_COLOR_INDEX = 9;
	
	private static final String KEY_VALUE = "kV";
	
	/**
	 * Replaced by a new box on every getActionLayout call; only the most recent one is referenced.
	 */
	private ComboBox<String> valueCombobox;
	/**
	 * Defaults to start until set, chosen in the combobox, or read from JSON.
	 */
	private int recordingType = TYPE_START;
	
	public XSplitRecordingAction() {
		
	}
	
	@Override
	public void doAction() {
		// The lambda reads recordingType when it runs on the FX thread, so a change made before it
		// runs is what gets posted.
		Platform.runLater(() -> {
			PubSub.get().post(new SetXSplitRecordingStateMessage(recordingType));
		});
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		// The id is stored as a plain int, not a localized string, so saved actions survive a
		// language change.
		jsonObject.put(KEY_VALUE, recordingType);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		// A missing "kV" keeps the current id; a non-integer value makes getInt throw a
		// JSONException.
		if(jsonObject.has(KEY_VALUE)) {
			this.recordingType = jsonObject.getInt(KEY_VALUE);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Prefixes "Recording" with the localized command text; for an id outside 1 to 5
		// idToTypeString returns null, which StringBuilder appends as "null".
		return (new StringBuilder().append(idToTypeString(recordingType)).append("Recording")).toString();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	public int getRecordingType() {
		return recordingType;
	}

	public void setRecordingType(int recordingType) {
		this.recordingType = recordingType;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		StackPane valueContainer = new StackPane();
		// Left corners are rounded and right corners square here, mirroring the volume layouts,
		// because the postfix label sits to the right.
		valueContainer.setStyle((new StringBuilder())
				.append("-fx-background-color: ").append(color)
				.append(";").append("	-fx-pref-height: 36px;")
				.append("-fx-padding: 0 10 0 10;")
				.append("-fx-background-radius: 10 0 0 10;")
				.append("-fx-text-fill: #ffffff;").toString());
		
		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle((new StringBuilder())
				.append("-fx-background-color: ").append(colorSecond)
				.append(";").append("-fx-background-radius: 10 10 10 10;")
				.append("-fx-border-width: 0px;")
				.append("-fx-text-fill: #ffffff;")
				.toString());
		
		// Empty cells clear both text and style, because ListView reuses cells and a reused cell
		// would otherwise keep the darker background.
		valueCombobox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (item == null || empty) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(new StringBuilder().append("-fx-background-color: ")
							.append(colorSecond).append(";").toString());
				}
			}
		});
		
		valueCombobox.setOnAction(new EventHandler<ActionEvent>()
		{
			public void handle(ActionEvent event) {
				// The chosen text is mapped back to an id; text matching no command becomes
				// TYPE_STOP.
				XSplitRecordingAction.this.setRecordingType(typeStringToId(valueCombobox.getValue()));
			}
		});
		
		valueCombobox.getItems().add(Messages.getString("General_start"));
		valueCombobox.getItems().add(Messages.getString("General_stop"));
		valueCombobox.getItems().add(Messages.getString("General_toggle"));
		valueCombobox.getItems().add(Messages.getString("General.pause"));
		valueCombobox.getItems().add(Messages.getString("General.resume"));
		
		// Preselects the stored id's localized text; for an unknown id this is null and nothing is
		// shown as selected.
		valueCombobox.setValue(idToTypeString(recordingType));
		
		valueContainer.getChildren().add(valueCombobox);
		
		line.getChildren().add(valueContainer);
		
		// Closes the row on the right with rounded right corners, after the combobox.
		Label ifPrefix = new Label(Messages.getString("XSplitRecordingAction.postfix"));
		ifPrefix.setStyle((new StringBuilder()).append("-fx-background-color: ")
				.append(color).append(";").append("-fx-background-radius: ")
				.append("0 10 10 0")
				.append(";").append(" -fx-pref-height: 36px;")
				.append("-fx-padding: 0 20 0 0;")
				.append("-fx-text-fill: #ffffff;").toString());
		line.getChildren().add(ifPrefix);
	
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		
		return line;
	}
	
	/**
	 * Returns the localized name for ids 1 to 5 and null for any other id.
	 */
	private String idToTypeString(int recType) {
		switch(recType) {
			case(TYPE_START):
				return Messages.getString("General_start");
			case(TYPE_STOP):
				return Messages.getString("General_stop");
			case(TYPE_TOGGLE):
				return Messages.getString("General_toggle");
			case(TYPE_PAUSE):
				return Messages.getString("General.pause");
			case(TYPE_RESUME):
				return Messages.getString("General.resume");
		}
		
		return null;
	}
	
	/**
	 * Compares against the current localized strings ignoring case, in the order start, stop,
	 * toggle, pause, resume, so the first match wins. The pause text returns 4, while null or
	 * unknown text falls through to TYPE_STOP (2).
	 */
	public int typeStringToId(String typeString) {
		
		if(Messages.getString("General_start").equalsIgnoreCase(typeString)) {
			return TYPE_START;
		}
		if(Messages.getString("General_stop").equalsIgnoreCase(typeString)) {
			return TYPE_STOP;
		}
		if(Messages.getString("General_toggle").equalsIgnoreCase(typeString)) {
			return TYPE_TOGGLE;
		}
		if(Messages.getString("General.pause").equalsIgnoreCase(typeString)) {
			return TYPE_PAUSE;
		}
		if(Messages.getString("General.resume").equalsIgnoreCase(typeString)) {
			return TYPE_RESUME;
		}
		
		return TYPE_STOP;
	}
	
}
