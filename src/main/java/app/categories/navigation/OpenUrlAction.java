package app.categories.navigation;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OpenUrlAction extends BaseAction {

	private static final long serialVersionUID = 8003155786181987281L;

	public static final String TYPE				= "OPEN_URL_ACTION";
	public static final String PRETTY_TYPE 		= "Open webpage";
	/**
	 * One index into the current theme, shared by the primary colour and the dark colour.
	 */
	public static final int THEME_COLOR_INDEX 	= 3;
	
	private static final String KEY_URL			= "KEY_URL";
	
	/**
	 * Starts empty, so a new action stays invalid until a URL is entered.
	 */
	private String urlPath 						= "";
	private TextFieldWithTag urlTextfield;
	
	@Override
	public void doAction() {
		Desktop desktop = Desktop.getDesktop();
		
		try {
			// The URI constructor throws URISyntaxException on malformed text, and browse throws
			// IOException when the browser cannot be launched; both lead to the fallback below.
			URI oURL = new URI(StateStore.formatWithStateReplacement(urlPath));
			desktop.browse(oURL);
			
		} catch (IOException | URISyntaxException e) {
			log("Error Open Url Action: " + e.getMessage());
			
			try {
				desktop.browse(fixUrl(new URI(urlPath)));
			} catch (IOException | URISyntaxException e1) {
				log("Error Open Url Action (after uri fix): " + e1.getMessage());
			}
		}
	}

	
	private URI fixUrl(URI url) throws URISyntaxException {
		// Only the path component is kept, so any query or fragment of the input, such as "?x=1",
		// is dropped.
		return new URI("http://" + url.getPath());
	}
	
	
	public String getUrl() {
		return this.urlPath;
	}
	
	public void setUrl(String url) {
		this.urlPath = url;
	}
	
	public String toJsonString() {
		return toJson().toString();
	}
	
	/**
	 * Writes exactly two keys: the type tag under KEY_TYPE and the URL under KEY_URL.
	 */
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();		
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_URL, urlPath);
		
		return jsonObject;
	}
	
	public void fromJsonString(String json) {
	
		// Malformed JSON makes the JSONObject constructor throw. A missing KEY_URL leaves the
		// current urlPath untouched.
		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has(KEY_URL)) {
			urlPath = jsonObject.getString(KEY_URL);
		}
	}
	
	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}
	
	private void log(String logMessage) {
    	System.out.println("LOG -- " + logMessage);
    }

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return urlPath;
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
		return false; // FALSE because we override the layout
	}

	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin,
			int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		String color 		= ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond 	= ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(getTypeString());
		// Only the label's left corners are rounded, using the override radii; the value container
		// below rounds its right corners by 10, so the two together form one pill.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" +
				"-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+";"+
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;" +
				"-fx-text-fill: #ffffff;");
		
		line.getChildren().add(ifPrefix);
		
		
		//Value container
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" +
				"	-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-text-fill: #ffffff;");
		
	
		urlTextfield = new TextFieldWithTag();
		urlTextfield.setColor(colorSecond, color);
		
		urlTextfield.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			
			// Skips notifications whose text did not actually change.
			if (!oldValue.equals(newValue)) {
				
				//Update the userdata
				setUrl(newValue);
				
				urlTextfield.fit();
				
				//Re evaluate the error label
				reEvaluateErrorLabel(errorLabel);
			}
        });
		
		// Setting the text after the listener is attached fires it for a non-empty URL, which
		// stores the same value again and refreshes the error label.
		urlTextfield.setText(getUrl());
		urlTextfield.fit();
		
		valueContainer.getChildren().add(urlTextfield);
		
		//Add value container
		line.getChildren().add(valueContainer);
		
		//Margins
		HBox.setMargin(ifPrefix, new Insets(topMargin		, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin	, 0, bottomMargin, 0));
	
		return line;
	}
	
	@Override
	public boolean isValid() {
		
		// The check trims first, so a value of only spaces is invalid; otherwise the base class
		// decides.
		if (urlPath == null || urlPath.trim().isEmpty()) {
			return false;
		}

		return super.isValid();
	}
	
	@Override
	public String getInvalidMessage() {
		// Uses the same blank test as isValid, so the message matches the reason the action is
		// invalid.
		if (urlPath == null || urlPath.trim().isEmpty()) {
			return Messages.getString("BadAction.empty_url_field");
		}

		return super.getInvalidMessage();
	}
}
