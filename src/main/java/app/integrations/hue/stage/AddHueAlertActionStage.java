/*
 * Shows an undecorated dialog where the user picks a Hue bridge, a target kind (light, room or
 * zone), a target name and an alert effect, then saves them into a HueSetAlertAction. Picking a
 * bridge fetches its lights and groups over HTTP into three lists, and picking a kind refills the
 * name box from the matching list. On save, the chosen name is mapped back to its id and numeric
 * source type. The action is then either added to the parent stage or, after setData, written into
 * the existing action before the parent reloads. The constructor must build the controls before
 * fillPages fills them.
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
import app.integrations.hue.actions.HueLightOnOffAction;
import app.integrations.hue.actions.HueSetAlertAction;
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

/**
 * The anonymous handlers share state through fields: the four combo boxes, the drag offsets, the
 * edit flag and the per-bridge source lists.
 */
@Deprecated
public class AddHueAlertActionStage extends Stage {

	/**
	 * Lets the anonymous handlers reach the stage, since inside them this refers to the handler
	 * object.
	 */
	private AddHueAlertActionStage ref = this;
	/**
	 * Cursor position within the scene at mouse press; the drag handler subtracts it from the
	 * screen position so the window moves with the grabbed point.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	private ComboBox<String> typesCombobox;
	private ComboBox<String> effectCombobox;
	private ComboBox<String> lightNameCombobox;
	private ComboBox<String> bridgeComboBox;
	
	// edit mode
	private boolean isEditing = false;
	/**
	 * Set together with isEditing only by setData; the save handler then updates this action
	 * instead of creating a new one.
	 */
	private BaseAction editAction = null;
	
	/**
	 * Sources of the selected bridge, refilled by onBridgeChanged; the save handler searches them
	 * to turn a displayed name into an id.
	 */
	private ArrayList<HueSource> hueLights = new ArrayList<>();
	private ArrayList<HueSource> hueRooms = new ArrayList<>();
	private ArrayList<HueSource> hueZones = new ArrayList<>();
	
	/**
	 * Builds the layout, wires the save and Escape handlers, and fills the fixed combo items;
	 * parent decides where a saved action goes.
	 */
	public AddHueAlertActionStage(Stage parent, Object[] args) {
		this.parent = parent;
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css"); //$NON-NLS-1$
		stageContainer.getStyleClass().add("baseStage"); //$NON-NLS-1$
		
		BorderPane root = new BorderPane();
		
		// Runs on the save control. It checks that every combo box has a non-empty value, resolves
		// the target, writes the action and hides the window.
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// do the save
				if(effectCombobox.getValue() == null || lightNameCombobox.getValue() == null || typesCombobox.getValue() == null || bridgeComboBox.getValue() == null || 
						lightNameCombobox.getValue().isEmpty() || effectCombobox.getValue().isEmpty() || bridgeComboBox.getValue().isEmpty() || typesCombobox.getValue().isEmpty()) {
					// missing data
					MessageUtil.showInfoMessage(Messages.getString("AddHueLightOnOffActionStage.Message_not_selected_all_options")); //$NON-NLS-1$
					// Keeps the dialog open so the user can complete the selection.
					return;
				}
				
				String lightName = lightNameCombobox.getValue();
				// Defaults used when no entry matches the name: an empty id and source type 1.
				String lightId = ""; //$NON-NLS-1$
				int sourceType = 1;
				
				// Type strings are compared with the same localized texts that fillPages put in
				// the type box. Source types 1, 2 and 3 mean light, room and zone, matching the
				// last argument given to each HueSource. Example: kind room and name kitchen, with
				// a room named Kitchen of id 4, gives lightId 4 and sourceType 2, because the
				// match ignores case and the first hit wins.
				if(typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_light"))) { //$NON-NLS-1$
					for(HueSource l : hueLights) {
						if(l.name.equalsIgnoreCase(lightName)) {
							lightId = l.id;
							sourceType = 1;
							break;
						}
					}
				}else if(typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_room"))) { //$NON-NLS-1$
					for(HueSource l : hueRooms) {
						if(l.name.equalsIgnoreCase(lightName)) {
							lightId = l.id;
							sourceType = 2;
							break;
						}
					}
				}else if(typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_zone"))) { //$NON-NLS-1$
					for(HueSource l : hueZones) {
						if(l.name.equalsIgnoreCase(lightName)) {
							lightId = l.id;
							sourceType = 3;
							break;
						}
					}
				}else {
					MessageUtil.showInfoMessage(Messages.getString("AddHueLightOnOffActionStage.Message_not_selected_all_options")); //$NON-NLS-1$
				}
				
				// Editing changes the action passed to setData in place, so the parent only needs
				// to reload its lists.
				if(isEditing) {
					// edit mode
					((HueSetAlertAction)editAction).setState(effectCombobox.getValue());
					((HueSetAlertAction)editAction).setLightName(lightNameCombobox.getValue());
					((HueSetAlertAction)editAction).setLightId(lightId);
					((HueSetAlertAction)editAction).setSourceType(sourceType);
					((HueSetAlertAction)editAction).setBridge(bridgeComboBox.getValue());
					
					// Only these two parent types are notified; with any other parent the values
					// are written but nothing is refreshed.
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).reloadActionsAndEvents();
					}else if(parent instanceof FlowEditorStage) {
						((FlowEditorStage)parent).reloadActionsAndEvents();	
					}
				}else {
					// add mode
					// create Hue action
					HueSetAlertAction action = new HueSetAlertAction();
					action.setState(effectCombobox.getValue());
					action.setLightName(lightNameCombobox.getValue());
					action.setLightId(lightId);
					action.setSourceType(sourceType);
					action.setBridge(bridgeComboBox.getValue());
					
					// With a parent of neither type the new action is not handed to anything,
					// though the window still hides.
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).addAction(action);
					}else if(parent instanceof FlowEditorStage) {
						((FlowEditorStage)parent).addAction(action);	
					}
				}
				
				// Reached on every path that passes the first validation, so the dialog always
				// closes after a save attempt with all four values filled.
				ref.hide();
			}
		}));
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHueAlertActionStage.Title")); //$NON-NLS-1$
		// The title bar serves as the drag handle because the stage has no native decoration.
		setDraggable(titleBar);
		
		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 605, 320);
		this.setScene(scene);
		
		// Escape hides the dialog; every key event on the scene is consumed, whether or not it is
		// Escape.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if(event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				
				event.consume();
			}
		});

		// Must run last, because the combo boxes it fills are created inside getLeftControls
		// above.
		fillPages();
	}
	
	/**
	 * Moves the window so the pressed point stays under the cursor. For example, a press at scene
	 * x 40 followed by a drag to screen x 500 puts the window at x 460.
	 */
	public void setDraggable(BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override 
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
		
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override 
            public void handle(MouseEvent event) {
                ref.setX(event.getScreenX() - xOffset);
                ref.setY(event.getScreenY() - yOffset);
            }
        });
	}
	
	/**
	 * Builds the explanation label and the four labelled combo rows, and assigns the combo box
	 * fields that the other methods rely on.
	 */
	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();
		
		Label info = new Label(Messages.getString("AddHueAlertActionStage.Label_Full_page_explanation")); //$NON-NLS-1$
		info.getStyleClass().add("StandardLabel"); //$NON-NLS-1$
		info.setWrapText(true);
		info.setMaxWidth(585);
		box.setTop(info);
		
		VBox vbox = new VBox(0.0);
		
		HBox hueBridgeBox = new HBox(10.0);
		Label lblBrdige = new Label(Messages.getString("AddHueLightOnOffActionStage.Label_hue_bridge")); //$NON-NLS-1$
		lblBrdige.getStyleClass().add("StandardLabel"); //$NON-NLS-1$
		lblBrdige.setPrefWidth(200);
		hueBridgeBox.getChildren().add(lblBrdige);
		bridgeComboBox = new ComboBox<>();
		bridgeComboBox.getStyleClass().add("StandardComboBox"); //$NON-NLS-1$
		bridgeComboBox.setMaxWidth(350);
		bridgeComboBox.setPrefWidth(350);
		bridgeComboBox.setMinWidth(350);
		// The box lists bridge IPs, so the selected value is handed on as an IP.
		bridgeComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onBridgeChanged(bridgeComboBox.getValue());
			}
		});
		
		hueBridgeBox.getChildren().add(bridgeComboBox);
		
		vbox.getChildren().add(hueBridgeBox);
		
		HBox hueTypeBox = new HBox(10.0);
		Label lblType = new Label(Messages.getString("AddHueLightOnOffActionStage.Label_hue_type")); //$NON-NLS-1$
		lblType.getStyleClass().add("StandardLabel"); //$NON-NLS-1$
		lblType.setPrefWidth(200);
		hueTypeBox.getChildren().add(lblType);
		typesCombobox = new ComboBox<>();
		typesCombobox.getStyleClass().add("StandardComboBox"); //$NON-NLS-1$
		typesCombobox.setMaxWidth(350);
		typesCombobox.setPrefWidth(350);
		typesCombobox.setMinWidth(350);
		// Clears the name box and refills it from the list for the chosen kind; setting an empty
		// value stops a name from the previous kind staying selected.
		typesCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				lightNameCombobox.getItems().clear();
				if(typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_light"))) { //$NON-NLS-1$
					// fill in light names
					for(HueSource h : hueLights) {
						lightNameCombobox.getItems().add(h.name);
					}
					lightNameCombobox.setValue(""); //$NON-NLS-1$
				}
				if(typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_room"))) { //$NON-NLS-1$
					// fill in room names
					for(HueSource h : hueRooms) {
						lightNameCombobox.getItems().add(h.name);
					}
					lightNameCombobox.setValue(""); //$NON-NLS-1$
				}
				if(typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_zone"))) { //$NON-NLS-1$
					// fill in zone names
					for(HueSource h : hueZones) {
						lightNameCombobox.getItems().add(h.name);
					}
					lightNameCombobox.setValue(""); //$NON-NLS-1$
				}
			}
		});
		hueTypeBox.getChildren().add(typesCombobox);
		
		vbox.getChildren().add(hueTypeBox);
		
		HBox hboxName = new HBox(10.0);
		Label lblLightName = new Label(Messages.getString("AddHueLightOnOffActionStage.Label_light_name")); //$NON-NLS-1$
		lblLightName.getStyleClass().add("StandardLabel"); //$NON-NLS-1$
		lblLightName.setPrefWidth(200);
		hboxName.getChildren().add(lblLightName);
		lightNameCombobox = new ComboBox<>();
		lightNameCombobox.getStyleClass().add("StandardComboBox"); //$NON-NLS-1$
		lightNameCombobox.setMaxWidth(350);
		lightNameCombobox.setPrefWidth(350);
		lightNameCombobox.setMinWidth(350);
		hboxName.getChildren().add(lightNameCombobox);
		vbox.getChildren().add(hboxName);
		
		HBox hbox = new HBox(10.0);
		Label lblPage = new Label(Messages.getString("AddHueAlertActionStage.Label_alert_effect")); //$NON-NLS-1$
		lblPage.getStyleClass().add("StandardLabel"); //$NON-NLS-1$
		lblPage.setPrefWidth(200);
		hbox.getChildren().add(lblPage);
		effectCombobox = new ComboBox<>();
		effectCombobox.getStyleClass().add("StandardComboBox"); //$NON-NLS-1$
		effectCombobox.setMaxWidth(350);
		effectCombobox.setPrefWidth(350);
		effectCombobox.setMinWidth(350);
		hbox.getChildren().add(effectCombobox);
		vbox.getChildren().add(hbox);
		
		BorderPane.setMargin(info, new Insets(10.0, 10.0, 10.0, 10.0));
		HBox.setMargin(lblPage, new Insets(14.0, 10.0, 10.0, 10.0));
		HBox.setMargin(effectCombobox, new Insets(10.0, 10.0, 10.0, 10.0));
		
		HBox.setMargin(lblLightName, new Insets(14.0, 10.0, 10.0, 10.0));
		HBox.setMargin(lightNameCombobox, new Insets(10.0, 10.0, 10.0, 10.0));
		
		HBox.setMargin(lblType, new Insets(14.0, 10.0, 10.0, 10.0));
		HBox.setMargin(typesCombobox, new Insets(10.0, 10.0, 10.0, 10.0));
		
		HBox.setMargin(lblBrdige, new Insets(14.0, 10.0, 10.0, 10.0));
		HBox.setMargin(bridgeComboBox, new Insets(10.0, 10.0, 10.0, 10.0));
		
		
		box.setLeft(vbox);
		return box;
	}
	
	/**
	 * Looks up the bridge by IP and reloads its sources. The lists are cleared first, so a failed
	 * load leaves them empty rather than holding the previous bridge's sources. Groups are only
	 * fetched when fillLights returns 0.
	 */
	protected void onBridgeChanged(String value) {
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(value);
		
		hueLights.clear();
		hueRooms.clear();
		hueZones.clear();
		
		if(fillLights(bridge) > 0) {
			//an error here, no lights no groups
			return;
		}
		fillGroups(bridge);
	}

	private VBox getMiddelControls() {
		VBox box = new VBox(10.0);
		
		return box;
	}
	
	private VBox getRightControls() {
		VBox box = new VBox(10.0);
		
		return box;
	}
	
	/**
	 * Lists one entry per known bridge by its IP, offers None and Active as alert effects, and
	 * adds the three localized kind names. The name box stays empty until a kind is chosen.
	 */
	private void fillPages() {
		bridgeComboBox.getItems().clear();
		
		for(PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridgeComboBox.getItems().add(bridge.getIp());
		}
		
		hueLights.clear();
		hueRooms.clear();
		hueZones.clear();
		
		effectCombobox.getItems().clear();
		effectCombobox.getItems().add("None"); //$NON-NLS-1$
		effectCombobox.getItems().add("Active"); //$NON-NLS-1$
		
		typesCombobox.getItems().clear();
		typesCombobox.getItems().add(Messages.getString("Option.Hue_type_light")); //$NON-NLS-1$
		typesCombobox.getItems().add(Messages.getString("Option.Hue_type_room")); //$NON-NLS-1$
		typesCombobox.getItems().add(Messages.getString("Option.Hue_type_zone")); //$NON-NLS-1$
	}
	
	/**
	 * Returns 0 after loading lights and 1 on any failure. A missing bridge is only logged. An
	 * empty body or the literal reply error, in any case, also shows a message and closes the
	 * dialog. Each top-level key whose value is a JSON object becomes a light with the key as its
	 * id, and an absent name or type falls back to placeholder text.
	 */
	private int fillLights(PhilipsHueBridge bridge) {
		if(bridge == null) {
			Logger.get().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load lights."); //$NON-NLS-1$ //$NON-NLS-2$
			return 1;
		}
		
		String lightsJson = HttpUtils.doGetRequest(PhilipsHueApi.getLightsBaseUrl(bridge));
		
		if(lightsJson.trim().isEmpty() ) {
			gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection")); //$NON-NLS-1$
			return 1;
		}
		
		if(lightsJson.equalsIgnoreCase("error")) { //$NON-NLS-1$
			gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection")); //$NON-NLS-1$
			return 1;
		}
		
		JSONObject lights = new JSONObject(lightsJson);
		Iterator<String> keys = lights.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			if(lights.get(key) instanceof JSONObject) {
				String name = ((JSONObject)lights.get(key)).optString("name", "Unknown name"); //$NON-NLS-1$ //$NON-NLS-2$
				String type = ((JSONObject)lights.get(key)).optString("type", "Unknown Type"); //$NON-NLS-1$ //$NON-NLS-2$
				HueSource light = new HueSource(key, name, type, 1);
				hueLights.add(light);
			}
		}
		return 0;
	}
	
	/**
	 * Shows the message, then queues the hide with Platform.runLater so it runs after the current
	 * work on the JavaFX thread rather than inside it.
	 */
	private void gracefullyCloseWithMessage(String msg) {
		MessageUtil.showInfoMessage(msg);
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				ref.hide();
			}
		});
	}

	/**
	 * Uses the same request and failure handling as fillLights, against the groups URL. Groups of
	 * type Room go to the room list with source type 2 and groups of type Zone to the zone list
	 * with type 3, both matched case-insensitively. Any other group type is skipped.
	 */
	private void fillGroups(PhilipsHueBridge bridge) {
		if(bridge == null) {
			Logger.get().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load groups (Zones and Rooms).");
			return;
		}
		
		String roomsJson = HttpUtils.doGetRequest(PhilipsHueApi.getGroupsBaseUrl(bridge));
		
		if(roomsJson.trim().isEmpty()) {
			gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection")); //$NON-NLS-1$
			return;
		}
		
		if(roomsJson.equalsIgnoreCase("error")) { //$NON-NLS-1$
			gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection")); //$NON-NLS-1$
			return;
		}
		
		JSONObject rooms = new JSONObject(roomsJson);
		Iterator<String> keys = rooms.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			if(rooms.get(key) instanceof JSONObject) {
				String name = ((JSONObject)rooms.get(key)).optString("name", "Unknown name"); //$NON-NLS-1$ //$NON-NLS-2$
				String type = ((JSONObject)rooms.get(key)).optString("type", "Unknown Type"); //$NON-NLS-1$ //$NON-NLS-2$
				
				if(type.equalsIgnoreCase("Room")) { //$NON-NLS-1$
					HueSource room = new HueSource(key, name, type, 2);
					hueRooms.add(room);
				}
				
				if(type.equalsIgnoreCase("Zone")) { //$NON-NLS-1$
					HueSource zone = new HueSource(key, name, type, 3);
					hueZones.add(zone);
				}
			}
		}
	}
	
	/**
	 * Switches the dialog to edit mode and loads the action's bridge, effect, kind and name; call
	 * it after construction, since it uses the combo boxes. The bridge is loaded explicitly
	 * through onBridgeChanged, so the source lists hold this bridge's entries before the name box
	 * is filled from them.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		
		final HueSetAlertAction action = (HueSetAlertAction) editAction;
		
		isEditing = true;
		
		bridgeComboBox.setValue(((HueLightOnOffAction)editAction).getBridge());
		onBridgeChanged(((HueLightOnOffAction)editAction).getBridge());
		effectCombobox.setValue(action.getState());
		
		// A source type outside 1 to 3 matches no case, so no names are added and the type box
		// keeps no value.
		switch(action.getSourceType()) {
		case 1:
			for(HueSource l : hueLights) {
				lightNameCombobox.getItems().add(l.name);
			}
			typesCombobox.setValue(Messages.getString("Option.Hue_type_light")); //$NON-NLS-1$
			break;
		case 2:
			for(HueSource r : hueRooms) {
				lightNameCombobox.getItems().add(r.name);
			}
			typesCombobox.setValue(Messages.getString("Option.Hue_type_room")); //$NON-NLS-1$
			break;
		case 3:
			for(HueSource z : hueZones) {
				lightNameCombobox.getItems().add(z.name);
			}
			typesCombobox.setValue(Messages.getString("Option.Hue_type_zone")); //$NON-NLS-1$
			break;
		}
		// Written after the type so the stored name is the last value given to the name box.
		lightNameCombobox.setValue(action.getLightName());
	}
}
