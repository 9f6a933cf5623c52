/*
 * Builds an undecorated JavaFX dialog that creates or edits a HueChangeBrightnessAction from a
 * bridge IP, a source type (light, room or zone), a source name and a signed brightness change.
 * Choosing a bridge sends GET requests to URLs built by PhilipsHueApi and parses the JSON replies
 * into three HueSource lists. Choosing a type fills the name combo from the matching list. On
 * save, the chosen name is resolved to its id and numeric source type, and the change is clamped
 * to -100..100. The action is then either updated in place, after setData put the dialog in edit
 * mode, or handed to the parent stage.
 */
package app.integrations.hue.stage;

import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.integrations.hue.actions.HueChangeBrightnessAction;
import app.utils.HttpUtils;
import app.utils.JavaFXUtils;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONObject;

@Deprecated
public class AddHueChangeBrightnessActionStage extends Stage {

    /**
     * Anonymous handlers below use this reference to reach the stage, because a bare this inside
     * them would mean the handler object.
     */
    private AddHueChangeBrightnessActionStage ref = this;
    /**
     * Pointer position within the scene at the last title-bar press, kept so a drag can move the
     * window without it jumping.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    private Stage parent;
    private ComboBox<String> typesCombobox;
    private TextField changeField;
    private ComboBox<String> lightNameCombobox;
    private ComboBox<String> bridgeComboBox;
    /**
     * Set only by setData; while true the save handler mutates editAction instead of building a
     * new action.
     */
    private boolean isEditing = false;
    private BaseAction editAction = null;
    /**
     * Filled by fillLights and fillGroups for the selected bridge and read by the type combo
     * handler, the save handler and setData, so all three lists always describe the same bridge.
     */
    private ArrayList<HueSource> hueLights = new ArrayList<>();
    private ArrayList<HueSource> hueRooms = new ArrayList<>();
    private ArrayList<HueSource> hueZones = new ArrayList<>();

    /**
     * The args parameter is not read; parent receives the finished or edited action and decides
     * which reload or add method is called.
     */
    public AddHueChangeBrightnessActionStage(Stage parent, Object[] args) {
        this.parent = parent;

        initStyle(StageStyle.UNDECORATED);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        BorderPane root = new BorderPane();
        // Save handler: validates the inputs, resolves the name to an id, clamps the change and
        // then stores the action before hiding the dialog.
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                String lightId = "";
                int sourceType = 1;

                // Null and empty values are both rejected; an empty name is the normal state right
                // after a type is chosen, because the type handler sets the name to "".
                if (lightNameCombobox.getValue() == null || typesCombobox.getValue() == null || bridgeComboBox.getValue() == null || lightNameCombobox.getValue().isEmpty() || typesCombobox.getValue().isEmpty() || bridgeComboBox.getValue().isEmpty() || changeField.getText().isEmpty()) {
                    MessageUtil.showInfoMessage(Messages.getString("AddHueLightOnOffActionStage.Message_not_selected_all_options"));
                    return;
                }

                String lightName = lightNameCombobox.getValue();

                // The first source whose name matches case-insensitively supplies the id. If none
                // matches, lightId stays "" and sourceType stays 1, even for the room and zone
                // branches, because both are only assigned on a match.
                if (typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_light"))) {
                    for (HueSource light : hueLights) {
                        if (light.name.equalsIgnoreCase(lightName)) {
                            lightId = light.id;
                            sourceType = 1;
                            break;
                        }
                    }
                } else if (typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_room"))) {
                    for (HueSource room : hueRooms) {
                        if (room.name.equalsIgnoreCase(lightName)) {
                            lightId = room.id;
                            sourceType = 2;
                            break;
                        }
                    }
                } else if (typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_zone"))) {
                    for (HueSource zone : hueZones) {
                        if (zone.name.equalsIgnoreCase(lightName)) {
                            lightId = zone.id;
                            sourceType = 3;
                            break;
                        }
                    }
                } else {
                    MessageUtil.showInfoMessage(Messages.getString("AddHueLightOnOffActionStage.Message_not_selected_all_options"));
                }

                // Worked example: "250" parses to 250 and is clamped to 100, "-130" becomes -100
                // and "abc" shows a message and aborts the save with nothing stored.
                int change = 0;

                try {
                    change = Integer.parseInt(changeField.getText());
                    change = Math.max(-100, change);
                    change = Math.min(100, change);
                } catch (NumberFormatException error) {
                    MessageUtil.showInfoMessage(Messages.getString("AddHueChangeBrightnessActionStage.Message_incorrect_change_value"));
                    return;
                }

                // In edit mode the same action object is changed, so the parent only needs to
                // rebuild its view of actions and events.
                if (isEditing) {
                    ((HueChangeBrightnessAction) editAction).setChangeValue(change);
                    ((HueChangeBrightnessAction) editAction).setLightName(lightNameCombobox.getValue());
                    ((HueChangeBrightnessAction) editAction).setLightId(lightId);
                    ((HueChangeBrightnessAction) editAction).setSourceType(sourceType);
                    ((HueChangeBrightnessAction) editAction).setBridge(bridgeComboBox.getValue());

                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).reloadActionsAndEvents();
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).reloadActionsAndEvents();
                    }

                } else {
                    HueChangeBrightnessAction action = new HueChangeBrightnessAction();
                    action.setChangeValue(change);
                    action.setLightName(lightNameCombobox.getValue());
                    action.setLightId(lightId);
                    action.setSourceType(sourceType);
                    action.setBridge(bridgeComboBox.getValue());

                    // A parent that is neither a TouchButtonStage nor a FlowEditorStage receives
                    // nothing, yet the dialog still hides below.
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).addAction(action);
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).addAction(action);
                    }
                }

                // Reached after either branch; the dialog is hidden rather than rebuilt, so its
                // combos keep their last values.
                ref.hide();
            }
        }));

        BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHueChangeBrightnessActionStage.Title"));
        setDraggable(titleBar);
        root.setTop(titleBar);
        root.setLeft(getLeftControls());
        root.setCenter(getMiddelControls());
        root.setRight(getRightControls());
        stageContainer.getChildren().add(root);
        // Fixed 605 by 320 size, matching the 585 pixel wrap width of the explanation label plus
        // its margins.
        Scene scene = new Scene(stageContainer, 605, 320);
        this.setScene(scene);
        // Escape closes the dialog without saving.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    ref.hide();
                }
                // Every key press is consumed here, not only Escape.
                event.consume();
            }
        });

        // Must run after getLeftControls, since it fills combo boxes that are created there.
        fillPages();
    }

    /**
     * Pressing records the pointer's scene position; dragging places the window at the screen
     * pointer minus that offset, e.g. a press at (40, 12) and a pointer at (500, 300) put the
     * window at (460, 288).
     */
    public void setDraggable(BorderPane root) {
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                ref.setX(event.getScreenX() - xOffset);
                ref.setY(event.getScreenY() - yOffset);
            }
        });
    }

    /**
     * Builds the four labelled rows (bridge, type, name, change) and creates the combo and text
     * fields that every handler reads.
     */
    private BorderPane getLeftControls() {
        BorderPane box = new BorderPane();
        Label info = new Label(Messages.getString("AddHueChangeBrightnessActionStage.Label_Full_page_explanation"));
        info.getStyleClass().add("StandardLabel");
        info.setWrapText(true);
        info.setMaxWidth(585);
        box.setTop(info);

        VBox vbox = new VBox(0);

        HBox hueBridgeBox = new HBox(10);
        Label lblBrdige = new Label(Messages.getString("AddHueLightOnOffActionStage.Label_hue_bridge"));
        lblBrdige.getStyleClass().add("StandardLabel");
        lblBrdige.setPrefWidth(200);
        hueBridgeBox.getChildren().add(lblBrdige);

        bridgeComboBox = new ComboBox<>();
        bridgeComboBox.getStyleClass().add("StandardComboBox");
        bridgeComboBox.setMaxWidth(350);
        bridgeComboBox.setPrefWidth(350);
        bridgeComboBox.setMinWidth(350);
        // Any bridge selection reloads all three source lists from that bridge.
        bridgeComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onBridgeChanged(bridgeComboBox.getValue());
            }
        });
        hueBridgeBox.getChildren().add(bridgeComboBox);

        vbox.getChildren().add(hueBridgeBox);

        HBox hueTypeBox = new HBox(10);
        Label lblType = new Label(Messages.getString("AddHueLightOnOffActionStage.Label_hue_type"));
        lblType.getStyleClass().add("StandardLabel");
        lblType.setPrefWidth(200);
        hueTypeBox.getChildren().add(lblType);

        typesCombobox = new ComboBox<>();
        typesCombobox.getStyleClass().add("StandardComboBox");
        typesCombobox.setMaxWidth(350);
        typesCombobox.setPrefWidth(350);
        typesCombobox.setMinWidth(350);
        // Rebuilds the name list from the list matching the chosen type; items for the other two
        // types are dropped by the clear.
        typesCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                lightNameCombobox.getItems().clear();
                if (typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_light"))) {
                    for (HueSource light : hueLights) {
                        lightNameCombobox.getItems().add(light.name);
                    }
                    // Resetting the name to "" forces the user to pick a source again before save
                    // will accept the form.
                    lightNameCombobox.setValue("");
                }
                if (typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_room"))) {
                    for (HueSource room : hueRooms) {
                        lightNameCombobox.getItems().add(room.name);
                    }
                    lightNameCombobox.setValue("");
                }
                if (typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_zone"))) {
                    for (HueSource zone : hueZones) {
                        lightNameCombobox.getItems().add(zone.name);
                    }
                    lightNameCombobox.setValue("");
                }
            }
        });
        hueTypeBox.getChildren().add(typesCombobox);

        vbox.getChildren().add(hueTypeBox);

        HBox hboxName = new HBox(10);
        Label lblLightName = new Label(Messages.getString("AddHueLightOnOffActionStage.Label_light_name"));
        lblLightName.getStyleClass().add("StandardLabel");
        lblLightName.setPrefWidth(200);
        hboxName.getChildren().add(lblLightName);

        lightNameCombobox = new ComboBox<>();
        lightNameCombobox.getStyleClass().add("StandardComboBox");
        lightNameCombobox.setMaxWidth(350);
        lightNameCombobox.setPrefWidth(350);
        lightNameCombobox.setMinWidth(350);
        hboxName.getChildren().add(lightNameCombobox);

        vbox.getChildren().add(hboxName);

        HBox hbox = new HBox(10);
        Label lblPage = new Label(Messages.getString("AddHueChangeBrightnessActionStage.Label_change_brightness_value"));

        lblPage.getStyleClass().add("StandardLabel");
        lblPage.setPrefWidth(200);
        hbox.getChildren().add(lblPage);

        changeField = new TextField();
        changeField.getStyleClass().add("StandardTextfield");
        changeField.setMaxWidth(350);
        changeField.setPrefWidth(350);
        changeField.setMinWidth(350);
        hbox.getChildren().add(changeField);

        vbox.getChildren().add(hbox);

        BorderPane.setMargin(info, new Insets(10, 10, 10, 10));
        HBox.setMargin(lblPage, new Insets(14, 10, 10, 10));
        HBox.setMargin(changeField, new Insets(10, 10, 10, 10));
        HBox.setMargin(lblLightName, new Insets(14, 10, 10, 10));
        HBox.setMargin(lightNameCombobox, new Insets(10, 10, 10, 10));
        HBox.setMargin(lblType, new Insets(14, 10, 10, 10));
        HBox.setMargin(typesCombobox, new Insets(10, 10, 10, 10));
        HBox.setMargin(lblBrdige, new Insets(14, 10, 10, 10));
        HBox.setMargin(bridgeComboBox, new Insets(10, 10, 10, 10));
        box.setLeft(vbox);

        return box;
    }

    /**
     * The lists are cleared first, so a failed load leaves no sources from a previously selected
     * bridge.
     */
    protected void onBridgeChanged(String value) {
        PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(value);

        hueLights.clear();
        hueRooms.clear();
        hueZones.clear();

        // Groups are only loaded when the lights could be loaded
        if (fillLights(bridge) > 0) {
            return;
        }

        fillGroups(bridge);
    }

    private VBox getMiddelControls() {
        VBox box = new VBox(10);
        return box;
    }

    private VBox getRightControls() {
        VBox box = new VBox(10);
        return box;
    }

    /**
     * Only bridges and the three fixed type options are filled; the source lists stay empty until
     * a bridge is chosen.
     */
    private void fillPages() {

        bridgeComboBox.getItems().clear();
        // Bridges are listed by IP, and that IP string is what onBridgeChanged later looks up and
        // what the action stores.
        for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
            bridgeComboBox.getItems().add(bridge.getIp());
        }

        hueLights.clear();
        hueRooms.clear();
        hueZones.clear();

        typesCombobox.getItems().clear();

        typesCombobox.getItems().add(Messages.getString("Option.Hue_type_light"));
        typesCombobox.getItems().add(Messages.getString("Option.Hue_type_room"));
        typesCombobox.getItems().add(Messages.getString("Option.Hue_type_zone"));
    }

    /**
     * Returns 1 when the bridge is missing or the reply is empty or "error", and 0 once the reply
     * has been parsed, even if it held no lights.
     */
    private int fillLights(PhilipsHueBridge bridge) {
        if (bridge == null) {
            Logger.get().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load lights.");
            return 1;
        }
        String lightsJson = HttpUtils.doGetRequest(PhilipsHueApi.getLightsBaseUrl(bridge));
        // A blank reply is treated as no connection: the user is told and the dialog is scheduled
        // to close.
        if (lightsJson.trim().isEmpty()) {
            gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection"));
            return 1;
        }
        if (lightsJson.equalsIgnoreCase("error")) {
            gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection"));
            return 1;
        }

        // The reply is expected to be a JSON object keyed by light id.
        JSONObject lights = new JSONObject(lightsJson);

        Iterator<String> keys = lights.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only object-valued entries become lights, with the entry key as id, missing name or
            // type replaced by defaults, and source type 1.
            if (lights.get(key) instanceof JSONObject) {
                String name = ((JSONObject) lights.get(key)).optString("name", "Unknown name");
                String type = ((JSONObject) lights.get(key)).optString("type", "Unknown Type");
                HueSource light = new HueSource(key, name, type, 1);
                hueLights.add(light);
            }
        }
        return 0;
    }

    /**
     * Shows the message, then queues the hide with Platform.runLater so it runs after the current
     * event handling returns rather than inside it.
     */
    private void gracefullyCloseWithMessage(String msg) {
        MessageUtil.showInfoMessage(msg);
        Platform.runLater(new Runnable() {
            public void run() {
                ref.hide();
            }
        });

    }

    /**
     * Same request and error handling as fillLights, but failures return nothing because no caller
     * reads a result here.
     */
    private void fillGroups(PhilipsHueBridge bridge) {

        if (bridge == null) {
            Logger.get().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load groups (Zones and Rooms).");
            return;
        }

        String roomsJson = HttpUtils.doGetRequest(PhilipsHueApi.getGroupsBaseUrl(bridge));
        if (roomsJson.trim().isEmpty()) {
            gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection"));
            return;
        }
        if (roomsJson.equalsIgnoreCase("error")) {
            gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection"));
            return;
        }

        JSONObject rooms = new JSONObject(roomsJson);
        Iterator<String> keys = rooms.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (rooms.get(key) instanceof JSONObject) {
                String name = ((JSONObject) rooms.get(key)).optString("name", "Unknown name");
                String type = ((JSONObject) rooms.get(key)).optString("type", "Unknown Type");
                // Groups are split by their type field, compared case-insensitively: "Room" gives
                // source type 2 and "Zone" gives 3; groups of any other type are dropped.
                if (type.equalsIgnoreCase("Room")) {
                    HueSource room = new HueSource(key, name, type, 2);
                    hueRooms.add(room);
                }
                if (type.equalsIgnoreCase("Zone")) {
                    HueSource zone = new HueSource(key, name, type, 3);
                    hueZones.add(zone);
                }
            }
        }
    }

    /**
     * Loads an existing action into the form and switches save into edit mode; the action must be
     * a HueChangeBrightnessAction or the cast fails.
     */
    public void setData(BaseAction editAction) {
        this.editAction = editAction;
        HueChangeBrightnessAction action = (HueChangeBrightnessAction) editAction;
        isEditing = true;

        bridgeComboBox.setValue(((HueChangeBrightnessAction) editAction).getBridge());
        // Loads the source lists for the stored bridge so the name combo can be filled for the
        // stored type below.
        onBridgeChanged(((HueChangeBrightnessAction) editAction).getBridge());

        changeField.setText(action.getChangeValue() + "");

        // Source types 1, 2 and 3 map to light, room and zone; any other value leaves the type and
        // name lists unset.
        switch (action.getSourceType()) {
            case 1:
                for (HueSource light : hueLights) {
                    lightNameCombobox.getItems().add(light.name);
                }
                typesCombobox.setValue(Messages.getString("Option.Hue_type_light"));
                break;
            case 2:
                for (HueSource room : hueRooms) {
                    lightNameCombobox.getItems().add(room.name);
                }
                typesCombobox.setValue(Messages.getString("Option.Hue_type_room"));
                break;
            case 3:
                for (HueSource zone : hueZones) {
                    lightNameCombobox.getItems().add(zone.name);
                }
                typesCombobox.setValue(Messages.getString("Option.Hue_type_zone"));
                break;
        }

        // The stored name is set last, after the type has been chosen, so it is the value the
        // combo ends up showing.
        lightNameCombobox.setValue(action.getLightName());
    }

}
