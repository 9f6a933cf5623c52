/*
 * Defines a stateless action that, when run, posts an XSplitTestEvent with no data on the PubSub
 * bus. It shows a fixed two-part row holding the type name and a fixed description. It holds no
 * fields beyond constants, so its JSON form is only the type key, and loading JSON changes
 * nothing.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.msg.XSplitTestEvent;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitTestAction extends BaseAction {

	/** Unique serial version id for serializable */
	private static final long serialVersionUID = -1807813485195716844L;

	public static final String TYPE = "XSPLIT_TEST_ACTION";
	private static final String PRETTY_TYPE = "XSPLIT Test";

	/** Theme color id */
	public static final int THEME_COLOR_INDEX = 9;

	/**
	 * Default constructor
	 */
	public XSplitTestAction() {
	}

	@Override
	public void doAction() {
		// A new event is created on each run, and the action passes it no data.
		PubSub.get().post(new XSplitTestEvent());
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// Only the type key is written, since there is no per-instance data to save.
		jsonObject.put("KEY_TYPE", TYPE);
		return jsonObject;
	}

	/**
	 * Accepts any string without parsing it, since no field depends on saved data.
	 */
	@Override
	public void fromJsonString(String jsonString) {

	}

	@Override
	public String toDetailedString() {
		// Always gives "[XSPLIT Test] Testing Xsplit functionality".
		return "[" + this.getTypeString() + "] " + this.getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "Testing Xsplit functionality";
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		HBox line = new HBox(0);

		// First Label Action Type
		Label ifPrefix = new Label(getTypeString());
		// Only the left corners take the override radii: for 10 and 10 the radius reads 10 0 0 10,
		// which pairs with the container below, whose right corners are rounded.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Value Container
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		// User data label
		Label appPath = new Label(this.getUserDataString());
		appPath.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-padding: 4 20 4 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(appPath);
		// A JavaFX node has only one parent, so this add moves the label from line into the
		// container, leaving the row as the type label followed by the container.
		valueContainer.getChildren().add(appPath);

		// Add it all to the line
		line.getChildren().add(valueContainer);

		// Set Line Margins
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
