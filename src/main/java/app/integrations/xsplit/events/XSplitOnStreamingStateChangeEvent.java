/*
 * An event that tests XSplit's streaming state for one broadcaster, stored as a broadcaster name,
 * a state and an is or is-not flag. doAction does nothing and isEvent reports true. The three
 * values are saved as JSON next to the type key. getActionLayout shows them as three combo boxes
 * whose handlers write each choice straight back into the fields.
 */
package app.integrations.xsplit.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.xsplit.XSplitApi;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * Event on the streaming state ("Live" / "Not Live") of XSplit to one broadcaster.
 */
public class XSplitOnStreamingStateChangeEvent extends BaseAction {

	private static final long serialVersionUID = 6153940180329786437L;

	/**
	 * Type key that toJson writes under KEY_TYPE.
	 */
	public static final String TYPE = "XSPLIT_STREAMING_EVENT";

	public static final String PRETTY_TYPE = "On XSplit streaming state change";

	// ints
	public final static int THEME_COLOR_INDEX = 0;

	// json keys
	private static final String KEY_BROADCASTER = "KEY_BROADCASTER";
	private static final String KEY_STATE = "KEY_STATE";
	private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";

	// data
	private String broadcaster = XSplitApi.BROADCAST_TYPE_TWITCH;
	/**
	 * A new event starts as Twitch with the streaming-on state and the "is" comparison.
	 */
	private String state = XSplitApi.STATE_STREAMING_ON;
	private boolean doesNotEqual = false; // false = is, true = is not

	// components
	private ComboBox<String> broadcasterCombobox;
	private ComboBox<String> isOrIsNotCombobox;
	private ComboBox<String> stateCombobox;

	public void doAction() {
		// Nothing to do here
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_BROADCASTER, broadcaster);
		jsonObject.put(KEY_STATE, state);
		// Saved as a JSON boolean and read back with getBoolean.
		jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {

		JSONObject jsonObject = new JSONObject(jsonString);

		// Each key is read only when present, so a saved object without it keeps the default set
		// on the field.
		if (jsonObject.has(KEY_BROADCASTER)) {
			broadcaster = jsonObject.getString(KEY_BROADCASTER);
		}

		if (jsonObject.has(KEY_STATE)) {
			state = jsonObject.getString(KEY_STATE);
		}

		if (jsonObject.has(KEY_IS_NOT_EQUAL)) {
			doesNotEqual = jsonObject.getBoolean(KEY_IS_NOT_EQUAL);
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
		// With doesNotEqual true this gives the broadcaster, " IS NOT ", then the state; with
		// false, a single space separates the two.
		return broadcaster + (doesNotEqual ? " IS NOT " : " ") + state;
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
	public boolean isEvent() {
		return true;
	}

	public String getBroadcaster() {
		return broadcaster;
	}

	public void setBroadcaster(String broadcaster) {
		this.broadcaster = broadcaster;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isDoesNotEqual() {
		return doesNotEqual;
	}

	public void setDoesNotEqual(boolean doesNotEqual) {
		this.doesNotEqual = doesNotEqual;
	}

	@Override
	public VBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		VBox lineContainer = new VBox(0);

		HBox line = new HBox(0);
		Label ifPrefix = new Label(Messages.getString("XSplitOnStreamingStateChangeEvent.prefix"));
		// The prefix rounds only its top-left corner and the containers after it have no left
		// rounding, so the four parts join into one bar that ends at the state container's rounded
		// top-right corner.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// broadcaster
		StackPane broadcasterContainer = new StackPane();
		broadcasterContainer.setStyle(containerStyle(color, "0 0 0 0"));
		broadcasterCombobox = createComboBox(colorSecond);
		// These are the same nine broadcaster names that XSplitServerThreadManager maps to
		// streaming states, in a different order.
		broadcasterCombobox.getItems().addAll(XSplitApi.BROADCAST_TYPE_TWITCH, XSplitApi.BROADCAST_TYPE_YOUTUBE,
				XSplitApi.BROADCAST_TYPE_FACEBOOK, XSplitApi.BROADCAST_TYPE_RESTREAM, XSplitApi.BROADCAST_TYPE_YOUNOW,
				XSplitApi.BROADCAST_TYPE_USTREAM, XSplitApi.BROADCAST_TYPE_GOODGAME, XSplitApi.BROADCAST_TYPE_PERISCOPE,
				XSplitApi.BROADCAST_TYPE_CUSTOM_RTMP);
		// The value is set before the handler is attached, so showing the saved value does not
		// call the setter.
		broadcasterCombobox.setValue(broadcaster);
		broadcasterCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setBroadcaster(broadcasterCombobox.getValue());
			}
		});
		broadcasterContainer.getChildren().add(broadcasterCombobox);
		line.getChildren().add(broadcasterContainer);

		// is / is not
		StackPane isOrIsNotContainer = new StackPane();
		isOrIsNotContainer.setStyle(containerStyle(color, "0 0 0 0"));
		isOrIsNotCombobox = createComboBox(colorSecond);
		isOrIsNotCombobox.getItems().add("is");
		isOrIsNotCombobox.getItems().add("is not");
		// The combo shows text while the field is a boolean: false maps to "is" and true to "is
		// not", and the handler below maps back with a case-insensitive match.
		isOrIsNotCombobox.setValue(doesNotEqual ? "is not" : "is");
		isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));
			}
		});
		isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
		line.getChildren().add(isOrIsNotContainer);

		// Live / Not Live
		StackPane stateContainer = new StackPane();
		stateContainer.setStyle(containerStyle(color, "0 10 0 0"));
		stateCombobox = createComboBox(colorSecond);
		// Only the two streaming values are offered, the same ones the server writes for a
		// broadcaster.
		stateCombobox.getItems().addAll(XSplitApi.STATE_STREAMING_ON, XSplitApi.STATE_STREAMING_OFF);
		stateCombobox.setValue(state);
		stateCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setState(stateCombobox.getValue());
			}
		});
		stateContainer.getChildren().add(stateCombobox);
		line.getChildren().add(stateContainer);

		// The same top and bottom margins on all four parts keep them level in the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(broadcasterContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(isOrIsNotContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));

		lineContainer.getChildren().add(line);

		return lineContainer;
	}

	/**
	 * Shared style of the three containers, where only the corner radius differs; for example, "0
	 * 10 0 0" rounds the top-right corner of the last one.
	 */
	private static String containerStyle(String color, String radius) {
		return "-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: " + radius + ";" + "-fx-text-fill: #ffffff;";
	}

	private static ComboBox<String> createComboBox(String colorSecond) {
		ComboBox<String> comboBox = new ComboBox<String>();
		comboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		// Each cell draws its item on the dark colour; an empty cell clears both its text and its
		// style, so a reused cell does not keep an earlier item's look.
		comboBox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				} else {
					setText(null);
					setStyle(null);
				}
			}
		});
		return comboBox;
	}
}
