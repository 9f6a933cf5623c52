/*
 * Stores the id of one channel point reward as an event entry, saves and restores it as JSON, and
 * builds a one-row editor for it. The row's text field writes each edit straight into
 * channelPointRewardId, so toJson called after editing saves the typed value. fromJsonString fills
 * the same field, and a layout built after that call shows the loaded id in its text field.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OnNewChannelPointRedeemEvent extends BaseAction {

	private static final long serialVersionUID = -421235986409871508L;

	public static final String TYPE = "ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT";

	private static final String PRETTY_TYPE = "On Twitch Channel Points redeem event";

	private static final String KEY_ID = "TwId";

	public static final int THEME_COLOR_INDEX = 0;

	/**
	 * Starts empty, so a new event saves "" under KEY_ID until an id is typed or loaded.
	 */
	private String channelPointRewardId = "";

	/**
	 * Replaced on each getActionLayout call, so only the most recently built row's field is held
	 * here.
	 */
	private TextField idField;

	public OnNewChannelPointRedeemEvent() {
	}

	@Override
	public void doAction() {

	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The type is written under the literal key "KEY_TYPE", next to the reward id.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_ID, channelPointRewardId);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// A missing key leaves the current id unchanged, so on a fresh instance the id stays "".
		if (jsonObject.has(KEY_ID)) {
			this.channelPointRewardId = jsonObject.getString(KEY_ID);
		}
	}

	@Override
	public String toDetailedString() {
		return getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "On Channel Point Redeem Event for " + getChannelPointRewardId();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public String getChannelPointRewardId() {
		return channelPointRewardId;
	}

	public void setChannelPointRewardId(String id) {
		this.channelPointRewardId = id;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("OnNewChannelPointRedeemEvent.event_text"));

		// This top-left radius and the top-right radius on idContainer make the label and the
		// field's container look like one block with only its top corners rounded.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
				+ "-fx-background-radius: 0 10 0 0;" + "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;");

		this.idField = new TextField();
		// Consuming the request stops the field's right-click context menu from opening.
		idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		idField.setStyle("-fx-background-color: " + colorSecond + ";" //
				+ "-fx-background-radius: 10 10 10 10;" //
				+ "-fx-border-width: 0px;" //
				+ "-fx-text-fill: #ffffff;");
		// Because the comparison ignores case, an edit that only changes letter case, such as
		// "abc" to "ABC", is not stored and does not resize the field or recheck the error label.
		idField.textProperty().addListener((observale, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				setChannelPointRewardId(newValue);
				Tools.autoResizeTextField(idField);
				reEvaluateErrorLabel(this.errorLabel);
			}
		});
		// Runs after the listener is attached: a non-empty stored id differs from the new field's
		// initial "", so the listener fires, writes the same id back and rechecks the error label;
		// an empty id fires nothing.
		idField.setText(getChannelPointRewardId());

		// Sizes the field to its text even when the id is empty and the listener never ran.
		Tools.autoResizeTextField(idField);

		idContainer.getChildren().add(idField);

		line.getChildren().add(idContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		// Giving both children the same top and bottom margins keeps them vertically aligned in
		// the row.
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
