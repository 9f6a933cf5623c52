/*
 * Holds one IF condition (a state id, a comparison operator, an On/Off flag, a string value and a
 * value-type code), saves it to JSON and loads it back, and builds the editable JavaFX row for it.
 * getActionLayout must run before reloadValues, saveStateId, showIfOptions or createMenuItem's
 * handlers, because those dereference the UI fields it creates. The row's drop-down opens a menu
 * built by showIfOptions. Picking an entry writes its display label into the drop-down, then
 * reloadValues chooses a combobox or a text field for the value and getIdFromValue turns the label
 * back into the stored id. doAction does nothing, so the class only stores and edits the
 * condition.
 */
package app.categories.logic.actions;

import app.core.api.DataStore;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.MaxSizedContextMenu;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Collections;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Logic action that compares a state against a value.
 */
public class LogicIfAction extends BaseAction {
	private static final long serialVersionUID = -3805037935307498611L;

	/**
	 * These localized labels serve as menu text and as keys: reloadValues and getIdFromValue match
	 * the drop-down's visible text against them, ignoring case, while the persisted ids stay fixed
	 * strings.
	 */
	public final static String STATE_OPTION_BUTTONSTATE = Messages.getString("States.this_button_state");

    public final static String STATE_OPTION_SLOBS_SCENES_CHANGE = Messages.getString("SlobsStates.if_statement_option_scene_changed");

    public final static String STATE_OPTION_XSPLIT_SCENES_CHANGE = Messages.getString("XsplitStates.if_statement_option_scene_changed");

    public final static String STATE_OPTION_OBS_RECORDINGSTATE = Messages.getString("ObsStates.if_statement_option_recording_state");
    public final static String STATE_OPTION_OBS_STREAMINGSTATE = Messages.getString("ObsStates.if_statement_option_streaming_state");
    public final static String STATE_OPTION_OBS_SCENE_CHANGE = Messages.getString("ObsStates.if_statement_option_scene_changed_to");

    /**
     * Written under "KEY_TYPE" by toJson.
     */
    public static final String TYPE = "LOGIC_IF_ACTION";
    public static final String PRETTY_TYPE = "Logic";
    /**
     * Used for both the primary and the dark theme colour, so the whole row shares one palette
     * slot.
     */
    public static final int THEME_COLOR_INDEX = 0;

    /**
     * Persisted under KEY_STATE_VALUE_TYPE. getTypeById only ever yields VALUE_TYPE_BOOLEAN or
     * VALUE_TYPE_STRING.
     */
    public static final int VALUE_TYPE_BOOLEAN = 0;
    public static final int VALUE_TYPE_STRING = 1;
    public static final int VALUE_TYPE_INTEGER = 2;

    /**
     * JSON key names. fromJsonString looks fields up by these exact names, so renaming one stops
     * saved values from loading.
     */
    private static final String KEY_STATE_NAME = "KEY_STATE_NAME";
    private static final String KEY_STATE_COMPARISON = "KEY_STATE_COMPARISON";
    private static final String KEY_STATE_TRUEFALSE = "KEY_STATE_TRUEFALSE";
    private static final String KEY_STATE_STRING_VALUE = "KEY_STATE_STRING_VALUE";
    private static final String KEY_STATE_VALUE_TYPE = "KEY_STATE_VALUE_TYPE";


    // persisted data
    private String stateId = "";
    /**
     * Only "=" (ignoring case) renders as "is" in getTypeString; any other operator renders as "is
     * not".
     */
    private String stateComparison = "=";
    /**
     * Holds the On/Off choice for the "self" state. The combobox handler sets it true only when
     * the selected text equals "On" exactly.
     */
    private boolean isValueSet = false;
    private String stringValue = "";
    private int valueType = VALUE_TYPE_BOOLEAN;


    // UI
    private ComboBox<String> valueCombobox;
    /**
     * Its text-field part holds the chosen state's display label, which reloadValues and
     * saveStateId read as the source of truth for the selection.
     */
    private DropDownMultiLevel idComboBox2;
    private TextField valueTextField;

    /**
     * Any positive value makes isValid return false; the code is set from outside through
     * setErrorCode.
     */
    private int errorCode = 0;

    @Override
    public void doAction() {
        // This sets no actions
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }


    @Override
    public JSONObject toJson() {
        // Writes all five persisted fields plus the type tag; UI fields and errorCode are not
        // saved.
        JSONObject json = new JSONObject();

        json.put("KEY_TYPE", TYPE);
        json.put(KEY_STATE_NAME, stateId);
        json.put(KEY_STATE_COMPARISON, stateComparison);
        json.put(KEY_STATE_TRUEFALSE, isValueSet);
        json.put(KEY_STATE_STRING_VALUE, stringValue);
        json.put(KEY_STATE_VALUE_TYPE, valueType);

        return json;
    }

    @Override
    public void fromJsonString(String json) {
        // Each key is optional and a missing key leaves the field as it was. Example:
        // {"KEY_STATE_NAME":"self"} sets stateId and keeps stateComparison "=" and valueType
        // VALUE_TYPE_BOOLEAN.
        JSONObject jsonObject = new JSONObject(json);
        if(jsonObject.has(KEY_STATE_NAME)) {
            stateId = jsonObject.getString(KEY_STATE_NAME);
        }
        if(jsonObject.has(KEY_STATE_COMPARISON)) {
            stateComparison = jsonObject.getString(KEY_STATE_COMPARISON);
        }
        if(jsonObject.has(KEY_STATE_TRUEFALSE)) {
            isValueSet = jsonObject.getBoolean(KEY_STATE_TRUEFALSE);
        }
        if(jsonObject.has(KEY_STATE_STRING_VALUE)) {
            stringValue = jsonObject.getString(KEY_STATE_STRING_VALUE);
        }
        if(jsonObject.has(KEY_STATE_VALUE_TYPE)) {
            valueType = jsonObject.getInt(KEY_STATE_VALUE_TYPE);
        }
    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    /**
     * Sets the state id of the variable that is to be checked
     * @param stateId the state internalName
     */
    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    /**
     * Gets the state id of the variable to be tracked
     * @return the state id
     */
    public String getStateId() {
        return stateId;
    }

    @Override
    public String getTypeString() {
        // For "self" the value shown is ON or OFF from isValueSet, otherwise stringValue with a
        // leading space. Example: stateId "x", comparison "!=", stringValue "live" gives "IF
        // <label> is not" followed by the value.
        String stateIdentifier = getStateIdentifier();
        String stateValue = " " + stringValue;
        String stateCompare = stateComparison.equalsIgnoreCase("=") ? "is" : "is not";
        if(stateId.equalsIgnoreCase("self")) {
            stateValue = isValueSet ? " ON" : " OFF";
        }

        return "IF " + stateIdentifier + " " + stateCompare + " " + stateValue;
    }

    /**
     * Returns "On"/"Off" with the same capitalisation as the items reloadValues adds for the
     * button state, so the combobox can preselect a matching entry.
     */
    private String getStateValue() {
        String stateValue = stringValue;
        if(stateId.equalsIgnoreCase("self")) {
            stateValue = isValueSet ? "On" : "Off";
        }
        return stateValue;
    }

    /**
     * Maps the fixed ids to their labels. Any other id is looked up case-insensitively among all
     * registered states. With no match it returns "", and because the loop does not break, the
     * last state with a matching id wins.
     */
    private String getStateIdentifier() {
        String stateIdentifier = "";
        if(stateId.equalsIgnoreCase("self")) {
            stateIdentifier = STATE_OPTION_BUTTONSTATE;
        } else if(stateId.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED")) {
            stateIdentifier = STATE_OPTION_SLOBS_SCENES_CHANGE;
        } else if(stateId.equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED")) {
            stateIdentifier = STATE_OPTION_XSPLIT_SCENES_CHANGE;
        } else if(stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
            stateIdentifier = STATE_OPTION_OBS_SCENE_CHANGE;
        } else if(stateId.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")) {
            stateIdentifier = STATE_OPTION_OBS_RECORDINGSTATE;
        } else if(stateId.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")) {
            stateIdentifier = STATE_OPTION_OBS_STREAMINGSTATE;
        } else {
            for(StateAwareness model : StateAwarenessManager.getInstance().getStates()) {
                if(model.getStateInfo().id.equalsIgnoreCase(stateId)) {
                    stateIdentifier = model.getStateInfo().prettyName;
                }
            }
        }
        return stateIdentifier;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0.0);
        // === Label ===
        Label ifPrefix = new Label("IF");
        {
            // The left corner radii come from the override parameters, so the caller decides how
            // the row's left edge is rounded.
            ifPrefix.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
                + "	-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
            line.getChildren().add(ifPrefix);
        }

        StackPane idContainer = new StackPane();
        {
            idContainer.setStyle("-fx-background-color: " + color + ";"
                    + "	-fx-pref-height: 36px;"
                    + "-fx-padding: 0 10 0 10;"
                    + "-fx-text-fill: #ffffff;");
            // Clicking the drop-down calls showIfOptions. Its text starts as the label for the
            // stored id and is empty when the id is unknown.
            idComboBox2 = new DropDownMultiLevel(() -> showIfOptions());
            idComboBox2.setColor(colorSecond, color);
            idComboBox2.setText(getStateIdentifier());
            idComboBox2.fit();
            idContainer.getChildren().add(idComboBox2);
            line.getChildren().add(idContainer);
        }

        // === Label ===
        Label ifCompare = new Label("IS");
        {
            ifCompare.setStyle("-fx-background-color: " + color + ";"
                    + "-fx-pref-height: 36px;"
                    + "-fx-padding: 0 0 0 0;"
                    + "-fx-text-fill: #ffffff;");
            line.getChildren().add(ifCompare);
        }

        StackPane valueContainer = new StackPane();
        {
            valueContainer.setStyle("-fx-background-color: " + color + ";"
                    + "	-fx-pref-height: 36px;"
                    + "-fx-padding: 0 10 0 10;"
                    + "-fx-background-radius: 0 10 10 0;"
                    + "-fx-text-fill: #ffffff;");
            valueCombobox = new ComboBox<>();
            valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
                    + "-fx-background-radius: 10 10 10 10;"
                    + "-fx-border-width: 0px;"
                    + "-fx-text-fill: #ffffff;");
            // Cells are reused by the list view, so empty cells must reset both text and style or
            // they would keep an earlier item's look.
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

            // On selection, isValueSet becomes true only for "On", stringValue is updated only
            // when a value exists, and valueType is recomputed from the current stored id, not
            // from the selected text.
            valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    if(valueCombobox != null && valueCombobox.getValue() != null) {
                        setValueIsSet(valueCombobox.getValue().equals("On"));
                        setStringValue(valueCombobox.getValue());
                    } else {
                        setValueIsSet(false);
                    }
                    setValueType(getTypeById(getStateId()));
                }
            });
            // Preselects the stored value: "On"/"Off" for "self", otherwise stringValue.
            valueCombobox.setValue(getStateValue());
            valueContainer.getChildren().add(valueCombobox);

            valueTextField = new TextField();
            valueTextField.setStyle("-fx-background-color: " + colorSecond + ";"
                    + "-fx-background-radius: 10 10 10 10;"
                    + "-fx-border-width: 0px;"
                    + "-fx-text-fill: #ffffff;");
            // Changes that differ only in letter case are ignored, because the comparison uses
            // equalsIgnoreCase. Example: "abc" to "ABC" neither stores the text nor resizes the
            // field.
            valueTextField.textProperty().addListener(((observable, oldValue, newValue) -> {
                if(!oldValue.equalsIgnoreCase(newValue)) {
                    setStringValue(valueTextField.getText());
                    setValueType(getTypeById(getStateId()));
                    Tools.autoResizeTextField(valueTextField);
                }
            }));
            // Showing or hiding the text field also recomputes valueType from the stored id.
            valueTextField.visibleProperty().addListener(((observable, oldValue, newValue) -> {
                setValueType(getTypeById(getStateId()));
            }));
            // The text is filled before the field is hidden; reloadValues below decides which of
            // the two controls ends up visible.
            valueTextField.setText(getStateValue());
            valueTextField.setVisible(false);
            Tools.autoResizeTextField(valueTextField);
            valueContainer.getChildren().add(valueTextField);


            line.getChildren().add(valueContainer);
        }

        HBox.setMargin(ifCompare, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        // Runs after both value controls exist. It passes false so the value loaded from JSON
        // survives while the item list is filled.
        reloadValues(false);
        return line;
    }

    protected void clearStateValue() {
        this.stringValue = "";
    }

    protected void saveStateId() {
        // Unknown labels give "", which getStateIdentifier later shows as an empty label.
        this.stateId = getIdFromValue(idComboBox2.getTextFieldPart().getText());
    }

    @Override
    public String getUserDataString() {
        return stringValue;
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

    /**
     * Sets the state comparison operator
     * @param value the operator to be used
     */
    public void setStateComparison(String value) {
        this.stateComparison = value;
    }

    /**
     * Returns if the value to be compared to is set
     * @return true if set, else false
     */
    public boolean isValueSet() {
        return isValueSet;
    }

    /**
     * Sets if the value to compare to was set
     * @param isSet true if value was set, else false
     */
    public void setValueIsSet(boolean isSet) {
        this.isValueSet = isSet;
    }

    /**
     * Returns the comparison mode used in the LogicIfAction
     * @return the comparison operator
     */
    public String getStateComparison() {
        return stateComparison;
    }

    /**
     * Gets the string value to be compared to the state system
     * @return the string that was entered
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Sets the string value to be compared to the state system
     * @param stringValue string to be compared to
     */
    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the type of value that was selected.
     * @return type of value to be used in the comparison
     */
    public int getValueType() {
        return valueType;
    }

    /**
     * Sets the type of value that was selected to compare to.
     * @param valueType the type of value to be compared to. Can be int, string, boolean
     */
    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    /**
     * Reloads the values for the combobox for the selected state
     * @param clearValues if true the combobox value will be cleared
     */
    protected void reloadValues(boolean clearValues) {
        // Starts each reload from an empty, visible combobox with the text field hidden. The
        // branches below only add items or swap the visible control.
        valueCombobox.getItems().clear();
        valueTextField.setVisible(false);
        valueCombobox.setVisible(true);
        if(clearValues) {
            valueCombobox.setValue("");
        }

        // fill the combobox items depending on the selected state
        if(idComboBox2.getTextFieldPart().getText().equalsIgnoreCase(STATE_OPTION_BUTTONSTATE)) {
            valueCombobox.getItems().add("On");
            valueCombobox.getItems().add("Off");
        } else if(idComboBox2.getTextFieldPart().getText().equalsIgnoreCase(STATE_OPTION_SLOBS_SCENES_CHANGE)) {
            valueCombobox.getItems().addAll(DataStore.getInstance().getSlobsScenesStrings());
        } else if(idComboBox2.getTextFieldPart().getText().equalsIgnoreCase(STATE_OPTION_XSPLIT_SCENES_CHANGE)) {
            valueCombobox.getItems().addAll(DataStore.getInstance().getXsplitScenesNames());
        } else if (idComboBox2.getTextFieldPart().getText().equalsIgnoreCase(STATE_OPTION_OBS_RECORDINGSTATE)) {
            // Fixed value lists; the recording-state list has two more entries than the
            // streaming-state one.
            valueCombobox.getItems().addAll("starting","started","stopping","stopped","paused","resumed");
        } else if (idComboBox2.getTextFieldPart().getText().equalsIgnoreCase(STATE_OPTION_OBS_STREAMINGSTATE)) {
            valueCombobox.getItems().addAll("starting","started","stopping","stopped");
        } else if (idComboBox2.getTextFieldPart().getText().equalsIgnoreCase(STATE_OPTION_OBS_SCENE_CHANGE)) {
            valueCombobox.getItems().addAll(Obs.get().getScenesStrings());
        } else {
            // look up the state model and pick text field or combobox by its type
            boolean hasActiveState = false;
            // A registered state is matched by display name and the first match wins. A state
            // whose type is 1 gets free text, any other type gets its options in the combobox.
            for(StateAwareness model : StateAwarenessManager.getInstance().getStates()) {
                if(model.getStateInfo().prettyName.equalsIgnoreCase(idComboBox2.getTextFieldPart().getText())) {
                    if(model.getStateInfo().type == 1) {
                        // Update text field
                        valueCombobox.setVisible(false);
                        valueTextField.setVisible(true);
                        hasActiveState = true;
                    } else {
                        // update combobox
                        valueTextField.setVisible(false);
                        valueCombobox.getItems().addAll(model.getStateInfo().options);
                        valueCombobox.setVisible(true);
                        hasActiveState = true;
                    }
                    break;
                }
            }
            // With no matching registered state, the row falls back to the text field so any value
            // can still be typed.
            if(!hasActiveState) {
                // unknown state
                valueCombobox.setVisible(false);
                valueTextField.setVisible(true);
            }
        }
    }

    /**
     * Reverses getStateIdentifier: fixed labels map to fixed ids, other labels to the first
     * registered state with that display name, and anything else to "".
     */
    protected String getIdFromValue(String value) {
        if(value.equalsIgnoreCase(STATE_OPTION_BUTTONSTATE)) {
            return "self";
        } else if(value.equalsIgnoreCase(STATE_OPTION_SLOBS_SCENES_CHANGE)) {
            return "STATE_ID_ON_SLOBS_SCENE_CHANGED";
        } else if(value.equalsIgnoreCase(STATE_OPTION_XSPLIT_SCENES_CHANGE)) {
            return "STATE_ID_ON_XSPLIT_SCENE_CHANGED";
        } else if(value.equalsIgnoreCase(STATE_OPTION_OBS_RECORDINGSTATE)) {
            return "STATE_ID_ON_OBS_RECORDING_STATE";
        } else if(value.equalsIgnoreCase(STATE_OPTION_OBS_STREAMINGSTATE)) {
            return "STATE_ID_ON_OBS_STREAMING_STATE";
        } else if(value.equalsIgnoreCase(STATE_OPTION_OBS_SCENE_CHANGE)) {
            return "STATE_ID_ON_OBS_SCENE_CHANGED";
        } else {
            for(StateAwareness model : StateAwarenessManager.getInstance().getStates()) {
                if(model.getStateInfo().prettyName.equalsIgnoreCase(value)) {
                    return model.getStateInfo().id;
                }
            }
            return "";
        }
    }

    /**
     * The fixed scene, recording and streaming ids and any registered state id give
     * VALUE_TYPE_STRING. Everything else, including "self" and "", gives VALUE_TYPE_BOOLEAN.
     */
    private int getTypeById(String id) {
        if(id.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED") ||
                id.equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED") ||
                id.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE") ||
                id.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE") ||
                id.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
            return VALUE_TYPE_STRING;
        } else {
            for(StateAwareness model : StateAwarenessManager.getInstance().getStates()) {
                if(model.getStateInfo().id.equalsIgnoreCase(id)) {
                    return VALUE_TYPE_STRING;
                }
            }
            return VALUE_TYPE_BOOLEAN;
        }
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     * A positive errorCode overrides the base class check; zero or negative defers to it.
     */
    @Override
    public boolean isValid() {
        if(errorCode > 0) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public String getInvalidMessage() {
        // Code 11 maps to its own message key. Other positive codes still make the action invalid
        // but use the base class message.
        if(errorCode == 11) {
            return Messages.getString("BadAction.logic_if_action_not_closed");
        }
        return super.getInvalidMessage();
    }

    /**
     * A new popup is built on each click, so states registered since the last click show up.
     */
    private void showIfOptions() {
        MaxSizedContextMenu popup = new MaxSizedContextMenu();
        popup.setMaxHeight(500);

        // The disabled "IF" item acts as a non-selectable heading.
        MenuItem internalTagTitle = new MenuItem();
        internalTagTitle.setText("IF");
        internalTagTitle.setDisable(true);
        popup.getItems().add(internalTagTitle);

        // OPTIONS ----

        // button specific
        popup.getItems().add(createMenuItem(STATE_OPTION_BUTTONSTATE));

        // OBS specific
        popup.getItems().add(createObsOptions());

        // SLOBS specific
        popup.getItems().add(createSlobsOptions());

        // XSPLIT specific
        popup.getItems().add(createXSplitOptions());


        // Twitch specific
        popup.getItems().add(createTwitchOptions());

        // Custom State options
        popup.getItems().add(createCustomStateOptions());

        // Other State options
        popup.getItems().add(createOtherStateOptions());

        // MouseInfo gives screen coordinates, and the x is moved left by the drop-down's text
        // width so the menu opens near the control rather than to the right of the pointer.
        popup.show(idComboBox2.getScene().getWindow(),
                MouseInfo.getPointerInfo().getLocation().x - idComboBox2.getTextFieldPart().getWidth(),
                MouseInfo.getPointerInfo().getLocation().y);
    }

    /**
     * Entries are sorted alphabetically by display name, ignoring registration order.
     */
    private Menu createTwitchOptions() {
        Menu menu = new Menu("Twitch");
        ArrayList<String> idList = new ArrayList<>();
        for(StateAwareness model : StateAwarenessManager.getInstance().getTwitchStates()) {
            idList.add(model.getStateInfo().prettyName);
        }
        java.util.Collections.sort(idList);
        for(String state : idList) {
            menu.getItems().add(createMenuItem(state));
        }
        return menu;
    }

    private Menu createOtherStateOptions() {
        Menu menu = new Menu("Other States");
        ArrayList<String> idList = new ArrayList<>();
        for(StateAwareness model : StateAwarenessManager.getInstance().getOtherStates()) {
            // Unknown states are logged as errors and left out of the menu.
            if(model.getStateInfo().isUnknownState()) {
                Logger.get().logError("State System", "Unknown State found: " + model
                        .getStateInfo().toString());
            } else {
                idList.add(model.getStateInfo().prettyName);
            }
        }
        Collections.sort(idList);
        for(String state : idList) {
            menu.getItems().add(createMenuItem(state));
        }
        return menu;
    }

    private Menu createCustomStateOptions() {
        Menu menu = new Menu("Values");
        ArrayList<String> idList = new ArrayList<>();
        for(StateAwareness model : StateAwarenessManager.getInstance().getCustomStates()) {
            idList.add(model.getStateInfo().prettyName);
        }
        Collections.sort(idList);
        for(String state : idList) {
            menu.getItems().add(createMenuItem(state));
        }
        return menu;
    }

    /**
     * The scene-change entry is added before the sorted list and stays first, unlike in
     * createSlobsOptions.
     */
    private Menu createXSplitOptions() {
        Menu menu = new Menu("XSplit");
        menu.getItems().add(createMenuItem(STATE_OPTION_XSPLIT_SCENES_CHANGE));
        ArrayList<String> idList = new ArrayList<>();
        for(StateAwareness model : StateAwarenessManager.getInstance().getxSplitStates()) {
            idList.add(model.getStateInfo().prettyName);
        }
        Collections.sort(idList);
        for(String state : idList) {
            menu.getItems().add(createMenuItem(state));
        }
        return menu;
    }

    private Menu createSlobsOptions() {
        Menu menu = new Menu("Streamlabs OBS");
        ArrayList<String> idList = new ArrayList<>();
        for(StateAwareness model : StateAwarenessManager.getInstance().getSlobsStates()) {
            idList.add(model.getStateInfo().prettyName);
        }
        // The scene-change label is added before sorting, so it is ordered among the other
        // entries.
        idList.add(STATE_OPTION_SLOBS_SCENES_CHANGE);
        Collections.sort(idList);
        for(String state : idList) {
            menu.getItems().add(createMenuItem(state));
        }
        return menu;
    }

    private Menu createObsOptions() {
        Menu menu = new Menu("OBS");
        ArrayList<String> idList = new ArrayList<>();
        for(StateAwareness model : StateAwarenessManager.getInstance().getObsStates()) {
            // Unknown states are logged at normal level here, not as errors, and left out of the
            // menu.
            if(model.getStateInfo().isUnknownState()) {
                Logger.get().log("State System", "Internal state not listed: " + model
                        .getStateInfo().toString());
            } else {
                idList.add(model.getStateInfo().prettyName);
            }
        }
        // The three fixed labels join the registered names and are sorted with them.
        idList.add(STATE_OPTION_OBS_RECORDINGSTATE);
        idList.add(STATE_OPTION_OBS_STREAMINGSTATE);
        idList.add(STATE_OPTION_OBS_SCENE_CHANGE);
        Collections.sort(idList);
        for(String state : idList) {
            menu.getItems().add(createMenuItem(state));
        }
        return menu;
    }

    private MenuItem createMenuItem(String name) {
        MenuItem menuItem = new MenuItem();
        menuItem.setText(name);
        // The order matters: the label is written first because reloadValues and saveStateId read
        // it back from the drop-down. Then valueType is taken from the new id and the old value is
        // cleared. Clearing the text field also fires its text listener whenever it held text.
        menuItem.setOnAction(event -> {
            idComboBox2.getTextFieldPart().setText(name);
            idComboBox2.fit();
            reloadValues(true);
            saveStateId();
            setValueType(getTypeById(getStateId()));
            clearStateValue();
            valueTextField.clear();
        });
        return menuItem;
    }
}
