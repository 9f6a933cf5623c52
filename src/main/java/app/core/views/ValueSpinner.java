/*
 * A number spinner that keeps an integer count clamped to [min, max] and shows count / scale in
 * its text field. The minus and plus buttons and a committed edit all go through changeCount,
 * which clamps, redraws and notifies the listener only when the count really changed. setValue,
 * setMinValue and setMaxValue clamp and redraw without a callback.
 */
package app.core.views;

import app.utils.JavaFXUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

/**
 * A number picker: [-] value [+].
 * It counts whole steps from min to max; the value shown is the count divided by the scale
 * (a scale of 10 shows 0.1 steps). setValue and getValue use the shown value, the listener gets the count.
 */
public class ValueSpinner extends HBox {

    public interface ValueSpinnerListener {
        void onValueChanged(double value, double oldValue);
    }

    /**
     * Locale.ROOT fixes '.' as the decimal sign, and "0.###" drops trailing zeros: 2.5 shows as
     * "2.5" and 3.0 as "3".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private final TextField field = new TextField();
    private final Button btnMinus = new Button("-");
    private final Button btnPlus = new Button("+");

    private int min = 0;
    private int max = 100;
    private int step = 1;
    private int count = 0;
    /**
     * A scale of zero or less becomes 1, so the divisions in getValue and showCount never divide
     * by zero.
     */
    private final double scale;
    private ValueSpinnerListener listener;

    private String color = "#333333";
    private String color2 = "#607080";

    public ValueSpinner() {
        this(0, 100, 1, 0, 1);
    }

    public ValueSpinner(int min, int max, int step, int defaultValue) {
        this(min, max, step, defaultValue, 1);
    }

    public ValueSpinner(int min, int max, int step, int defaultValue, int scale) {
        this.min = min;
        this.max = max;
        this.step = step;
        this.scale = scale <= 0 ? 1 : scale;
        this.count = clamp(defaultValue);

        setAlignment(Pos.CENTER_LEFT);
        setPrefHeight(26);
        setMaxHeight(26);
        setMinHeight(26);

        field.setAlignment(Pos.CENTER);
        field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());
        field.setOnAction(event -> commitField());
        // Leaving the field commits its text just as Enter does, so a typed value is not lost on a
        // focus change.
        field.focusedProperty().addListener((observable, oldValue, isFocused) -> {
            if (!isFocused) {
                commitField();
            }
        });
        // The buttons read the step field when clicked, so a later setStepValue applies to them.
        btnMinus.setOnAction(event -> changeCount(count - this.step));
        btnPlus.setOnAction(event -> changeCount(count + this.step));

        getChildren().addAll(btnMinus, field, btnPlus);
        setFieldWidth(40);
        update();
        showCount();
    }

    public void setListener(ValueSpinnerListener listener) {
        this.listener = listener;
    }

    public void setMinValue(int min) {
        this.min = min;
        count = clamp(count);
        showCount();
    }

    public void setMaxValue(int max) {
        this.max = max;
        count = clamp(count);
        showCount();
    }

    public void setStepValue(int step) {
        this.step = Math.max(1, step);
    }

    public double getScalingValue() {
        return scale;
    }

    /**
     * Shows a value (count / scale) without telling the listener.
     */
    public void setValue(double value) {
        // With scale 10, setValue(2.34) gives round(23.4) = 23 and shows "2.3".
        count = clamp((int) Math.round(value * scale));
        showCount();
    }

    /**
     * @return the shown value (count / scale)
     */
    public double getValue() {
        return count / scale;
    }

    public void setFieldWidth(int width) {
        JavaFXUtils.setNodeExactWidth(field, width);
    }

    public void setColor(String col, String col2) {
        color = col;
        color2 = col2;
        update();
    }

    private void changeCount(int newCount) {
        int oldCount = count;
        count = clamp(newCount);
        showCount();
        // At max, pressing plus clamps back to the same count, so no callback follows.
        if (count != oldCount && listener != null) {
            listener.onValueChanged(count, oldCount);
        }
    }

    private void commitField() {
        try {
            // A comma is read as a decimal point: with scale 10, "1,25" gives round(12.5) = 13,
            // shown as "1.3". Text that is not a number restores the current count instead.
            double shown = Double.parseDouble(field.getText().trim().replace(',', '.'));
            changeCount((int) Math.round(shown * scale));
        } catch (NumberFormatException e) {
            showCount();
        }
    }

    private int clamp(int value) {
        // When min exceeds max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    private void showCount() {
        // Runs after every change of count, so the text matches the count after each step.
        field.setText(FORMAT.format(count / scale));
    }

    private void update() {
        field.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0;" +
                "-fx-border-width: 0px;" +
                "-fx-padding: 0 2 0 2;" +
                "-fx-text-fill: #ffffff;");
        String buttonCss = "-fx-background-color: " + color2 + ";" +
                "-fx-pref-width: 26px;" +
                "-fx-min-width: 26px;" +
                "-fx-font-size: 14;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;";
        btnMinus.setStyle(buttonCss + "-fx-background-radius: 10 0 0 10;");
        btnPlus.setStyle(buttonCss + "-fx-background-radius: 0 10 10 0;");
        JavaFXUtils.setNodeExactHeight(field, 26);
        JavaFXUtils.setNodeExactHeight(btnMinus, 26);
        JavaFXUtils.setNodeExactHeight(btnPlus, 26);
    }
}
