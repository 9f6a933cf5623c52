package app.sdk;

import app.core.api.Api;
import app.core.dynamictext.DynamicText;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of a plugin's entry file: its actions, connectors, events and states
 */
public class PluginCategory {
	
	private String name;
	private String iconPath;
	private int internalCategoryId;
	private ArrayList<PluginAction> actions = new ArrayList<>();
	private ArrayList<PluginAction> connectors = new ArrayList<>();
	private ArrayList<PluginEvent> events = new ArrayList<>();
	private ArrayList<DynamicText> dynamicTexts = new ArrayList<>();
	
	private PluginCategory() {
		
	}
	
	/**
	 * Parses a category of a plugin's entry file and registers the states it declares
	 *
	 * @param json               the category JSONObject from the entry file
	 * @param internalId         the category id used in the action lists
	 * @param pluginId           the id of the plugin
	 * @param colorLight         the primary color of the plugin's actions
	 * @param colorDark          the dark color of the plugin's actions
	 * @return a PluginCategory object or null if parsing was unsuccessful
	 */
	public static PluginCategory parse(JSONObject json, int internalId, String pluginId, Color colorLight, Color colorDark) {
		PluginCategory category = new PluginCategory();
		category.internalCategoryId = internalId;
		
		try {
			if (!json.has("id")) {
				Logger.get().logError("Plugin System", "Missing Data: Category needs an id, \"id\":\"idtext\" ");
				return null;
			}
			if (!json.has("name")) {
				Logger.get().logError("Plugin System", "Missing Data: Category needs a name, \"name\":\"categoryname\" ");
				return null;
			}
			category.name = json.getString("name");
			
			if (json.has("imagepath")) {
				category.iconPath = json.getString("imagepath").replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator);
			}
			
			if (json.has("actions")) {
				JSONArray array = json.getJSONArray("actions");
				for (int i = 0; i < array.length(); i++) {
					PluginAction action = PluginAction.parse(array.getJSONObject(i), pluginId, colorLight, colorDark, false);
					if (action != null) {
						category.actions.add(action);
					}
				}
			}
			
			if (json.has("connectors")) {
				JSONArray array = json.getJSONArray("connectors");
				for (int i = 0; i < array.length(); i++) {
					PluginAction connector = PluginAction.parse(array.getJSONObject(i), pluginId, colorLight, colorDark, true);
					if (connector != null) {
						connector.setIsConnector();
						category.connectors.add(connector);
					}
				}
			}
			
			if (json.has("events")) {
				JSONArray array = json.getJSONArray("events");
				for (int i = 0; i < array.length(); i++) {
					PluginEvent event = PluginEvent.parse(array.getJSONObject(i), pluginId);
					if (event != null) {
						category.events.add(event);
					}
				}
			}
			
			if (json.has("states")) {
				JSONArray array = json.getJSONArray("states");
				for (int i = 0; i < array.length(); i++) {
					category.registerState(array.getJSONObject(i), pluginId);
				}
			}
		} catch (JSONException err) {
			Logger.get().logError("Plugin System", "Error in JSON structure: " + err.getLocalizedMessage());
			return null;
		}
		
		return category;
	}
	
	// registers a state declared in the entry file and offers it as dynamic text
	private void registerState(JSONObject state, String pluginId) {
		if (!state.has("id")) {
			Logger.get().logError("Plugin System", "Missing Data: State needs an id, \"id\":\"idtext\" ");
			return;
		}
		String stateId = state.getString("id");
		String desc = state.optString("desc", stateId);
		String defaultValue = state.has("default") ? state.get("default").toString() : "";
		String code = Plugin.CODE_PREFIX + stateId + "}";
		
		StateInfo stateInfo;
		if (state.optString("type", "text").equalsIgnoreCase("choice")) {
			ArrayList<String> options = new ArrayList<>();
			JSONArray choices = state.optJSONArray("valueChoices");
			if (choices != null) {
				for (int i = 0; i < choices.length(); i++) {
					options.add(choices.get(i).toString());
				}
			}
			stateInfo = new StateInfo(stateId, desc, options);
		} else {
			stateInfo = new StateInfo(stateId, desc, code);
		}
		StateAwarenessManager.getInstance().registerState(stateInfo, defaultValue);
		
		DynamicText dynamicText = new DynamicText(stateId, desc, code);
		dynamicTexts.add(dynamicText);
		// a plugin that is loaded again (imported over itself) keeps its variables
		if (Sdk.get().getPrettyNameFromStateId(stateId).isEmpty()) {
			Sdk.get().addVariable(dynamicText, pluginId, false);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getIconPath() {
		return iconPath;
	}
	
	public int getInternalCategoryId() {
		return internalCategoryId;
	}
	
	public ArrayList<PluginAction> getActions() {
		return actions;
	}
	
	public ArrayList<PluginAction> getConnectors() {
		return connectors;
	}
	
	public ArrayList<PluginEvent> getEvents() {
		return events;
	}
	
	public ArrayList<DynamicText> getDynamicTexts() {
		return dynamicTexts;
	}
	
	public boolean hasConnectors() {
		return connectors.size() > 0;
	}
	
	public boolean hasHoldActions() {
		for (PluginAction action : actions) {
			if (action.isOnHoldReady()) {
				return true;
			}
		}
		return false;
	}
}
