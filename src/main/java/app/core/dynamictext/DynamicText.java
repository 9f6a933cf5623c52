package app.core.dynamictext;

/**
 * A text state that can be inserted into a text as its code, e.g. "${value:stateId}".
 */
public class DynamicText {

    private String id;
    private String prettyName;
    private String code;

    public DynamicText(String id, String prettyName, String code) {
        this.id = id;
        this.prettyName = prettyName;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getPrettyName() {
        return prettyName;
    }

    public String getCode() {
        return code;
    }
}
