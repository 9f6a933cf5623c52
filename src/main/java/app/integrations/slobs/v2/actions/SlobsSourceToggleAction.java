/*
 * Builds an action that shows, hides or toggles one scene item in Streamlabs OBS. It keeps the
 * chosen scene, the item's id, name and resource id, and the visibility mode. The row from
 * getActionLayout lets the user pick the mode, then a scene, then an item of that scene, and each
 * combo box writes back into these fields; picking another scene clears the item. toJson and
 * fromJsonString save and restore the fields, reading older string saves as well, and isValid
 * requires a scene name and an item id. At run time doAction looks the item up by id in the live
 * connection and sends the visibility change for its resource.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsNode;
import app.integrations.slobs.v2.StreamlabsObsScene;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SlobsSourceToggleAction extends BaseAction {

    /**
     * These are the visibility modes stored under kV; any other value behaves as toggle, both in
     * doAction and in the label shown.
     */
    public static final int TYPE_SHOW = 1;
    public static final int TYPE_HIDE = 2;
    public static final int TYPE_TOGGLE = 3;

    private static final long serialVersionUID = -4427167353301952118L;
    public static final String TYPE = "SLOBS_SOURCE_SELECTION_ACTION";
    private static final String PRETTY_TYPE = "SLOBS Source Toggle";

    /** The index of the color theme this component belongs to. */
    public static final int THEME_COLOR_INDEX = 9;

    /**
     * These are the JSON keys for the saved scene, the saved item and the visibility mode.
     */
    private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";
    private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";
    private static final String KEY_VALUE = "kV";

    /** The scene the source is in. */
    private StreamlabsObsScene scene = null;
    /** The node (scene item) whose visibility this action changes. */
    private String sourceId = "";
    private String sourceName = "";
    /**
     * This is the resource id saved with the item; doAction sends it when the live connection does
     * not know sourceId.
     */
    private String sourceResourceId = "";
    private int sourceVisibilityType = TYPE_TOGGLE;

    /**
     * The combo boxes are recreated by each getActionLayout call; loadSources fills
     * sourcesCombobox, so it may only run after that box exists.
     */
    private ComboBox<String> valueCombobox;
    private ComboBox<StreamlabsObsScene> scenesCombobox;
    private ComboBox<StreamlabsObsNode> sourcesCombobox;

    @Override
    public void doAction() {
        // the live node knows the current resource and visibility
        StreamlabsObsNode node = StreamlabsOBS.get().getSourceById(sourceId);
        // When the id is unknown, node is null and the resource id saved with the action is used
        // instead.
        String resourceId = node != null ? node.getResourceId() : sourceResourceId;

        boolean show;
        switch (sourceVisibilityType) {
            case TYPE_SHOW:
                show = true;
                break;
            case TYPE_HIDE:
                show = false;
                break;
            default:
                // In toggle mode a visible node is hidden and a hidden one shown; with no live
                // node the item is shown, because its current state cannot be read.
                show = node == null || !node.isVisible();
                break;
        }
        StreamlabsOBS.get().setSourceVisibility(resourceId, show);
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        // The scene is written only when one is set, and a missing key leaves scene untouched on
        // load.
        if (scene != null) {
            jsonObject.put(KEY_SCENE_VALUE, scene.toJson());
        }
        // The item is saved with lower-case keys, which the object branch of fromJsonString reads
        // back.
        JSONObject source = new JSONObject();
        source.put("id", sourceId);
        source.put("name", sourceName);
        source.put("resourceId", sourceResourceId);
        jsonObject.put(KEY_SOURCE_VALUE, source);
        jsonObject.put(KEY_VALUE, sourceVisibilityType);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has(KEY_SCENE_VALUE)) {
            // The type of the stored value picks the reader: a string goes to
            // StreamlabsObsScene.migrate, an object goes to fromJson.
            if (jsonObject.get(KEY_SCENE_VALUE) instanceof String) {
                // saved by older versions as a string
                scene = StreamlabsObsScene.migrate(jsonObject.getString(KEY_SCENE_VALUE));
            } else {
                scene = StreamlabsObsScene.fromJson(jsonObject.getJSONObject(KEY_SCENE_VALUE));
            }
        }
        if (jsonObject.has(KEY_SOURCE_VALUE)) {
            if (jsonObject.get(KEY_SOURCE_VALUE) instanceof String) {
                // saved by older versions as a string
                JSONObject source = new JSONObject(jsonObject.getString(KEY_SOURCE_VALUE));
                // The old string holds JSON with the upper-case keys ID, NAME and
                // FULL_RESOURCE_ID; optString gives an empty string for any key that is missing.
                sourceId = source.optString("ID");
                sourceName = source.optString("NAME");
                sourceResourceId = source.optString("FULL_RESOURCE_ID");
            } else {
                JSONObject source = jsonObject.getJSONObject(KEY_SOURCE_VALUE);
                sourceId = source.optString("id");
                sourceName = source.optString("name");
                sourceResourceId = source.optString("resourceId");
            }
        }
        // A missing kV keeps the current mode, which on a new action is TYPE_TOGGLE.
        if (jsonObject.has(KEY_VALUE)) {
            sourceVisibilityType = jsonObject.getInt(KEY_VALUE);
        }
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
        // Example: a hide action on scene Main with source Camera gives the hide label followed by
        // "     Scene: Main     Source: Camera".
        return idToTypeString(sourceVisibilityType) + "     Scene: " + (scene == null ? "" : scene.getName()) + "     Source: " + sourceName;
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

    private void setScene(StreamlabsObsScene scene) {
        this.scene = scene;
    }

    /**
     * Passing null clears all three item fields, so isValid fails until a new item is chosen.
     */
    private void setSource(StreamlabsObsNode node) {
        if (node == null) {
            sourceId = "";
            sourceName = "";
            sourceResourceId = "";
        } else {
            sourceId = node.getId();
            sourceName = node.getName();
            sourceResourceId = node.getResourceId();
        }
    }

    private void setSourceVisibilityType(int sourceVisibilityType) {
        this.sourceVisibilityType = sourceVisibilityType;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom,
            Hyperlink errorLabel, int level) {
        setLevel(level);

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        // show / hide / toggle
        StackPane valueContainer = new StackPane();
        // The left corner radii come from the caller's override values; the source segment further
        // on closes the row with a rounded right side.
        valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" + "-fx-text-fill: #ffffff;");
        valueCombobox = new ComboBox<>();
        valueCombobox.setStyle(comboStyle(colorSecond));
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
        // The labels go in the order show, hide, toggle. typeStringToId maps them back by
        // comparing the displayed text, so the message keys used here and there must match.
        valueCombobox.getItems().add(Messages.getString("General.show"));
        valueCombobox.getItems().add(Messages.getString("General.hide"));
        valueCombobox.getItems().add(Messages.getString("General_toggle"));
        // This preselects the label of the saved mode, or toggle for any unknown value.
        valueCombobox.setValue(idToTypeString(sourceVisibilityType));
        valueCombobox.setOnAction(event -> setSourceVisibilityType(typeStringToId(valueCombobox.getValue())));
        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);

        // "in scene"
        Label scenePrefix = new Label(Messages.getString("ObsSourceVisibilityAction.scene_prefix"));
        scenePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
        line.getChildren().add(scenePrefix);

        StackPane sceneContainer = new StackPane();
        sceneContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
        scenesCombobox = new ComboBox<>();
        scenesCombobox.setStyle(comboStyle(colorSecond));
        scenesCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsScene>() {
            @Override
            protected void updateItem(StreamlabsObsScene item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.getName());
                    setStyle("-fx-background-color: " + colorSecond + ";");
                }
            }
        });
        // The scene list is taken from the live connection at the moment the row is built.
        scenesCombobox.getItems().addAll(StreamlabsOBS.get().getScenes());
        // The saved scene is matched by name to a live scene so the box holds an instance from its
        // own list with current nodes. Without a match the saved scene is shown as it is, and
        // loadSources gets a null liveScene, so the item list stays empty.
        StreamlabsObsScene liveScene = scene == null ? null : StreamlabsOBS.get().getSceneByName(scene.getName());
        if (liveScene != null) {
            scenesCombobox.setValue(liveScene);
        } else if (scene != null) {
            scenesCombobox.setValue(scene);
        }
        scenesCombobox.setOnAction(event -> {
            // Scenes are compared by reference. A different scene replaces the field, clears the
            // item, reloads the item list and refreshes the error label.
            if (scenesCombobox.getValue() != null && scenesCombobox.getValue() != scene) {
                setScene(scenesCombobox.getValue());
                setSource(null);
                loadSources(scenesCombobox.getValue());
                reEvaluateErrorLabel(errorLabel);
            }
        });
        sceneContainer.getChildren().add(scenesCombobox);
        line.getChildren().add(sceneContainer);

        // "source"
        Label sourcePrefix = new Label(Messages.getString("ObsSourceToggleAction.label_source"));
        sourcePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePrefix);

        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");
        sourcesCombobox = new ComboBox<>();
        sourcesCombobox.setStyle(comboStyle(colorSecond));
        sourcesCombobox.setCellFactory(listView -> new ListCell<StreamlabsObsNode>() {
            @Override
            protected void updateItem(StreamlabsObsNode item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.getName());
                    setStyle("-fx-background-color: " + colorSecond + ";");
                }
            }
        });
        // Items come only from the live scene, so with no live match the list stays empty.
        loadSources(liveScene);
        // The saved id is matched ignoring case; if several nodes matched, the last one would stay
        // selected.
        for (StreamlabsObsNode node : sourcesCombobox.getItems()) {
            if (node.getId().equalsIgnoreCase(sourceId)) {
                sourcesCombobox.setValue(node);
            }
        }
        // Only the saved name is shown, as prompt text; sourceId and sourceResourceId keep their
        // loaded values, so the action still runs with them.
        if (sourcesCombobox.getValue() == null && !sourceName.isEmpty()) {
            // the source is not known now (Streamlabs OBS not connected): show the saved one
            sourcesCombobox.setPromptText(sourceName);
        }
        sourcesCombobox.setOnAction(event -> {
            // A null value, such as after the item list is cleared, is ignored, so the saved item
            // is not wiped.
            if (sourcesCombobox.getValue() != null) {
                setSource(sourcesCombobox.getValue());
                reEvaluateErrorLabel(errorLabel);
            }
        });
        sourceContainer.getChildren().add(sourcesCombobox);
        line.getChildren().add(sourceContainer);

        // Every segment gets the same top and bottom margin so the row shifts as one.
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(scenePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sceneContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    private static String comboStyle(String colorSecond) {
        return "-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;";
    }

    /** Fills the source list with the scene items of the scene (not its folders). */
    private void loadSources(StreamlabsObsScene liveScene) {
        sourcesCombobox.getItems().clear();
        if (liveScene != null) {
            for (StreamlabsObsNode node : liveScene.getNodes()) {
                // A null sceneItemId, which StreamlabsObsNode leaves when the key is missing,
                // keeps the node out of the list.
                if (node.getSceneItemId() != null) {
                    sourcesCombobox.getItems().add(node);
                }
            }
        }
    }

    @Override
    public boolean isValid() {
        // A scene counts only with a non-blank name. A blank sourceId, as left by setSource(null),
        // fails next, and only then does the base class decide.
        if (scene == null || scene.getName() == null || scene.getName().trim().isEmpty()) {
            return false;
        }
        if (sourceId.trim().isEmpty()) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public String getInvalidMessage() {
        // The checks run in the same order as in isValid, so the message names the first check
        // that fails.
        if (scene == null || scene.getName() == null || scene.getName().trim().isEmpty()) {
            return Messages.getString("SlobsSceneSelectionAction.msg_no_scene_selected");
        }
        if (sourceId.trim().isEmpty()) {
            return Messages.getString("SlobsSourceToggleAction.msg_no_source_selected");
        }
        return super.getInvalidMessage();
    }

    private String idToTypeString(int type) {
        switch (type) {
            case TYPE_SHOW:
                return Messages.getString("General.show");
            case TYPE_HIDE:
                return Messages.getString("General.hide");
            default:
                return Messages.getString("General_toggle");
        }
    }

    private int typeStringToId(String typeString) {
        // The comparison ignores case; any other text, including null, gives TYPE_TOGGLE.
        if (Messages.getString("General.show").equalsIgnoreCase(typeString)) {
            return TYPE_SHOW;
        }
        if (Messages.getString("General.hide").equalsIgnoreCase(typeString)) {
            return TYPE_HIDE;
        }
        return TYPE_TOGGLE;
    }
}
