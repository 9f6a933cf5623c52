/*
 * Stores and runs an OBS action that starts or stops streaming, chosen by the int mode
 * streamingType (TYPE_START 1, TYPE_STOP 2). doAction reads that mode, and toJson and
 * fromJsonString save and restore it under "kV". getActionLayout builds an inline row whose
 * combobox writes the picked label back into the mode through typeStringToId. idToTypeString maps
 * the mode to the localized label the combobox first shows, so streamingType is the state that
 * editing, saving and running all share.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.ColorUtil;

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

public class ObsStartStreamingAction extends BaseAction{

	private static final long serialVersionUID = -3146260340280491240L;

	public static final int TYPE_START = 1;
	public static final int TYPE_STOP = 2;
	
	public static final String TYPE = "OBS_START_STREAMING_ACTION";
	
	private static final String PRETTY_TYPE = "OBS Streaming";
	
	public static final int THEME_COLOR_INDEX = 9;	
	
	private static final String KEY_VALUE = "kV";
	
	private ComboBox<String> valueCombobox;
	/**
	 * Starts as TYPE_START, so a new action, or one restored from JSON without "kV", starts
	 * streaming.
	 */
	private int streamingType = TYPE_START;
	
	@Override
	public void doAction() {
		// The OBS call is queued on the JavaFX application thread and doAction returns before it
		// runs; a mode other than 1 or 2 falls to default and does nothing.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				switch (streamingType) {
					case TYPE_START:
						Obs.get().startStream();
						break;
					case TYPE_STOP:
						Obs.get().stopStream();
						break;
					default:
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
		
		// The type tag goes under the literal key "KEY_TYPE"; fromJsonString here never reads it
		// back and only looks at "kV".
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_VALUE, streamingType);	
		
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// A missing "kV" leaves the current mode untouched, while a "kV" that org.json cannot read
		// as an int makes getInt throw a JSONException.
		if (jsonObject.has(KEY_VALUE)) {
			streamingType = jsonObject.getInt(KEY_VALUE);
		}			
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "]" + " " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Any value other than TYPE_START, including an unknown one such as 7, is described as
		// "Stop Streaming".
		return streamingType == TYPE_START ? "Start Streaming" : "Stop Streaming";
	}

	@Override
	public java.awt.Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public java.awt.Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}
	
	public int getStreamingType() {
		return streamingType;
	}

	public void setStreamingType(int streamingType) {
		this.streamingType = streamingType;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());		
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());	
		
		HBox line = new HBox(0);			
		
		StackPane valueContainer = new StackPane();
		
		
		// The container is rounded only on its left side (10 0 0 10) and the postfix label only on
		// its right (0 10 10 0), so the two sit side by side as one rounded bar.
		valueContainer.setStyle("-fx-background-color: " + color + ";" +
				"	-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 10 0 0 10;" +				
				"-fx-text-fill: #ffffff;"				
			);			
		
		// The field is replaced on every call, so it refers to the combobox of the most recently
		// built row.
		valueCombobox = new ComboBox<String>();
		
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +    
				"-fx-border-width: 0px;" +	
				"-fx-text-fill: #ffffff;"
			);		
		
		// ListView reuses cells, so an empty cell must clear both text and style; otherwise it
		// would keep the dark background of a previous item.
		valueCombobox.setCellFactory(listView -> new ListCell<String>() {
			

		    @Override
		    protected void updateItem(String item, boolean empty) {
		        super.updateItem(item, empty);
		        if (empty || item == null) {
		            setText(null);
		            setStyle(null);
		        } else {
		            setText(item); 
		            setStyle("-fx-background-color: " + colorSecond + ";");			         
		        }
		    }
		});
		
		// The handler is registered before setValue below, so setting the initial value also fires
		// it; for mode 1 the label "General_start" maps back to 1 and the mode is unchanged.
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {
	        	setStreamingType(typeStringToId(valueCombobox.getValue()));
	        }
	    });
		
		
		// Items are added in id order, start then stop, to match TYPE_START and TYPE_STOP.
		valueCombobox.getItems().add( Messages.getString("General_start"));		
		valueCombobox.getItems().add( Messages.getString("General_stop"));		

		valueCombobox.setValue( idToTypeString(streamingType) );	
		
		valueContainer.getChildren().add(valueCombobox);
		
		
		
		line.getChildren().add(valueContainer);
				
		Label ifPrefix = new Label(Messages.getString("ObsStartStreamingAction.postfix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +		
						"-fx-background-radius: 0 10 10 0;" +
						" -fx-pref-height: 36px;" +		
						"-fx-padding: 0 20 0 0;" +	
						"-fx-text-fill: #ffffff;"
						);	
		
		line.getChildren().add(ifPrefix);	
		// The caller only controls top and bottom margins; both parts get the same insets so they
		// stay level.
		HBox.setMargin( ifPrefix, new Insets( topMargin, 0, bottomMargin, 0) );
		
		HBox.setMargin( valueContainer, new Insets( topMargin, 0, bottomMargin, 0) );
		
		return line;
	}
	
	/**
	 * An id other than 1 or 2 gives null, which leaves the combobox with no selection.
	 */
	private String idToTypeString(int recType) {		
		String theReturn = null;
    	
    				switch (recType) { 
		    				case ObsStartStreamingAction.TYPE_START: 
		    					theReturn = Messages.getString("General_start");    			
		    				break; 			
		    				case ObsStartStreamingAction.TYPE_STOP: 
		    					theReturn = Messages.getString("General_stop");
		    				break;  		
	    			    }  		
    	
        return theReturn;
    }
	
	public int typeStringToId(String typeString) {
		// Any text matching neither label, null included, maps to 2 (stop). The match ignores
		// case, so "START" still gives 1 when the localized start label is "Start".
		int theReturn = 2;
		  
		if ( Messages.getString("General_start").equalsIgnoreCase(typeString)  ) {
			theReturn = 1;
		}	else if ( Messages.getString("General_stop").equalsIgnoreCase(typeString)  ) {
			theReturn = 2;
		}
		
		return theReturn;
	}

}
