/*
 * Holds the settings of an event that fires on the visibility of an OBS source: the source name
 * and whether it should be visible or hidden. toJson and fromJsonString turn these two fields into
 * JSON and back, with fallbacks for missing keys. getActionLayout builds an editable row of labels
 * and two combo boxes. Each combo box's action handler writes the user's choice straight into the
 * fields, so the next toJson call saves what the row shows. Colours are read from the current
 * theme at the index in THEME_COLOR_INDEX.
 */
package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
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

public class OnObsSourceVisibilityEvent extends BaseAction {

	private static final long serialVersionUID = -3813436234307417347L;
	public static final String TYPE = "ON_OBS_SOURCE_VISIBILITY";
	public static final String PRETTY_TYPE = "When OBS source";
	public static final int THEME_COLOR_INDEX = 0;
	
	private final static String KEY_SCENE_NAME = "KEY_SCENE_NAME", KEY_SOURCE_NAME = "KEY_SOURCE_NAME", KEY_VISIBILITY = "KEY_VISIBILITY";
    
	/**
	 * Starts empty on a new instance. fromJsonString sets it to "error" when the JSON has no
	 * source key.
	 */
	private String sourceName = "";
	private boolean isVisible = false;
	
    @Override
    public void doAction() {}
    
    @Override
    public void cleanUp() {}

	@Override
	public String getActionType() {
		// This constant differs from TYPE, which is the value toJson writes under KEY_TYPE.
		return("ON_STATE_CHANGE");
	}

	@Override
	public String toJsonString() {
		return(toJson().toString());
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();


		// KEY_TYPE is written next to the settings, but fromJsonString only reads the source and
		// visibility keys back.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_SOURCE_NAME, sourceName);
		jsonObject.put(KEY_VISIBILITY, isVisible);
		
		return(jsonObject);
	}

	@Override
	public void fromJsonString(String jsonExcerpt) {
		// The org.json constructor throws a JSONException on text that is not a JSON object.
		// Missing keys fall back to defaults: {"KEY_SOURCE_NAME":"Cam"} gives sourceName "Cam" and
		// isVisible false.
		JSONObject jsonObject = new JSONObject(jsonExcerpt);
		
		this.sourceName = jsonObject.optString(KEY_SOURCE_NAME, "error");
		this.isVisible = jsonObject.optBoolean(KEY_VISIBILITY, false);
	}

	@Override
	public String toDetailedString() {
		// With sourceName "Cam" and isVisible true, this gives "[When OBS source] Cam is visible".
		return("[" + getTypeString() + "] " + getUserDataString());
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return sourceName + " is " + (isVisible ? "visible" : "invisible");
	}

	@Override
	public Color getColorPrimary() {
		// The theme is read on every call, so a theme change shows up the next time the layout is
		// built.
		return (ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
	}

	@Override
	public Color getColorPrimaryDark() {
		return (ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
	}

	@Override
	public boolean isEditable() {
		return (true);
	}
	
	@Override
	public boolean isEvent() {
		return(true);
	}

	/**
	 * @return the sourceName
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * @param sourceName the sourceName to set
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * @return the isVisible
	 */
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * @param isVisible the isVisible to set
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	/**
	 * These are reassigned on each getActionLayout call, so they refer to the combo boxes of the
	 * most recently built row.
	 */
	private ComboBox<String> obsSourcesComboBox, valueCombobox;

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Both colours become hex strings so they can be put into the inline CSS below.
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		final HBox line = new HBox(0);

		final Label ifPrefix = new Label(getTypeString());
		// Only the top-left corner is rounded here and only the top-right corner on
		// switchContainer, so the row looks like one bar with rounded top corners.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 10 0 0 0;" +
				" -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		final StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle(
                "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

		obsSourcesComboBox = new ComboBox<>();
		obsSourcesComboBox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
		// Cells are reused, so an empty cell must clear both its text and its style, or it keeps a
		// stale name and background.
		obsSourcesComboBox.setCellFactory(lv -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(
	                "-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Setting the field here means toJson reflects the choice with no separate save
				// step.
				setSourceName(obsSourcesComboBox.getValue());
			}});
		// Source names come first and scene names follow in the same list. A name found in both
		// lists appears twice.
		obsSourcesComboBox.getItems().addAll(Obs.get().getSourcesStrings());
		obsSourcesComboBox.getItems().addAll(Obs.get().getScenesStrings());
		// A JavaFX ComboBox accepts a value that is not among its items, so a saved name still
		// shows when OBS no longer lists it.
		obsSourcesComboBox.setValue(sourceName);

		sourceContainer.getChildren().add(obsSourcesComboBox);
		line.getChildren().add(sourceContainer);
		
		final Label sourcePrefix = new Label("becomes");
		sourcePrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0;" +
				" -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
		line.getChildren().add(sourcePrefix);

		// The top-right radius on this last container closes the bar's rounded top edge.
		final StackPane switchContainer = new StackPane();
		switchContainer.setStyle(
                "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
		valueCombobox.setCellFactory(lv -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(
	                "-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// The flag is true only when the chosen text equals the localized "visible"
				// string; any other choice sets it false.
				setVisible(valueCombobox.getValue().equals(Messages.getString("General_visible")));
			}});
		
		// The displayed value uses the same localized strings the handler compares against, so a
		// loaded flag shows correctly and round-trips.
		valueCombobox.setValue(isVisible ? Messages.getString("General_visible") : Messages.getString("General_hidden"));
		valueCombobox.getItems().add(Messages.getString("General_visible"));
		valueCombobox.getItems().add(Messages.getString("General_hidden"));
		
		switchContainer.getChildren().add(valueCombobox);
		line.getChildren().add(switchContainer);

		// Each child gets the same top and bottom margins, so labels and containers line up
		// vertically within the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(switchContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return(line);
	}
}
