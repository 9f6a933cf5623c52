/*
 * Stores the application's settings in a java.util.prefs user node, with one getter and setter
 * pair per setting. Most getters return the preferences value if there is one, otherwise the value
 * SettingsUtil holds for a matching key, otherwise a hard-coded default; some getters skip
 * SettingsUtil. Setters write only to the preferences node, except setPortOne and
 * setFirstTimeNewVersion, which also write to SettingsUtil. On top of the plain accessors sit a
 * comma-separated plugin trust list, a list of allowed devices kept in a legacy pipe-separated
 * form or an encrypted JSON array (new entries move it to the JSON form), and an encrypted JSON
 * record of upgrade ids. Callers reach the single shared instance through get(), and
 * resetToDefault swaps the underlying node.
 */
package app.core.utilities;

import app.core.logging.Logger;
import app.utils.CryptoUtils;
import app.utils.SettingsUtil;

import java.util.Iterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility preferences class (singleton).
 * Values are read from the user preferences, falling back to the
 * values from SettingsUtil.
 */
public class Pref {

    /**
     * The package user node behind every accessor; it is not final because resetToDefault assigns
     * it again after clearing.
     */
    private Preferences prefs;

    /**
     * Created on the first call to get() and shared by every caller after that.
     */
    private static Pref instance;

    private Pref() {
        // userNodeForPackage takes the node path from this class's package, so each instance reads
        // and writes the same stored node.
        prefs = Preferences.userNodeForPackage(getClass());
    }

    public static Pref get() {
        // Checking and creating under the class lock stops two threads on a first call from
        // creating separate instances.
        synchronized (Pref.class) {
            if (instance == null) {
                instance = new Pref();
            }
        }
        return instance;
    }
    
    
    
    public void setCustom(String key, double x) {
        prefs.putDouble(key, x);
    }
    
    /**
     * Preferences.getDouble returns its default when no value is stored or the stored text does
     * not parse as a double. The SettingsUtil lookup for the same key runs on every call, even
     * when the preferences value is used.
     */
    public double getCustom(String key, double defValue) {
        return prefs.getDouble(key, SettingsUtil.getInstance().getSetting(key, defValue));
    }

    public int getPortOne() {
        // The preferences key and the SettingsUtil key are different names for the same port. With
        // nothing stored in either, the result is 12134.
        return prefs.getInt("portOne", SettingsUtil.getInstance().getSetting("connectionPort", 12134));
    }

    public void setPortOne(int val) {
        // Writing both stores keeps the SettingsUtil fallback equal to the preferences value.
        // setPortTwo and setPortUsb write only to preferences.
        prefs.putInt("portOne", val);
        SettingsUtil.getInstance().setSetting("connectionPort", val);
    }

    public int getPortTwo() {
        // Falls back to the SettingsUtil key for outgoing connections, then to 12135.
        return prefs.getInt("portTwo", SettingsUtil.getInstance().getSetting("connectionPortOutGoing", 12135));
    }

    public void setPortTwo(int val) {
        prefs.putInt("portTwo", val);
    }

    public int getPortUsb() {
        return prefs.getInt("portUsb", SettingsUtil.getInstance().getSetting("connectionPortUSB", 13145));
    }

    public void setPortUsb(int val) {
        prefs.putInt("portUsb", val);
    }

    public boolean isStartAtBoot() {
        return prefs.getBoolean("startAtBoot", SettingsUtil.getInstance().getSetting("startAtBoot", false));
    }

    public void setStartAtBoot(boolean val) {
        prefs.putBoolean("startAtBoot", val);
    }

    public boolean isStartAtBootMinimized() {
        return prefs.getBoolean("startAtBootMinimized", SettingsUtil.getInstance().getSetting("startAtBootMinimized", false));
    }

    public void setStartAtBootMinimized(boolean val) {
        prefs.putBoolean("startAtBootMinimized", val);
    }

    public boolean isSkipFirewallCheck() {
        return prefs.getBoolean("doNotCheckFirewall", SettingsUtil.getInstance().getSetting("doNotCheckFirewall", false));
    }

    public void setSkipFirewallCheck(boolean val) {
        prefs.putBoolean("doNotCheckFirewall", val);
    }

    public boolean isFirstTimeClose() {
        return prefs.getBoolean("firstTimeClose", SettingsUtil.getInstance().getSetting("firstTimeClose", true));
    }

    public void setFirstTimeClose(boolean val) {
        prefs.putBoolean("firstTimeClose", val);
    }

    public int getFirstTimeNewVersion() {
        return prefs.getInt("firstTimeNewVersion", SettingsUtil.getInstance().getSetting("firstTimeNewVersion", 0));
    }

    public void setFirstTimeNewVersion(int val) {
        prefs.putInt("firstTimeNewVersion", val);
        // Mirrored into SettingsUtil like setPortOne, so both stores report the same value.
        SettingsUtil.getInstance().setSetting("firstTimeNewVersion", val);
    }

    public boolean isFirstTimeStart() {
        return prefs.getBoolean("firstTimeStart", SettingsUtil.getInstance().getSetting("firstTimeStart", true));
    }

    public void setFirstTimeStart(boolean val) {
        prefs.putBoolean("firstTimeStart", val);
    }
    
    public int getTutorialStepStartup() {
        return prefs.getInt("startupTutorialStep", SettingsUtil.getInstance().getSetting("startupTutorialStep", 1));
    }

    public void setTutorialStepStartup(int val) {
        prefs.putInt("startupTutorialStep", val);
    }
    
    public int getTutorialStepButtonSetup() {
        return prefs.getInt("buttonDetailTutorialStep", SettingsUtil.getInstance().getSetting("buttonDetailTutorialStep", 1));
    }

    public void setTutorialStepButtonSetup(int val) {
        prefs.putInt("buttonDetailTutorialStep", val);
    }

    /**
     * Theme color scheme.
     */
    public int getTheme() {
        // Returns 1001 when neither preferences nor SettingsUtil holds a value.
        return prefs.getInt("colorScheme", SettingsUtil.getInstance().getSetting("colorScheme", 1001));
    }

    /**
     * Theme color scheme.
     */
    public void setTheme(int val) {
        prefs.putInt("colorScheme", val);
    }

    public int getKeyboardLocale() {
        return prefs.getInt("keyboard_locale", SettingsUtil.getInstance().getSetting("keyboard_locale", 0));
    }

    public void setKeyboardLocale(int val) {
        prefs.putInt("keyboard_locale", val);
    }

    /**
     * Last used devices width and or height
     */
    public int getDeviceLastUsedWidth() {
        // Returns -1 when neither store has a width; getDeviceLastUsedHeight uses the same
        // default.
        return prefs.getInt("useDeviceLastWidth", SettingsUtil.getInstance().getSetting("useDeviceLastWidth", -1));
    }

    public void setDeviceLastUsedWidth(int val) {
        prefs.putInt("useDeviceLastWidth", val);
    }

    public int getDeviceLastUsedHeight() {
        return prefs.getInt("useDeviceLastHeight", SettingsUtil.getInstance().getSetting("useDeviceLastHeight", -1));
    }

    public void setDeviceLastUsedHeight(int val) {
        prefs.putInt("useDeviceLastHeight", val);
    }

    /**
     * States details list style.
     */
    public int getGlobalStatesListStyle() {
        // Reads preferences only, with no SettingsUtil fallback, so an unset value is always 1.
        return prefs.getInt("globalStatesListStyle", 1);
    }

    /**
     * States details list style.
     */
    public void setGlobalStatesListStyle(int val) {
        prefs.putInt("globalStatesListStyle", val);
    }

    public String getLanguage() {
        return prefs.get("language", SettingsUtil.getInstance().getSetting("language", ""));
    }

    public void setLanguage(String val) {
        prefs.put("language", val);
    }

    /**
     * Simulate device during editor usage.
     */
    public boolean useDeviceForPreview() {
        return prefs.getBoolean("useDeviceForPreview", SettingsUtil.getInstance().getSetting("useDeviceForPreview", false));
    }

    /**
     * Simulate device during editor usage.
     */
    public void setDeviceForPreview(boolean val) {
        prefs.putBoolean("useDeviceForPreview", val);
    }

    /**
     * Automatically creating back buttons in sub pages?
     */
    public boolean shouldAutoCreateBackButtons() {
        return prefs.getBoolean("autoCreateBackButtons", SettingsUtil.getInstance().getSetting("autoCreateBackButtons", false));
    }

    /**
     * Automatically creating back buttons in sub pages?
     */
    public void setAutoCreateBackButtons(boolean val) {
        prefs.putBoolean("autoCreateBackButtons", val);
    }

    /**
     * Category visibilities.
     */
    public String getCategoryVisibilities() {
        return prefs.get("Category_visibilities", SettingsUtil.getInstance().getSetting("Category_visibilities", ""));
    }

    /**
     * Category visibilities.
     */
    public void setCategoryVisibilities(String val) {
        prefs.put("Category_visibilities", val);
    }

    /**
     * Category visibilities for sliders.
     */
    public String getCategoryVisibilitiesSliders() {
        // Preferences only, unlike getCategoryVisibilities, so an unset value is the empty string.
        return prefs.get("Category_visibilities_sliders", "");
    }

    /**
     * Category visibilities for sliders.
     */
    public void setCategoryVisibilitiesSliders(String val) {
        prefs.put("Category_visibilities_sliders", val);
    }

    public String getTrustedPlugins() {
        // Returns the comma-separated plugin id list that trustPlugin and revokePlugin maintain
        // and isPluginTrusted scans.
        return prefs.get("c001", SettingsUtil.getInstance().getSetting("c001", ""));
    }

    public void setTrustedPlugins(String val) {
        prefs.put("c001", val);
    }

    public void untrustPlugin(String val) {
        // Stores the given string as the entire list under the same key setTrustedPlugins uses,
        // replacing whatever ids were there.
        prefs.put("c001", val);
    }

    public String getCollapsedActions() {
        return prefs.get("collapsedActions", SettingsUtil.getInstance().getSetting("collapsedActions", ""));
    }

    public void setCollapsedActions(String val) {
        prefs.put("collapsedActions", val);
    }

    public String getCollapsedSliderCategories() {
        return prefs.get("collapsedSliderActions", "");
    }

    public void setCollapsedSliderCategories(String val) {
        prefs.put("collapsedSliderActions", val);
    }

    // the apps allowed to connect
    public String getSecuredAllowed() {
        // Legacy pipe-separated list of allowed codes. isCommunicationAllowedBy and
        // addAllowedAppId read it only while the encrypted list from getSecuredAllowedV2 is empty.
        return prefs.get("SecureAllowed", SettingsUtil.getInstance().getSetting("SecureAllowed", ""));
    }

    // the apps allowed to connect
    public void setSecuredAllowed(String val) {
        prefs.put("SecureAllowed", val);
    }

    public boolean isSecuredClientConnection() {
        return prefs.getBoolean("isSecured", SettingsUtil.getInstance().getSetting("isSecured", false));
    }

    public void setSecuredClientConnection(boolean val) {
        prefs.putBoolean("isSecured", val);
    }

    public String getLogTag() {
        // Preferences only; defaults to "All" when unset.
        return prefs.get("logTag", "All");
    }

    public void setLogTag(String val) {
        prefs.put("logTag", val);
    }

    public int getLogLevel() {
        return prefs.getInt("logLevel", SettingsUtil.getInstance().getSetting("logLevel", 0));
    }

    public void setLogLevel(int val) {
        prefs.putInt("logLevel", val);
    }

    /**
     * Touch Button Edit Screen left section width.
     *
     * @param val width pixels
     */
    public void setTouchButtonEditScreenLeftSectionWidth(int val) {
        prefs.putInt("touchButtonLeftAreaWidth", val);
    }

    /**
     * Touch Button Edit Screen left section width.
     *
     * @return width pixels
     */
    public int getTouchButtonEditScreenLeftSectionWidth() {
        // Preferences only; an unset width gives 250 pixels.
        return prefs.getInt("touchButtonLeftAreaWidth", 250);
    }

    /**
     * Version code of the last connected device's Android app.
     */
    public int getLastConnectedDeviceAndroidAppVersion() {
        // Preferences only; defaults to 1 until a device's version is stored.
        return prefs.getInt("lastAndroidAppVersion", 1);
    }

    /**
     * Version code of the last connected device's Android app.
     */
    public void setLastConnectedDeviceAndroidAppVersion(int val) {
        prefs.putInt("lastAndroidAppVersion", val);
    }

    /**
     * Stored state of a window as JSON.
     *
     * @param windowId
     * @return state JSON, "{}" when none stored
     */
    public String getWindowState(String windowId) {
        // The window id is appended to a fixed prefix, so each window has its own entry.
        // Preferences throws IllegalArgumentException if the combined key is longer than
        // Preferences.MAX_KEY_LENGTH.
        return prefs.get("windowState" + windowId, "{}");
    }

    /**
     * Stores the state of a window as JSON.
     *
     * @param windowId
     * @param dataJson
     */
    public void setWindowState(String windowId, String dataJson) {
        // Preferences.put throws NullPointerException for a null value and
        // IllegalArgumentException for a value longer than Preferences.MAX_VALUE_LENGTH, so large
        // state JSON cannot be stored here.
        prefs.put("windowState" + windowId, dataJson);
    }

    /**
     * Last used connection. Default ="WIFI".
     */
    public String getLastUsedConnectionType() {
        return prefs.get("lastUsedConnectionType", SettingsUtil.getInstance().getSetting("lastUsedConnectionType", "WIFI"));
    }

    /**
     * Last used connection.
     *
     * @param val
     */
    public void setLastUsedConnectionType(String val) {
        prefs.put("lastUsedConnectionType", val);
    }

    // ====== Path Preferences =========================================

    public String getLastPathAudio() {
        return prefs.get("lastPathAudio", SettingsUtil.getInstance().getSetting("lastPathAudio", ""));
    }

    public void setLastPathAudio(String val) {
        prefs.put("lastPathAudio", val);
    }

    public String getLastPathStartApp() {
        return prefs.get("lastPathStartApp", SettingsUtil.getInstance().getSetting("lastPathStartApp", ""));
    }

    public void setLastPathStartApp(String val) {
        prefs.put("lastPathStartApp", val);
    }

    public String getLastPathIcon() {
        return prefs.get("lastPathIcon", SettingsUtil.getInstance().getSetting("lastPathIcon", ""));
    }

    public void setLastPathIcon(String val) {
        prefs.put("lastPathIcon", val);
    }

    public String getLastPathFolder() {
        return prefs.get("lastFolderPath", SettingsUtil.getInstance().getSetting("lastFolderPath", ""));
    }

    public void setLastPathFolder(String val) {
        prefs.put("lastFolderPath", val);
    }

    public String getLastPathScript() {
        return prefs.get("lastScriptPath", SettingsUtil.getInstance().getSetting("lastScriptPath", ""));
    }

    public void setLastPathScript(String val) {
        prefs.put("lastScriptPath", val);
    }

    public String getLastPathBackground() {
        return prefs.get("lastBgPath", SettingsUtil.getInstance().getSetting("lastBgPath", ""));
    }

    public void setLastPathBackground(String val) {
        prefs.put("lastBgPath", val);
    }

    public String getLastUsedIconPack(String defVal) {
        // The caller's default is used only when neither preferences nor SettingsUtil has an icon
        // pack.
        return prefs.get("lastUsedIconPack", SettingsUtil.getInstance().getSetting("lastUsedIconPack", defVal));
    }

    public void setLastUsedIconPack(String val) {
        prefs.put("lastUsedIconPack", val);
    }

    public String getLastPathIfFile() {
        return prefs.get("lastUsedIfFileLocation", SettingsUtil.getInstance().getSetting("lastUsedIfFileLocation", ""));
    }

    public void setLastPathIfFile(String val) {
        prefs.put("lastUsedIfFileLocation", val);
    }

    public String getLastPathFileClipboard() {
        return prefs.get("lastUsedFileClipboardLocation", SettingsUtil.getInstance().getSetting("lastUsedFileClipboardLocation", ""));
    }

    public void setLastPathFileClipboard(String val) {
        prefs.put("lastUsedFileClipboardLocation", val);
    }

    public String getLastPathImageClipboard() {
        return prefs.get("lastUsedImageClipboardLocation", SettingsUtil.getInstance().getSetting("lastUsedImageClipboardLocation", ""));
    }

    public void setLastPathImageClipboard(String val) {
        prefs.put("lastUsedImageClipboardLocation", val);
    }

    public String getLastPathFileIo() {
        return prefs.get("lastUsedFileIoLocation", SettingsUtil.getInstance().getSetting("lastUsedFileIoLocation", ""));
    }

    public void setLastPathFileIo(String val) {
        prefs.put("lastUsedFileIoLocation", val);
    }

    public String getLastPathFile() {
        return prefs.get("lastUsedFileLocation", SettingsUtil.getInstance().getSetting("lastUsedFileLocation", ""));
    }

    public void setLastPathFile(String val) {
        prefs.put("lastUsedFileLocation", val);
    }

    public String getLastPathPageImport() {
        return prefs.get("lastUsedPageLocation", SettingsUtil.getInstance().getSetting("lastUsedPageLocation", ""));
    }

    public void setLastPathPageImport(String val) {
        prefs.put("lastUsedPageLocation", val);
    }

    // ====== Integration Preferences =========================================
    // === Twitch === 
    public String getTwitchAccessToken() {
        return prefs.get("TWITCH_ACCESSTOKEN", SettingsUtil.getInstance().getSetting("TWITCH_ACCESSTOKEN", ""));
    }

    public void setTwitchAccessToken(String val) {
        prefs.put("TWITCH_ACCESSTOKEN", val);
    }

    public String getTwitchUserId() {
        // Returns "0000" when no user id has been stored in either source.
        return prefs.get("TWITCH_USERID", SettingsUtil.getInstance().getSetting("TWITCH_USERID", "0000"));
    }

    public void setTwitchUserId(String val) {
        prefs.put("TWITCH_USERID", val);
    }

    public String getTwitchDisplayName() {
        return prefs.get("TWITCH_DISPLAY_NAME", SettingsUtil.getInstance().getSetting("TWITCH_DISPLAY_NAME", ""));
    }

    public void setTwitchDisplayName(String val) {
        prefs.put("TWITCH_DISPLAY_NAME", val);
    }

    public String getTwitchLoginName() {
        return prefs.get("TWITCH_LOGIN_NAME", SettingsUtil.getInstance().getSetting("TWITCH_LOGIN_NAME", "Touch Portal Error"));
    }

    public void setTwitchLoginName(String val) {
        prefs.put("TWITCH_LOGIN_NAME", val);
    }

    public String getTwitchChatToken() {
        return prefs.get("TWITCH_CHATTOKEN", SettingsUtil.getInstance().getSetting("TWITCH_CHATTOKEN", ""));
    }

    public void setTwitchChatToken(String val) {
        prefs.put("TWITCH_CHATTOKEN", val);
    }

    // === Philips Hue === 
    public String getHueBridgeIp() {
        return prefs.get("Philips_Hue_Bridge_Ip", SettingsUtil.getInstance().getSetting("Philips_Hue_Bridge_Ip", ""));
    }

    public void setHueBridgeIp(String val) {
        prefs.put("Philips_Hue_Bridge_Ip", val);
    }

    public String getHueBridgeName() {
        return prefs.get("Philips_Hue_Bridge_Name", SettingsUtil.getInstance().getSetting("Philips_Hue_Bridge_Name", ""));
    }

    public void setHueBridgeName(String val) {
        prefs.put("Philips_Hue_Bridge_Name", val);
    }

    public String getHueConnectedBridges() {
        return prefs.get("Philips_Hue_Connected_Bridges", SettingsUtil.getInstance().getSetting("Philips_Hue_Connected_Bridges", ""));
    }

    public void setHueConnectedBridges(String val) {
        prefs.put("Philips_Hue_Connected_Bridges", val);
    }

    // === Twitter === 
    public String getTwitterAccessToken() {
        return prefs.get("TWITTER_ACCESSTOKEN", SettingsUtil.getInstance().getSetting("TWITTER_ACCESSTOKEN", ""));
    }

    public void setTwitterAccessToken(String val) {
        prefs.put("TWITTER_ACCESSTOKEN", val);
    }

    public String getTwitterSecret() {
        return prefs.get("TWITTER_ACCESSTOKEN_SECRET", SettingsUtil.getInstance().getSetting("TWITTER_ACCESSTOKEN_SECRET", ""));
    }

    public void setTwitterSecret(String val) {
        prefs.put("TWITTER_ACCESSTOKEN_SECRET", val);
    }

    public String getTwitterScreenName() {
        return prefs.get("TWITTER_SCREEN_NAME", SettingsUtil.getInstance().getSetting("TWITTER_SCREEN_NAME", "No account connected"));
    }

    public void setTwitterScreenName(String val) {
        prefs.put("TWITTER_SCREEN_NAME", val);
    }

    // === OBS === 
    public String getObsIp() {
        return prefs.get("obsWebsocketIp", SettingsUtil.getInstance().getSetting("obsWebsocketIp", "localhost"));
    }

    public void setObsIp(String val) {
        prefs.put("obsWebsocketIp", val);
    }

    public int getObsPort() {
        return prefs.getInt("obsWebsocketPort", SettingsUtil.getInstance().getSetting("obsWebsocketPort", 4444));
    }

    public void setObsPort(int val) {
        prefs.putInt("obsWebsocketPort", val);
    }

    public String getObsPassword() {
        return prefs.get("obsWebsocketPassword", SettingsUtil.getInstance().getSetting("obsWebsocketPassword", ""));
    }

    public void setObsPassword(String val) {
        prefs.put("obsWebsocketPassword", val);
    }

    public boolean isObsAutoStart() {
        return prefs.getBoolean("obsAutoConnect", SettingsUtil.getInstance().getSetting("obsAutoConnect", false));
    }

    public void setObsAutoStart(boolean val) {
        prefs.putBoolean("obsAutoConnect", val);
    }

    // === Photoshop === 
    public String getPhotoshopIp() {
        return prefs.get("photoshopIp", SettingsUtil.getInstance().getSetting("photoshopIp", "127.0.0.1"));
    }

    public void setPhotoshopIp(String val) {
        prefs.put("photoshopIp", val);
    }

    public int getPhotoshopPort() {
        return prefs.getInt("photoshopPort", SettingsUtil.getInstance().getSetting("photoshopPort", 49494));
    }

    public void setPhotoshopPort(int val) {
        prefs.putInt("photoshopPort", val);
    }

    public String getPhotoshopPassword() {
        return prefs.get("photoshopPassword", SettingsUtil.getInstance().getSetting("photoshopPassword", ""));
    }

    public void setPhotoshopPassword(String val) {
        prefs.put("photoshopPassword", val);
    }

    // === XSplit broadcaster === 
    public int getXsplitPort() {
        return prefs.getInt("xsplitPort", SettingsUtil.getInstance().getSetting("xsplitPort", 8889));
    }

    public void setXsplitPort(int val) {
        prefs.putInt("xsplitPort", val);
    }

    public void setLogSettings(String output) {
        prefs.put("logSettings", output);
    }

    public String getLogSettings() {
        return prefs.get("logSettings", "");
    }

    public boolean getLogPluginOutput() {
        return prefs.getBoolean("logPluginInformation", false);
    }

    public void setLogPluginInformation(boolean isOn) {
        prefs.putBoolean("logPluginInformation", isOn);
    }

    public boolean isPluginTrusted(String id) {
        // A null or blank id is never trusted, whatever the list holds.
        if (id == null || id.trim().isEmpty()) {
            return false;
        }
        String trustedPlugins = getTrustedPlugins();
        // Both the list entries and the id are trimmed before comparing. For example, a list "a,
        // b" with id " b " matches. An empty list splits into one empty string, which never equals
        // a non-blank id.
        for (String trustedId : trustedPlugins.split(",")) {
            if (trustedId.trim().equals(id.trim())) {
                return true;
            }
        }
        return false;
    }

    public void trustPlugin(String id) {
        String trustedPlugins = getTrustedPlugins();
        // A blank list becomes just the id. Otherwise the id is appended after a comma without
        // checking whether it is already present; isPluginTrusted matches either way. Example: "a"
        // plus "b" gives "a,b".
        if (trustedPlugins.trim().isEmpty()) {
            trustedPlugins = id;
        } else {
            trustedPlugins += "," + id;
        }
        // Turns a doubled comma into a single one before saving, which covers the case where the
        // stored list already ended with a comma.
        setTrustedPlugins(trustedPlugins.replace(",,", ","));
    }

    public void revokePlugin(String id) {
        String trustedPlugins = getTrustedPlugins();
        // Adding a comma at each end lets the first and last entries be matched as whole ids, so
        // removing "b" from "a,b,ab" turns ",a,b,ab," into ",a,ab," and leaves "ab" alone.
        trustedPlugins = ("," + trustedPlugins + ",").replace("," + id + ",", ","); // the whole id only
        // The outer commas stay in the stored value. isPluginTrusted ignores them because the
        // empty pieces they produce never equal a non-blank id.
        setTrustedPlugins(trustedPlugins.replace(",,", ","));
    }

    // encrypted JSON list of allowed devices (name and code)
    public String getSecuredAllowedV2() {
        return prefs.get("SecureConnectionData", SettingsUtil.getInstance().getSetting("SecureConnectionData", ""));
    }

    // encrypted JSON list of allowed devices (name and code)
    public void setSecuredAllowedV2(String val) {
        prefs.put("SecureConnectionData", val);
    }

    public boolean isCommunicationAllowedBy(String name, String code) {
        String secureData = getSecuredAllowedV2();
        JSONArray allowedData = new JSONArray();
        // An empty encrypted list means only the legacy pipe-separated data is used for this
        // check.
        if (secureData == null || secureData.trim().isEmpty()) {
            // still using old method without name added descriptions
            secureData = getSecuredAllowed();
            if (code == null || code.trim().isEmpty()) {
                return false;
            }
            // split takes a regular expression, so the pipe is escaped. Blank pieces are skipped,
            // and a match here is exact and case-sensitive.
            for (String allowedCode : secureData.split("\\|")) {
                if (!allowedCode.trim().isEmpty() && allowedCode.equals(code)) {
                    return true;
                }
            }
            return false;
        } else {
            try {
                // If decryption fails, the exception is swallowed and the raw string is parsed as
                // JSON, so a plain JSON array stored under this key is also accepted.
                secureData = CryptoUtils.decrypt(secureData);
            } catch (Exception e) {
                // string was not encrypted in the first place
            }
            // No catch surrounds the parse, so a value that is not a JSON array throws an
            // unchecked JSONException to the caller.
            allowedData = new JSONArray(secureData);
            for (int i = 0; i < allowedData.length(); i++) {
                // In this format the code comparison ignores case, unlike the legacy branch above.
                if (allowedData.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
                    return true;
                }
            }
            return false;
        }
    }

    public void addAllowedAppId(String deviceName, String secureCode) {
        try {
            String secureData = getSecuredAllowedV2();
            JSONArray allowedData = new JSONArray();
            if (secureData == null || secureData.trim().isEmpty()) {
                // still using old method without name added descriptions, convert to new method
                secureData = getSecuredAllowed();
                // Four rounds of replacement shorten runs of empty pipe-separated entries. Any
                // empty entries that remain are skipped by the loop below.
                secureData = secureData.replace("||", "|")
                        .replace("||", "|")
                        .replace("||", "|")
                        .replace("||", "|");
                String[] oldCodes = secureData.split("\\|");
                for (String code : oldCodes) {
                    // Each non-empty legacy code becomes a JSON entry with the name "Mobile
                    // Device", because the legacy format stores no names.
                    if (code == null || code.trim().isEmpty() == true || code.equalsIgnoreCase("|")) {
                        // skip empty or invalid entries
                        continue;
                    }
                    JSONObject newObj = new JSONObject();
                    newObj.put("name", "Mobile Device");
                    newObj.put("code", code);
                    allowedData.put(newObj);
                }
                // This is a substring check against the whole legacy string, not a check of each
                // entry. The new device is appended only when the string does not already contain
                // its code.
                if (secureData.contains(secureCode)) {
                    // already present, nothing to add
                } else {
                    JSONObject newObj = new JSONObject();
                    newObj.put("name", deviceName);
                    newObj.put("code", secureCode);
                    allowedData.put(newObj);
                }
            } else {
                // Unlike isCommunicationAllowedBy, a decryption failure here goes to the outer
                // catch, so nothing is added or saved.
                secureData = CryptoUtils.decrypt(secureData);
                allowedData = new JSONArray(secureData);
                for (int i = 0; i < allowedData.length(); i++) {
                    // Returns without writing when the code is already listed; the comparison
                    // ignores case.
                    if (allowedData.getJSONObject(i).getString("code").equalsIgnoreCase(secureCode)) {
                        return;
                    }
                }
                JSONObject newObj = new JSONObject();
                newObj.put("name", deviceName);
                newObj.put("code", secureCode);
                allowedData.put(newObj);
            }
            // The list is always saved encrypted under the new key. The legacy key is left as it
            // is, but once the new key is non-empty, the legacy key is no longer read.
            setSecuredAllowedV2(CryptoUtils.encrypt(allowedData.toString()));
        } catch (Exception e) {
        }
    }

    public void setDefaultPage(String title) {
        prefs.put("defaultPage", title);
    }

    public String getDefaultPage() {
        // Falls back to "(main)" when no default page is stored.
        return prefs.get("defaultPage", "(main)");
    }

    public String getPluginSetting(String pluginName, String name, String defaultValue) {
        // Each plugin's settings live in a child node under the package node, named by the plugin
        // name; Preferences.node treats a name containing "/" as a path of nested nodes.
        return prefs.node(pluginName).get(name, defaultValue);
    }

    public void setPluginSetting(String pluginName, String name, String value) {
        prefs.node(pluginName).put(name, value);
    }

    public void resetToDefault() {
        // clear removes the keys of this node but not its child nodes, so settings stored through
        // setPluginSetting survive. flush and sync then push the change to the backing store.
        // SettingsUtil is cleared as well, so getters fall back to their hard-coded defaults. A
        // BackingStoreException is logged and nothing is rethrown.
        try {
            // Prints one value to standard output before and after the reset.
            System.out.println("Before: " + prefs.get("Philips_Hue_Connected_Bridges", "test"));
            prefs.clear();
            prefs.flush();
            prefs.sync();
            SettingsUtil.getInstance().clearSettings();
            // Fetches the node again so later accessors use a fresh reference.
            prefs = Preferences.userNodeForPackage(getClass());
            System.out.println("After: " + prefs.get("Philips_Hue_Connected_Bridges", "test"));
        } catch (BackingStoreException ex) {
            Logger.get().logError("Could not reset Touch Portal settings to default values.");
        }
    }

    // "instance_id" holds encrypted JSON {"arr": [upgrade ids]}
    public boolean hasBeenUsingUpgradeWithId(int upgradeId) {
        // The stored value is encrypted JSON of the form {"arr": [ids]}. An empty value means no
        // upgrade has been recorded.
        String ids = prefs.get("instance_id", "");
        if ( ids.trim().isEmpty() ) {
            return false;
        }
        try {
            // check if present
            JSONObject data = new JSONObject(CryptoUtils.decrypt(ids));
            JSONArray dataArray = data.getJSONArray("arr");
            if ( dataArray != null ) {
                Iterator<Object> it = dataArray.iterator();
                while ( it.hasNext() ) {
                    // Ids written by put(int) are read back as Integer. An element of any other
                    // type throws ClassCastException, which the catch turns into false.
                    Integer val = (Integer) it.next();
                    if ( val.intValue() == upgradeId ) {
                        return true;
                    }
                }
            }
            return false;
        } catch ( Exception e ) {
            Logger.get().logError("Errorcode: 267a001");
            return false;
        }
    }

    public void setIsUsingUpgradeWithId(int upgradeId) {
        String ids = prefs.get("instance_id", "");
        if ( ids.trim().isEmpty() ) {
            // no one using any of the upgrades yet
            JSONObject json = new JSONObject();
            // The first record starts with this id alone. For example, a first call with 3 stores
            // the encrypted form of {"arr":[3]}.
            json.put("arr", new JSONArray().put(upgradeId));
            try {
                prefs.put("instance_id", CryptoUtils.encrypt(json.toString()));
            } catch (Exception ex) {
                Logger.get().logError("Errorcode: 267a002");
            }
        } else {
            // book keeping
            try {
                // Existing record: scan for the id and append it only when it is absent, so each
                // id is kept once. The value is re-encrypted and written only when it changes.
                JSONObject data = new JSONObject(CryptoUtils.decrypt(ids));
                JSONArray dataArray = data.getJSONArray("arr");
                if ( dataArray != null ) {
                    boolean isPresent = false;
                    Iterator<Object> it = dataArray.iterator();
                    while ( it.hasNext() ) {
                        Integer val = (Integer) it.next();
                        if ( val.intValue() == upgradeId ) {
                            isPresent = true;
                        }
                    }
                    if ( isPresent == false ) {
                        dataArray.put(upgradeId);
                        prefs.put("instance_id", CryptoUtils.encrypt(data.toString()));
                    }
                }
            } catch ( Exception e ) {
                // If the stored value cannot be decrypted or parsed, the error is logged and the
                // stored record is left unchanged, so the id is not recorded.
                Logger.get().logError("Errorcode: 267a001");
            }
        }
    }



}
