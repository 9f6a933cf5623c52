/*
 * Holds a saved choice of one XSplit scene and one of its sources, and when run posts a toggle
 * request through PubSub that carries only the source id. The scene and source names are kept for
 * display and for finding the choice again, and JSON keeps all three strings. getActionLayout
 * builds a row with two combo boxes. Picking a scene stores its name and reloads the source list
 * through loadSources; picking a source stores its id and name. Both boxes are kept in fields so
 * the scene handler and loadSources can reach the source box, which is built later in the same
 * call.
 */
package app.integrations.xsplit.actions;

import app.core.api.DataStore;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.XSplitScene;
import app.integrations.xsplit.XSplitSource;
import app.integrations.xsplit.msg.RequestXSplitSourceToggleEvent;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitSourceToggleAction extends BaseAction {

    private static final long serialVersionUID = -82964629861201998L;
    public static final String TYPE = "XSPLIT_SOURCE_SELECTION_ACTION";
    private static final String PRETTY_TYPE = "XSplit Source Toggle";
    public static final int THEME_COLOR_INDEX = 9;

    private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";
    private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";
    private static final String KEY_SOURCE_ID_VALUE = "KEY_SOURCE_ID_VALUE";

    /**
     * Defaults are non-empty, so a fresh action shows "Scene: scene     Source: source" and posts
     * id "id" until real values are set.
     */
    private String sceneName = "scene";
    private String sourceName = "source";
    private String sourceId = "id";

    /**
     * Both boxes are replaced on each getActionLayout call and are null before the first one.
     */
    private ComboBox<XSplitScene> valueCombobox;
    private ComboBox<XSplitSource> sourceCombobox;

    @Override
    public void doAction() {
        // Only sourceId is sent; sceneName and sourceName never reach the event.
        PubSub.get().post(new RequestXSplitSourceToggleEvent(sourceId));
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put(KEY_SCENE_VALUE, sceneName);
        jsonObject.put(KEY_SOURCE_VALUE, sourceName);
        jsonObject.put(KEY_SOURCE_ID_VALUE, sourceId);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has(KEY_SCENE_VALUE))
            sceneName = jsonObject.getString(KEY_SCENE_VALUE);
        if (jsonObject.has(KEY_SOURCE_VALUE))
            sourceName = jsonObject.getString(KEY_SOURCE_VALUE);
        if (jsonObject.has(KEY_SOURCE_ID_VALUE))
            sourceId = jsonObject.getString(KEY_SOURCE_ID_VALUE);
    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String toString(){
        // Returns just the source name, not the "[type] data" form that toDetailedString gives.
        return sourceName;
    }

    public void setSceneName(String sceneName){
        this.sceneName = sceneName;
    }

    public String getSceneName(){
        return sceneName;
    }

    public void setSourceName(String sourceName){
        this.sourceName = sourceName;
    }

    public String getSourceName(){
        return sourceName;
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // For example, scene Main and source Cam give "Scene: Main     Source: Cam", with five
        // spaces between the parts.
        return  "Scene: " + sceneName + "     " + "Source: " + sourceName;
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public void setSourceId(String id){
        sourceId = id;
    }

    public String getSourceId(){
        return sourceId;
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
        // Radius values go top-left, top-right, bottom-right, bottom-left, so the caller's
        // overrides round only the left edge of the row.
        ifPrefix.setStyle("-fx-background-color: " + prefixStyleColor + ";"
                + "-fx-background-radius: " + overrideRadiusLeftTop + " 0" + " 0 " + overrideRadiusLeftBottom + ";"
                + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;"
        );
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        // This container is square on all corners because it sits between the prefix label and the
        // source container.
        valueContainer.setStyle("-fx-background-color: " + prefixStyleColor + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: " + "0 0 0 0" + ";"
                + "-fx-text-fill: #ffffff;"
        );

        valueCombobox = new ComboBox<>();
        valueCombobox.setStyle("-fx-background-color: " + contentStyleColor + ";"
                + "-fx-background-radius: " + "10 10 10 10" + ";"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;");

        // Custom cells show the scene's name rather than the object's toString. Because cells are
        // reused, empty rows clear both their text and their style.
        valueCombobox.setCellFactory(listView -> {
            // shows the scene name on the dark theme color
            ListCell<XSplitScene> cell = new ListCell<XSplitScene>() {
                @Override
                protected void updateItem(XSplitScene item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle(null);
                    } else {
                        setText(item.getName());
                        setStyle("-fx-background-color: " + contentStyleColor + ";");
                    }
                }
            };
            return cell;
        });

        // Choosing a scene records its name and refills the source box with that scene's sources.
        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                setSceneName(valueCombobox.getValue().getName());
                loadSources(valueCombobox.getValue());
                reEvaluateErrorLabel(errorLabel);
            }
        });

        // Lists every scene the DataStore currently holds. A saved scene missing from that list is
        // still shown through a new object built below.
        valueCombobox.getItems().addAll(DataStore.getInstance().getXsplitScenes());
        XSplitScene scene = null;
        // setValue on the scene box can fire its action handler before the source box below
        // exists, which is why loadSources checks for null.
        if (getSceneName() != null) {
            scene = DataStore.getInstance().getXsplitSceneByName(getSceneName());
            // If the saved name matches no known scene, a new XSplitScene with id "emptyId" is
            // made so the box still shows that name.
            if(scene == null)
                scene = new XSplitScene("emptyId", getSceneName());
            valueCombobox.setValue(scene);
        }

        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);

        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + prefixStyleColor + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: " + "0 10 10 0" + ";"
                + "-fx-text-fill: #ffffff;"
        );

        sourceCombobox = new ComboBox<>();
        sourceCombobox.setStyle("-fx-background-color: " + contentStyleColor + ";"
                + "-fx-background-radius: " + "10 10 10 10" + ";"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;");

        sourceCombobox.setCellFactory(listView -> {
            // shows the source name on the dark theme color
            ListCell<XSplitSource> cell = new ListCell<XSplitSource>() {
                @Override
                protected void updateItem(XSplitSource item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle(null);
                    } else {
                        setText(item.getName());
                        setStyle("-fx-background-color: " + contentStyleColor + ";");
                    }
                }
            };
            return cell;
        });

        sourceCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                // A null selection resets id and name to empty strings, so doAction would then
                // post an empty id.
                if(sourceCombobox.getValue() != null){
                    setSourceId(sourceCombobox.getValue().getId());
                    setSourceName(sourceCombobox.getValue().getName());
                }
                else {
                    setSourceId("");
                    setSourceName("");
                }
                reEvaluateErrorLabel(errorLabel);
            }
        });

        // Runs only when a scene was resolved above. The saved source is matched by id within that
        // scene. If no match is found, a new XSplitSource is built from the saved id and name so
        // the box still shows it.
        if(scene != null) {
            loadSources(scene);
            XSplitSource source =scene.getSourceById(getSourceId());
            if(source == null && getSourceId() != null && getSourceName() != null){
                source = new XSplitSource(getSourceId(), getSourceName());
            }
            if(source != null) {
                // Setting the value fires the source handler, which writes this source's id and
                // name into the fields.
                sourceCombobox.setValue(source);
            }
        }

        sourceContainer.getChildren().add(sourceCombobox);
        line.getChildren().add(sourceContainer);

        // setMargin
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    /**
     * Replaces the source list with the given scene's sources. A null scene leaves the list empty,
     * and a call made before any layout exists does nothing.
     */
    protected void loadSources(XSplitScene scene){
        if(sourceCombobox == null)
            return;
        sourceCombobox.getItems().clear();
        if(scene != null)
            sourceCombobox.getItems().addAll(scene.getSources());
    }
}
