package app.upgrades.model;

import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.GraphicsUpgradeOption;
import app.upgrades.GraphicsUpgradeOptionSetting;
import app.upgrades.UpgradeWarningInfo;

import java.util.ArrayList;

import javafx.scene.layout.StackPane;

/**
 * Retro Sci-Fi graphics upgrade: flat buttons in the look of old science fiction control panels, with rounded
 * ("pill") ends and elbows that bend a bar around a corner. Shapes are measured on one grid cell, so that a button
 * spanning more cells keeps the same bar and corner sizes.
 */
public class RetroSciFiGraphicsUpgradeModel extends BaseUpgradeModel {

	public RetroSciFiGraphicsUpgradeModel() {
		options.clear();

		GraphicsUpgradeOption option;

		ArrayList<String> ends = new ArrayList<String>();
		ends.add("Both");
		ends.add("Left");
		ends.add("Right");

		// bar with rounded ends
		option = new GraphicsUpgradeOption(1, "Rounded Bar", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kO", "choice", "Rounded ends:", ends, "Both"));
		options.add(option);

		ArrayList<String> corners = new ArrayList<String>();
		corners.add("Top Left");
		corners.add("Top Right");
		corners.add("Bottom Left");
		corners.add("Bottom Right");

		// elbow: a horizontal and a vertical bar joined by a rounded corner
		option = new GraphicsUpgradeOption(2, "Elbow", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kO", "choice", "Corner:", corners, "Top Left"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Horizontal bar thickness", 10, 90));
		option.addSetting(new GraphicsUpgradeOptionSetting("kW", "int", "Vertical bar width", 10, 90));
		options.add(option);

		// plain block, the filler between bars
		option = new GraphicsUpgradeOption(3, "Block", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		options.add(option);
	}

	@Override
	public String getTitle() {
		return "Retro Sci-Fi Graphics Upgrade";
	}

	@Override
	public int getId() {
		return 501;
	}

	@Override
	public BaseUpgradeModel newInstance() {
		return new RetroSciFiGraphicsUpgradeModel();
	}

	@Override
	public UpgradeWarningInfo getUpgradeWarningInfo() {
		return new UpgradeWarningInfo(501, -1,
				Messages.getString("RetroSciFiGraphicsUpgrade.buy_on_mobile_warning_title"),
				Messages.getString("RetroSciFiGraphicsUpgrade.buy_on_mobile_warning_text"),
				"/resources/promo_page_retro_gu.png",
				"https://www.vendor.example/faq.php?faqId=what-are-upgrades");
	}

	/**
	 * @param spanColumns the columns the button spans
	 * @param spanRows the rows the button spans
	 * @param pageButtonMargin the space between buttons, in pixels
	 * @param background the button's background, from which an RGB animation is stopped
	 * @return the style of the button's background for the option
	 */
	public static String getBackgroundCssForOption(GraphicsUpgradeOption option, int rawSizeWidth, int rawSizeHeight,
			int spanColumns, int spanRows, float pageButtonMargin, StackPane background) {
		// the button no longer runs an RGB look
		RgbGraphicsUpgradeModel.stopAnimation(background);

		if (option == null) {
			return "";
		}

		// size of one grid cell of this button
		int columns = Math.max(1, spanColumns);
		int rows = Math.max(1, spanRows);
		double cellWidth = (rawSizeWidth - (columns - 1) * pageButtonMargin) / columns;
		double cellHeight = (rawSizeHeight - (rows - 1) * pageButtonMargin) / rows;
		double cellSize = Math.max(1, Math.min(cellWidth, cellHeight));

		String color = option.getSettingsValue("kC", "#ffffffff");
		String side = option.getSettingsValue("kO", "");
		String css = "";

		switch (option.getId()) {
		case 1: { // rounded bar
			int radius = (int) (Math.min(rawSizeWidth, rawSizeHeight) * 0.5);
			css += "-fx-background-color: " + color + ";";
			switch (side) {
			case "Left":
				css += "-fx-background-radius: " + radius + " 0 0 " + radius + ";";
				break;
			case "Right":
				css += "-fx-background-radius: 0 " + radius + " " + radius + " 0;";
				break;
			default:
				css += "-fx-background-radius: " + radius + ";";
				break;
			}
			break;
		}
		case 2: { // elbow
			int barHeight = Math.max(1, (int) (cellSize * 0.01f * option.getSettingsValue("kT", 10)));
			int barWidth = Math.max(1, (int) (cellSize * 0.01f * option.getSettingsValue("kW", 10)));
			int radius = (int) (cellSize * 0.5);
			css += "-fx-background-color: transparent;";
			css += "-fx-border-color: " + color + ";";
			css += "-fx-border-style: solid;";
			switch (side) {
			case "Top Right":
				css += "-fx-border-width: " + barHeight + " " + barWidth + " 0 0;";
				css += "-fx-border-radius: 0 " + radius + " 0 0;";
				break;
			case "Bottom Left":
				css += "-fx-border-width: 0 0 " + barHeight + " " + barWidth + ";";
				css += "-fx-border-radius: 0 0 0 " + radius + ";";
				break;
			case "Bottom Right":
				css += "-fx-border-width: 0 " + barWidth + " " + barHeight + " 0;";
				css += "-fx-border-radius: 0 0 " + radius + " 0;";
				break;
			default: // top left
				css += "-fx-border-width: " + barHeight + " 0 0 " + barWidth + ";";
				css += "-fx-border-radius: " + radius + " 0 0 0;";
				break;
			}
			break;
		}
		case 3: // block
			css += "-fx-background-color: " + color + ";";
			break;
		}

		return css;
	}
}
