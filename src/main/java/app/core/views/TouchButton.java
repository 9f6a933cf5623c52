/*
 * A grid button view made of four stacked children: a background, an icon, the title text and a
 * border-only selector. setVisualsFrom turns a TouchObject into styles. A graphics upgrade id
 * above 100 chooses an upgrade renderer for the background; otherwise a CSS gradient is used. It
 * also sets selection and hover borders, loads the icon later on the FX thread, sizes the title's
 * font and height from the button size, and places the title through getTextLocation. destroy and
 * toDefault later clear the image, and then either the mouse handlers or the text and the
 * timelines for this grid cell.
 */
package app.core.views;

import app.core.fonts.FontApi;
import app.core.fonts.TPFont;
import app.core.objects.TouchObject;
import app.core.timeline.TimeLineManager;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.upgrades.model.RetroSciFiGraphicsUpgradeModel;
import app.upgrades.model.RgbGraphicsUpgradeModel;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.io.File;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

public class TouchButton extends BaseControlView {

    /**
     * Receives the gradient, transparent or upgrade styling, and may be shrunk inside the button
     * by an upgrade's margin setting.
     */
    private StackPane background;

    private Text buttonText;
    /**
     * Sized to the full button and added last, so it is drawn on top. It carries only border
     * styles, and its preferred size doubles as the reported button size.
     */
    private Label selector;
    private ImageView icon;
    /**
     * The last background CSS built. The animated upgrade path does not overwrite it.
     */
    private String bgCss = "";

    private int gridIndex;

    /**
     * Copied from the TouchObject on each setVisualsFrom call.
     */
    boolean isSelected = false;

    /**
     * The order of adding sets the stacking: later children are drawn over earlier ones, so the
     * selector's border covers icon and text.
     */
    public TouchButton() {
        background = new StackPane();

        buttonText = new Text();
        selector = new Label();
        icon = new ImageView();

        getChildren().add(background);
        getChildren().add(icon);
        getChildren().add(buttonText);
        getChildren().add(selector);
    }

    @Override
    public double getButtonWidth() {
        // The full button width last given to setVisualsFrom, read back from the selector.
        return selector.getPrefWidth();
    }

    @Override
    public double getButtonHeight() {
        return selector.getPrefHeight();
    }

    @Override
    public void setVisualsFrom(TouchObject touchObject, int buttonSizeWidth, int buttonSizeHeight,
                               int x, int y, boolean isDynamic, double factor, int buttonSizeSingleColumnWidth,
                               float pageButtonMargin) {
        // A null object leaves every child as it was.
        if ( touchObject != null ) {
            // graphics style upgrade
            BaseUpgradeModel currentUpgrade = null;
            // Ids above 100 name a graphics upgrade; the model is loaded with the object's stored
            // data before any of its options are read.
            if ( touchObject.getGraphicsUpgradeId() > 100 ) {
                currentUpgrade = UpgradeApi.getUpgradeModel(touchObject.getGraphicsUpgradeId());
                // load data
                currentUpgrade.loadData(touchObject.getGraphicsUpgradeData());
            }

            isUndefined = touchObject.isUndefined();

            int rawSizeWidth = buttonSizeWidth;
            int rawSizeHeight = buttonSizeHeight;

            // The smaller side, e.g. 120 by 80 gives 80. It drives the corner radius, the icon
            // size and the edge upgrade's last argument.
            int smallestSizeForImage = (rawSizeWidth > rawSizeHeight ) ? rawSizeHeight : rawSizeWidth;

            // set radius (if enabled)
            int radius = (int) (smallestSizeForImage * 0.08f);
            // Radius is 8% of the smaller side, truncated and floored at 1: 80 gives 6 (from 6.4),
            // and 10 gives 0, raised to 1.
            if ( radius < 1 ) radius = 1;

            // Offsets are percentages of the button size: height 80 with a text offset of 10 gives
            // 8.0 px, applied later as both top and bottom margin.
            double textVerticalOffset = rawSizeHeight * 0.01f * touchObject.getTextOffset();
            double textHorizontalOffset = rawSizeWidth * 0.01f * touchObject.getTextHorizontalOffset();

            // Colours become RGBA hex strings so they can be placed straight into CSS gradients.
            String bgStartColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundColor());
            String bgEndColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundEndColor());

            JavaFXUtils.setControlSize(background, rawSizeWidth, rawSizeHeight);
            JavaFXUtils.setControlSize(selector, rawSizeWidth, rawSizeHeight);

            // apply selection styles
            isSelected = touchObject.isSelected();
            String selectorStyleBase = "";
            String borderColor = "transparent";
            // A selected button gets a 3px border, white unless the background is close to white,
            // in which case it is gray so it stays visible.
            if ( isSelected ) {
                borderColor = "white";
                if ( ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())) borderColor = "#A6ACAF";
                selectorStyleBase = "-fx-border-color: " + borderColor + ";" +
                        "-fx-border-width: 3px;";
            }

            // The hover border follows the same colour rule but applies whether or not the button
            // is selected.
            String selectionColor = "#FFFFFF";
            if ( ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())) selectionColor = "#A6ACAF";
            String selectorStyle = "-fx-border-color: " + selectionColor + ";" +
                    "-fx-border-width: 3px;";

            // apply style, based on upgrade, if applicable
            if ( currentUpgrade != null ) {
                // If the id matches none of 101, 201 and 501, or the option is null, the
                // background's style is left as it was.
                if ( currentUpgrade.getId() == 101 && currentUpgrade.getCurrentOption() != null ) {
                    bgCss = EdgeGraphicsUpgradeModel.getBackgroundCssForOption(currentUpgrade.getCurrentOption(),
                            rawSizeWidth, rawSizeHeight, bgStartColor, bgEndColor,
                            touchObject.getBackgroundDirection(),
                            touchObject.isBackgroundTransparent(), smallestSizeForImage * 0.5);

                    background.setStyle(bgCss);

                    // if we have "Margin" option here, adjust size
                    int margin = currentUpgrade.getCurrentOption().getSettingsValue("kM", 0);
                    // mapped value based on button size
                    margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
                    // The "kM" setting is a percentage of the smaller side; for 120 by 80 with kM
                    // 5 the margin is 4 px, shrinking the background to 112 by 72 while the
                    // selector keeps full size.
                    if ( margin > 0 )
                        JavaFXUtils.setControlSize(background, rawSizeWidth - (margin*2), rawSizeHeight - (margin*2));
                }  else if ( currentUpgrade.getId() == 201 && currentUpgrade.getCurrentOption() != null ) {

                    // This upgrade animates the background instead of setting a style, so bgCss
                    // keeps whatever it held before.
                    RgbGraphicsUpgradeModel.createAndStartRgbAnimation(currentUpgrade.getCurrentOption(),
                            background, rawSizeWidth, rawSizeHeight, this,
                            touchObject.isBackgroundTransparent(),
                            bgStartColor, bgEndColor, touchObject.getBackgroundDirection());

                    // if we have "Margin" option here, adjust size
                    int margin = currentUpgrade.getCurrentOption().getSettingsValue("kM", 0);
                    // mapped value based on button size
                    margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
                    if ( margin > 0 )
                        JavaFXUtils.setControlSize(background, rawSizeWidth - (margin*2), rawSizeHeight - (margin*2));
                } else if ( currentUpgrade.getId() == 501 && currentUpgrade.getCurrentOption() != null ) {
                    // This renderer also takes the span in columns and rows and the page margin,
                    // and applies no margin shrink.
                    bgCss = RetroSciFiGraphicsUpgradeModel.getBackgroundCssForOption(
                            currentUpgrade.getCurrentOption(),
                            rawSizeWidth, rawSizeHeight,
                            touchObject.getSpanColumns(), touchObject.getSpanRows(), pageButtonMargin,
                            background);

                    background.setStyle(bgCss);
                }
            } else {
                // Horizontal and diagonal directions pick their gradient end points; any other
                // direction value falls back to vertical. The radius is only added for rounded
                // corners.
                if ( touchObject.hasRoundedCorners() ) {
                    // from top-left
                    if ( touchObject.getBackgroundDirection() == TouchObject.BG_GRADIENT_HORIZONTAL ) {
                        // horizontal
                        bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor + ");"
                                + "-fx-background-radius: " + radius + "px;";
                    }  else if ( touchObject.getBackgroundDirection() == TouchObject.BG_GRADIENT_DIAGONAL ) {
                        // diagonal
                        bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor + ");"
                                + "-fx-background-radius: " + radius + "px;";
                    } else {
                        // vertical
                        bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor + ");"
                                + "-fx-background-radius: " + radius + "px;";
                    }
                } else {
                    if ( touchObject.getBackgroundDirection() == TouchObject.BG_GRADIENT_HORIZONTAL ) {
                        // horizontal
                        bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor + ");";
                    } else if ( touchObject.getBackgroundDirection() == TouchObject.BG_GRADIENT_DIAGONAL ) {
                        // diagonal
                        bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor + ");";
                    } else {
                        // vertical
                        bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor + ");";
                    }
                }
                // transparent
                if ( touchObject.isBackgroundTransparent() ) {
                    // Transparency replaces the gradient entirely. Its border uses borderColor,
                    // which stays "transparent" unless the button is selected, so an unselected
                    // transparent button shows no outline.
                    bgCss = "-fx-background-color: transparent;" +
                            "-fx-border-width: 3px;" +
                            "-fx-border-color: " + borderColor + ";";
                }
                background.setStyle(bgCss);
            }
            selector.setStyle(selectorStyleBase);

            // A final copy is needed so the exit handler can restore the selection border.
            final String selectorBase = selectorStyleBase;

            // if dynamic state change handlers needed
            if ( isDynamic ) {
                // Entering shows the hover border, and leaving restores the base style, so a
                // selected button returns to its selection border. When isDynamic is false,
                // handlers set on an earlier call are not removed.
                setOnMouseEntered(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        selector.setStyle(selectorStyle);
                    }
                });
                setOnMouseExited(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        selector.setStyle(selectorBase);
                    }
                });
            }

            // load in-view resource image, if path specified

            if ( !Tools.isNullOrEmpty(touchObject.getImagePath()) ) {

                // The image is requested at 128 by 128, keeping its ratio and smoothing, with
                // background loading on, so it arrives asynchronously. It is shown at a fit size
                // taken from the button.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(touchObject.getImagePath());
                        Image image = new Image(file.toURI().toString(),
                                128.0, 128.0,
                                true, true, true);
                        icon.setImage(image);

                        // A stretched icon fills the smaller side; otherwise it takes 67% of it,
                        // e.g. 80 gives 53.6.
                        if (touchObject.isIconStretched()) {
                            icon.setFitWidth(smallestSizeForImage);
                            icon.setFitHeight(smallestSizeForImage);
                        } else {
                            icon.setFitWidth(smallestSizeForImage * 0.67);
                            icon.setFitHeight(smallestSizeForImage * 0.67);
                        }

                        file = null;
                        image = null;
                    }
                });
            }

            String title = touchObject.getTitle();
            String textCss = "";
            // A null or blank title skips the font work, leaving textCss empty apart from any
            // upgrade colour added below.
            if ( title != null && !title.trim().isEmpty() ) {

                buttonText.setFill(ColorUtil.convertAwtColorToJavaFXColor(touchObject.getTextColor()));
                buttonText.setWrappingWidth(rawSizeWidth);

                // The font is 12% of the width per spanned column: 240 wide over 2 columns gives
                // 14.4. Size -1 then multiplies by the span, giving 28.8; an explicit size of 18
                // scales by 18/12, giving 21.6.
                double fontSize = (rawSizeWidth / touchObject.getSpanColumns() * 0.12);

                if ( touchObject.getTextSize() == -1 ) {
                    if ( touchObject.getSpanColumns() > 1) fontSize *= touchObject.getSpanColumns();
                } else {
                    fontSize *= (touchObject.getTextSize() / 12.0f);
                }

                textCss += "-fx-font-size:" + fontSize + ";";

                double height = 0;

                // "default" uses a Roboto stack, measured 8px narrower than the button. A family
                // FontApi knows uses its full name, is measured with the horizontal offset removed
                // and tightens its line spacing. An unknown family uses its translated CSS name,
                // is measured 16px narrower and is not rounded up.
                if ( !touchObject.getFontFamily().equalsIgnoreCase("default")) {
                    TPFont pf = FontApi.getFontByFamilyName(touchObject.getFontFamily());
                    if ( pf != null ) {
                        textCss += "-fx-font-family: '" + pf.getFullName() + "';";
                        height = Math.ceil(Tools.getTextHeight(title, rawSizeWidth - (textHorizontalOffset),
                                pf.getFullName(), fontSize));

                        double lineSpacing = pf.getLineExtraSpacing(fontSize);
                        buttonText.setLineSpacing(-lineSpacing);
                    } else {
                        textCss += "-fx-font-family: '" + FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()) + "';";
                        height = Tools.getTextHeight(title, rawSizeWidth - 16,
                                FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()), fontSize);
                    }
                } else {
                    textCss += "-fx-font-family: 'Roboto Regular', 'Roboto', Arial, sans-serif;";

                    height = Math.ceil(Tools.getTextHeight(title, rawSizeWidth - 8,
                            "Roboto", fontSize));
                }

                // adjust to offset
                height = height + (2.0 * textVerticalOffset);

                JavaFXUtils.setNodeExactWidth(buttonText, rawSizeWidth);
                // The needed height pads by 4 and then by 4%: 40 gives 45 (from 45.76); in a
                // button 80 high the difference is -35, so 45 is used. A result taller than the
                // button is capped at the button height.
                int diff = ((int)((height + 4) * 1.04) - rawSizeHeight);

                if ( diff > 0 ) {
                    float halfDiff = diff * 0.5f;
                    // text taller than the button: cap its height at the button height
                    JavaFXUtils.setNodeExactHeight(buttonText, Math.min(
                            (int)((height + 4) * 1.04), rawSizeHeight));
                } else {
                    JavaFXUtils.setNodeExactHeight(buttonText,
                            (int)((height + 4) * 1.04));
                }
            }

            // The text is set even when the title is blank, so a blank title replaces any earlier
            // text.
            buttonText.setBoundsType(TextBoundsType.VISUAL);
            buttonText.setText(title);
            buttonText.setWrappingWidth(rawSizeWidth);

            positionTextInButton(touchObject, textVerticalOffset, textHorizontalOffset, rawSizeWidth);

            // Edge option 4 paints a "kC" background colour, white by default, behind the text
            // unless the text position is 2. It has to be appended before the style is applied
            // below.
            if ( currentUpgrade != null && currentUpgrade.getId() == 101 &&
                    currentUpgrade.getCurrentOption() != null &&
                    currentUpgrade.getCurrentOption().getId() == 4 &&
                    touchObject.getTextPosition() != 2 ) {
                String color = currentUpgrade.getCurrentOption().getSettingsValue("kC", "#ffffffff");
                textCss += "-fx-background-color: " + color + ";";
            }

            buttonText.setStyle(textCss);

            // adjust image margins, if specified (3 = bottom, 1 = top)
            if ( touchObject.getTextPosition() == TouchObject.TEXT_POSITION_BOTTOM ) {
                if (!touchObject.isIconStretched()) {
                    StackPane.setMargin(this.icon, new Insets(0, 0,
                            rawSizeHeight * 0.17, 0));
                }
            } else if ( touchObject.getTextPosition() == TouchObject.TEXT_POSITION_TOP ) {
                if (!touchObject.isIconStretched()) {
                    StackPane.setMargin(this.icon, new Insets(
                            rawSizeHeight * 0.17, 0, 0, 0));
                }
            } else {
                StackPane.setMargin(this.icon, new Insets(0, 0, 0, 0));
            }
        }
    }

    /**
     * Each offset is applied on both opposite sides, so the vertical offset becomes equal top and
     * bottom margins and the horizontal one equal left and right margins. With alignment to an
     * edge, this moves the text in from that edge.
     */
    private void positionTextInButton(TouchObject touchObject, double textOffset, double textHorizontalOffset, int width) {
        buttonText.setTextAlignment(TextAlignment.CENTER);

        Pos align = getTextLocation(touchObject.getTextAlignment(), touchObject.getTextPosition());
        StackPane.setAlignment(buttonText, align);

        StackPane.setMargin(buttonText,
                new Insets(textOffset, textHorizontalOffset, textOffset, textHorizontalOffset));
    }

    // hor: 4 = left, 6 = right; vert: 1 = top, 3 = bottom
    private Pos getTextLocation(int hor, int vert) {
        // Any code other than the listed ones means centre, e.g. (4, 2) gives CENTER_LEFT and (0,
        // 0) gives CENTER.
        if ( hor == 4) {
            if ( vert == 1) return Pos.TOP_LEFT;
            else if ( vert == 3) return Pos.BOTTOM_LEFT;
            else return Pos.CENTER_LEFT;
        } else if ( hor == 6) {
            if ( vert == 1) return Pos.TOP_RIGHT;
            else if ( vert == 3) return Pos.BOTTOM_RIGHT;
            else return Pos.CENTER_RIGHT;
        } else {
            if ( vert == 1) return Pos.TOP_CENTER;
            else if ( vert == 3) return Pos.BOTTOM_CENTER;
            else return Pos.CENTER;
        }
    }

    public int getIndex() {
        // 0 until setGridIndex is called.
        return gridIndex;
    }

    public void setGridIndex(int index) {
        gridIndex = index;
    }

    @Override
    public void destroy() {
        // Removing the mouse handlers also drops the hover handlers that setVisualsFrom installs.
        super.destroy();
        icon.setImage(null);
        setOnMouseDragged(null);
        setOnMousePressed(null);
        setOnMouseReleased(null);
        setOnMouseEntered(null);
        setOnMouseExited(null);
    }

    @Override
    public boolean isUndefined() {
        return isUndefined;
    }

    public void clearImage() {
        icon.setImage(null);
    }

    public String getText() {
        return buttonText.getText();
    }

    @Override
    public void toDefault() {

        // Only the icon and the text are reset; the background and selector styles keep their
        // current values.
        clearImage();
        buttonText.setText("");

        // Timelines are stopped by the inherited grid coordinates, not by gridIndex.
        TimeLineManager.getInstance().stopAllButtonTimelines(gridX, gridY);
    }
}
