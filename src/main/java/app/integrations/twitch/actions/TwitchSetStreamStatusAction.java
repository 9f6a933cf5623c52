/*
 * Holds a channel status text and, when run, sends it to TwitchApi as the channel's new status.
 * The text is state-substituted and trimmed first. The status is persisted to JSON under a single
 * key. getActionLayout shows a prefix label next to a tagged text field whose edits are copied
 * straight into status. The field reads status only when the row is built, so fromJsonString has
 * to run earlier for a loaded status to show.
 */
package app.integrations.twitch.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchSetStreamStatusAction extends BaseAction {

	private static final long serialVersionUID = 82329987943537910L;

	public static final String TYPE = "KEY_TWITCH_SET_STATUS";
	private static final String PRETTY_TYPE = "Twitch Set Channel Info";
	
	/**
	 * Only this key is read back on load; changing it orphans the status stored in existing saved
	 * actions.
	 */
	private static final String KEY_CHANNEL_STATUS = "kCStatus";

	public final static int THEME_COLOR_INDEX = 10;
	
	/**
	 * Unsubstituted text; an empty default keeps doAction and toJson usable on a fresh action.
	 */
	private String status = "";
	
	private TextFieldWithTag statusField;

	@Override
	public void doAction() {
		// Substitution happens on every run, so the sent status reflects the state values at that
		// moment. trim cuts whitespace at the edges after placeholders are expanded.
		TwitchApi.changeChannelStatus(StateStore.formatWithStateReplacement(status).trim());
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_CHANNEL_STATUS, status);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// A JSON object without the key leaves status as it was rather than failing.
		if(jsonObject.has(KEY_CHANNEL_STATUS)) {
			status = jsonObject.getString(KEY_CHANNEL_STATUS);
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
		return "Show advertisement for ";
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
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(Messages.getString("TwitchAction.change_channel_status_prefix"));
		// The right corners are 0 so the label meets the field container without a gap. The left
		// corners use the caller's overrides, for example 10 and 10 gives "10 0 0 10".
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
				+ " -fx-pref-height: 36px;" + 
				"-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;"
				);
		line.getChildren().add(ifPrefix);
		
		StackPane idContainer = new StackPane();
		// Rounded on the right only, so together with the label the row reads as one rounded
		// block.
		idContainer.setStyle("-fx-background-color: " + color + ";" +
				 "\t-fx-pref-height: 36px;" + 
				"-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;"
		);
		
		
		statusField = new TextFieldWithTag();
		statusField.setColor(colorSecond, color);
		// Each text change that differs from the previous one updates status, refits the field
		// width and re-evaluates the inherited errorLabel.
		statusField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if(!oldValue.equals(newValue)) {
				setStatus(newValue);
				statusField.fit();
				reEvaluateErrorLabel(errorLabel);
			}
		});
		
		// With the listener in place, a non-empty status fires it once here; an empty one changes
		// nothing, so the listener does not run.
		statusField.setText("" + getStatus());

		// This explicit fit covers the empty-status case, where the listener never ran.
		statusField.fit();
		idContainer.getChildren().add(statusField);
		line.getChildren().add(idContainer);
		
		
		// Matching vertical margins keep the label and container aligned.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

}
