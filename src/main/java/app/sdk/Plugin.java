/*
 * Loads a plugin's description from the entry.tp JSON file in its folder. It holds the plugin's
 * categories, settings and runtime-created dynamic texts, and manages the external process that
 * serves the plugin. loadFromFile builds an instance and returns null whenever a required key is
 * missing or the JSON cannot be parsed. runPlugin, also reached through start, launches the start
 * command on a background thread and stores the resulting Process, which stop, stopForced and
 * remove later signal or destroy. Trust is kept in Pref under the plugin id, settings changes are
 * pushed to the plugin as a JSON message over PubSub, and instances sort case-insensitively by
 * name.
 */
package app.sdk;

import app.core.api.Api;
import app.core.dynamictext.DynamicText;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.sdk.localmessages.PluginSettingsUpdated;
import app.sdk.localmessages.SendClosePluginMessage;
import app.sdk.settings.PluginSettingItem;
import app.utils.AsyncStreamProcessing;
import app.utils.ColorUtil;
import app.utils.FileUtil;
import app.utils.PubSub;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin implements Comparable<Plugin> {
	
	private ArrayList<PluginCategory> categories = new ArrayList<PluginCategory>();
	private ArrayList<PluginSettingItem> settings = new ArrayList<PluginSettingItem>();
	/**
	 * Dynamic texts added at runtime through addVariable, kept apart from those declared by
	 * categories; getDynamicTextCount adds both together.
	 */
	private ArrayList<DynamicText> dynamicCreatedVariables = new ArrayList<DynamicText>();
	/**
	 * Absolute path of the plugin folder; remove deletes this directory.
	 */
	private String pluginPath = "";
	private String startCmd = "";
	private String id = "";
	private String name = "";
	private int pluginVersion = 0; 
	private String baseFolder = "";
	/**
	 * Assigned from the launcher thread in runPlugin, so it stays null until exec has returned;
	 * stopForced and remove destroy it only when it is non-null.
	 */
	private Process pluginProcess = null;
	private boolean isRemoved = false;
	
	public static final CharSequence CODE_PREFIX = "${value:";
	
	/**
	 * Parses entry.tp inside the given folder. The keys sdk, id, version and categories are
	 * required, and a missing one logs an error and yields null; name, plugin_start_cmd,
	 * configuration and settings are optional.
	 */
	public static Plugin loadFromFile(File file) {
		Plugin resultPlugin = new Plugin();
		String pluginPath = file.getAbsolutePath();
		resultPlugin.setPath(pluginPath);
		String entryFilePath = pluginPath + File.separator + "entry.tp";
		// The base folder is the last path segment, so a folder path ending in separator plus
		// "MyPlugin" gives "MyPlugin"; runPlugin uses it for the process working directory under
		// the plugins dir.
		int loc = pluginPath.lastIndexOf(File.separator);
		resultPlugin.setBaseFolder(pluginPath.substring(loc+1));
		
		Logger.get().log("Plugin System", "Base Folder: " + resultPlugin.getBaseFolder());
		
		String data = "";
		
		try {
			data = FileUtil.readFile(entryFilePath, Charset.forName("UTF-8"));
		} catch (IOException e) {
			Logger.get().logError("Plugin System", "Could not load plugin entry file: " + entryFilePath);
			return null;
		}
		
		if(data == null || data.trim().isEmpty()) {
			Logger.get().logError("Plugin System", "Could not load plugin: " + file.getAbsolutePath());
			return null;
		}
		
		JSONObject pluginDescription = null;
		try {
			pluginDescription = new JSONObject(data);
		}catch(JSONException err) {
			Logger.get().logError("Plugin System", "Invalid plugin: Entry file JSON is invalid, cannot be parsed - " + pluginPath);
			Logger.get().logError("Plugin System", "Invalid plugin: Error: " + err.getLocalizedMessage());
			return null;
		}

		
		int sdkVersion = 1;
		int pluginVersion = 1;
		String name = "TP Plugin";
		// Theme colors are the fallback when configuration lacks colorLight or colorDark or a
		// value cannot be converted; colors must be settled before categories are parsed, because
		// each category receives them.
		Color colorLight = ThemeUtil.currentTheme.getPrimaryColor(13);
		Color colorDark = ThemeUtil.currentTheme.getDarkColor(13);
		String startCmd = "";
		
		if(pluginDescription.has("sdk")) {
			sdkVersion = pluginDescription.getInt("sdk");
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No SDK version found - " + pluginPath);
			return null;
		}
		
		String pluginId = "";
		if(pluginDescription.has("id")) {
			pluginId = pluginDescription.getString("id");
			resultPlugin.setId(pluginId);
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No plugin id found - " + pluginPath);
			return null;
		}
		
		if(pluginDescription.has("version")) {
			pluginVersion = pluginDescription.getInt("version");
			resultPlugin.setVersion(pluginVersion);
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No plugin version found - " + pluginPath);
			return null;
		}
		
		// The name is read before settings because addSetting tags each setting with getName();
		// when the key is absent the name field keeps its empty default.
		if(pluginDescription.has("name")) {
			name = pluginDescription.getString("name");
			resultPlugin.setName(name);
		}else {
			Logger.get().log("Plugin System", "Missing Data: No plugin name found - " + pluginPath);
		}
		
		if(pluginDescription.has("plugin_start_cmd")) {
			startCmd = pluginDescription.getString("plugin_start_cmd");
			resultPlugin.setStartCmd(startCmd);
		}
		
		
		if(pluginDescription.has("configuration")) {
			try {
				JSONObject config = pluginDescription.getJSONObject("configuration");
				 if(config.has("colorDark")) {
					 String colorValue = config.getString("colorDark");
					 colorDark = ColorUtil.converHexToAwtColor(colorValue);
				 }
				 

				 if(config.has("colorLight")) {
					 String colorValue = config.getString("colorLight");
					 colorLight = ColorUtil.converHexToAwtColor(colorValue);
				 }
				
				 
			}catch(Exception e) {
				// A conversion failure keeps whatever was already assigned, so colorDark may be
				// custom while colorLight stays the theme default.
				Logger.get().logError("Plugin System", "Invalid data: The colors are not heximal string values, default colors will be used");
			}	
		}else {
			Logger.get().log("Plugin System", "Missing Data: No plugin config found, default will be used - " + pluginPath);
		}
		
		if(pluginDescription.has("settings")) {
			try {
				// An exception while reading any entry ends the loop, keeping the settings added
				// before it, and loading still goes on.
				JSONArray config = pluginDescription.getJSONArray("settings");
				for(int x = 0; x < config.length(); x++) {
					resultPlugin.addSetting(config.getJSONObject(x) );
				}
				
			}catch(Exception e) {
				Logger.get().logError("Plugin System", "Invalid data: The colors are not heximal string values, default colors will be used");
			}	
		}else {
			Logger.get().log("Plugin System", "Missing Data: No plugin config found, default will be used - " + pluginPath);
		}
		
		if(pluginDescription.has("categories")) {
			
			JSONArray categoriesArray = null;
			
			try {
				// A categories value that is present but not an array aborts loading with null.
				categoriesArray = pluginDescription.getJSONArray("categories");
			}catch(JSONException e) {
				Logger.get().logError("Plugin System", "Invalid plugin JSON: " + pluginPath + " | " + e.getLocalizedMessage());
				return null;
			}
			
			if(categoriesArray != null) {
							
				for(int i = 0; i < categoriesArray.length(); i++) {
					
					// getJSONObject throws JSONException for an element that is not an object, and
					// that exception is not caught here, so it leaves this method.
					JSONObject category = categoriesArray.getJSONObject(i);
				
					// Each category gets a fresh internal id from Sdk plus the plugin id and
					// colors; categories that parse to null are skipped without a log, so a plugin
					// can load with fewer categories than listed.
					PluginCategory pluginCategory = PluginCategory.parse(category, Sdk.get().generateUniquePluginCategoryInternalId(), pluginId, colorLight, colorDark);
					if(pluginCategory != null) {
						resultPlugin.addCategory(pluginCategory);
					}

				}
				
			}
			
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No categories found, plugin has no function - " + pluginPath);
			return null;
		}
		
		return resultPlugin;
		
	}
	

	/**
	 * Passes the current plugin name to the setting, so this must run after the name is set.
	 */
	private void addSetting(JSONObject jsonObject) {
		PluginSettingItem item =  PluginSettingItem.fromJson(jsonObject, this.getName());
		settings.add(item);
	}


	private void addCategory(PluginCategory pluginCategory) {
		if(categories != null) {
			categories.add(pluginCategory);
		}
	}
	
	public ArrayList<PluginCategory> getCategories(){
		return this.categories;
	}

	public String getStartCmd() {
		return this.startCmd;
	}
	

	public void setStartCmd(String startCmd) {
		this.startCmd = startCmd;
	}
	

	public void setId(String id) {
		
		this.id = id;
		
	}


	public String getName() {
		return this.name;
	}


	public void setName(String name) {
		this.name = name;
		
	}


	public int getVersion() {
		return this.pluginVersion;
	}


	public void setVersion(int pluginVersion) {
		this.pluginVersion = pluginVersion;
	}


	public void setPath(String pluginPath) {
		this.pluginPath = pluginPath;
		
	}
	
	public String getBaseFolder() {
		return this.baseFolder;
	}
	
	public void setBaseFolder(String baseFolder) {
		this.baseFolder = baseFolder;
	}

	/**
	 * Does nothing for a blank start command. The command is split on whitespace, and each token
	 * has %TP_PLUGIN_FOLDER% replaced by the plugins directory plus a separator, so "java -jar
	 * %TP_PLUGIN_FOLDER%x/p.jar" becomes three arguments with the path expanded; an argument
	 * containing spaces is split as well. The cmd string is used only for logging.
	 */
	public void runPlugin() {
		
		if(startCmd != null && ! startCmd.trim().isEmpty()) {
			
			String cmd = startCmd.replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator);
			StringTokenizer tokenizer = new StringTokenizer(startCmd);
			String[] cmdArray = new String[tokenizer.countTokens()];
			for(int i = 0; tokenizer.hasMoreTokens(); i++) {
				cmdArray[i] = tokenizer.nextToken().replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator);
			}
			
			// exec and stream setup run on a new thread so the caller returns at once.
			Thread thread = new Thread(new Runnable() {
			    public void run() {
			        try {
			        	
			        	// The working directory is the plugin's own folder under the plugins dir.
			        	File parent = new File(Api.getPluginsDir() + File.separator + baseFolder + File.separator);
			        	Logger.get().log("Plugin System", "Executing plugin service: " + cmd);
			        	Process p = Runtime.getRuntime().exec(cmdArray, null, parent);	
			        	pluginProcess = p;
			        	// Both output streams are drained by separate readers, since a process
			        	// that writes a lot can block once its pipe buffers fill.
			        	new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Plugin Instance").start();
						new AsyncStreamProcessing(p.getInputStream(), "LOG", "Plugin Instance").start();
						
			        	
			        }catch(IOException e){
			        	Logger.get().logError("Plugin System", "Trying to execute the plugin service but it failed:  " + cmd + "(" + e.getLocalizedMessage() + ")");
			        }
			    }
			  });

			  thread.start();
			
		}
		
	}


	public String getId() {
		return this.id;
	}


	/**
	 * Lists every non-blank command of the type-1 actions across all categories, one " - Command:
	 * ..." line each, or an empty string when there are none.
	 */
	public String getExecuteActionListString() {
		
		String result = "";
		
		for(PluginCategory cat : categories) {
			for(PluginAction action : cat.getActions()) {
				// type 1 marks actions that execute a command
				if(action.getType() == 1) {
					if(action.getCmd() != null && ! action.getCmd().trim().isEmpty()) {
						result += " - Command: " + action.getCmd() + "\n";  
					}
				}
			}
		}
		
		return result;
		
	}


	/**
	 * Trust is looked up in Pref by plugin id alone.
	 */
	public boolean isAllowed() {
		return Pref.get().isPluginTrusted(this.id);
	}


	public void allow(boolean shouldAllow) {
		
		if(!shouldAllow) {
			Pref.get().revokePlugin(this.id);
		}
		else{
			Pref.get().trustPlugin(this.id);
		}
		
	}


	/**
	 * Shutdown order: ask the plugin to close over PubSub, revoke its trust, wait 500 ms for it to
	 * exit, then destroy the process if one was started. The folder is deleted only after that; a
	 * failed delete is logged, but the plugin is still marked removed and Sdk reloads dynamic
	 * variables.
	 */
	public void remove() {
		
		PubSub.get().post(new SendClosePluginMessage(this.id));
		Pref.get().revokePlugin(this.id);
		
		try {
			// An interrupt is printed and removal carries on without the full wait.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if(pluginProcess != null) {
			pluginProcess.destroy();
		}
		
		File removeFile = new File(pluginPath);
		
		if(removeFile.isDirectory()) {
			
			try {
				FileUtils.deleteDirectory(removeFile);
			} catch (IOException e) {
				Logger.get().logError("Plugin Instance", "Could not remove the plugin directory.");
			}
			
		}
		
		isRemoved = true;
		Sdk.get().loadDynamicVars();
		
	}
	
	
	/**
	 * Only posts the close message; unlike stopForced, the process is not destroyed.
	 */
	public void stop() {		
		PubSub.get().post(new SendClosePluginMessage(this.id));
	}
	
	//This method has a 500ms wait time before it forces the plug-in process to be destroyed.
	public void stopForced() {
		
		PubSub.get().post(new SendClosePluginMessage(this.id));
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if(pluginProcess != null) {
			pluginProcess.destroy();
		}
		
	}
	
	public void start() {
		runPlugin();
	}


	public boolean isRemoved() {
		return isRemoved;
	}

	public void setRemoved(boolean isRemoved) {
		this.isRemoved = isRemoved;
	}


	/**
	 * Returns the first non-empty category icon in category order, or null when no category has
	 * one.
	 */
	public String getIconPath() {
		for(PluginCategory cat : categories) {
			if(cat.getIconPath() != null && ! cat.getIconPath().isEmpty()) {
				return cat.getIconPath();
			}
		}
		return null;
	}


	public int getDynamicTextCount() {
		 int count = 0;
		 for(PluginCategory cat : categories) {
			
			 count += cat.getDynamicTexts().size();
		
		 }
		 
		 count += dynamicCreatedVariables.size();
		 
		 return count;
	}


	public boolean hasSettings() {
		if(settings.size() > 0) {
			return true;
		}
		return false;
	}


	public ArrayList<PluginSettingItem> getSettings() {
		return this.settings;
	}


	/**
	 * Builds {"type":"settings","values":[...]} with each setting as its own single-key object, so
	 * settings Port=80 and Host=x give "values":[{"Port":80},{"Host":"x"}] in list order.
	 */
	public JSONObject getSettingsJson() {
		
		JSONObject msg = new JSONObject();
		
		JSONArray settingsArray = new JSONArray();
		
		for(PluginSettingItem item : settings) {
			
			JSONObject value = new JSONObject();
			value.put(item.getName(), item.getValue());
			settingsArray.put(value);
			
		}
		
		msg.put("type", "settings");
		msg.put("values", settingsArray);
		
		return msg;
		
	}
	
	/**
	 * Posts the serialized settings JSON together with the plugin id.
	 */
	public void sendUpdatedSettings() {
		PubSub.get().post(new PluginSettingsUpdated((this.getId()), (this.getSettingsJson().toString())));
	}


	/**
	 * Ids compare case-insensitively and the first one added wins; a later duplicate is ignored
	 * rather than replacing it.
	 */
	public void addVariable(DynamicText dynamicText) {
		for(DynamicText dt : dynamicCreatedVariables) {
			if(dt.getId().equalsIgnoreCase(dynamicText.getId())) {
				return;
			}
		}
		
		dynamicCreatedVariables.add(dynamicText);
		
	}


	/**
	 * The loop keeps the last case-insensitive match, and only that one entry is removed; an
	 * unknown id changes nothing.
	 */
	public void removeVariable(String stateId) {
		
		DynamicText ref = null;
		
		for(DynamicText dt : dynamicCreatedVariables) {
			if(dt.getId().equalsIgnoreCase(stateId)) {
				ref = dt;
			}
		}
		
		if(ref != null) {
			dynamicCreatedVariables.remove(ref);
		}
		
	}


	public ArrayList<DynamicText> getDynamicCreatedVariables() {
		return dynamicCreatedVariables;
	}
	
	/**
	 * Matches the setting name case-insensitively and stops at the first match. Only a setting
	 * whose isReadOnly() is true takes the new value; otherwise an error is logged and found stays
	 * false, which also logs the not-found error. shouldSave also persists the value to Pref under
	 * the plugin name. On success, the whole settings list is resent through sendUpdatedSettings.
	 */
	public void updateSetting(String name, String value, boolean shouldSave) {
		
		boolean found = false;
		
		for(PluginSettingItem setting : settings) {
			
			if(setting.getName().equalsIgnoreCase(name)) {
								
				if(setting.isReadOnly()) {
					setting.setValue(value);
					found = true;
					if(shouldSave) {
						Pref.get().setPluginSetting(getName(), setting.getName(), setting.getValue());
					}
				}else {
					Logger.get().logError("Plugin Instance", "Updating a plug-in setting which is not readOnly is not allowed for setting with name '" + name + "'");
				}
				break;
				
			}
			
		}
		
		if(found) {
			sendUpdatedSettings();
		}else {
			Logger.get().logError("Plugin Instance", "Trying to update a plug-in setting that does not exist with name: " + name);
		}
		
		
	}


	@Override
	public int compareTo(Plugin o) {
		return name.toLowerCase().compareTo(o.name.toLowerCase());
	}


	

}
