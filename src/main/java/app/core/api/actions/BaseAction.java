/*
 * Base for runnable actions. Subclasses implement doAction and fill two string-keyed maps: info
 * for fixed metadata such as name, colour index and feature flags, and data for user settings.
 * Only data travels through JSON: toJson writes the action type from info plus every data entry,
 * and fromJsonString copies parsed keys back into data before calling the onDataLoaded hook. The
 * info flags drive isEditable, isEvent, isOnHoldReady and hasConnector, while the colour index and
 * name feed the default two-label row from getActionLayout. isValid and reEvaluateErrorLabel judge
 * event placement from level and isUsedInEvent.
 */
package app.core.api.actions;

import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public abstract class BaseAction implements Serializable {

    private static final long serialVersionUID = -153402152790292121L;

    public static final String KEY_TYPE = "KEY_TYPE";
    /**
     * Static, so getActionType returns this one value for every subclass that does not override
     * it.
     */
    public static String TYPE = "BASE_ACTION";

    public Hyperlink errorLabel;
    /**
     * Nesting depth; 0 means top level, which isValid rejects for a non-event action used inside
     * an event.
     */
    private int level;

    public BaseAction() {
    }

    public abstract void doAction();

    public String getActionType() {
        return TYPE;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    private boolean isUsedInEvent = false;

    public void setIsUsedInEvent(boolean isUsedInEvent) {
        this.isUsedInEvent = isUsedInEvent;
    }

    private boolean isSelected = false;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Records the error label and level before building the row, so a later isValid sees the depth
     * at which the action is drawn.
     */
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom, Hyperlink errorLabel, int level) {
        this.errorLabel = errorLabel;
        this.level = level;
        return getActionLayout(radius, topMargin, bottomMargin, overrideRadiusLeftTop, overrideRadiusLeftBottom);
    }

    /**
     * Builds a 36 px row of two labels: the type string on the primary colour with rounded left
     * corners, then the user data on the dark colour with rounded right corners. Both labels share
     * the given top and bottom margins.
     */
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);
        Label actionType = new Label(getTypeString());
        actionType.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 10;"
                + "    -fx-pref-height: " + 36 + "px;" + "-fx-padding: 0 20 0 20;" + "-fx-text-fill: #ffffff;");
        Label values = new Label(getUserDataString());
        values.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 0 10 10 0;"
                + "    -fx-pref-height: " + 36 + "px;" + "-fx-padding: 0 20 0 20;" + "-fx-text-fill: #ffffff;");
        line.getChildren().addAll(actionType, values);
        HBox.setMargin(actionType, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(values, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }
    
    /**
     * Both this and getConnectorLayout return null here; subclasses may override them to supply a
     * pane.
     */
    public Pane getHoldLayout() {
        return null;
    }
    
    public Pane getConnectorLayout() {
        return null;
    }

    /**
     * Invalid only when all three hold: used in an event, at level 0, and not itself an event. For
     * example, level 0 with isUsedInEvent true and IS_EVENT absent gives false, and the same
     * action at level 1 gives true.
     */
    public boolean isValid() {
        if (isUsedInEvent && level == 0 && !isEvent()) {
            return false;
        }
        return true;
    }

    public String getInvalidMessage() {
        if (isUsedInEvent && level == 0 && !isEvent()) {
            return Messages.getString("Action.msg_action_does_not_have_parent_event");
        }
        return "Nothing wrong with this action"; //$NON-NLS-1$
    }

    public void unregister() {
        PubSub.get().unregister(this);
    }

    /**
     * A null label is ignored; otherwise the label is hidden and collapsed to width 0 when valid,
     * or shown at width 50 when not.
     */
    public void reEvaluateErrorLabel(Hyperlink errorLabel) {
        if (errorLabel == null)
            return;
        if (isValid()) {
            errorLabel.setVisible(false);
            JavaFXUtils.setNodeExactWidth(errorLabel, 0);
        } else {
            errorLabel.setVisible(true);
            JavaFXUtils.setNodeExactWidth(errorLabel, 50);
        }
    }

    public void doButtonDown() {
        // Override if you need a button we should be pressing
    }

    public void doButtonUp() {
        // Override if you need a button we should be pressing
    }

    /**
     * Passes both colours as the style values color1 and color2, for use by the actionCheckbox
     * style class.
     */
    public static CheckBox createCheckBox(String text, String color, String colorSecond) {
        CheckBox cb = new CheckBox(text);
        cb.getStyleClass().add("actionCheckbox");
        cb.setStyle("color1: " + color + ";" + "color2: " + colorSecond + ";");
        return cb;
    }

    /**
     * info holds fixed metadata read by the flag and colour getters; data holds per-instance
     * settings and is the only map toJson writes.
     */
    private HashMap<String, Object> info = new HashMap<>();
    private HashMap<String, Object> data = new HashMap<>();
    public static final String COLOR_INDEX = "kColorIndex";
    public static final String NAME = "kName";
    public static final String MENU_NAME = "kMN";
    public static final String CATEGORY_ID = "kCI";
    public static final String IS_EVENT = "kIsEvent";
    public static final String EDIT_WINDOW_CLASS = "kESC";
    protected static final String ACTION_TYPE = "kActionType";
    protected static final String IS_EDITABLE = "kIsEdit";
    protected static final String IS_ONHOLD = "kIsOnHoldReady";
    protected static final String IS_SLIDER_CONNECTOR = "kISC";

    protected void setInfo(String key, Object val) {
        info.put(key, val);
    }

    public Object getInfo(String key) {
        return info.get(key);
    }

    protected void addData(String key, Object val) {
        data.put(key, val);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public void updateData(String key, Object val) {
        data.put(key, val);
    }

    public Pane getActionLayout(ActionRendererInfo renderInfo) {
        return null;
    }

    /**
     * Each flag getter returns false when its key was never set; the cast expects a Boolean under
     * the key.
     */
    public boolean isEditable() {
        if (info.containsKey(IS_EDITABLE)) {
            return (boolean) info.get(IS_EDITABLE);
        } else {
            return false;
        }
    }

    public boolean isEvent() {
        if (info.containsKey(IS_EVENT)) {
            return (boolean) info.get(IS_EVENT);
        } else {
            return false;
        }
    }
    
    public boolean isOnHoldReady() {
        if (info.containsKey(IS_ONHOLD)) {
            return (boolean) info.get(IS_ONHOLD);
        } else {
            return false;
        }
    }
    
    public boolean hasConnector() {
        if (info.containsKey(IS_SLIDER_CONNECTOR)) {
            return (boolean) info.get(IS_SLIDER_CONNECTOR);
        } else {
            return false;
        }
    }

    /**
     * KEY_TYPE is written first, so a data entry with the same key replaces it.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_TYPE, getInfo(ACTION_TYPE));
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    /**
     * Every parsed key, KEY_TYPE included, is copied into data and overwrites the entry with that
     * key, while keys absent from the JSON keep their old values. onDataLoaded runs afterwards so
     * subclasses can react to the loaded values.
     */
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object val = jsonObject.get(key);
            data.put(key, val);
        }

        onDataLoaded();
    }

    public void onDataLoaded() {

    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Looks the colour up in the current theme by COLOR_INDEX; without that key the result is
     * null.
     */
    public Color getColorPrimary() {
        if (info.containsKey(COLOR_INDEX)) {
            return ThemeUtil.currentTheme.getPrimaryColor((int) getInfo(COLOR_INDEX));
        }
        return null;
    }

    public Color getColorPrimaryDark() {
        if (info.containsKey(COLOR_INDEX)) {
            return ThemeUtil.currentTheme.getDarkColor((int) getInfo(COLOR_INDEX));
        }
        return null;
    }

    public static final int DESCRIPTION_SHORT = 0;
    public static final int DESCRIPTION_LONG = 1;

    /**
     * Both description types return the NAME entry, or an empty string when it is absent.
     */
    public String getDescription(int type) {
        String result = "";
        if (type == DESCRIPTION_SHORT) {
            if (info.containsKey(NAME))
                result += info.get(NAME);
        } else {
            if (info.containsKey(NAME))
                result += info.get(NAME);
        }
        return result;
    }

    @Deprecated
    public String toDetailedString() {
        return getDescription(DESCRIPTION_LONG);
    }

    public String getTypeString() {
        return getDescription(DESCRIPTION_LONG);
    }

    /**
     * Returns null when NAME was never set; the cast expects a String value.
     */
    public String getUserDataString() {
        if (info.containsKey(NAME))
            return (String) getInfo(NAME);
        return null;
    }

    public void cleanUp() {
    }

    public void processConnectorValue(int value) {
    }
    
    public String getConnectorId() {
        return "";
    }
}
