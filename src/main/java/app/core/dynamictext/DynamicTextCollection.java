/*
 * Builds a new ContextMenu on every call, with up to three top-level sections: dynamic variables
 * by group, custom states, and plug-in states by plug-in and category. A section or submenu is
 * added only when it ends up with at least one item, so empty branches never appear. Every leaf
 * item sends its code to the listener. Mnemonic parsing is turned off on the named menus and
 * items, so underscores in names appear literally instead of marking a shortcut key.
 */
package app.core.dynamictext;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;
import app.sdk.Plugin;
import app.sdk.PluginCategory;
import app.sdk.Sdk;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

/**
 * Builds the menu of every code that can be inserted into a text:
 * the dynamic variables, the custom states and the plug-in states.
 */
public class DynamicTextCollection {

    private DynamicTextCollection() {
    }

    public static ContextMenu createStateContextMenu(TagOptionListener listener) {
        ContextMenu menu = new ContextMenu();

        // dynamic variables by group
        for (DynamicGroup group : DynamicVarManager.get().getGroups()) {
            // Groups are built recursively; createGroupMenu returns null when nothing in the group
            // produced an item.
            Menu groupMenu = createGroupMenu(group, listener);
            if (groupMenu != null) {
                menu.getItems().add(groupMenu);
            }
        }

        // custom states
        Menu customStatesMenu = new Menu(Messages.getString("DynamicText.menu_custom_states"));
        addDynamicTexts(customStatesMenu, CustomStateManager.getInstance().getStatesAsDynamicTexts(), listener);
        if (!customStatesMenu.getItems().isEmpty()) {
            menu.getItems().add(customStatesMenu);
        }

        // plug-in states by plug-in and category
        Menu pluginStatesMenu = new Menu(Messages.getString("DynamicText.menu_plugin_states"));
        // Iterates over a copy of the plug-in list, so the loop does not run over the live list.
        for (Plugin plugin : new ArrayList<>(Sdk.get().getPlugins())) {
            // A plug-in with null categories is skipped entirely, even if it has created variables
            // of its own.
            if (plugin == null || !plugin.isAllowed() || plugin.isRemoved() || plugin.getCategories() == null) {
                continue;
            }
            Menu pluginMenu = new Menu(plugin.getName());
            pluginMenu.setMnemonicParsing(false);
            for (PluginCategory cat : plugin.getCategories()) {
                Menu catMenu = new Menu(cat.getName());
                catMenu.setMnemonicParsing(false);
                addDynamicTexts(catMenu, cat.getDynamicTexts(), listener);
                if (!catMenu.getItems().isEmpty()) {
                    pluginMenu.getItems().add(catMenu);
                }
            }
            // A plug-in's own created variables are placed directly in its menu, after its
            // category submenus.
            addDynamicTexts(pluginMenu, plugin.getDynamicCreatedVariables(), listener);
            if (!pluginMenu.getItems().isEmpty()) {
                pluginStatesMenu.getItems().add(pluginMenu);
            }
        }
        if (!pluginStatesMenu.getItems().isEmpty()) {
            menu.getItems().add(pluginStatesMenu);
        }

        return menu;
    }

    /**
     * @return the menu of the group, or null when it holds no variable
     */
    private static Menu createGroupMenu(DynamicGroup group, TagOptionListener listener) {
        Menu groupMenu = new Menu(group.getName());
        groupMenu.setMnemonicParsing(false);
        for (Object entry : group.getEntries()) {
            // Entries that are neither a group nor a variable are ignored.
            if (entry instanceof DynamicGroup subGroup) {
                Menu subMenu = createGroupMenu(subGroup, listener);
                if (subMenu != null) {
                    groupMenu.getItems().add(subMenu);
                }
            } else if (entry instanceof DynamicVar var) {
                groupMenu.getItems().add(createItem(var.getName(), var.getCode(), listener));
            }
        }
        // The empty check applies after recursion, so a group whose only entry is an empty
        // subgroup also returns null and disappears.
        return groupMenu.getItems().isEmpty() ? null : groupMenu;
    }

    private static void addDynamicTexts(Menu menu, List<DynamicText> texts, TagOptionListener listener) {
        if (texts == null) {
            return;
        }
        // Iterates over a copy of the given list, taken before the items are created.
        for (DynamicText text : new ArrayList<>(texts)) {
            menu.getItems().add(createItem(text.getPrettyName(), text.getCode(), listener));
        }
    }

    private static MenuItem createItem(String name, String code, TagOptionListener listener) {
        // A missing name falls back to the code itself as the label.
        MenuItem item = new MenuItem(name != null ? name : code);
        item.setMnemonicParsing(false);
        item.setOnAction(event -> {
            // A null listener still gives clickable items, which then do nothing.
            if (listener != null) {
                listener.onClickedOption(code);
            }
        });
        return item;
    }

    /**
     * Receives the code of the option the user picked.
     */
    public interface TagOptionListener {
        /**
         * Receives the item's code (for example "${value:stateId}"), not its display name.
         */
        void onClickedOption(String code);
    }
}
