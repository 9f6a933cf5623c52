package app.core.dynamicvar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named group of dynamic variables and sub groups, kept in the order they were added.
 */
public class DynamicGroup {

    private String name;
    // DynamicVar and DynamicGroup entries in order of adding
    private List<Object> entries = new CopyOnWriteArrayList<>();

    public DynamicGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicGroup add(DynamicVar var) {
        entries.add(var);
        return this;
    }

    public DynamicGroup add(DynamicGroup group) {
        entries.add(group);
        return this;
    }

    /**
     * @return the variables and sub groups of this group, in order of adding
     */
    public List<Object> getEntries() {
        return new ArrayList<>(entries);
    }

    /**
     * Replaces the codes of this group's variables in the text, depth first in order of adding.
     */
    String replaceCodes(String text) {
        for (Object entry : entries) {
            if (text == null) {
                return null;
            }
            if (entry instanceof DynamicGroup group) {
                text = group.replaceCodes(text);
            } else if (entry instanceof DynamicVar var) {
                try {
                    text = var.format(text);
                } catch (Exception e) {
                    System.out.println("DYNAMIC VAR ERROR (" + var.getCode() + "): " + e);
                }
            }
        }
        return text;
    }

    /**
     * @return the variable with exactly this code, searching depth first, or null
     */
    DynamicVar findByCode(String code) {
        for (Object entry : entries) {
            if (entry instanceof DynamicGroup group) {
                DynamicVar found = group.findByCode(code);
                if (found != null) {
                    return found;
                }
            } else if (entry instanceof DynamicVar var) {
                if (var.getCode() != null && var.getCode().equals(code)) {
                    return var;
                }
            }
        }
        return null;
    }
}
