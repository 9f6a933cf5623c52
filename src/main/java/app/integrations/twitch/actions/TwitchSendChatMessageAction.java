/*
 * Chat action that sends a user-written line to Twitch chat. When the action runs, the text goes
 * through StateStore.formatWithStateReplacement, so stored placeholders are filled from the
 * current state. The text lives in chatMessage, and getActionLayout binds a TextFieldWithTag to
 * it; each edit stores the text, refits the field and refreshes the error label. isValid and
 * getInvalidMessage use the same blank-text test, so the error message matches the validity
 * result. toJson and fromJsonString keep the raw text under KEY_CHAT_TEXT.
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

public class TwitchSendChatMessageAction extends BaseAction {

	/**
	 * Generated ID
	 */
	private static final long serialVersionUID = -1379845248021841287L;

	public static final String TYPE = "KEY_TWITCH_CHAT";
	
	private static final String PRETTY_TYPE = "Twitch Chat Message";
	
	private static final String KEY_CHAT_TEXT = "KEY_CHAT_TEXT";
	
	public static final int THEME_COLOR_INDEX = 10;
	
	/**
	 * Starts as an empty string rather than null, so getUserDataString can call length() before
	 * anything is set; an empty message also fails isValid.
	 */
	private String chatMessage = "";
	private TextFieldWithTag chatMessageField;
	
	@Override
	public void doAction() {
		// Replacement runs on every execution rather than when the text is saved, so the stored
		// JSON keeps the unexpanded template.
		TwitchApi.sendChatCommand(StateStore.formatWithStateReplacement(this.chatMessage));
	}
	
	public void setText(String text) {
		this.chatMessage = text;
	}

	public String getText() {
		return chatMessage;
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TwitchSendChatMessageAction.TYPE);
		
		jsonObject.put(KEY_CHAT_TEXT, this.chatMessage);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has(KEY_CHAT_TEXT)) {
			// A missing key keeps the previous text, and a value that is not a string makes
			// getString throw.
			this.chatMessage = jsonObject.getString(KEY_CHAT_TEXT);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return TwitchSendChatMessageAction.PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		String post_fix = "...";
		int size = 35;
		// Text shorter than 35 characters is shown whole; longer text is cut to 35 plus "...". For
		// example, 20 characters show unchanged and 40 show the first 35 and the ellipsis. Text of
		// exactly 35 keeps all 35 and still gets the ellipsis.
		if (this.chatMessage.length() < 35) {
			size = this.chatMessage.length();
			post_fix = "";
		}
		return this.chatMessage.substring(0, size) + post_fix;
	}
	
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(TwitchSendChatMessageAction.THEME_COLOR_INDEX);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(TwitchSendChatMessageAction.THEME_COLOR_INDEX);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		
		// The container element for all of the sub-parts
		HBox line = new HBox(0);
		
		// Prefix label
		Label ifPrefix = new Label(this.getTypeString());
		// The left corners use the override radii and the right corners are square, so the value
		// container draws the rounded end.
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
						+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
						+ " -fx-pref-height: 36px;"
						+ "-fx-padding: 0 0 0 20;"
						+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		// Container for the editable chat message
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");
						
		chatMessageField = new TextFieldWithTag();
		chatMessageField.setColor(colorSecond, color);
		// The old/new check skips events that change nothing. Each real edit stores the text,
		// resizes the field to its content and rechecks errorLabel, inherited from BaseAction, so
		// the error state updates while typing.
		chatMessageField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {
					setText(newValue);
					chatMessageField.fit();
					reEvaluateErrorLabel(errorLabel);
				}
		});
		// Filling the field after the listener is attached can fire it once, and it only writes
		// the same text back into chatMessage.
		chatMessageField.setText(getText());
		// This explicit fit sizes the field even when setText fires no change, as with an empty
		// message.
		chatMessageField.fit();
		
		valueContainer.getChildren().add(chatMessageField);
		line.getChildren().add(valueContainer);

		// Spacing
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));	
		
		return line;
	}
	
	@Override
	public boolean isValid() {
		
		// Validate that the chat message is set
		if (this.chatMessage == null || this.chatMessage.trim().isEmpty()) { 
			return false;
		}
		
		return super.isValid();
	}
	
	@Override
	public String getInvalidMessage() {
		
		// Validate that the chat message is set
		if (this.chatMessage == null || this.chatMessage.trim().isEmpty()) { 
			// The same test as isValid comes first, so a blank message gets its specific text and
			// not the base class message.
			return Messages.getString("BadAction.twitch_empty_chat_message");
		}
		
		return super.getInvalidMessage();
	}
}
