/*
 * Holds the settings of an action that lowers one XSplit source's volume: a source name and a
 * volume delta kept as a fraction. The two fields round-trip through toJson and fromJsonString.
 * getUserDataString turns them into a one-line summary. getActionLayout draws that summary as a
 * two-part JavaFX row colored from theme slot 9.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitDecreaseVolumeSourceAction extends BaseAction {

	private static final long serialVersionUID = 1292767563917089741L;

	/**
	 * Written under "KEY_TYPE" by toJson; the increase action shares PRETTY_TYPE with this one, so
	 * only this value and the volume key tell the two apart.
	 */
	public static final String TYPE = "XSPLIT_DECREASE_SOURCE_VOLUME_ACTION";
	private static final String PRETTY_TYPE = "XSplit Source Volume";
	private static final String KEY_VOLUME_DECREASE = "KEY_VOLUME_DECREASE";
	private static final String KEY_SOURCE = "KEY_SOURCE";
	/**
	 * Theme slot passed to both color getters; every XSplit action in this package uses slot 9.
	 */
	public static final int THEME_COLOR_INDEX = 9;
	
	/**
	 * A fraction despite the setter's parameter name: getUserDataString multiplies it by 100, so
	 * 0.25 is shown as 25.0%.
	 */
	private float volumeDelta = 0.0f;
	/**
	 * Starts empty; fromJsonString replaces it only when KEY_SOURCE is present.
	 */
	private String source = "";
	
	public XSplitDecreaseVolumeSourceAction() {
		
	}
	
	@Override
	public void doAction() {
	
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		// Stored as a JSON number under a key used only by the decrease action, so the increase
		// action's fromJsonString ignores it.
		jsonObject.put(KEY_VOLUME_DECREASE, volumeDelta);
		jsonObject.put(KEY_SOURCE, source);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// Each key is optional, and a missing one leaves the current field value; a value that is
		// not numeric makes getFloat throw a JSONException. KEY_TYPE is written but never read
		// back here.
		if(jsonObject.has(KEY_VOLUME_DECREASE)) {
			this.volumeDelta = jsonObject.getFloat(KEY_VOLUME_DECREASE);
		}
		if(jsonObject.has(KEY_SOURCE)) {
			this.source = jsonObject.getString(KEY_SOURCE);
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
		// Plain concatenation of source and scaled delta: source "Mic" with delta 0.25 gives
		// "Decrease Volume Mic with 25.0%".
		return (new StringBuilder().append("Decrease Volume ").append(this.source).append(" with ").append(this.volumeDelta * 100.0f).append("%"))
		.toString();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	public float getVolume() {
		return volumeDelta;
	}

	public void setVolume(float volumePercentage) {
		this.volumeDelta = volumePercentage;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Both theme colors become hex strings so they can be spliced into the inline CSS below.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		// The type label takes its left corner radii from the caller and keeps its right corners
		// square, so it meets the container, whose right corners are rounded to 10.
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle((new StringBuilder()).append("-fx-background-color: ")
				.append(color).append(";").append("-fx-background-radius: ")
				.append(overrideRadiusLeftTop).append(" 0 0 ")
				.append(overrideRadiusLeftBottom)
				.append(";").append(" -fx-pref-height: 36px;")
				.append("-fx-padding: 0 0 0 20;")
				.append("-fx-text-fill: #ffffff;").toString());
		line.getChildren().add(ifPrefix);
		
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle((new StringBuilder())
				.append("-fx-background-color: ").append(color)
				.append(";").append("	-fx-pref-height: 36px;")
				.append("-fx-padding: 0 10 0 10;")
				.append("-fx-background-radius: 0 10 10 0;")
				.append("-fx-text-fill: #ffffff;").toString());
		
		// The summary text is drawn as a rounded pill on the darker theme color.
		Label appPath = new Label(this.getUserDataString());
		appPath.setStyle((new StringBuilder()).append("-fx-background-color: ")
				.append(colorSecond).append(";")
				.append("-fx-background-radius: 10 10 10 10;")
				.append("-fx-padding: 4 20 4 20;")
				.append("-fx-text-fill: #ffffff;")
				.toString());
		line.getChildren().add(appPath);
		
		valueContainer.getChildren().add(appPath);
		
		line.getChildren().add(valueContainer);
		
		// Margins apply only above and below, so the label and container touch side by side.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		
		return line;
	}
}
