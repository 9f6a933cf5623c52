/*
 * Builds the controls of a right-hand settings section, each static method creating one control,
 * styling it with CSS classes, wiring in the caller's listener and appending it to the given VBox.
 * Labeled variants first wrap a Label and the control together in an HBox or BorderPane and append
 * that wrapper instead. Every method returns the control itself so the caller can set or read its
 * value later. The class keeps no state, so the order of calls alone sets the top-to-bottom order
 * of rows in the VBox.
 */
package app.core.tpcontrols;

import app.core.objects.IntStringPair;
import app.core.objects.MultiButtonBox;
import app.core.themes.AppThemeManager;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ControlUtil {

	/**
	 * Width is fixed by setting preferred, minimum and maximum to the same value. The listener is
	 * attached to the selected item, so it fires only when a selection is made later by the user
	 * or by the caller. The combo box starts with nothing selected.
	 */
	public static ComboBox<IntStringPair> addIntStringComboxBoxForRightSections(VBox parent, ArrayList<IntStringPair> list, IntStringPair defaultItem, int width, ChangeListener<IntStringPair> listener) {
		ComboBox<IntStringPair> cb = new ComboBox<>();
		cb.getStyleClass().add("RightSectionComboBox");
		cb.setPrefWidth(width);
		cb.setMaxWidth(width);		
		cb.setMinWidth(width);		
		// ListView cells are reused while scrolling, so the empty branch must clear both text and
		// inline style. Otherwise a cell that once showed an item would keep its dark background
		// when blank.
		cb.setCellFactory(listView -> new ListCell<IntStringPair>() {
            @Override
            protected void updateItem(IntStringPair item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.toString());
                    setStyle("-fx-background-color: #333333;");
                }
            }
        });
		cb.getItems().addAll(list);
		cb.getSelectionModel().selectedItemProperty().addListener(listener);
		parent.getChildren().add(cb);
		// The 10-pixel left margin lines this control up with the labels of the labeled rows,
		// which also use a 10-pixel left inset.
		VBox.setMargin(cb, new Insets(0, 0, 0, 10));
		return cb;
	} 

	public static ComboBox<String> addStringComboxBoxForRightSections(VBox parent, ArrayList<String> list, String defaultItem, int width, ChangeListener<String> listener) {
		ComboBox<String> cb = new ComboBox<>();
		cb.getStyleClass().add("StandardComboBox");
		cb.setPrefWidth(width);
		cb.setMaxWidth(width);		
		cb.setMinWidth(width);				
		cb.getItems().addAll(list);
		cb.getSelectionModel().selectedItemProperty().addListener(listener);
		// Lets the mouse wheel step through the items, and the listener sees these changes as
		// ordinary selections. With nothing selected the index is -1, so a positive delta selects
		// index 0 and a negative one computes -2, which Math.max clamps to 0. The ends clamp as
		// well: on the last item a positive delta reselects it. A delta of exactly 0 is not
		// consumed and keeps propagating.
		cb.setOnScroll(event -> {
	        if (event.getDeltaY() > 0) {
	            int next = cb.getSelectionModel().getSelectedIndex() + 1;
	            cb.getSelectionModel().select(Math.min(next, cb.getItems().size() - 1));
	            event.consume();
	        } else if (event.getDeltaY() < 0) {
	            int next = cb.getSelectionModel().getSelectedIndex() - 1;
	            cb.getSelectionModel().select(Math.max(0, next));
	            event.consume();
	        }
	    });		
		parent.getChildren().add(cb);
		VBox.setMargin(cb, new Insets(0, 0, 0, 10));
		return cb;
	}
	
	public static TextArea addTextAreaForRightSections(VBox parent, int width, int rowCount, ChangeListener<String> listener) {
		TextArea ta = new TextArea();
		ta.getStyleClass().add("StandardTextfield");				
		ta.setMaxWidth(width);		
		// The listener fires on every text edit, not on focus loss.
		ta.textProperty().addListener(listener);
		ta.setPrefRowCount(rowCount);
		parent.getChildren().add(ta);
		VBox.setMargin(ta, new Insets(0, 0, 0, 10));		
		return  ta;
	} 

	/**
	 * The label gets whatever part of lblWidth is left after the text area and the label's
	 * 10-pixel left margin. For example, lblWidth 220 and textAreaWidth 100 give a 110-pixel
	 * label, so 10 + 110 + 100 fill the 220.
	 */
	public static TextArea addLabeledTextAreaForRightSections(VBox parent, String lbl, int lblWidth, int textAreaWidth, int textAreaLineCount, ChangeListener<String> listener) {

		HBox textSizeBox = new HBox();

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblTextSize, lblWidth-textAreaWidth-10);
		textSizeBox.getChildren().add(lblTextSize);
		HBox.setMargin(lblTextSize, new Insets(11, 0, 0, 10));

		TextArea ta = new TextArea();
		ta.getStyleClass().add("RightSectionTextarea");		
		ta.setMaxWidth(textAreaWidth);		
		ta.textProperty().addListener(listener);
		ta.setPrefRowCount(textAreaLineCount);
		parent.getChildren().add(ta);
		textSizeBox.getChildren().add(ta);
		parent.getChildren().add(textSizeBox);
		return  ta;

	} 

	/**
	 * Label and combo box sit at opposite ends of a BorderPane of the given width. When
	 * useMagicControlWidth is set, the combo box is pinned to 104 pixels, the same width the color
	 * picker row reserves; otherwise it keeps its own size.
	 */
	public static ComboBox<String> addLabeledStringComboBoxForRightSections(VBox parent, String lbl, ArrayList<String> options, String defaultOptions, int width, boolean useMagicControlWidth, ChangeListener<String> listener) {

		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, width);

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 10));
		ComboBox<String> cb = new ComboBox<>();
		cb.getStyleClass().add("RightSectionComboBox");
		cb.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: #333333;");
                }
            }
        });
		cb.getItems().addAll(options);
		cb.getSelectionModel().selectedItemProperty().addListener(listener);
		// When the flag is false the combo box width is left to CSS and BorderPane layout, so rows
		// of different widths may not line up.
		if(useMagicControlWidth) JavaFXUtils.setNodeExactWidth(cb, 104);
		container.setRight(cb);
		parent.getChildren().add(container);
		return  cb;
	} 
	
	/**
	 * Same layout as the labeled String combo box, but items are shown through
	 * IntStringPair.toString(), both in the dropdown cells and via the same cell-reset rule.
	 */
	public static ComboBox<IntStringPair> addLabeledIntStringComboBoxForRightSections(VBox parent, int width, boolean useMagicControlWidth, String lbl, ArrayList<IntStringPair> options, IntStringPair defaultOptions, ChangeListener<IntStringPair> listener) {

		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, width);

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 10));
		ComboBox<IntStringPair> cb = new ComboBox<>();
		cb.getStyleClass().add("RightSectionComboBox");
		cb.setCellFactory(listView -> new ListCell<IntStringPair>() {
            @Override
            protected void updateItem(IntStringPair item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.toString());
                    setStyle("-fx-background-color: #333333;");
                }
            }
        });
    
		cb.getItems().addAll(options);
		cb.getSelectionModel().selectedItemProperty().addListener(listener);
		if(useMagicControlWidth) JavaFXUtils.setNodeExactWidth(cb, 104);
		container.setRight(cb);
		parent.getChildren().add(container);
		return  cb;
	} 

	/**
	 * The label goes on the left of a BorderPane and the MultiButtonBox on the right. How the
	 * buttons are built from iconNames, orientationType and buttonAreaWidth is up to
	 * MultiButtonBox.
	 */
	public static MultiButtonBox addImageButtonCollection(VBox parent, int orientationType, String lbl, int width, int buttonAreaWidth, ArrayList<String> iconNames, int defaultIndex, MultiButtonBox.MultiButtonChangeListener listener) {

		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, width);

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 10));

		// button type 0: image buttons
		MultiButtonBox buttonContainer = new MultiButtonBox(0, orientationType, iconNames, buttonAreaWidth, listener);
		container.setRight(buttonContainer);

		parent.getChildren().add(container);

		return buttonContainer;
	} 

	/**
	 * Same row layout as the image variant, but the MultiButtonBox is created with button type 1.
	 */
	public static MultiButtonBox addTextButtonCollection(VBox parent, int orientationType, String lbl, int fullWidth, int buttonAreaWidth, ArrayList<String> iconNames, int defaultIndex, MultiButtonBox.MultiButtonChangeListener listener) {

		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, fullWidth);

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 10));

		// button type 1: text buttons
		MultiButtonBox buttonContainer = new MultiButtonBox(1, orientationType, iconNames, buttonAreaWidth, listener);
		container.setRight(buttonContainer);

		parent.getChildren().add(container);

		return buttonContainer;

	}

	/**
	 * Unlike the other rows, the subtitle is a lone Label of fixed width with no wrapper.
	 */
	public static void addSubTitleForRightSections(VBox parent, String text, int width) {
		Label lblTextSize = new Label(text);
		lblTextSize.setPrefWidth(width);
		lblTextSize.setMaxWidth(width);				
		lblTextSize.setMinWidth(width);						
		lblTextSize.getStyleClass().add("SubTitleLabel");
		parent.getChildren().add(lblTextSize);
		VBox.setMargin(lblTextSize, new Insets(0, 0, 0, 10));

	}

	/**
	 * The handler runs on the picker's action event, which fires when the user picks a color.
	 */
	public static ColorPicker addColorPickerForRightSections(VBox parent, EventHandler<ActionEvent> listener) {
		ColorPicker cp = new ColorPicker();
		cp.setOnAction(listener);
		parent.getChildren().add(cp);
		VBox.setMargin(cp, new Insets(0, 0, 0, 10));
		return cp;
	} 

	public static ColorPicker addLabeledColorPickerForRightSections(VBox parent, int width, String lbl, EventHandler<ActionEvent> listener) {

		HBox textSizeBox = new HBox();

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		// The label's width leaves room for a 104-pixel picker and the label's 10-pixel left and
		// 4-pixel right margins. For example, width 220 gives 220 - 104 - 10 - 4 = 102, and 10 +
		// 102 + 4 + 104 = 220.
		JavaFXUtils.setNodeExactWidth(lblTextSize, width-104-10-4);
		textSizeBox.getChildren().add(lblTextSize);
		HBox.setMargin(lblTextSize, new Insets(6, 4, 0, 10));

		ColorPicker cp = new ColorPicker();
		cp.getStyleClass().add("panelControlColorPicker");
		// The theme's current color scheme string is applied as an inline style. Inline style wins
		// over the CSS class rules, so the picker follows the active theme.
		cp.setStyle(AppThemeManager.get().getCurrentColorScheme());
		cp.setOnAction(listener);
		VBox.setMargin(cp, new Insets(0, 0, 0, 0));
		textSizeBox.getChildren().add(cp);
		parent.getChildren().add(textSizeBox);

		return cp;
	} 

	/**
	 * The label takes width minus 95 pixels, for example 125 for a 220-wide row, and the spinner
	 * follows it in the HBox.
	 */
	public static ValueSpinner addLabeledNumberPickerForRightSections(VBox parent, String lbl, int width, int start, int end, int step, int defaultValue, int scale, ValueSpinner.ValueSpinnerListener listener) {

		HBox textSizeBox = new HBox();

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblTextSize, width-95);
		textSizeBox.getChildren().add(lblTextSize);
		HBox.setMargin(lblTextSize, new Insets(6, 4, 0, 10));

		ValueSpinner vs = null;
		// A scale of 1 uses the four-argument constructor; any other scale, including 0 or
		// negatives, is passed on to the five-argument one unchanged.
		if(scale == 1) {
			vs = new ValueSpinner(
					start,
					end,
					step,
					defaultValue);
		}
		else {
			vs = new ValueSpinner(
					start,
					end,
					step,
					defaultValue,
					scale);
		}

		// The listener is set after construction, so it is not attached while the constructor
		// applies defaultValue.
		vs.setListener(listener);
		vs.setColor(
				"#333333",
				"#607080"); 
		textSizeBox.getChildren().add(vs);

		parent.getChildren().add(textSizeBox);

		return vs;
	} 

	public static Switch addLabeledSwitchForRightSections(VBox parent, int width, String lbl, Switch.SwitchListener listener) {

		HBox textSizeBox = new HBox();
		// The row is held at 26 pixels high. The 4-pixel label inset and 2-pixel switch inset
		// place both inside that fixed band.
		JavaFXUtils.setNodeExactHeight(textSizeBox, 26);

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		// The label takes width minus 60 pixels; with the 10-pixel margins on both sides, a 220
		// row gives a 160 label and leaves 40 pixels for the switch.
		JavaFXUtils.setNodeExactWidth(lblTextSize, width-60);
		textSizeBox.getChildren().add(lblTextSize);
		HBox.setMargin(lblTextSize, new Insets(4, 10, 0, 10));

		Switch sw = new Switch(listener);
		HBox.setMargin(sw, new Insets(2, 0, 0, 0));
		textSizeBox.getChildren().add(sw);

		parent.getChildren().add(textSizeBox);
		return sw;
	}

	/**
	 * The row width is fixed at 220 whatever the rest of the section uses, with a "..." button at
	 * the right edge of a BorderPane.
	 */
	public static Button addLabeledButtonForRightSections(VBox parent, String lbl, EventHandler<ActionEvent> listener) {

		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, 220);

		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 10));
		Button btn = new Button("...");
		btn.getStyleClass().add("StandardButtonDarker");
		btn.setOnAction(listener);
		container.setRight(btn);

		parent.getChildren().add(container);
		return btn;
	}
	
}
