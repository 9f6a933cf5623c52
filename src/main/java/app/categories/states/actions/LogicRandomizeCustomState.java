/*
 * Defines an action that, when run, picks a random whole number from start to end inclusive and
 * writes it as text into the custom state identified by id through StateAwarenessManager. The id
 * and both bounds are saved as a small JSON object under short keys and restored by
 * fromJsonString. getActionLayout builds an editing row whose combo box and two text fields write
 * straight back into these fields, re-checking the error label after each change. isValid and
 * getInvalidMessage apply the same three rules in the same order, so the message shown always
 * matches the first rule that fails.
 */
package app.categories.states.actions;

import app.core.api.actions.BaseAction;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.Random;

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

public class LogicRandomizeCustomState extends BaseAction{

	private static final long serialVersionUID = -6998810736775120433L;

	/** This is the main ID of the action */
	public static final String TYPE = "RANDOM_CUSTOM_STATE_ACTION";
	/** This is the human-readable name shown to end users for the action type */
	private static final String PRETTY_TYPE = "Randomize Custom State";
	public static final int THEME_COLOR_INDEX = 1;
	
	/**
	 * Short JSON keys for the persisted fields; the state id key has the same text as the one
	 * LogicSetCustomStateAction uses.
	 */
	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_RNDM_START = "kS";
	private static final String KEY_RNDM_END = "kE";

	/**
	 * Defaults are an empty id and the range 0 to 5; fromJsonString leaves each default in place
	 * when its key is absent.
	 */
	private String id = "";
	private int start = 0;
	private int end = 5;
	private TextField valueStartField;
	private TextField valueEndField;
	/**
	 * Replaced by a new combo box on every getActionLayout call, so after a layout is built this
	 * field refers to the newest one.
	 */
	private ComboBox<String> valueCombobox = new ComboBox();

	@Override
	public boolean isEditable() {
		// This action can't be edited
		return false;
	}

	@Override
	public void doAction() {
		// Worked example: start 2, end 5 gives range 3, nextInt(4) yields 0 to 3, and adding start
		// gives 2 to 5, both ends included. nextInt needs a positive bound, so end must not be
		// below start; isValid goes further and requires end greater than start.
		int range = end - start;
		Random rnd = new Random();
		int randomValue = rnd.nextInt(range + 1);
		int newState = randomValue + start;
		// The number is stored in the state as its decimal text, for example "4".
		StateAwarenessManager.getInstance().updateState(id, String.valueOf(newState));
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The type tag is written under the literal key "KEY_TYPE"; fromJsonString does not read
		// it back.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_STATE_ID, id);
		jsonObject.put(KEY_RNDM_END, end);
		jsonObject.put(KEY_RNDM_START, start);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Each field is overwritten only when its key is present, so a partial object keeps the
		// current values for the missing ones.
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_STATE_ID))
			id = jsonObject.getString(KEY_STATE_ID);
		if (jsonObject.has(KEY_RNDM_START))
			start = jsonObject.getInt(KEY_RNDM_START);
		if (jsonObject.has(KEY_RNDM_END))
			end = jsonObject.getInt(KEY_RNDM_END);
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
		// For the defaults this reads "Randomized Custom State from 0 to 5".
		return "Randomized Custom State from " + start + " to " + end;
	}

	@Override
	public Color getColorPrimary() {
		// Theme slot 1 is the same slot LogicSetCustomStateAction uses, so both actions share
		// colours.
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

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The primary colour paints the row background and the dark colour paints the input
		// controls, both as hex strings inside inline CSS.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(Messages.getString("LogicRandomizeCustomState.id_prefix"));
		// Only the first label takes the caller's left corner radii, so rows can be drawn flush
		// against neighbouring rows.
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
		// List cells are reused, so empty cells must have both text and style cleared, or they
		// would keep a previous item's look.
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
				// Only the id is kept; the display name is not stored and is looked up again from
				// the id when the layout is rebuilt.
				if (valueCombobox.getValue() != null) {
					String prettyName = valueCombobox.getValue();
					String id = CustomStateManager.getInstance().getIdFromPrettyName(prettyName);
					setId(id);
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		valueCombobox.getItems().addAll(CustomStateManager.getInstance().getStateStringList());
		// Preselects the entry by turning the stored id back into its display name.
		valueCombobox.setValue(CustomStateManager.getInstance().getPrettyNameFromId(getId()));
		stateContainer.getChildren().add(valueCombobox);
		line.getChildren().add(stateContainer);
		
		Label startPrefix = new Label(Messages.getString("LogicRandomizeCustomState.start_value_prefix"));
		startPrefix.setStyle( "-fx-background-color: " + color + ";" + 
		  "-fx-background-radius: 0 0 0 0;" + 
		     " -fx-pref-height: 36px;" + 
		     "-fx-padding: 0 0 0 0;" +
		     "-fx-text-fill: #ffffff;");
		line.getChildren().add(startPrefix);
		
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + 
												"-fx-pref-height: 36px;" +
									  "-fx-background-radius: 0 0 0 0;" + 
												"-fx-padding: 0 10 0 10;" +
												"-fx-text-fill: #ffffff;");
		valueStartField = new TextField();
		valueStartField.setStyle( "-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		valueStartField.textProperty().addListener((observable, oldValue, newValue) -> { 
			// Text that does not parse as an int, such as "", "-" or "12a", sets the value to 0
			// rather than keeping the previous number.
			if (!oldValue.equalsIgnoreCase(newValue)) { 
				int startValue = 0;
				try {
					startValue = Integer.parseInt(newValue);
				} catch (NumberFormatException nfe) {}
				setStart(startValue); 
				Tools.autoResizeTextField(valueStartField);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// The listener is already attached, so this call fires it when the text changes from
		// empty, storing the same value again and refreshing the error label.
		valueStartField.setText(String.valueOf(getStart()));
		Tools.autoResizeTextField(valueStartField);
		valueContainer.getChildren().add(valueStartField);
		line.getChildren().add(valueContainer);
		
		Label endPrefix = new Label(Messages.getString("LogicRandomizeCustomState.end_value_prefix"));
		endPrefix.setStyle( "-fx-background-color: " + color + ";" + 
		  "-fx-background-radius: 0 0 0 0;" + 
		     " -fx-pref-height: 36px;" + 
		     "-fx-padding: 0 0 0 0;" +
		     "-fx-text-fill: #ffffff;");
		line.getChildren().add(endPrefix);
		
		StackPane value2Container = new StackPane();
		// The last container rounds its right corners by 10 to close the row visually.
		value2Container.setStyle("-fx-background-color: " + color + ";" + 
				"-fx-pref-height: 36px;" +
	  "-fx-background-radius: 0 10 10 0;" + 
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;");
		valueEndField = new TextField();
		valueEndField.setStyle( "-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		valueEndField.textProperty().addListener((observable, oldValue, newValue) -> { 
			if (!oldValue.equalsIgnoreCase(newValue)) { 
				int endValue = 0;
				try {
					endValue = Integer.parseInt(newValue);
				} catch (NumberFormatException nfe) {}
				setEnd(endValue); 
				Tools.autoResizeTextField(valueEndField);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		valueEndField.setText(String.valueOf(getEnd()));
		Tools.autoResizeTextField(valueEndField);
		value2Container.getChildren().add(valueEndField);
		line.getChildren().add(value2Container);

		// Every child gets the same top and bottom margins so the pieces stay aligned in one
		// strip.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(startPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(endPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(value2Container, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	@Override
	public boolean isValid() {
		// Rules: a non-blank id, a start of at least 0, and an end strictly greater than start;
		// for example start 3 and end 3 is rejected.
		if (id == null || id.trim().isEmpty())
			return false;
		
		if (start < 0)
			return false;
		
		if (end <= start)
			return false;
		
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Mirrors isValid check for check, so each failing rule maps to its own message; both
		// range rules share one message.
		if (id == null || id.trim().isEmpty())
			return Messages.getString("BadAction.custom_state_no_id");
		
		if (start < 0)
			return Messages.getString("BadAction.incorrect_random_value");
		
		if (end <= start)
			return Messages.getString("BadAction.incorrect_random_value");
		
		return super.getInvalidMessage();
	}
}
