/*
 * Defines a logic event that holds a condition on a tracked state: a state id, a target value, an
 * is/is-not flag, a fallback description and, for custom or plugin states, a comparison code.
 * toJson and fromJsonString move these fields through a flat JSON object, and the type, detail and
 * user-data strings build a readable label from them, taking the state's name from
 * StateAwarenessManager when the id is registered there. getActionLayout picks one of six JavaFX
 * rows from the mode flags and the state id: custom state, plugin state, STATE_SLOBS_STREAMING or
 * STATE_SLOBS_RECORDING, STATE_XSPLIT_RECORDING, STATE_SLOBS_SOURCE_VISIBILITY, or a default value
 * picker. The editable rows wire their combo boxes and text field back to the setters, so each
 * edit rewrites the fields that the next toJson call saves.
 */
package app.categories.logic.events;

import app.core.api.DataStore;
import app.core.api.actions.BaseAction;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.SlobsDataObject;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsNode;
import app.sdk.Sdk;
import app.utils.ColorUtil;
import app.utils.Tools;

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
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * The plain fields below are the stored settings. The control fields are reassigned by whichever
 * layout method builds them, so they refer to the controls of the row built most recently.
 */
public class OnStateAwarenessChangedEvent extends BaseAction
{
    private static final long serialVersionUID = -3815736616317417117L;
    
    /**
     * toJson writes this value under KEY_TYPE and getActionType returns it, so the saved type tag
     * and the reported type always match.
     */
    public static final String TYPE = "ON_STATE_AWARENESS_CHANGE";
    /**
     * Serves as the starting description and as the last fallback label in getTypeString.
     */
    public static final String PRETTY_TYPE = "On state changes to";
    /**
     * Passed to both theme lookups, so the light and dark colours come from the same theme slot.
     */
    public static final int THEME_COLOR_INDEX = 0;
    
    /**
     * These four codes are what compareType holds and what toJson saves as an int. getCompareText
     * and getCompareTypeFromString map them to and from the localized option labels. The combo box
     * lists the options as equals, higher, lower, not equals, which is not the numeric order, so a
     * code must never be taken from a list index.
     */
    public static final int CUSTOM_STATE_COMPARE_EQUALS     = 0;
    public static final int CUSTOM_STATE_COMPARE_NOT_EQUALS = 1;
    public static final int CUSTOM_STATE_COMPARE_HIGHER     = 2;
    public static final int CUSTOM_STATE_COMPARE_LOWER      = 3;
    
    /**
     * fromJsonString reads back with these same constants, so renaming a key stops saved events
     * from restoring that field, and the field then keeps its default.
     */
    private static final String KEY_STATE                   = "KEY_STATE";
    private static final String KEY_STATE_ID                = "KEY_STATE_ID";
    private static final String KEY_IS_NOT_EQUAL            = "KEY_IS_NOT_EQUAL";
    private static final String KEY_STATE_DESCRIPTION       = "KEY_STATE_DESCRIPTION";
    private static final String KEY_IS_CUSTOM_STATE_MODE    = "kICustom";
    private static final String KEY_CUSTOM_STATE_COMPARE    = "kCSC";
    private static final String KEY_IS_PLUGIN_STATE_MODE    = "kPSC";
    
    /**
     * The target value of the condition. It comes from valueCombobox in the built-in layouts and
     * from the free-text valueField in custom and plugin modes.
     */
    private String state                = "";
    /**
     * Identifies the watched state. For source visibility it is the visibility id with the source
     * id appended, and getSlobsSourceVisibilityLayout splits it back apart.
     */
    private String stateId              = "";
    /**
     * Only the two layouts that have an is/is-not box can change this flag, but getUserDataString
     * reflects it in every mode.
     */
    private boolean doesNotEqual        = false;
    /**
     * Used as the label in getTypeString only when stateId is not registered with
     * StateAwarenessManager.
     */
    private String description          = PRETTY_TYPE;
    /**
     * The mode flags are set to true only by setIsCustomStateMode, setIsPluginStateMode or
     * fromJsonString. If both are true, getActionLayout checks custom mode first, so it wins.
     */
    private boolean isCustomStateMode   = false;
    private boolean isPluginStateMode   = false;
    /**
     * Read only by the custom and plugin layouts, through getCompareText. Values outside the four
     * codes show the equals label.
     */
    private int compareType             = CUSTOM_STATE_COMPARE_EQUALS;
    /**
     * Each layout creates its own instance, and the anonymous handlers read back through this
     * field. The handlers therefore act on whichever combo box was assigned last.
     */
    private ComboBox<String> valueCombobox;
    private ComboBox<String> compareCombobox;
    private ComboBox<String> isOrIsNotCombobox;
    private ComboBox<String> scenesCombobox;
    private TextField idField;
    private TextField valueField;
    
    @Override
    public void doAction()
    {}
    
    @Override
    public String getActionType()
    {
        return TYPE;
    }
    
    @Override
    public String toJsonString()
    {
        return toJson().toString();
    }
    
    @Override
    public JSONObject toJson()
    {
        // Every field is written on every call, defaults included, so the output always carries
        // all eight keys.
        final JSONObject jsonObject = new JSONObject();
        
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put(KEY_STATE, state);
        jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);
        jsonObject.put(KEY_STATE_ID, stateId);
        jsonObject.put(KEY_STATE_DESCRIPTION, description);
        jsonObject.put(KEY_IS_CUSTOM_STATE_MODE, isCustomStateMode);
        jsonObject.put(KEY_IS_PLUGIN_STATE_MODE, isPluginStateMode);
        jsonObject.put(KEY_CUSTOM_STATE_COMPARE, compareType);

        return jsonObject;
    }
    
    @Override
    public void fromJsonString(String jsonString)
    {
        // Each key is optional. A missing key leaves the field at its current value, so JSON
        // without kICustom, kPSC or kCSC leaves both modes off and compareType at EQUALS. org.json
        // throws JSONException on malformed text, before any field is changed.
        final JSONObject jsonObject = new JSONObject(jsonString);
        
        if(jsonObject.has(KEY_STATE)){
            state = jsonObject.getString(KEY_STATE);
        }
        if(jsonObject.has(KEY_STATE_ID)){
            stateId = jsonObject.getString(KEY_STATE_ID);
        }
        if(jsonObject.has(KEY_IS_NOT_EQUAL)){
            doesNotEqual = jsonObject.getBoolean(KEY_IS_NOT_EQUAL);
        }
        if(jsonObject.has(KEY_STATE_DESCRIPTION)) {
            description = jsonObject.getString(KEY_STATE_DESCRIPTION);
        }
        if(jsonObject.has(KEY_IS_CUSTOM_STATE_MODE)) {
            isCustomStateMode = jsonObject.getBoolean(KEY_IS_CUSTOM_STATE_MODE);
        }
        if(jsonObject.has(KEY_IS_PLUGIN_STATE_MODE)) {
            isPluginStateMode = jsonObject.getBoolean(KEY_IS_PLUGIN_STATE_MODE);
        }
        if(jsonObject.has(KEY_CUSTOM_STATE_COMPARE)) {
            compareType = jsonObject.getInt(KEY_CUSTOM_STATE_COMPARE);
        }
    }
    
    /**
     * Joins the two labels, for example "[When Recording is] IS NOT Live" when the registered
     * pretty name is "Recording", state is "Live" and doesNotEqual is true.
     */
    @Override
    public String toDetailedString()
    {
        return "[" + getTypeString() + "] " + getUserDataString();
    }
    
    @Override
    public String getTypeString()
    {
        // This local holds the registered StateAwareness object and hides the state value field
        // inside this method.
        StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(stateId);
        
        if(state!=null) {
            return "When " + state.getStateInfo().prettyName + " is";
        }
        else if(description!=null && !description.isEmpty()){
            return "When " + description + " is";
        }
        else {
            return PRETTY_TYPE;
        }
    }
    
    @Override
    public String getUserDataString()
    {
        // Example: state "Live" with doesNotEqual true gives "IS NOT Live". With the flag false
        // the raw value is returned unchanged, including an empty string.
        if(doesNotEqual) {
            return "IS NOT " + state; 
        }
        return state;
    }
    
    @Override
    public Color getColorPrimary()
    {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark()
    {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    @Override
    public boolean isEditable()
    {
        // Returns false and isEvent returns true, so this object describes a condition rather than
        // an editable action step.
        return false;
    }

    @Override
    public boolean isEvent()
    {
        return true;
    }
    
    /**
     * Returns the target value, not the StateAwareness object. The setter accepts any string,
     * whatever its parameter is called.
     */
    public String getStateValue()
    {
        return state;
    }
    
    public void setStateValue(String sceneName)
    {
        this.state = sceneName;
    }
    
    public boolean isDoesNotEqual()
    {
        return doesNotEqual;
    }

    public void setDoesNotEqual(boolean doesNotEqual)
    {
        this.doesNotEqual = doesNotEqual;
    }

    /**
     * The state ID used by the state awareness class.
     * Could also be an internal identifier used by the app itself.
     * (ex: custom states, plugin states)
     * 
     * @return The internal state ID.
     */
    public String getStateId()
    {
        return stateId;
    }

    public void setStateId(String stateId)
    {
        this.stateId = stateId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return True if the action represents a custom state.
     */
    public boolean isCustomStateMode()
    {
        return isCustomStateMode;
    }
    
    /**
     * @return True if the action represents a state from a plugin.
     */
    public boolean isPluginStateMode()
    {
        return isPluginStateMode;
    }
    
    public int getCompareType()
    {
        return compareType;
    }

    public void setCompareType(int compareType)
    {
        this.compareType = compareType;
    }

    /**
     * The order of checks matters. The mode flags come first, so a custom or plugin state keeps
     * its own layout even if its id matches a built-in one. Exact id matches come next, then the
     * contains test for source visibility. Any other id, such as STATE_OBS_REPLAY_BUFFER_STATES,
     * gets the default picker built below.
     */
    @Override
    public VBox getActionLayout(int radius, int marginTop, int marginBottom, int overrideRadiusLeftTop, int overrideRadiusLeftBottom)
    {
        if(isCustomStateMode){
            return getCustomStateLayout(marginTop, marginBottom);
        }
        if(isPluginStateMode){
            return getPluginStateLayout(marginTop, marginBottom);
        }
        
        if(stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id) || stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id)){
            return getSlobsStreamingAndRecordingLayout(marginTop, marginBottom);
        }
        if(stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id)){
            return getXSplitRecordingLayout(marginTop, marginBottom);
        }
        if(stateId.contains(States.STATE_SLOBS_SOURCE_VISIBILITY.id)){
            // the state id is the source visibility id followed by the source id
            return getSlobsSourceVisibilityLayout(marginTop, marginBottom);
        }
        
        // colorHex paints the outer pieces of the row, and colorHexSecond paints the inner
        // controls and their list cells, which gives two shades from one theme slot.
        final String colorHex = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorHexSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        
        final VBox lineContainer = new VBox(0.d);
        final HBox line = new HBox(0.d);
        
        // getPrefix returns "" for any id other than the four it checks, and the label then shows
        // only its coloured padding.
        final Label ifPrefix = new Label(getPrefix());
        // Only the top-left corner is rounded here and only the top-right corner on the value
        // container, so the pieces join into one tab shape.
        ifPrefix.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-background-radius: 10 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifPrefix);
        
        final StackPane valueContainer = new StackPane();
        valueContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-text-fill: #ffffff;"
                );
        valueCombobox = new ComboBox<String>();
        valueCombobox.setStyle(
				"-fx-background-color: " + colorHexSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;"
				);
        // ListCells are reused while scrolling. The empty branch clears both text and style,
        // otherwise a recycled cell would keep the previous item's text and colour.
        valueCombobox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        // The handler is registered before setValue. JavaFX fires onAction when the value changes,
        // so the initial setValue runs it once and writes the same value back into state.
        valueCombobox.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                setStateValue(valueCombobox.getValue());
            }
        });
        // The value is set before fillStates adds the options. ComboBox keeps a value that is not
        // among its items, so a stored value still shows when fillStates adds nothing for this id.
        valueCombobox.setValue(getStateValue());
        fillStates();
        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);
        
        // Margins go only on the direct children of the line, so the whole row sits between
        // marginTop and marginBottom.
        HBox.setMargin(ifPrefix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(valueContainer, new Insets(marginTop, 0, marginBottom, 0));
        
        lineContainer.getChildren().add(line);
        
        return lineContainer;
    }
    
    /**
     * Builds a read-only row of four labels: prefix, source name, postfix and visibility value. It
     * has no controls, so nothing here changes the stored fields.
     */
    private VBox getSlobsSourceVisibilityLayout(int marginTop, int marginBottom)
    {
        final String colorHex = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorHexSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        
        final VBox lineContainer = new VBox(0.d);
        final HBox line = new HBox(0.d);
        
        final Label ifPrefix = new Label(Messages.getString("ObsSourceVisibilityAction.prefix"));
        ifPrefix.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-background-radius: 10 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifPrefix);
        
        // Removes the visibility id from the front of stateId. For example, the visibility id
        // followed by "abc" leaves "abc". This assumes the visibility id sits at the start, while
        // getActionLayout only tested that it is contained.
        String sourceId = getStateId().substring(States.STATE_SLOBS_SOURCE_VISIBILITY.id.length());
        // When StreamlabsOBS has no source with that id, sourceName stays the raw id, so the row
        // still shows something.
        StreamlabsObsNode node = StreamlabsOBS.get().getSourceById(sourceId);
        String sourceName = sourceId;
        
        if(node != null) {
            sourceName = node.getName();
        }
        
        final Label ifSource = new Label(sourceName);
        ifSource.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 0 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifSource);
        
        final Label ifSourcePostfix = new Label(Messages.getString("ObsSourceVisibilityAction.source_postfix"));
        ifSourcePostfix.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-background-radius: 0 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifSourcePostfix);
        
        // Shows the stored value as plain text, so it cannot be changed from this row.
        final Label ifVisibilityState = new Label(getStateValue());
        ifVisibilityState.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 0 10 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifVisibilityState);
        
        
        HBox.setMargin(ifPrefix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(ifSource, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(ifSourcePostfix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(ifVisibilityState, new Insets(marginTop, 0, marginBottom, 0));
        
        lineContainer.getChildren().add(line);
        
        return lineContainer;
    }
    
    /**
     * Same structure as the default layout, with an is/is-not box between the prefix and the value
     * picker. Only the outermost pieces round their corners, to keep the tab shape across three
     * pieces.
     */
    private VBox getSlobsStreamingAndRecordingLayout(int marginTop, int marginBottom)
    {
        final String colorHex = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorHexSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        
        final VBox lineContainer = new VBox(0.d);
        final HBox line = new HBox(0.d);
        
        final Label ifPrefix = new Label(getPrefix());
        ifPrefix.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-background-radius: 10 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifPrefix);
        
        final StackPane isOrIsNotContainer = new StackPane();
        isOrIsNotContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;"
                );
        isOrIsNotCombobox = new ComboBox<String>();
        isOrIsNotCombobox.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
                );
        isOrIsNotCombobox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>()
        {            
            @Override
            public void handle(ActionEvent event)
            {
                // Any choice other than "is not" (case ignored) stores false, so "is" and any
                // unexpected text both mean equals.
                setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));
            }
        });
        // Maps the flag onto one of the two labels: true gives "is not", false gives "is". The
        // items list is then rebuilt to hold exactly those two entries.
        isOrIsNotCombobox.setValue(doesNotEqual?"is not":"is");
        isOrIsNotCombobox.getItems().clear();
        isOrIsNotCombobox.getItems().add("is");
        isOrIsNotCombobox.getItems().add("is not");
        isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
        line.getChildren().add(isOrIsNotContainer);
        
        final StackPane valueContainer = new StackPane();
        valueContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-text-fill: #ffffff;"
                );
        valueCombobox = new ComboBox<String>();
        valueCombobox.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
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
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        valueCombobox.setOnAction(new EventHandler<ActionEvent>()
        {            
            @Override
            public void handle(ActionEvent event)
            {
                setStateValue(valueCombobox.getValue());
            }
        });
        // As in the default layout, the value is set before the options are added, and the
        // registered handler writes the same value back into state.
        valueCombobox.setValue(getStateValue());
        fillStates();
        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);
        
        HBox.setMargin(ifPrefix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(valueContainer, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(isOrIsNotContainer, new Insets(marginTop, 0, marginBottom, 0));
        
        lineContainer.getChildren().add(line);
        
        return lineContainer;
    }
    
    /**
     * Identical in structure to the streaming/recording layout. The prefix text and the option
     * list differ only because getPrefix and fillStates branch on stateId.
     */
    private VBox getXSplitRecordingLayout(int marginTop, int marginBottom)
    {
        final String colorHex = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorHexSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        
        final VBox lineContainer = new VBox(0.d);
        final HBox line = new HBox(0.d);
        
        final Label ifPrefix = new Label(getPrefix());
        ifPrefix.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-background-radius: 10 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifPrefix);
        
        final StackPane isOrIsNotContainer = new StackPane();
        isOrIsNotContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;"
                );
        isOrIsNotCombobox = new ComboBox<String>();
        isOrIsNotCombobox.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
                );
        isOrIsNotCombobox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>()
        {            
            @Override
            public void handle(ActionEvent event)
            {
                setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));
            }
        });
        isOrIsNotCombobox.setValue(doesNotEqual?"is not":"is");
        isOrIsNotCombobox.getItems().clear();
        isOrIsNotCombobox.getItems().add("is");
        isOrIsNotCombobox.getItems().add("is not");
        isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
        line.getChildren().add(isOrIsNotContainer);
        
        final StackPane valueContainer = new StackPane();
        valueContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-text-fill: #ffffff;"
                );
        valueCombobox = new ComboBox<String>();
        valueCombobox.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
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
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        valueCombobox.setOnAction(new EventHandler<ActionEvent>()
        {            
            @Override
            public void handle(ActionEvent event)
            {
                setStateValue(valueCombobox.getValue());
            }
        });
        valueCombobox.setValue(getStateValue());
        fillStates();
        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);
        
        HBox.setMargin(ifPrefix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(valueContainer, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(isOrIsNotContainer, new Insets(marginTop, 0, marginBottom, 0));
        
        lineContainer.getChildren().add(line);
        
        return lineContainer;
    }
    
    /**
     * Builds a custom-state row: a state picker showing pretty names, a compare picker and a
     * free-text value. Unlike the built-in layouts, the picker here changes stateId rather than
     * state.
     */
    private VBox getCustomStateLayout(int marginTop, int marginBottom)
    {
        final String colorHex = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorHexSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        
        final VBox lineContainer = new VBox(0.d);
        final HBox line = new HBox(0.d);
        
        final Label ifPrefix = new Label(Messages.getString("LogicEventCustomStateAction.id_prefix"));
        ifPrefix.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-background-radius: 10 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifPrefix);
        
        final StackPane idContainer = new StackPane();
        idContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        valueCombobox = new ComboBox<String>();
        valueCombobox.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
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
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        valueCombobox.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                // A cleared selection gives null, and it is skipped so stateId keeps its last id.
                // Otherwise the pretty name is turned into an id by CustomStateManager, and the
                // id, not the name, is what gets stored and saved.
                if(valueCombobox.getValue()!=null)
                {
                    String prettyName = valueCombobox.getValue();
                    String id = CustomStateManager.getInstance().getIdFromPrettyName(prettyName);
                    
                    setStateId(id);
                    // errorLabel is not declared in this class and so comes from the superclass.
                    // reEvaluateErrorLabel runs after each id change so the error display matches
                    // the new selection.
                    reEvaluateErrorLabel(errorLabel);
                }
            }
        });
        // Here the items are added before the value, the reverse of the built-in layouts. The
        // initial setValue turns the stored id into its pretty name, and because the handler is
        // already registered, a non-null name is converted back and passed to setStateId.
        valueCombobox.getItems().addAll(CustomStateManager.getInstance().getStateStringList());
        valueCombobox.setValue(CustomStateManager.getInstance().getPrettyNameFromId(getStateId()));
        idContainer.getChildren().add(valueCombobox);
        line.getChildren().add(idContainer);
        
        final StackPane compareContainer = new StackPane();
        compareContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        compareCombobox = new ComboBox<String>();
        compareCombobox.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
                );
        compareCombobox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        compareCombobox.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                if(compareCombobox.getValue()!=null)
                {                    
                    setCompareType(getCompareTypeFromString(compareCombobox.getValue()));
                    reEvaluateErrorLabel(errorLabel);
                }
            }
        });
        // The option order is equals, higher, lower, not equals. Codes are matched by label text
        // in getCompareTypeFromString, not by position.
        compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
        compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_higher"));
        compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_lower"));
        compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
        // Shows the label for the stored code. For example, compareType 3 (LOWER) shows the
        // compare_option_lower text.
        compareCombobox.setValue(getCompareText());
        compareContainer.getChildren().add(compareCombobox);
        line.getChildren().add(compareContainer);
        
        final StackPane valueContainer = new StackPane();
        valueContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-pref-height: 36px;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        valueField = new TextField();
        valueField.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
                );
        // The change check ignores case, so an edit that only changes letter case, such as "abc"
        // to "ABC", leaves state as "abc" and does not resize the field.
        valueField.textProperty().addListener((observable, oldValue, newValue) -> 
        {
            if(!oldValue.equalsIgnoreCase(newValue))
            {
                setStateValue(newValue);
                Tools.autoResizeTextField(valueField);
            }
        });
        // The text is set after the listener is attached, so a non-empty stored value passes
        // through it. The explicit resize covers an empty value, where setText("") fires no change
        // and the listener never runs.
        valueField.setText(getStateValue());
        Tools.autoResizeTextField(valueField);
        valueContainer.getChildren().add(valueField);
        line.getChildren().add(valueContainer);
        
        HBox.setMargin(ifPrefix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(idContainer, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(valueContainer, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(compareContainer, new Insets(marginTop, 0, marginBottom, 0));
        
        lineContainer.getChildren().add(line);
        
        return lineContainer;
    }

    /**
     * Mirrors the custom-state row, but lists and resolves state names through Sdk.get() instead
     * of CustomStateManager. The compare options and codes are the same ones, taken from the
     * LogicEventCustomStateAction message keys.
     */
    private VBox getPluginStateLayout(int marginTop, int marginBottom)
    {
        final String colorHex = ColorUtil.getHexStringFromColor(getColorPrimary());
        final String colorHexSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        
        final VBox lineContainer = new VBox(0.d);
        final HBox line = new HBox(0.d);
        
        final Label ifPrefix = new Label(Messages.getString("LogicEventPluginStateAction.id_prefix"));
        ifPrefix.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-background-radius: 10 0 0 0;" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;"
                );
        line.getChildren().add(ifPrefix);
        
        final StackPane idContainer = new StackPane();
        idContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        valueCombobox = new ComboBox<String>();
        valueCombobox.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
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
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        valueCombobox.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                if(valueCombobox.getValue()!=null)
                {
                    String prettyName = valueCombobox.getValue();
                    // Turns the chosen pretty name into the plugin state id that gets stored. A
                    // null selection is skipped above, so stateId keeps its previous id.
                    String id = Sdk.get().getIdFromPrettyNameState(prettyName);
                    
                    setStateId(id);
                    reEvaluateErrorLabel(errorLabel);
                }
            }
        });
        valueCombobox.getItems().addAll(Sdk.get().getPluginStatesPrettyNamesList());
        // Shows the pretty name for the stored id. With the handler already attached, a non-null
        // name is converted straight back into an id by the handler.
        valueCombobox.setValue(Sdk.get().getPrettyNameFromStateId(getStateId()));
        idContainer.getChildren().add(valueCombobox);
        line.getChildren().add(idContainer);
        
        final StackPane compareContainer = new StackPane();
        compareContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        compareCombobox = new ComboBox<String>();
        compareCombobox.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
                );
        compareCombobox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + colorHexSecond + ";");
                }
            }
        });
        compareCombobox.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                if(compareCombobox.getValue()!=null)
                {                    
                    setCompareType(getCompareTypeFromString(compareCombobox.getValue()));
                    reEvaluateErrorLabel(errorLabel);
                }
            }
        });
        compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
        compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_higher"));
        compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_lower"));
        compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
        compareCombobox.setValue(getCompareText());
        compareContainer.getChildren().add(compareCombobox);
        line.getChildren().add(compareContainer);
        
        final StackPane valueContainer = new StackPane();
        valueContainer.setStyle(
                "-fx-background-color: " + colorHex + ";" +
                "-fx-pref-height: 36px;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;"
                );
        valueField = new TextField();
        valueField.setStyle(
                "-fx-background-color: " + colorHexSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;"
                );
        valueField.textProperty().addListener((observable, oldValue, newValue) -> 
        {
            // Ignores changes that differ only in letter case, as in the custom-state row, so such
            // edits neither update state nor resize the field.
            if(!oldValue.equalsIgnoreCase(newValue))
            {
                setStateValue(newValue);
                Tools.autoResizeTextField(valueField);
            }
        });
        // Setting the text after attaching the listener stores non-empty values through it. The
        // following resize handles the empty case, where the listener does not fire.
        valueField.setText(getStateValue());
        Tools.autoResizeTextField(valueField);
        valueContainer.getChildren().add(valueField);
        line.getChildren().add(valueContainer);
        
        HBox.setMargin(ifPrefix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(idContainer, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(valueContainer, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(compareContainer, new Insets(marginTop, 0, marginBottom, 0));
        
        lineContainer.getChildren().add(line);
        
        return lineContainer;
    }
    
    /**
     * Compares the text case-insensitively against the localized labels. Any text that matches
     * none of the other three labels, including the equals label, gives
     * CUSTOM_STATE_COMPARE_EQUALS.
     */
    protected int getCompareTypeFromString(String value)
    {
        if(value.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals")))
            return CUSTOM_STATE_COMPARE_NOT_EQUALS;
        else if(value.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_lower")))
            return CUSTOM_STATE_COMPARE_LOWER;
        else if(value.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_higher")))
            return CUSTOM_STATE_COMPARE_HIGHER;
        else
            return CUSTOM_STATE_COMPARE_EQUALS;
    }

    /**
     * The inverse of getCompareTypeFromString. The default branch makes EQUALS and any unknown
     * code show the equals label.
     */
    private String getCompareText()
    {
        switch(compareType) {
            case CUSTOM_STATE_COMPARE_NOT_EQUALS:
                return Messages.getString("LogicEventCustomStateAction.compare_option_not_equals");
            case CUSTOM_STATE_COMPARE_HIGHER:
                return Messages.getString("LogicEventCustomStateAction.compare_option_higher");
            case CUSTOM_STATE_COMPARE_LOWER:
                return Messages.getString("LogicEventCustomStateAction.compare_option_lower");
            default:
                return Messages.getString("LogicEventCustomStateAction.compare_option_equals");
        }
    }

    /**
     * Only four ids get a sentence, such as "When <pretty name> becomes". Every other id gets "",
     * which reaches the prefix labels in the default and built-in layouts.
     */
    private String getPrefix()
    {
        if(stateId.equalsIgnoreCase(States.STATE_OBS_REPLAY_BUFFER_STATES.id))
        {
            return "When " + States.STATE_OBS_REPLAY_BUFFER_STATES.prettyName + " becomes";
        }
        else if(stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id))
        {
            return "When " + States.STATE_SLOBS_RECORDING.prettyName + " becomes";
        }
        else if(stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id))
        {
            return "When " + States.STATE_SLOBS_STREAMING.prettyName + " becomes";
        }
        else if(stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id))
        {
            return "When " + States.STATE_XSPLIT_RECORDING.prettyName + " becomes";
        }
        return "";
    }

    /**
     * Adds the option list of the matching built-in state to valueCombobox. It appends rather than
     * replaces, which is why each layout calls it exactly once on a freshly created combo box. For
     * any other id nothing is added.
     */
    private void fillStates()
    {
        if(stateId.equalsIgnoreCase(States.STATE_OBS_REPLAY_BUFFER_STATES.id))
        {
            valueCombobox.getItems().addAll(States.STATE_OBS_REPLAY_BUFFER_STATES.options);
        }
        else if(stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id))
        {
            valueCombobox.getItems().addAll(States.STATE_SLOBS_RECORDING.options);
        }
        else if(stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id))
        {
            valueCombobox.getItems().addAll(States.STATE_SLOBS_STREAMING.options);
        }
        else if(stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id))
        {
            valueCombobox.getItems().addAll(States.STATE_XSPLIT_RECORDING.options);
        }
    }

    /**
     * One-way switch. Only fromJsonString can turn custom mode back off.
     */
    public void setIsCustomStateMode()
    {
        this.isCustomStateMode = true;
    }
    
    /**
     * One-way switch. Only fromJsonString can turn plugin mode back off.
     */
    public void setIsPluginStateMode()
    {
        this.isPluginStateMode = true;
    }
    
    /**
     * Matches the chosen name case-insensitively against the scenes in DataStore and returns the
     * first match, or null when no scene has that name.
     */
    protected SlobsDataObject getSelectedScene()
    {
        String scene = scenesCombobox.getValue();
        
        for(SlobsDataObject slobsScene: DataStore.getInstance().getSlobsScenes())
        {
            if(slobsScene.getName().equalsIgnoreCase(scene))
            {
                return slobsScene;
            }
        }
        
        return null;
    }
}
