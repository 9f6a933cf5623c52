package app.core.views;

import javafx.scene.text.Text;

/**
 * Rich text part wrapper
 * Simple wrapper for a text part
 */
public class RichTextElementWrapper extends Text {

    private int startCharacterIndex = 0;

    /**
     * currentIndex is the offset of this text part within the editor's raw text.
     */
    public RichTextElementWrapper(String text, int currentIndex) {
        super(text);
        setStyle("-fx-cursor: text;");
        this.startCharacterIndex = currentIndex;
    }

    /**
     * Guess the character index within this part closest to an X coordinate
     * @param x
     * @return
     */
    public int getRelativeCharacterPosition(int x) {
        // Starting at x means index 0 wins unless some prefix ends strictly closer; ties keep the
        // earlier index. Example: prefix widths 7 and 14 with x=10 give distances 3 and 4, so the
        // result is 1.
        int closestDistance = x;
        int closestCharacterIndex = 0;

        String full = getText();
        int len = full.length();
        for (int i = 1; i <= len; i++) {
            // A new Text node is measured for every prefix length, so the cost grows with the
            // length of the part.
            Text tmp = new Text(full.substring(0, i));
            int distance = Math.abs(x - (int)tmp.getLayoutBounds().getWidth());

            if (distance < closestDistance) {
                closestDistance = distance;
                closestCharacterIndex = i;
            }
        }
        return closestCharacterIndex;
    }

    /**
     * What is the caret position in the raw text?
     * Applies an offset
     * @param x
     * @return
     */
    public int getCharacterPosition(int x) {
        return getRelativeCharacterPosition(x) + startCharacterIndex;
    }
}
