/*
 * Holds a saved volume setting for one XSplit source as a fraction, a scene name and a source
 * name. toJson and fromJsonString use the same three keys, so a round trip keeps every field.
 * getActionLayout builds a two-part JavaFX row from the type name and the getUserDataString text,
 * using colors from theme slot 9.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitSetVolumeSourceAction extends BaseAction {

    private static final long serialVersionUID = 684458667779286508L;
    public static final String TYPE = "XSPLIT_SET_SOURCE_VOLUME_ACTION";
    private static final String PRETTY_TYPE = "XSplit Source";
    private static final String KEY_VOLUME_PERCENTAGE = "KEY_VOLUME_PERCENTAGE";
    private static final String KEY_SCENE = "KEY_SCENE";
    private static final String KEY_SOURCE = "KEY_SOURCE";
    public static final int THEME_COLOR_INDEX = 9;

    /**
     * Stored as a fraction, not a percent. getUserDataString multiplies it by 100 for display, so
     * 0.5 is shown as 50.0%.
     */
    private float volumePercentage = 0.0f;
    private String scene = "";
    private String source = "";

    @Override
    public void doAction() {
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // TYPE is written under KEY_TYPE next to the three fields, but fromJsonString never reads
        // it back.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put(KEY_VOLUME_PERCENTAGE, volumePercentage);
        jsonObject.put(KEY_SCENE, scene);
        jsonObject.put(KEY_SOURCE, source);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        // Each key is optional. A missing key leaves its field at the current value, which on a
        // fresh object is 0.0f or an empty string.
        if (jsonObject.has(KEY_VOLUME_PERCENTAGE))
            volumePercentage = jsonObject.getFloat(KEY_VOLUME_PERCENTAGE);
        if (jsonObject.has(KEY_SCENE))
            scene = jsonObject.getString(KEY_SCENE);
        if (jsonObject.has(KEY_SOURCE))
            source = jsonObject.getString(KEY_SOURCE);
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
        // Float concatenation keeps the decimal, so volume 0.25 for source Mic gives "Set Volume
        // Mic to 25.0%". The scene is not part of this text.
        return "Set Volume " + source +" to " + (volumePercentage*100) +"%";
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public float getVolume() {
        return volumePercentage;
    }

    public void setVolume(float volumePercentage) {
        this.volumePercentage = volumePercentage;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        String prefixStyleColor = ColorUtil.getHexStringFromColor(getColorPrimary());
        String contentStyleColor = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        Label ifPrefix = new Label(getTypeString());
        // Radius values go top-left, top-right, bottom-right, bottom-left. Only the left corners
        // take the caller's override values, and the right side stays square where it meets the
        // next part.
        ifPrefix.setStyle("-fx-background-color: " + prefixStyleColor + ";"
                + "-fx-background-radius: " + overrideRadiusLeftTop + " 0" + " 0 " + overrideRadiusLeftBottom + ";"
                + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;"
        );
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        // Right corners are rounded by 10, closing the row that the prefix label opened on the
        // left.
        valueContainer.setStyle("-fx-background-color: " + prefixStyleColor + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: " + "0 10 10 0" + ";"
                + "-fx-text-fill: #ffffff;"
        );

        Label appPath = new Label(getUserDataString());
        appPath.setStyle("-fx-background-color: " + contentStyleColor + ";"
                + "-fx-background-radius: " + "10 10 10 10" + ";"
                + "-fx-padding: 4 20 4 20;"
                + "-fx-text-fill: #ffffff;"
        );

        // The label is added to line and then to valueContainer. JavaFX removes a node from its
        // old parent when it gets a new one, so the label ends up only inside valueContainer,
        // which line receives next.
        line.getChildren().add(appPath);
        valueContainer.getChildren().add(appPath);

        line.getChildren().add(valueContainer);

        // setMargin
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        // Both parts get the same vertical margins so they line up. Horizontal margins are zero,
        // so the parts touch.
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }
}
