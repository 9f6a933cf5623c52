package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSetSceneCollectionAction extends BaseAction {

	private static final long serialVersionUID = 2569383536995136966L;

	/* Type */
	public static final String TYPE = "OBS_SET_SCENE_SELECTION_ACTION";
	
	private static final String PRETTY_TYPE = "OBS Set Scene Collection";
	
	// Constants
	public final static int THEME_COLOR_INDEX = 9;
	
	/* > Keys */
	private static final String KEY_PROFILE = "KEY_SCENE_COL";
	
	/* Data */
	private String sceneCollectionName = "";
	
	/* Content */
	private ComboBox<String> valueCombobox;
	
	/**
	 * This method gets called when the action should fire.
	 */
	@Override
	public void doAction() {

		Obs.get().getSceneCollectionByName(sceneCollectionName).setActive();

	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	/**
	 * This methods creates a JSON representation of this object.
	 * @return JSONObject
	 */
	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();
		// The stored JSON carries this exact TYPE value under KEY_TYPE.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_PROFILE, sceneCollectionName);
		
		return jsonObject;
	}

	/**
	 * This methods creates the object from a JSON string.
	 * @param jsonString
	 */
	@Override
	public void fromJsonString(String jsonString) {
		
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_PROFILE)) {
			// If the key is missing, the current name is kept, which is "" for a new action.
			sceneCollectionName = jsonObject.getString(KEY_PROFILE);
		}
		
	}

	@Override
	public String toDetailedString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(getTypeString()).append("] ").append(getUserDataString());
		return sb.toString();
	}
	
	public void setSceneCollectionName(String profileName) {
		this.sceneCollectionName = profileName;
	}
	
	public String getSceneCollectionName() {
		return this.sceneCollectionName;
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return sceneCollectionName;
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

	/**
	 * Checks if this action is valid.
	 */
	@Override
	public boolean isValid() {

		// Names made only of whitespace count as missing, and the check runs before the superclass
		// checks.
		if (sceneCollectionName == null || sceneCollectionName.trim().isEmpty()) return false;
		
		return super.isValid();
	}

	/**
	 * 
	 * This method returns an invalid message response. If the field sceneCollectionName is empty, an
	 * invalid message is returned, otherwise the message of the super class is returned.
	 * 
	 * @return String
	 */
	@Override
	public String getInvalidMessage() {

		// This uses the same test as isValid, so the message matches that result.
		if (sceneCollectionName == null || sceneCollectionName.trim().isEmpty()) {
			return Messages.getString("ObsSetProfileAction.no_scene_collection_name");
		}
		
		return super.getInvalidMessage();
	}

	/**
	 * Creates the GUI represenation of this action. This method return a HBox object with the
	 * appropriate margin set.
	 * 
	 * @param radius
	 * @param topMargin
	 * @param bottomMargin
	 * @param overrideRadiusLeftTop
	 * @param overrideRadiusLeftBottom
	 * @param errorLabel
	 * @param level
	 * 
	 * @return HBox The layout of this action.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin,
			int overrideRadiusLeftTop, int overrideRadiusLeftBottom, Hyperlink errorLabel, int level) {
		
		this.setLevel(level);
		
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(Messages.getString("ObsSetSceneCollectionAction.prefix_set_scene_collection"));
		// Only the left corners are rounded, so the prefix joins the value container, whose right
		// corners are rounded.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" +
				"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;" +
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" + 
				"-fx-padding: 0 10 0 10;" + 
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-text-fill: #ffffff;");
		
		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(
				"-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" + 
				"-fx-text-fill: #ffffff;");
		
		// Change the style of the list, to match the style of the combobox
		valueCombobox.setCellFactory(lv -> {
			
			return new ListCell<String>() {
			
			    @Override
			    protected void updateItem(String item, boolean empty) {
			        super.updateItem(item, empty);
			        
			        // Cells are reused, so empty cells must clear both text and style or they keep
			        // an earlier item's look.
			        if (empty || item == null) {
			        	
			        	setText(null);
			        	setStyle(null);
			        	
			        } else {
			        	
			        	setText(item);
			        	setStyle("-fx-background-color: " + colorSecond +";");
			        	
			        }	
			        
			    }
			};
			
		});
		
		// Store the chosen value and update the error label
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {   
			@Override
			public void handle(ActionEvent event) {
				// Only values present in the item list are stored. The "not connected" text set
				// below is never among the items, so showing it cannot overwrite the saved name.
				if (valueCombobox.getItems().contains(valueCombobox.getValue())) {
					setSceneCollectionName(valueCombobox.getValue());
				}
				// The error label is re-evaluated even when the chosen value was not stored.
				reEvaluateErrorLabel(errorLabel);
	        }
		});
		
		// The saved name is shown before the items exist, so it can show even if it is not in the
		// list.
		valueCombobox.setValue(sceneCollectionName);
		
		// Items are filled in later on the JavaFX application thread, after this layout has been
		// returned. A new ComboBox is made on every call, so appending does not duplicate entries.
		Platform.runLater(new Runnable() {
            @Override public void run() {
            	
            	valueCombobox.getItems().addAll(Obs.get().getSceneCollections());

        		// The placeholder appears only when no collections were returned and no name is
        		// saved. A saved name stays visible even if it is missing from the list.
        		if (valueCombobox.getItems().size() < 1 && Tools.isNullOrEmpty(sceneCollectionName)) {
        			valueCombobox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
        		}
            }
        });
		
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);
		
		// Both parts get the same vertical margins so they stay aligned in the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
		
	}

}
