package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.utils.JavaFXUtils;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Rich text tags with button
 * Text editor showing dynamic variables as tags, with a button to insert them
 */
public class RichTextTagsWithButton extends HBox {

    /**
     * rawText mirrors the ghost field's text and is the only source that recreate parses.
     */
    private String rawText = "";
    private int ghostCaretPosition = 0;
    private int caretPosition = 0;

    private boolean isCaretAdded = false;
    /**
     * Rebuilt from scratch by every recreate call, then copied into textArea in a single step.
     */
    private ArrayList<Node> elements = new ArrayList<>();

    // Blinking effect
    private Timeline timeline;

    // Views
    private StackPane editArea = new StackPane();
    private FlowPane textArea = new FlowPane();
    private Button btn = new Button("+");
    /**
     * The invisible field holds the real text and caret and takes keyboard input; textArea only
     * renders it.
     */
    private TextField ghostField = new TextField();
    private HBox caret = new HBox();

    // Colors
    private String color = "#aa4466";
    private String color2 = "#aa6688";

    // Listener
    private Listener listener;


    /**
     * Default constructor
     * @param listener
     */
    public RichTextTagsWithButton(Listener listener) {
        this.listener = listener;
        elements.clear();

        minWidth(200);

        // Button
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Create popup menu with all variables (even recent ones)
                ContextMenu popup = DynamicTextCollection.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {
                    @Override
                    public void onClickedOption(String value) {
                        // Add something depending on the option!
                        setRawText(rawText.substring(0, ghostCaretPosition) +value+" "+ rawText.substring(ghostCaretPosition, rawText.length()));
                        if (listener != null) listener.onTextChanged(rawText);

                        // After text -> focus, place caret
                        ghostField.requestFocus();
                        // Places the caret right after the inserted value, in front of the added
                        // space.
                        ghostField.positionCaret(ghostCaretPosition + value.length());
                    }
                });
                // MouseInfo gives screen coordinates, which is what ContextMenu.show expects.
                popup.show(btn.getScene().getWindow(),
                        MouseInfo.getPointerInfo().getLocation().x,
                        MouseInfo.getPointerInfo().getLocation().y);
            }
        });

        // Monitor text field
        ghostField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!oldValue.equals(newValue)) {
                // rawText must be set before recreate, because recreate parses the field, not
                // newValue.
                rawText = newValue;
                recreate();
                if (listener != null) listener.onTextChanged(newValue);
                System.err.println("New Raw Text (2): "+rawText);
            }
        });
        ghostField.caretPositionProperty().addListener((observable, oldValue, newValue) -> {
            // Only when focused!
            if (ghostField.isFocused()) {

                ghostCaretPosition = (Integer) newValue;

                // Override for dynamic vars
                int overrideOffset = getOverrideCaretPosition((Integer)newValue - (Integer)oldValue > 0);
                // Repositioning fires this listener again with the corrected position. recreate
                // runs only once the caret is no longer inside a tag.
                if (overrideOffset != 0) {
                    ghostField.positionCaret(ghostCaretPosition + overrideOffset);
                } else {
                    // Redraw since caret has been moved
                    recreate();
                }

                System.out.println("caretPosition=" + newValue);
            }
        });
        // The transparent background and text plus the 1x1 size keep the field invisible while it
        // still takes focus and keys.
        ghostField.setStyle("-fx-background-color:transparent;-fx-text-fill: transparent;");
        JavaFXUtils.setControlSize(ghostField, 1,1);

        // Caret
        caret.setStyle("-fx-background-color: #ffffff;");
        JavaFXUtils.setNodeExactWidth(caret, 1);
        JavaFXUtils.setNodeExactHeight(caret, 16);
        // The negative left margin pulls the caret 2 px into the preceding element.
        FlowPane.setMargin(caret, new Insets(0, 0, 0, -2));

        // Blinking effect
        timeline = new Timeline();
        // Blink cycle: visible at 0 ms, hidden at 500 ms, visible again at 1000 ms, repeating
        // indefinitely.
        KeyValue kv = new KeyValue(caret.visibleProperty(), true);
        KeyFrame kf = new KeyFrame(Duration.millis(0), kv);
        timeline.getKeyFrames().add(kf);
        KeyValue kv2 = new KeyValue(caret.visibleProperty(), false);
        KeyFrame kf2 = new KeyFrame(Duration.millis(500), kv2);
        timeline.getKeyFrames().add(kf2);
        KeyValue kv3 = new KeyValue(caret.visibleProperty(), true);
        KeyFrame kf3 = new KeyFrame(Duration.millis(1000), kv3);
        timeline.getKeyFrames().add(kf3);
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        // Setup text area
        textArea.setVgap(3);
        textArea.setHgap(0);
        textArea.setStyle("-fx-cursor: text;");
        StackPane.setMargin(textArea, new Insets(6, 0, 6, 0));

        // Add elements as children
        editArea.getChildren().add(textArea);
        // Added after textArea, so it is stacked on top of it.
        editArea.getChildren().add(ghostField);
        HBox.setMargin(btn, new Insets(6, 0, 0, 0));

        getChildren().addAll(editArea, btn);
    }


    /**
     * Return an override caret position if over a DynamicVariable
     * @return
     */
    private int getOverrideCaretPosition(boolean isForward) {
        // Iterate over elements and count to caret position and if hit: direction?
        int currentIndex = 0;
        for (Node node : elements) {
            if (node instanceof RichTextElementWrapper) {
                currentIndex += ((RichTextElementWrapper)node).getText().length();
                // A caret inside plain text needs no correction.
                if (ghostCaretPosition < currentIndex) {
                    // NO OVERRIDE for text is needed!
                    return 0;
                }
            } else if (node instanceof DynamicVarTagView) {
                // The +1 counts the space that follows each tag; this must match recreate's
                // counting.
                currentIndex += ((DynamicVarTagView)node).getCode().length() + 1; // including space
                if (ghostCaretPosition < currentIndex) {
                    if (isForward) {
                        // Forward jumps past the tag and its space. Example: tag at 4 with code
                        // length 3 gives end 8, so caret 5 moves by +3.
                        return currentIndex - ghostCaretPosition;
                    } else {
                        // Backward moves back by the code length. Example: caret 7 with code
                        // length 3 moves to 4.
                        return -((DynamicVarTagView)node).getCode().length();
                    }
                }
            }
        }

        // A caret past all elements needs no correction.
        return 0;
    }

    /**
     * Set the raw text to be edited
     * @param rawText
     */
    public void setRawText(String rawText) {
        this.rawText = rawText;
        // If the text differs, setText triggers the text listener, which sets rawText and
        // rebuilds. The next call covers unchanged text.
        ghostField.setText(rawText);
        recreate();
        System.err.println("New Raw Text (1): "+rawText);
    }



    /**
     * Set the color for this view
     * @param color
     */
    public void setColor(String color,String color2) {
        this.color = color;
        this.color2 = color2;
        // Styles are applied only through setColor.
        update();
    }



    /**
     * Update UI after raw text has been changed!
     */
    private void recreate() {
        // Stop blinking
        timeline.stop();

        // Clear elements
        elements.clear();
        isCaretAdded = false;

        // Parse raw text and identify DynamicVariables by their tags

        // Cut of elements one by one
        String cutRawText = rawText;
        int varLocation = -1; // Location of next $
        int currentIndex = 0;
        // Each pass handles the text before the next "$", then one tag running up to the next
        // space.
        while ( (varLocation = cutRawText.indexOf("$")) > -1) {

            // Create new entry to fill with content until next variable or EOF
            String before = cutRawText.substring(0, varLocation);
            if (!before.trim().isEmpty()) {
                // Create node for text element
                // Split everything by space then
                String[] words = before.split(" ");
                for (String word : words) {
                    if (!word.trim().isEmpty()) {
                        // Add trailing space before continuing
                        word = word.trim() + " ";

                        // Check if caret is within this element
                        int nextIndex = currentIndex + word.length();
                        // A caret inside this word splits it into two text nodes with the caret
                        // between them.
                        if (!isCaretAdded && nextIndex > ghostCaretPosition) {

                            // Found insertion location!
                            int relativePosition = ghostCaretPosition - currentIndex;
                            // A negative offset means the caret lies before this word. The word is
                            // added whole, and a later check places the caret.
                            if (relativePosition > -1) {
                                String first = word.substring(0, relativePosition);
                                String second = word.substring(relativePosition);
                                addTextElement(first, currentIndex);
                                addCaret();
                                addTextElement(second, currentIndex + relativePosition);
                            } else {
                                System.err.println("missed caret? caret: "+ghostCaretPosition+", currentIndex: "+currentIndex+", nextIndex: "+nextIndex+", word: "+word);
                                addTextElement(word, currentIndex);
                            }

                        } else {
                            // Add wrapped part with fixed currentIndex for caret calculations
                            addTextElement(word, currentIndex);
                        }

                        currentIndex += word.length();
                    }
                }
            }

            // Caret before this tag
            if (!isCaretAdded && ghostCaretPosition <= currentIndex) {
                addCaret();
            }

            // Add Dynamic var view
            cutRawText = cutRawText.substring(varLocation);
            int nextSpace = cutRawText.indexOf(" ");
            if (nextSpace > -1) {
                // The tag excludes the space. The rest keeps that space as its first character,
                // and split later drops it as an empty piece.
                final String tag = cutRawText.substring(0, nextSpace);
                // The callback captures this tag string, which removeTag uses for the deletion
                // length.
                DynamicVarTagView part = new DynamicVarTagView(tag, currentIndex, tagView -> removeTag(tagView, tag));
                FlowPane.setMargin(part, new Insets(0, 3, 0, 3)); // each part gets a margin
                elements.add(part);

                cutRawText = cutRawText.substring(nextSpace); // Continue from here
                currentIndex += tag.length() + 1; // including space
            } else {
                // Only this one, no more text!
                final String tag = cutRawText.substring(0);
                DynamicVarTagView part = new DynamicVarTagView(tag, currentIndex, tagView -> removeTag(tagView, tag));
                FlowPane.setMargin(part, new Insets(0, 3, 0, 3)); // each part gets a margin
                elements.add(part);

                cutRawText = "";
                currentIndex += tag.length() + 1; // including space
            }
        }

        // After that: If possible, we have a text tail
        if (!cutRawText.trim().isEmpty()) {
            // Create node for tail element (no more tags in between)

            // Split everything by space then
            String[] words = cutRawText.split(" ");
            for (String word : words) {
                if (!word.trim().isEmpty()) {
                    // Add trailing space before continuing
                    word = word.trim() + " ";

                    // Check if caret is within this element
                    int nextIndex = currentIndex + word.length();
                    if (!isCaretAdded && nextIndex > ghostCaretPosition) {

                        // Found insertion location!
                        int relativePosition = ghostCaretPosition - currentIndex;
                        if (relativePosition > -1) {
                            String first = word.substring(0, relativePosition);
                            String second = word.substring(relativePosition);
                            addTextElement(first, currentIndex);
                            addCaret();
                            addTextElement(second, currentIndex + relativePosition);
                        } else {
                            System.err.println("missed caret? caret: "+ghostCaretPosition+", currentIndex: "+currentIndex+", nextIndex: "+nextIndex+", word: "+word);
                            addTextElement(word, currentIndex);
                        }

                    } else {
                        addTextElement(word, currentIndex);
                    }
                    currentIndex += word.length();
                }
            }
        }

        // Caret not placed yet: place it at the end
        if (!isCaretAdded) {
            // A caret not placed inside any word or before any tag goes at the end.
            addCaret();
        }

        // Show those elements ONCE!
        textArea.getChildren().clear();
        // The children are replaced in one go rather than added node by node during parsing.
        textArea.getChildren().addAll(elements);
    }

    /**
     * Add caret at end/or relative position
     */
    private void addCaret() {
        // The same caret node is reused; isCaretAdded keeps it to once per rebuild.
        elements.add(caret);
        isCaretAdded = true;
        timeline.play(); // Restart animation
    }

    /**
     * Add wrapped text element at current position
     * @param word
     * @param currentIndex
     */
    private void addTextElement(String word, int currentIndex) {
        RichTextElementWrapper part = new RichTextElementWrapper(word, currentIndex);
        part.setFill(Color.WHITE);

        // Clicking places the caret at the clicked character
        part.setOnMouseClicked(event -> {
            ghostField.requestFocus();
            // event.getX() is in the text node's coordinates; getCharacterPosition adds the part's
            // offset to give a raw-text index.
            ghostField.positionCaret(part.getCharacterPosition((int) event.getX()));
            // Rebuilds explicitly, because clicking the current caret position does not fire the
            // caret listener.
            recreate();
        });
        elements.add(part);
    }

    /**
     * React to remove click from tag view
     * @param view
     * @param tag
     */
    private void removeTag(DynamicVarTagView view, String tag) {
        // Manipulate raw text
        int pos = view.getStartCharacterIndex();
        // Only the tag's characters are deleted; the space that followed it stays in the raw text.
        int endpos = pos + tag.length();
        StringBuffer text = new StringBuffer(rawText);
        // pos comes from the tag view's start index as counted by recreate.
        text.delete(pos, endpos);

        // Set as new raw text!
        setRawText(text.toString());
        if (listener != null) listener.onTextChanged(rawText);

        // Re-render!
        recreate();
    }

    /**
     * Update node
     */
    private void update() {
        // Text area update
        textArea.setStyle("-fx-background-color: "+color+";");
        textArea.setPadding(new Insets(5, 10, 5, 10));


        // Button
        btn.setStyle("-fx-background-color: "+color+";" +
                "	-fx-pref-height: 26px;" +
                "	-fx-min-height: 26px;" +
                "	-fx-max-height: 26px;" +
                "	-fx-pref-width: 26px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white "+color2+";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;" );

        JavaFXUtils.setNodeExactHeight(btn, 26);
        JavaFXUtils.setNodeExactWidth(btn, 26);
    }


    /**
     * Calculate recommended height
     * @return
     */
    public int getCalculatedHeight() {
        // Never below 36 px, since textArea reports 0 before its first layout.
        return Math.max((int)textArea.getHeight(), 36);
    }

    /**
     * Listener interface
     */
    public interface Listener {
        void onTextChanged(String newText);
    }



}
