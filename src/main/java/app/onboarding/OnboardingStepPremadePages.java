/*
 * Builds an onboarding step where the user toggles premade pages. Each page has a fixed integer id
 * kept in the shared OnboardingModel: 0 Empty, 1 OBS, 2 Streamlabs OBS, 3 Photoshop, 4 Windows
 * Tools, 5 XSplit, 6 Aseprite. A button's selected look is the style class
 * ItemSelectionButtonSelected, and its click handler keeps that class and the model's ids in step.
 * Empty excludes the rest: choosing it clears the other buttons and their ids, and choosing any
 * other page clears id 0. After every toggle, and once at the end of construction, a warning label
 * appears when more than two ids are selected.
 */
package app.onboarding;

import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Step of the onboarding screen.
 *
 * Lets the user select which pages user wants to have by default.
 *
 */
public class OnboardingStepPremadePages extends VBox {

    /**
     * The buttons are fields rather than locals so each handler can reach the others when it runs;
     * btnXSplit and btnWindowsTools stay null unless the OS is Windows.
     */
    private Button btnNone = null;
    private Button btnOBS = null;
    private Button btnSLOBS = null;
    private Button btnXSplit = null;
    private Button btnWindowsTools = null;
    private Button btnAseprite = null;
    private Button btnPhotoshop = null;

    /**
     * Assigned near the end of the constructor; checkIfWarningShouldBeShown needs it non-null,
     * which holds because handlers only fire after construction has finished.
     */
    private Label lblFreeOnly = null;

    /**
     * Builds the step and reflects the pages already selected in the model.
     */
    public OnboardingStepPremadePages(OnboardingModel data) {

        Label lblWelcome = new Label(Messages.getString("OnboardingStepPremadePages.control_your_applications")); //$NON-NLS-1$
        lblWelcome.getStyleClass().add("WelcomeTitle");
        getChildren().add(lblWelcome);
        // Insets are top, right, bottom, left, so the title gets 20 pixels on every side.
        VBox.setMargin(lblWelcome, new Insets(20,20,20,20));

        Label lblBody = new Label(Messages.getString("OnboardingStepPremadePages.main_body")); //$NON-NLS-1$
        lblBody.setWrapText(true);
        lblBody.getStyleClass().add("StandardOnboardingText");
        getChildren().add(lblBody);
        VBox.setMargin(lblBody, new Insets(10,20,10,20));

        Label lblSelectLanguage = new Label(Messages.getString("OnboardingStepPremadePages.select_pages")); //$NON-NLS-1$
        lblSelectLanguage.setWrapText(true);
        lblSelectLanguage.getStyleClass().add("StandardOnboardingText");
        getChildren().add(lblSelectLanguage);
        VBox.setMargin(lblSelectLanguage, new Insets(10,20,10,20));

        // Add the options
        HBox languageButtonsBox = new HBox(20);
        // The first row is centered with 20 pixels between buttons; its name is kept as it stands
        // even though it holds page buttons.
        languageButtonsBox.setAlignment(Pos.CENTER);

        // Empty
        btnNone = new Button("Empty");
        // Every option button gets the same 110 by 100 size and ItemSelectionButton base class, so
        // both rows line up.
        JavaFXUtils.setButtonSize(btnNone, 110, 100);
        btnNone.getStyleClass().add("ItemSelectionButton");

        // The leading slash makes getResourceAsStream resolve the path from the classpath root;
        // the 56 by 56 fit scales the icon to suit the button.
        ImageView icon = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/page_icon_empty.png"))); //$NON-NLS-1$
        icon.setFitWidth(56);
        icon.setFitHeight(56);

        btnNone.setGraphic(icon);
        // TOP places the icon above the button text.
        btnNone.setContentDisplay(ContentDisplay.TOP);

        // This handler reads btnOBS, btnPhotoshop and btnAseprite, which are assigned later in
        // this constructor; that works because the fields are read at click time, not when the
        // handler is created.
        btnNone.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Selection is read from the style class, not from the model, so the two must
                // match; the contains checks after each button's setup set the class from the
                // model so they start out matching.
                if(btnNone.getStyleClass().contains("ItemSelectionButtonSelected")) {
                    btnNone.getStyleClass().remove("ItemSelectionButtonSelected");

                    // Deselecting Empty removes only id 0 and leaves every other button as it is.
                    data.removeSelectedPremadePage(0);
                } else {
                    btnNone.getStyleClass().add("ItemSelectionButtonSelected");

                    data.addSelectedPremadePages(0);

                    // Removing a style class that is not in the list changes nothing, so these
                    // lines only affect buttons that were selected.
                    btnOBS.getStyleClass().remove("ItemSelectionButtonSelected");
                    data.removeSelectedPremadePage(1);

                    // XSplit and Windows Tools are only created on Windows, so this guard keeps
                    // their null fields from being dereferenced elsewhere.
                    if (OSUtils.isWindowsOs()) {
                        btnSLOBS.getStyleClass().remove("ItemSelectionButtonSelected");
                        data.removeSelectedPremadePage(2);

                        btnXSplit.getStyleClass().remove("ItemSelectionButtonSelected");
                        data.removeSelectedPremadePage(5);

                        btnWindowsTools.getStyleClass().remove("ItemSelectionButtonSelected");
                        data.removeSelectedPremadePage(4);
                    }

                    btnPhotoshop.getStyleClass().remove("ItemSelectionButtonSelected");
                    data.removeSelectedPremadePage(3);

                    btnAseprite.getStyleClass().remove("ItemSelectionButtonSelected");
                    data.removeSelectedPremadePage(6);
                }

                // Runs on both branches so the warning follows every toggle, including
                // deselection.
                checkIfWarningShouldBeShown(data);
            }

        });

        // Only the style class is set here; the model already holds id 0, so no model call is
        // needed.
        if(data.getSelectedPremadePages().contains(0)) {
            btnNone.getStyleClass().add("ItemSelectionButtonSelected");
        }

        btnOBS = new Button("OBS");
        JavaFXUtils.setButtonSize(btnOBS, 110, 100);
        btnOBS.getStyleClass().add("ItemSelectionButton");

        ImageView iconEn = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/page_icon_obs_128.png"))); //$NON-NLS-1$
        iconEn.setFitWidth(56);
        iconEn.setFitHeight(56);

        btnOBS.setGraphic(iconEn);
        btnOBS.setContentDisplay(ContentDisplay.TOP);

        btnOBS.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same toggle pattern as the other non-Empty buttons: selecting adds id 1 and
                // drops Empty (id 0), while deselecting removes only id 1.
                if(btnOBS.getStyleClass().contains("ItemSelectionButtonSelected")) {
                    btnOBS.getStyleClass().remove("ItemSelectionButtonSelected");

                    data.removeSelectedPremadePage(1);
                } else {
                    btnOBS.getStyleClass().add("ItemSelectionButtonSelected");

                    data.addSelectedPremadePages(1);

                    btnNone.getStyleClass().remove("ItemSelectionButtonSelected");
                    data.removeSelectedPremadePage(0);
                }

                checkIfWarningShouldBeShown(data);
            }

        });

        if(data.getSelectedPremadePages().contains(1)) {
            btnOBS.getStyleClass().add("ItemSelectionButtonSelected");
        }

        // Created on every OS, so btnSLOBS is never null, but it is only put into the row on
        // Windows.
        btnSLOBS = new Button("Streamlabs OBS");
        JavaFXUtils.setButtonSize(btnSLOBS, 110, 100);
        btnSLOBS.getStyleClass().add("ItemSelectionButton");

        ImageView iconSlobs = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/page_icon_slobs_128.png"))); //$NON-NLS-1$
        iconSlobs.setFitWidth(56);
        iconSlobs.setFitHeight(56);

        btnSLOBS.setGraphic(iconSlobs);
        btnSLOBS.setContentDisplay(ContentDisplay.TOP);

        btnSLOBS.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(btnSLOBS.getStyleClass().contains("ItemSelectionButtonSelected")) {
                    btnSLOBS.getStyleClass().remove("ItemSelectionButtonSelected");

                    data.removeSelectedPremadePage(2);
                } else {
                    btnSLOBS.getStyleClass().add("ItemSelectionButtonSelected");

                    // Selecting this page also drops Empty, because any concrete page excludes the
                    // Empty choice.
                    data.addSelectedPremadePages(2);

                    btnNone.getStyleClass().remove("ItemSelectionButtonSelected");
                    data.removeSelectedPremadePage(0);
                }

                checkIfWarningShouldBeShown(data);
            }

        });

        // On a non-Windows OS a preloaded id 2 still marks this button, though the button is never
        // shown.
        if(data.getSelectedPremadePages().contains(2)) {
            btnSLOBS.getStyleClass().add("ItemSelectionButtonSelected");
        }

        btnPhotoshop = new Button("Photoshop");
        JavaFXUtils.setButtonSize(btnPhotoshop, 110, 100);
        btnPhotoshop.getStyleClass().add("ItemSelectionButton");

        ImageView iconPs = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/page_icon_photoshop_128.png"))); //$NON-NLS-1$
        iconPs.setFitWidth(56);
        iconPs.setFitHeight(56);

        btnPhotoshop.setGraphic(iconPs);
        btnPhotoshop.setContentDisplay(ContentDisplay.TOP);

        btnPhotoshop.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(btnPhotoshop.getStyleClass().contains("ItemSelectionButtonSelected")) {
                    btnPhotoshop.getStyleClass().remove("ItemSelectionButtonSelected");

                    // Photoshop uses id 3; ids follow no on-screen order, so match each id to its
                    // button when changing them.
                    data.removeSelectedPremadePage(3);
                } else {
                    btnPhotoshop.getStyleClass().add("ItemSelectionButtonSelected");

                    data.addSelectedPremadePages(3);

                    btnNone.getStyleClass().remove("ItemSelectionButtonSelected");
                    data.removeSelectedPremadePage(0);
                }

                checkIfWarningShouldBeShown(data);
            }

        });

        if(data.getSelectedPremadePages().contains(3)) {
            btnPhotoshop.getStyleClass().add("ItemSelectionButtonSelected");
        }

        // Check for Windows OS
        if (OSUtils.isWindowsOs()) {
            // First row: Empty, OBS, Streamlabs OBS on Windows, then Photoshop.
            languageButtonsBox.getChildren().addAll(btnNone, btnOBS, btnSLOBS, btnPhotoshop);
        } else {
            languageButtonsBox.getChildren().addAll(btnNone, btnOBS, btnPhotoshop);
        }

        getChildren().add(languageButtonsBox);
        // The 50-pixel top margin separates the option rows from the text above.
        VBox.setMargin(languageButtonsBox, new Insets(50,20,20,20));

        // The second row holds XSplit and Windows Tools on Windows, then Aseprite on every OS.
        HBox pagesTwoBox = new HBox(20);
        pagesTwoBox.setAlignment(Pos.CENTER);

        // Check for Windows OS
        if (OSUtils.isWindowsOs()) {
            // XSplit
            btnXSplit = new Button("XSplit");
            JavaFXUtils.setButtonSize(btnXSplit, 110, 100);
            btnXSplit.getStyleClass().add("ItemSelectionButton");

            ImageView xsplitIcon = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/page_icon_xsplit_128.png"))); //$NON-NLS-1$
            xsplitIcon.setFitWidth(56);
            xsplitIcon.setFitHeight(56);

            btnXSplit.setGraphic(xsplitIcon);
            btnXSplit.setContentDisplay(ContentDisplay.TOP);

            btnXSplit.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    if(btnXSplit.getStyleClass().contains("ItemSelectionButtonSelected")) {
                        btnXSplit.getStyleClass().remove("ItemSelectionButtonSelected");

                        // XSplit is id 5 and Windows Tools is id 4, the reverse of their on-screen
                        // order.
                        data.removeSelectedPremadePage(5);
                    } else {
                        btnXSplit.getStyleClass().add("ItemSelectionButtonSelected");

                        data.addSelectedPremadePages(5);

                        btnNone.getStyleClass().remove("ItemSelectionButtonSelected");
                        data.removeSelectedPremadePage(0);
                    }

                    checkIfWarningShouldBeShown(data);
                }

            });

            // Added inside the Windows block, so the row never gets a null child.
            pagesTwoBox.getChildren().add(btnXSplit);

            if(data.getSelectedPremadePages().contains(5)) {
                btnXSplit.getStyleClass().add("ItemSelectionButtonSelected");
            }

            // Windows Tools
            btnWindowsTools = new Button("Windows Tools");
            JavaFXUtils.setButtonSize(btnWindowsTools, 110, 100);
            btnWindowsTools.getStyleClass().add("ItemSelectionButton");

            ImageView toolsIcon = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/page_icon_windowstools_128.png"))); //$NON-NLS-1$
            toolsIcon.setFitWidth(56);
            toolsIcon.setFitHeight(56);

            btnWindowsTools.setGraphic(toolsIcon);
            btnWindowsTools.setContentDisplay(ContentDisplay.TOP);

            btnWindowsTools.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    if(btnWindowsTools.getStyleClass().contains("ItemSelectionButtonSelected")) {
                        btnWindowsTools.getStyleClass().remove("ItemSelectionButtonSelected");

                        // Windows Tools removes id 4, matching the Empty handler's removal of id 4
                        // for this button.
                        data.removeSelectedPremadePage(4);
                    } else {
                        btnWindowsTools.getStyleClass().add("ItemSelectionButtonSelected");

                        data.addSelectedPremadePages(4);

                        btnNone.getStyleClass().remove("ItemSelectionButtonSelected");
                        data.removeSelectedPremadePage(0);
                    }

                    checkIfWarningShouldBeShown(data);
                }

            });

            pagesTwoBox.getChildren().add(btnWindowsTools);

            if(data.getSelectedPremadePages().contains(4)) {
                btnWindowsTools.getStyleClass().add("ItemSelectionButtonSelected");
            }
        }

        // Built outside the Windows check, so on other systems the second row contains only this
        // button.
        btnAseprite = new Button("Aseprite");
        JavaFXUtils.setButtonSize(btnAseprite, 110, 100);
        btnAseprite.getStyleClass().add("ItemSelectionButton");

        ImageView asepriteIcon = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/page_icon_aseprite_128.png"))); //$NON-NLS-1$
        asepriteIcon.setFitWidth(56);
        asepriteIcon.setFitHeight(56);

        btnAseprite.setGraphic(asepriteIcon);
        btnAseprite.setContentDisplay(ContentDisplay.TOP);

        btnAseprite.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(btnAseprite.getStyleClass().contains("ItemSelectionButtonSelected")) {
                    btnAseprite.getStyleClass().remove("ItemSelectionButtonSelected");

                    data.removeSelectedPremadePage(6);
                } else {
                    btnAseprite.getStyleClass().add("ItemSelectionButtonSelected");

                    // Aseprite is id 6, the highest id this step uses.
                    data.addSelectedPremadePages(6);

                    btnNone.getStyleClass().remove("ItemSelectionButtonSelected");
                    data.removeSelectedPremadePage(0);
                }

                checkIfWarningShouldBeShown(data);
            }

        });

        pagesTwoBox.getChildren().add(btnAseprite);

        if(data.getSelectedPremadePages().contains(6)) {
            btnAseprite.getStyleClass().add("ItemSelectionButtonSelected");
        }

        getChildren().add(pagesTwoBox);
        VBox.setMargin(pagesTwoBox, new Insets(20,20,20,20));

        // A new Label starts visible; the call at the end of the constructor sets its visibility
        // from the preloaded selection.
        lblFreeOnly = new Label(Messages.getString("OnboardingStepPremadePages.free_only_has_two_pages")); //$NON-NLS-1$
        lblFreeOnly.setWrapText(true);
        lblFreeOnly.getStyleClass().add("WarningOnboardingText");
        getChildren().add(lblFreeOnly);
        VBox.setMargin(lblFreeOnly, new Insets(20,20,20,20));

        // Must come after lblFreeOnly is assigned, or checkIfWarningShouldBeShown would
        // dereference a null field.
        checkIfWarningShouldBeShown(data);
    }

    /**
     * Display warning if more than two pages are selected.
     *
     * @param data model holding the selected pages
     */
    private void checkIfWarningShouldBeShown(OnboardingModel data) {
        // The test is strictly greater than two: OBS and Photoshop (ids 1 and 3) give size 2 and
        // the label stays hidden, while adding Aseprite gives 3 and shows it. setVisible leaves
        // the label managed, so it keeps its space in the VBox and the rows above do not shift.
        if (data.getSelectedPremadePages().size() > 2) {
            lblFreeOnly.setVisible(true);
        } else {
            lblFreeOnly.setVisible(false);
        }
    }
}
