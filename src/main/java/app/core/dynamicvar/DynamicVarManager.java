package app.core.dynamicvar;

import app.core.api.ApiUtils;
import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.twitch.TwitchApi;
import app.sdk.Sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds every dynamic variable group (date and time, OBS, Twitch, plug-ins) and
 * replaces their codes in texts with the current values.
 */
public class DynamicVarManager {

    private static DynamicVarManager instance;

    private List<DynamicGroup> groups = new CopyOnWriteArrayList<>();
    private List<DynamicGroup> pluginGroups = new CopyOnWriteArrayList<>();

    private DynamicVarManager() {
    }

    public static synchronized DynamicVarManager get() {
        if (instance == null) {
            instance = new DynamicVarManager();
            // the loaders register through get(), so the instance is set first
            instance.load();
        }
        return instance;
    }

    private void load() {
        ApiUtils.loadDynamicVars();
        Obs.loadDynamicVars();
        TwitchApi.loadDynamicVars();
        Sdk.get().loadDynamicVars();
        Logger.get().log("Dynamic Vars", "Loaded " + groups.size() + " groups and " + pluginGroups.size() + " plug-in groups");
    }

    /**
     * Registers a group; a group with the same name is replaced in its place.
     */
    public void register(DynamicGroup group) {
        addOrReplace(groups, group);
    }

    public void registerPluginGroup(DynamicGroup group) {
        addOrReplace(pluginGroups, group);
    }

    public void clearPluginGroups() {
        pluginGroups.clear();
    }

    private static void addOrReplace(List<DynamicGroup> list, DynamicGroup group) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(group.getName())) {
                list.set(i, group);
                return;
            }
        }
        list.add(group);
    }

    /**
     * @return the registered groups, without the plug-in groups
     */
    public ArrayList<DynamicGroup> getGroups() {
        return new ArrayList<>(groups);
    }

    /**
     * @return the variable with exactly this code, or null
     */
    public DynamicVar getDynamicVarByCode(String code) {
        if (code == null) {
            return null;
        }
        for (DynamicGroup group : allGroups()) {
            DynamicVar var = group.findByCode(code);
            if (var != null) {
                return var;
            }
        }
        return null;
    }

    /**
     * Replaces every known code in the text with its current value.
     * Codes are replaced in order of registration, groups depth first.
     */
    public String replaceAllCodesWithVars(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        for (DynamicGroup group : allGroups()) {
            text = group.replaceCodes(text);
        }
        return text;
    }

    private List<DynamicGroup> allGroups() {
        List<DynamicGroup> all = new ArrayList<>(groups);
        all.addAll(pluginGroups);
        return all;
    }
}
