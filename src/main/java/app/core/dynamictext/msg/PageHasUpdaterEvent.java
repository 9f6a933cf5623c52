package app.core.dynamictext.msg;

/**
 * Announces a button of the page on the device whose title is updated automatically.
 */
public class PageHasUpdaterEvent {

    private int x;
    private int y;
    private String text;

    /**
     * Values are stored as given; neither the coordinates nor a null text are checked.
     */
    public PageHasUpdaterEvent(int x, int y, String text) {
        this.x = x;
        this.y = y;
        this.text = text;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * @return the text with its dynamic codes, not yet replaced
     */
    public String getText() {
        return text;
    }
}
