/*
 * Sends a Twitch chat command that turns slow mode on or off. A single boolean chooses between
 * "/slow" and "/slowoff". The boolean is stored as a JSON boolean and restored only if its key is
 * present. getActionLayout offers an "On"/"Off" combo box; picking an entry sets isOn, which
 * decides the command on the next doAction. The combo box reads isOn only when the row is built,
 * so loading must happen before that for it to show the saved choice.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

public class TwitchSlowChatOn extends BaseAction {

	private static final long serialVersionUID = -6432546874712406779L;
	
	public static final String TYPE = "KEY_TWITCH_CHAT_SLOW_ON";
	private static final String PRETTY_TYPE = "Twitch Chat";
	private static final String PRETTY_ACTION_INFO = "Turn slow chat on";
	/**
	 * JSON key for the on/off flag; older saves without it keep the default true.
	 */
	private static final String KEY_VALUE = "kV";
	
	public final static int THEME_COLOR_INDEX = 10;
	
	/**
	 * true selects "/slow" and false selects "/slowoff". New actions default to turning slow mode
	 * on.
	 */
	private boolean isOn = true;
	
	private ComboBox<String> valueCombobox;
	

	@Override
	public void doAction() {
		String command = "";
		// Only these two commands are ever sent, and no duration argument is added to "/slow".
		if(isOn) {
			command = "/slow"; 
		} else {
			command = "/slowoff"; 
		}
		
		TwitchApi.sendChatCommand(command);
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_VALUE, isOn);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		if(jsonObject.has(KEY_VALUE)) {
			// getBoolean is used because toJson writes the raw boolean, not the "On"/"Off" label.
			isOn = jsonObject.getBoolean(KEY_VALUE);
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
		return PRETTY_ACTION_INFO;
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
	
	public boolean isOn() {
		return isOn;
	}

	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(Messages.getString("TwitchSlowChat.prefix"));
		// Left corners take the caller's override radii and the right corners stay square, so the
		// label joins the combo container.
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
				+ " -fx-pref-height: 36px;" + 
				"-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;"
				);
		line.getChildren().add(ifPrefix);
		
		StackPane valueContainer = new StackPane();
		// The container rounds its right corners, ending the row's rounded shape after the combo
		// box.
		valueContainer.setStyle("-fx-background-color: " + color + ";" +
				 "\t-fx-pref-height: 36px;" + 
				"-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
		);

		valueCombobox = new ComboBox<String>();
		// The combo box uses the darker theme colour, which sets it apart from the
		// primary-coloured background behind it.
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				);

		// Styles the dropdown cells. Cells are reused as the list scrolls, so an empty cell must
		// clear both its text and its style, or it would keep those of an earlier item.
		valueCombobox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> list) {
				return new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (!empty && item != null) {
							setText(item);
							setStyle("-fx-background-color: " + colorSecond + ";");
						} else {
							setText(null);
							setStyle(null);
						}
					}
				};
			}
		});
		
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Only the exact string "On" maps to true; any other value, including "Off", sets
				// isOn to false.
				setOn((valueCombobox.getValue().equals("On") ? true : false));
			}
		});
		// The handler is already attached, so setting the value here fires it once and writes the
		// same isOn back. The value is set before the items exist, which the combo box accepts.
		valueCombobox.setValue(isOn ? "On" : "Off");
		// The item strings must match the "On" test in the handler exactly, or selecting them
		// could never set isOn to true.
		valueCombobox.getItems().add("On");
		valueCombobox.getItems().add("Off");
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);
		
		// Equal top and bottom margins on both parts keep the row aligned.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}
}
