package app.upgrades.stages;

import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TPStage;
import app.frames.TouchButtonStage;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.actions.ChangeGuPageSettingsAction;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Dialog that creates a ChangeGuPageSettingsAction or edits one in place, with the same
 * "kUI"/"kUD" storage as the graphics-settings dialog. Any parent other than TouchButtonStage or
 * FlowEditorStage gets no action and no reload.
 */
public class AddChangeGuPageSettingsStage extends TPStage {

    private final int WINDOW_WIDTH = 300;
    private final int WINDOW_HEIGHT = 400;

    //Currently chosen upgrade
    private BaseUpgradeModel currentUpgrade;

    //Flag to check if a stage is in edit mode or not (modifying an existing action)
    private boolean isEditing = false;

    //Action reference if editing
    private ChangeGuPageSettingsAction editAction = null;

    private ComboBox<String> guPack;

    /**
     * A container that houses the settings of each upgrade type. Allows for upgrades being
     * flexible with their setting visuals.
     */
    private VBox guSettingsContainer = new VBox();

    /**
     * Adds a change upgrade page settings action. This offers a GUI to choose an upgrade
     * and set up its page settings.
     * @param parent The Stage that this being called from.
     */
    public  AddChangeGuPageSettingsStage(Stage parent, Object[] args) {
        initStyle(StageStyle.UNDECORATED);
        // Called before the scene is built, with the same size constants the Scene uses.
        setDefaultBounds(WINDOW_WIDTH, WINDOW_HEIGHT);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        BorderPane root = new BorderPane();

        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Edit mode changes the existing action and only asks the parent to reload. New
                // mode builds an action and hands it to the parent.
                if (isEditing) {
                    //Update first upgrade index
                    if (currentUpgrade == null) {
                        // The pair -1 and "" marks an action with no upgrade chosen.
                        editAction.updateData("kUI", -1);
                        editAction.updateData("kUD", "");
                    } else {
                        editAction.updateData("kUI", currentUpgrade.getId());
                        editAction.updateData("kUD", currentUpgrade.toJsonString());
                    }

                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).reloadActionsAndEvents();
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).reloadActionsAndEvents();
                    }
                } else {
                    ChangeGuPageSettingsAction action = new ChangeGuPageSettingsAction();

                    //Update first upgrade index
                    if (currentUpgrade == null) {
                        action.updateData("kUI", -1);
                        action.updateData("kUD", "");
                    } else {
                        action.updateData("kUI", currentUpgrade.getId());
                        action.updateData("kUD", currentUpgrade.toJsonString());
                    }

                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).addAction(action);
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).addAction(action);
                    }
                }

                // EventHandler has no hide(), so this hides the enclosing stage. It runs whether
                // or not a parent accepted the action.
                hide();
            }
        }));

        BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddChangeButtonVisualsAction.Title"));
        setDraggable(titleBar);
        root.setTop(titleBar);
        root.setLeft(getLeftControls());

        stageContainer.getChildren().add(root);

        Scene scene = new Scene(stageContainer, WINDOW_WIDTH, WINDOW_HEIGHT);
        setScene(scene);

        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE)
                    hide();
                // Every key press is consumed, not only Escape.
                event.consume();
            }
        });
    }

    /**
     * The different GUs available for an action.
     * @return A scroll pane that house all of the control visuals on the left portion of this GUI.
     */
    private ScrollPane getLeftControls() {
        VBox guContainer = new VBox();

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStyleClass().add("OnPressActionScrollPane");
        scrollPane.setContent(guContainer);
        scrollPane.setPrefWidth(WINDOW_WIDTH);

        guSettingsContainer = new VBox();

        guPack = new ComboBox<>();
        guPack.getStyleClass().add("StandardComboBox");
        guPack.setPrefWidth(180);
        guPack.setMaxWidth(180);
        guPack.setMinWidth(180);
        // The 2 here must match the 2 passed to createSettingsVisuals in the listener and in
        // setData.
        UpgradeApi.fillGraphicsUpdateList(guPack, 2);
        // Set before the listener is registered, so the initial value builds no settings visuals.
        guPack.setValue("No Upgrade");

        guPack.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            //Look up the upgrade by the selected title to get the appropriate visuals.
            BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);

            if (model != null) {
                currentUpgrade = model;
                // Cleared before the visuals are built, so a newly picked upgrade shows cleared
                // settings rather than whatever the model held.
                currentUpgrade.clearSettings();
                currentUpgrade.createSettingsVisuals(guSettingsContainer, 2);
            } else {
                //Nothing was selected / no upgrade available
                guSettingsContainer.getChildren().clear();
                currentUpgrade = null;
            }
        });

        //Intentionally add them to a parent VBox to make everything one blob aligned to the top,
        //while the scroll pane takes up the entire space and scrolls.
        guContainer.getChildren().add(guPack);
        guContainer.getChildren().add(guSettingsContainer);

        VBox.setMargin(guPack, new Insets(20, 0, 0, 40));
        VBox.setMargin(guSettingsContainer, new Insets(10, 0, 30, 40));

        return scrollPane;
    }

    /**
     * Used to set data into this GUI if editing an action. Also reloads UI controls as required.
     * @param editAction The action with data to edit.
     */
    public void setData(ChangeGuPageSettingsAction editAction) {
        this.editAction = editAction;
        isEditing = true;

        // Assumes "kUI" holds an Integer. If no model matches, for example -1, the UI stays on "No
        // Upgrade" and saving writes -1 and "" again.
        BaseUpgradeModel model = UpgradeApi.getUpgradeModel((int) editAction.getData("kUI"));

        if (model != null) {
            currentUpgrade = model;
            // Setting the value fires the selection listener, which clears the model's settings.
            // So loadData has to run after this line.
            guPack.setValue(model.getTitle());
            currentUpgrade.createSettingsVisuals(guSettingsContainer, 2);
            // Loads after the visuals exist so that updateVisuals can push the loaded values into
            // them.
            currentUpgrade.loadData((String) editAction.getData("kUD"));
            currentUpgrade.updateVisuals();
        }
    }
}
