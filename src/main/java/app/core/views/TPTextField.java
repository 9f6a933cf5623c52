package app.core.views;

import javafx.scene.control.TextField;

/**
 * A text field in the app's standard look.
 */
public class TPTextField extends TextField {

    public TPTextField() {
        getStyleClass().add("StandardTextfield");
    }
}
