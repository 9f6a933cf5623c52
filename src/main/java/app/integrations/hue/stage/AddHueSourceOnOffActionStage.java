/*
 * Builds an undecorated window where the user picks a Hue bridge IP, a source type (light, room or
 * zone), a name and On/Off, then creates or updates a HueLightOnOffAction. The constructor lays
 * out the controls and then fills the bridge, type and On/Off choices. Picking a bridge reloads
 * the shared hueLights, hueRooms and hueZones lists through GET requests, and picking a type
 * copies the names of the matching list into the name box. The confirm handler maps the chosen
 * name back to an id and a source type (1, 2 or 3), and either edits the action given to setData
 * or passes a new one to the parent stage.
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
 * All three source lists are shared between onBridgeChanged, the type handler, setData and the
 * confirm handler, so they always describe the bridge that was loaded last.
 */
@Deprecated
public class AddHueSourceOnOffActionStage extends Stage {

	/**
	 * Inside the anonymous handlers below, this means the handler itself, so they reach the stage
	 * through this field.
	 */
	private AddHueSourceOnOffActionStage ref = this;
	/**
	 * Scene-relative point of the last mouse press on the title bar, kept so a drag moves the
	 * window without the cursor jumping.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	private ComboBox<String> typesCombobox;
	private ComboBox<String> truefalseCombobox;
	private ComboBox<String> lightNameCombobox;
	private ComboBox<String> bridgeComboBox;
	/**
	 * Set only by setData; it switches the confirm handler from creating an action to changing
	 * editAction in place.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;

	/**
	 * Cleared on every bridge change, so names from two bridges never mix.
	 */
	private ArrayList<HueSource> hueLights = new ArrayList<>();
	private ArrayList<HueSource> hueRooms = new ArrayList<>();
	private ArrayList<HueSource> hueZones = new ArrayList<>();

	/**
	 * The confirm handler reads the combo box fields only when clicked, so it can be built before
	 * getLeftControls creates them.
	 */
	public AddHueSourceOnOffActionStage(final Stage parent, Object[] args) {
		this.parent = parent;
		this.initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		BorderPane root = new BorderPane();
		// Action bar at the bottom
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Check if something is selected
				if (truefalseCombobox.getValue() == null || lightNameCombobox.getValue() == null || typesCombobox.getValue() == null || bridgeComboBox.getValue() == null
						|| lightNameCombobox.getValue().isEmpty() || truefalseCombobox.getValue().isEmpty() || bridgeComboBox.getValue().isEmpty()
						|| typesCombobox.getValue().isEmpty()) {
					MessageUtil.showInfoMessage(Messages.getString("AddHueLightOnOffActionStage.Message_not_selected_all_options"));
					return;
				}

				String lightName = lightNameCombobox.getValue();
				// If no entry matches, lightId stays empty and sourceType stays 1; the name match
				// ignores case and stops at the first hit, so duplicate names resolve to the
				// earliest entry.
				String lightId = "";
				int sourceType = 1;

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

				// Edit mode changes the existing action object, then asks the parent to reload so
				// its list shows the new values.
				if (isEditing) {
					((HueLightOnOffAction) editAction).setTurnLightOn(truefalseCombobox.getValue().equalsIgnoreCase("On"));
					((HueLightOnOffAction) editAction).setLightName(lightNameCombobox.getValue());
					((HueLightOnOffAction) editAction).setLightId(lightId);
					((HueLightOnOffAction) editAction).setBridge(bridgeComboBox.getValue());
					((HueLightOnOffAction) editAction).setSourceType(sourceType);
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).reloadActionsAndEvents();
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).reloadActionsAndEvents();
					}
				} else {
					// A new action reaches only a TouchButtonStage or FlowEditorStage parent; for
					// any other parent it is simply dropped.
					HueLightOnOffAction action = new HueLightOnOffAction();
					action.setTurnLightOn(truefalseCombobox.getValue().equalsIgnoreCase("On"));
					action.setLightName(lightNameCombobox.getValue());
					action.setLightId(lightId);
					action.setSourceType(sourceType);
					action.setBridge(bridgeComboBox.getValue());

					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
				}
				// The window is hidden, not closed, in both modes.
				ref.hide();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHueLightOnOffActionStage.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		// Width 605 matches the info label's 585 maximum plus its 10-pixel margins on each side
		// (585 + 10 + 10 = 605).
		Scene scene = new Scene(stageContainer, 605, 300);
		setScene(scene);

		// Escape hides the window; every key event is consumed, so no key press bubbles further.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				event.consume();
			}
		});
		// Runs last because it fills combo boxes that exist only after getLeftControls has run.
		initiateLists();
	}

	/**
	 * Example: a press at scene point (40, 12) followed by a drag to screen point (500, 300)
	 * places the window at (460, 288).
	 */
	public void setDraggable(final BorderPane root) {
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

	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();

		Label info = new Label(Messages.getString("AddHueLightOnOffActionStage.Label_Full_page_explanation"));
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

		bridgeComboBox = new ComboBox<String>();
		bridgeComboBox.getStyleClass().add("StandardComboBox");
		bridgeComboBox.setMaxWidth(350);
		bridgeComboBox.setPrefWidth(350);
		bridgeComboBox.setMinWidth(350);
		// Each bridge selection runs onBridgeChanged synchronously, so its requests finish before
		// the handler returns.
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

		typesCombobox = new ComboBox<String>();
		typesCombobox.getStyleClass().add("StandardComboBox");
		typesCombobox.setMaxWidth(350);
		typesCombobox.setPrefWidth(350);
		typesCombobox.setMinWidth(350);
		// Refills the name box from the list matching the chosen type and sets the name to "", so
		// the confirm check rejects the form until a name is picked.
		typesCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				lightNameCombobox.getItems().clear();
				if (typesCombobox.getValue().equalsIgnoreCase(Messages.getString("Option.Hue_type_light"))) {
					for (HueSource light : hueLights) {
						lightNameCombobox.getItems().add(light.name);
					}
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

		lightNameCombobox = new ComboBox<String>();
		lightNameCombobox.getStyleClass().add("StandardComboBox");
		lightNameCombobox.setMaxWidth(350);
		lightNameCombobox.setPrefWidth(350);
		lightNameCombobox.setMinWidth(350);
		hboxName.getChildren().add(lightNameCombobox);

		vbox.getChildren().add(hboxName);

		HBox hbox = new HBox(10);
		Label lblPage = new Label(Messages.getString("AddHueLightOnOffActionStage.Label_on_of"));
		lblPage.getStyleClass().add("StandardLabel");
		lblPage.setPrefWidth(200);
		hbox.getChildren().add(lblPage);

		truefalseCombobox = new ComboBox<String>();
		truefalseCombobox.getStyleClass().add("StandardComboBox");
		truefalseCombobox.setMaxWidth(350);
		truefalseCombobox.setPrefWidth(350);
		truefalseCombobox.setMinWidth(350);
		hbox.getChildren().add(truefalseCombobox);

		vbox.getChildren().add(hbox);
		BorderPane.setMargin(info, new Insets(10, 10, 10, 10));
		HBox.setMargin(lblPage, new Insets(14, 10, 10, 10));
		HBox.setMargin(truefalseCombobox, new Insets(10, 10, 10, 10));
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
	 * The bridge is looked up by the IP shown in the combo box; groups are loaded only when
	 * fillLights returns 0, so a failed bridge leaves all three lists empty.
	 */
	protected void onBridgeChanged(String value) {
		PhilipsHueBridge bridge = PhilipsHueApi.getBridgeForIp(value);
		hueLights.clear();
		hueRooms.clear();
		hueZones.clear();
		int returnValue = fillLights(bridge);
		// fillLights returns 1 when the bridge could not be read
		if (returnValue > 0) {
			return;
		}
		fillGroups(bridge);
	}

	/**
	 * Returns an empty box placed in the center region.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Returns an empty box placed on the right.
	 */
	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Bridge choices are the IPs in PhilipsHueApi.bridges at construction time; the source lists
	 * stay empty until a bridge is chosen.
	 */
	private void initiateLists() {
		bridgeComboBox.getItems().clear();
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			bridgeComboBox.getItems().add(bridge.getIp());
		}
		hueLights.clear();

		hueRooms.clear();

		hueZones.clear();

		truefalseCombobox.getItems().clear();
		// These literal strings must match the "On" checks in the confirm handler and in setData.
		truefalseCombobox.getItems().add("On");
		truefalseCombobox.getItems().add("Off");

		typesCombobox.getItems().clear();
		typesCombobox.getItems().add(Messages.getString("Option.Hue_type_light"));
		typesCombobox.getItems().add(Messages.getString("Option.Hue_type_room"));
		typesCombobox.getItems().add(Messages.getString("Option.Hue_type_zone"));
	}

	/**
	 * Returns 0 on success and 1 on failure; a null bridge only logs an error, while an empty or
	 * "error" response also shows a message and hides the window.
	 */
	private int fillLights(PhilipsHueBridge bridge) {
		if (bridge == null) {
			Logger.get().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load lights.");
			return 1;
		}
		String lightsJson = HttpUtils.doGetRequest(PhilipsHueApi.getLightsBaseUrl(bridge));
		if (lightsJson.trim().isEmpty()) {
			gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection"));
			return 1;
		}

		if (lightsJson.equalsIgnoreCase("error")) {
			gracefullyCloseWithMessage(Messages.getString("PhilipsHue.message_no_lights_no_connection"));
			return 1;
		}

		// Each top-level key is taken as a light id, and only values that are JSON objects become
		// entries; a missing name becomes "Unknown name".
		JSONObject lights = new JSONObject(lightsJson);
		Iterator<String> keys = lights.keys();
		while (keys.hasNext()) {
			String key = keys.next();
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
	 * The message is shown first, and hiding is deferred with runLater so it runs after the
	 * current event handler has finished.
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
	 * Uses the same response checks as fillLights but returns nothing; each group goes to hueRooms
	 * (type 2) or hueZones (type 3) by its type field, ignoring case, and groups of any other type
	 * are skipped.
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
				if (type.equalsIgnoreCase("Room"))

				{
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
	 * Must be called after the constructor, because it fills combo boxes the constructor creates;
	 * it switches the window into edit mode and loads the lists for the stored bridge.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		HueLightOnOffAction action = (HueLightOnOffAction) editAction;
		isEditing = true;
		bridgeComboBox.setValue(((HueLightOnOffAction) editAction).getBridge());
		onBridgeChanged(((HueLightOnOffAction) editAction).getBridge());
		if (((HueLightOnOffAction) editAction).isTurnLightOn()) {
			truefalseCombobox.setValue("On");
		} else {
			truefalseCombobox.setValue("Off");
		}

		// The name box is filled from the list that matches the stored source type; for any value
		// other than 1, 2 or 3 the type box stays unset and the name list stays empty.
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

		// The stored name is set even when the reloaded list no longer contains it.
		lightNameCombobox.setValue(((HueLightOnOffAction) editAction).getLightName());
	}
}
