/*
 * Draws a still preview of a slider control from a TouchObject's settings, in three stacked
 * layers: background, content and a border overlay. Each setVisualsFrom call rebuilds the content.
 * The background comes from the Edge graphics upgrade or from a gradient. Title and value labels
 * go above or below the bar. The bar fills its value area to a fixed half and centres the control
 * on the end of that fill. An optional icon sits before or after the bar. toDefault wipes the
 * drawing and stops the animations registered for this grid cell.
 */
package app.core.tpcontrols.slider;

import app.core.fonts.FontApi;
import app.core.objects.TouchObject;
import app.core.timeline.TimeLineManager;
import app.core.views.BaseControlView;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The drawing of a slider control in the button grid and in the slider editor, as TouchButton is the button's:
 * background, title and value labels, icon, and the slider bar with its value area and control, shown at half.
 * Of the graphics upgrades, the Edge background applies.
 */
public class SliderView extends BaseControlView {

	/**
	 * Fixed, so the value label always reads "50%" and the fill covers half the bar.
	 */
	private static final double PREVIEW_VALUE = 0.5;

	private final StackPane background = new StackPane();
	private final BorderPane content = new BorderPane();
	/**
	 * An empty label used only to draw the selection or hover border over everything, and as the
	 * size source for getButtonWidth and getButtonHeight.
	 */
	private final Label selector = new Label();

	public SliderView() {
		isUndefined = false; // a slider always occupies its cells
		// Order sets stacking: background at the bottom, the selector border on top.
		getChildren().addAll(background, content, selector);
	}

	@Override
	public void setVisualsFrom(TouchObject touchObject, int width, int height, int x, int y, boolean isDynamic,
			double factor, int buttonSizeSingleColumnWidth, float pageButtonMargin) {
		// A null object leaves the previous drawing as it was.
		if (touchObject == null) {
			return;
		}
		// Without clearing, each redraw would add a second set of labels and bar.
		content.getChildren().clear();
		JavaFXUtils.setControlSize(background, width, height);
		JavaFXUtils.setControlSize(content, width, height);
		JavaFXUtils.setControlSize(selector, width, height);

		int smallest = Math.min(width, height);
		// Corner radius is 8% of the smaller side, at least 1; a 200x100 slider gets 8 px.
		int radius = Math.max(1, (int) (smallest * 0.08f));
		// Direction 0 means vertical; every other value draws a horizontal bar.
		boolean isVertical = touchObject.getSliderDirection() == 0;

		background.setStyle(getBackgroundCss(touchObject, width, height, radius));

		// selection and hover border, as on buttons
		String selectionColor = ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor()) ? "#A6ACAF" : "#FFFFFF";
		String hoverStyle = "-fx-border-color: " + selectionColor + "; -fx-border-width: 3px;";
		// A selected slider keeps its border after the mouse leaves, since baseStyle already holds
		// it.
		String baseStyle = touchObject.isSelected() ? hoverStyle : "";
		selector.setStyle(baseStyle);
		if (isDynamic) {
			setOnMouseEntered(event -> selector.setStyle(hoverStyle));
			setOnMouseExited(event -> selector.setStyle(baseStyle));
		}

		// title and value above or below the bar
		VBox top = new VBox();
		VBox bottom = new VBox();
		top.setAlignment(Pos.CENTER);
		bottom.setAlignment(Pos.CENTER);
		String title = touchObject.getTitle() == null ? "" : touchObject.getTitle();
		// Example: width 240 over 2 columns gives 120 * 0.12 = 14.4; a text size of 18 then scales
		// it by 18/12 to 21.6. A text size of -1 leaves it unscaled.
		double fontSize = width / Math.max(1, touchObject.getSpanColumns()) * 0.12;
		if (touchObject.getTextSize() != -1) {
			fontSize *= touchObject.getTextSize() / 12.0f;
		}
		// Position 0 hides the label, 1 puts it on top, any other positive value puts it at the
		// bottom. An empty title is never shown.
		if (touchObject.getSliderTitlePosition() > 0 && !title.isEmpty()) {
			(touchObject.getSliderTitlePosition() == 1 ? top : bottom).getChildren().add(createLabel(title, touchObject, fontSize));
		}
		if (touchObject.getSliderValuePosition() > 0) {
			(touchObject.getSliderValuePosition() == 1 ? top : bottom).getChildren().add(createLabel((int) (PREVIEW_VALUE * 100) + "%", touchObject, fontSize));
		}
		content.setTop(top);
		content.setBottom(bottom);

		// the bar, with the icon at its begin or end
		ImageView icon = createIcon(touchObject, smallest * 0.3);
		// The icon takes 30% of the smaller side, out of the height for a vertical bar and out of
		// the width for a horizontal one.
		double iconSpace = icon == null ? 0 : smallest * 0.3;
		double barAreaWidth = Math.max(1, width - (isVertical ? 0 : iconSpace));
		// Each label reserves 1.4 times the font size. Example: height 200 with two 14.4 px labels
		// leaves 200 - 40.32 = 159.68 for the bar area, never less than 1.
		double barAreaHeight = Math.max(1, height - fontSize * 1.4 * (top.getChildren().size() + bottom.getChildren().size()) - (isVertical ? iconSpace : 0));
		Pane bar = createBar(touchObject, isVertical, barAreaWidth, barAreaHeight);
		// Capping the max at the preferred size stops the row or column from stretching the bar.
		bar.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

		Pane barArea;
		if (isVertical) {
			VBox column = new VBox();
			column.setAlignment(Pos.CENTER);
			barArea = column;
		} else {
			HBox row = new HBox();
			row.setAlignment(Pos.CENTER);
			barArea = row;
		}
		content.setCenter(barArea);
		// Position 1 puts the icon before the bar (above or left) and 2 after it.
		if (icon != null && touchObject.getSliderIconPosition() == 1) {
			barArea.getChildren().add(icon);
		}
		barArea.getChildren().add(bar);
		if (icon != null && touchObject.getSliderIconPosition() == 2) {
			barArea.getChildren().add(icon);
		}
	}

	private String getBackgroundCss(TouchObject touchObject, int width, int height, int radius) {
		String bgStartColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundColor());
		String bgEndColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundEndColor());

		// Only ids above 100 are looked up, and only id 101 with a current option yields Edge CSS;
		// every other case falls through to the plain background.
		if (touchObject.getGraphicsUpgradeId() > 100) {
			BaseUpgradeModel upgrade = UpgradeApi.getUpgradeModel(touchObject.getGraphicsUpgradeId());
			if (upgrade != null) {
				// The upgrade's stored data must be loaded before its current option is read.
				upgrade.loadData(touchObject.getGraphicsUpgradeData());
				if (upgrade.getId() == 101 && upgrade.getCurrentOption() != null) {
					return EdgeGraphicsUpgradeModel.getBackgroundCssForOption(upgrade.getCurrentOption(), width, height,
							bgStartColor, bgEndColor, touchObject.getBackgroundDirection(),
							touchObject.isBackgroundTransparent(), Math.min(width, height) * 0.5);
				}
			}
		}

		// A transparent background ignores both colours and the corner radius.
		if (touchObject.isBackgroundTransparent()) {
			return "-fx-background-color: transparent;";
		}
		String gradient;
		// 2 runs left to right, 3 runs diagonally, and any other value runs top to bottom.
		switch (touchObject.getBackgroundDirection()) {
		case 2:
			gradient = "from 0% 0% to 100% 0%";
			break;
		case 3:
			gradient = "from 0% 0% to 100% 100%";
			break;
		default:
			gradient = "from 0% 0% to 0% 100%";
			break;
		}
		String css = "-fx-background-color: linear-gradient(" + gradient + ", " + bgStartColor + ", " + bgEndColor + ");";
		if (touchObject.hasRoundedCorners()) {
			css += "-fx-background-radius: " + radius + "px;";
		}
		return css;
	}

	/** The container area with the value area filled to the preview value, and the control at its end. */
	private Pane createBar(TouchObject touchObject, boolean isVertical, double areaWidth, double areaHeight) {
		double across = isVertical ? areaWidth : areaHeight;
		double along = isVertical ? areaHeight : areaWidth;
		// Example: 100 px across with a 10% control margin gives 100 * 80 / 100 = 80 px thick,
		// never less than 4.
		double thickness = Math.max(4, across * (100 - 2 * touchObject.getSliderControlMargin()) / 100.0);
		// Example: 160 px along with a 5% top margin and 100 px across gives 144 - 20 = 124 px,
		// never less than 8.
		double length = Math.max(8, along * (100 - 2 * touchObject.getSliderControlTopMargin()) / 100.0 - across * 0.2);
		// A radius of half the thickness gives both ends of the bar round caps.
		String barRadius = touchObject.hasSliderControlRoundedCorners() ? "-fx-background-radius: " + (thickness / 2) + "px;" : "";

		StackPane bar = new StackPane();
		bar.setStyle("-fx-background-color: " + ColorUtil.colorWithAlphaToRgbaHex(touchObject.getSliderContainerAreaColor()) + ";" + barRadius);
		setSize(bar, isVertical ? thickness : length, isVertical ? length : thickness);

		// An inlaid value area is inset by 15% of the thickness, at least 2: 80 px thick gives 12.
		double inset = touchObject.isInlayValueArea() ? Math.max(2, thickness * 0.15) : 0;
		// With length 124 and inset 12 this is (124 - 24) * 0.5 = 50.
		double valueLength = (length - 2 * inset) * PREVIEW_VALUE;
		Region value = new Region();
		value.setStyle("-fx-background-color: " + ColorUtil.colorWithAlphaToRgbaHex(touchObject.getSliderValueAreaColor()) + ";" + barRadius);
		setSize(value, isVertical ? thickness - 2 * inset : valueLength, isVertical ? valueLength : thickness - 2 * inset);
		// A vertical bar fills from the bottom, a horizontal one from the left.
		StackPane.setAlignment(value, isVertical ? Pos.BOTTOM_CENTER : Pos.CENTER_LEFT);
		StackPane.setMargin(value, new Insets(inset));
		bar.getChildren().add(value);

		javafx.scene.Node control = createControl(touchObject, thickness);
		if (control != null) {
			double controlSize = thickness * 1.2;
			// Centres the control on the end of the fill: with inset 12, fill 50 and control size
			// 96, this gives 12 + 50 - 48 = 14. A vertical bar moves up, hence the negative Y
			// shift.
			double position = inset + valueLength - controlSize / 2;
			StackPane.setAlignment(control, isVertical ? Pos.BOTTOM_CENTER : Pos.CENTER_LEFT);
			control.setTranslateX(isVertical ? 0 : position);
			control.setTranslateY(isVertical ? -position : 0);
			if (touchObject.hasSliderControlShadow()) {
				control.setEffect(new DropShadow());
			}
			bar.getChildren().add(control);
		}
		return bar;
	}

	/** The control of the slider: 0 none, 1 circle, 2 rectangle, 3 image. */
	private javafx.scene.Node createControl(TouchObject touchObject, double thickness) {
		// Control size is 1.2 times the bar thickness. Type 1 is a circle of that size; type 2 is
		// a bar 0.4 times as tall.
		double size = thickness * 1.2;
		String color = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getSliderControlColor());
		switch (touchObject.getSliderControlType()) {
		case 1:
		case 2:
			Region control = new Region();
			setSize(control, size, touchObject.getSliderControlType() == 1 ? size : size * 0.4);
			control.setStyle("-fx-background-color: " + color + ";"
					+ (touchObject.getSliderControlType() == 1 ? "-fx-background-radius: " + (size / 2) + "px;" : ""));
			return control;
		case 3:
			String imageName = touchObject.getSliderControlImageName();
			// Without an image name, type 3 shows no control. The image loads in the background at
			// up to 128 px, keeping its ratio.
			if (imageName != null && !imageName.isEmpty()) {
				ImageView image = new ImageView(new Image(new File(touchObject.getSliderControlImagePath()).toURI().toString(), 128, 128, true, true, true));
				image.setFitWidth(size);
				image.setFitHeight(size);
				return image;
			}
			return null;
		default:
			return null;
		}
	}

	private ImageView createIcon(TouchObject touchObject, double size) {
		// Position 0 or a blank image name means no icon, and then no space is reserved for one.
		if (touchObject.getSliderIconPosition() == 0 || touchObject.getImageName() == null || touchObject.getImageName().trim().isEmpty()) {
			return null;
		}
		ImageView icon = new ImageView(new Image(new File(touchObject.getImagePath()).toURI().toString(), 128, 128, true, true, true));
		icon.setFitWidth(size);
		icon.setFitHeight(size);
		return icon;
	}

	private Label createLabel(String text, TouchObject touchObject, double fontSize) {
		Label label = new Label(text);
		label.setTextFill(ColorUtil.convertAwtColorToJavaFXColor(touchObject.getTextColor()));
		String family = "'Roboto Regular', 'Roboto', Arial, sans-serif";
		// The name "default", in any case, selects the Roboto fallback list. Any other name
		// becomes a single CSS family.
		if (!"default".equalsIgnoreCase(touchObject.getFontFamily())) {
			family = "'" + FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()) + "'";
		}
		label.setStyle("-fx-font-size: " + fontSize + ";" + "-fx-font-family: " + family + ";");
		if (touchObject.useTextShadow()) {
			label.setEffect(new DropShadow());
		}
		return label;
	}

	/**
	 * Equal min, preferred and max sizes stop the parent layout from stretching or shrinking the
	 * region.
	 */
	private static void setSize(Region region, double width, double height) {
		region.setMinSize(width, height);
		region.setPrefSize(width, height);
		region.setMaxSize(width, height);
	}

	@Override
	public boolean isUndefined() {
		return isUndefined;
	}

	@Override
	public double getButtonWidth() {
		// Read from the selector overlay, which setVisualsFrom sizes together with the other
		// layers.
		return selector.getPrefWidth();
	}

	@Override
	public double getButtonHeight() {
		return selector.getPrefHeight();
	}

	@Override
	public void toDefault() {
		content.getChildren().clear();
		background.setStyle("");
		// Animations are keyed by the grid cell, so this stops only the ones registered at gridX,
		// gridY.
		TimeLineManager.getInstance().stopAllButtonTimelines(gridX, gridY);
	}
}
