/*
 * A fixed 40 by 20 toggle drawn as a rounded track with a white round knob, where the state field
 * drives both the knob's side and the track colour through update. A mouse click flips the state
 * and then notifies the listener, while setState only redraws, so code that sets the state from
 * outside gets no callback.
 */
package app.core.views;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * An on/off switch. A click toggles it and tells the listener; setState only shows a state.
 */
public class Switch extends StackPane {

    public interface SwitchListener {
        void onValueChanged(boolean newValue);
    }

    private static final int WIDTH = 40;
    private static final int HEIGHT = 20;

    private final Region knob = new Region();
    private final SwitchListener listener;
    private boolean state = false;

    public Switch(SwitchListener listener) {
        this.listener = listener;

        setPrefSize(WIDTH, HEIGHT);
        setMinSize(WIDTH, HEIGHT);
        setMaxSize(WIDTH, HEIGHT);
        setCursor(Cursor.HAND);

        // The knob is 4 pixels smaller than the track height, which together with the 2 pixel
        // padding set in update fills the track exactly: 20 - 4 = 16.
        knob.setPrefSize(HEIGHT - 4, HEIGHT - 4);
        knob.setMinSize(HEIGHT - 4, HEIGHT - 4);
        knob.setMaxSize(HEIGHT - 4, HEIGHT - 4);
        knob.setStyle("-fx-background-color: #ffffff; -fx-background-radius: " + HEIGHT + ";");
        getChildren().add(knob);

        setOnMouseClicked(event -> {
            if (isDisabled()) {
                return;
            }
            setState(!state);
            if (this.listener != null) {
                this.listener.onValueChanged(state);
            }
        });

        update();
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
        update();
    }

    private void update() {
        setAlignment(state ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        setStyle("-fx-background-color: " + (state ? "#44AA66" : "#707070") + ";"
                + "-fx-background-radius: " + HEIGHT + ";"
                + "-fx-padding: 2;");
    }
}
