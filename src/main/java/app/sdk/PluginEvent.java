/*
 * Holds one event that a plugin declares, shown as an event block whose format text can contain a
 * $val slot. parse checks the plugin's definition and builds the object, toJson and fromJsonString
 * save and restore its fields under short keys, and getActionLayout draws the block. The value
 * control that getActionLayout draws writes what the user picks or types back into userValue, so
 * that value is saved with the event. For its choices the event uses a live list from
 * StateAwarenessManager, found by valueStateId, and falls back to the list stored on the event.
 */
package app.sdk;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginEvent extends BaseAction {
	
	public static final String TYPE = "PLUGIN_EVENT";
	private static final long serialVersionUID = 1978468564323434L;
	
	/**
	 * Set by parse from the definition's "type": "execute" gives 1 and "communicate" gives 2.
	 */
	public static final int TYPE_EXECUTE = 1;
	public static final int TYPE_COMMUNICATE = 2;
	
	/**
	 * Short keys used only in the saved JSON, distinct from the field names in a plugin's
	 * definition.
	 */
	private static final String KEY_ID = "kID";
	private static final String KEY_PLUGIN_ID = "kPID";
	private static final String KEY_NAME = "kName";
	private static final String KEY_FORMAT = "kFormat";
	private static final String KEY_VALUE_TYPE = "kVT";
	private static final String KEY_EXPECTED_VALUE = "kEV";
	private static final String KEY_VALUE_STATE_ID = "kVSI";
	private static final String KEY_CHOICES = "kChoices";
	private static final String KEY_USER_VALUE = "kVal";
	
	
	private String id;
	private String pluginId;
	private String name;
	private String format;
	private String valueType;
	private String expectedValue;
	private int type;
	private String valueStateId;
	/**
	 * Filled by parse from "valueChoices" and replaced entirely by fromJsonString.
	 */
	private ArrayList<String> choices = new ArrayList<>();
	private String userValue;
	
	/**
	 * Built by getActionLayout; only one of these two is created per call, chosen by valueType.
	 */
	private ComboBox<String> valueCombobox;
	private TextField valueTextField;
	
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The key is the literal text KEY_TYPE, not a constant, so readers must match that exact
		// string.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_ID, id);
		jsonObject.put(KEY_PLUGIN_ID, pluginId);
		jsonObject.put(KEY_NAME, name);
		jsonObject.put(KEY_FORMAT, format);
		jsonObject.put(KEY_VALUE_TYPE, valueType);
		jsonObject.put(KEY_EXPECTED_VALUE, expectedValue);
		jsonObject.put(KEY_VALUE_STATE_ID, valueStateId);
		// org.json stores a Collection as a JSON array, which is why fromJsonString reads it back
		// with getJSONArray.
		jsonObject.put(KEY_CHOICES, choices);
		jsonObject.put(KEY_USER_VALUE, userValue);
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String s) {
		// Every key is optional, and a missing key keeps the current field value. Fields that were
		// null are never written, because put with a null value removes the key, so after a round
		// trip they stay unchanged.
		JSONObject jsonObject = new JSONObject(s);
		if (jsonObject.has(KEY_ID)) {
			this.id = jsonObject.getString(KEY_ID);
		}
		if (jsonObject.has(KEY_PLUGIN_ID)) {
			this.pluginId = jsonObject.getString(KEY_PLUGIN_ID);
		}
		if (jsonObject.has(KEY_NAME)) {
			this.name = jsonObject.getString(KEY_NAME);
		}
		if (jsonObject.has(KEY_FORMAT)) {
			this.format = jsonObject.getString(KEY_FORMAT);
		}
		if (jsonObject.has(KEY_VALUE_TYPE)) {
			this.valueType = jsonObject.getString(KEY_VALUE_TYPE);
		}
		if (jsonObject.has(KEY_USER_VALUE)) {
			this.userValue = jsonObject.getString(KEY_USER_VALUE);
		}
		if (jsonObject.has(KEY_CHOICES)) {
			JSONArray array = jsonObject.getJSONArray(KEY_CHOICES);
			// Clearing first stops a second load from appending duplicate choices.
			choices.clear();
			for (int i = 0; i < array.length(); i++) {
				choices.add(array.getString(i));
			}
		}
		if (jsonObject.has(KEY_EXPECTED_VALUE)) {
			this.expectedValue = jsonObject.getString(KEY_EXPECTED_VALUE);
		}
		if (jsonObject.has(KEY_VALUE_STATE_ID)) {
			this.valueStateId = jsonObject.getString(KEY_VALUE_STATE_ID);
		}
	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public void doAction() {
	
	}
	
	/**
	 * Parses a plugin's event definition to an event
	 *
	 * @param data       JSONObject from Plugin
	 * @param pluginId   The id of the plugin
	 * @return a PluginEvent object or null if parsing was unsuccessful
	 */
	public static PluginEvent parse(JSONObject data, String pluginId) {
		// pluginId is set before validation, but the object is dropped whenever a check below
		// fails.
		PluginEvent resultEvent = new PluginEvent();
		// Set origin id
		resultEvent.setPluginId(pluginId);
		// Parsing logic
		try {
			// Required keys are checked in order (name, id, format, type, valueType,
			// valueStateId); the first one missing is logged and null is returned. A value that is
			// not a string makes getString throw, which the catch below turns into null.
			if (!data.has("name")) {
				Logger.get().logError("Plugin System", "Missing Data: Event needs a name, \"name\":\"eventname\" ");
				return null;
			}
			String name = data.getString("name");
			resultEvent.setName(name);
			
			if (!data.has("id")) {
				Logger.get().logError("Plugin System", "Missing Data: Event needs an id, \"id\":\"idtext\" ");
				return null;
			}
			String id = data.getString("id");
			resultEvent.setId(id);
			
			if (!data.has("format")) {
				Logger.get().logError("Plugin System", "Missing Data: Action needs a format, \"format\":\"format_text\" ");
				return null;
			}
			String format = data.getString("format");
			resultEvent.setFormat(format);
			
			if (!data.has("type")) {
				Logger.get().logError("Plugin System", "Missing Data: Event needs a type, \"type\":\"communicate\" ");
				return null;
			}
			String type = data.getString("type");
			// The match is case-sensitive, so "Execute" is rejected and parse returns null.
			switch (type) {
				case "execute": {
					resultEvent.setType(TYPE_EXECUTE);
					break;
				}
				case "communicate": {
					resultEvent.setType(TYPE_COMMUNICATE);
					break;
				}
				default: {
					Logger.get().logError("Plugin System", "Incorrect Data: Event needs a valid type, \"type\":\"communicate\" ");
					return null;
				}
			}
			
			if (!data.has("valueType")) {
				Logger.get().logError("Plugin System", "Missing Data: Event needs a valueType, \"type\":\"text\" or \"type\":\"choice\" or \"type\":\"none\"");
				return null;
			}
			String valueType = data.getString("valueType");
			resultEvent.setValueType(valueType);
			// These cases only validate; the value was already stored on the line above.
			switch (valueType) {
				case "text": {
					break;
				}
				case "choice": {
					break;
				}
				case "none": {
					break;
				}
				default: {
					Logger.get().logError("Plugin System", "Incorrect Data: Event needs a valid value type, \"type\":\"text\" or \"type\":\"choice\" or \"type\":\"none\" ");
					return null;
				}
			}
			
			if (!data.has("valueStateId")) {
				Logger.get().logError("Plugin System", "Missing Data: Event needs an valueStateId, \"valueStateId\":\"idtext\" ");
				return null;
			}
			String valueStateId = data.getString("valueStateId");
			resultEvent.setValueStateId(valueStateId);
			
			// Optional; it stays null when absent.
			if (data.has("expectedValue")) {
				String expectedValue = data.getString("expectedValue");
				resultEvent.setExpectedValue(expectedValue);
			}
			
			// Optional; choices are appended in array order, and a non-string entry throws and
			// fails the whole parse.
			if (data.has("valueChoices")) {
				JSONArray array = data.getJSONArray("valueChoices");
				for (int i = 0; i < array.length(); i++) {
					resultEvent.addChoice(array.getString(i));
				}
			}
		} catch (JSONException err) {
			Logger.get().logError("Plugin System", "Error in JSON structure: " + err.getLocalizedMessage());
			return null;
		}
		return resultEvent;
	}
	
	private void addChoice(String value) {
		choices.add(value);
	}
	
	public ArrayList<String> getChoices() {
		// A non-null state list wins even if it is empty. Otherwise the method returns the event's
		// own list, not a copy.
		ArrayList<String> stateList = StateAwarenessManager.getInstance().getStateList(valueStateId);
		if (stateList == null) {
			return choices;
		} else {
			return stateList;
		}
	}
	
	/**
	 * Stores the given list itself, so later changes to it show up in this event.
	 */
	public void setChoices(ArrayList<String> choices) {
		this.choices = choices;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getPluginId() {
		return pluginId;
	}
	
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getExpectedValue() {
		return expectedValue;
	}
	
	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	public String getValueType() {
		return valueType;
	}
	
	public void setValueType(String valueType) {
		this.valueType = valueType;
	}
	
	public String getValueStateId() {
		return valueStateId;
	}
	
	public void setValueStateId(String valueStateId) {
		this.valueStateId = valueStateId;
	}
	
	public String getUserValue() {
		return userValue;
	}
	
	public void setUserValue(String userValue) {
		this.userValue = userValue;
	}
	
	@Override
	public String toDetailedString() {
		return "";
	}
	
	@Override
	public String getTypeString() {
		if (name != null) {
			return "Plug-in event - " + name;
		}
		return "Plug-in event";
	}
	
	@Override
	public String getUserDataString() {
		return name;
	}
	
	@Override
	public Color getColorPrimary() {
		return ColorUtil.CAT_IF_STATEMENTS;
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ColorUtil.CAT_IF_STATEMENTS_DARK;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public boolean isEvent() {
		return true;
	}
	
	@Override
	public HBox getActionLayout(int styleRadius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);
		// Check if $val should be present
		String[] part;
		boolean hasValue = false;
		if (getFormat().contains("$val")) {
			part = getFormat().split("\\$val");
			if (part.length == 0) {
				part = new String[]{""};
			}
			hasValue = true;
		} else {
			part = new String[]{getFormat()};
		}
		Label ifPrefix = new Label(part[0]);
		String css = "-fx-background-color: " + color + ";" +
				" -fx-pref-height: 36px;" +
				"-fx-text-fill: #ffffff;";
		// With a value slot the prefix rounds only its top-left corner so it joins the control;
		// otherwise it rounds every corner but the bottom-right.
		if (hasValue) {
			css += "-fx-background-radius: 10 0 0 0;";
			css += "-fx-padding: 0 0 0 20;";
		} else {
			css += "-fx-background-radius: 10 10 10 0;";
			css += "-fx-padding: 0 20 0 20;";
		}
		ifPrefix.setStyle(css);
		line.getChildren().add(ifPrefix);
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		if (getFormat().contains("$val")) {
			// Container for the value input: a choice box or a text field
			StackPane eventComboboxContainer = new StackPane();
			String containerCss = "-fx-background-color: " + color + ";" +
					"\t-fx-pref-height: 36px;" +
					"-fx-padding: 0 10 0 10;" +
					"-fx-text-fill: #ffffff;";
			// Without a postfix the container ends the row and rounds its top-right corner.
			if (part.length > 1) {
				containerCss += "-fx-background-radius: 0 0 0 0;";
			} else {
				containerCss += "-fx-background-radius: 0 10 0 0;";
			}
			eventComboboxContainer.setStyle(containerCss);
			// Any value type other than "choice", including "none", gets a text field.
			if (getValueType().equalsIgnoreCase("choice")) {
				// Choice box when user can choose between specific states
				valueCombobox = new ComboBox<>();
				valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
						"-fx-background-radius: 10 10 10 10;" +
						"-fx-border-width: 0px;" +
						"-fx-text-fill: #ffffff;");
				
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
				// Each selection writes straight back to userValue.
				valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						setUserValue(valueCombobox.getValue());
					}
				});
				
				// Uses the live state list when one exists for valueStateId.
				valueCombobox.getItems().addAll(this.getChoices());
				
				// Select value:
				valueCombobox.setValue(this.getUserValue());
				
				eventComboboxContainer.getChildren().add(valueCombobox);
			} else {
				// Textfield where user can enter value manual
				valueTextField = new TextField();
				valueTextField.setStyle("-fx-background-color: " + colorSecond + ";" +
						"-fx-background-radius: 10 10 10 10;" +
						"-fx-border-width: 0px;" +
						"-fx-text-fill: #ffffff;");
				valueTextField.textProperty().addListener((observable1, oldValue1, newValue1) -> {
					// A change that differs only in letter case is ignored, so userValue is not
					// updated and the field is not resized for it.
					if (!oldValue1.equalsIgnoreCase(newValue1)) {
						setUserValue(valueTextField.getText());
						Tools.autoResizeTextField(valueTextField);
					}
				});
				valueTextField.setText(this.getUserValue());
				// Sized here as well, since setting the starting text does not fire the listener
				// when the text is unchanged.
				Tools.autoResizeTextField(valueTextField);
				eventComboboxContainer.getChildren().add(valueTextField);
			}
			
			line.getChildren().add(eventComboboxContainer);
			HBox.setMargin(eventComboboxContainer, new Insets(topMargin, 0, bottomMargin, 0));
			
			// Add post fix if available
			if (part.length > 1) {
				Label eventPostFix = new Label(part[1]);
				eventPostFix.setStyle("-fx-background-color: " + color + ";" +
						"-fx-background-radius: 0 10 0 0;" +
						" -fx-pref-height: 36px;" +
						"-fx-padding: 0 20 0 0;" +
						"-fx-text-fill: #ffffff;");
				line.getChildren().add(eventPostFix);
				HBox.setMargin(eventPostFix, new Insets(topMargin, 0, bottomMargin, 0));
			}
			
		}
		return line;
	}
}
