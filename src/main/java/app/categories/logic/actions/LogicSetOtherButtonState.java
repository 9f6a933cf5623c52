/*
 * Holds an on/off flag together with a button id string, both written to JSON next to the type tag
 * and each read back only if its key is present. The layout method lays out a prefix label, an
 * On/Off combo box, a second label and a text field. It attaches handlers so the combo box writes
 * the flag and the text field writes the id as the user edits. The row reuses the prefix message
 * key and the display name of the single-button variant. doAction does nothing here.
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
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicSetOtherButtonState extends BaseAction {
	private static final long serialVersionUID = -3805030915302198667L;

	public static final String TYPE = "LOGIC_SET_OTHER_BUTTON_STATE_ACTION";

	public static final String PRETTY_TYPE = "Set Button State";

	public static final int THEME_COLOR_INDEX = 1;

	private static final String KEY_STATE_TRUEFALSE = "KEY_STATE_TRUEFALSE";

	private static final String KEY_BUTTON_ID = "KEY_BUTTON_ID";

	private boolean isValueSet = false;

	/**
	 * Kept as free text; nothing here checks that it names an existing button.
	 */
	private String buttonId = "";

	private ComboBox<String> valueCombobox;

	private TextField idField;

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

		jsonObject.put(KEY_BUTTON_ID, buttonId);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_STATE_TRUEFALSE)) {
			isValueSet = jsonObject.getBoolean(KEY_STATE_TRUEFALSE);
		}

		if (jsonObject.has(KEY_BUTTON_ID)) {
			// Only the keys present are applied, so JSON carrying just the flag keeps the current
			// id.
			buttonId = jsonObject.getString(KEY_BUTTON_ID);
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
		// With the flag on and id "7" this builds " ON for button 7", and toDetailedString then
		// gives "[Set Button State]  ON for button 7".
		String retVal = (isValueSet ? " ON " : " OFF ");

		retVal += "for button " + buttonId;

		return retVal;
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

	public void setValueIsSet(boolean isOn) {
		this.isValueSet = isOn;
	}

	public String getButtonId() {
		return buttonId;
	}

	public void setButtonId(String buttonId) {
		this.buttonId = buttonId;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		final HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("LogicSetButtonState.prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		StackPane valueContainer = new StackPane();
		// Both corner radii are 0 here because more pieces follow on the right; only the id
		// container at the end rounds the right side.
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");

		// Reused list cells have to drop text and style when empty, otherwise a cell could keep
		// the dark background of an earlier item.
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
				// Only the exact string "On" sets the flag; "Off" clears it.
				setValueIsSet(valueCombobox.getValue().equals("On"));
			}
		});

		// The items are added after the value is set, and the combo box still shows that value. If
		// the handler fires here, it stores the same flag back.
		valueCombobox.setValue(isValueSet ? "On" : "Off");
		valueCombobox.getItems().add("On");
		valueCombobox.getItems().add("Off");
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		Label with_id = new Label(Messages.getString("LogicSetOtherButtonState.for_button_with_id"));
		with_id.setStyle("-fx-background-color: " + color + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(with_id);
		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");
		
		idField = new TextField();
		// Unlike the repeat count field, this one has a fixed preferred width of 100px and is not
		// resized to its text.
		idField.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-pref-width: 100px;" + "-fx-text-fill: #ffffff;");
		// Each edit is stored as typed, with no trimming or checks, so clearing the field clears
		// the id.
		idField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				setButtonId(newValue);
			}
		});

		// Runs after the listener is attached; loading the stored id into the field either leaves
		// the text unchanged or stores that same id back.
		idField.setText(this.getButtonId());

		idContainer.getChildren().add(idField);
		line.getChildren().add(idContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(with_id, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
