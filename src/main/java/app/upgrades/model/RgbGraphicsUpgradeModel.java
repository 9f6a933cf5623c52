/*
 * Defines the RGB options (two at button scope, one at page scope) and runs their animations. Each
 * start method first stops any animation already on the node, then builds a function from hue to
 * style and hands it to startAnimation. That function drives a Timeline which, every 50 ms,
 * derives a hue from the time elapsed and sets the style for it. The running Timeline is kept in
 * the node's properties under a single key, which is how stopAnimation finds it. The frame handler
 * compares the node's style with the one it last set, and that comparison is what ends an
 * animation once other code restyles the node.
 */
package app.upgrades.model;

import app.core.timeline.TimeLineManager;
import app.core.views.TouchButton;
import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.GraphicsUpgradeOption;
import app.upgrades.GraphicsUpgradeOptionSetting;
import app.upgrades.UpgradeWarningInfo;

import java.util.function.DoubleFunction;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RGB graphics upgrade: borders and backgrounds that run through the colours of the rainbow.
 * Each animation changes the style of its node; it ends when something else sets another style on the node, when the
 * node leaves the screen, or through TimeLineManager (buttons, by grid location).
 */
public class RgbGraphicsUpgradeModel extends BaseUpgradeModel {

	/**
	 * Property key under which a node holds its running Timeline, which allows one animation per
	 * node.
	 */
	private static final String KEY_ANIMATION = "rgbGraphicsUpgradeAnimation";
	/**
	 * Length of one frame: 20 style updates per second.
	 */
	private static final double FRAME_MILLIS = 50;
	/**
	 * Speed 1 turns the hue 36 degrees per second, a full cycle in 10 s; speed 10 turns it 360
	 * degrees per second, one cycle per second.
	 */
	private static final double DEGREES_PER_SECOND_PER_SPEED = 36;
	/**
	 * Ten seconds: a node that has never been in a scene by then stops animating.
	 */
	private static final long MAX_NANOS_UNTIL_SHOWN = 10_000_000_000L;

	public RgbGraphicsUpgradeModel() {
		options.clear();

		GraphicsUpgradeOption option;

		// border in rainbow colours
		option = new GraphicsUpgradeOption(1, "RGB Border", 1);
		// kT and kR are read below as a percent of the button's shorter side; kS multiplies the
		// hue speed.
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed", 1, 10));
		options.add(option);

		// background in rainbow colours
		option = new GraphicsUpgradeOption(2, "RGB Background", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Roundness", 0, 40));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed", 1, 10));
		options.add(option);

		// page border in rainbow colours
		option = new GraphicsUpgradeOption(3, "RGB Page Border", 2);
		// kBS is read as a percent of the page field's shorter side; 0 draws no border.
		option.addSetting(new GraphicsUpgradeOptionSetting("kBS", "int", "Border size", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed", 1, 10));
		options.add(option);
	}

	@Override
	public String getTitle() {
		return "RGB Graphics Upgrade";
	}

	@Override
	public int getId() {
		return 201;
	}

	@Override
	public BaseUpgradeModel newInstance() {
		return new RgbGraphicsUpgradeModel();
	}

	@Override
	public UpgradeWarningInfo getUpgradeWarningInfo() {
		return new UpgradeWarningInfo(201, -1,
				Messages.getString("RgbGraphicsUpgrade.buy_on_mobile_warning_title"),
				Messages.getString("RgbGraphicsUpgrade.buy_on_mobile_warning_text"),
				"/resources/promo_page_rgb_gu.png",
				"https://www.vendor.example/faq.php?faqId=what-are-upgrades");
	}

	/**
	 * Draws the button option on the button's background and keeps its colours running.
	 */
	public static void createAndStartRgbAnimation(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth,
			int rawSizeHeight, TouchButton button, boolean isTransparent, String bgColor1, String bgColor2,
			int bgDirection) {
		// Stopping first makes a redraw replace the old timeline instead of running a second one
		// on the same node.
		stopAnimation(background);
		if (option == null) {
			return;
		}

		int lowestRibOfRectangle = Math.min(rawSizeWidth, rawSizeHeight);
		// Example: a 200 x 100 button with kR 20 gives 100 * 0.2 = 20 px of radius.
		int radius = (int) (lowestRibOfRectangle * 0.01f * option.getSettingsValue("kR", 0));
		int speed = option.getSettingsValue("kS", 5);
		String gradientDirection = getGradientDirection(bgDirection);

		DoubleFunction<String> styleForHue;
		switch (option.getId()) {
		case 1: // rgb border
			// Never below 1 px: on a 40 px button kT 1 gives 0.4, which truncates to 0 and is
			// raised to 1.
			int lineSize = Math.max(1, (int) (lowestRibOfRectangle * 0.01f * option.getSettingsValue("kT", 1)));
			// A transparent button keeps only the border; otherwise the button's own two-colour
			// gradient stays under it.
			String baseCss = isTransparent ? "-fx-background-color: transparent;"
					: "-fx-background-color: linear-gradient(" + gradientDirection + ", " + bgColor1 + ", " + bgColor2 + ");";
			baseCss += "-fx-background-radius: " + radius + ";"
					+ "-fx-border-radius: " + radius + ";"
					+ "-fx-border-width: " + lineSize + ";";
			final String borderBase = baseCss;
			styleForHue = hue -> borderBase + "-fx-border-color: " + hueToHex(hue) + ";";
			break;

		case 2: // rgb background
			// Two hues 60 degrees apart; at hue 330 the second is 390, which hueToHex wraps to 30.
			styleForHue = hue -> "-fx-background-color: linear-gradient(" + gradientDirection + ", " + hueToHex(hue)
					+ ", " + hueToHex(hue + 60) + ");"
					+ "-fx-background-radius: " + radius + ";";
			break;

		// Any other option id (the page border is 3) draws nothing here and starts no timeline.
		default:
			return;
		}

		// Set before starting, because startAnimation records the current style as the last one it
		// set; if the style were set afterwards, the first frame would see a different style and
		// stop.
		background.setStyle(styleForHue.apply(0));
		Timeline timeline = startAnimation(background, button, speed, styleForHue);
		// The timeline is also registered by the button's grid position, which lets
		// TimeLineManager stop it.
		TimeLineManager.getInstance().addButtonTimeline(button.getGridX(), button.getGridY(), timeline);
	}

	/**
	 * Draws the page option (page data as the device gets it) and keeps its colours running.
	 * @param background the node to animate, or null to animate the page pane
	 * @param pageCss the page's own style, which the animated style follows
	 * @return the style of the option, to add after the page's own style ("" when the option draws nothing)
	 */
	public static String createAndStartRgbAnimation(JSONObject data, StackPane background, double fieldWidth,
			double fieldHeight, Pane page, String pageCss) {
		// With no background given, the page pane itself is restyled and animated.
		Region target = background != null ? background : page;
		stopAnimation(target);
		// Only option 3, the page border, animates; any earlier animation on the target has
		// already been stopped.
		if (data == null || data.optInt("optionId") != 3) {
			return "";
		}

		int size = 0;
		int speed = 5;
		float onePercent = 0.01f * (float) Math.min(fieldWidth, fieldHeight);
		JSONObject optionData = data.optJSONObject("data");
		JSONArray dataArray = optionData == null ? null : optionData.optJSONArray("array");
		if (dataArray != null) {
			// Settings come as an array of single-key objects; when a key appears more than once,
			// the last one wins.
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject item = dataArray.optJSONObject(i);
				if (item == null) {
					continue;
				}
				if (item.has("kBS")) {
					// Example: an 800 x 600 field gives onePercent 6, so kBS 5 gives a 30 px
					// border.
					size = (int) (item.optInt("kBS", 0) * onePercent);
				}
				if (item.has("kS")) {
					speed = item.optInt("kS", 5);
				}
			}
		}
		// kBS 0, or a field too small to give a whole pixel, draws no border.
		if (size < 1) {
			return "";
		}

		final int borderSize = size;
		final String baseCss = pageCss == null ? "" : pageCss;
		DoubleFunction<String> borderForHue = hue -> "-fx-border-color: " + hueToHex(hue) + ";"
				+ "-fx-border-width: " + borderSize + ";";

		// As for buttons, the style is set before startAnimation so that it records it as the last
		// one set.
		target.setStyle(baseCss + borderForHue.apply(0));
		// The page node is its own owner, so the animation ends when the page leaves its scene.
		startAnimation(target, target, speed, hue -> baseCss + borderForHue.apply(hue));
		// Only the border at hue 0 is returned, without pageCss, so that the caller can append it
		// to the page's own style.
		return borderForHue.apply(0);
	}

	/**
	 * Stops the animation that runs on this node, if any.
	 */
	public static void stopAnimation(Node node) {
		if (node == null) {
			return;
		}
		// Removing the entry and stopping it in one step leaves no stale timeline for a later
		// lookup to find.
		Object running = node.getProperties().remove(KEY_ANIMATION);
		if (running instanceof Animation) {
			((Animation) running).stop();
		}
	}

	private static Timeline startAnimation(Region node, Node owner, int speed, DoubleFunction<String> styleForHue) {
		final long start = System.nanoTime();
		// One-element arrays let the frame handler update state it captured from this method.
		final String[] lastStyle = { node.getStyle() };
		final boolean[] wasShown = { false };
		final Timeline timeline = new Timeline();

		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(FRAME_MILLIS), event -> {
			long elapsed = System.nanoTime() - start;
			if (owner.getScene() != null) {
				wasShown[0] = true;
			}
			// Until the owner has been seen in a scene, only the 10 s limit ends the animation;
			// once seen, leaving the scene ends it.
			boolean isGone = wasShown[0] ? owner.getScene() == null : elapsed > MAX_NANOS_UNTIL_SHOWN;
			if (isGone || !node.getStyle().equals(lastStyle[0])) {
				// left the screen, or drawn otherwise since
				timeline.stop();
				// The key is removed only if it still points at this timeline, so a newer
				// animation stored on the node is kept.
				if (node.getProperties().get(KEY_ANIMATION) == timeline) {
					node.getProperties().remove(KEY_ANIMATION);
				}
				return;
			}
			// Example: speed 5 after 3 s gives 3 * 5 * 36 = 540, which is 180 (cyan).
			double hue = (elapsed / 1_000_000_000.0 * speed * DEGREES_PER_SECOND_PER_SPEED) % 360;
			lastStyle[0] = styleForHue.apply(hue);
			node.setStyle(lastStyle[0]);
		}));
		timeline.setCycleCount(Animation.INDEFINITE);
		// Stored before play(), so that a stopAnimation call right after this method finds the
		// timeline.
		node.getProperties().put(KEY_ANIMATION, timeline);
		timeline.play();
		return timeline;
	}

	private static String hueToHex(double hue) {
		// Double modulo maps any hue, negative included, into 0 to 360: -30 becomes 330;
		// saturation and brightness stay full.
		Color color = Color.hsb(((hue % 360) + 360) % 360, 1.0, 1.0);
		// Lower-case #rrggbb with no alpha: hue 0 gives #ff0000.
		return String.format("#%02x%02x%02x", (int) Math.round(color.getRed() * 255),
				(int) Math.round(color.getGreen() * 255), (int) Math.round(color.getBlue() * 255));
	}

	/**
	 * 2 runs left to right, 3 diagonally to the bottom right, any other value top to bottom.
	 */
	private static String getGradientDirection(int bgDirection) {
		if (bgDirection == 2) {
			return "from 0% 0% to 100% 0%";
		} else if (bgDirection == 3) {
			return "from 0% 0% to 100% 100%";
		}
		return "from 0% 0% to 0% 100%";
	}
}
