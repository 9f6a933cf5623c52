package app.core.api;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.DropDownMultiLevel;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.ValueSpinner;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.util.Callback;

/**
 * This class helps to create one inline action in the row. It creates stylish UI
 * elements and adds them to itself for the representation in the list.
 */
public class InlineActionContainer extends HBox {

    public static final int SECTION_START = 1;
    public static final int SECTION_MIDDLE = 2;
    public static final int SECTION_END = 3;
    public static final int SECTION_FULL = 4;

    private String color;
    private String colorSecond;
    private boolean isEvent = false;

    public InlineActionContainer(BaseAction action) {
        isEvent = action.isEvent();

        // Event rows get no bottom padding, unlike normal rows with 1 px.
        if (isEvent) {
            setStyle("-fx-padding: 1 0 0 0");
        } else {
            setStyle("-fx-padding: 1 0 1 0");
        }

        // The action's "kColorIndex" info must be an Integer, or the cast fails here. The same
        // index picks both the section fill (color) and the darker fill used for labels and inner
        // controls (colorSecond).
        color = ColorUtil.getHexStringFromColor(
                ThemeUtil.currentTheme.getPrimaryColor((Integer) action.getInfo("kColorIndex")));
        colorSecond = ColorUtil.getHexStringFromColor(
                ThemeUtil.currentTheme.getDarkColor((Integer) action.getInfo("kColorIndex")));
    }

    /*================================ INTERFACE TYPE ============================================================*/

    public Label addLabelDark(int sectionType, String text) {
        // Uses the darker colour that the inner controls in the other sections use as their fill.
        return addColoredLabel(sectionType, text, colorSecond, false);
    }

    public Label addLabel(int sectionType, String text) {
        return addColoredLabel(sectionType, text, color, false);
    }

    public Label addLabel(int sectionType, String text, boolean removeSideMargins) {
        return addColoredLabel(sectionType, text, color, removeSideMargins);
    }

    /**
     * Each call appends to the right end of this HBox, so calls must go in display order. Use
     * START for the first piece, END for the last, and FULL for a single piece that fills the row
     * alone.
     */
    private Label addColoredLabel(int sectionType, String text, String color,
                                  boolean noSideMargins) {
        String css = "";

        // Padding is top, right, bottom, left. Outer edges of a row get 20 px, and inner edges get
        // 10 px, or 0 when noSideMargins is set. SECTION_FULL pads 20 on both sides either way.
        // Unknown section types are padded like SECTION_MIDDLE.
        switch (sectionType) {
            case SECTION_START:
                if (noSideMargins) {
                    css += "-fx-padding: 0 0 0 20;";
                } else {
                    css += "-fx-padding: 0 10 0 20;";
                }
                break;
            case SECTION_MIDDLE:
                if (noSideMargins) {
                    css += "-fx-padding: 0 0 0 0;";
                } else {
                    css += "-fx-padding: 0 10 0 10;";
                }
                break;
            case SECTION_END:
                if (noSideMargins) {
                    css += "-fx-padding: 0 20 0 0;";
                } else {
                    css += "-fx-padding: 0 10 0 10;";
                }
                break;
            case SECTION_FULL:
                if (noSideMargins) {
                    css += "-fx-padding: 0 20 0 20;";
                } else {
                    css += "-fx-padding: 0 20 0 20;";
                }
                break;
            default:
                if (noSideMargins) {
                    css += "-fx-padding: 0 0 0 0;";
                } else {
                    css += "-fx-padding: 0 10 0 10;";
                }
                break;
        }

        Label label = new Label(text);
        css += "-fx-background-color: " + color + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        label.setStyle(css);
        getChildren().add(label);

        return label;
    }

    /**
     * Radii are in CSS order: top-left, top-right, bottom-right, bottom-left. In event rows, START
     * and END keep their bottom corners square, matching the zero bottom padding set in the
     * constructor. MIDDLE and any unknown type are square on all sides, so consecutive sections
     * join into one band.
     */
    private String createCssCorners(int sectionType) {
        switch (sectionType) {
            case SECTION_START:
                if (isEvent) {
                    return "-fx-background-radius: 10 0 0 0;";
                }
                return "-fx-background-radius: 10 0 0 10;";
            case SECTION_END:
                if (isEvent) {
                    return "-fx-background-radius: 0 10 0 0;";
                }
                return "-fx-background-radius: 0 10 10 0;";
            // SECTION_FULL rounds all four corners in event rows and only the top two otherwise.
            case SECTION_FULL:
                if (isEvent) {
                    return "-fx-background-radius: 10 10 10 10;";
                }
                return "-fx-background-radius: 10 10 0 0;";
            default:
                return "-fx-background-radius: 0 0 0 0;";
        }
    }

    /*================================ DATA ============================================================*/

    /**
     * Adds a list of given objects to the container and calls the listener when the selected value
     * is changed (should be implemented in the outside class, which uses this object).
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param clss        type of objects in the list
     * @param defaultValue default value that will be selected on start
     * @param dataArray list of objects that will be added to the list
     * @param onDataChangeListener event listener which will be called when the value is changed
     * @param <T> this type can be any kind of object class
     *
     * @return the created combo box
     */
    public <T> ComboBox<T> addList(int sectionType, Class<?> clss, T defaultValue,
                                       ArrayList<T> dataArray, UserActionListener onDataChangeListener) {
        // The outer StackPane carries the section colour and corners. The inner control sits on
        // top with its own fully rounded darker fill.
        StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        ComboBox<T> presetList = new ComboBox<>();
        presetList.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
        presetList.setCellFactory(new Callback<ListView<T>, ListCell<T>>() {
            @Override
            public ListCell<T> call(ListView<T> p) {
                return new ListCell<T>() {
                    @Override
                    protected void updateItem(T item, boolean empty) {
                        // Cells are reused while scrolling. The empty branch must clear both text
                        // and style, or a recycled cell keeps a stale item's text and fill. This
                        // factory styles only the rows in the popup list.
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            setText(item.toString());
                            setStyle("-fx-background-color: " + colorSecond + ";");
                        } else {
                            setText(null);
                            setStyle(null);
                        }
                    }
                };
            }
        });
        // getValue may be null when nothing is selected, so listeners must accept a null value.
        presetList.setOnAction((event) -> onDataChangeListener.onValueChanged(presetList.getValue()));

        // The action handler is registered first, so setting the default here already reports it
        // to the listener, because ComboBox fires its action whenever the value changes. A null
        // default is not a change and reports nothing. The default need not be one of dataArray's
        // items, which are only added afterwards.
        presetList.setValue(defaultValue);
        presetList.getItems().addAll(dataArray);

        valueContainer.getChildren().add(presetList);
        getChildren().add(valueContainer);

        return presetList;
    }

    /**
     * Create a text field in the container with given text and reacts to any values changing.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param defaultValue default text in the text field
     * @param onDataChangeListener event listener which will be called when the value is changed
     * @return an object of given text field
     */
    public TextFieldWithTag addText(int sectionType, String defaultValue,
                                    UserActionListener onDataChangeListener) {
        StackPane valueContainer = new StackPane();
        String css = "-fx-background-color: " + color + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;" ;
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        final TextFieldWithTag valueField = new TextFieldWithTag();
        valueField.setColor(colorSecond, color);
        valueField.getTextFieldPart().textProperty()
                .addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                    // A plain TextField starts with "", but whether setText below reaches this
                    // listener depends on TextFieldWithTag.
                    if (!oldValue.equals(newValue)) {
                        onDataChangeListener.onValueChanged(valueField.getTextFieldPart().getText());
                        // Refits after every change so the field width follows the text.
                        valueField.fit();
                    }
                });
        valueField.setText(defaultValue);
        valueField.fit();

        valueContainer.getChildren().add(valueField);
        getChildren().add(valueContainer);

        return valueField;
    }

    /**
     * Adds an integer picker that changes values from onMinValue to onMaxValue with a given step.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param currentValue current value in the integer picker on start
     * @param onMinValue start value to be selected
     * @param onMaxValue end value to be selected
     * @param increaseBy step of the change
     * @param onDataChangeListener event listener which will be called when the value is changed
     * @return an object of given spinner
     */
    public ValueSpinner addIntegerPicker(int sectionType, int currentValue,
                                                 int onMinValue, int onMaxValue, int increaseBy,
                                                 UserActionListener onDataChangeListener) {
        StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 5 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        ValueSpinner brightnessControl = new ValueSpinner();
        brightnessControl.setMinValue(onMinValue);
        brightnessControl.setMaxValue(onMaxValue);
        brightnessControl.setStepValue(increaseBy);
        brightnessControl.setFieldWidth(50);
        brightnessControl.setListener(
                (value, oldValue) -> onDataChangeListener.onValueChanged((int) value));
        brightnessControl.setColor(colorSecond, color);
        // setValue runs after setListener. Whether the start value is reported therefore depends
        // on ValueSpinner.setValue.
        brightnessControl.setValue(currentValue);

        valueContainer.getChildren().add(brightnessControl);
        getChildren().add(valueContainer);
        return brightnessControl;
    }

    /**
     * Adds a double picker that reports the spinner value scaled by 0.1, from onMinValue to
     * onMaxValue with a given step.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param defaultValue default value that will be shown
     * @param onMinValue start value to be selected
     * @param onMaxValue end value to be selected
     * @param increaseBy step of the change
     * @param onDataChangeListener event listener which will be called when the value is changed
     * @return an object of given spinner
     */
    public ValueSpinner addDoublePicker(int sectionType,
                                                double defaultValue, double onMinValue, double onMaxValue, double increaseBy,
                                                UserActionListener onDataChangeListener) {
        StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 5 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        // A new spinner is built per call. Min, max, step and default are all set in spinner
        // units.
        ValueSpinner brightnessControl =
                new ValueSpinner((int) onMinValue, (int) onMaxValue, (int) increaseBy, (int) defaultValue, 10);
        brightnessControl.setFieldWidth(50);
        // The spinner works in whole units, and each change is reported multiplied by 0.1. For
        // example, min 0, max 100, step 5 gives 0.0 to 10.0 in steps of 0.5. Results carry
        // floating-point error: 3 * 0.1 gives 0.30000000000000004. All four double arguments are
        // cast to int first, so 2.5 becomes 2. The default goes to the constructor before this
        // listener exists, so it is not reported.
        brightnessControl.setListener((value, oldValue) ->
                onDataChangeListener.onValueChanged(value * 0.1));
        brightnessControl.setColor(colorSecond, color);

        valueContainer.getChildren().add(brightnessControl);
        getChildren().add(valueContainer);
        return brightnessControl;
    }

    /**
     * Adds a color picker, which helps to select a color. All changes will be reported
     * to the external listener.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param defaultValue default value in int AWT color
     * @param onDataChangeListener an external listener that will be called when the value is changed
     * @return an object of given color picker
     */
    public ColorPicker addColorPicker(int sectionType, int defaultValue,
                                                  UserActionListener onDataChangeListener) {
        StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 5 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        ColorPicker colorPicker = new ColorPicker();
        // defaultValue is an AWT RGB int.
        Color oldColor = new Color(defaultValue);
        javafx.scene.paint.Color convertedColor =
                ColorUtil.convertAwtColorToJavaFXColor(oldColor);
        colorPicker.setValue(convertedColor);
        colorPicker.setOnAction(event -> {
            Color c = ColorUtil.convertFromJavaFXColor(colorPicker.getValue());
            // getRGB returns ARGB with the alpha in the top byte, so the reported Integer is
            // negative for opaque colors. Opaque red is 0xFFFF0000, which is -65536. The incoming
            // defaultValue is read with new Color(int), which ignores the top byte and treats the
            // color as opaque.
            onDataChangeListener.onValueChanged(c.getRGB());
        });
        colorPicker.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0;" +
                "-fx-pref-height: 26px;");

        valueContainer.getChildren().add(colorPicker);
        getChildren().add(valueContainer);
        return colorPicker;
    }

    /**
     * Adds a drop down menu (which opens on click) that helps to pick some particular
     * found text that should be inserted in the text field after selected.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param defaultValue default text in the text field
     * @param onMenuSelectedListener a listener that is triggered when the text is selected
     * @return an object of drop down container
     */
    public DropDownMultiLevel addMultiLevelSelector(int sectionType, String defaultValue,
                                                     DropDownMultiLevel.OnDrowDownClickedListener onMenuSelectedListener) {
        StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 5 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        final DropDownMultiLevel control = new DropDownMultiLevel(onMenuSelectedListener);
        control.setColor(colorSecond, color);
        control.setText(defaultValue);
        control.fit();

        valueContainer.getChildren().add(control);
        getChildren().add(valueContainer);
        return control;
    }

    /**
     * This method adds some Text to the Action (single line, not multiline!) and reports
     * any changes to the listener.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param defaultValue default text in the text field
     * @param onDataChangeListener an external listener that will be called when the value is changed
     * @return an object of given text field
     */
    public TextField addSimpleText(int sectionType, String defaultValue,
                                    UserActionListener onDataChangeListener) {
        StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        final TextField valueField = new TextField();
        // Consuming the request means the built-in cut/copy/paste context menu never opens on this
        // field.
        valueField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
        valueField.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
        // Registered before setText below, so a non-empty default is reported once at creation. A
        // new TextField starts with "", and an empty default causes no change.
        valueField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!oldValue.equals(newValue)) {
                onDataChangeListener.onValueChanged(valueField.getText());
                Tools.autoResizeTextField(valueField);
            }
        });
        valueField.setText(defaultValue);
        Tools.autoResizeTextField(valueField);

        valueContainer.getChildren().add(valueField);
        getChildren().add(valueContainer);

        return valueField;
    }

    /**
     * This method adds a text field with a button, which shows a file chooser dialog.
     * The external listener is called with the path of the selected file.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param defaultValue default file path, which is shown after opening
     * @param onDataChangeListener an external listener that will be called when the value is changed
     * @return an object of given file text field
     */
    public TextFieldWithButton addFile(int sectionType, String defaultValue,
                                       UserActionListener onDataChangeListener) {
        StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        // "..." is the button caption that opens the chooser.
        final TextFieldWithButton appPathController = new TextFieldWithButton("...");
        appPathController.setColor(colorSecond, color);
        appPathController.setText(defaultValue);
        appPathController.fit();
        appPathController.setButtonHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All files", "*.*"));

                // getLastPathFileIo must not return null, because isEmpty is called on it. A
                // stored path that no longer exists is ignored and the chooser opens in its own
                // default directory.
                String lastUsedPath = Pref.get().getLastPathFileIo();
                if (!lastUsedPath.isEmpty()) {
                    File path = new File(lastUsedPath);
                    if (path.exists()) {
                        fileChooser.setInitialDirectory(new File(lastUsedPath));
                    }
                }

                // The dialog is shown with no owner window.
                File chosenFile = fileChooser.showOpenDialog(null);
                if (chosenFile != null) {
                    String path = chosenFile.getAbsolutePath();

                    // Only a path picked in the dialog reaches the listener, and it is reported
                    // before the field shows it. This method attaches no text listener, so text
                    // typed into the field is never reported.
                    onDataChangeListener.onValueChanged(path);
                    appPathController.getTextFieldPart().setText(path);

                    // A chosen file at a filesystem root has no parent. In that case the
                    // remembered directory stays unchanged.
                    if (chosenFile.getParent() != null) {
                        Pref.get().setLastPathFileIo(chosenFile.getParent());
                    }
                }
            }
        });

        valueContainer.getChildren().add(appPathController);
        getChildren().add(valueContainer);
        return appPathController;
    }

    /**
     * This method adds an editable text field which also allows to select a file with a file browser.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param defaultValue default text in the text field
     * @param allowedExtensions list of allowed extensions for the file
     * @param onDataChangeListener an external listener that will be called when the value is changed
     * @return an object of given file text field
     */
    public TextFieldWithButtonAndTag addFileValueEnabled(int sectionType,
                                                                 String defaultValue, ArrayList<String> allowedExtensions,
                                                                 UserActionListener onDataChangeListener) {
        StackPane fileContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        fileContainer.setStyle(css);

        final TextFieldWithButtonAndTag filePathController = new TextFieldWithButtonAndTag("...");
        filePathController.setButtonHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");
                // allowedExtensions must hold at least one pattern in the same form as "*.*";
                // ExtensionFilter rejects an empty list.
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("Files", allowedExtensions));

                String lastUsedPath = Pref.get().getLastPathFileIo();
                if (!lastUsedPath.isEmpty()) {
                    File path = new File(lastUsedPath);
                    if (path.exists()) {
                        fileChooser.setInitialDirectory(path);
                    }
                }

                // A save dialog is used here, so the user may name a file that does not exist yet.
                // addFile uses an open dialog, which only accepts existing files.
                File chosenFile = fileChooser.showSaveDialog(null);
                if (chosenFile != null) {
                    filePathController.setText(chosenFile.getAbsolutePath());

                    if (chosenFile.getParent() != null) {
                        Pref.get().setLastPathFileIo(chosenFile.getParent());
                    }
                }
            }
        });
        filePathController.setColor(colorSecond, color);
        filePathController.setText(defaultValue);
        filePathController.fit();
        // This listener is attached after setText(defaultValue), so the default path is not
        // reported. Later edits, typed or set through the text part, are reported with the new
        // String.
        filePathController.getTextFieldPart().textProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (!oldValue.equals(newValue)) {
                        onDataChangeListener.onValueChanged(newValue);
                        filePathController.fit();
                    }
                });

        fileContainer.getChildren().add(filePathController);
        getChildren().add(fileContainer);

        return filePathController;
    }

    /**
     * Add a text area for a bigger text section. The text area provides an input for Multi Lines.
     *
     * @param sectionType type of this section in the row (START, MIDDLE, END, FULL)
     * @param defaultValue default text in the text area
     * @param onDataChangeListener an external listener that will be called when the value is changed
     * @param onHeightChangeListener an external listener that will be called when the new height of the text area should be changed.
     *                               The first parameter tells, which height is needed.
     * @param useFixedWidthFont true, if a fixed width font should be set to the text area
     * @return an object of given text area
     */
    public TextAreaWithTag addTextArea(int sectionType, String defaultValue,
                                UserActionListener onDataChangeListener, MultiControlListener onHeightChangeListener,
                                boolean useFixedWidthFont) {
        final int HEIGHT_MARGIN = 6;

        StackPane valueContainer = new StackPane();

        String css = "-fx-background-color: " + color + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;";
        css += createCssCorners(sectionType);
        valueContainer.setStyle(css);

        final TextAreaWithTag dataTextfield = new TextAreaWithTag();
        if (useFixedWidthFont) dataTextfield.setFixedSizedFont();
        dataTextfield.setColor(colorSecond, color);
        dataTextfield.getTextAreaPart().textProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (!oldValue.equals(newValue)) {
                        onDataChangeListener.onValueChanged(newValue);
                        dataTextfield.fit();

                        // Every text change reports the new height. onHeightChangeListener must
                        // therefore be non-null, like onDataChangeListener, since neither is
                        // checked.
                        int rowHeight = dataTextfield.getCalculatedHeight();
                        onHeightChangeListener.onHeightChanged(rowHeight);
                    }
                });
        dataTextfield.setText(defaultValue);

        valueContainer.getChildren().add(dataTextfield);
        // The 6 px margin above and below the text area sits inside the coloured container.
        StackPane.setMargin(dataTextfield, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN, 0));

        getChildren().add(valueContainer);

        return dataTextfield;
    }

    /*================================ LISTENER INTERFACES ============================================================*/

    /**
     * Listener that receives the new value of a control in the row.
     */
    public interface UserActionListener {
        /**
         * Will be called on a value change in the row.
         *
         * @param outputValue any possible type can be returned here
         */
        void onValueChanged(Object outputValue);
    }

    /**
     * This event listener is called when the height of a multi line control changes.
     */
    public interface MultiControlListener {
        /**
         * Will be called after a change inside the multicontrol when the height of this
         * multicontrol should be changed.
         *
         * @param newHeight height in pixels, which should be set after this event is called.
         */
        void onHeightChanged(int newHeight);
    }

}
