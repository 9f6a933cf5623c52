/*
 * Sets the display name of the signed-in Twitter account and gives a one-line editor whose text
 * field writes straight into the stored name. Before sending, the name goes through StateStore's
 * state replacement and is then trimmed. doAction gets its client from the factory that
 * TwitterApi.Authenticate prepares, so a run before an account is connected only logs an error.
 * toJson and fromJsonString keep the name under KEY_PROFILE_NAME next to the action type, and
 * getActionLayout builds the prefix label and the field, both coloured from theme slot 8.
 */
package app.integrations.twitter;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Action that changes the display name of the connected Twitter account.
 */
public class TwitterSetProfileNameAction extends BaseAction {

	private static final long serialVersionUID = -1379845248021841301L;

	public static final String TYPE = "KEY_TWITTER_SET_PROFILE_NAME";
	private static final String PRETTY_TYPE = "Twitter Set Profile Name";

	private static final String KEY_PROFILE_NAME = "KEY_PROFILE_NAME";

	public static final int THEME_COLOR_INDEX = 8;

	private String profileName = "";

	private TextFieldWithTag nameField;

	@Override
	public void doAction() {
		// A null factory means TwitterApi found no stored token and secret, so nothing is sent to
		// Twitter.
		if (TwitterApi.getFactory() == null) {
			Logger.get().logError("Twitter", "User is not authenticated to Twitter. Go to settings to add your Twitter account.");
			return;
		}

		// The stored text is expanded by StateStore first and trimmed after that, so a text that
		// expands to nothing but spaces is refused below and never sent.
		String name = StateStore.formatWithStateReplacement(profileName).trim();
		if (name.isEmpty()) {
			Logger.get().logError("Twitter", "Cannot set an empty profile name.");
			return;
		}

		Twitter twitter = TwitterApi.getFactory().getInstance();
		try {
			// only the name is given, the url, location and description stay as they are
			User user = twitter.updateProfile(name, null, null, null);
			// The logged name is the one in the User object that Twitter returns, not the local
			// text.
			Logger.get().log("Twitter", "Successfully changed the profile name to [" + user.getName() + "].");
		} catch (TwitterException e) {
			Logger.get().logError("Twitter", "Changing the profile name failed: " + e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			// The same not-signed-in message as the null check above is logged for this exception.
			Logger.get().logError("Twitter", "User is not authenticated to Twitter. Go to settings to add your Twitter account.");
		}
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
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
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_PROFILE_NAME, profileName);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// A missing key keeps the current name, which is "" for a new action.
		if (jsonObject.has(KEY_PROFILE_NAME)) {
			profileName = jsonObject.getString(KEY_PROFILE_NAME);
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
		return "Set profile name to " + profileName;
	}

	@Override
	public Color getColorPrimary() {
		// Both colours read slot THEME_COLOR_INDEX of the current theme, one in the primary shade
		// and one in the dark shade, and getActionLayout turns them into hex strings for the CSS.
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

		Label prefix = new Label(Messages.getString("TwitterSetProfileNameAction.prefix"));
		// Only the left corners are rounded, with the radii passed in, so the label joins the name
		// container, whose right corners carry a rounding of 10.
		prefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(prefix);

		StackPane nameContainer = new StackPane();
		nameContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");

		nameField = new TextFieldWithTag();
		nameField.setColor(colorSecond, color);
		// Each edit is written to profileName at once, so toJson and doAction see what was typed
		// without a save step; the field is then re-fitted to its text and the error label
		// re-checked.
		nameField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				setProfileName(newValue);
				nameField.fit();
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// The listener is attached before this line, so when the saved name differs from the
		// field's text it also runs once here, writing back the same value and fitting the field.
		nameField.setText(getProfileName());
		nameField.fit();

		nameContainer.getChildren().add(nameField);
		line.getChildren().add(nameContainer);

		HBox.setMargin(prefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(nameContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}
}
