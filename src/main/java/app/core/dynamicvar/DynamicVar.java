package app.core.dynamicvar;

import app.core.states.StateInfo;

/**
 * A variable that can be used in texts by its code (e.g. "$obs_cpu").
 * Its formatter replaces the code in a text with the current value.
 */
public class DynamicVar {

    public static final String DEFAULT_COLOR_HEX = "#4986e7";

    private String id;
    private String name;
    private String code;
    private Formatter formatter;
    private boolean excludedFromEvents;
    private boolean excludedFromIfStatements;

    private DynamicVar() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getColorHex() {
        return DEFAULT_COLOR_HEX;
    }

    public boolean isExcludedFromEvents() {
        return excludedFromEvents;
    }

    public boolean isExcludedFromIfStatements() {
        return excludedFromIfStatements;
    }

    /**
     * Replaces this variable's code in the text with its current value.
     *
     * @return the text with the code replaced, or the text as it was
     */
    public String format(String text) {
        if (formatter == null || text == null || code == null || !text.contains(code)) {
            return text;
        }
        String result = formatter.format(this, text);
        return result != null ? result : text;
    }

    /**
     * Replaces the code of the variable in the text with the current value.
     */
    @FunctionalInterface
    public interface Formatter {
        String format(DynamicVar var, String text);
    }

    public static class Builder {

        private DynamicVar var = new DynamicVar();

        public Builder id(String id) {
            var.id = id;
            return this;
        }

        public Builder name(String name) {
            var.name = name;
            return this;
        }

        public Builder code(String code) {
            var.code = code;
            return this;
        }

        public Builder setFormatter(Formatter formatter) {
            var.formatter = formatter;
            return this;
        }

        /**
         * Id, name and code from the state, formatted with the state's current value.
         */
        public Builder fromState(StateInfo state) {
            var.id = state.id;
            var.name = state.prettyName;
            var.code = state.code;
            var.formatter = new SimpleDynamicVarStringStateFormatter(state.code, state.id);
            return this;
        }

        public Builder excludeFromEvents() {
            var.excludedFromEvents = true;
            return this;
        }

        public Builder excludeFromIfStatements() {
            var.excludedFromIfStatements = true;
            return this;
        }

        public DynamicVar build() {
            DynamicVar result = var;
            var = new DynamicVar();
            return result;
        }
    }
}
