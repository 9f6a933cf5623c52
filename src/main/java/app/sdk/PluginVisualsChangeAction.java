/*
 * An action that reads the current value of a chosen plugin state and sends it to the device as
 * the base64 icon of one button. Only stateId goes to and from JSON; the button position and page
 * name are set with setButtonIndex and setPageName and otherwise stay GridLocation.EMPTY and
 * empty. The layout shows a combo box of the pretty names of plugin states, and choosing one maps
 * it back to a state id. Its colors use the theme index of ChangeButtonVisualsAction.
 */
package app.sdk;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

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

/**
 * Sets the icon of the button on the device to the image (base64 encoded) that a plugin state holds.
 */
public class PluginVisualsChangeAction extends BaseAction {
	
	private static final long serialVersionUID = 5273815870632361845L;
	
	public static final String TYPE = "PLUGIN_VISUALS_CHANGE";
	private static final String PRETTY_TYPE = "Visuals";
	
	/**
	 * The only JSON key besides KEY_TYPE.
	 */
	private static final String KEY_STATE_ID = "kStateId";
	
	/**
	 * Empty means no state is chosen; doAction then only logs an error.
	 */
	private String stateId = "";
	
	/* NON - JSON fields */
	private GridLocation buttonIndex = GridLocation.EMPTY;
	private String pageName = "";
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public void doAction() {
		if(stateId == null || stateId.isEmpty()) {
			Logger.get().logError("Actions", "Change visuals by plug-in state: no plug-in state chosen.");
			return;
		}
		
		StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(stateId);
		// A missing state, a null value or one that is blank after trimming is logged as a plain
		// message, not an error, and nothing is sent.
		if(state == null || state.get() == null || state.get().toString().trim().isEmpty()) {
			Logger.get().log("Actions", "Change visuals by plug-in state: the state " + stateId + " holds no image.");
			return;
		}
		
		String image = state.get().toString().trim();
		// a data URI carries the base64 image after its comma
		if(image.startsWith("data:") && image.contains(",")) {
			// For example "data:image/png;base64,AAAA" becomes "AAAA"; a value without the "data:"
			// prefix is sent whole.
			image = image.substring(image.indexOf(',') + 1);
		}
		
		// The device message names the button by its x and y and the page title, with the image in
		// btnIcon64.
		JSONObject changeObject = new JSONObject();
		changeObject.put("type", "updateButtonBg64"); //$NON-NLS-1$
		changeObject.put("btnX", buttonIndex.x); //$NON-NLS-1$
		changeObject.put("btnY", buttonIndex.y); //$NON-NLS-1$
		changeObject.put("pageTitle", pageName); //$NON-NLS-1$
		changeObject.put("btnIcon64", image); //$NON-NLS-1$
		
		// Sent from a newly started thread, so doAction returns without waiting for the device.
		new DeviceUpdateWithPackageThread(changeObject).start();
	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(KEY_TYPE, TYPE);
		jsonObject.put(KEY_STATE_ID, stateId);
		// The position and page are left out, so after loading they must be set again before
		// doAction.
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// A missing key keeps the current stateId.
		if(jsonObject.has(KEY_STATE_ID)) {
			stateId = jsonObject.getString(KEY_STATE_ID);
		}
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		Label prefix = new Label(Messages.getString("PluginVisualsChangeAction.change_icon_with_plugin_state")); //$NON-NLS-1$
		prefix.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-background-radius: 10 0 0 10;" + //$NON-NLS-1$
				" -fx-pref-height: 36px;" + //$NON-NLS-1$
				"-fx-padding: 0 0 0 20;" + //$NON-NLS-1$
				"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
		line.getChildren().add(prefix);
		
		StackPane stateContainer = new StackPane();
		stateContainer.setStyle("-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-pref-height: 36px;" + //$NON-NLS-1$
				"-fx-background-radius: 0 10 10 0;" + //$NON-NLS-1$
				"-fx-padding: 0 10 0 10;" + //$NON-NLS-1$
				"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
		
		ComboBox<String> stateCombobox = new ComboBox<String>();
		stateCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-background-radius: 10 10 10 10;" + //$NON-NLS-1$
				"-fx-border-width: 0px;" + //$NON-NLS-1$
				"-fx-text-fill: #ffffff;"); //$NON-NLS-1$
		stateCombobox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});
		stateCombobox.getItems().addAll(Sdk.get().getPluginStatesPrettyNamesList());
		// Shows the pretty name of the stored id, so a loaded action shows its state.
		stateCombobox.setValue(Sdk.get().getPrettyNameFromStateId(stateId));
		stateCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// A null value is ignored, leaving stateId as it was.
				if(stateCombobox.getValue() != null) {
					// The pretty name is mapped back to a state id, which is what gets saved.
					stateId = Sdk.get().getIdFromPrettyNameState(stateCombobox.getValue());
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		stateContainer.getChildren().add(stateCombobox);
		line.getChildren().add(stateContainer);
		
		HBox.setMargin(prefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	@Override
	public boolean isEditable() {
		// Returns false.
		return false;
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		// The list shows the pretty name, not the raw id.
		return Sdk.get().getPrettyNameFromStateId(stateId);
	}
	
	@Override
	public Color getColorPrimary() {
		// Shares the theme index with ChangeButtonVisualsAction, so both visuals actions use the
		// same colors.
		return ThemeUtil.currentTheme.getPrimaryColor(ChangeButtonVisualsAction.THEME_COLOR_INDEX);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(ChangeButtonVisualsAction.THEME_COLOR_INDEX);
	}
	
	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}
	
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
}
