/*
 * Builds an undecorated, draggable dialog for configuring a ChangeButtonVisualsAction, which
 * alters a button's title, colours, text alignment and size, background gradient direction,
 * transparency, rounded corners and icon. Each visual property sits in its own row: a left
 * checkbox says whether the action should change that property, and the controls to its right hold
 * the new value. The constructor builds every control through the get...Controls and get...
 * helpers, so setData can only be called after construction; it switches the dialog into edit mode
 * and copies an existing action into the controls. The save handler reads the controls back and
 * either updates that action in place or creates a new one and hands it to the parent stage. Icons
 * picked from disk are resized or copied into the application's icons directory by addImage, and
 * only the resulting file name is kept.
 */
package app.categories.visuals;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.dynamictext.DynamicTextCollection;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.frames.TouchButtonStage;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.coobird.thumbnailator.Thumbnails;

public class AddChangeButtonVisualsStage extends Stage {

    /**
     * Self reference for the anonymous handlers below, where a bare this would mean the handler
     * object rather than the stage.
     */
    private AddChangeButtonVisualsStage ref = this;
    /**
     * Scene coordinates of the mouse press on the title bar, recorded by setDraggable so that
     * drags can keep the grabbed point under the cursor.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * Stage that opened the dialog; the save handler only hands results to it when it is a
     * TouchButtonStage or a FlowEditorStage.
     */
    private Stage parent;

    /**
     * Multi-line input for the new title; the tag button appends dynamic text tags to it.
     */
    private TextArea titleChangeTextfield;
    /**
     * Shows the absolute path of a newly chosen image, or the stored file name when editing; the
     * value saved into the action is imageFilename, not this text.
     */
    private TextField iconChangeTextfield;

    private ColorPicker colorPickerBackground;
    private ColorPicker colorPickerBackgroundGradient;
    private ColorPicker colorPickerText;

    /**
     * Checkboxes named chk... decide whether the action changes a property at all, while
     * cbBackgroundTransparent, cbRoundedCorners and cbIconStretched hold the new on or off value
     * for the properties whose change is enabled.
     */
    private CheckBox chkTitle;
    private CheckBox chkBgColor;
    private CheckBox chkIcon;
    private CheckBox chkChangeTransparentBg;
    private CheckBox chkChangeRoundedCorners;
    private CheckBox chkChangeFullSizeIcons;
    private CheckBox chkChangeTextColor;
    private CheckBox chkChangeTextAlignemtVert;
    private CheckBox chkChangeTextAlignemtHor;
    private CheckBox cbBackgroundTransparent;
    private CheckBox cbRoundedCorners;
    private CheckBox cbIconStretched;
    private CheckBox chkChangeTextSize;
    private CheckBox chkChangeBackgroundDirection;


    /**
     * Bare file name (no directory) of the icon inside the icons directory, set by addImage or
     * copied from the edited action; stays null until either happens.
     */
    private String imageFilename;
    private Button btnTextAlignTop;
    private Button btnTextAlignMiddle;
    private Button btnTextAlignBottom;

    private Button btnTextAlignLeft;
    private Button btnTextAlignCenter;
    private Button btnTextAlignRight;
    
    private Button btnBgDirectionVertical;
    private Button btnBgDirectionHorizontal;
    private Button btnBgDirectionDiagonal;
    
    private Button btnAddTag;
    
    private ComboBox<String> comboTextSize;

    /**
     * Both alignment fields start at 0, so in a new action no alignment button is styled as
     * selected until the user clicks one.
     */
    private int textAlignHorizontal; // 4 = left, 5 = center, 6 = right
    private int textAlignVertical; // 1 = top, 2 = middle, 3 = bottom
    /**
     * Defaults to vertical, though no direction button is styled as selected until one is clicked
     * or setData runs.
     */
    private int backgroundDirection = 1; // 1 = vert, 2 = horizontal, 3 = diagonal

    /**
     * Set only by setData; switches the save handler from creating a new action to updating
     * editAction in place.
     */
    private boolean isEditing = false;
    private BaseAction editAction = null;

    /**
     * Fixed scene size in pixels; the window is undecorated, so these numbers are its whole size.
     */
    private final int WINDOW_WIDTH = 700;
    private final int WINDOW_HEIGHT = 740;
    private final int BASE_MARGIN = 20;

    private final int CB_HEIGHT = 24;
    /**
     * Width given to every left checkbox, so the value controls of all rows start at the same x
     * position and form a second column.
     */
    private final int CB_WIDTH = 290;

    /**
     * Builds the whole UI, so every control field is non-null once the constructor returns; args
     * is not read here.
     */
    public AddChangeButtonVisualsStage(Stage parent, Object[] args) {

        this.parent = parent;
        // Undecorated, so the title bar built below and setDraggable supply the window's only move
        // handle.
        initStyle(StageStyle.UNDECORATED);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStage");

        BorderPane root = new BorderPane();

        // The bottom bar's confirm handler turns the current control state into action settings
        // and then closes the dialog.
        root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                String titleValue = titleChangeTextfield.getText();
                String iconValue = iconChangeTextfield.getText();

                // Each picker colour goes through ColorUtil to an AWT colour and getRGB packs it
                // into one ARGB int; setData reverses this with the alpha flag set, so alpha
                // survives a round trip.
                int startColor = ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()).getRGB();
                int endColor = ColorUtil.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()).getRGB();
                int textColor = ColorUtil.convertFromJavaFXColor(colorPickerText.getValue()).getRGB();

                // The combo is not made editable, so its value is null, "Auto" or one of the
                // numeric items 6 to 100.
                String textSizeString = comboTextSize.getValue();
                // -1 is the marker for automatic size; setData maps it back to the "Auto" entry.
                int textSize = -1;

                // Null (nothing picked yet), blank or "Auto" keep -1; any other value is a listed
                // number, so parseInt gets plain digits such as "24", giving 24.
                if (textSizeString == null || textSizeString.trim().isEmpty() || textSizeString.equalsIgnoreCase("auto")) {
                    // no textsize
                } else {
                    textSize = Integer.parseInt(comboTextSize.getValue());
                }

                // Edit mode writes every setting into the same action object that setData loaded,
                // so the parent's list keeps that object and only needs to refresh.
                if (isEditing) {

                    ((ChangeButtonVisualsAction) editAction).setChangeTitle(chkTitle.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeIcon(chkIcon.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeBackgroundColors(chkBgColor.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeTextColor(chkChangeTextColor.isSelected());

                    ((ChangeButtonVisualsAction) editAction).setChangeAlignHor(chkChangeTextAlignemtHor.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeAlignVert(chkChangeTextAlignemtVert.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeIsRounded(chkChangeRoundedCorners.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeIsFullIcon(chkChangeFullSizeIcons.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeIsTransparent(chkChangeTransparentBg.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeTextSize(chkChangeTextSize.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setChangeBackgroundDirection(chkChangeBackgroundDirection.isSelected());

                    ((ChangeButtonVisualsAction) editAction).setStartColor(startColor);
                    ((ChangeButtonVisualsAction) editAction).setEndColor(endColor);
                    ((ChangeButtonVisualsAction) editAction).setNewTitle(titleValue);
                    ((ChangeButtonVisualsAction) editAction).setFilename(imageFilename);

                    ((ChangeButtonVisualsAction) editAction).setTextAlignmentHorizontal(textAlignHorizontal);
                    ((ChangeButtonVisualsAction) editAction).setTextAlignmentVertical(textAlignVertical);
                    ((ChangeButtonVisualsAction) editAction).setBackgroundTransparent(cbBackgroundTransparent.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setFullsizeIcon(cbIconStretched.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setRoundedCorners(cbRoundedCorners.isSelected());
                    ((ChangeButtonVisualsAction) editAction).setTextColor(textColor);
                    ((ChangeButtonVisualsAction) editAction).setTextSize(textSize);
                    ((ChangeButtonVisualsAction) editAction).setBackgroundDirection(backgroundDirection);

                    // The parent reloads so its action list shows the updated settings; a parent
                    // of another type gets no notice.
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).reloadActionsAndEvents();
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).reloadActionsAndEvents();
                    }

                } else {
                    // New mode fills a fresh action with exactly the same settings as the edit
                    // branch, one setter per control.
                    ChangeButtonVisualsAction action = new ChangeButtonVisualsAction();
                    action.setChangeTitle(chkTitle.isSelected());
                    action.setChangeIcon(chkIcon.isSelected());
                    action.setChangeBackgroundColors(chkBgColor.isSelected());
                    action.setChangeTextColor(chkChangeTextColor.isSelected());

                    action.setChangeAlignHor(chkChangeTextAlignemtHor.isSelected());
                    action.setChangeAlignVert(chkChangeTextAlignemtVert.isSelected());
                    action.setChangeIsRounded(chkChangeRoundedCorners.isSelected());
                    action.setChangeIsFullIcon(chkChangeFullSizeIcons.isSelected());
                    action.setChangeIsTransparent(chkChangeTransparentBg.isSelected());
                    action.setChangeTextSize(chkChangeTextSize.isSelected());
                    action.setChangeBackgroundDirection(chkChangeBackgroundDirection.isSelected());

                    action.setStartColor(startColor);
                    action.setEndColor(endColor);
                    action.setNewTitle(titleValue);
                    action.setFilename(imageFilename);

                    action.setTextAlignmentHorizontal(textAlignHorizontal);
                    action.setTextAlignmentVertical(textAlignVertical);
                    action.setBackgroundTransparent(cbBackgroundTransparent.isSelected());
                    action.setFullsizeIcon(cbIconStretched.isSelected());
                    action.setRoundedCorners(cbRoundedCorners.isSelected());
                    action.setTextColor(textColor);
                    action.setTextSize(textSize);
                    action.setBackgroundDirection(backgroundDirection);

                    // Only these two parent types receive the new action; for any other parent the
                    // action is dropped but the dialog still closes below.
                    if (parent instanceof TouchButtonStage) {
                        ((TouchButtonStage) parent).addAction(action);
                    } else if (parent instanceof FlowEditorStage) {
                        ((FlowEditorStage) parent).addAction(action);
                    }

                }
                // Hides the dialog after either branch, including when the parent matched neither
                // type.
                ref.hide();
            }
        }));

        // The title bar is also the drag handle for the undecorated window.
        BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddChangeButtonVisualsAction.Title"));
        setDraggable(titleBar);
        root.setTop(titleBar);

        // All rows live in the left region; the middle and right regions get empty boxes.
        root.setLeft(getLeftControls());
        root.setCenter(getMiddelControls());
        root.setRight(getRightControls());

        stageContainer.getChildren().add(root);

        Scene scene = new Scene(stageContainer, WINDOW_WIDTH, WINDOW_HEIGHT);
        setScene(scene);

        // Escape closes the dialog without saving; the event is consumed for every key once the
        // check is done.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    ref.hide();
                }
                event.consume();
            }
        });
    }

    /**
     * Lets the user move the undecorated window by dragging root. The press stores the cursor's
     * position inside the scene, and each drag places the window so that this point stays under
     * the cursor: a press at scene (50, 10) followed by a drag to screen (400, 300) moves the
     * window to (350, 290).
     */
    public void setDraggable(BorderPane root) {

        root.setOnMousePressed(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });

        root.setOnMouseDragged(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                ref.setX(event.getScreenX() - xOffset);
                ref.setY(event.getScreenY() - yOffset);
            }
        });
    }

    /**
     * Builds the explanation label above a vertical stack of option rows, each row being a change
     * checkbox of CB_WIDTH by CB_HEIGHT followed by its value controls. The value controls are
     * created first, by direct construction or by the helper called for the row, because the rows
     * add them as children. The stack order is fixed at the end and decides the on-screen order,
     * which differs from the construction order.
     */
    private BorderPane getLeftControls() {
        BorderPane box = new BorderPane();
        BorderPane.setMargin(box, new Insets(BASE_MARGIN, BASE_MARGIN, BASE_MARGIN, BASE_MARGIN));

        colorPickerText = new ColorPicker();
        // Layout x of 130, or 144 on macOS, is set on the picker; the same offset is used for the
        // gradient picker in getBackgroundColors.
        colorPickerText.setLayoutX(130);

        if (OSUtils.isMacOs()) {
            colorPickerText.setLayoutX(130 + 14);
        }

        cbBackgroundTransparent = new CheckBox(Messages.getString("TouchObjectFrame.Checkbox_label_transparent_background"));
        JavaFXUtils.setNodeExactHeight(cbBackgroundTransparent, CB_HEIGHT);

        cbRoundedCorners = new CheckBox(Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"));
        JavaFXUtils.setNodeExactHeight(cbRoundedCorners, CB_HEIGHT);

        cbIconStretched = new CheckBox(Messages.getString("TouchObjectFrame.Checkbox_label_icon_full_button_size"));
        JavaFXUtils.setNodeExactHeight(cbIconStretched, CB_HEIGHT);

        Label info = new Label(Messages.getString("AddChangeButtonVisualsAction.Label_Full_explanation"));
        info.getStyleClass().add("StandardLabel");
        info.setWrapText(true);
        // Wraps the explanation text to at most 660 pixels, inside the 700 pixel window.
        info.setMaxWidth(660);
        box.setTop(info);
        // 40 pixel gap separates the explanation from the first option row.
        BorderPane.setMargin(info, new Insets(0, 0, 40, 0));

        HBox boxTitle = new HBox();
        boxTitle.setAlignment(Pos.TOP_LEFT);
        chkTitle = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_title_change"));
        chkTitle.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkTitle, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkTitle, CB_HEIGHT);
        boxTitle.getChildren().addAll(chkTitle, getTitleEditOptions());

        HBox boxBgColor = new HBox();
        boxBgColor.setAlignment(Pos.TOP_LEFT);
        chkBgColor = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_bgcolor_change"));
        chkBgColor.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkBgColor, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkBgColor, CB_HEIGHT);
        boxBgColor.getChildren().addAll(chkBgColor, getBackgroundColors());

        HBox boxBgDirection = new HBox();
        boxBgDirection.setAlignment(Pos.TOP_LEFT);
        chkChangeBackgroundDirection = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_bgdirection_change"));
        chkChangeBackgroundDirection.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkChangeBackgroundDirection, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkChangeBackgroundDirection, CB_HEIGHT);
        boxBgDirection.getChildren().addAll(chkChangeBackgroundDirection, getBackgroundDirection());


        HBox boxIcon = new HBox();
        boxIcon.setAlignment(Pos.TOP_LEFT);
        chkIcon = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_icon_change"));
        chkIcon.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkIcon, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkIcon, CB_HEIGHT);
        boxIcon.getChildren().addAll(chkIcon, getIconChange());

        HBox boxTrans = new HBox();
        boxTrans.setAlignment(Pos.TOP_LEFT);
        chkChangeTransparentBg = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_transparent_background"));
        chkChangeTransparentBg.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkChangeTransparentBg, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkChangeTransparentBg, CB_HEIGHT);
        boxTrans.getChildren().addAll(chkChangeTransparentBg, cbBackgroundTransparent);

        HBox boxRC = new HBox();
        boxRC.setAlignment(Pos.TOP_LEFT);
        chkChangeRoundedCorners = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_rounded_corners"));
        chkChangeRoundedCorners.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkChangeRoundedCorners, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkChangeRoundedCorners, CB_HEIGHT);
        boxRC.getChildren().addAll(chkChangeRoundedCorners, cbRoundedCorners);

        HBox boxFullSizeIcons = new HBox();
        boxFullSizeIcons.setAlignment(Pos.TOP_LEFT);
        chkChangeFullSizeIcons = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_full_size_icons"));
        chkChangeFullSizeIcons.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkChangeFullSizeIcons, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkChangeFullSizeIcons, CB_HEIGHT);
        boxFullSizeIcons.getChildren().addAll(chkChangeFullSizeIcons, cbIconStretched);

        HBox boxTextColor = new HBox();
        boxTextColor.setAlignment(Pos.TOP_LEFT);
        chkChangeTextColor = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_text_color"));
        chkChangeTextColor.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkChangeTextColor, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkChangeTextColor, CB_HEIGHT);
        boxTextColor.getChildren().addAll(chkChangeTextColor, colorPickerText);

        HBox boxTAV = new HBox();
        boxTAV.setAlignment(Pos.TOP_LEFT);
        chkChangeTextAlignemtVert = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_text_alignment_vert"));
        chkChangeTextAlignemtVert.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkChangeTextAlignemtVert, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkChangeTextAlignemtVert, CB_HEIGHT);
        boxTAV.getChildren().addAll(chkChangeTextAlignemtVert, getVerticalOptions());

        HBox boxTAH = new HBox();
        boxTAH.setAlignment(Pos.TOP_LEFT);
        chkChangeTextAlignemtHor = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_text_alignment_hor"));
        chkChangeTextAlignemtHor.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkChangeTextAlignemtHor, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkChangeTextAlignemtHor, CB_HEIGHT);
        boxTAH.getChildren().addAll(chkChangeTextAlignemtHor, getHorizontalOptions());

        HBox boxTS = new HBox();
        boxTS.setAlignment(Pos.TOP_LEFT);
        chkChangeTextSize = new CheckBox(Messages.getString("AddChangeButtonVisualsAction.Label_text_size"));
        chkChangeTextSize.getStyleClass().add("StandardLabel");
        JavaFXUtils.setNodeExactWidth(chkChangeTextSize, CB_WIDTH);
        JavaFXUtils.setNodeExactHeight(chkChangeTextSize, CB_HEIGHT);
        boxTS.getChildren().addAll(chkChangeTextSize, getTextSize());

        VBox chkContainer = new VBox(20);
        // Display order: title, text colour, vertical and horizontal alignment, background colours
        // and direction, transparency, rounded corners, icon, full-size icon, text size, with 20
        // pixels between rows.
        chkContainer.getChildren().addAll(boxTitle, boxTextColor, boxTAV, boxTAH, boxBgColor,boxBgDirection,  boxTrans, boxRC, boxIcon, boxFullSizeIcons, boxTS);

        box.setLeft(chkContainer);
        return box;
    }

    /**
     * Builds the title text area plus a "+" button that lets the user insert dynamic text tags
     * into it.
     */
    private HBox getTitleEditOptions() {
        HBox box = new HBox();
        titleChangeTextfield = new TextArea();
        titleChangeTextfield.getStyleClass().add("StandardTextfield");
        titleChangeTextfield.setMaxWidth(200);
        // Three visible rows, so multi-line titles can be typed.
        titleChangeTextfield.setPrefRowCount(3);

        VBox.setMargin(titleChangeTextfield, new Insets(0, 0, 0, 0));

        box.getChildren().add(titleChangeTextfield);

        
        
        btnAddTag = new Button("+");
        btnAddTag.getStyleClass().add("StandardButtonDarker");
        btnAddTag.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // The tag menu calls back with the chosen tag's text, which is appended to the end
                // of the current title rather than inserted at the caret.
                ContextMenu popup = DynamicTextCollection.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {
                    @Override
                    public void onClickedOption(String value) {
                        String currentValue = titleChangeTextfield.getText();
                        titleChangeTextfield.setText(currentValue + value);
                    }
                });
                // Opens the popup at the mouse pointer's screen position as reported by AWT, so it
                // appears where the button was clicked.
                popup.show(btnAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);

            }
        });
        box.getChildren().add(btnAddTag);
        
        
        return box;
    }

    /**
     * Builds three mutually exclusive buttons for horizontal text alignment, storing 4, 5 or 6 in
     * textAlignHorizontal. Selection is shown by swapping each button's style class between its
     * plain name and the name with a Selected suffix, and the stylesheet supplies the button
     * images, so the buttons have empty labels.
     */
    private HBox getHorizontalOptions() {
        HBox textAlignContainer = new HBox(10);

        btnTextAlignLeft = new Button("");
        btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");
        btnTextAlignLeft.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Clicking the already chosen option returns early, so the selected button never
                // gets a second copy of its Selected class.
                if (textAlignHorizontal == 4) {
                    return;
                }
                // The clicked button gets its Selected class and the other two revert to their
                // plain class; remove is a no-op for classes a button does not currently carry.
                btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeft");
                btnTextAlignLeft.getStyleClass().add("btnTextAlignLeftSelected");

                btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenterSelected");
                btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");

                btnTextAlignRight.getStyleClass().remove("btnTextAlignRightSelected");
                btnTextAlignRight.getStyleClass().add("btnTextAlignRight");

                textAlignHorizontal = 4;

            }
        });
        textAlignContainer.getChildren().add(btnTextAlignLeft);

        btnTextAlignCenter = new Button("");
        btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");
        btnTextAlignCenter.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same pattern as the left button, for center (5).
                if (textAlignHorizontal == 5) {
                    return;
                }
                btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeftSelected");
                btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");

                btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenter");
                btnTextAlignCenter.getStyleClass().add("btnTextAlignCenterSelected");

                btnTextAlignRight.getStyleClass().remove("btnTextAlignRightSelected");
                btnTextAlignRight.getStyleClass().add("btnTextAlignRight");

                textAlignHorizontal = 5;

            }
        });
        textAlignContainer.getChildren().add(btnTextAlignCenter);

        btnTextAlignRight = new Button("");
        btnTextAlignRight.getStyleClass().add("btnTextAlignRight");
        btnTextAlignRight.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same pattern, for right (6).
                if (textAlignHorizontal == 6) {
                    return;
                }
                btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeftSelected");
                btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");

                btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenterSelected");
                btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");

                btnTextAlignRight.getStyleClass().remove("btnTextAlignRight");
                btnTextAlignRight.getStyleClass().add("btnTextAlignRightSelected");

                textAlignHorizontal = 6;

            }
        });
        textAlignContainer.getChildren().add(btnTextAlignRight);

        return textAlignContainer;

    }

    /**
     * Builds the text size combo: "Auto" followed by the sizes 6 through 100, 96 numbers and 97
     * entries in all.
     */
    private HBox getTextSize() {

        HBox textSizeBox = new HBox();

        // Width is pinned to 95 pixels by setting preferred, maximum and minimum alike.
        comboTextSize = new ComboBox<String>();
        comboTextSize.getStyleClass().add("StandardComboBox");
        comboTextSize.setPrefWidth(95);
        comboTextSize.setMaxWidth(95);
        comboTextSize.setMinWidth(95);

        comboTextSize.getItems().add("Auto");
        // The bound is 101 exclusive, so the last entry is "100".
        for (int i = 6; i < 101; i++) {
            comboTextSize.getItems().add("" + i);
        }
        textSizeBox.getChildren().add(comboTextSize);

        return textSizeBox;

    }
    
    
    /**
     * Builds three mutually exclusive buttons for the background gradient direction, storing 1
     * (vertical), 2 (horizontal) or 3 (diagonal) in backgroundDirection, with the same style-class
     * swap as the alignment buttons.
     */
    private HBox getBackgroundDirection() {

        HBox bgDirectoinContainer = new HBox(10);

        btnBgDirectionVertical = new Button("");
        btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");
        // Unlike the alignment buttons, these handlers have no early return when the clicked
        // option is already selected.
        btnBgDirectionVertical.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVertical");
                btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVerticalSelected");

                btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontalSelected");
                btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");

                btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonalSelected");
                btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");

                backgroundDirection = 1;

            }
        });
        bgDirectoinContainer.getChildren().add(btnBgDirectionVertical);

        btnBgDirectionHorizontal = new Button("");
        btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");
        btnBgDirectionHorizontal.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVerticalSelected");
                btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");

                btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontal");
                btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontalSelected");

                btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonalSelected");
                btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");

                backgroundDirection = 2;

            }
        });
        bgDirectoinContainer.getChildren().add(btnBgDirectionHorizontal);

        btnBgDirectionDiagonal = new Button("");
        btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");
        btnBgDirectionDiagonal.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVerticalSelected");
                btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");

                btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontalSelected");
                btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");

                btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonal");
                btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonalSelected");

                backgroundDirection = 3;

            }
        });
        bgDirectoinContainer.getChildren().add(btnBgDirectionDiagonal);


        return bgDirectoinContainer;

    }


    /**
     * Builds three mutually exclusive buttons for vertical text alignment, storing 1 (top), 2
     * (middle) or 3 (bottom) in textAlignVertical, with the same early return and style-class swap
     * as getHorizontalOptions.
     */
    private HBox getVerticalOptions() {
        HBox textContainer = new HBox(10);

        btnTextAlignTop = new Button("");
        btnTextAlignTop.getStyleClass().add("btnTextAlignTop");
        btnTextAlignTop.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Re-clicking the active option returns early, leaving the style classes as they
                // are.
                if (textAlignVertical == 1) {
                    return;
                }
                btnTextAlignTop.getStyleClass().remove("btnTextAlignTop");
                btnTextAlignTop.getStyleClass().add("btnTextAlignTopSelected");

                btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddleSelected");
                btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");

                btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottomSelected");
                btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");

                textAlignVertical = 1;

            }
        });
        textContainer.getChildren().add(btnTextAlignTop);

        btnTextAlignMiddle = new Button("");
        btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");
        btnTextAlignMiddle.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same pattern, for middle (2).
                if (textAlignVertical == 2) {
                    return;
                }
                btnTextAlignTop.getStyleClass().remove("btnTextAlignTopSelected");
                btnTextAlignTop.getStyleClass().add("btnTextAlignTop");

                btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddle");
                btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddleSelected");

                btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottomSelected");
                btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");

                textAlignVertical = 2;

            }
        });
        textContainer.getChildren().add(btnTextAlignMiddle);

        btnTextAlignBottom = new Button("");
        btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");
        btnTextAlignBottom.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same pattern, for bottom (3).
                if (textAlignVertical == 3) {
                    return;
                }
                btnTextAlignTop.getStyleClass().remove("btnTextAlignTopSelected");
                btnTextAlignTop.getStyleClass().add("btnTextAlignTop");

                btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddleSelected");
                btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");

                btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottom");
                btnTextAlignBottom.getStyleClass().add("btnTextAlignBottomSelected");

                textAlignVertical = 3;

            }
        });
        textContainer.getChildren().add(btnTextAlignBottom);

        return textContainer;

    }

    /**
     * Returns an empty, 10 pixel spaced box for the center region.
     */
    private VBox getMiddelControls() {
        VBox box = new VBox(10);

        return box;
    }

    /**
     * Returns an empty, 10 pixel spaced box for the right region.
     */
    private VBox getRightControls() {
        VBox box = new VBox(10);

        return box;
    }

    /**
     * Builds the start and end pickers for the background gradient plus a button that copies the
     * start colour into the end picker.
     */
    private HBox getBackgroundColors() {
        HBox row = new HBox(10);

        colorPickerBackground = new ColorPicker();
        row.getChildren().add(colorPickerBackground);

        colorPickerBackgroundGradient = new ColorPicker();
        colorPickerBackgroundGradient.setLayoutX(130);

        if (OSUtils.isMacOs()) {
            colorPickerBackgroundGradient.setLayoutX(130 + 14);
        }
        row.getChildren().add(colorPickerBackgroundGradient);

        Button btnSyncColors = new Button(Messages.getString("Button.Sync_colors"));
        btnSyncColors.getStyleClass().add("StandardButtonDarker");
        btnSyncColors.setMaxWidth(80);
        // Copies only the start colour into the end picker; the start picker is left unchanged.
        btnSyncColors.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                colorPickerBackgroundGradient.setValue(colorPickerBackground.getValue());
            }
        });
        row.getChildren().add(btnSyncColors);

        return row;
    }

    /**
     * Builds the icon row: a read-only-by-use text field showing the chosen image and a button
     * that opens a menu offering a file from disk or an icon pack.
     */
    private HBox getIconChange() {
        HBox row = new HBox(10);

        iconChangeTextfield = new TextField();
        iconChangeTextfield.getStyleClass().add("StandardTextfield");
        iconChangeTextfield.setPrefWidth(200);
        iconChangeTextfield.setMaxWidth(200);

        final Button openFile = new Button(Messages.getString("Button.Change_Image"));
        openFile.getStyleClass().add("StandardButtonDarker");
        openFile.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(final ActionEvent e) {
                final ContextMenu menu = createOpenMenu();
                // The menu's screen position adds the window origin to the layout offsets of the
                // button's parent and grandparent, plus fixed offsets (210 across; the button
                // height, 36 and 72 down), placing it near the button without reading the button's
                // screen bounds.
                menu.show(
                        ref,
                        ref.getX() + openFile.getParent().getLayoutX() + openFile.getParent().getParent().getLayoutX() + 210,
                        ref.getY() + openFile.getHeight() + 36 + 72 + openFile.getLayoutY() + openFile.getParent().getLayoutY() + openFile.getParent().getParent().getLayoutY());
            }
        });

        row.getChildren().add(iconChangeTextfield);
        row.getChildren().add(openFile);
        return row;
    }

    /**
     * Builds the two-item menu that chooses the icon source; each item hands off to the matching
     * action method.
     */
    private ContextMenu createOpenMenu() {

        final ContextMenu popup = new ContextMenu();

        MenuItem itemFromFile = new MenuItem();
        itemFromFile.setText(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
        itemFromFile.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                actionAddIconFile();
            }
        });
        popup.getItems().add(itemFromFile);

        MenuItem itemExportPage = new MenuItem();
        itemExportPage.setText(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
        itemExportPage.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                actionOpenIconPackFile(e);
            }
        });
        popup.getItems().add(itemExportPage);

        return popup;
    }

    /**
     * Lets the user pick a jpg, png or gif, remembers its folder for next time, shows the absolute
     * path in the icon field and imports the file into the icons directory, keeping the returned
     * file name in imageFilename.
     */
    protected void actionAddIconFile() {
        String lastPath = Pref.get().getLastPathIcon();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png", "*.gif"));
        File lastpath = new File(lastPath);
        // The stored folder is used as the start directory only when it still exists; otherwise
        // the chooser keeps its own default.
        if (lastpath.exists()) {
            fileChooser.setInitialDirectory(lastpath);
        }
        File chosenFile = fileChooser.showOpenDialog(this);
        // A null result means the dialog was cancelled, which leaves the field, the preference and
        // imageFilename untouched.
        if (chosenFile != null) {
            Pref.get().setLastPathIcon(chosenFile.getParent());
            iconChangeTextfield.setText(chosenFile.getAbsolutePath());
            imageFilename = addImage(chosenFile.getAbsolutePath());
        }
    }

    /**
     * Opens the icon pack picker with this stage as its owner; this method does not itself change
     * imageFilename.
     */
    protected void actionOpenIconPackFile(ActionEvent e) {
        SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(this);
        stage.show();
    }

    /**
     * Copies the image at path into the icons directory under a new name built from the current
     * time in milliseconds plus an extension, and returns that name only. Extension detection
     * checks whether the lowercased path contains ".jpg" and then ".gif", so "C:/pics/Logo.GIF"
     * gives ".gif" and any path containing neither gives ".png". Only gifs are copied byte for
     * byte; every other image is scaled to fit 128 by 128 and written as ARGB.
     */
    private String addImage(String path) {

        String fromFile = path;
        boolean resizeIcon = true;
        String extension = ".png";

        if (fromFile.toLowerCase().contains(".jpg")) {
            extension = ".jpg";
        }

        // The gif check runs second, so a path containing both ".jpg" and ".gif" ends up as a gif
        // and is copied, not resized.
        if (fromFile.toLowerCase().contains(".gif")) {
            extension = ".gif";
            resizeIcon = false;
        }

        // Example: importing at 1700000000000 ms a file ending in ".png" yields
        // "1700000000000.png".
        String filename = new Date().getTime() + extension;
        String destinationPath = Api.getIconsDir() + File.separator + filename;

        try {
            if (resizeIcon) {
                // Thumbnailator keeps the aspect ratio while fitting within 128 by 128, and picks
                // the output format from the destination extension.
                Thumbnails.of(fromFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
            } else {
                Files.copy(new File(fromFile), new File(destinationPath));
            }
        } catch (IOException error) {
            destinationPath = "";

        }
        return filename;

    }

    /**
     * Imports the given image the same way as a file picked from disk, showing its absolute path
     * and keeping the copied name in imageFilename.
     */
    public void setImage(File file) {
        iconChangeTextfield.setText(file.getAbsolutePath());
        imageFilename = addImage(file.getAbsolutePath());
    }

    /**
     * Puts the dialog into edit mode for an existing action and loads its settings into every
     * control. The action must be a ChangeButtonVisualsAction, or the first cast throws
     * ClassCastException, and the constructor must have built the controls already. Loading order
     * matters: the alignment and direction fields are set before the switches that restyle their
     * buttons.
     */
    public void setData(BaseAction editAction) {

        this.editAction = editAction;
        isEditing = true;

        chkTitle.setSelected(((ChangeButtonVisualsAction) editAction).isChangeTitle());
        chkIcon.setSelected(((ChangeButtonVisualsAction) editAction).isChangeIcon());
        chkBgColor.setSelected(((ChangeButtonVisualsAction) editAction).isChangeBackgroundColors());
        chkChangeTextColor.setSelected(((ChangeButtonVisualsAction) editAction).isChangeTextColor());
        chkChangeFullSizeIcons.setSelected(((ChangeButtonVisualsAction) editAction).isChangeIsFullIcon());
        chkChangeRoundedCorners.setSelected(((ChangeButtonVisualsAction) editAction).isChangeIsRounded());
        chkChangeTextAlignemtHor.setSelected(((ChangeButtonVisualsAction) editAction).isChangeAlignHor());
        chkChangeTextAlignemtVert.setSelected(((ChangeButtonVisualsAction) editAction).isChangeAlignVert());
        chkChangeTransparentBg.setSelected(((ChangeButtonVisualsAction) editAction).isChangeIsTransparent());
        chkChangeTextSize.setSelected(((ChangeButtonVisualsAction) editAction).isChangeTextSize());
        chkChangeBackgroundDirection.setSelected(((ChangeButtonVisualsAction) editAction).isChangeBackgroundDirection());

        titleChangeTextfield.setText(((ChangeButtonVisualsAction) editAction).getNewTitle());
        // The icon field shows the stored file name rather than a full path, because only the name
        // inside the icons directory is kept.
        iconChangeTextfield.setText(((ChangeButtonVisualsAction) editAction).getFilename());

        // Keeps the existing icon name, so saving without picking a new image keeps the same file.
        imageFilename = ((ChangeButtonVisualsAction) editAction).getFilename();

        cbBackgroundTransparent.setSelected(((ChangeButtonVisualsAction) editAction).isBackgroundTransparent());
        cbIconStretched.setSelected(((ChangeButtonVisualsAction) editAction).isFullsizeIcon());
        cbRoundedCorners.setSelected(((ChangeButtonVisualsAction) editAction).isRoundedCorners());
        // The stored ints are ARGB; passing true to the AWT Color constructor keeps their alpha
        // byte instead of forcing full opacity.
        colorPickerBackground.setValue(ColorUtil.convertAwtColorToJavaFXColor(new java.awt.Color(((ChangeButtonVisualsAction) editAction).getStartColor(), true)));
        colorPickerBackgroundGradient.setValue(ColorUtil.convertAwtColorToJavaFXColor(new java.awt.Color(((ChangeButtonVisualsAction) editAction).getEndColor(), true)));
        colorPickerText.setValue(ColorUtil.convertAwtColorToJavaFXColor(new java.awt.Color(((ChangeButtonVisualsAction) editAction).getTextColor(), true)));

        textAlignVertical = ((ChangeButtonVisualsAction) editAction).getTextAlignmentVertical();
        textAlignHorizontal = ((ChangeButtonVisualsAction) editAction).getTextAlignmentHorizontal();

        int textSize = ((ChangeButtonVisualsAction) editAction).getTextSize();
        // -1 is the automatic size marker written by the save handler; any other value is shown as
        // its number, for example 18 as "18".
        if (textSize == -1) {
            comboTextSize.setValue("Auto");
        } else {
            comboTextSize.setValue(textSize + "");
        }

        // Marks the stored vertical alignment as selected; a value outside 1 to 3, such as the 0
        // of an action that never had one chosen, leaves all three buttons unchanged.
        switch (textAlignVertical) {
            case 1:
                btnTextAlignTop.getStyleClass().remove("btnTextAlignTop");
                btnTextAlignTop.getStyleClass().add("btnTextAlignTopSelected");

                btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddleSelected");
                btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");

                btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottomSelected");
                btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");

                break;
            case 2:
                btnTextAlignTop.getStyleClass().remove("btnTextAlignTopSelected");
                btnTextAlignTop.getStyleClass().add("btnTextAlignTop");

                btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddle");
                btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddleSelected");

                btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottomSelected");
                btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");
                break;
            case 3:
                btnTextAlignTop.getStyleClass().remove("btnTextAlignTopSelected");
                btnTextAlignTop.getStyleClass().add("btnTextAlignTop");

                btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddleSelected");
                btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");

                btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottom");
                btnTextAlignBottom.getStyleClass().add("btnTextAlignBottomSelected");
                break;
        }

        // Same for horizontal alignment; values outside 4 to 6 leave the buttons unchanged.
        switch (textAlignHorizontal) {
            case 4:
                btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeft");
                btnTextAlignLeft.getStyleClass().add("btnTextAlignLeftSelected");

                btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenterSelected");
                btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");

                btnTextAlignRight.getStyleClass().remove("btnTextAlignRightSelected");
                btnTextAlignRight.getStyleClass().add("btnTextAlignRight");

                break;
            case 5:
                btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeftSelected");
                btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");

                btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenter");
                btnTextAlignCenter.getStyleClass().add("btnTextAlignCenterSelected");

                btnTextAlignRight.getStyleClass().remove("btnTextAlignRightSelected");
                btnTextAlignRight.getStyleClass().add("btnTextAlignRight");
                break;
            case 6:
                btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeftSelected");
                btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");

                btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenterSelected");
                btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");

                btnTextAlignRight.getStyleClass().remove("btnTextAlignRight");
                btnTextAlignRight.getStyleClass().add("btnTextAlignRightSelected");
                break;
        }
        
        
        
        

        // Loaded just before its switch so the direction buttons reflect the stored value; values
        // outside 1 to 3 leave them unstyled while the field still holds the stored number.
        backgroundDirection = ((ChangeButtonVisualsAction) editAction).getBackgroundDirection();

        switch (backgroundDirection) {
            case 1:
                btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVertical");
                btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVerticalSelected");

                btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontalSelected");
                btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");

                btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonalSelected");
                btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");

                break;

            case 2:
                btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVerticalSelected");
                btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");

                btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontal");
                btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontalSelected");

                btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonalSelected");
                btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");

                break;

            case 3:
                btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVerticalSelected");
                btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");

                btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontalSelected");
                btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");

                btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonal");
                btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonalSelected");

                break;

        }


    }
}
