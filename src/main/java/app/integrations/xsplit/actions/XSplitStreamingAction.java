/*
 * Defines an action that sets the XSplit streaming state: when run, it posts a message on the
 * PubSub bus carrying a mode code (start, stop or toggle) and a broadcaster name. Both values live
 * in fields. fromJsonString fills them and toJson writes them. The display text reads them, and
 * the two combo boxes from getActionLayout update them when the user picks an entry. Mode codes
 * are stored as ints and shown as localized Messages strings; idToTypeString and typeStringToId
 * convert between the two.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.xsplit.msg.SetXSplitStreamingStateMessage;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitStreamingAction extends BaseAction {

	/**
	 * Mode codes stored in JSON under kV and sent with the message. idToTypeString and
	 * typeStringToId map only these three values.
	 */
	public static final int TYPE_START = 1;
	public static final int TYPE_STOP = 2;
	public static final int TYPE_TOGGLE = 3;

	/** Unique serial version id for serializable */
	private static final long serialVersionUID = 2703152582738857846L;

	public static final String TYPE = "XSPLIT_STREAMING_ACTION";
	private static final String PRETTY_TYPE = "XSplit Streaming";

	/** Theme color id */
	public static final int THEME_COLOR_INDEX = 9;

	private static final String KEY_VALUE = "kV";
	private static final String KEY_BROADCASTER = "kB";

	/**
	 * These hold the combo boxes from the most recent getActionLayout call, and each call replaces
	 * them.
	 */
	private ComboBox<String> valueCombobox;
	private ComboBox<String> broadcastersCombobox;
	/**
	 * Defaults used when JSON lacks a key, so a new action starts streaming to Twitch.
	 */
	private int recordingType = TYPE_START;
	private String broadcaster = "Twitch";

	/**
	 * Default constructor
	 */
	public XSplitStreamingAction() {
	}

	@Override
	public void doAction() {

		// The post is queued on the JavaFX application thread, so doAction returns before it
		// happens, and the fields are read when the runnable runs, not when doAction was called.
		Platform.runLater(() -> {
			// post a message on the event pub sub with the parameters
			PubSub.get().post(new SetXSplitStreamingStateMessage(this.recordingType, this.broadcaster));
		});
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		// Stored as a number under the short key kV, which fromJsonString reads back with getInt.
		jsonObject.put(KEY_VALUE, recordingType);
		jsonObject.put(KEY_BROADCASTER, broadcaster);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// Each key is optional, and a missing one keeps the current or default value.
		if (jsonObject.has(KEY_VALUE))
			this.recordingType = jsonObject.getInt(KEY_VALUE);

		if (jsonObject.has(KEY_BROADCASTER))
			this.broadcaster = jsonObject.getString(KEY_BROADCASTER);
	}

	@Override
	public String toDetailedString() {
		return "[" + this.getTypeString() + "] " + this.getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// With code 2 and YouTube this gives the localized stop text plus " stream with YouTube".
		// A code outside 1 to 3 makes idToTypeString return null, which string concatenation
		// prints as "null".
		return this.idToTypeString(this.recordingType) + " stream with " + this.broadcaster;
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

	public int getRecordingType() {
		return this.recordingType;
	}

	public void setRecordingType(int recordingType) {
		this.recordingType = recordingType;
	}

	public String getBroadcaster() {
		return this.broadcaster;
	}

	public void setBroadcaster(String broadcaster) {
		this.broadcaster = broadcaster;

	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		HBox line = new HBox(0);

		// Start Stop Value container
		StackPane valueContainer = new StackPane();
		// Rounds the left corners of the first part. The middle label has no rounding and the
		// broadcaster part rounds the right corners, so the row reads as one pill.
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 10 0 0 10;" + "-fx-text-fill: #ffffff;");

		// Combobox For Start Stop or Toggle
		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		// List cells are reused, so an empty cell must clear both text and style or it would keep
		// an earlier item's look.
		valueCombobox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Maps the chosen localized text back to a code. An unmatched or null value
				// becomes TYPE_STOP.
				setRecordingType(typeStringToId(valueCombobox.getValue()));
			}
		});

		// Only start and stop are offered here; the numbers in the trailing comments are list
		// positions, not the TYPE codes.
		valueCombobox.getItems().add(Messages.getString("General_start")); // 0
		valueCombobox.getItems().add(Messages.getString("General_stop")); // 1

		// Shows the stored code through the same localized text the list uses, so a loaded action
		// opens with its mode selected.
		valueCombobox.setValue(idToTypeString(this.recordingType));

		valueContainer.getChildren().add(valueCombobox);

		// Add it all to the line
		line.getChildren().add(valueContainer);

		// Second label
		Label ifPrefix = new Label(Messages.getString("XSplitStreamingAction.postfix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Value Container
		StackPane broadcasterContainer = new StackPane();
		broadcasterContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		// Combobox for all broadcasters
		broadcastersCombobox = new ComboBox<String>();
		broadcastersCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		broadcastersCombobox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				}
			}
		});

		broadcastersCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The name is stored exactly as listed, and that text is what the message and the
				// JSON carry.
				setBroadcaster(broadcastersCombobox.getValue());
			}
		});

		broadcastersCombobox.getItems().add("Twitch");
		broadcastersCombobox.getItems().add("YouTube");
		broadcastersCombobox.getItems().add("Facebook");
		broadcastersCombobox.getItems().add("Restream");
		broadcastersCombobox.getItems().add("YouNow");
		broadcastersCombobox.getItems().add("Ustream");
		broadcastersCombobox.getItems().add("GoodGame");
		broadcastersCombobox.getItems().add("Periscope");
		broadcastersCombobox.getItems().add("Custom RTMP");

		// Preselects the stored name, which is Twitch by default.
		broadcastersCombobox.setValue(this.broadcaster);

		broadcasterContainer.getChildren().add(broadcastersCombobox);

		// Add it all to the line
		line.getChildren().add(broadcasterContainer);

		// Set Line Margins
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(broadcasterContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	/**
	 * Returns null for any code other than the three constants.
	 */
	private String idToTypeString(final int recType) {
		switch (recType) {
		case TYPE_START:
			return Messages.getString("General_start");
		case TYPE_STOP:
			return Messages.getString("General_stop");
		case TYPE_TOGGLE:
			return Messages.getString("General_toggle");
		}
		return null;
	}

	/**
	 * Compares each localized text to the input, ignoring case. equalsIgnoreCase returns false for
	 * null, so null and any unknown text fall through to TYPE_STOP; the localized toggle text in
	 * upper case still gives 3.
	 */
	public int typeStringToId(String typeString) {
		if (Messages.getString("General_start").equalsIgnoreCase(typeString))
			return TYPE_START;

		if (Messages.getString("General_stop").equalsIgnoreCase(typeString))
			return TYPE_STOP;

		if (Messages.getString("General_toggle").equalsIgnoreCase(typeString))
			return TYPE_TOGGLE;

		return TYPE_STOP;
	}
}
