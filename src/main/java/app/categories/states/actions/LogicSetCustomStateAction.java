/*
 * Defines an action that writes a user-entered text value into a chosen custom state, first
 * passing it through StateStore.formatWithStateReplacement. Before writing, it checks that the
 * connected device reports upgrade 1 as active, and logs an error instead if it does not. The
 * state id, its display name and the value are saved as JSON under short keys and restored by
 * fromJsonString. getActionLayout builds a row whose combo box sets the id and display name
 * together and whose tagged text field sets the value. Validity requires a non-blank id, a
 * non-blank value, and upgrade 1 having been used.
 */
package app.categories.states.actions;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.ThemeUtil;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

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

public class LogicSetCustomStateAction extends BaseAction{

	private static final long serialVersionUID = -6665410736725120433L;

	/** This is the main ID of the action */
	public static final String TYPE = "SET_CUSTOM_STATE_ACTION";
	/** This is the human-readable name shown to end users for the action type */
	private static final String PRETTY_TYPE = "Set Custom State";
	public static final int THEME_COLOR_INDEX = 1;

	/**
	 * The id key text matches the one in LogicRandomizeCustomState.
	 */
	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_STATE_VALUE = "kSV";
	private static final String KEY_STATE_PRETTY_NAME = "kPN";

	private String id = "";
	private String value = "";
	/**
	 * Keeping the display name beside the id lets getUserDataString and the combo box show it
	 * without a lookup.
	 */
	private String prettyName = "";
	private TextFieldWithTag valueField;
	private ComboBox<String> valueCombobox = new ComboBox();

	@Override
	public boolean isEditable() {
		// This action can't be edited
		return false;
	}

	@Override
	public void doAction() {
		// The run-time check uses isActive, while isValid uses hasBeenUsed, so an action can pass
		// validation and still only log this error when it runs.
		if (Api.deviceConnected.getUpgradeState(1).isActive())
			StateAwarenessManager.getInstance().updateState(id, StateStore.formatWithStateReplacement(value));
		else
			Logger.get().logError("Logic", "Custom states cannot be used when using the free base version of Touch Portal. To be able to use the custom states, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device.");
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_STATE_ID, id);
		jsonObject.put(KEY_STATE_PRETTY_NAME, prettyName);
		jsonObject.put(KEY_STATE_VALUE, value);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_STATE_ID))
			id = jsonObject.getString(KEY_STATE_ID);
		// Keys missing from the JSON leave the current values in place; the type tag is not read
		// back.
		if (jsonObject.has(KEY_STATE_VALUE))
			value = jsonObject.getString(KEY_STATE_VALUE);
		if (jsonObject.has(KEY_STATE_PRETTY_NAME))
			prettyName = jsonObject.getString(KEY_STATE_PRETTY_NAME);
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
		// Produces text such as "Name (id) -> value", with the raw value before any replacement.
		return prettyName + " (" + id + ") -> " + value;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(Messages.getString("LogicSetCustomStateAction.id_prefix"));
		ifPrefix.setStyle( "-fx-background-color: " + color + ";" + 
				  "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" + 
				     " -fx-pref-height: 36px;" + 
				     "-fx-padding: 0 0 0 20;" +
				     "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		StackPane stateContainer = new StackPane();
		stateContainer.setStyle("-fx-background-color: " + color + ";" + 
												 "\t-fx-pref-height: 36px;" + 
												 "-fx-padding: 0 10 0 10;" + 
												 "-fx-text-fill: #ffffff;");
		valueCombobox = new ComboBox();
		valueCombobox.setStyle( "-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		// Cells are reused, so empty ones have their text and style cleared.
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
				if (valueCombobox.getValue() != null) {
					// Setting the id and display name together keeps the pair consistent for
					// saving and for the next layout.
					String prettyName = valueCombobox.getValue();
					String id = CustomStateManager.getInstance().getIdFromPrettyName(prettyName);
					setId(id);
					setPrettyName(prettyName);
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		valueCombobox.getItems().addAll(CustomStateManager.getInstance().getStateStringList());
		// Preselects by the stored display name directly, not by converting the id.
		valueCombobox.setValue(getPrettyName());
		stateContainer.getChildren().add(valueCombobox);

		Label timerPostfix = new Label(Messages.getString("LogicSetCustomStateAction.value_prefix"));
		timerPostfix.setStyle( "-fx-background-color: " + color + ";" + 
				     "-fx-pref-height: 36px;" + 
				     "-fx-padding: 0 20 0 0;" +
				     "-fx-text-fill: #ffffff;");
		
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + 
												"-fx-pref-height: 36px;" +
									  "-fx-background-radius: 0 10 10 0;" + 
												"-fx-padding: 0 10 0 10;" +
												"-fx-text-fill: #ffffff;");
		valueField = new TextFieldWithTag();
		valueField.setColor(colorSecond, color);
		valueField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> { 
			// Uses a case-sensitive compare, unlike the random action, and accepts any text as the
			// value.
			if (!oldValue.equals(newValue)) { 
				setValue(newValue); 
				valueField.fit();
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// The listener is already attached, so loading a non-empty stored value triggers it once,
		// storing the same value and refreshing the error label.
		valueField.setText(getValue());
		valueField.fit();
		valueContainer.getChildren().add(valueField);

		// The prefix label was added earlier, so the final order is prefix, state picker, value
		// label, value field.
		line.getChildren().add(stateContainer);
		line.getChildren().add(timerPostfix);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	@Override
	public boolean isValid() {
		// The upgrade check reads device state at call time, so the result can change without any
		// edit to the action.
		if (id == null || id.trim().isEmpty())
			return false;
		
		if (value == null || value.trim().isEmpty())
			return false;
		
		if (!Api.deviceConnected.getUpgradeState(1).hasBeenUsed())
			return false;
		
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Same order as isValid, so the message always names the first failing rule.
		if (id == null || id.trim().isEmpty())
			return Messages.getString("BadAction.custom_state_no_id");

		if (value == null || value.trim().isEmpty())
			return Messages.getString("BadAction.custom_state_no_value");

		if (!Api.deviceConnected.getUpgradeState(1).hasBeenUsed())
			return Messages.getString("Logic.need_pro_upgrade_to_use_custom_states");

		return super.getInvalidMessage();
	}
	
}
