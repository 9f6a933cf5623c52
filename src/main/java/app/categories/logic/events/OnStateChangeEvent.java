/*
 * Models an event that matches when an OBS recording, streaming or scene state does or does not
 * equal a chosen value, and builds its editor row. The stateId picks the label text and the values
 * offered. The state value and the is/is-not flag are kept in fields that the two combo boxes
 * write to. Those fields go out through toJson and come back through fromJsonString.
 * getActionLayout must run before reloadLists, because it creates the combo box that reloadLists
 * fills.
 */
package app.categories.logic.events;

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
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * The stateId is compared with equalsIgnoreCase throughout, so "state_id_on_obs_scene_changed"
 * selects the same branch as the upper-case form.
 */
public class OnStateChangeEvent extends BaseAction {

	private static final long serialVersionUID = -3815736215307417777L;

	public static final String TYPE = "ON_STATE_CHANGE";
	public static final String PRETTY_TYPE = "On state changes to";
	public static final int THEME_COLOR_INDEX = 0;

	private static final String KEY_STATE = "KEY_STATE";
	private static final String KEY_STATE_ID = "KEY_STATE_ID";
	private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";

	/**
	 * The value the state must match (or must not match, when doesNotEqual is true). It starts
	 * empty rather than null.
	 */
	private String state = "";
	/**
	 * Picks which OBS state is watched. Any id that matches none of the three known ids gets the
	 * generic PRETTY_TYPE label and an empty value list.
	 */
	private String stateId = "";
	private boolean doesNotEqual = false;

	// OpenJFX Gui elements
	private ComboBox<String> isorisnotCombobox;
	/**
	 * Both combo boxes are created anew on each getActionLayout call and write their selections
	 * straight back into the fields above.
	 */
	private ComboBox<String> valueCombobox;

	@Override
	public void doAction() {
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_STATE, state);
		jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);
		jsonObject.put(KEY_STATE_ID, stateId);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_STATE))
			state = jsonObject.getString(KEY_STATE);
		if (jsonObject.has(KEY_STATE_ID))
			stateId = jsonObject.getString(KEY_STATE_ID);
		if (jsonObject.has(KEY_IS_NOT_EQUAL))
			doesNotEqual = jsonObject.getBoolean(KEY_IS_NOT_EQUAL);
	}

	@Override
	public String toDetailedString() {
		// With the flag set and state "stopped", this yields "[<type label>]  IS NOT stopped",
		// with two spaces, because the user-data text begins with its own space.
		return new StringBuilder("[").append(getTypeString()).append("] ").append(getUserDataString()).toString();
	}

	@Override
	public String getTypeString() {
		// The three known ids map to localized labels; the first match wins and the rest are not
		// checked.
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")) {
			return Messages.getString("OnStateChangeEvent.on_obs_recording");
		}
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")) {
			return Messages.getString("OnStateChangeEvent.on_obs_streaming");
		}
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
			return Messages.getString("OnStateChangeEvent.on_obs_scene_change");
		}
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// The negated form includes the state as-is, whereas the plain branch below maps a null
		// state to "".
		if (doesNotEqual)
			return new StringBuilder(" IS NOT ").append(state).toString();
		return (state == null ? "" : state);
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
		return true;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	public String getStateValue() {
		return state;
	}

	public void setStateValue(String stateValue) {
		this.state = stateValue;
	}

	public boolean isDoesNotEqual() {
		return doesNotEqual;
	}

	public void setDoesNotEqual(boolean doesNotEqual) {
		this.doesNotEqual = doesNotEqual;
	}

	public String getStateId() {
		return stateId;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		// The row reads as one bar: the prefix label rounds only its top-left corner, the middle
		// pieces have square corners, and the value container rounds only its top-right corner.
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";").append("-fx-background-radius: 10 0 0 0;")
				.append(" -fx-pref-height: 36px;").append("-fx-padding: 0 0 0 20;").append("-fx-text-fill: #ffffff;").toString());
		line.getChildren().add(ifPrefix);

		StackPane isorisnotContainer = new StackPane();
		isorisnotContainer.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";").append("	-fx-pref-height: 36px;")
				.append("-fx-padding: 0 10 0 10;").append("-fx-background-radius: 0 0 0 0;").append("-fx-text-fill: #ffffff;").toString());

		isorisnotCombobox = new ComboBox<String>();
		isorisnotCombobox.setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";")
				.append("-fx-background-radius: 10 10 10 10;").append("-fx-border-width: 0px;").append("-fx-text-fill: #ffffff;").toString());

		// Each dropdown cell uses the dark theme color, and empty cells reset both text and style,
		// so recycled cells do not keep an old item's look.
		isorisnotCombobox.setCellFactory((ListView<String> lv) -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";").toString());
				}
			}
		});
		isorisnotCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Only the exact text "is not" turns the flag on; any other value, such as "is",
				// clears it.
				setDoesNotEqual(isorisnotCombobox.getValue().equals("is not"));
			}
		});

		// The value is set before the two items are added, so it reflects the stored flag.
		isorisnotCombobox.setValue(doesNotEqual ? "is not" : "is");
		isorisnotCombobox.getItems().add("is");
		isorisnotCombobox.getItems().add("is not");
		isorisnotContainer.getChildren().add(isorisnotCombobox);
		line.getChildren().add(isorisnotContainer);

		// Scene-change events get an extra "changed to" label between the is/is-not box and the
		// value box, with the same vertical margins as the other segments.
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
			Label changeTo = new Label(Messages.getString("OnStateChangeEvent.scene_changed_to"));
			changeTo.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";").append("-fx-background-radius: 0 0 0 0;")
					.append(" -fx-pref-height: 36px;").append("-fx-padding: 0 0 0 0;").append("-fx-text-fill: #ffffff;").toString());
			line.getChildren().add(changeTo);
			HBox.setMargin(changeTo, new Insets(topMargin, 0, bottomMargin, 0));
		}

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";").append("	-fx-pref-height: 36px;")
				.append("-fx-padding: 0 10 0 10;").append("-fx-background-radius: 0 10 0 0;").append("-fx-text-fill: #ffffff;").toString());

		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";")
				.append("-fx-background-radius: 10 10 10 10;").append("-fx-border-width: 0px;").append("-fx-text-fill: #ffffff;").toString());

		valueCombobox.setCellFactory((ListView<String> lv) -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";").toString());
				}
			}
		});

		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// A null value is ignored, so clearing the box does not wipe the stored state.
				if (valueCombobox.getValue() != null) {
					setStateValue(valueCombobox.getValue());
				}
			}
		});

		// The stored state is shown even though the value list has not been filled yet;
		// reloadLists runs at the end of this method.
		valueCombobox.setValue(getStateValue());

		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(isorisnotContainer, new Insets(topMargin, 0, bottomMargin, 0));

		reloadLists();
		return line;
	}

	/**
	 * Replaces the value choices according to stateId: six fixed recording states, four fixed
	 * streaming states, or the scene names from the Obs singleton at the moment the layout is
	 * built.
	 */
	private void reloadLists() {
		valueCombobox.getItems().clear();
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")) {
			valueCombobox.getItems().addAll(new String[] { "starting", "started", "stopping", "stopped", "paused", "resumed" });
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")) {
			valueCombobox.getItems().addAll(new String[] { "starting", "started", "stopping", "stopped" });
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
			valueCombobox.getItems().addAll(Obs.get().getScenesStrings());
		}
	}
}
