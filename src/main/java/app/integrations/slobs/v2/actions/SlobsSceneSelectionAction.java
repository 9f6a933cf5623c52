/*
 * Action that switches Streamlabs OBS to one chosen scene. The target is held in sceneObject. In
 * the editor, the combo box built by getActionLayout sets it through setScene. It is saved by
 * toJson as a nested scene object and restored by fromJsonString, which also migrates an older
 * plain-string form. When run, doAction hands it to StreamlabsOBS.changeScene. isValid and
 * getInvalidMessage both reject a missing scene or one whose name is blank, so the UI can flag the
 * action before it runs.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsScene;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SlobsSceneSelectionAction extends BaseAction {

    /** Serialization ID */
    private static final long serialVersionUID = 4467988449868482902L;
    /**
     * Written under "KEY_TYPE" in toJson, where it marks the JSON as belonging to this class.
     */
    public static final String TYPE = "SLOBS_SCENE_SELECTION_ACTION";
    private static final String TYPE_PRETTY = "SLOBS Scene Selection"; 
	
	/** The index of the color theme this component belongs to. */
	public static final int THEME_COLOR_INDEX = 9;
    
    /** Key to identify the scene value in the data bundle. */
    private final static String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";
    
    /** The scene this action switches to. */
    private StreamlabsObsScene sceneObject = null;
    
	/** The combo box to edit the scene value in the UI. */
    private ComboBox<StreamlabsObsScene> valueCombobox; 
    

	/**
	 * The scene is passed as is with no null check here; a missing scene is reported through
	 * isValid instead.
	 */
	@Override
	public void doAction() {
		StreamlabsOBS.get().changeScene(sceneObject);
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		// The key is left out when no scene is set. Reloading such JSON therefore keeps
		// sceneObject null, and the action stays invalid.
		if (sceneObject != null) { jsonObject.put(KEY_SCENE_VALUE, sceneObject.toJson()); }
		return jsonObject;
	}

	/**
	 * If KEY_SCENE_VALUE is missing, the current sceneObject is left untouched rather than reset.
	 */
	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_SCENE_VALUE)) {
			// The stored value's runtime type selects the loader: a string is passed to
			// StreamlabsObsScene.migrate, and anything else is read as a JSON object by fromJson.
			if(jsonObject.get(KEY_SCENE_VALUE) instanceof String) {
				//migration loading since this was just a string before
				sceneObject = StreamlabsObsScene.migrate(jsonObject.getString(KEY_SCENE_VALUE));
			} else {
				sceneObject = StreamlabsObsScene.fromJson(jsonObject.getJSONObject(KEY_SCENE_VALUE));	
			}
		}
	}

	/**
	 * An unset scene produces "Change Streamlabs OBS scene to <ERROR scene not set>" by way of
	 * getUserDataString.
	 */
	@Override
	public String toDetailedString() {
		return "Change Streamlabs OBS scene to "+getUserDataString();
	}

	@Override
	public String getTypeString() {
		return TYPE_PRETTY;
	}

	@Override
	public String getUserDataString() {
		if(sceneObject == null ) {
			return "<ERROR scene not set>";
		}
		return sceneObject.getName();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	/**
	 * Sets the scene value.
	 *
	 * @param slobsScene the new scene value
	 */
	public void setScene(StreamlabsObsScene slobsScene) {
		sceneObject = slobsScene;
	}

	/**
	 * Gets the scene.
	 *
	 * @return the scene value
	 */
	public StreamlabsObsScene getScene() {
		return sceneObject;
	}
	
	
    @Override
    public boolean isEditable() {
        return false;
    }
    
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom,
			Hyperlink errorLabel, int level) {
        // The level is recorded before anything is built, so it holds even though the returned row
        // does not use it directly.
        setLevel(level);

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);
        
        Label ifPrefix = new Label(getTypeString()); //$NON-NLS-1$

        // The left corners take the override radii and the right corners stay square, so this
        // label joins the value box, whose right corners are rounded to 10.
        ifPrefix.setStyle(
        		"-fx-background-color: " + color + ";" +
        				"-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+";" +
        				" -fx-pref-height: 36px;"+
        				"-fx-padding: 0 0 0 20;" +
        				"-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);
        
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" +
						"	-fx-pref-height: 36px;"+
						"-fx-padding: 0 10 0 10;" +
						"-fx-background-radius: 0 10 10 0;" +
						"-fx-text-fill: #ffffff;");

      // A new combo box is made on each layout call, and the field points to the most recent one.
      valueCombobox = new ComboBox<>();
      valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
    		  "-fx-background-radius: "+("10 10 10 10")+";" +
			  "-fx-border-width: 0px;" +
			  "-fx-text-fill: #ffffff;");
      // List cells show the scene's name rather than the object's string form, on the dark theme
      // colour.
      valueCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsScene>(){
    	  @Override
          protected void updateItem(StreamlabsObsScene item, boolean empty) {
              super.updateItem(item, empty);
              if (empty || item == null) {
                  setText(null);
                  setStyle(null);
              } else {
                  setText(item.getName());
                  setStyle("-fx-background-color: " +  colorSecond + ";");
              }
      
          }
    });
      // A selection updates the scene and then re-checks the error label right away, so the
      // invalid hint clears as soon as a scene is picked.
      valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
          @Override
          public void handle(ActionEvent event) {
        	  setScene(valueCombobox.getValue());
              reEvaluateErrorLabel(errorLabel);
          }
      });


      // The list is a snapshot of the scenes known at build time; scenes added later appear only
      // when the layout is built again.
      valueCombobox.getItems().addAll(StreamlabsOBS.get().getScenes()); //$NON-NLS-1$
      
      // Only a scene that is already set is preselected; otherwise the box starts empty and the
      // action remains invalid.
      if(getScene() != null) {
          valueCombobox.setValue(getScene()); //$NON-NLS-1$
      }

      valueContainer.getChildren().add(valueCombobox);
      
      line.getChildren().add(valueContainer);
      HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
      HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

	 return line;
	}
	
	@Override 
	public boolean isValid() {
		// The null check must come before the name check, because calling getName on a null scene
		// would throw.
		if (sceneObject == null) return false;
		if(sceneObject.getName().trim().isEmpty()) return false;
		return super.isValid();
	}
	
	/**
	 * Mirrors the checks in isValid, so that both failures, no scene and a blank name, show the
	 * same "no scene selected" message.
	 */
	@Override
	public String getInvalidMessage() {
		if (sceneObject == null) { return Messages.getString("SlobsSceneSelectionAction.msg_no_scene_selected"); }
		if(sceneObject.getName().trim().isEmpty()) { return Messages.getString("SlobsSceneSelectionAction.msg_no_scene_selected"); }
		return super.getInvalidMessage();
	}

}
