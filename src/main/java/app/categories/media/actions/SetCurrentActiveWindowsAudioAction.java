/*
 * Stores a chosen Windows audio device (display name plus ID), saves it to and loads it from JSON,
 * and builds the JavaFX rows for picking it. In the editor row, choosing output or input calls
 * loadSource, which asks WindowsAudioApi for that direction's devices and refills the device combo
 * box. Picking a device stores its name and looks up the matching ID in the list loaded last. The
 * combo box fields are shared state: each layout build replaces them, so handlers and loadSource
 * act on the boxes built most recently.
 */
package app.categories.media.actions;

import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SetCurrentActiveWindowsAudioAction extends BaseAction {
	private static final long serialVersionUID = 1488321271232236650L;
	/**
	 * Direction codes returned by getSourceTypeByString; loadSource compares against
	 * AUDIO_TYPE_INPUT and treats every other value as output.
	 */
	public static final int AUDIO_TYPE_OUTPUT = 0;
	public static final int AUDIO_TYPE_INPUT = 1;
	/**
	 * Written under the literal key "KEY_TYPE" by toJson, so the saved object records which action
	 * type it belongs to.
	 */
	public static final String TYPE = "SET_DEFAULT_WINDOWS_AUDIO_ACTION";
	private static final String PRETTY_TYPE = "Set default Windows Audio Source";
	private static final String KEY_SOURCE = "kS";
	private static final String KEY_SOURCE_ID = "kSi";
	/**
	 * Index into the current theme's palette, used by both getColorPrimary and
	 * getColorPrimaryDark.
	 */
	public static final int THEME_COLOR_INDEX = 7;
	/**
	 * Both start empty, and getIdFromName returns an empty ID when no device name matches.
	 */
	private String source = "";
	private String sourceId = "";
	
	private ComboBox<String> muteTypesComboBox = new ComboBox<String>();
	
	private ComboBox<String> winAudioSourcesComboBox = new ComboBox<String>();
	private ComboBox<String> winAudioSourceTypeComboBox = new ComboBox<String>();
	/**
	 * Holds the devices for the selected direction; loadSource replaces it, and getIdFromName
	 * searches it, so an ID lookup only finds names from the direction loaded last.
	 */
	private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<WindowsAudioSource>();
	
	public SetCurrentActiveWindowsAudioAction() {}
	
	@Override
	public void doAction() {
		// Only logs the stored ID; nothing else runs when the action fires.
		Logger.get().log("Source ID: "+sourceId);
	}

	@Override
	public void doButtonDown() {
		
	}

	@Override
	public void doButtonUp() {
		
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// Holds only the type tag, the device name and the ID; the combo box state is not saved.
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", SetCurrentActiveWindowsAudioAction.TYPE);
		json.put(KEY_SOURCE, source);
		json.put(KEY_SOURCE_ID, sourceId);
		return json;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// A missing key leaves its field as it was, so a JSON object without the source keys keeps
		// the defaults or earlier values; org.json's getString throws if the value is present but
		// not a string.
		if(json.has(KEY_SOURCE)) {
			source = json.getString(KEY_SOURCE);
		}
		if(json.has(KEY_SOURCE_ID)) {
			sourceId = json.getString(KEY_SOURCE_ID);
		}
	}
	
	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] "
				+ getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Shows the device name, not the ID.
		return "Set to default: "+source;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	//
	// Public
	//
	
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		// Logs every change, including the empty ID set when a name has no match.
		Logger.get().log("New source ID: "+sourceId);
		this.sourceId = sourceId;
	}

	//
	// GUI
	//
	
	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox();
		line.setSpacing(0);
		
		Label sourcePrefix = new Label(Messages.getString("ToggleMuteWindowsAudioSource.source_prefix"));
		sourcePrefix.setStyle(         "-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 0 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;"
		);
		line.getChildren().add(sourcePrefix);
		
		StackPane sourceTypeContainer = new StackPane();
		sourceTypeContainer.setStyle(
					"-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
			    + "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;"
		);
		// A new box replaces the field on each call, so the handlers and loadSource act on the box
		// from the latest build.
		winAudioSourceTypeComboBox = new ComboBox<String>();
		winAudioSourceTypeComboBox.setStyle("-fx-background-color: " + colorSecond + ";"
			+ "-fx-background-radius: 10 10 10 10;"
			+ "-fx-border-width: 0px;"
			+ "-fx-text-fill: #ffffff;");
		// Cells are reused as the list scrolls, so empty cells clear both text and style;
		// otherwise a reused cell would keep an old label and color.
		winAudioSourceTypeComboBox.setCellFactory((ListView<String> p) -> {
	        return new ListCell<String>() {
	            @Override
	            protected void updateItem(String item, boolean empty) {
	                super.updateItem(item, empty);
	                if (!empty && item != null) {
	                    setText(item);
	                    setStyle("-fx-background-color: " + colorSecond + ";");
	                } else {
	                    setText(null);
	                    setStyle(null);
	                }
	            }
	        };
	    });
		winAudioSourceTypeComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Reloads the device list for the newly chosen direction and clears the device
				// choice, because a name picked for one direction may not exist in the other.
				loadSource();
				winAudioSourcesComboBox.setValue("");
				reEvaluateErrorLabel(errorLabel);
			}
		});
		
		// Selects output and loads its devices before the two labels are added, so the row opens
		// on output.
		initAudioType();
		winAudioSourceTypeComboBox.getItems().add(Messages.getString("WindowsAudio.source_type_output"));
		winAudioSourceTypeComboBox.getItems().add(Messages.getString("WindowsAudio.source_type_input"));
		sourceTypeContainer.getChildren().add(winAudioSourceTypeComboBox);
		line.getChildren().add(sourceTypeContainer);
		
		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle(
					"-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
			    + "-fx-padding: 0 10 0 10;"
			    + "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
		);
		winAudioSourcesComboBox = new ComboBox<String>();
		winAudioSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";"
			+ "-fx-background-radius: 10 10 10 10;"
			+ "-fx-border-width: 0px;"
			+ "-fx-text-fill: #ffffff;");
		winAudioSourcesComboBox.setCellFactory((ListView<String> p) -> {
	        return new ListCell<String>() {
	            @Override
	            protected void updateItem(String item, boolean empty) {
	                super.updateItem(item, empty);
	                if (!empty && item != null) {
	                    setText(item);
	                    setStyle("-fx-background-color: " + colorSecond + ";");
	                } else {
	                    setText(null);
	                    setStyle(null);
	                }
	            }
	        };
	    });
		winAudioSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Stores the name first because getIdFromName reads it from the field. For
				// example, picking "Speakers" from a list that holds a device with that name sets
				// sourceId to that device's ID.
				setSource(winAudioSourcesComboBox.getValue());
				setSourceId(getIdFromName(source));		
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// Shows the saved name right away; the item list itself fills later, once the runLater
		// task from loadSource runs.
		winAudioSourcesComboBox.setValue(source);
		sourceContainer.getChildren().add(winAudioSourcesComboBox);
		line.getChildren().add(sourceContainer);
		
		
		// All three pieces get the same top and bottom margins so they line up as one strip.
		HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceTypeContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}
	
	@Override
	public Pane getHoldLayout() {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox();
		line.setSpacing(0);
		
		// The hold row has only a device picker and no direction box, and its rounded left edge
		// starts the strip.
		Label sourcePrefix = new Label(Messages.getString("ObsToggleMuteVolumeAction.hold_source_prefix"));
		sourcePrefix.setStyle(         "-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 10 0 0 10;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;"
		);
		line.getChildren().add(sourcePrefix);
		
		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle(
					"-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
			    + "-fx-padding: 0 10 0 10;"
			    + "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
		);
		// Replaces the shared field as well, so whichever layout was built last receives the items
		// from later loadSource calls.
		winAudioSourcesComboBox = new ComboBox<String>();
		winAudioSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";"
			+ "-fx-background-radius: 10 10 10 10;"
			+ "-fx-border-width: 0px;"
			+ "-fx-text-fill: #ffffff;");
		winAudioSourcesComboBox.setCellFactory((ListView<String> p) -> {
	        return new ListCell<String>() {
	            @Override
	            protected void updateItem(String item, boolean empty) {
	                super.updateItem(item, empty);
	                if (!empty && item != null) {
	                    setText(item);
	                    setStyle("-fx-background-color: " + colorSecond + ";");
	                } else {
	                    setText(null);
	                    setStyle(null);
	                }
	            }
	        };
	    });
		winAudioSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setSource(winAudioSourcesComboBox.getValue());
				setSourceId(getIdFromName(source));		
				reEvaluateErrorLabel(errorLabel);
			}
		});
		sourceContainer.getChildren().add(winAudioSourcesComboBox);
		line.getChildren().add(sourceContainer);
		
		
		
		return line;
	}
	
	//
	// Misc
	//
	
	protected String getIdFromName(String name) {
		// Matching ignores case and returns the first hit, so "speakers" matches a device named
		// "Speakers"; with no hit, or a null name, the result is an empty string.
		for(WindowsAudioSource source : winAudioSources) {
			if(source.getName().equalsIgnoreCase(name)) {
				return source.getId();
			}
		}
		return "";
	}
	
	private int getSourceTypeByString(String value) {
		// Only the localized input label maps to input; any other label, the output one included,
		// maps to output.
		if(value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			return AUDIO_TYPE_INPUT;
		} else {
			return AUDIO_TYPE_OUTPUT;
		}
	}
	
	private void initAudioType() {
		// Sets the direction before loadSource because loadSource reads this combo box's value to
		// choose which list to fetch.
		winAudioSourceTypeComboBox.setValue(Messages.getString("WindowsAudio.source_type_output"));
		loadSource();
	}
	
	protected void loadSource() {
		if(getSourceTypeByString(winAudioSourceTypeComboBox.getValue()) == AUDIO_TYPE_INPUT) {
			// The list is assigned at once, on the calling thread, so getIdFromName sees the new
			// devices before the combo box shows them.
			winAudioSources = WindowsAudioApi.get().getSourcesIn();
		} else {
			winAudioSources = WindowsAudioApi.get().getSourcesOut();
		}
		// The item change runs later on the JavaFX application thread; the task reads the
		// winAudioSources field when it runs, not when it is scheduled.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Clearing first stops names from an earlier direction or an earlier load from
				// staying in the list.
				winAudioSourcesComboBox.getItems().clear();
				for(WindowsAudioSource source : winAudioSources) {
					winAudioSourcesComboBox.getItems().add(source.getName());
				}
			}
		});
	}
}
