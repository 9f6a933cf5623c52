package app.sdk;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.dynamictext.DynamicText;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.objects.CategoryVisibilityState;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.sdk.settings.PluginSettingItem;
import app.sdk.stages.PluginEditStage;
import app.utils.ImagePool;
import app.utils.PubSub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class Sdk {

	private static Sdk instance;

	private ArrayList<Plugin> plugins = new ArrayList<>();
	private ArrayList<DynamicText> variables = new ArrayList<>();
	private ArrayList<String> shouldIncudeCategories = new ArrayList<>(); // lower-case names of categories with actions, events or connectors matching the current search; filled by the load methods and cleared by loadCategories()
		
	private int sdkVersion = 4;
	
	private int categoryInternalIdCounter = 1000; // plugin category ids are handed out in steps of 1000
	
	private PluginCommunicator pluginCommunicator; // communicates with the plugins

	private Sdk() { }

	/**
	 * The instance is created on first use. The second check inside the lock stops two threads
	 * that both passed the first check from each creating one.
	 */
	public static Sdk get() {
		if (instance == null) {
			synchronized(Sdk.class) {
				if(instance == null) {
					instance = new Sdk();
				}
			}
		}
		return instance;
	}
	
	// find plugins in plugins folder
	public void loadPlugins() {
		Logger.get().log("Plugin System", "Searching and loading plugins...");
		File pluginFolder = new File(Api.getPluginsDir());
		pluginFolder.mkdirs();
		
		boolean isCommunicatorStarted = false;
		// listFiles returns null when the folder cannot be listed, for example when it is not a
		// directory.
		if (pluginFolder.listFiles() != null) {
			for (File file : pluginFolder.listFiles()) {
				if (file.isDirectory()) {
					if (!isCommunicatorStarted) {
						try {
							// The communicator is created only once at least one plugin folder
							// exists, always on port 12136. If construction throws, the field
							// stays null and registerPlugin tries again for each plugin.
							pluginCommunicator = new PluginCommunicator(12136);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (pluginCommunicator != null) {
							pluginCommunicator.start();
						}
						isCommunicatorStarted = true;
					}
					registerPlugin(file);
				}
			}
		} else {
			Logger.get().log("Plugin System", "No plugins found or plugin folder in inaccessibale...");
		}
	}
	
	// register a plugin object and run it once the user trusts it (or it is already trusted)
	public Plugin registerPlugin(File file) {
		if (pluginCommunicator == null) { // a plug-in imported when none was there at start needs the communicator too
			try {
				pluginCommunicator = new PluginCommunicator(12136);
				pluginCommunicator.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Plugin newPlugin = Plugin.loadFromFile(file);
		if (newPlugin != null) {
			// The list is sorted again after each add, so the order follows the plugins' natural
			// ordering, not load order.
			plugins.add(newPlugin);
			notifyPluginListChanged();
			// ask for plugin trust dialog
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					boolean isTrusted = Pref.get().isPluginTrusted(newPlugin.getId());
					if (!isTrusted) {
						String msg  = Messages.getString("Plugin.trust_message", newPlugin.getName());	
						
						if (newPlugin.getStartCmd() != null && !newPlugin.getStartCmd().trim().isEmpty()) {
							msg += "\n\n"+Messages.getString("Plugin.trust_message_startup");
							msg += "\n\n - Command: "+newPlugin.getStartCmd();
						}
						
						String actionsList = newPlugin.getExecuteActionListString();
						if (!actionsList.trim().isEmpty()) {
							msg += "\n\n"+Messages.getString("Plugin.trust_message_actions");
							msg += "\n\n"+actionsList;
						}
						
						msg += "\n"+Messages.getString("Plugin.trust_message_are_you_sure");
						msg += "\n\n\n";
						int trust = MessageUtil.showTrustYesNoMessage(msg);	
						// 0, 1 and 2 are the only codes handled; any other value leaves the plugin
						// not started, with nothing logged.
						switch(trust) {
							case 0: { // don't trust and don't run
								Logger.get().log("Plugin System", "User declined running this plugin, plugin may not function properly. Tried execution: "+newPlugin.getStartCmd());
								break;
							}
							case 1: { // trust and run
								Pref.get().trustPlugin(newPlugin.getId());
								newPlugin.runPlugin();
								// Vars are reloaded after the start so the new plugin's states
								// appear.
								Sdk.get().loadDynamicVars(); // reload the dynamic vars of all plugins
								break;
							}
							case 2: { // run once, don't trust
								newPlugin.runPlugin();
								Sdk.get().loadDynamicVars(); // reload the dynamic vars of all plugins
								break;
							}
						}                             
					} else {
						newPlugin.runPlugin();
						Sdk.get().loadDynamicVars(); // reload the dynamic vars of all plugins
					}
				}
			});
		}
		return newPlugin;
	}
	
	// load categories in left-hand side view. If searching, only load the ones collected by the load methods
	// controlType = 2 -> Get all categories that have at least one on hold ready action
	// controlType = 6 -> Get all categories that have connectors
	public void loadCategories(Stage parent, TreeItem<ActionInfo> rootNode, boolean isSearching, int controlType) {
		for (Plugin plugin : plugins) {
			if (plugin != null && plugin.getCategories() != null && plugin.isAllowed() && !plugin.isRemoved()) {
				for (PluginCategory cat : plugin.getCategories()) {
					ImageView iconCategory;
					if (cat.getIconPath() != null && !cat.getIconPath().isEmpty()) {
						File pathToFile = new File(cat.getIconPath());
						if (pathToFile.exists()) {
							Image image = new Image(pathToFile.toURI().toString());
							iconCategory = new ImageView(image);
						} else {
							iconCategory = new ImageView(ImagePool.get().getImage("cat_plugin.png"));
						}
					} else {
						iconCategory = new ImageView(ImagePool.get().getImage("cat_plugin.png"));
					}
					
					
					
					String categoryName = "Error";
					if (cat.getName() != null && !cat.getName().isEmpty()) {
						categoryName = cat.getName();
					}
					// A category with no actions and no events is skipped. Its connectors count
					// only for controlType 6; for example, a category with only connectors is
					// skipped for controlType 2.
					if (cat.getActions().size() == 0 && cat.getEvents().size() == 0 && (controlType != 6 || cat.getConnectors().size() == 0)) {
						continue;
					}
					
					boolean overwriteAccept = false;
					
					if (controlType == 2) {
						for (BaseAction action : cat.getActions()) {
							if (action.isOnHoldReady()) {
								overwriteAccept = true;
								break;
							}
						}
						
						if (!overwriteAccept) {
							continue;
						}
					}	
					
					// 6 - check for connectors
					if (controlType == 6) {
						overwriteAccept = cat.hasConnectors();
						if (!overwriteAccept) {
							continue;
						}
					}
					
					// A null parent, or a stage of another type, adds no categories.
					if (parent != null) {
						if (parent instanceof TouchButtonStage) {				
							if (((TouchButtonStage)parent).shouldShowCategory(categoryName)) {
								// A category also shows during a search when overwriteAccept is
								// set, even if no search match collected its name.
								if (!isSearching || (isSearching && (shouldIncudeCategories.contains(categoryName.toLowerCase()) || overwriteAccept))) {
									rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(categoryName, cat.getInternalCategoryId(), iconCategory)));
								}
							}
						} else if (parent instanceof FlowEditorStage) {
							if (((FlowEditorStage)parent).shouldShowCategory(categoryName)) {
								if (!isSearching || (isSearching && (shouldIncudeCategories.contains(categoryName.toLowerCase()) || overwriteAccept))) {
									rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(categoryName, cat.getInternalCategoryId(), iconCategory)));
								}	
							}
						}
					}
				}
			}
		}
		// The collected categories are used once, so for each search the load methods must run
		// before this call; the next search starts with an empty list.
		shouldIncudeCategories.clear();
	}
	
	// load the plugin actions; if not searching, load all actions, if searching, only matching ones and remember their categories
	public void loadActions(ArrayList<ActionInfo> actions, boolean isSearching, final String searchKey, boolean isHold) {
		for (Plugin plugin : plugins) {
			if (plugin != null && plugin.getCategories() != null && plugin.isAllowed()) {
				for (PluginCategory cat : plugin.getCategories()) {						
					for (PluginAction action : cat.getActions()) {						
						// With isHold set, only actions that are on-hold ready are listed.
						if (isHold && !action.isOnHoldReady()) continue;
						
						// Names are lower-cased before matching, so searchKey is expected in lower
						// case. A match on the category name takes in every action of that
						// category.
						if (!isSearching || (isSearching && action.getName().toLowerCase().contains(searchKey)) || cat.getName().toLowerCase().contains(searchKey)) {
							if (isSearching && !shouldIncudeCategories.contains(cat.getName().toLowerCase())) {
								shouldIncudeCategories.add(cat.getName().toLowerCase());								
							}
							// Inline or static actions are built from the argument array below;
							// other actions open the edit stage with the action itself as the
							// argument.
							Class<?> classToLoad = PluginEditStage.class;
							if (action.isTryInline() || action.isStaticAction()) {
								classToLoad = PluginAction.class;
							}
							ActionInfo info = new ActionInfo(action.getName(), cat.getInternalCategoryId(), classToLoad);						
							
							if (!action.isTryInline()) {
								if (action.isStaticAction()) {
									info.setArguments(new Object[]{
										action.getId(), action.getPluginId(), action.getName(), action.getPrefix(), 
										action.getType(), action.getCmd(), action.getColorLight(), action.getColorDark(), 
										action.getExecutionType()
									});
								} else {
									info.setArguments(new PluginAction[]{action}); // for edit page			
								}
							} else {
								info.setArguments(new Object[]{
									action.getId(), action.getPluginId(), action.getName(), action.getPrefix(), 
									action.getType(), action.getCmd(), action.getColorLight(), action.getColorDark(), 
									action.getExecutionType(), action.isOnHoldReady(), action.getInlineFormat(), action.getData(), action.getValues(), action.getDescription()
								});		// for inline edit			
							}
							actions.add(info);
						}
					}
				}
			}
		}
	}
	
	// load the plugin events; if not searching, load all events, if searching, only matching ones and remember their categories
	public void loadEvents(ArrayList<ActionInfo> events, boolean isSearching, final String searchKey) {
		for (Plugin plugin : plugins) {
			if (plugin != null && plugin.getCategories() != null && plugin.isAllowed()) {
				for (PluginCategory cat : plugin.getCategories()) {						
					for (PluginEvent event : cat.getEvents()) {						
						if (!isSearching || (isSearching && event.getName().toLowerCase().contains(searchKey)) || cat.getName().toLowerCase().contains(searchKey)) {
							if (isSearching && !shouldIncudeCategories.contains(cat.getName().toLowerCase())) {
								shouldIncudeCategories.add(cat.getName().toLowerCase());								
							}
							Class<?> classToLoad = PluginEvent.class;
							ActionInfo info = new ActionInfo(event.getName(), cat.getInternalCategoryId(), cat.getName(), classToLoad, true);	
							info.setArguments(new Object[]{
									event.getId(), event.getName(), event.getType(), event.getFormat(), 
									event.getValueType(), event.getChoices(), event.getValueStateId()
							});	
							events.add(info);
						}
					}
				}
			}
		}
	}
	
	// load the plugin connectors as PluginAction entries; if searching, only matching ones and remember their categories
	public void loadConnectors(ArrayList<ActionInfo> actions, boolean isSearching, final String searchKey) {
		for (Plugin plugin : plugins) {
			if (plugin != null && plugin.getCategories() != null && plugin.isAllowed()) {
				for (PluginCategory cat : plugin.getCategories()) {						
					for (PluginAction action : cat.getConnectors()) {						
						
						if (!isSearching || (isSearching && action.getName().toLowerCase().contains(searchKey)) || cat.getName().toLowerCase().contains(searchKey)) {
							if (isSearching && !shouldIncudeCategories.contains(cat.getName().toLowerCase())) {
								shouldIncudeCategories.add(cat.getName().toLowerCase());								
							}
							Class<?> classToLoad = PluginAction.class;
							ActionInfo info = new ActionInfo(action.getName(), cat.getInternalCategoryId(), classToLoad);	
							info.setArguments(new Object[]{
									action.getId(), action.getPluginId(), action.getName(), 
									action.getColorLight(), action.getColorDark(), 
									action.getInlineFormat(), action.getData(), action.getValues()
							});	
							actions.add(info);
						}
					}
				}
			}
		}
	}
	
	// increment by 1000 and return for plugin categories
	public int generateUniquePluginCategoryInternalId() {
		// The counter is raised before it is returned, so the first id is 2000, then 3000, 4000
		// and so on.
		categoryInternalIdCounter += 1000;
		return categoryInternalIdCounter;
	}
	
	// stop all running plugins; the communicator is closed separately by killAll()
	public void stopAllPlugins() {
		for (Plugin plugin : plugins)  {
			plugin.stopForced();
		}
	}
	
	public void killAll() {
		// Any failure while cancelling is ignored, and the field keeps its reference.
		try {
			if (pluginCommunicator != null) {
				pluginCommunicator.cancel();
			}
		} catch (Exception e) { }
	}

	public ArrayList<DynamicText> getVariables() {
		return variables;
	}

	public void addVariable(DynamicText dynamicText, String pluginId, boolean isDynamicallyCreated) {
		variables.add(dynamicText);
		if (isDynamicallyCreated) {
			// When isDynamicallyCreated is true, pluginId must name a registered plugin, because
			// the result of the lookup is used without a null check.
			getPluginById(pluginId).addVariable(dynamicText);
		}
	}

	public void removeVariable(String stateId, String pluginId) {
		int removeIndex = -1;
		for (int i = 0; i < variables.size(); i++) {
			// Only the first case-insensitive match is removed. The plugin is told to remove the
			// state even when the list holds none.
			if (variables.get(i).getId().equalsIgnoreCase(stateId)) {
				removeIndex = i;
				break;
			}
		}
		if (removeIndex != -1) {
			variables.remove(removeIndex);
		}
		
		getPluginById(pluginId).removeVariable(stateId);
	}
	
	public ArrayList<Plugin> getPlugins() {
		return plugins;
	}


	/**
	 * Matching ignores case; "" means no state has that pretty name.
	 */
	public String getIdFromPrettyNameState(String prettyName) {
		for (DynamicText obj : variables) {
			if (obj.getPrettyName().equalsIgnoreCase(prettyName)) {
				return obj.getId();
			}
		}
		return "";
	}


	public ArrayList<String> getPluginStatesPrettyNamesList() {
		ArrayList<String> result = new ArrayList<>();
		for (final DynamicText dynamicText : get().getVariables()) {					
			result.add(dynamicText.getPrettyName());
		}
		return result;
	}

	/**
	 * Matching ignores case; "" means the state id is unknown.
	 */
	public String getPrettyNameFromStateId(String stateId) {
		for (DynamicText obj : variables) {
			if (obj.getId().equalsIgnoreCase(stateId)) {
				return obj.getPrettyName();
			}
		}
		return "";
	}

	public int getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
	
	/**
	 * Matching ignores case; null is returned when no plugin has the id.
	 */
	public Plugin getPluginById(String id) {
		for (Plugin plugin : plugins) {
			if (plugin.getId().equalsIgnoreCase(id)) {
				return plugin;
			}
		}
		return null;
	}
	
	/**
	 * Matching ignores case; null is returned when no plugin uses the folder.
	 */
	public Plugin getPluginByDir(String baseDir) {
		for (Plugin plugin : plugins) {
			if (plugin.getBaseFolder().equalsIgnoreCase(baseDir)) {
				return plugin;
			}
		}
		return null;
	}
	
	// removes the plugin object from the list and lets the plugin remove itself
	public void removePlugin(Plugin pluginToStop) {
		// A null plugin is accepted, and in that case only the list is re-sorted.
		plugins.remove(pluginToStop);
		if (pluginToStop != null) {
			pluginToStop.remove();
		}
		notifyPluginListChanged();
	}

	// switching pages in touch components should call this
	public void notifyPluginsPageChanged(String page) {
		PluginBroadcastMessage msg = new PluginBroadcastMessage("pageChange");
		msg.addData("pageName", page);
		PubSub.get().post(msg);
	}

	// replaces ${value:<stateId>} placeholders with the current state values
	public String replaceStateIdsWithValue(String retVal) {
		for (DynamicText obj : variables) {
			// For id "abc" the placeholder is "${value:abc}", and every occurrence of it is
			// replaced. If the state lookup throws, the text keeps the placeholder.
			String identifier ="${value:"+obj.getId()+"}";
			if (retVal.contains(identifier)) {
				try {
					retVal = retVal.replace(identifier, ""+StateAwarenessManager.getInstance().getStateById(obj.getId()).get());
				} catch (Exception e) {
					System.out.println("STATE PARSING ERROR (C): "+e);
				}
			}
		}
		return retVal;
	}

	// save the updated settings of the given plugins and push them to the plugins
	public void sendUpdatedSettingsFor(ArrayList<String> pluginsSettingsUpdated) {
		for (Plugin plugin : plugins) {
			// Plugins are matched by name here, not by id.
			if (pluginsSettingsUpdated.contains(plugin.getName())) {
				for (PluginSettingItem item : plugin.getSettings()) {
					// Settings are stored before they are sent, so the saved preferences match
					// what the plugin receives.
					Pref.get().setPluginSetting(plugin.getName(), item.getName(), item.getValue());
				}
				plugin.sendUpdatedSettings();
			}
		}

	}

	/**
	 * Returns a visible state for every named plugin category that has actions, events or connectors.
	 * For controlType 2 only categories with hold actions, for controlType 6 only categories with connectors.
	 * @return ArrayList<CategoryVisibilityState> 
	 */
	public ArrayList<CategoryVisibilityState> getCategorieVisibilityStates(int controlType) {
		ArrayList<CategoryVisibilityState> result = new ArrayList<CategoryVisibilityState>();
		for (Plugin plugin : plugins) {
			if (plugin != null && plugin.getCategories() != null && plugin.isAllowed() && !plugin.isRemoved()) {
				for (PluginCategory cat : plugin.getCategories()) {					
					// Nameless categories are left out here, and so are categories with no
					// actions, events or connectors.
					if (cat.getName() != null && !cat.getName().isEmpty() && (cat.getActions().size() != 0 || cat.getEvents().size() != 0 || cat.getConnectors().size() != 0)) {
						switch(controlType) {
							case 2: // on hold
								if (cat.hasHoldActions()) result.add(new CategoryVisibilityState(cat.getName(), true));		
								break;
							case 6: // connectors
								if (cat.hasConnectors()) result.add(new CategoryVisibilityState(cat.getName(), true));		
								break;
							default:
								result.add(new CategoryVisibilityState(cat.getName(), true));		
								break;
						}
						
					}
				}
			}
		}		
		return result;
	}

	/**
	 * Rebuilds the plugin dynamic var groups: one group per plugin, with a sub group per category
	 * and the dynamically created variables, and registers them in the DynamicVarManager.
	 */
	public void loadDynamicVars() {
		// Clearing first keeps a reload from registering the same groups twice, since this runs
		// again after every plugin start.
		DynamicVarManager.get().clearPluginGroups();
		for (Plugin plugin : plugins) {
			// Plugins whose dynamic text count is 0 get no group, even if they have dynamically
			// created variables.
			if (plugin != null && plugin.getCategories() != null && plugin.isAllowed() && !plugin.isRemoved() && plugin.getDynamicTextCount() > 0) {
				DynamicGroup pluginGroup = new DynamicGroup(plugin.getName());
				for (PluginCategory cat : plugin.getCategories()) {
					ArrayList<DynamicText> pluginDynamicTexts = cat.getDynamicTexts();
					// Categories without dynamic texts get no sub group.
					if (pluginDynamicTexts.size() > 0) {
						DynamicGroup pluginCatGroup = new DynamicGroup(cat.getName());
						// add each plugin string state | variable names
						for (DynamicText dyn : pluginDynamicTexts) {
							// These vars are left out of events and if statements.
							pluginCatGroup.add(new DynamicVar.Builder().id(dyn.getId()).name(dyn.getPrettyName()).code(dyn.getCode()).setFormatter(new SimpleDynamicVarStringStateFormatter(dyn.getCode(), dyn.getId())).excludeFromEvents().excludeFromIfStatements().build());
						}
						pluginGroup.add(pluginCatGroup);

					}
				}
				// and now the dynamically created ones that don't belong to any category
				for (DynamicText dyn : plugin.getDynamicCreatedVariables()) {
					pluginGroup.add(new DynamicVar.Builder().id(dyn.getId()).name(dyn.getPrettyName()).code(dyn.getCode()).setFormatter(new SimpleDynamicVarStringStateFormatter(dyn.getCode(), dyn.getId())).excludeFromEvents().excludeFromIfStatements().build());
				}
				DynamicVarManager.get().registerPluginGroup(pluginGroup);
			}
		}


	}
	

	public void notifyPluginListChanged() {
		// Called after every add and remove, so plugins must stay mutually comparable.
		Collections.sort(plugins);
	}
}
