/*
 * Defines an action that stores one OBS scene name and, when run, sets that scene as the OBS
 * preview scene through Obs.get(). The name is saved to and read from JSON under KEY_SCENE_VALUE,
 * with TYPE telling it apart from the scene selection action. getActionLayout builds a label plus
 * combo box row; the combo box shows the stored name at once, its scene list is filled later on
 * the JavaFX thread, and choosing a listed scene updates sceneName. No validation or error label
 * is wired into this row.
 */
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
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSetPreviewSceneAction extends BaseAction {
    private static final long	serialVersionUID	= 2563982239885130466L;

    // VARS
    public static final String	TYPE				= "OBS_SET_PREVIEW_SCENE_ACTION";
    /**
     * Text shown in the row's left label and in toDetailedString.
     */
    private static final String	PRETTY_TYPE			= "OBS Preview Scene";
    public static final int		THEME_COLOR_INDEX	= 9;

    private static final String	KEY_SCENE_VALUE		= "KEY_SCENE_VALUE";

    // JSON
    private String				sceneName			= "";

    // JFX items
    private ComboBox<String>	valueCombobox;

    @Override
    public void doAction() {
	// Looks up the stored name among the scenes Obs knows when run and makes that scene the
	// preview.
	Obs.get().getSceneByName(sceneName).setAsPreview();
    }

    @Override
    public String toJsonString() {
	return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
	JSONObject j = new JSONObject();
	j.put("KEY_TYPE", TYPE);
	j.put(KEY_SCENE_VALUE, sceneName);
	return j;
    }

    @Override
    public void fromJsonString(String obsSceneJsonString) {
	// An absent key leaves sceneName unchanged; malformed text throws from the JSONObject
	// constructor.
	JSONObject j = new JSONObject(obsSceneJsonString);
	if (j.has(KEY_SCENE_VALUE))
	    sceneName = j.getString(KEY_SCENE_VALUE);
    }

    @Override
    public String toDetailedString() {
	// For scene "Intro" this gives "[OBS Preview Scene] Intro".
	return new StringBuilder().append("[").append(getTypeString()).append("] ").append(getUserDataString()).toString();
    }

    public void setSceneName(String sceneName) {
	// Stores the argument as given; null is not replaced with "".
	this.sceneName = sceneName;
    }

    public String getSceneName() {
	return sceneName;
    }

    @Override
    public String getTypeString() {
	return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
	return sceneName;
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
	// Unlike the other two actions, this one reports itself as editable.
	return true;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
	String color = ColorUtil.getHexStringFromColor(getColorPrimary());
	String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

	HBox line = new HBox(0);
	// Let's analyze each section of the layout

	// ###################
	// IF
	Label ifPrefix = new Label(getTypeString());
	// Left corners use the caller's radii; the right side stays square so it meets valueContainer.
	ifPrefix.setStyle("-fx-background-color: " + color + ";" //
		+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" //
		+ " -fx-pref-height: 36px;" //
		+ "-fx-padding: 0 0 0 20;" //
		+ "-fx-text-fill: #ffffff;" //
	);
	line.getChildren().add(ifPrefix);

	// ###################
	// Let's go value
	StackPane valueContainer = new StackPane();
	valueContainer.setStyle("-fx-background-color: " + color + ";" //
		+ "	-fx-pref-height: 36px;" //
		+ "-fx-padding: 0 10 0 10;" //
		+ "-fx-background-radius: 0 10 10 0;" //
		+ "-fx-text-fill: #ffffff;" //
	);

	valueCombobox = new ComboBox<String>();
	valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" //
		+ "-fx-background-radius: 10 10 10 10;" //
		+ "-fx-border-width: 0px;" //
		+ "-fx-text-fill: #ffffff;" //
	);
	// This sets the color of the items on the popup
	valueCombobox.setCellFactory(lv -> new ListCell<String>() {
	    // Empty cells clear text and style because cells are reused across items.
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
	valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
	    @Override
	    public void handle(ActionEvent event) {
		// Only values present in the item list are saved, so null and the "not connected"
		// placeholder never reach sceneName.
		if (valueCombobox.getItems().contains(valueCombobox.getValue())) {
		    setSceneName(valueCombobox.getValue());
		}
	    }
	});
	// Let's set the current name
	valueCombobox.setValue(sceneName);

	// The list is filled in a later JavaFX pulse, after this method has returned the row, so the
	// stored name set above is visible before the scene names arrive.
	Platform.runLater(new Runnable() {
	    @Override
	    public void run() {
		valueCombobox.getItems().addAll(Obs.get().getScenesStrings());

		// Let's add a nice message if nothing available
		if (valueCombobox.getItems().size() < 1 && Tools.isNullOrEmpty(sceneName)) {
		    // Shown only when Obs returned no scenes and no name is stored; since it is not an
		    // item, the handler will not save it.
		    valueCombobox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
		}

	    }
	});

	valueContainer.getChildren().add(valueCombobox);
	line.getChildren().add(valueContainer);

	// ###################
	// Let's go margins
	HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
	// Equal top and bottom margins keep both parts aligned.
	HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

	return line;
    }
}
