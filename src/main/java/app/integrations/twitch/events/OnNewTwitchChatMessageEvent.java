/*
 * Defines a trigger that matches Twitch chat messages by three settings: the text to look for, how
 * to compare it (contains, starts with, ends with or equals), and which user badges qualify. All
 * state lives in plain fields. toJson writes them under short keys, and fromJsonString reads them
 * back. getActionLayout builds a JavaFX row whose check boxes, combo box and text field write
 * straight back into those same fields as the user edits. The controls read the fields only once,
 * when the row is built, so later setter calls show up only in a newly built row.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class OnNewTwitchChatMessageEvent extends BaseAction {

	private static final long serialVersionUID = -321235986433871508L;
	/**
	 * Written under the literal key "KEY_TYPE" by toJson and returned by getActionType;
	 * fromJsonString does not read it back.
	 */
	public static final String TYPE = "ON_TWITCH_CHAT_MESSAGE_EVENT";
	private static final String PRETTY_TYPE = "On Twitch Chat Message event";
	/**
	 * JSON key for chatMessage; the keys below name the compare mode and one boolean per badge
	 * filter.
	 */
	private static final String KEY_ID = "TwChat";
	private static final String KEY_COMPARE = "TwComp";
	private static final String KEY_USERS_ALL = "kiALL";
	private static final String KEY_USERS_MODERATOR = "kiM";
	private static final String KEY_USERS_SUBSCRIBERS = "kiSU";
	private static final String KEY_USERS_STAFF = "kiST";
	private static final String KEY_USERS_ADMIN = "kiAD";
	private static final String KEY_USERS_TURBO = "kiT";
	private static final String KEY_USERS_BROADCASTER = "kiB";
	private static final String KEY_USERS_VIP = "kiV";
	
	/**
	 * A theme palette index passed to the theme getters, not a compare mode, even though the mode
	 * values sit next to it.
	 */
	public static final int THEME_COLOR_INDEX = 0;
	/**
	 * Compare modes kept in compare and serialized as these ints; modes start at 1, and
	 * getActionStringFromId maps any other value to the ends-with text.
	 */
	public static final int ACTION_CONTAINS = 1;
	public static final int ACTION_STARTS_WITH = 2;
	public static final int ACTION_ENDS_WITH = 3;
	public static final int ACTION_IS_EQUAL = 4;
	
	/**
	 * These localized labels serve as combo box items and as display text. getActionIdFromString
	 * also matches them case-insensitively to recover a mode, so they must differ from one
	 * another.
	 */
	private static final String MESSAGE_CONTAINS_STRING = Messages.getString("OnNewTwitchChatMessageEvent.compare_contains"); //$NON-NLS-1$
	private static final String MESSAGE_STARTS_WITH_STRING = Messages.getString("OnNewTwitchChatMessageEvent.compare_starts_with"); //$NON-NLS-1$
	private static final String MESSAGE_ENDS_WITH_STRING = Messages.getString("OnNewTwitchChatMessageEvent.compare_ends_with"); //$NON-NLS-1$
	private static final String MESSAGE_EQUALS_STRING = Messages.getString("OnNewTwitchChatMessageEvent.compare_equals"); //$NON-NLS-1$
	
	/**
	 * Defaults to contains, and fromJsonString keeps this default when KEY_COMPARE is absent.
	 */
	private int compare = ACTION_CONTAINS;
	private String chatMessage = "";
	
	/**
	 * Reassigned on every getActionLayout call, so these always refer to the controls of the most
	 * recently built row.
	 */
	private TextField idField;
	private ComboBox<String> fileActionComboBox;
	
	/**
	 * Badge filters. All starts selected and the rest unselected. Each one is toggled only by its
	 * own check box, and this class does not tie All to the others.
	 */
	private boolean userTypeAll = true;
	private boolean userTypeModerator = false;
	private boolean userTypeSubscriber = false;
	private boolean userTypeStaff = false;
	private boolean userTypeAdmin = false;
	private boolean userTypeTurbo = false;
	private boolean userTypeBroadcaster = false;
	private boolean userTypeVip = false;

	@Override
	public void doAction() {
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
		// Every field is written on each call, so the JSON always holds all ten keys, whether or
		// not they differ from the defaults.
		JSONObject json = new JSONObject();
		
		json.put("KEY_TYPE", TYPE);
		json.put(KEY_ID, chatMessage);
		json.put(KEY_COMPARE, compare);
		json.put(KEY_USERS_ALL, userTypeAll);
		json.put(KEY_USERS_MODERATOR, userTypeModerator);
		json.put(KEY_USERS_SUBSCRIBERS, userTypeSubscriber);
		json.put(KEY_USERS_STAFF, userTypeStaff);
		json.put(KEY_USERS_ADMIN, userTypeAdmin);
		json.put(KEY_USERS_BROADCASTER, userTypeBroadcaster);
		json.put(KEY_USERS_TURBO, userTypeTurbo);
		json.put(KEY_USERS_VIP, userTypeVip);
		
		return json;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Only keys that are present overwrite fields; a missing key keeps the current value. For
		// example, reading {} into a fresh instance leaves contains mode, an empty message and
		// only All selected. A value of the wrong type makes the org.json getter throw
		// JSONException, and the fields after it stay unread.
		JSONObject json = new JSONObject(jsonString);
		
		if(json.has(KEY_ID)) { chatMessage = json.getString(KEY_ID); }
		if(json.has(KEY_COMPARE)) { compare = json.getInt(KEY_COMPARE); }
		if(json.has(KEY_USERS_ALL)) { userTypeAll = json.getBoolean(KEY_USERS_ALL); }
		if(json.has(KEY_USERS_MODERATOR)) { userTypeModerator = json.getBoolean(KEY_USERS_MODERATOR); }
		if(json.has(KEY_USERS_SUBSCRIBERS)) { userTypeSubscriber = json.getBoolean(KEY_USERS_SUBSCRIBERS); }
		if(json.has(KEY_USERS_STAFF)) { userTypeStaff = json.getBoolean(KEY_USERS_STAFF); }
		if(json.has(KEY_USERS_ADMIN)) { userTypeAdmin = json.getBoolean(KEY_USERS_ADMIN); }
		if(json.has(KEY_USERS_BROADCASTER)) { userTypeBroadcaster = json.getBoolean(KEY_USERS_BROADCASTER); }
		if(json.has(KEY_USERS_TURBO)) { userTypeTurbo = json.getBoolean(KEY_USERS_TURBO); }
		if(json.has(KEY_USERS_VIP)) { userTypeVip = json.getBoolean(KEY_USERS_VIP); }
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
		// Joins the localized prefix, the compare text and the message with single spaces. For
		// example, compare 2 with message "!hi" gives the prefix, then the starts-with label, then
		// "!hi".
		return new StringBuilder()
				.append(Messages.getString("Twitch.when_twitch_message")).append(" ") //$NON-NLS-1$
				.append(getActionStringFromId(compare)).append(" ")
				.append(getMessageToken()).toString();
	}
	
	@Override
	public Color getColorPrimary() {
		// Looks up the current theme at each call, so a theme switch changes the color of rows
		// built afterwards.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}
	
	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	public String getMessageToken() {
		return chatMessage;
	}
	
	/**
	 * Stores the text into chatMessage, the value serialized under KEY_ID and returned by
	 * getMessageToken.
	 */
	public void setId(String id) {
		chatMessage = id;
	}
	
	public int getCompare() {
		return compare;
	}

	/**
	 * Accepts any int without a range check. The value is serialized as given, and display treats
	 * anything other than 1, 2 or 4 as ends-with.
	 */
	public void setCompare(int compare) {
		this.compare = compare;
	}

	public boolean isUserTypeAll() {
		return userTypeAll;
	}

	public void setUserTypeAll(boolean userTypeAll) {
		this.userTypeAll = userTypeAll;
	}

	public boolean isUserTypeModerator() {
		return userTypeModerator;
	}

	public void setUserTypeModerator(boolean userTypeModerator) {
		this.userTypeModerator = userTypeModerator;
	}

	public boolean isUserTypeSubscriber() {
		return userTypeSubscriber;
	}

	public void setUserTypeSubscriber(boolean userTypeSubscriber) {
		this.userTypeSubscriber = userTypeSubscriber;
	}

	public boolean isUserTypeStaff() {
		return userTypeStaff;
	}

	public void setUserTypeStaff(boolean userTypeStaff) {
		this.userTypeStaff = userTypeStaff;
	}

	public boolean isUserTypeAdmin() {
		return userTypeAdmin;
	}

	public void setUserTypeAdmin(boolean userTypeAdmin) {
		this.userTypeAdmin = userTypeAdmin;
	}

	public boolean isUserTypeTurbo() {
		return userTypeTurbo;
	}

	public void setUserTypeTurbo(boolean userTypeTurbo) {
		this.userTypeTurbo = userTypeTurbo;
	}

	public boolean isUserTypeBroadcaster() {
		return userTypeBroadcaster;
	}

	public void setUserTypeBroadcaster(boolean userTypeBroadcaster) {
		this.userTypeBroadcaster = userTypeBroadcaster;
	}

	public boolean isUserTypeVip() {
		return userTypeVip;
	}

	public void setUserTypeVip(boolean userTypeVip) {
		this.userTypeVip = userTypeVip;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}
	
	/**
	 * The default branch covers ACTION_ENDS_WITH and every unknown value. For example, 0 or 9 both
	 * yield the ends-with label.
	 */
	private String getActionStringFromId(int action) {
		switch (action) {
			case ACTION_CONTAINS:
				return MESSAGE_CONTAINS_STRING;
			case ACTION_STARTS_WITH:
				return MESSAGE_STARTS_WITH_STRING;
			case ACTION_IS_EQUAL:
				return MESSAGE_EQUALS_STRING;
			default:
				return MESSAGE_ENDS_WITH_STRING;
		}
	}
	
	/**
	 * Inverse of getActionStringFromId. It compares case-insensitively and falls back to
	 * ACTION_ENDS_WITH when nothing matches. fileAction must be non-null, because equalsIgnoreCase
	 * is called on it.
	 */
	private int getActionIdFromString(String fileAction) {
		if (fileAction.equalsIgnoreCase(MESSAGE_CONTAINS_STRING)) {
			return ACTION_CONTAINS;
		} else if(fileAction.equalsIgnoreCase(MESSAGE_STARTS_WITH_STRING)) {
			return ACTION_STARTS_WITH;
		} else if(fileAction.equalsIgnoreCase(MESSAGE_EQUALS_STRING)) {
			return ACTION_IS_EQUAL;
		} else {
			return ACTION_ENDS_WITH;
		}
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Colors are converted to hex once, then reused in every CSS string below: the primary
		// color for containers and the dark color for the input controls.
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0); // Context
		
		// IF
		Label ifPrefix = new Label(Messages.getString("OnNewTwitchChatMessageEvent.prefix")); //$NON-NLS-1$
		// Rounds only the top-left corner; idContainer rounds the top-right corner, so together
		// they give the row its rounded outer ends.
		ifPrefix.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(color).append(";")
				.append("-fx-pref-height: 100px;")
				.append("-fx-background-radius: 10 0 0 0;")
				.append("-fx-padding: 11 0 0 20;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
				);
		line.getChildren().add(ifPrefix);
		ifPrefix.setAlignment(Pos.TOP_CENTER);

		// User Types CheckBoxes
		HBox badgeContainer = new HBox();
		badgeContainer.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(color).append(";")
				.append("-fx-padding: 7 5 4 20;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
				);
		
		// Badges are laid out as two columns of four boxes, placed side by side in badgeContainer.
		VBox firstBadges = new VBox();
		// All
		final CheckBox cbAll = createCheckBox(Messages.getString("Twitch.chat_message_badge_all"), color, colorSecond);
		cbAll.setSelected(userTypeAll);
		// Each click handler copies the box's selection into its field, so a toJson call after any
		// click already reflects it without a separate save step.
		cbAll.setOnMouseClicked(new EventHandler<Event>() { @Override public void handle(Event event) {
			userTypeAll = cbAll.isSelected();
		}});
		
		// Subscriber
		final CheckBox cbSub = createCheckBox(Messages.getString("Twitch.chat_message_badge_sub"), color, colorSecond);
		cbSub.setSelected(userTypeSubscriber);
		cbSub.setOnMouseClicked(new EventHandler<Event>() { @Override public void handle(Event event) {
			userTypeSubscriber = cbSub.isSelected();
		}});
		
		// Admin
		final CheckBox cbAdmin = createCheckBox(Messages.getString("Twitch.chat_message_badge_admin"), color, colorSecond);
		cbAdmin.setSelected(userTypeAdmin);
		cbAdmin.setOnMouseClicked(new EventHandler<Event>() { @Override public void handle(Event event) {
			userTypeAdmin = cbAdmin.isSelected();
		}});
		
		// Turbo
		final CheckBox cbTurbo = createCheckBox(Messages.getString("Twitch.chat_message_badge_turbo"), color, colorSecond);
		cbTurbo.setSelected(userTypeTurbo);
		cbTurbo.setOnMouseClicked(new EventHandler<Event>() { @Override public void handle(Event event) {
			userTypeTurbo = cbTurbo.isSelected();
		}});
		
		firstBadges.getChildren().addAll(cbAll, cbSub, cbAdmin, cbTurbo);
		// Gives each box a uniform 2px margin; new boxes added to a column need the same call to
		// line up.
		VBox.setMargin(cbAll, new Insets(2,2,2,2));
		VBox.setMargin(cbSub, new Insets(2,2,2,2));
		VBox.setMargin(cbAdmin, new Insets(2,2,2,2));
		VBox.setMargin(cbTurbo, new Insets(2,2,2,2));
		
		VBox secondBadges = new VBox();
		// Mod
		final CheckBox cbMod = createCheckBox(Messages.getString("Twitch.chat_message_badge_mod"), color, colorSecond);
		cbMod.setSelected(userTypeModerator);
		cbMod.setOnMouseClicked(new EventHandler<Event>() { @Override public void handle(Event event) {
			userTypeModerator = cbMod.isSelected();
		}});
		
		// Staff
		final CheckBox cbStaff = createCheckBox(Messages.getString("Twitch.chat_message_badge_staff"), color, colorSecond);
		cbStaff.setSelected(userTypeStaff);
		cbStaff.setOnMouseClicked(new EventHandler<Event>() { @Override public void handle(Event event) {
			userTypeStaff = cbStaff.isSelected();
		}});
		
		// Broadcaster
		final CheckBox cbBroadcaster = createCheckBox(Messages.getString("Twitch.chat_message_badge_broadcaster"), color, colorSecond);
		cbBroadcaster.setSelected(userTypeBroadcaster);
		cbBroadcaster.setOnMouseClicked(new EventHandler<Event>() { @Override public void handle(Event event) {
			userTypeBroadcaster = cbBroadcaster.isSelected();
		}});
		
		// Vip
		final CheckBox cbVip = createCheckBox(Messages.getString("Twitch.chat_message_badge_vip"), color, colorSecond);
		cbVip.setSelected(userTypeVip);
		cbVip.setOnMouseClicked(new EventHandler<Event>() { @Override public void handle(Event event) {
			userTypeVip = cbVip.isSelected();
		}});
		
		secondBadges.getChildren().addAll(cbMod, cbStaff, cbBroadcaster, cbVip);
		VBox.setMargin(cbMod, new Insets(2,2,2,2));
		VBox.setMargin(cbStaff, new Insets(2,2,2,2));
		VBox.setMargin(cbBroadcaster, new Insets(2,2,2,2));
		VBox.setMargin(cbVip, new Insets(2,2,2,2));
		
		badgeContainer.getChildren().addAll(firstBadges, secondBadges);
		line.getChildren().add(badgeContainer);
		
		// ON TWITCH CHAT MESSAGE
		Label lbl = new Label(Messages.getString("OnNewTwitchChatMessageEvent.event_text")); //$NON-NLS-1$
		lbl.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(color).append(";")
				.append("-fx-pref-height: 100px;")
				.append("-fx-padding: 11 0 0 0;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
				);
		line.getChildren().add(lbl);
		lbl.setAlignment(Pos.TOP_CENTER);
		
		// COMPARE WITH
		StackPane fileActionContainer = new StackPane();
		fileActionContainer.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(color).append(";")
				.append("\t-fx-pref-height: 36px;")
				.append("-fx-padding: 7 10 0 10;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
				);

		// onAction is registered before the value is set, so the setValue call further down also
		// runs through the handler and writes compare back.
		fileActionComboBox = new ComboBox<>();
		fileActionComboBox.setOnAction(new EventHandler<ActionEvent>() { @Override public void handle(ActionEvent event) {
			setCompare(getActionIdFromString(fileActionComboBox.getValue()));
		}});
		fileActionComboBox.getItems().add(MESSAGE_CONTAINS_STRING);
		fileActionComboBox.getItems().add(MESSAGE_STARTS_WITH_STRING);
		fileActionComboBox.getItems().add(MESSAGE_ENDS_WITH_STRING);
		fileActionComboBox.getItems().add(MESSAGE_EQUALS_STRING);
		fileActionComboBox.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(colorSecond).append(";")
				.append("-fx-background-radius: 10 10 10 10;")
				.append("-fx-border-width: 0px;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
				);
		
		// Custom Item cells to change background color
		fileActionComboBox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(new StringBuilder()
							.append("-fx-background-color: ").append(colorSecond).append(";")
							.toString()
							);
				}
			}
		});
		
		// Round trip: compare 7 shows the ends-with label, onAction then maps that label back, and
		// compare becomes 3. Known modes come back unchanged.
		fileActionComboBox.setValue(getActionStringFromId(compare));
		
		fileActionContainer.getChildren().add(fileActionComboBox);
		line.getChildren().add(fileActionContainer);
		fileActionContainer.setAlignment(Pos.TOP_CENTER);
		
		// TOKEN + WITH SOURCE
		StackPane idContainer = new StackPane();
		idContainer.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(color).append(";")
				.append("\t-fx-pref-height: 36px;")
				.append("-fx-background-radius: 0 10 0 0;")
				.append("-fx-padding: 7 20 0 20;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
				);
		idContainer.setAlignment(Pos.TOP_CENTER);
		
		idField = new TextField();
		// Consumes context-menu requests, so the text field's default right-click menu never
		// opens.
		idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
		idField.setStyle(new StringBuilder()
				.append("-fx-background-color: ").append(colorSecond).append(";")
				.append("-fx-background-radius: 10 10 10 10;")
				.append("-fx-border-width: 0px;")
				.append("-fx-text-fill: #ffffff;")
				.toString()
				);
				
		// Auto resize to fit text
		idField.textProperty().addListener((obs, oldText, newText) -> {
			if (!oldText.equalsIgnoreCase(newText)) {
				setId(newText);
				Tools.autoResizeTextField(idField);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// Fires the listener only if the stored message differs from the field's initial empty
		// text.
		idField.setText(getMessageToken());
		// Needed for the case where the stored message is empty: setText then changes nothing, the
		// listener never runs, and the field would keep its unsized width.
		Tools.autoResizeTextField(idField);
			
		idContainer.getChildren().add(idField);
		line.getChildren().add(idContainer);
		
		//MARGINS
		HBox.setMargin(ifPrefix, new Insets(topMargin,0,bottomMargin,0));
		HBox.setMargin(lbl, new Insets(topMargin,0,bottomMargin,0));
		HBox.setMargin(idContainer, new Insets(topMargin,0,bottomMargin,0));
		HBox.setMargin(fileActionContainer, new Insets(topMargin,0,bottomMargin,0));
		HBox.setMargin(badgeContainer, new Insets(topMargin,0,bottomMargin,0));
		
		return line;
	}
}
