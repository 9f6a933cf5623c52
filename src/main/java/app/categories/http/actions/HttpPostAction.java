/*
 * Models an action that sends an HTTP POST request, keeps its ten string settings as JSON, and
 * draws itself as a row of three labels. doAction runs the URL, auth header, content type and body
 * through StateStore.formatWithStateReplacement and then hands them, with up to three custom
 * header name/value pairs, to HttpUtils.doPostRequest. toJson and fromJsonString save and restore
 * the same fields under fixed keys. getActionLayout combines getTypeString, getDescriptions and
 * getValues into labels whose shared height comes from getSizeOfActionLayout.
 */
package app.categories.http.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.HttpUtils;
import app.utils.StateStore;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * Each setter stores its value as given, and nothing is checked until a request is sent or a
 * layout is built.
 */
public class HttpPostAction extends BaseAction {

    private static final long serialVersionUID = 1233354783181907281L;

    // unique KEY type to identify the action
    public static final String TYPE = "HTTP_POST_ACTION";
    /**
     * Used as the text of the first layout label and as the bracketed prefix in toDetailedString.
     */
    public static final String PRETTY_TYPE = "HTTP Post";

    // the theme color
    public static final int THEME_COLOR_INDEX = 3;

    /**
     * These strings are the JSON keys for saved actions, so changing one stops earlier saved data
     * from loading into that field.
     */
    private static final String POST_URL = "POST_URL";
    private static final String HEADER_AUTH = "HEADER_AUTH";
    private static final String HEADER_CONTENT_TYPE = "HEADER_CONTENT_TYPE";
    private static final String DATA = "DATA";
    private static final String CUSTOM_HEADER_DESC_ONE = "CUSTOM_HEADER_DESC_ONE";
    private static final String CUSTOM_HEADER_DESC_TWO = "CUSTOM_HEADER_DESC_TWO";
    private static final String CUSTOM_HEADER_DESC_THREE = "CUSTOM_HEADER_DESC_THREE";
    private static final String CUSTOM_HEADER_VALUE_ONE = "CUSTOM_HEADER_VALUE_ONE";
    private static final String CUSTOM_HEADER_VALUE_TWO = "CUSTOM_HEADER_VALUE_TWO";
    private static final String CUSTOM_HEADER_VALUE_THREE = "CUSTOM_HEADER_VALUE_THREE";

    /**
     * Null until set through setUrl or loaded by fromJsonString; getValues starts its text with
     * this field.
     */
    private String urlPath;
    private String headerAuth;
    private String headerContentType;
    private String data;
    /**
     * Each description is a header name, paired with the custom header value of the same number;
     * both are passed to the request in the same order.
     */
    private String customHeaderDesc1;
    private String customHeaderDesc2;
    private String customHeaderDesc3;
    private String customHeaderValue1;
    private String customHeaderValue2;
    private String customHeaderValue3;

    @Override
    public void doAction() {
        // Only the first four arguments go through state replacement; the custom header names and
        // values are passed exactly as stored.
        HttpUtils.doPostRequest(
                StateStore.formatWithStateReplacement(urlPath),
                StateStore.formatWithStateReplacement(headerAuth),
                StateStore.formatWithStateReplacement(headerContentType),
                StateStore.formatWithStateReplacement(data),
                customHeaderDesc1,
                customHeaderValue1,
                customHeaderDesc2,
                customHeaderValue2,
                customHeaderDesc3,
                customHeaderValue3
        );
    }

    @Override
    public String getActionType() {
        return TYPE;
    }

    /**
     * The accessor is named for the URL while the field is urlPath, and the JSON key is POST_URL;
     * all three refer to the same value.
     */
    public String getUrl() {
        return urlPath;
    }

    public void setUrl(String url) {
        this.urlPath = url;
    }

    public String getHeaderAuth() {
        return headerAuth;
    }

    public void setHeaderAuth(String headerAuth) {
        this.headerAuth = headerAuth;
    }

    public String getHeaderContentType() {
        return headerContentType;
    }

    public void setHeaderContentType(String headerContentType) {
        this.headerContentType = headerContentType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCustomHeaderDesc1() {
        return customHeaderDesc1;
    }

    public void setCustomHeaderDesc1(String customHeaderDesc1) {
        this.customHeaderDesc1 = customHeaderDesc1;
    }

    public String getCustomHeaderDesc2() {
        return customHeaderDesc2;
    }

    public void setCustomHeaderDesc2(String customHeaderDesc2) {
        this.customHeaderDesc2 = customHeaderDesc2;
    }

    public String getCustomHeaderDesc3() {
        return customHeaderDesc3;
    }

    public void setCustomHeaderDesc3(String customHeaderDesc3) {
        this.customHeaderDesc3 = customHeaderDesc3;
    }

    public String getCustomHeaderValue1() {
        return customHeaderValue1;
    }

    public void setCustomHeaderValue1(String customHeaderValue1) {
        this.customHeaderValue1 = customHeaderValue1;
    }

    public String getCustomHeaderValue2() {
        return customHeaderValue2;
    }

    public void setCustomHeaderValue2(String customHeaderValue2) {
        this.customHeaderValue2 = customHeaderValue2;
    }

    public String getCustomHeaderValue3() {
        return customHeaderValue3;
    }

    public void setCustomHeaderValue3(String customHeaderValue3) {
        this.customHeaderValue3 = customHeaderValue3;
    }

    @Override
    public String toJsonString() {
        // Delegates to toJson, so both outputs always hold the same keys.
        JSONObject jsonObject = toJson();
        return jsonObject.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // Marks which action type the JSON belongs to; fromJsonString here does not read it back.
        jsonObject.put("KEY_TYPE", TYPE);
        // org.json drops a key when put is given null, so fields that were never set do not appear
        // in the output.
        jsonObject.put(POST_URL, this.urlPath);
        jsonObject.put(HEADER_AUTH, this.headerAuth);
        jsonObject.put(HEADER_CONTENT_TYPE, this.headerContentType);
        jsonObject.put(DATA, this.data);
        jsonObject.put(CUSTOM_HEADER_DESC_ONE, this.customHeaderDesc1);
        jsonObject.put(CUSTOM_HEADER_DESC_TWO, this.customHeaderDesc2);
        jsonObject.put(CUSTOM_HEADER_DESC_THREE, this.customHeaderDesc3);
        jsonObject.put(CUSTOM_HEADER_VALUE_ONE, this.customHeaderValue1);
        jsonObject.put(CUSTOM_HEADER_VALUE_TWO, this.customHeaderValue2);
        jsonObject.put(CUSTOM_HEADER_VALUE_THREE, this.customHeaderValue3);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        // Each field is overwritten only when its key is present, so absent keys, including ones
        // dropped for null values, leave the current field unchanged on a reused instance.
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has(POST_URL)) {
            this.urlPath = jsonObject.getString(POST_URL);
        }
        if (jsonObject.has(HEADER_AUTH)) {
            this.headerAuth = jsonObject.getString(HEADER_AUTH);
        }
        if (jsonObject.has(HEADER_CONTENT_TYPE)) {
            this.headerContentType = jsonObject.getString(HEADER_CONTENT_TYPE);
        }
        if (jsonObject.has(DATA)) {
            this.data = jsonObject.getString(DATA);
        }
        if (jsonObject.has(CUSTOM_HEADER_DESC_ONE)) {
            this.customHeaderDesc1 = jsonObject.getString(CUSTOM_HEADER_DESC_ONE);
        }
        if (jsonObject.has(CUSTOM_HEADER_DESC_TWO)) {
            this.customHeaderDesc2 = jsonObject.getString(CUSTOM_HEADER_DESC_TWO);
        }
        if (jsonObject.has(CUSTOM_HEADER_DESC_THREE)) {
            this.customHeaderDesc3 = jsonObject.getString(CUSTOM_HEADER_DESC_THREE);
        }
        if (jsonObject.has(CUSTOM_HEADER_VALUE_ONE)) {
            this.customHeaderValue1 = jsonObject.getString(CUSTOM_HEADER_VALUE_ONE);
        }
        if (jsonObject.has(CUSTOM_HEADER_VALUE_TWO)) {
            this.customHeaderValue2 = jsonObject.getString(CUSTOM_HEADER_VALUE_TWO);
        }
        if (jsonObject.has(CUSTOM_HEADER_VALUE_THREE)) {
            this.customHeaderValue3 = jsonObject.getString(CUSTOM_HEADER_VALUE_THREE);
        }
    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return HttpPostAction.PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return this.urlPath;
    }

    @Override
    public Color getColorPrimary() {
        // The color is read from the theme active at call time, so a theme change takes effect the
        // next time a layout is built.
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    @Override
    public boolean isEditable() {
        return true;
    }


    /**
     * Counts display lines: one for the URL plus one for each non-empty auth, content type, data
     * or custom header value. It checks the same fields as getDescriptions and getValues, so the
     * label height matches their line counts.
     */
    public int getSizeOfActionLayout() {
        int size = 1;
        int sizePx = 36;

        if(this.headerAuth != null && !this.headerAuth.isEmpty()) {
            size++;
        }
        if(this.headerContentType != null && !this.headerContentType.isEmpty()) {
            size++;
        }
        if(this.data != null && !this.data.isEmpty()) {
            size++;
        }
        if(this.customHeaderValue1 != null && !this.customHeaderValue1.isEmpty()) {
            size++;
        }
        if(this.customHeaderValue2 != null && !this.customHeaderValue2.isEmpty()) {
            size++;
        }
        if(this.customHeaderValue3 != null && !this.customHeaderValue3.isEmpty()) {
            size++;
        }

        // Each line beyond the first adds 18px to the 36px base. For example, URL plus data plus
        // auth gives size 3 and 72px. A size of 6 or 7 is capped at 126px.
        if(size > 5) {
            sizePx = 126;
        } else if(size > 4) {
            sizePx = 108;
        } else if(size > 3) {
            sizePx = 90;
        } else if(size > 2) {
            sizePx = 72;
        } else if(size > 1) {
            sizePx = 54;
        }

        return sizePx;
    }

    public String getDescriptions() {
        // The first line is a fixed label that sits beside the URL line in getValues.
        String output = Messages.getString("AddHttpGetActionStage.Label_http_post");

        // The order here is data, auth, content type, then custom headers 1 to 3, and it must
        // match getValues so each name lines up with its value.
        if(this.data != null && !this.data.isEmpty()) {
            output += "\n";
            output += Messages.getString("HTTP.label_data");
        }
        if(this.headerAuth != null && !this.headerAuth.isEmpty()) {
            output += "\n";
            output += Messages.getString("HTTP.authorization_header");
        }
        if(this.headerContentType != null && !this.headerContentType.isEmpty()) {
            output += "\n";
            output += Messages.getString("HTTP.content_type_header");
        }
        // A custom line appears when its value is non-empty, whatever its description is. A null
        // description then shows as "null".
        if(this.customHeaderValue1 != null && !this.customHeaderValue1.isEmpty()) {
            output += "\n";
            output += this.customHeaderDesc1;
        }
        if(this.customHeaderValue2 != null && !this.customHeaderValue2.isEmpty()) {
            output += "\n";
            output += this.customHeaderDesc2;
        }
        if(this.customHeaderValue3 != null && !this.customHeaderValue3.isEmpty()) {
            output += "\n";
            output += this.customHeaderDesc3;
        }
        return output;
    }

    public String getValues() {
        // When urlPath is null and every other field is empty, this returns null. When urlPath is
        // null but other fields are set, the text starts with "null".
        String output = this.urlPath;

        // Lines are added in the same order as getDescriptions, so the two labels line up row by
        // row.
        if(this.data != null && !this.data.isEmpty()) {
            output += "\n";
            output += this.data;
        }
        if(this.headerAuth != null && !this.headerAuth.isEmpty()) {
            output += "\n";
            output += this.headerAuth;
        }
        if(this.headerContentType != null  && !this.headerContentType.isEmpty()) {
            output += "\n";
            output += this.headerContentType;
        }
        if(this.customHeaderValue1 != null  && !this.customHeaderValue1.isEmpty()) {
            output += "\n";
            output += this.customHeaderValue1;
        }
        if(this.customHeaderValue2 != null  && !this.customHeaderValue2.isEmpty()) {
            output += "\n";
            output += this.customHeaderValue2;
        }
        if(this.customHeaderValue3 != null  && !this.customHeaderValue3.isEmpty()) {
            output += "\n";
            output += this.customHeaderValue3;
        }

        return output;
    }

    @Override
    @SuppressWarnings("Duplicates")
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // The theme colors are turned into hex strings because they are placed directly into
        // JavaFX CSS style text.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        // The first label has only its left corners rounded, the middle label none and the last
        // label only its right corners, so the three together form one rounded bar.
        Label actionType = new Label(getTypeString());
        actionType.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 10 0 0 10;" +
                "    -fx-pref-height: " + getSizeOfActionLayout() + "px;" +
                "-fx-padding: 0 20 0 20;" +
                "-fx-text-fill: #ffffff;");

        Label actionContent = new Label(getDescriptions());
        actionContent.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 0 0 0 0;" +
                "    -fx-pref-height: " + getSizeOfActionLayout() + "px;" +
                "-fx-padding: 0 20 0 20;" +
                "-fx-text-fill: #ffffff;");

        Label values = new Label(getValues());
        values.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 0 10 10 0;" +
                "    -fx-pref-height: " + getSizeOfActionLayout() + "px;" +
                "-fx-padding: 0 20 0 20;" +
                "-fx-text-fill: #ffffff;");

        // The order of the children sets the left-to-right order that the corner radii above
        // depend on.
        line.getChildren().addAll(actionType, actionContent, values);

        // Only top and bottom margins are set, so the labels sit flush against each other
        // horizontally.
        HBox.setMargin(actionType, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(actionContent, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(values, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }
}
