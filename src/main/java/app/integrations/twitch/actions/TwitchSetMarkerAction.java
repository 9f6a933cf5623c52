/*
 * Action that places a stream marker on Twitch through TwitchApi.setStreamMarker. The description
 * is expanded through StateStore.formatWithStateReplacement when the action runs. The description
 * is the only user data: toJson and fromJsonString persist it under KEY_DEFAULT_DESCRIPTION.
 * getActionLayout binds an editable TextFieldWithTag to it, where each edit updates the field,
 * refits it and rechecks the error label. Unlike the chat message action, it adds no validation of
 * its own.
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

public class TwitchSetMarkerAction extends BaseAction {

	/**
	 * Generated ID
	 */
	private static final long serialVersionUID = -1379834248021841287L;

	public static final String TYPE = "KEY_TWITCH_SET_MARKER";
	
	private static final String PRETTY_TYPE = "Twitch Set Marker";
	
	private static final String KEY_DEFAULT_DESCRIPTION = "KEY_DEFAULT_DESCRIPTION";
	
	public static final int THEME_COLOR_INDEX = 10;
	
	/**
	 * Has no initial value, so it is null until set or loaded; getUserDataString checks for that
	 * case.
	 */
	private String description;
	private TextFieldWithTag markerDescriptionField;
	
	@Override
	public void doAction() {
		// Placeholders are filled at run time, so the saved description stays a template.
		TwitchApi.setStreamMarker(StateStore.formatWithStateReplacement(this.description));
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TwitchSetMarkerAction.TYPE);
		
		// With a null description, org.json's put removes the key, so it does not appear in the
		// output.
		jsonObject.put(KEY_DEFAULT_DESCRIPTION, this.description);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has(KEY_DEFAULT_DESCRIPTION)) {
			// A missing key keeps the current description, and a non-string value makes getString
			// throw.
			this.description = jsonObject.getString(KEY_DEFAULT_DESCRIPTION);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return TwitchSetMarkerAction.PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// No description set yet
		if (this.description == null) {
			return "";
		}
		String post_fix = "...";
		int size = 25;
		// Text under 35 characters is shown whole, and anything longer is cut to 25 plus "...".
		// For example, 30 characters show all 30, and 40 show the first 25 followed by the
		// ellipsis.
		if (this.description.length() < 35) {
			size = this.description.length();
			post_fix = "";
		}
		return this.description.substring(0, size) + post_fix;
	}
	
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(TwitchSetMarkerAction.THEME_COLOR_INDEX);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(TwitchSetMarkerAction.THEME_COLOR_INDEX);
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
		Label ifPrefix = new Label(Messages.getString("TwitchSetMarkerAction.prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
						+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
						+ " -fx-pref-height: 36px;"
						+ "-fx-padding: 0 0 0 20;"
						+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		// Container for the editable marker description
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");

		markerDescriptionField = new TextFieldWithTag();
		markerDescriptionField.setColor(colorSecond, color);
		// Skipping unchanged values avoids needless work; each real edit stores the description,
		// resizes the field and refreshes errorLabel, inherited from BaseAction.
		markerDescriptionField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {
					setDescription(newValue);
					markerDescriptionField.fit();
					reEvaluateErrorLabel(errorLabel);
				}
		});
		// Fills the field after the listener is attached, so a change event only writes the same
		// description back.
		markerDescriptionField.setText(getDescription());
		// This fit sizes the field even when setText causes no change event, as when the text is
		// already equal.
		markerDescriptionField.fit();
				
		valueContainer.getChildren().add(markerDescriptionField);
		line.getChildren().add(valueContainer);

		// Spacing
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));	
		
		return line;
	}
}
