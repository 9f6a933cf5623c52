/*
 * A one-line text field joined to a button, with the row held at 26 pixels high and the rounded
 * two-colour look applied by setColor. The button's handler can be given at construction or later,
 * and setText resizes the field to its text through the shared tools helper.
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

public class TextFieldWithButton extends HBox {
    private TextField text = new TextField();
    private Button btnAction = new Button("...");

    private String color = "#aa4466";
    private String color2 = "#aa6688";

    public TextFieldWithButton(String buttonText) {
        // With a null handler the button does nothing until setButtonHandler is called.
        this(null, buttonText);
    }

    public TextFieldWithButton(EventHandler<ActionEvent> btnHandler, String buttonText) {
        // vertical
        setPrefHeight(26);
        setMaxHeight(26);
        setMinHeight(26);

        btnAction.setOnAction(btnHandler);
        btnAction.setText(buttonText);

        // Consuming the request suppresses the field's built-in context menu.
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });

        getChildren().addAll(text, btnAction);
    }

    public void setButtonHandler(EventHandler<ActionEvent> btnHandler) {
        btnAction.setOnAction(btnHandler);
    }

    public TextField getTextFieldPart() {
        return text;
    }

    public void fit() {
        Tools.autoResizeTextField(text);
    }

    public void setText(String s) {
        text.setText(s);
        fit();
    }

    public void setColor(String col, String col2) {
        color = col;
        color2 = col2;
        update();
    }

    /**
     * The colours show only after setColor has run; this sets the field to 27 pixels high and the
     * button to 26.
     */
    private void update() {
        text.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 10 0 0 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");

        // color2 draws only the left border of the button, a 1 pixel divider between field and
        // button; the other sides are hidden.
        btnAction.setStyle("-fx-background-color: " + color + ";" +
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

        JavaFXUtils.setNodeExactHeight(text, 27);
        JavaFXUtils.setNodeExactHeight(btnAction, 26);
    }
}
