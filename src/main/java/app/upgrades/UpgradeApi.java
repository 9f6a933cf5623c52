/*
 * Keeps one stored model per known upgrade in a static map that is filled once, on first use, and
 * keyed by upgrade id in insertion order; every lookup calls initUpgrades itself and hands out the
 * model's newInstance() rather than the stored model. The same map feeds the combo boxes for
 * choosing a graphics upgrade in a context. The rest builds JavaFX nodes for the upgrade
 * information popup: a free / Pro heading, feature rows and a closing list. These all share fixed
 * column widths and right margins so that their columns line up under one another.
 */
package app.upgrades;

import app.core.logging.Logger;
import app.frames.Messages;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.model.RetroSciFiGraphicsUpgradeModel;
import app.upgrades.model.RgbGraphicsUpgradeModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import java.util.LinkedHashMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The known upgrades (Pro 1, Edge 101, RGB 201, Retro Sci-Fi 501), the lists to choose a graphics upgrade from, and the
 * parts of the upgrade information popups. It describes the upgrades only: whether one is purchased comes from the
 * device (ConnectedDeviceInfo.getUpgradeState).
 */
public class UpgradeApi {

	/**
	 * Always the first entry of a list filled by fillGraphicsUpdateList; getUpgradeModel(String)
	 * turns it, in any letter case, into null.
	 */
	public static final String NO_UPGRADE = "No Upgrade";

	/**
	 * Same numbers as GraphicsUpgradeOption.appliesTo uses, so a slider (5) is offered the
	 * upgrades that have button-scope options.
	 */
	public static final int CONTEXT_BUTTON = 1;
	public static final int CONTEXT_PAGE = 2;
	public static final int CONTEXT_SLIDER = 5;

	/**
	 * The heading and each feature row use a 70 px column for each of free and Pro, so their cells
	 * line up; the closing list spans 250 + 2 * 70 = 390 px.
	 */
	private static final int WIDTH_FEATURE_TEXT = 250;
	private static final int WIDTH_VS_COLUMN = 70;

	/**
	 * Insertion order fixes the iteration order (1, 101, 201, 501), and so the order of titles in
	 * the choice lists; each method that reads the map is synchronized.
	 */
	private static final LinkedHashMap<Integer, BaseUpgradeModel> upgrades = new LinkedHashMap<Integer, BaseUpgradeModel>();

	/**
	 * The isEmpty check under the class lock fills the map exactly once; any later call returns at
	 * once.
	 */
	public static synchronized void initUpgrades() {
		if (!upgrades.isEmpty()) {
			return;
		}
		upgrades.put(1, new ProUpgradeModel());
		upgrades.put(101, new EdgeGraphicsUpgradeModel());
		upgrades.put(201, new RgbGraphicsUpgradeModel());
		upgrades.put(501, new RetroSciFiGraphicsUpgradeModel());
		Logger.get().log("Upgrades", "Known upgrades: " + upgrades.size());
	}

	/**
	 * @return a new model of the upgrade with this id, or null when the id is unknown
	 */
	public static synchronized BaseUpgradeModel getUpgradeModel(int id) {
		initUpgrades();
		BaseUpgradeModel model = upgrades.get(id);
		// An unknown id finds no entry and gives null without calling newInstance.
		return model == null ? null : model.newInstance();
	}

	/**
	 * @return a new model of the upgrade with this title, or null for "No Upgrade" and unknown titles
	 */
	public static synchronized BaseUpgradeModel getUpgradeModel(String title) {
		initUpgrades();
		// Null and "No Upgrade" both end here, before the loop, so neither can match a model
		// title.
		if (title == null || title.equalsIgnoreCase(NO_UPGRADE)) {
			return null;
		}
		for (BaseUpgradeModel model : upgrades.values()) {
			// Titles are compared ignoring case; the first match in id order wins.
			if (model.getTitle().equalsIgnoreCase(title)) {
				return model.newInstance();
			}
		}
		return null;
	}

	/**
	 * Fills the list with "No Upgrade" and the titles of the graphics upgrades that have options for the context
	 * (1 button, 2 page, 5 slider).
	 */
	public static synchronized void fillGraphicsUpdateList(ComboBox<String> list, int context) {
		initUpgrades();
		// Clearing first lets the same box be refilled for another context without duplicate
		// entries.
		list.getItems().clear();
		list.getItems().add(NO_UPGRADE);
		for (BaseUpgradeModel model : upgrades.values()) {
			// A title is added only when the model's hasOptionsFor(context) is true, so a list can
			// end up holding only "No Upgrade".
			if (model.hasOptionsFor(context)) {
				list.getItems().add(model.getTitle());
			}
		}
	}

	public static Image getIconForUpgradeId(int id, int width, int height) {
		// Id 1 gets its own icon; every other id, known or not, gets the shared graphics upgrade
		// icon.
		if (id == 1) {
			return ImagePool.get().getImage("androidicon.png", width, height);
		}
		return ImagePool.get().getImage("ic_option_gu.png", width, height);
	}

	/**
	 * @return the heading of the free / Pro columns of the feature rows
	 */
	public static Pane getVsTitle() {
		// Right alignment, plus the 20 px right margin set on the Pro label below, puts both
		// labels above the value columns of getFeatureRow.
		HBox title = new HBox();
		title.getStyleClass().add("vsTitle");
		title.setAlignment(Pos.CENTER_RIGHT);

		Label free = new Label(Messages.getString("Upgrades.vs_free"));
		free.getStyleClass().add("vsTitleFree");
		free.setAlignment(Pos.CENTER);
		JavaFXUtils.setNodeExactWidth(free, WIDTH_VS_COLUMN);

		Label pro = new Label(Messages.getString("Upgrades.vs_pro"));
		pro.getStyleClass().add("vsTitlePro");
		pro.setAlignment(Pos.CENTER);
		JavaFXUtils.setNodeExactWidth(pro, WIDTH_VS_COLUMN);

		title.getChildren().addAll(free, pro);
		HBox.setMargin(pro, new Insets(0, 20, 0, 0));
		return title;
	}

	/**
	 * Each of these builders passes a message key prefix to getFeatureRow, which appends "_title"
	 * and "_body"; only the free and Pro values differ between them.
	 */
	public static Node getWarningBodyProUpgradeBackgroundInfo(boolean showFreeVsPro) {
		return getFeatureRow("Upgrades.feature_background", Messages.getString("Upgrades.value_no"),
				Messages.getString("Upgrades.value_yes"), showFreeVsPro);
	}

	public static Node getWarningBodyProUpgradeGridSizeInfo(boolean showFreeVsPro) {
		return getFeatureRow("Upgrades.feature_grid_size", Messages.getString("Upgrades.value_grid_free"),
				Messages.getString("Upgrades.value_grid_pro"), showFreeVsPro);
	}

	public static Node getWarningBodyProUpgradeMultiplePageInfo(boolean showFreeVsPro) {
		return getFeatureRow("Upgrades.feature_multiple_pages", Messages.getString("Upgrades.value_pages_free"),
				Messages.getString("Upgrades.value_unlimited"), showFreeVsPro);
	}

	public static Node getWarningBodyProUpgradeRemoteObsInfo(boolean showFreeVsPro) {
		return getFeatureRow("Upgrades.feature_remote_obs", Messages.getString("Upgrades.value_no"),
				Messages.getString("Upgrades.value_yes"), showFreeVsPro);
	}

	public static Node getWarningBodyProUpgradePluginInfo(boolean showFreeVsPro) {
		return getFeatureRow("Upgrades.feature_plugins", Messages.getString("Upgrades.value_no"),
				Messages.getString("Upgrades.value_yes"), showFreeVsPro);
	}

	public static Node getWarningBodyProUpgradeAnimatedGifsInfo(boolean showFreeVsPro) {
		return getFeatureRow("Upgrades.feature_animated_gifs", Messages.getString("Upgrades.value_no"),
				Messages.getString("Upgrades.value_yes"), showFreeVsPro);
	}

	public static Node getWarningBodyProUpgradeCustomStatesInfo(boolean showFreeVsPro) {
		return getFeatureRow("Upgrades.feature_custom_states", Messages.getString("Upgrades.value_no"),
				Messages.getString("Upgrades.value_yes"), showFreeVsPro);
	}

	/**
	 * @return the other things Pro adds, as a list under the feature rows
	 */
	public static Node getProLeftOverList() {
		VBox box = new VBox(5);
		box.getStyleClass().add("proLeftOverList");

		Label title = new Label(Messages.getString("Upgrades.left_over_title"));
		title.getStyleClass().add("featureTitle");
		box.getChildren().add(title);

		// Each key becomes one line starting with "- ", in the order listed here.
		String[] keys = { "Upgrades.left_over_global_events", "Upgrades.left_over_testing_buttons",
				"Upgrades.left_over_state_actions", "Upgrades.left_over_future" };
		for (String key : keys) {
			Label item = new Label("- " + Messages.getString(key));
			item.getStyleClass().add("featureText");
			item.setWrapText(true);
			// 390 px, the width of the text column plus both value columns, so the list ends where
			// the feature rows end.
			JavaFXUtils.setNodeExactWidth(item, WIDTH_FEATURE_TEXT + 2 * WIDTH_VS_COLUMN);
			box.getChildren().add(item);
		}
		VBox.setMargin(box, new Insets(10, 10, 20, 20));
		return box;
	}

	/**
	 * Builds one row: a title above a wrapped 250 px description on the left and, when asked, the
	 * free and Pro values in two 70 px columns on the right.
	 */
	private static Node getFeatureRow(String keyPrefix, String freeValue, String proValue, boolean showFreeVsPro) {
		HBox row = new HBox();
		row.getStyleClass().add("featureRow");
		row.setAlignment(Pos.CENTER_LEFT);

		VBox text = new VBox(2);
		Label title = new Label(Messages.getString(keyPrefix + "_title"));
		title.getStyleClass().add("featureTitle");
		Label body = new Label(Messages.getString(keyPrefix + "_body"));
		body.getStyleClass().add("featureText");
		body.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(body, WIDTH_FEATURE_TEXT);
		text.getChildren().addAll(title, body);
		row.getChildren().add(text);
		// The text box takes any spare width, which pushes the value columns to the right edge,
		// under the heading.
		HBox.setHgrow(text, Priority.ALWAYS);

		// Without the comparison, the row holds only the text, with no value columns.
		if (showFreeVsPro) {
			Label free = new Label(freeValue);
			free.getStyleClass().add("featureValueFree");
			free.setAlignment(Pos.CENTER);
			JavaFXUtils.setNodeExactWidth(free, WIDTH_VS_COLUMN);

			Label pro = new Label(proValue);
			pro.getStyleClass().add("featureValuePro");
			pro.setAlignment(Pos.CENTER);
			JavaFXUtils.setNodeExactWidth(pro, WIDTH_VS_COLUMN);

			row.getChildren().addAll(free, pro);
			HBox.setMargin(pro, new Insets(0, 20, 0, 0));
		}
		// The same 20 px left indent as the closing list, so the popup's content lines up down its
		// left edge.
		VBox.setMargin(row, new Insets(10, 0, 10, 20));
		return row;
	}
}
