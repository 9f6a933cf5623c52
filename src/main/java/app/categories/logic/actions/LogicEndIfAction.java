/*
 * Closes an if block as an action that does nothing when run and carries no data of its own:
 * toJson writes only the type key, fromJsonString ignores its input and getUserDataString is
 * empty. Its theme colours come from index 0, the same index LogicElseAction uses, and
 * getActionLayout renders one label reading END IF.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class LogicEndIfAction extends BaseAction {
	private static final long serialVersionUID = -2225037935307498611L;

    /**
     * This is the only value toJson writes, so it alone identifies the action in the serialized
     * form.
     */
    public static final String TYPE = "LOGIC_IF_END_ACTION";
    public static final String PRETTY_TYPE = "END IF";
    
    public static final int THEME_COLOR_INDEX = 0;


    public void doAction() {
        // Do nothing
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);

        // No additional data to print for this

        return jsonObject;
    }


    @Override
    public void fromJsonString(String jsonString) {
        // No additional data
    }

    @Override
    public String toDetailedString() {
        // Yields "[END IF] " because the user data string is empty.
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    /*
        Theme stuff - Colors and graphics getters
     */

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "";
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

    /*
        Visual Layout Generator
     */

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        Label ifPrefix = new Label(getTypeString());

        // Only the top-left corner is square and the other three are rounded by 10, unlike the
        // else label, which has both left corners square.
        ifPrefix.setStyle("-fx-background-color: " + color + ";" +
        			"-fx-background-radius: 0 10 10 10;" +
                    " -fx-pref-height: 36px;" +
                    "-fx-padding: 0 20 0 20;" +
                    "-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);


        // Top and bottom margins come from the caller; left and right stay 0.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }


}
