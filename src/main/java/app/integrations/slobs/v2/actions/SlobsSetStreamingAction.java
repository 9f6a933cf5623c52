/*
 * Wraps a Streamlabs OBS streaming command as a stored action whose mode (start, stop or toggle)
 * is kept in recordingType. doAction reads that mode and drives the StreamlabsOBS singleton, while
 * toJson and fromJsonString save and restore it under the "kV" key. getActionLayout builds a combo
 * box whose selection writes back into the same field through typeStringToId, and idToTypeString
 * turns the stored mode into the text first shown.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Defines an action that starts, stops or toggle the Streaming state in Streamlabs OBS.
 */
public class SlobsSetStreamingAction extends BaseAction{
	
	/**
	 * Mode codes stored in recordingType and written to JSON as plain ints; doAction does nothing
	 * for any other value.
	 */
	public static final int TYPE_START = 1;
	public static final int TYPE_STOP = 2;
	public static final int TYPE_TOGGLE = 3;
	
	private static final long serialVersionUID = 2928575987865472386L;
	public static final String TYPE = "SLOBS_START_STREAMING_ACTION";
	private static final String PRETTY_TYPE = "SLOBS Streaming";
	public static final int THEME_COLOR_INDEX = 9;
	/**
	 * JSON key for the mode code; the action type itself goes under the literal key "KEY_TYPE".
	 */
	private static final String KEY_VALUE = "kV";	
	
	/**
	 * Replaced on every getActionLayout call; the selection handler reads its value from this
	 * field.
	 */
	private ComboBox<String> valueCombobox;
	
	private int recordingType = TYPE_START;
	
	

	@Override
	public void doAction() {
		// Start and stop first ask isStreaming and call toggleStreamingState only when it would
		// change the state, e.g. start while already live just logs and returns; toggle flips
		// without checking.
		switch(recordingType) {
			case TYPE_START:{
				if(StreamlabsOBS.get().isStreaming()) {
					Logger.get().log("Streamlabs OBS", "Trying to start an already streaming state. Action is skipped.");
				} else {
					StreamlabsOBS.get().toggleStreamingState();
				}
				break;
			}
			case TYPE_STOP:{
				if(!StreamlabsOBS.get().isStreaming()) {
					Logger.get().log("Streamlabs OBS", "Not live streaming. Cannot stop that which is not active. Action is skipped.");
				} else {
					StreamlabsOBS.get().toggleStreamingState();
				}
				break;
			}
			case TYPE_TOGGLE:{
				StreamlabsOBS.get().toggleStreamingState();
				break;
			}
			default: break;
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// For toggle mode this gives {"KEY_TYPE":"SLOBS_START_STREAMING_ACTION","kV":3}.
		obj.put("KEY_TYPE", TYPE);
		obj.put(KEY_VALUE, recordingType);
		return obj;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject obj = new JSONObject(json);
		// Without "kV" the current mode stays, TYPE_START for a fresh instance; a value that is
		// not an integer makes getInt throw.
		if(obj.has(KEY_VALUE)) {
			recordingType = obj.getInt(KEY_VALUE);
		}
	}

	@Override
	public String toDetailedString() {
		return "["+getTypeString()+"] "+getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "Start Streaming";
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom)  {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);
		StackPane valueContainer = new StackPane();
		// Rounded only on the left; the postfix label below is rounded only on the right, so the
		// two read as one bar.
		valueContainer.setStyle(
				"-fx-background-color: "+color+";"
						+"	-fx-pref-height: 36px;"
						+ "-fx-padding: 0 10 0 10;"
						+ "-fx-background-radius: 10 0 0 10;"
						+ "-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(
				"-fx-background-color: "+colorSecond+";"
						+ "-fx-background-radius: 10 10 10 10;"
						+ "-fx-border-width: 0px;"
						+ "-fx-text-fill: #ffffff;");

		// List cells are reused, so empty ones clear both text and style rather than keep a
		// previous item's look.
		valueCombobox.setCellFactory(lv -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if(empty || item==null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: "+colorSecond+";");
				}

			}
		});
		// Turns the picked localized text back into a mode code and stores it at once.
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				setRecordingType(typeStringToId(valueCombobox.getValue()));
			}
		});

		valueCombobox.getItems().add(Messages.getString("General_start"));
		valueCombobox.getItems().add(Messages.getString("General_stop"));
		valueCombobox.getItems().add(Messages.getString("General_toggle"));
		
		// Items are added first so the localized text matches an entry; since the handler is
		// already attached, a value change here fires it and writes the same code back.
		valueCombobox.setValue(idToTypeString(recordingType));
		valueContainer.getChildren().add(valueCombobox);

		line.getChildren().add(valueContainer);

		Label ifPrefix = new Label(Messages.getString("SlobsSetStreamingAction.postfix"));
		ifPrefix.setStyle(
				"-fx-background-color: "+color+";"
						+ "-fx-background-radius: 0 10 10 0;"
						+ " -fx-pref-height: 36px;"
						+ "-fx-padding: 0 20 0 0;"
						+ "-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		// Equal vertical margins on both pieces keep them aligned inside the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin , 0)); 
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin , 0));
		return line;
	}
	
	private String idToTypeString(int recType) {
		switch(recType) {
			case TYPE_START: return Messages.getString("General_start");
			case TYPE_STOP: return Messages.getString("General_stop");
			case TYPE_TOGGLE: return Messages.getString("General_toggle");
		}
		// Codes other than 1, 2 or 3 give null, leaving the combo box without a selection.
		return null;
	}

	public int typeStringToId(String typeString) {
		if(Messages.getString("General_start").equalsIgnoreCase(typeString)) {
			return TYPE_START;
		} else if(Messages.getString("General_stop").equalsIgnoreCase(typeString)) {
			return TYPE_STOP;
		} else if(Messages.getString("General_toggle").equalsIgnoreCase(typeString)) {
			return TYPE_TOGGLE;
		}
		// Any text matching none of the three entries, including null, falls through to TYPE_STOP.
		return TYPE_STOP;
	}
}
