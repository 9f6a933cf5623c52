/*
 * Defines a deck action that starts, stops, toggles, pauses or resumes OBS recording, selected by
 * an integer code in recordingType (1 to 5, default 1). The setting lives in a field and is
 * persisted by its own toJson and fromJsonString under "kV". getActionLayout builds a drop-down
 * whose localized texts typeStringToId maps to codes and idToTypeString maps back. doAction
 * dispatches the code to the matching Obs.get() call on the JavaFX thread.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.ColorUtil;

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

/**
* Class which represents an OBS recording action.
*/
public class ObsRecordingAction extends BaseAction {

	private static final long serialVersionUID = 2702752582738115846L;

	public static final String TYPE = "OBS_START_RECORDING_ACTION";
	
	private static final String PRETTY_TYPE = "OBS Recording";
	
	/**
	 * The same index is passed for both the primary and the dark color, so both shades come from
	 * one theme slot.
	 */
	public final static int THEME_COLOR_INDEX = 9;
	
	public static final int TYPE_START = 1;
	public static final int TYPE_STOP = 2;
	public static final int TYPE_TOGGLE = 3;
	public static final int TYPE_PAUSE = 4;
	public static final int TYPE_RESUME = 5;
    
	private final static String KEY_VALUE = "kV";
	
	/**
	 * Reassigned each time getActionLayout builds a new editor; the selection handler reads this
	 * field to get the chosen text.
	 */
	private ComboBox<String> valueCombobox;
	
	private int recordingType = TYPE_START;
	
    
	@Override
	public void doAction() {
		
		// The switch runs later on the JavaFX thread and reads recordingType then, not at press
		// time. A code outside 1 to 5 matches no case and makes no OBS call.
		Platform.runLater(new Runnable() {
            @Override
            public void run(){
            	switch(recordingType) {
            		case TYPE_RESUME:
            			Obs.get().resumeRecording();
            			break;
            		case TYPE_PAUSE:
            			Obs.get().pauseRecording();
            			break;
            		case TYPE_TOGGLE:
            			Obs.get().toggleRecording();
            			break;
            		case TYPE_STOP:
            			Obs.get().stopRecording();
            			break;
            		case TYPE_START:
            			Obs.get().startRecording();
            			break;
            	}
            }
        });

	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}



	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The type goes under the literal key "KEY_TYPE" and the code under "kV", so a pause
		// action saves "kV":4.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_VALUE, recordingType);
		// Here we can add any other information from this action to save later
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// A missing "kV" keeps the current code (TYPE_START on a new instance); a value that
		// getInt cannot read as a number throws a JSONException.
		if(jsonObject.has(KEY_VALUE)) {
			recordingType = jsonObject.getInt(KEY_VALUE);
		}
		// Here we can load all the stored action info and store them in this instance

        
	}

	@Override
	public String toDetailedString() {
		// For code 2 this gives "[OBS Recording] " followed by the localized stop text.
		return "[" + getTypeString() + "] " + getUserDataString() ;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		String recordingState = idToTypeString(recordingType);
		// idToTypeString yields null for codes outside 1 to 5, and those codes are shown with the
		// fixed fallback text.
		if(recordingState != null) {
			return recordingState;
		}
		return "Unknown Recording state";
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

	public void setRecordingType(int type) {
		this.recordingType = type;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color 		= ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond 	= ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		StackPane valueContainer = new StackPane();
		// The left rounded corners here and the right ones on the label below make the box and the
		// label read as one rounded pill.
		valueContainer.setStyle(
				 "-fx-background-color: " + color + ";" 
		       + "	-fx-pref-height: 36px;" 
		       + "-fx-padding: 0 10 0 10;"
		       + "-fx-background-radius: 10 0 0 10;"
		       + "-fx-text-fill: #ffffff;"
		);
		
		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(
			  "-fx-background-color: " + colorSecond + ";" 
			+ "-fx-background-radius: 10 10 10 10;"
			+ "-fx-border-width: 0px;"
			+ "-fx-text-fill: #ffffff;"
		);
		// Cells are reused, so empty ones clear both text and style rather than keep a previous
		// item's text or background.
		valueCombobox.setCellFactory(listView -> new ListCell<String>() {  
            @Override  
            protected void updateItem(String item, boolean empty) {  
                super.updateItem(item, empty);  
                
                if (empty || item == null) {  
                	setText(null);
                	setStyle(null);
                } else {  
                	setText(item);
                	setStyle(  "-fx-background-color: " + colorSecond + ";"  );
                }  
            }  
        });  
		// Each pick is turned back into a code at once, so the field, not the box, is what
		// doAction and toJson see.
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ObsRecordingAction.this.setRecordingType(typeStringToId(valueCombobox.getValue()));
				
			}
		});
		valueCombobox.getItems().add(Messages.getString("General_start"));
		valueCombobox.getItems().add(Messages.getString("General_stop"));
		valueCombobox.getItems().add(Messages.getString("General_toggle"));
		valueCombobox.getItems().add(Messages.getString("General.pause"));
		valueCombobox.getItems().add(Messages.getString("General.resume"));
		
		
		// The handler is already registered, so changing the value here fires it, and the round
		// trip writes back the same code: 4 becomes the pause text and then 4 again. An unknown
		// code gives null and leaves the box empty.
		valueCombobox.setValue(idToTypeString(recordingType));
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);
		
		Label ifPrefix = new Label(Messages.getString("ObsRecordingAction.postfix"));
		ifPrefix.setStyle(
				 "-fx-background-color: " + color + ";" 
			   + "-fx-background-radius: 0 10 10 0;"
			   + " -fx-pref-height: 36px;" 
		       + "-fx-padding: 0 20 0 0;"
		       + "-fx-text-fill: #ffffff;"
		);
		line.getChildren().add(ifPrefix);
		
		// The caller's top and bottom margins are applied to both parts so they stay vertically
		// aligned.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	
	private String idToTypeString(int recType) {
		switch(recType) {
			case TYPE_START:
				return Messages.getString("General_start");
			case TYPE_STOP:
				return Messages.getString("General_stop");
			case TYPE_TOGGLE:
				return Messages.getString("General_toggle");
			case TYPE_PAUSE:
				return Messages.getString("General.pause");
			case TYPE_RESUME:
				return Messages.getString("General.resume");
		}
		return null;
	}
	/**
	 * Compares case-insensitively against each localized text in order. Null or unmatched text
	 * maps to TYPE_STOP, so "abc" yields 2.
	 */
	public int typeStringToId(String typeString) {
		if(Messages.getString("General_start").equalsIgnoreCase(typeString)) {
			return TYPE_START;
		}else if(Messages.getString("General_stop").equalsIgnoreCase(typeString)) {
			return TYPE_STOP;
		}else if(Messages.getString("General_toggle").equalsIgnoreCase(typeString)) {
			return TYPE_TOGGLE;
		}else if(Messages.getString("General.pause").equalsIgnoreCase(typeString)) {
			return TYPE_PAUSE;
		}else if(Messages.getString("General.resume").equalsIgnoreCase(typeString)) {
			return TYPE_RESUME;
		}
		return TYPE_STOP;
	}
	

}
