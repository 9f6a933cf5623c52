/*
 * Defines a trigger block that matches an OBS source becoming muted or unmuted. Its persisted
 * state is a source name and a mute flag. toJson writes them, fromJsonString reads them back, and
 * getUserDataString and toDetailedString render them as text. getActionLayout builds a row with a
 * source combo box and a muted/unmuted combo box, and their action handlers write straight into
 * those two fields.
 */
package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.states.States;
import app.core.themes.ThemeUtil;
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

public class OnObsSourceMutedEvent extends BaseAction {

	private static final long serialVersionUID = -3813436210107417347L;

	public static final String TYPE = "ON_OBS_SOURCE_MUTED";

	public static final String PRETTY_TYPE = "When OBS source";

	public static final int THEME_COLOR_INDEX = 0;

	/**
	 * These key strings are the persisted format shared by toJson and fromJsonString.
	 */
	private static final String KEY_SOURCE_NAME = "KEY_SOURCE_NAME";
	private static final String KEY_MUTE_STATE = "KEY_MUTE_STATE";

	/**
	 * Starts empty; a JSON load without the source key sets it to error instead.
	 */
	private String sourceName = "";
	private boolean isMuted = false;

	private ComboBox<String> obsSourcesComboBox;
	private ComboBox<String> valueCombobox;

	@Override
	public String getActionType() {
		return "ON_STATE_AWARENESS_CHANGE";
	}

	@Override
	public void doAction() {

	}

	@Override
	public String toJsonString() {
		JSONObject jsonObject = toJson();
		return jsonObject.toString();
	}

	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_SOURCE_NAME, sourceName);
		jsonObject.put(KEY_MUTE_STATE, isMuted);

		return jsonObject;
	}

	@Override
	public void fromJsonString(final String jsonString) {

		JSONObject jsonObject = new JSONObject(jsonString);

		// Unlike the filter event, a missing key does not keep the current value. A missing source
		// becomes error, and a missing mute flag becomes false.
		sourceName = jsonObject.optString(KEY_SOURCE_NAME, "error");
		isMuted = jsonObject.optBoolean(KEY_MUTE_STATE, false);
	}

	@Override
	public String toDetailedString() {
		StringBuilder detail = new StringBuilder().append("[").append(getTypeString()).append("] ")
				.append(getUserDataString());

		return detail.toString();
	}

	@Override
	public String getTypeString() {

		return PRETTY_TYPE;

	}

	@Override
	public String getUserDataString() {
		// Example: source Mic with the flag set gives "Mic is Muted"; toDetailedString prefixes
		// "[When OBS source] ".
		return sourceName + " is " + (isMuted ? "Muted" : "Not Muted");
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

	@Override
	public boolean isEvent() {
		return true;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public boolean isMuted() {
		return isMuted;
	}

	/**
	 * Called by the value box handler with true only when States.VALUE_MUTED is chosen.
	 */
	public void setMuted(boolean isVisible) {
		this.isMuted = isVisible;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// Both theme colours become hex strings once and feed every inline style below, including
		// the cell factories.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(getTypeString());
		// This label rounds the top-left corner and the switch container rounds the top-right, so
		// the four pieces read as one bar.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

		obsSourcesComboBox = new ComboBox<String>();
		obsSourcesComboBox.setStyle(
				"-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
						+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;"

		);
		// List cells are reused, so empty cells must clear text and style or they keep an earlier
		// item's background.
		obsSourcesComboBox.setCellFactory(listView -> new ListCell<String>() {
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
		// Writes the chosen source straight back. Unlike the filter event, there is no dependent
		// list to reset.
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				OnObsSourceMutedEvent.this.setSourceName(obsSourcesComboBox.getValue());
			}
		});

		// The source list arrives later on the JavaFX thread, while the stored name is shown at
		// once as the value.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				obsSourcesComboBox.getItems().addAll(Obs.get().getSourcesStrings());
			}
		});
		obsSourcesComboBox.setValue(sourceName);
		sourceContainer.getChildren().add(obsSourcesComboBox);

		line.getChildren().add(sourceContainer);

		// Fixed wording, so the row reads as: When OBS source, source, becomes, muted value.
		Label sourcePrefix = new Label("becomes");
		sourcePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(sourcePrefix);

		StackPane switchContainer = new StackPane();
		switchContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 0 0;" + "-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(
				"-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
						+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;"

		);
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
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				String value = valueCombobox.getValue();
				// Only States.VALUE_MUTED stores true; any other value, such as
				// States.VALUE_UNMUTED, stores false.
				setMuted(value.equals(States.VALUE_MUTED));
			}
		});
		// The value comes from the field before the two choices are added, which the ComboBox
		// accepts.
		valueCombobox.setValue(isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
		valueCombobox.getItems().add(States.VALUE_MUTED);
		valueCombobox.getItems().add(States.VALUE_UNMUTED);

		switchContainer.getChildren().add(valueCombobox);

		line.getChildren().add(switchContainer);

		// add margins
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		// The same top and bottom margin on every child keeps them aligned; zero side margins let
		// the pieces touch.
		HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(switchContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
