/*
 * Describes an event that matches bit cheers whose amount lies between a lower and an upper bound,
 * 1 and 100000 unless changed. doAction does nothing. toJson saves the bounds under kAmount and
 * kAmountEnd and fromJsonString reads them back; getAmount and getAmountEnd expose them. The row
 * built by getActionLayout holds two text fields, and each writes its number straight into its
 * bound as the user types.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Event that fires when bits are cheered in the channel, for an amount within a range.
 */
public class OnNewTwitchBitsEvent extends BaseAction {

	private static final long serialVersionUID = -421235986409871577L;

	public static final String TYPE = "ON_TWITCH_BITS_EVENT";

	private static final String PRETTY_TYPE = "On Twitch Bits event";

	private static final String KEY_AMOUNT = "kAmount";
	private static final String KEY_AMOUNT_END = "kAmountEnd";

	public static final int THEME_COLOR_INDEX = 0;

	/**
	 * The two bounds are set independently, by the editor fields and by fromJsonString.
	 */
	private int amount = 1;
	private int amountEnd = 100000;

	public OnNewTwitchBitsEvent() {
	}

	@Override
	public void doAction() {
		// Does nothing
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
		jsonObject.put(KEY_AMOUNT, amount);
		jsonObject.put(KEY_AMOUNT_END, amountEnd);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// A missing key keeps the current bound, so a save with only kAmount keeps the default
		// upper bound of 100000.
		if (jsonObject.has(KEY_AMOUNT)) {
			this.amount = jsonObject.getInt(KEY_AMOUNT);
		}
		if (jsonObject.has(KEY_AMOUNT_END)) {
			this.amountEnd = jsonObject.getInt(KEY_AMOUNT_END);
		}
	}

	@Override
	public String toDetailedString() {
		return getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Example: with the defaults this reads "On Twitch Bits Event for 1 to 100000 bits".
		return "On Twitch Bits Event for " + amount + " to " + amountEnd + " bits";
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	/**
	 * @return the lowest amount of bits this event fires for
	 */
	public int getAmount() {
		return amount;
	}

	/**
	 * @return the highest amount of bits this event fires for
	 */
	public int getAmountEnd() {
		return amountEnd;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("OnNewTwitchBitsEvent.event_text"));
		// The first label rounds only its top-left corner and the last container only its
		// top-right one.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 10 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane fromContainer = new StackPane();
		fromContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 0;" + "-fx-text-fill: #ffffff;");
		// The lambda stores each parsed number in amount; toField below does the same for
		// amountEnd.
		TextField fromField = createAmountField(colorSecond, amount, value -> amount = value);
		fromContainer.getChildren().add(fromField);
		line.getChildren().add(fromContainer);

		Label toLabel = new Label(Messages.getString("OnNewTwitchBitsEvent.event_text_to"));
		toLabel.setStyle("-fx-background-color: " + color + ";" + " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(toLabel);

		StackPane toContainer = new StackPane();
		toContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
				+ "-fx-background-radius: 0 10 0 0;" + "-fx-padding: 0 20 0 0;" + "-fx-text-fill: #ffffff;");
		TextField toField = createAmountField(colorSecond, amountEnd, value -> amountEnd = value);
		toContainer.getChildren().add(toField);
		line.getChildren().add(toContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fromContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(toLabel, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(toContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	private TextField createAmountField(String colorSecond, int value, java.util.function.IntConsumer onChange) {
		TextField field = new TextField();
		// Consuming the request keeps the field's context menu from opening.
		field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		field.setStyle("-fx-background-color: " + colorSecond + ";" //
				+ "-fx-background-radius: 10 10 10 10;" //
				+ "-fx-border-width: 0px;" //
				+ "-fx-text-fill: #ffffff;");
		field.setText(String.valueOf(value));
		field.textProperty().addListener((observable, oldValue, newValue) -> {
			// Every non-digit is stripped. If that changed the text, the field is reset to the
			// digits, which fires this listener again with clean text, and the value is stored on
			// that second pass. Example: typing "12a" sets the text to "12" and stores 12.
			String digits = newValue.replaceAll("[^0-9]", "");
			if (!digits.equals(newValue)) {
				// only whole numbers are allowed
				field.setText(digits);
				return;
			}
			// Empty text leaves the bound at its last value. Digits beyond the int range, such as
			// "99999999999", fail to parse and store Integer.MAX_VALUE.
			if (!digits.isEmpty()) {
				try {
					onChange.accept(Integer.parseInt(digits));
				} catch (NumberFormatException e) {
					onChange.accept(Integer.MAX_VALUE);
				}
			}
			// The width follows the text after each accepted change and once at creation.
			Tools.autoResizeTextField(field);
		});
		Tools.autoResizeTextField(field);
		return field;
	}
}
