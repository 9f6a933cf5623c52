/*
 * Holds a repeat count that toJson writes beside the type tag and fromJsonString restores when its
 * key is present. The layout method builds a row of prefix label, text field and postfix label. A
 * listener on the field pushes every edit into the count, clamped to a range, so later JSON
 * reflects the last edit. doAction does nothing here.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicRepeatAmountAction extends BaseAction {
	private static final long serialVersionUID = -4257401736726202433L;

	public static final String TYPE = "REPEAT_AMOUNT_ACTION";

	private static final String PRETTY_TYPE = "Repeater";

	public static final int THEME_COLOR_INDEX = 1;
	private static final String KEY_AMOUNT_VALUE = "KEY_AMOUNT_VALUE";

	/**
	 * Upper bound for typed counts; the lower bound of 2 is fixed inside the text listener.
	 */
	private static final int MAX_AMOUNT = 999;

	/**
	 * Starts at 0; building the layout turns that into 2 through the text listener.
	 */
	private int amount = 0;

	private TextField idField;

	@Override
	public boolean isEditable() {
		return false;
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
		jsonObject.put(KEY_AMOUNT_VALUE, amount);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_AMOUNT_VALUE)) {
			// A missing key leaves the current amount in place, so JSON without a count keeps the
			// default.
			amount = jsonObject.getInt(KEY_AMOUNT_VALUE);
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
		// Gives for example "5 times", which toDetailedString turns into "[Repeater] 5 times".
		return amount + " times";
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		final HBox line = new HBox(0);

		// Start Repeat amount
		Label ifPrefix = new Label(Messages.getString("LogicRepeatAmountAction.prefix"));
		// Only the top-left corner takes the caller's radius; the postfix label rounds the right
		// side, so the row reads as one rounded strip.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 0;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");
		idField = new TextField();
		idField.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		// Clamps each new text into 2..MAX_AMOUNT before storing it: "1500" gives 999 and "0"
		// gives 2. Text that is not an integer, including an empty field, throws
		// NumberFormatException and also gives 2. Only the stored amount is clamped; the field
		// keeps the text as typed.
		idField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				int amount = MAX_AMOUNT;
				try {
					amount = Integer.parseInt(newValue);
					amount = Math.max(2, amount);
					amount = Math.min(amount, MAX_AMOUNT);
				} catch (NumberFormatException nfe) {
					amount = 2;
				}

				setAmount(amount);

				// Auto resize textbox for repeat amount
				Tools.autoResizeTextField(idField);
			}
		});
		// Set after the listener is attached, so the starting count also passes through the clamp:
		// with the default 0 the text changes from empty to "0" and amount becomes 2.
		idField.setText("" + this.getAmount());
		Tools.autoResizeTextField(idField);

		Label timerPostfix = new Label(Messages.getString("LogicRepeatAmountAction.postfix"));
		timerPostfix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 10 0;"
				+ "-fx-pref-height: 36px;" + "-fx-padding: 0 20 0 0;" + "-fx-text-fill: #ffffff;");

		idContainer.getChildren().add(idField);
		line.getChildren().add(idContainer);
		line.getChildren().add(timerPostfix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
