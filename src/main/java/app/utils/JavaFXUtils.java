/*
 * Static helpers that build the window pieces shared by the application's stages: title bars with
 * close and maximize buttons, bottom rows of action buttons, base styling, and fixed sizing.
 * Buttons get no look of their own here; they carry style-class names such as "primaryButton" or
 * "exitButtonMac", which the stylesheets loaded by applyBaseStyling are expected to match. Each
 * title-bar builder checks OSUtils.isMacOs twice: once to pick the close button's style class and
 * once to pick the layout. On macOS the close button sits at the left before the title; elsewhere
 * the title is on the left and the buttons are on the right. Each builder returns a new,
 * unattached node, and the caller places it in its own scene.
 */
package app.utils;

import app.core.notifications.NotificationCenterStage;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.SettingsStage;
import app.frames.TouchButtonStage;
import app.frames.WebviewStage;
import app.mainscreen.MainStage;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class JavaFXUtils {
    public String getGeneralTouchPortalStyling() {
        return "";
    }

    /**
     * Cancel hides parentStage. Add only runs the caller's handler, so that handler must close the
     * stage itself if the dialog should go away. Both buttons ask for a 2500 preferred width and
     * ALWAYS horizontal growth, so they fill the row at similar widths instead of shrinking to
     * their labels.
     */
    public static HBox addActionBottomControls(Stage parentStage, EventHandler<ActionEvent> eventHandler) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parentStage.hide();
            }
        });
        btnCancel.getStyleClass().add("secundaryButton");

        Button btnAdd = new Button(Messages.getString("General_add"));
        btnAdd.setPrefWidth(2500);
        btnAdd.getStyleClass().add("primaryButton");
        btnAdd.setOnAction(eventHandler);

        pane.getChildren().add(btnCancel);
        pane.getChildren().add(btnAdd);

        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnAdd, Priority.ALWAYS);

        return pane;
    }

    /**
     * Unlike the Stage overload, Cancel does not hide anything here; it runs eventHandlerClose.
     * The confirm button reads "save" rather than "add".
     */
    public static HBox addActionBottomControls(EventHandler<ActionEvent> eventHandler, EventHandler<ActionEvent> eventHandlerClose) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(eventHandlerClose);
        btnCancel.getStyleClass().add("secundaryButton");

        Button btnAdd = new Button(Messages.getString("General_save"));
        btnAdd.setPrefWidth(2500);
        btnAdd.getStyleClass().add("primaryButton");
        btnAdd.setOnAction(eventHandler);

        pane.getChildren().add(btnCancel);
        pane.getChildren().add(btnAdd);

        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnAdd, Priority.ALWAYS);

        return pane;
    }

    /**
     * The caller supplies both labels and both handlers. The first button gets the red style and
     * the second the primary style. The 2-pixel left and right margin is stored as a BorderPane
     * constraint, so it only has an effect when the row is placed in a BorderPane.
     */
    public static HBox addActionBottomControls(String option1, EventHandler<ActionEvent> eventHandlerOption1, String option2, EventHandler<ActionEvent> eventHandlerOption2) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);
        BorderPane.setMargin(pane, new Insets(0, 2, 0, 2));

        Button btnCancel = new Button(option1);
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(eventHandlerOption1);
        btnCancel.getStyleClass().add("redButton");

        Button btnAdd = new Button(option2);
        btnAdd.setPrefWidth(2500);
        btnAdd.getStyleClass().add("primaryButton");
        btnAdd.setOnAction(eventHandlerOption2);

        pane.getChildren().add(btnCancel);
        pane.getChildren().add(btnAdd);

        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnAdd, Priority.ALWAYS);

        return pane;
    }

    /**
     * Builds a single full-width OK button that just hides parentStage and runs no other action.
     */
    public static HBox addBottomOkClose(Stage parentStage) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_OK"));
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parentStage.hide();
            }
        });
        btnCancel.getStyleClass().add("primaryButton");

        pane.getChildren().add(btnCancel);

        HBox.setHgrow(btnCancel, Priority.ALWAYS);

        return pane;
    }

    /**
     * The title is upper-cased, so a null title throws NullPointerException.
     */
    public static BorderPane addTitleBar(Stage parentStage, String title) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");
        BorderPane.setMargin(pane, new Insets(0, 2, 0, 2));

        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");

        Button exitButton = new Button();
        exitButton.getStyleClass().add("exitButton");
        if (OSUtils.isMacOs()) {
            exitButton.getStyleClass().add("exitButtonMac");
        }
        else {
            exitButton.getStyleClass().add("exitButtonWin");
        }
        // A SettingsStage gets cleanUp called before it is hidden; any other stage is only hidden.
        exitButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (parentStage instanceof SettingsStage) {
                    ((SettingsStage) parentStage).cleanUp();
                }
                parentStage.hide();
            }
        });

        // On macOS the close button and title share a 10-pixel-spaced HBox on the left; elsewhere
        // they take the two opposite BorderPane slots.
        if (OSUtils.isMacOs()) {
            HBox leftContainer = new HBox(10);
            leftContainer.getChildren().add(exitButton);
            leftContainer.getChildren().add(titleLbl);
            pane.setLeft(leftContainer);
        }
        else {
            pane.setLeft(titleLbl);
            pane.setRight(exitButton);
        }

        return pane;
    }

    /**
     * Builds a title bar with only the label, no close button and no margin, for windows the user
     * should not close from the bar.
     */
    public static BorderPane addTitleBarWithoutControls(String title) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");

        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");

        pane.setLeft(titleLbl);

        return pane;
    }

    /**
     * The close button runs only the given handler and never hides parentStage itself, so the
     * handler must do that. The handler is a raw EventHandler, so the compiler does not check its
     * event type.
     */
    public static BorderPane addTitleBar(Stage parentStage, String title, EventHandler eventhandler) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");

        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");

        Button exitButton = new Button();
        exitButton.getStyleClass().add("exitButton");
        if (OSUtils.isMacOs()) {
            exitButton.getStyleClass().add("exitButtonMac");
        }
        else {
            exitButton.getStyleClass().add("exitButtonWin");
        }
        exitButton.setOnAction(eventhandler);

        if (OSUtils.isMacOs()) {
            HBox leftContainer = new HBox(10);
            leftContainer.getChildren().add(exitButton);
            leftContainer.getChildren().add(titleLbl);
            pane.setLeft(leftContainer);
        }
        else {
            pane.setLeft(titleLbl);
            pane.setRight(exitButton);
        }

        return pane;
    }

    public static BorderPane addTitleBarHelp(Stage parentStage, String title, String helpSource) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");

        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");

        Button exitButton = new Button();
        exitButton.getStyleClass().add("exitButton");
        if (OSUtils.isMacOs()) {
            exitButton.getStyleClass().add("exitButtonMac");
        }
        else {
            exitButton.getStyleClass().add("exitButtonWin");
        }
        // The close button only hides the stage, with no cleanUp, unlike addTitleBar for
        // SettingsStage.
        exitButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parentStage.hide();
            }
        });

        // These control boxes use the default zero spacing, where the other title bars use 10.
        if (OSUtils.isMacOs()) {
            HBox controls = new HBox();
            controls.getChildren().add(exitButton);
            controls.getChildren().add(titleLbl);
            pane.setLeft(controls);
        }
        else {
            HBox controls = new HBox();
            controls.getChildren().add(exitButton);
            pane.setRight(controls);
            pane.setLeft(titleLbl);
        }

        return pane;
    }

    /**
     * Places a new notification stage just below the main window's top edge and inset from its
     * right edge. For example, with the main stage at x=100 and width 1200, end is 1300 and the
     * left edge becomes 1150 - NotificationCenterStage.WIDTH. With the main stage at y=50, the top
     * becomes 88. MainStage.ref must already be set, or this throws NullPointerException.
     */
    public static void showNotificationCenter() {
        double end = MainStage.ref.getWidth() + MainStage.ref.getX();
        double stageStart = end - NotificationCenterStage.WIDTH - 150;

        MainStage.ref.getY();
        double stageStartY = MainStage.ref.getY() + 36 + 2;

        NotificationCenterStage stage = new NotificationCenterStage();
        stage.setX(stageStart);
        stage.setY(stageStartY);
        // initOwner has to come before show; JavaFX rejects setting an owner once a stage has been
        // shown.
        stage.initOwner(MainStage.ref);
        stage.show();
    }

    /**
     * Builds the title bar for resizable editor windows: close saves window state first, and
     * maximize is offered only off macOS.
     */
    public static BorderPane addTouchButtonTitleBar(Stage parentStage, String title) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");

        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");

        HBox buttonContainer = new HBox(10);

        Button exitButton = new Button();
        exitButton.getStyleClass().add("exitButton");
        if (OSUtils.isMacOs()) {
            exitButton.getStyleClass().add("exitButtonMac");
        }
        else {
            exitButton.getStyleClass().add("exitButtonWin");
        }
        exitButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // For the two editor stage types, window state is saved before anything else, so
                // it is written even when the close is then abandoned.
                if (parentStage instanceof TouchButtonStage) {
                    ((TouchButtonStage)parentStage).saveWindowState();
                    // When the stage reports a resize, the handler returns here; the stage is
                    // neither cleaned up nor hidden, and the click only saves state.
                    if (((TouchButtonStage)parentStage).isStagedResized.get()) {
                        return;
                    }
                    ((TouchButtonStage)parentStage).isStagedResized.set(false);
                    ((TouchButtonStage)parentStage).cleanUp();
                }
                else if (parentStage instanceof FlowEditorStage) {
                    ((FlowEditorStage)parentStage).saveWindowState();
                    if (((FlowEditorStage)parentStage).isStagedResized.get()) {
                        return;
                    }
                    ((FlowEditorStage)parentStage).isStagedResized.set(false);
                    ((FlowEditorStage)parentStage).cleanUp();
                }
                parentStage.hide();
                // Hides the stage and then asks the JVM to collect garbage; System.gc is only a
                // request.
                System.gc();
            }
        });

        Button maxButton = new Button();
        maxButton.getStyleClass().add("maxButton");
        // Toggles maximized each click: a maximized stage is restored, and any other stage is
        // maximized.
        maxButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (parentStage.isMaximized()) {
                    parentStage.setMaximized(false);
                }
                else {
                    parentStage.setMaximized(true);
                }
            }
        });

        // On macOS the maximize button is never added, and the right slot gets the still-empty
        // buttonContainer.
        if (OSUtils.isMacOs()) {
            HBox leftContainer = new HBox(10);
            leftContainer.getChildren().add(exitButton);
            leftContainer.getChildren().add(titleLbl);
            pane.setLeft(leftContainer);
            pane.setRight(buttonContainer);
        }
        else {
            //Set Maximize
            buttonContainer.getChildren().add(maxButton);
            // Maximize is added before exit, so exit ends up at the far right.
            buttonContainer.getChildren().add(exitButton);
            pane.setRight(buttonContainer);
            pane.setLeft(titleLbl);
        }

        return pane;
    }

    /**
     * The stylesheets are added to root, so they style only that stage's scene graph, not other
     * windows. "baseStage" is the class the stylesheets can use to target this root.
     */
    public static void applyBaseStyling(StackPane root, Stage stage) {
        root.getStylesheets().add("frames.css");
        root.getStyleClass().add("baseStage");
        //For Color Picker and related styling
        root.getStylesheets().add("/resources/colorpicker.css");

        // The icon image comes from ImagePool.get(), so the pool must be usable before any stage
        // is styled.
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
    }

    /**
     * The OK button only runs the given handler and does not hide the stage, unlike
     * addBottomOkClose.
     */
    public static Node addBottomOk(WebviewStage ref, EventHandler<ActionEvent> eventHandler) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_OK"));
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(eventHandler);
        btnCancel.getStyleClass().add("primaryButton");

        pane.getChildren().add(btnCancel);

        HBox.setHgrow(btnCancel, Priority.ALWAYS);

        return pane;
    }

    /**
     * Setting preferred, minimum and maximum to the same value stops layout panes from stretching
     * or shrinking the button away from width by height.
     */
    public static void setButtonSize(Button btn, int width, int height) {
        btn.setPrefWidth(width);
        btn.setMaxWidth(width);
        btn.setMinWidth(width);

        btn.setPrefHeight(height);
        btn.setMaxHeight(height);
        btn.setMinHeight(height);
    }

    public static void setNodeExactWidth(Pane node, int width) {
        node.setPrefWidth(width);
        node.setMaxWidth(width);
        node.setMinWidth(width);
    }

    public static void setNodeExactWidth(Control node, int width) {
        node.setPrefWidth(width);
        node.setMaxWidth(width);
        node.setMinWidth(width);
    }

    /**
     * Only a Region has settable width properties, so the fixed width is applied through the cast.
     */
    public static void setNodeExactWidth(Node node, int width) {
        if (node instanceof Region) {
            ((Region) node).setPrefWidth(width);
            ((Region) node).setMaxWidth(width);
            ((Region) node).setMinWidth(width);
        }
        node.prefWidth(width);
        node.maxWidth(width);
        node.minWidth(width);
    }

    public static void setNodeExactHeight(Pane node, int height) {
        node.setPrefHeight(height);
        node.setMaxHeight(height);
        node.setMinHeight(height);
    }

    public static void setNodeExactHeight(Control node, int height) {
        node.setPrefHeight(height);
        node.setMaxHeight(height);
        node.setMinHeight(height);
    }

    public static void setNodeExactHeight(Node node, int height) {
        if (node instanceof Region) {
            ((Region) node).setPrefHeight(height);
            ((Region) node).setMaxHeight(height);
            ((Region) node).setMinHeight(height);
        }
        node.prefHeight(height);
        node.maxHeight(height);
        node.minHeight(height);
    }

    //Width then height
    public static void setControlSize(Control node, int width, int height) {
        // Height is set before width despite the note above; the order does not matter, because
        // each dimension's three setters are independent.
        node.setPrefHeight(height);
        node.setMaxHeight(height);
        node.setMinHeight(height);

        node.setPrefWidth(width);
        node.setMaxWidth(width);
        node.setMinWidth(width);
    }

    /**
     * Pane overload taking doubles, so fractional sizes pass through without rounding to int.
     */
    public static void setControlSize(Pane pane, double width, double height) {
        pane.setPrefWidth(width);
        pane.setMaxWidth(width);
        pane.setMinWidth(width);

        pane.setPrefHeight(height);
        pane.setMaxHeight(height);
        pane.setMinHeight(height);
    }

}
