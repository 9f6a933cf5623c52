/*
 * Chat action that turns emote-only mode on or off by sending a slash command through TwitchApi
 * when doAction runs. The single boolean isOn is the whole user state. toJson writes it under a
 * short key beside the TYPE tag, and fromJsonString reads it back. The combo box built in
 * getActionLayout writes it through setOn whenever the user picks On or Off. Until a layout is
 * built and changed, the value loaded from JSON, or the default of true, decides which command is
 * sent.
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchEmoteOnlyModeOn extends BaseAction {
	
	/**
	 * Generated ID
	 */
	private static final long serialVersionUID = 641098439745189189L;

	/**
	 * Written under KEY_TYPE by toJson, so the saved JSON records which kind of action it holds.
	 */
	public static final String TYPE = "KEY_TWITCH_CHAT_EMOTE_ON";
	
	private static final String PRETTY_TYPE = "Twitch Chat";
	
	private static final String PRETTY_ACTION_INFO = "Turn Emote Only mode on";
	
	/**
	 * The followers-only action uses this same key, so only the TYPE tag tells the two apart in
	 * saved JSON.
	 */
	private static final String KEY_VALUE = "kV";
	
	/**
	 * The same index is passed to the current theme for both the primary and the dark color.
	 */
	public static final int THEME_COLOR_INDEX = 10;
	
	/**
	 * Defaults to true, so a new action, or one loaded from JSON that lacks the key, turns the
	 * mode on.
	 */
	private boolean isOn = true;
	/**
	 * Held as a field so the action handler can read the current selection; each getActionLayout
	 * call replaces it.
	 */
	private ComboBox<String> valueCombobox;
	
	@Override
	public void doAction() {
		String command = "";
		// true sends /emoteonly and false sends /emoteonlyoff.
		if (isOn) {
			command = "/emoteonly";
		} else {
			command = "/emoteonlyoff";
		}
		TwitchApi.sendChatCommand(command);
	}
	
	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TwitchEmoteOnlyModeOn.TYPE);
		
		jsonObject.put(KEY_VALUE, this.isOn);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has(KEY_VALUE)) {
			// A missing key leaves the current value in place, while a value that cannot be read
			// as a boolean makes getBoolean throw JSONException.
			this.isOn = jsonObject.getBoolean(KEY_VALUE);
		}
	}

	@Override
	public String toDetailedString() {
		// Gives "[Twitch Chat] Turn Emote Only mode on" whether isOn is true or false, because the
		// text is a constant.
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return TwitchEmoteOnlyModeOn.PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return TwitchEmoteOnlyModeOn.PRETTY_ACTION_INFO;
	}
	
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(TwitchEmoteOnlyModeOn.THEME_COLOR_INDEX);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(TwitchEmoteOnlyModeOn.THEME_COLOR_INDEX);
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

		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		
		// The container element for all of the sub-parts
		HBox line = new HBox(0);
		
		// Prefix label
		Label ifPrefix = new Label(Messages.getString("TwitchEmoteOnlyChat.prefix"));
		// Left radii come from the override arguments and right radii are 0, so the label meets
		// the value container flush and the container draws the rounded right end.
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
						+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
						+ " -fx-pref-height: 36px;"
						+ "-fx-padding: 0 0 0 20;"
						+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Container for the on/off value
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");
		
		// Combo box to switch the mode on or off
		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(
				"-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;"
		);

		// Each dropdown cell takes the dark theme color, and empty cells clear their text and
		// style so a reused cell shows nothing stale.
		valueCombobox.setCellFactory( listView -> new ListCell<String>() {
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
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
	            @Override
	            public void handle(ActionEvent event) {
	            		// Any selection other than "On" turns the mode off.
	            		TwitchEmoteOnlyModeOn.this.setOn(valueCombobox.getValue().equals("On"));
	            }
	        });
		// The value is set before the items are added, which ComboBox allows. Any action event
		// this fires maps the value back to the same boolean, so isOn stays unchanged.
		valueCombobox.setValue(this.isOn ? "On" : "Off");
		
		valueCombobox.getItems().add("On");
		valueCombobox.getItems().add("Off");
				
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		// Spacing
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		// Only the vertical margins are set, so the label and the value sit side by side with no
		// gap.
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));	
		
		return line;
	}

}
