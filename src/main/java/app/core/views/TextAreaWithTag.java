/*
 * A rounded text area joined to a "+" button, where the button opens the dynamic-text menu and
 * appends the chosen tag to the text. fit then resizes the area to its content: the width follows
 * the widest line as measured with the area's font, and the height follows the line count. Colours
 * and the monospace font reach the controls only through update, which runs from setColor and
 * setFixedSizedFont and not from the constructor.
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.utils.JavaFXUtils;

import java.awt.MouseInfo;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextArea;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class TextAreaWithTag extends HBox {
    private static final int LINE_HEIGHT = 16;
    private static final int PADDING_HEIGHT = 10;
    private static final int MIN_WIDTH = 120;

    private TextArea text = new TextArea();
    private Button btn = new Button("+");

    private String color = "#aa4466";
    private String color2 = "#aa6688";
    private boolean fixedSizedFont = false;

    public TextAreaWithTag() {
        setAlignment(Pos.TOP_LEFT);
        text.setWrapText(false);

        btn.setOnAction(event -> {
            ContextMenu popup = DynamicTextCollection.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {

                @Override
                public void onClickedOption(String value) {
                    // The tag is appended at the end of the text, not at the caret.
                    String currentValue = text.getText();
                    text.setText(currentValue + value);
                    fit();
                }

            });

            // The menu opens at the pointer's current screen position, read through AWT, rather
            // than anchored to the button.
            popup.show(btn.getScene().getWindow(),
                    MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
        });

        // Consuming the request hides the text area's built-in context menu.
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });

        getChildren().addAll(text, btn);
    }

    public TextArea getTextAreaPart() {
        return text;
    }

    /**
     * Height the text area needs for the given text: one line height per line.
     */
    public static int getApproximationOfHeight(String value) {
        // The -1 limit keeps trailing empty lines, so "a\n" counts as 2 lines: 2 * 16 + 10 = 42.
        // Null or "" count as one line, which gives 26.
        int lines = value == null ? 1 : Math.max(1, value.split("\r\n|\r|\n", -1).length);
        return lines * LINE_HEIGHT + PADDING_HEIGHT;
    }

    public int getCalculatedHeight() {
        return getApproximationOfHeight(text.getText());
    }

    /**
     * Sizes the text area to its lines: the longest line's width, one line height per line.
     */
    public void fit() {
        double width = 0;
        String value = text.getText() == null ? "" : text.getText();
        // Without a limit, trailing empty lines are dropped here, so they add height but no width.
        for (String line : value.split("\r\n|\r|\n")) {
            Text measure = new Text(line);
            measure.setFont(text.getFont());
            width = Math.max(width, measure.getLayoutBounds().getWidth());
        }
        int height = getCalculatedHeight();
        // 40 pixels are added to the widest line, and the width never goes below 120, so an empty
        // text gives 120.
        JavaFXUtils.setNodeExactWidth(text, Math.max(MIN_WIDTH, (int) width + 40));
        JavaFXUtils.setNodeExactHeight(text, height);
        JavaFXUtils.setNodeExactHeight(this, height);
    }

    public void setText(String s) {
        text.setText(s);
        fit();
    }

    public void setFixedSizedFont() {
        fixedSizedFont = true;
        update();
    }

    public void setColor(String col, String col2) {
        color = col;
        color2 = col2;
        update();
    }

    private void update() {
        text.setStyle("-fx-background-color: " + color + ";" +
                "-fx-control-inner-background: " + color + ";" +
                "-fx-background-radius: 10 0 0 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                (fixedSizedFont ? "-fx-font-family: 'Consolas', 'Courier New', monospace;" : ""));

        btn.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 26px;" +
                "\t-fx-min-height: 26px;" +
                "\t-fx-max-height: 26px;" +
                "\t-fx-pref-width: 26px;" +
                "-fx-font-size: 16;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white " + color2 + ";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        JavaFXUtils.setNodeExactHeight(btn, 26);
    }
}
