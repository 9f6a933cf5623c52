/*
 * Holds one broadcast name and, when run, posts a PubSub request to start it in XSplit. The same
 * string is written to and read from JSON under KEY_BROADCAST_TYPE. It appears as "Start <name>"
 * in text and fills a two-part JavaFX row in theme slot 9 colors.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.msg.RequestXSplitStartBroadcastEvent;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitStartBroadcastAction extends BaseAction {

    private static final long serialVersionUID = 9134305743232840147L;
    public static final String TYPE = "XSPLIT_START_STREAMING_ACTION";
    private static final String PRETTY_TYPE = "XSplit Broadcast";
    public static final int THEME_COLOR_INDEX = 9;

    private static final String KEY_BROADCAST_TYPE = "KEY_BROADCAST_TYPE";


    /**
     * Empty by default, and the no-argument constructor keeps it empty. An action never given a
     * value therefore posts an empty string and shows "Start ".
     */
    private String broadCastStream = "";

    public XSplitStartBroadcastAction(){

    }

    /**
     * Sets the broadcast name directly, the same as calling setBroadCastStream after the
     * no-argument constructor.
     */
    public XSplitStartBroadcastAction(String broadcastType){
        broadCastStream = broadcastType;
    }


    @Override
    public void doAction() {
        // The event carries the name exactly as stored; nothing here checks for an empty value.
        PubSub.get().post(new RequestXSplitStartBroadcastEvent(broadCastStream));
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // TYPE is written under KEY_TYPE, but fromJsonString does not read it back.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put(KEY_BROADCAST_TYPE, broadCastStream);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        // A missing key leaves the current value, so a fresh action parsed from JSON without this
        // key keeps the empty default.
        if (jsonObject.has(KEY_BROADCAST_TYPE))
            broadCastStream = jsonObject.getString(KEY_BROADCAST_TYPE);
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
        // For example, a stored name of Main gives "Start Main".
        return  "Start " + broadCastStream;
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public String getBroadCastStream() {
        return broadCastStream;
    }

    public void setBroadCastStream(String broadCastStream) {
        this.broadCastStream = broadCastStream;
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
        // Radius values go top-left, top-right, bottom-right, bottom-left; only the left corners
        // use the caller's overrides.
        ifPrefix.setStyle("-fx-background-color: " + prefixStyleColor + ";"
                + "-fx-background-radius: " + overrideRadiusLeftTop + " 0" + " 0 " + overrideRadiusLeftBottom + ";"
                + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;"
        );
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        // Rounding the right corners by 10 makes this container the closing end of the row.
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

        // The label is added to line and then to valueContainer. JavaFX takes a node out of its
        // old parent when it is added to another, so the label ends up only in valueContainer.
        line.getChildren().add(appPath);
        valueContainer.getChildren().add(appPath);

        line.getChildren().add(valueContainer);

        // setMargin
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        // Matching vertical margins keep both parts level with each other.
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }
}
