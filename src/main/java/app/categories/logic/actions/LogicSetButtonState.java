/*
 * Holds one on/off flag, saved under its own JSON key beside the type tag and read back only when
 * that key is present. The layout method builds a prefix label and a combo box offering "On" and
 * "Off". Choosing an entry writes the flag through setValueIsSet, so the JSON written later
 * reflects the last choice. doAction does nothing here.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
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

public class LogicSetButtonState extends BaseAction {
	private static final long serialVersionUID = -3805036215307498611L;

	public static final String TYPE = "LOGIC_SET_BUTTON_STATE_ACTION";

	public static final String PRETTY_TYPE = "Set Button State";

	public static final int THEME_COLOR_INDEX = 1;

	private static final String KEY_STATE_TRUEFALSE = "KEY_STATE_TRUEFALSE";

	/**
	 * False until JSON or the combo box sets it.
	 */
	private boolean isValueSet = false;

	private ComboBox<String> valueCombobox;

	@Override
	public void doAction() {

	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);

		jsonObject.put(KEY_STATE_TRUEFALSE, isValueSet);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_STATE_TRUEFALSE)) {
			isValueSet = jsonObject.getBoolean(KEY_STATE_TRUEFALSE);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// The leading space lands after the type bracket, so toDetailedString gives "[Set Button
		// State]  ON" with two spaces.
		return (isValueSet ? " ON" : " OFF");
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

	public boolean isValueSet() {
		return isValueSet;
	}

	public void setValueIsSet(boolean isRequirementOn) {
		this.isValueSet = isRequirementOn;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		final HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("LogicSetButtonState.prefix"));
		// The left corners take the caller's override radii and the right corners stay square,
		// because the value container that follows rounds the right end.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");
		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		
		// List cells are reused, so an empty cell must clear both text and style or it would keep
		// the dark background of an item it showed before.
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
				// Any value other than the exact string "On" counts as off.
				setValueIsSet(valueCombobox.getValue().equals("On"));
			}
		});

		// The selection is set from the stored flag before the items are added; a combo box
		// accepts a value not yet in its list. If this fires the action handler, it only stores
		// the same flag back.
		valueCombobox.setValue(isValueSet ? "On" : "Off");
		valueCombobox.getItems().add("On");
		valueCombobox.getItems().add("Off");
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
