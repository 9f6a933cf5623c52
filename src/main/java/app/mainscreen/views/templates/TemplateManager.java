/*
 * Keeps the flow templates in one shared in-memory list, built on the first call to get by reading
 * flows.dat and written back whole by save after each add, delete or import. Loading passes the
 * file text through CryptoUtils.decrypt, parses it as a JSON array and builds each entry with
 * FlowTemplate.createFromJson; saving reverses those steps with CryptoUtils.encrypt. Lookups scan
 * the list in order and return the first match. importFlow changes an incoming template's name and
 * id until neither is taken, then adds it.
 */
package app.mainscreen.views.templates;

import app.core.api.Api;
import app.core.logging.Logger;
import app.utils.CryptoUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * Holds the flow templates and stores them in the data folder.
 */
public class TemplateManager {

	public static final int IMPORT_NORMAL = 1;
	public static final int IMPORT_RENAMED = 2;

	public static final Path TEMPLATES_DATAFILE_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "flows.dat");

	private static TemplateManager instance;

	/**
	 * getTemplates returns this list itself, so callers that change it must call save for the
	 * change to reach the file.
	 */
	private ArrayList<FlowTemplate> templates = new ArrayList<>();

	private TemplateManager() {
		load();
	}

	public static TemplateManager get() {
		// The constructor reads the file, so the second check inside the lock stops a thread that
		// waited there from building and loading another instance.
		if(instance == null) {
			synchronized (TemplateManager.class) {
				if(instance == null) {
					instance = new TemplateManager();
				}
			}
		}
		return instance;
	}

	public ArrayList<FlowTemplate> getTemplates() {
		return templates;
	}

	private void load() {
		templates.clear();

		try {
			if(TEMPLATES_DATAFILE_PATH.toFile().exists()) {
				String data = FileUtils.readFileToString(TEMPLATES_DATAFILE_PATH.toFile(), "UTF-8");
				JSONArray array = new JSONArray(CryptoUtils.decrypt(data));
				for(int i = 0; i < array.length(); i++) {
					FlowTemplate template = FlowTemplate.createFromJson(array.getJSONObject(i));
					if(template != null) {
						templates.add(template);
					}
				}
			}
		} catch(Exception e) {
			// On a failure the list keeps the templates read before it.
			Logger.get().logError("Flow Templates loading error: " + e.getMessage());
			try {
				// Copies the unreadable file to flows.dat.bak, since the next save overwrites
				// flows.dat with the current list.
				FileUtils.copyFile(TEMPLATES_DATAFILE_PATH.toFile(), new File(TEMPLATES_DATAFILE_PATH.toString() + ".bak"));
			} catch(Exception copyError) {
				Logger.get().logError("Flow Templates backup error: " + copyError.getMessage());
			}
		}
	}

	public void save() {
		JSONArray output = new JSONArray();
		for(FlowTemplate template : templates) {
			output.put(template.toJson());
		}

		try {
			String scrambled = CryptoUtils.encrypt(output.toString());
			FileUtils.writeStringToFile(TEMPLATES_DATAFILE_PATH.toFile(), scrambled, "UTF-8");
		} catch(Exception e) {
			Logger.get().logError("Flow Templates saving error: " + e.getMessage());
		}
	}

	public void addAndSave(FlowTemplate template) {
		templates.add(template);
		save();
	}

	public void deleteTemplate(FlowTemplate template) {
		templates.remove(template);
		save();
	}

	/**
	 * @return the template with this id, or null
	 */
	public FlowTemplate getFlowById(int id) {
		for(FlowTemplate template : templates) {
			if(template.getId() == id) {
				return template;
			}
		}
		return null;
	}

	/**
	 * @return the template with this name (ignoring case), or null
	 */
	public FlowTemplate getFlowByName(String name) {
		for(FlowTemplate template : templates) {
			// Templates without a name are skipped, and a null name never matches.
			if(template.getName() != null && template.getName().equalsIgnoreCase(name)) {
				return template;
			}
		}
		return null;
	}

	public boolean hasTemplateWithName(String name) {
		return getFlowByName(name) != null;
	}

	/**
	 * Adds an imported template. A template whose name is taken gets a number added to its name,
	 * one whose id is taken gets a new id.
	 *
	 * @return IMPORT_RENAMED when the name was changed, else IMPORT_NORMAL
	 */
	public int importFlow(FlowTemplate template) {
		int result = IMPORT_NORMAL;

		// Names are compared ignoring case, so "flow" counts as taken when "Flow" exists.
		if(hasTemplateWithName(template.getName())) {
			int counter = 1;
			String name = template.getName();
			// Example: with "Flow" and "Flow1" present, counter rises to 2 and the import becomes
			// "Flow2".
			while(hasTemplateWithName(name + counter)) {
				counter++;
			}
			template.setName(name + counter);
			result = IMPORT_RENAMED;
		}

		Random rnd = new Random();
		// Draws ids from 0 to 99998 until one is free; a template whose id is unused keeps it.
		while(getFlowById(template.getId()) != null) {
			template.setId(rnd.nextInt(99999));
		}

		addAndSave(template);
		return result;
	}
}
