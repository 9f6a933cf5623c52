/*
 * Holds which Twitch subscription kinds and tiers should fire this event, saves them as JSON
 * booleans, and builds a checkbox editor for them. Nine boolean flags are the shared state:
 * fromJsonString and the checkbox click handlers write them, and toJson and the two triggersFor
 * methods read them. triggersForType answers for a numeric subscription kind and triggersForTier
 * for a TwitchApi tier constant; each checks only its own group of flags.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class OnNewSubscriberEvent extends BaseAction {

	private static final long serialVersionUID = -424595986400131508L;

	public static final String TYPE = "ON_TWITCH_NEW_SUB_EVENT";

	private static final String PRETTY_TYPE = "On Twitch New Sub event";

	public static final int THEME_COLOR_INDEX = 0;

	/**
	 * One short JSON key per flag; fromJsonString only reads keys it finds, so JSON saved under
	 * other key names leaves every flag at its default.
	 */
	private static final String KEY_SUB_TYPE_NORMAL = "kSTN";
	private static final String KEY_SUB_TYPE_RESUB = "kSTR";
	private static final String KEY_SUB_TYPE_GIFT = "kSTG";
	private static final String KEY_SUB_TYPE_ANON_GIFT = "kSTAG";
	private static final String KEY_SUB_TYPE_ANON_REGIFT = "kSTARG";
	private static final String KEY_SUB_TYPE_REGIFT = "kSTRG";

	private static final String KEY_SUB_TIER_ONE = "kT1";
	private static final String KEY_SUB_TIER_TWO = "kT2";
	private static final String KEY_SUB_TIER_THREE = "kT3";

	/**
	 * Defaults are four kinds on, both regift kinds off and all three tiers on; they stay in force
	 * for any key the loaded JSON lacks.
	 */
	private boolean subTypeNormal = true;
	private boolean subTypeResub = true;
	private boolean subTypeGift = true;
	private boolean subTypeAnonGift = true;
	private boolean subTypeReGift = false;
	private boolean subTypeAnonReGift = false;

	private boolean subTierOne = true;
	private boolean subTierTwo = true;
	private boolean subTierThree = true;

	public OnNewSubscriberEvent() {
	}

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
		JSONObject jsonObject = new JSONObject();
		// The flags follow the type entry; fromJsonString looks each key up by name, so the order
		// they are written in does not matter.
		jsonObject.put("KEY_TYPE", TYPE);

		jsonObject.put(KEY_SUB_TYPE_NORMAL, subTypeNormal);
		jsonObject.put(KEY_SUB_TYPE_RESUB, subTypeResub);
		jsonObject.put(KEY_SUB_TYPE_GIFT, subTypeGift);
		jsonObject.put(KEY_SUB_TYPE_ANON_GIFT, subTypeAnonGift);
		jsonObject.put(KEY_SUB_TYPE_ANON_REGIFT, subTypeAnonReGift);
		jsonObject.put(KEY_SUB_TYPE_REGIFT, subTypeReGift);

		jsonObject.put(KEY_SUB_TIER_ONE, subTierOne);
		jsonObject.put(KEY_SUB_TIER_TWO, subTierTwo);
		jsonObject.put(KEY_SUB_TIER_THREE, subTierThree);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// Each key is applied only when present, so partial JSON overrides just those flags; a
		// value org.json cannot read as a boolean throws JSONException, which leaves the flags
		// already read changed and the later ones as they were.
		if (jsonObject.has(KEY_SUB_TYPE_NORMAL)) {
			this.subTypeNormal = jsonObject.getBoolean(KEY_SUB_TYPE_NORMAL);
		}

		if (jsonObject.has(KEY_SUB_TYPE_RESUB)) {
			this.subTypeResub = jsonObject.getBoolean(KEY_SUB_TYPE_RESUB);
		}

		if (jsonObject.has(KEY_SUB_TYPE_GIFT)) {
			this.subTypeGift = jsonObject.getBoolean(KEY_SUB_TYPE_GIFT);
		}
		if (jsonObject.has(KEY_SUB_TYPE_ANON_GIFT)) {
			this.subTypeAnonGift = jsonObject.getBoolean(KEY_SUB_TYPE_ANON_GIFT);
		}
		if (jsonObject.has(KEY_SUB_TYPE_ANON_REGIFT)) {
			this.subTypeAnonReGift = jsonObject.getBoolean(KEY_SUB_TYPE_ANON_REGIFT);
		}
		if (jsonObject.has(KEY_SUB_TYPE_REGIFT)) {
			this.subTypeReGift = jsonObject.getBoolean(KEY_SUB_TYPE_REGIFT);
		}

		if (jsonObject.has(KEY_SUB_TIER_ONE)) {
			this.subTierOne = jsonObject.getBoolean(KEY_SUB_TIER_ONE);
		}
		if (jsonObject.has(KEY_SUB_TIER_TWO)) {
			this.subTierTwo = jsonObject.getBoolean(KEY_SUB_TIER_TWO);
		}
		if (jsonObject.has(KEY_SUB_TIER_THREE)) {
			this.subTierThree = jsonObject.getBoolean(KEY_SUB_TIER_THREE);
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
		return "On New Twitch Subcriber Event";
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

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("OnNewSubscriberEvent.event_text"));

		// The 150px height matches the label to the tall checkbox columns, and TOP_CENTER
		// alignment with 11px top padding keeps its text at the top of that height.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ "-fx-pref-height: 150px;" + "-fx-padding: 11 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		ifPrefix.setAlignment(Pos.TOP_CENTER);

		HBox badgeContainer = new HBox();
		badgeContainer.setStyle("-fx-background-color: " + color + ";" + "-fx-padding: 7 5 4 20;"
				+ "-fx-text-fill: #ffffff;");

		VBox firstTypes = new VBox();
		firstTypes.setStyle("-fx-background-color: " + color + ";" + "-fx-padding: 7 5 4 20;"
				+ "-fx-text-fill: #ffffff;");

		CheckBox cbSub = BaseAction.createCheckBox(Messages.getString("Twitch.sub_type_normal"), color, colorSecond);
		cbSub.setSelected(subTypeNormal);
		// Each handler copies the box's state into its flag right after a mouse click, with no
		// separate save step, so a later toJson call saves the new value.
		cbSub.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTypeNormal = cbSub.isSelected();
			}
		});

		CheckBox cbReSub = BaseAction.createCheckBox(Messages.getString("Twitch.sub_type_resub"), color, colorSecond);
		cbReSub.setSelected(subTypeResub);
		cbReSub.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTypeResub = cbReSub.isSelected();
			}
		});

		CheckBox cbGiftSub = BaseAction.createCheckBox(Messages.getString("Twitch.sub_type_gift_sub"), color,
				colorSecond);
		cbGiftSub.setSelected(subTypeGift);
		cbGiftSub.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTypeGift = cbGiftSub.isSelected();
			}
		});

		CheckBox cbGiftAnon = BaseAction.createCheckBox(Messages.getString("Twitch.sub_type_anon_gift_sub"), color,
				colorSecond);
		cbGiftAnon.setSelected(subTypeAnonGift);
		cbGiftAnon.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTypeAnonGift = cbGiftAnon.isSelected();
			}
		});

		CheckBox cbReGiftAnon = BaseAction.createCheckBox(Messages.getString("Twitch.sub_type_anon_regift_sub"), color,
				colorSecond);
		cbReGiftAnon.setSelected(subTypeAnonReGift);
		cbReGiftAnon.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTypeAnonReGift = cbReGiftAnon.isSelected();
			}
		});

		CheckBox cbReGift = BaseAction.createCheckBox(Messages.getString("Twitch.sub_type_regift_sub"), color,
				colorSecond);
		cbReGift.setSelected(subTypeReGift);
		cbReGift.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTypeReGift = cbReGift.isSelected();
			}
		});

		// The regift box is shown fourth, before the anonymous gift box, which differs from the
		// field and JSON order; this order only affects layout.
		firstTypes.getChildren().addAll(cbSub, cbReSub, cbGiftSub, cbReGift, cbGiftAnon, cbReGiftAnon);
		VBox.setMargin(cbSub, new Insets(2, 2, 2, 2));
		VBox.setMargin(cbReSub, new Insets(2, 2, 2, 2));
		VBox.setMargin(cbGiftSub, new Insets(2, 2, 2, 2));
		VBox.setMargin(cbReGift, new Insets(2, 2, 2, 2));
		VBox.setMargin(cbGiftAnon, new Insets(2, 2, 2, 2));
		VBox.setMargin(cbReGiftAnon, new Insets(2, 2, 2, 2));

		line.getChildren().add(firstTypes);

		Label tierPrefix = new Label(Messages.getString("OnNewSubscriberEvent.prefix_tier_selection"));

		// A zero radius keeps this middle label square, so only the top-left corner of ifPrefix
		// and the top-right corner of tiersBox are rounded.
		tierPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;"
				+ "-fx-pref-height: 150px;" + "-fx-padding: 11 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(tierPrefix);
		tierPrefix.setAlignment(Pos.TOP_CENTER);

		VBox tiersBox = new VBox();
		tiersBox.setStyle("-fx-background-color: " + color + ";" + "-fx-padding: 7 5 4 20;"
				+ "-fx-background-radius: 0 10 0 0;" + "-fx-text-fill: #ffffff;");

		CheckBox cbTierOne = BaseAction.createCheckBox(Messages.getString("Twitch.sub_tier_one"), color, colorSecond);
		cbTierOne.setSelected(subTierOne);
		cbTierOne.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTierOne = cbTierOne.isSelected();
			}
		});

		CheckBox cbTierTwo = BaseAction.createCheckBox(Messages.getString("Twitch.sub_tier_two"), color, colorSecond);
		cbTierTwo.setSelected(subTierTwo);
		cbTierTwo.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTierTwo = cbTierTwo.isSelected();
			}
		});

		CheckBox cbTierThree = BaseAction.createCheckBox(Messages.getString("Twitch.sub_tier_three"), color,
				colorSecond);
		cbTierThree.setSelected(subTierThree);
		cbTierThree.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				subTierThree = cbTierThree.isSelected();
			}
		});

		tiersBox.getChildren().addAll(cbTierOne, cbTierTwo, cbTierThree);
		VBox.setMargin(cbTierOne, new Insets(2, 2, 2, 2));
		VBox.setMargin(cbTierTwo, new Insets(2, 2, 2, 2));
		VBox.setMargin(cbTierThree, new Insets(2, 2, 2, 2));

		line.getChildren().add(tiersBox);

		// The same top and bottom margins on all four children added to the row keep their edges
		// aligned.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(tierPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(firstTypes, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(tiersBox, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	/**
	 * Maps a numeric kind to its flag: 1 normal, 2 resub, 3 gift, 4 anonymous gift, 5 regift, 6
	 * anonymous regift. Any other number, such as 0 or 7, returns false, so an unknown kind never
	 * fires the event. With the defaults, triggersForType(5) returns false because subTypeReGift
	 * starts off, while triggersForType(3) returns true.
	 */
	public boolean triggersForType(int subType) {
		switch (subType) {
		case 1:
			return this.subTypeNormal;
		case 2:
			return this.subTypeResub;
		case 3:
			return this.subTypeGift;
		case 4:
			return this.subTypeAnonGift;
		case 5:
			return this.subTypeReGift;
		case 6:
			return this.subTypeAnonReGift;
		}

		return false;
	}

	/**
	 * Prime and tier one share subTierOne, so unticking tier one also stops prime subs from
	 * triggering. A value matching none of the four TwitchApi constants returns false.
	 */
	public boolean triggersForTier(int tierType) {
		switch (tierType) {
		case TwitchApi.SUB_TIER_PRIME:
		case TwitchApi.SUB_TIER_ONE:
			return this.subTierOne;
		case TwitchApi.SUB_TIER_TWO:
			return this.subTierTwo;
		case TwitchApi.SUB_TIER_THREE:
			return this.subTierThree;
		}

		return false;
	}

}
