/*
 * Builds a fixed-height dropdown-like control: a read-only text field showing a description,
 * joined to an arrow button whose clicks go to the listener given at construction. setText changes
 * the shown text and then refits the field's width. setColor stores two colors and restyles both
 * parts, the first as the shared background and the second as the thin divider border on the
 * button's left edge. Styling is applied only through setColor, so until it is called both parts
 * keep their default look.
 */
package app.core.views;

import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

public class DropDownMultiLevel extends HBox {

    // Core view
    private TextField text = new TextField();
    private Button btn = new Button("");

    // Colors
    private String color = "#aa4466";
    private String color2 = "#aa6688";



    /**
     *
     * @param onDrowDownClickedListener
     */
    public DropDownMultiLevel(OnDrowDownClickedListener onDrowDownClickedListener) {
        // Setting pref, min and max height together pins the row at 26, so the HBox can neither
        // stretch nor shrink it; update sizes the button to match.
        setPrefHeight(26);
        setMaxHeight(26);
        setMinHeight(26);

        // Button
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The control shows no choices itself; what a click opens is left entirely to the
                // listener.
                onDrowDownClickedListener.onClick();
            }
        });

        // Disable context menu
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());

        // Text
        text.setEditable(false);

        // The order puts the text on the left and the button on the right, matching update's
        // rounded left corners on the text and right corners on the button.
        getChildren().addAll(text, btn);
    }

    /**
     * Get raw text field
     * @return
     */
    public TextField getTextFieldPart() { return text; }

    public String getFormattedText() {
            return "";
    }

    /**
     * Auto-resize text field width to fit content
     */
    public void fit() {
        Tools.autoResizeTextField(text, 80);
    }

    /**
     * Update the description for this dropdown
     * @param text
     */
    public void setText(String text) {
        this.text.setText(text);
        // The refit runs after every change so the field's width follows the new content.
        fit(); // Auto-resize text
    }

    /**
     * Set the color for this drop down
     * @param color
     */
    public void setColor(String color,String color2) {
        this.color = color;
        this.color2 = color2;
        // The style strings embed the colors when built, so they must be rebuilt here for a new
        // color to show.
        update();
    }



    /**
     * Update visual appearance
     */
    private void update() {
        // Text node
        text.setStyle("-fx-background-color: "+color+";" +
                "-fx-background-radius: 10 0 0 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");

        // Button
        btn.setStyle("-fx-background-color: "+color+";" +
                "	-fx-pref-height: 26px;" +
                "	-fx-min-height: 26px;" +
                "	-fx-max-height: 26px;" +
                "	-fx-pref-width: 26px;" +
                "-fx-font-size: 16;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white "+color2+";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-background-image: url('resources/dropdownarrow.png');" +
                "-fx-background-size: 16px 16px;"+
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;");

        JavaFXUtils.setNodeExactHeight(text, 27);
        JavaFXUtils.setNodeExactHeight(btn, 26);
    }

    /**
     * Interface for listening to click event
     */
    public interface OnDrowDownClickedListener {
        void onClick();
    }
}
