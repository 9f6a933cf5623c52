/*
 * Adds an integer step to the value of a chosen custom state and stores the sum back into that
 * state. The state id, its display name and the step text are plain fields. toJson and
 * fromJsonString save and restore them, and the combo box and text field built in getActionLayout
 * edit them, with listeners that update the fields and refresh the error label. doAction reads the
 * current value from StateAwarenessManager on each run. isValid and getInvalidMessage apply the
 * same checks in the same order, so the reported message names the first rule that fails.
 */
package app.categories.states.actions;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

/**
 * <p>
 * Increments the value of the state and stores it in itself.
 * </p>
 */

public class LogicIncrementCustomState extends BaseAction {

	private static final long serialVersionUID = -6675410236725820433L;
	public static final String TYPE = "INCREMENT_CUSTOM_STATE_ACTION";
	private static final String PRETTY_TYPE = "Increment Custom State";
	public static final int THEME_COLOR_INDEX = 1;

	/**
	 * JSON keys: toJson writes all three, and fromJsonString reads each one only if it is present,
	 * keeping the current field value otherwise.
	 */
	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_STATE_VALUE = "kSV";
	private static final String KEY_STATE_PRETTY_NAME = "kPN";

	/**
	 * The fields start empty, so a new action fails isValid until a state and a step are set.
	 */
	private String id = "";
	private String value = "";
	private String prettyName = "";

	@SuppressWarnings("unused")
	private TextField idField;
	private TextField valueField;

	/**
	 * Replaced by a new instance on every getActionLayout call.
	 */
	private ComboBox<String> valueCombobox = new ComboBox<String>();

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void doAction() {

		// The run needs upgrade state 1 to be active, while isValid checks only hasBeenUsed, so an
		// action can pass validation and still stop here.
		if(!Api.deviceConnected.getUpgradeState(1).isActive()) {
			Logger.get().logError("Logic", "Custom states cannot be used when using the free base version of Touch Portal. To be able to use the custom states, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device to sync information.");
			return;
		}

		// The step must parse as int; negative text such as "-2" is accepted and decrements the
		// state.
		int incrementValue = 0;
		try {
			incrementValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			Logger.get().logError("Logic", "Custom states cannot be imcremented by anything other than a integer number.");
			return;
		}

		// The current value is fetched by id on every run and cast to String.
		String oldValString = (String) StateAwarenessManager.getInstance().getStateById(id).get();
		int oldValue = 0;
		// A value that does not parse logs an error. If that value is null or blank, the run still
		// continues with oldValue 0, so a blank state with step "5" stores "5". Any other text
		// that is not a number stops the run.
		try {
			oldValue = Integer.parseInt(oldValString);
		} catch (NumberFormatException e) {
			Logger.get().logError("Logic", "Custom states cannot be imcremented if the state is not an integer number.");
			if (oldValString != null && !oldValString.isBlank()) {
				return;
			}
		}

		// Example: a state of "10" with step "-3" stores "7"; the sum uses int arithmetic.
		StateAwarenessManager.getInstance().updateState(id, (oldValue+incrementValue)+"");
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// TYPE is written under the literal key "KEY_TYPE", alongside the three fields.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_STATE_ID, id);
		jsonObject.put(KEY_STATE_PRETTY_NAME, prettyName);
		jsonObject.put(KEY_STATE_VALUE, value);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		if(jsonObject.has(KEY_STATE_ID)) id = jsonObject.getString(KEY_STATE_ID);
		if(jsonObject.has(KEY_STATE_VALUE)) value = jsonObject.getString(KEY_STATE_VALUE);
		if(jsonObject.has(KEY_STATE_PRETTY_NAME)) prettyName = jsonObject.getString(KEY_STATE_PRETTY_NAME);
	}

	@Override
	public String toDetailedString() {
		return "State custom state '" + prettyName + "' to " + value;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "state error";
	}

	/**
	 * Both colors are read from the current theme at THEME_COLOR_INDEX each time they are
	 * requested, so they follow theme changes.
	 */
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	public String getPrettyName() { return prettyName; }
	public void setPrettyName(String prettyName) { this.prettyName = prettyName; }

	/**
	 * Builds one row: a prefix label, the state combo box, a second label and the step field, all
	 * given the same top and bottom margins. Only the outer ends are rounded: the prefix uses the
	 * caller's left radii and the value container a fixed right radius, so the row reads as one
	 * shape.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("LogicIncrementCustomState.id_prefix"));
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" +
						"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +
						" -fx-pref-height: 36px;" +
						"-fx-padding: 0 0 0 20;" +
						"-fx-text-fill: #ffffff;"
		);
		line.getChildren().add(ifPrefix);

		StackPane stateContainer = new StackPane();
		stateContainer.setStyle(
				"-fx-background-color: " + color + ";" +
						"\t-fx-pref-height: 36px;" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-text-fill: #ffffff;"
		);

		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(
				"-fx-background-color: " + colorSecond + ";" +
						"-fx-background-radius: 10 10 10 10;" +
						"-fx-border-width: 0px;" +
						"-fx-text-fill: #ffffff;"
		);
		// Cells take the dark color only while they hold an item; empty cells reset their text and
		// style, because list cells are reused for other items.
		valueCombobox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {
				final ListCell<String> cell = new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && !empty) {
							setText(item);
							setStyle("-fx-background-color: "+colorSecond+";");
						} else {
							setText(null);
							setStyle(null);
						}
					}
				};
				return cell;
			}
		});
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Picking a state stores both the shown name and an id looked up from that name
				// through CustomStateManager, then refreshes the error label.
				if(valueCombobox.getValue() != null) {
					String prettyName = valueCombobox.getValue();
					String id = CustomStateManager.getInstance().getIdFromPrettyName(prettyName);

					setId(id);
					setPrettyName(prettyName);

					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		// The items are filled after the handler is set, and setValue preselects the saved pretty
		// name.
		valueCombobox.getItems().addAll(CustomStateManager.getInstance().getStateStringList());
		valueCombobox.setValue(getPrettyName());
		stateContainer.getChildren().add(valueCombobox);


		Label timerPostfix = new Label(Messages.getString("LogicIncrementCustomState.value_prefix"));
		timerPostfix.setStyle(
				"-fx-background-color: " + color + ";" +
						"-fx-pref-height: 36px;" +
						"-fx-padding: 0 20 0 0;" +
						"-fx-text-fill: #ffffff;"
		);


		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" +
						"-fx-pref-height: 36px;" +
						"-fx-background-radius: 0 10 10 0;" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-text-fill: #ffffff;"
		);
		valueField = new TextField();
		valueField.setStyle(
				"-fx-background-color: " + colorSecond + ";" +
						"-fx-background-radius: 10 10 10 10;" +
						"-fx-border-width: 0px;" +
						"-fx-text-fill: #ffffff;"
		);
		// Edits write through to value, resize the field and refresh the error label; a change
		// that differs only in letter case is ignored.
		valueField.textProperty().addListener(new ChangeListener<String>() {
			@Override public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
				if(!oldValue.equalsIgnoreCase(newValue)) {
					setValue(newValue);
					Tools.autoResizeTextField(valueField);
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		// The listener is attached before the saved value is loaded, so loading it already stores
		// and resizes; the explicit resize covers an empty value, where no change fires.
		valueField.setText(getValue());
		Tools.autoResizeTextField(valueField);
		valueContainer.getChildren().add(valueField);


		line.getChildren().add(stateContainer);
		line.getChildren().add(timerPostfix);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	/**
	 * Checks run in this order: the step parses as int, the id is not blank, the value is not
	 * blank, upgrade state 1 has been used, and then the base rules. A null value already fails at
	 * the parse, since parseInt rejects null.
	 */
	@Override
	public boolean isValid() {
		int incrementValue = 0;
		try {
			incrementValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return false;
		}

		if(id == null || id.trim().isEmpty()) return false;
		if(value == null || value.trim().isEmpty()) return false;
		if(!Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) return false;
		return super.isValid();
	}

	/**
	 * Mirrors isValid check for check and returns the message for the first rule that fails.
	 */
	@Override
	public String getInvalidMessage() {
		int incrementValue = 0;
		try {
			incrementValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return Messages.getString("BadAction.the_value_is_not_a_number");
		}

		if(id == null || id.trim().isEmpty()) return Messages.getString("BadAction.custom_state_no_id");
		if(value == null || value.trim().isEmpty()) return Messages.getString("BadAction.custom_state_no_value");
		if(!Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) return Messages.getString("Logic.need_pro_upgrade_to_use_custom_states");
		return  super.getInvalidMessage();
	}
}
