/*
 * Keeps the process-wide list of user-defined states. It loads that list from states.tp in the
 * base data directory on first access and rewrites the whole file after each change. Every state
 * that is loaded, added or imported is also registered with StateAwarenessManager as a StateInfo
 * of type 1 together with its default value. A sorted list of display names sits beside the state
 * list and is rebuilt after adds, renames, removals and imports. Lookups by id or name ignore
 * case.
 */
package app.core.states.customstates;

import app.core.api.Api;
import app.core.dynamictext.DynamicText;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.utils.ImagePool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class CustomStateManager {
	
	/**
	 * Return codes of importCustomState: NORMAL when the id was free, RENAMED when a numeric
	 * suffix was appended.
	 */
	public static final int IMPORT_NORMAL = 1;
	public static final int IMPORT_RENAMED = 2;

	private static CustomStateManager instance;
	
	private ArrayList<CustomState> states = new ArrayList<CustomState>();
	private ArrayList<String> stateStrings = new ArrayList<String>();
	
	/**
	 * Loaded once per manager at 20 by 20 from ImagePool and handed out unchanged by
	 * getPaletteImage.
	 */
	private Image paletteImage = ImagePool.get().getImage("icon_kwast_20.png", 20, 20);
	
	/**
	 * Parallel arrays with eleven entries each: colorNames[i] labels colorValues[i], and index 0
	 * equals CustomState's default colour.
	 */
	public static String[] colorValues = {"#4682d4", "#d81717", "#a046d4", "#61ca37", "#ebcf4c", "#7e5019", "#ff8a00", "#8fa82a", "#479d9a", "#00aeff", "#f757ea"};
	public static String[] colorNames = {"Blue", "Red", "Purple", "Green", "Gold", "Brown", "Orange", "Olive", "Dark Mint", "Light Blue", "Pink"};
	
	private CustomStateManager() {
	}

	/**
	 * The first call builds the instance and runs init while holding the class lock, so the file
	 * is read once; later calls return the same object.
	 */
	public static CustomStateManager getInstance() {
		if(instance == null) {
			synchronized(CustomStateManager.class) {
				if(instance == null) {
					instance = new CustomStateManager();
					instance.init();
				}
			}
		}
		
		return instance;
	}

	private void init() {
		states.clear();
		stateStrings.clear();
		
		File file = new File(Api.getBaseDataDir() + "/states.tp");
		
		
		try {
			String statesString = FileUtils.readFileToString(file, "UTF-8");
			JSONArray array = new JSONArray(statesString);
			
			CustomState state;
			// Elements are added one by one, so a parse error at element i stops the loop but
			// leaves elements 0 to i-1 loaded.
			for(int i = 0; i < array.length(); i++) {
				state = CustomState.fromJsonString(
						array.getJSONObject(i).toString());
				states.add(state);
				stateStrings.add(state.getPrettyName());
			}
		} catch(Exception ex) {
			// A missing file is the normal empty start and stays silent. An existing but
			// unreadable file is copied to states.tp.bak first, because the next save() overwrites
			// states.tp.
			if(file.exists()) {
				ex.printStackTrace();
				try {
					FileUtils.copyFile(file, new File(file.getPath() + ".bak"));
				} catch(IOException copyEx) {
					copyEx.printStackTrace();
				}
			}
		}
		
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(stateStrings);
		
		StateInfo info;
		for(CustomState state : states) {
			info = new StateInfo(state.getId(), state.getPrettyName());
			// type 1 marks a user-defined state
			info.type = 1;
			StateAwarenessManager.getInstance().registerState(
					info, state.getDefaultValue());
		}
		
	}

	/**
	 * Returns the live list, not a copy; changes made through it bypass save() and the names list.
	 */
	public ArrayList<CustomState> getStates() {
		return states;
	}
	
	public CustomState updateAndSave(String id, String name, String def) {
		CustomState ret = null;
		boolean found = false;
		// The loop has no break, so every state whose id matches (ignoring case) gets the new
		// values and the last match is returned. This path only saves; the earlier
		// StateAwarenessManager registration is left as it was.
		for(CustomState state : states) {
			if(state.getId().equalsIgnoreCase(id)) {
				state.setPrettyName(name);
				state.setDefaultValue(def);
				
				ret = state;
				found = true;
			}
		}
		
		if(!found) {
			ret = addAndSave(id, name, def);
		} else {
			save();
			reloadStateStringsList();
		}
		
		return ret;
	}
	
	/**
	 * No duplicate check here: the id is stored exactly as given.
	 */
	public CustomState addAndSave(String id, String name, String def) {
		CustomState newState = new CustomState(id, name, def);
		states.add(newState);
		reloadStateStringsList();
		
		StateInfo info = new StateInfo(id, name);
		info.type = 1;
		StateAwarenessManager.getInstance().registerState(info, def);
		
		save();
		
		return newState;
	}
	
	private void save() {
		JSONArray array = new JSONArray();
		for(CustomState state : states) {
			array.put(state.getJson());
		}
		
		String statesString = array.toString();
		File file = new File(Api.getBaseDataDir() + "/states.tp");
		
		
		// An IOException is ignored, so callers get no signal that the file was not written.
		try {
			FileUtils.writeStringToFile(file, statesString, "UTF-8");
		} catch (IOException e) {}
	}

	public void removeStateById(String id) {
		int indx = -1;
		// Scanning continues after a match, so with ids that differ only in case the last one is
		// removed; only the list and the file change.
		for(int i = 0; i < states.size(); i++) {
			if(states.get(i).getId().equalsIgnoreCase(id)) {
				indx = i;
			}
		}
		if(indx > -1) {
			states.remove(indx);
			save();
			reloadStateStringsList();
		}
	}
	
	private void reloadStateStringsList() {
		stateStrings.clear();
		for(CustomState state : states)
			stateStrings.add(state.getPrettyName());
		
		Collections.sort(stateStrings);
	}

	public ArrayList<String> getStateStringList() {
		return stateStrings;
	}
	
	public String getIdFromPrettyName(String prettyName) {
		for(int i = 0; i < states.size(); i++) {
			if(states.get(i).getPrettyName().equalsIgnoreCase(prettyName)) {
				return states.get(i).getId();
			}
		}
		
		// An empty string, not null, signals no match; getPrettyNameFromId below does the same.
		return "";
	}
	
	public String getPrettyNameFromId(String stateId) {
		for(int i = 0; i < states.size(); i++) {
			if(states.get(i).getId().equalsIgnoreCase(stateId)) {
				return states.get(i).getPrettyName();
			}
		}
		
		return "";
	}
	
	public ArrayList<DynamicText> getStatesAsDynamicTexts() {
		ArrayList<DynamicText> result = new ArrayList<>();
		
		for(CustomState state : states) {
			// Example: the id score gives the code ${value:score}.
			String code = "${value:" + state.getId() + "}";
			result.add(new DynamicText(state.getId(), state.getPrettyName(), code));
		}
		
		return result;
	}

	public CustomState getStateById(String stateId) {
		for(CustomState state : states) {
			if(state.getId().equalsIgnoreCase(stateId))
				return state;
		}
		return null;
	}
	
	public int importCustomState(CustomState s) {
		int result = IMPORT_NORMAL;
		
		if(getStateById(s.getId()) != null) {
			int counter = 0;
			String id = s.getId();
			// Example: with score and score0 present, importing score tries score0 (taken), then
			// score1. It renames the passed object to score1 and returns IMPORT_RENAMED.
			while(getStateById(id + counter) != null)
				counter++;
			
			s.setId(id + counter);
			
			result = IMPORT_RENAMED;
		}
		
		states.add(s);
		reloadStateStringsList();
		save();
		StateInfo info = new StateInfo(s.getId(), s.getPrettyName());
		info.type = 1;
		StateAwarenessManager.getInstance().registerState(info, s.getDefaultValue());
		
		return result;
	}

	public void updateColorAndSave(String id, String color) {
		// Stops at the first match ignoring case; with no match nothing is written.
		for(CustomState state : states) {
			if(state.getId().equalsIgnoreCase(id)) {
				state.setColor(color);
				save();
				return;
			}
		}
	}

	public Image getPaletteImage() {
		return paletteImage;
	}
	
}
