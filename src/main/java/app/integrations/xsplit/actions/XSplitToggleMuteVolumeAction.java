/*
 * Defines a fixed, non-editable action that carries no user settings. When run, it posts a request
 * to toggle XSplit speaker mute on the shared PubSub instance. Its JSON form holds only the type
 * tag, so loading has nothing to restore. Its UI row takes its colours from the theme palette slot
 * at THEME_COLOR_INDEX: a type label joined to a container that shows the fixed description as a
 * darker badge.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.msg.RequestXSplitToggleSpeakerMuteEvent;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitToggleMuteVolumeAction extends BaseAction {

	private static final long serialVersionUID = 1530647278648375497L;

	public static final String TYPE = "XSPLIT_TOGGLE_VOLUME_MUTE_ACTION";

	private static final String PRETTY_TYPE = "XSplit Speaker";

	// primitives
	// ints
	public final static int THEME_COLOR_INDEX = 9;
	
	/**
	 * The toggle is not done here; this method only posts the request event and returns.
	 */
	public void doAction() {
		PubSub.get().post(new RequestXSplitToggleSpeakerMuteEvent());
	}

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // Only the type tag is written because the action has no settings, which is why
        // fromJsonString reads nothing back.
        JSONObject jsonObject = new JSONObject();
        
        jsonObject.put("KEY_TYPE", TYPE);

        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {

    }
	
	@Override
	public String toDetailedString() {
		// Builds "[XSplit Speaker] Toggle Mute for Main Volume" from the two fixed strings below.
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(getTypeString());
		builder.append("]");
		builder.append(" ");
		builder.append(getUserDataString());
		return builder.toString();
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "Toggle Mute for Main Volume";
	}

	@Override
	public Color getColorPrimary() {
		// Both colour getters read the live ThemeUtil.currentTheme at call time, so rows built
		// after a theme switch get the new palette slot colours.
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
		
		// The colours become hex strings here because the styles below are plain CSS text, so an
		// already built row keeps these colours after a theme change.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		
		HBox line = new HBox(0);
		Label ifPrefix = new Label(getTypeString());
		// Left segment: only its left corners are rounded, with the caller's top-left and
		// bottom-left values placed in CSS radius order (top-left, top-right, bottom-right,
		// bottom-left).
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" +  
				"-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+";" + 
				" -fx-pref-height: 36px;"+
				"-fx-padding: 0 0 0 20;" +
				"-fx-text-fill: #ffffff;"
				);
		
		line.getChildren().add(ifPrefix);

		
		StackPane valueContainer = new StackPane();
		// Right segment: rounded only on its right side (0 10 10 0), so together with the prefix
		// it forms one pill shape.
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" +  
				"	-fx-pref-height: 36px;"+
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 10 10 0;" + 
				"-fx-text-fill: #ffffff;"
				);
		
		Label appPath = new Label(getUserDataString());
		// The description is drawn as a darker, fully rounded badge inside the right segment.
		appPath.setStyle(
				"-fx-background-color: " + colorSecond + ";" +  
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-padding: 4 20 4 20;" +
				"-fx-text-fill: #ffffff;"
				);

		line.getChildren().add(appPath);
		valueContainer.getChildren().add(appPath);
		
		line.getChildren().add(valueContainer);
		// Both segments get the same top and bottom margins so they line up vertically in the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
}
