/*
 * Stores settings as string key/value pairs in config.properties under Api.getBaseDir(), through
 * one lazily created shared instance. Reads look in an in-memory cache first, then in the file,
 * and cache whatever they return, defaults included. Writes update the cache, then load, change
 * and rewrite the whole file. The typed overloads turn values into strings on the way in and parse
 * them on the way out. clearSettings deletes the file but carries the two beta entries over into a
 * new file.
 */
package app.utils;

import app.core.api.Api;
import app.core.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class SettingsUtil {

    public static final String BETA_CODE = "betacode";
    public static final String BETA_STATE = "beta";

    // Singleton handling
    private static SettingsUtil instance;
    /**
     * Holds every value read or written, including defaults returned for missing keys. Once a key
     * is cached, the file is not read again for it until clearSettings empties the map.
     */
    private HashMap<String, String> cache;

    /**
     * Makes sure the file and its parent directories exist before any read. A failure is only
     * printed, and getSetting then falls back to defaults.
     */
    private SettingsUtil() {
        cache = new HashMap<>();

        File conf = new File(Api.getBaseDir() + File.separator + "config.properties");
        if (!conf.exists()) {
            try {
                conf.getParentFile().mkdirs();
                conf.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static SettingsUtil getInstance() {
        if (instance == null) {
            synchronized (SettingsUtil.class) {
                if (instance == null) {
                    instance = new SettingsUtil();
                }
            }
        }
        return instance;
    }

    /**
     * The cache is updated before the file is touched, so the new value is returned by getSetting
     * even if writing then fails. All stored keys are loaded, so rewriting the file keeps the
     * other settings.
     */
    public void setSetting(String property, String value) {
        cache.put(property, value);

        File conf = new File(Api.getBaseDir() + File.separator + "config.properties");
        if (!conf.exists()) {
            try {
                conf.createNewFile();
            } catch (IOException e) {
                Logger.get().logError("Settings", "Could not create the settings file: " + e.getLocalizedMessage());
                return;
            }
        }

        try {
            FileReader fileReader = new FileReader(conf);

            Properties props = new Properties();
            props.load(fileReader);
            fileReader.close();
            props.setProperty(property, value);

            FileWriter fOut = new FileWriter(conf);
            props.store(fOut, "host settings");
            fOut.close();
        }
        catch (FileNotFoundException ex) {
            Logger.get().logError("Settings", "Could not write to the settings file (1): " + ex.getLocalizedMessage());
        } catch (IOException ex) {
            Logger.get().logError("Settings", "Could not write to the settings file (2): " + ex.getLocalizedMessage());
        }
    }

    /**
     * A default is cached as if it had been read. getSetting("x", "a") on a missing key returns
     * "a"; a later getSetting("x", "b") still returns "a".
     */
    public String getSetting(String property, String defaultValue) {
        if (cache.containsKey(property)) {
            return cache.get(property);
        }

        File conf = new File(Api.getBaseDir() + File.separator + "config.properties");

        // Stays the default when the key is absent or when any exception stops the read.
        String result = defaultValue;

        try {
            FileReader fileReader = new FileReader(conf);

            Properties props = new Properties();
            props.load(fileReader);
            if (props.containsKey(property)) {
                result = props.getProperty(property);
            } else {
                props.stringPropertyNames();
            }
            fileReader.close();
        }
        catch (FileNotFoundException ex) {
            Logger.get().logError("Settings", "Could not read from the settings file (1): " + ex.getLocalizedMessage());
        } catch (IOException ex) {
            Logger.get().logError("Settings", "Could not read from the settings file (2): " + ex.getLocalizedMessage());
        }
        catch(Exception e) {
            Logger.get().logError("Settings", "Could not read from the settings file (3): " + e.getLocalizedMessage());
        }

        cache.put(property, result);
        return result;
    }

    public void setSetting(String property, int value) {
        setSetting(property, Integer.toString(value));
    }

    public void setSetting(String property, double value) {
        setSetting(property, Double.toString(value));
    }

    /**
     * The default goes through the string path, for example 5 becomes "5". A stored value that is
     * not an integer makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public int getSetting(String property, int defaultValue) {
        String fromSettings = getSetting(property, String.valueOf(defaultValue));
        return Integer.parseInt(fromSettings);
    }

    public double getSetting(String property, double defaultValue) {
        String fromSettings = getSetting(property, String.valueOf(defaultValue));
        return Double.parseDouble(fromSettings);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; any other stored text
     * gives false, not the default.
     */
    public boolean getSetting(String property, boolean defaultValue) {
        String fromSettings = getSetting(property, String.valueOf(defaultValue));
        return Boolean.parseBoolean(fromSettings);
    }

    public void setSetting(String property, boolean value) {
        setSetting(property, Boolean.toString(value));
    }

    public void createSettingsFileIfNoneExisting() {

    }

    /**
     * The beta values are read before the delete, since afterwards the file no longer holds them.
     * setSetting recreates the file for them. If the delete fails, nothing is restored. The cache
     * is always cleared at the end, so later reads come from the file.
     */
    public void clearSettings() {
        File conf = new File(Api.getBaseDir() + File.separator + "config.properties");
        if (conf.exists()) {
            int betacode = getSetting(BETA_CODE, 0);
            String beta = getSetting(BETA_STATE, "");

            if(conf.delete()){
                if(betacode > 0){
                    setSetting(BETA_CODE, betacode);
                }
                if(!beta.isEmpty()) {
                    setSetting(BETA_STATE, beta);
                }
            }
        }
        cache.clear();
    }
}
