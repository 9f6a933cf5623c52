/*
 * Defines an action that sends an HTTP GET request, keeps its settings as strings, and renders
 * itself for the UI. doAction passes the URL and both header values through
 * StateStore.formatWithStateReplacement on every run, so the stored values stay as entered. toJson
 * and fromJsonString save and restore the four settings under fixed keys. The display methods
 * build text lines and a three-label JavaFX row whose height depends on which headers are set.
 */
package app.categories.http.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.HttpUtils;
import app.utils.StateStore;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class HttpGetAction extends BaseAction {
	
	private static final long serialVersionUID = 1234454786181987281L;

	public static final String TYPE = "HTTP_GET_ACTION";
	public static final String PRETTY_TYPE = "HTTP Get";
	
	/**
	 * Index into the current theme's palette, shared by getColorPrimary and getColorPrimaryDark so
	 * both shades come from the same slot.
	 */
	public static final int THEME_COLOR_INDEX = 3;
	
	/**
	 * These JSON keys are shared by toJson and fromJsonString, so renaming one stops previously
	 * saved actions from restoring that field.
	 */
	private final static String GET_URL = "GET_URL";
	
	private final static String HEADER_AUTH = "HEADER_AUTH";
	private final static String HEADER_CONTENT_TYPE = "HEADER_CONTENT_TYPE";
	
	private final static String DATA = "DATA";
	
	// http
	private String urlPath;
	private String headerAuth; // authorization header
	private String headerContentType;
	private String data;
	
	public HttpGetAction() {}
	
	public void doAction() {
		HttpUtils.doGetRequest(StateStore.formatWithStateReplacement(urlPath), 
				StateStore.formatWithStateReplacement(headerAuth),
				StateStore.formatWithStateReplacement(headerContentType),
				"");
	}

	public String getActionType() {
		return HttpGetAction.TYPE;
	}
	
	public String getUrl() {
		return urlPath;
	}

	public void setUrl(String url) {
		this.urlPath = url;
	}

	public String getHeaderAuth() {
		return headerAuth;
	}

	public void setHeaderAuth(String headerAuth) {
		this.headerAuth = headerAuth;
	}

	public String getHeaderContentType() {
		return headerContentType;
	}

	public void setHeaderContentType(String headerContentType) {
		this.headerContentType = headerContentType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String toJsonString() {
		return toJson().toString();
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		// fromJsonString does not read this key back.
		jsonObject.put("KEY_TYPE", HttpGetAction.TYPE);
		
		jsonObject.put(HttpGetAction.GET_URL, this.urlPath);
		
		// In org.json, putting a null value removes the key, so unset fields are absent from the
		// output and stay unchanged when read back.
		jsonObject.put(HttpGetAction.HEADER_AUTH, this.headerAuth);
		jsonObject.put(HttpGetAction.HEADER_CONTENT_TYPE, this.headerContentType);
		
		jsonObject.put(HttpGetAction.DATA, this.data);
		
		return jsonObject;
	}

	/**
	 * Only keys that are present are copied, and missing ones keep the current field values
	 * instead of being cleared. Malformed JSON makes the JSONObject constructor throw.
	 */
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		if (jsonObject.has(HttpGetAction.GET_URL)) {
			this.urlPath = jsonObject.getString(HttpGetAction.GET_URL);
		}
		if (jsonObject.has(HttpGetAction.HEADER_AUTH)) {
			this.headerAuth = jsonObject.getString(HttpGetAction.HEADER_AUTH);
		}
		if (jsonObject.has(HttpGetAction.HEADER_CONTENT_TYPE)) {
			this.headerContentType = jsonObject.getString(HttpGetAction.HEADER_CONTENT_TYPE);
		}
		if (jsonObject.has(HttpGetAction.DATA)) {
			this.data = jsonObject.getString(HttpGetAction.DATA);
		}
	}
	
	public String toDetailedString() {
		return "["+this.getTypeString()+"] " + this.getUserDataString();
	}

	public String getTypeString() {
		return PRETTY_TYPE;
	}

	/**
	 * Header lines are added only for non-null, non-empty values, while the URL is always
	 * appended, so a null URL shows as the text null.
	 */
	public String getUserDataString() {
		String output = Messages.getString("AddHttpGetActionStage.Label_http_get") + this.urlPath;
		
		if (headerAuth != null && !headerAuth.isEmpty()) {
			output += "\n";
			output += Messages.getString("AddHttpGetActionStage.authorization_header") + " " + this.headerAuth;
		}
		
		if (headerContentType != null && !headerContentType.isEmpty()) {
			output += "\n";
			output += Messages.getString("AddHttpGetActionStage.content_type_header") + " " + this.headerContentType;
		}

		return output;
	}

	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}
	
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	
	public boolean isEditable() {
		return true;
	}

	/**
	 * 36 px fits one line; one header or both set it to 72, because both checks assign the same
	 * value.
	 */
	public int getSizeOfActionLayout() {
		int size = 36;
		
		if (headerAuth != null && !headerAuth.isEmpty()) {
			size = 72;
		}
		if (headerContentType != null && !headerContentType.isEmpty()) {
			size = 72;
		}
		
		return size;
	}
	
	/**
	 * Uses the same conditions and order as getValues, so each description line sits beside its
	 * value in the neighbouring label.
	 */
	public String getDescriptions() {
		String output =  Messages.getString("AddHttpGetActionStage.Label_http_get");
		
		if (headerAuth != null && !headerAuth.isEmpty()) {
			output += "\n";
			output += Messages.getString("HTTP.authorization_header");
		}
		
		if (headerContentType != null && !headerContentType.isEmpty()) {
			output += "\n";
			output += Messages.getString("HTTP.content_type_header");
		}
		
		return output;
	}
	
	/**
	 * The URL comes first, then each non-empty header on its own line; a null URL starts the text
	 * with null.
	 */
	public String getValues() {
		String output = this.urlPath;
		
		if (headerAuth != null && !headerAuth.isEmpty()) {
			output += "\n";
			output += this.headerAuth;
		}
		
		if (headerContentType != null && !headerContentType.isEmpty()) {
			output += "\n";
			output += this.headerContentType;
		}
		
		return output;
	}
	
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0.0);
		Label actionType = new Label(this.getTypeString());
		// The radius 10 0 0 10 rounds only the left corners, and all three labels take their
		// height from getSizeOfActionLayout so they match.
		actionType.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 10 0 0 10;"
				+ "    -fx-pref-height: " + this.getSizeOfActionLayout() + "px;"
				+ "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;");
		
		Label actionContent = new Label(this.getDescriptions());
		actionContent.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 0 0 0 0;"
				+ "    -fx-pref-height: " + this.getSizeOfActionLayout() + "px;"
				+ "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;");
		
		Label values = new Label(this.getValues());
		// The radius 0 10 10 0 rounds the right corners, closing the row that actionType opens on
		// the left.
		values.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 0 10 10 0;"
				+ "    -fx-pref-height: " + this.getSizeOfActionLayout() + "px;"
				+ "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;");
		
		line.getChildren().addAll(new Node[]{actionType, actionContent, values});
		
		// The same top and bottom margin on every label keeps the three aligned in the row.
		HBox.setMargin(actionType, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(actionContent, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(values, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
}
