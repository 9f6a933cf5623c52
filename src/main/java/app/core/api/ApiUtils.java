/*
 * Packs a page into a .tpz zip archive, unpacks such an archive back into the base directory, and
 * registers the date and time dynamic variables. Export copies the page to a temporary file and
 * visits every grid cell. It adds the cell's icon, the icons and clipboard images its actions and
 * events point to, and the custom states they use, writing files through addFileToZip and states
 * as a states.json entry. Import writes each entry to disk, renaming clashing pages, icons and
 * external files and recording old-to-new states, flow names and paths in maps. It then reloads
 * pages, rewrites references in the page and in the imported flows from those maps, saves flows
 * and reloads again.
 */
package app.core.api;

import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.BaseAction;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.objects.ExportSummary;
import app.core.objects.ImportPageSummary;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;
import app.utils.FileUtil;
import app.utils.OSUtils;
import app.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls share state only through the managers they
 * reach.
 */
public class ApiUtils {

	/**
	 * Get pages array for multiple purposes.
	 */
	public static final String[] getPagesArray() {

		// The array keeps the order of getPagesList, which is the order listFiles returned; the
		// Java API does not guarantee that order.
		ArrayList<String> pages = getPagesList();

		String[] pagesArray = new String[pages.size()];
		pagesArray = pages.toArray(pagesArray);

		return pagesArray;
	}

	public static final ArrayList<String> getPagesList() {

		ArrayList<String> pages = new ArrayList<>();

		File file = new File(Api.getPagesDir());
		// listFiles returns null when the pages directory is missing or unreadable, so the guard
		// below gives an empty list instead of throwing.
		File[] templates = file.listFiles();

		if (templates == null) {
			return pages;
		}

		// Only plain files directly in the pages directory count; subdirectories are skipped, not
		// searched.
		for (File templatePath : templates) {

			if (!templatePath.isDirectory()) {
				String filename = templatePath.getName();
				// The filters match substrings, not whole names, so any file whose name merely
				// contains one of these markers is dropped; a kept file such as "Home.tml" is
				// listed as "Home".
				if (filename != null && !filename.contains("null.tml") && !filename.contains("DS_Store") && !filename.contains("Choose Page...")) {
					pages.add(filename.replace(".tml", ""));
				}
			}
		}

		return pages;
	}
	
	/**
	 * Exports a current page, located in the parameter. It also saves all states used in any
	 * of the actions or events of the buttons.
	 * 
	 * @throws IOException
	 */
	public static final ExportSummary exportPage(JSONObject pageData, String newPagename) throws IOException {

		ExportSummary summary = new ExportSummary(true);
		// Collects states across all cells; addStates checks contains before adding, so each state
		// is exported at most once.
		ArrayList<CustomState> states = new ArrayList<>();

		// Copy the page to the right directory before packing.
		TemplatePage currentPage = new TemplatePage();
		// The page is rebuilt from a serialized copy, so the title change below affects only this
		// copy and leaves pageData untouched.
		currentPage.fromJson(pageData.toString());
		currentPage.setTitle(newPagename);
		// The temporary file and its parent folder are deleted once the page and its resources are
		// packed.
		File tempFileLocation = currentPage.saveTemporaryVersion();

		// Save
		String exportFilePath = Api.getExportDir() + File.separator + newPagename + ".tpz";
		// FileOutputStream replaces any earlier export with the same name in the export directory.
		FileOutputStream fout = new FileOutputStream(exportFilePath);
		ZipOutputStream zout = new ZipOutputStream(fout);

		// Add page import
		String pathCurrentPageFile = tempFileLocation.getAbsolutePath();
		// Entry names are built with File.separator, so an archive written on Windows uses
		// backslashes; the import converts these back on macOS.
		ApiUtils.addFileToZip(zout, pathCurrentPageFile, "pages" + File.separator + newPagename + ".tml");

		// Add all images from the current page to the list. We also need to look inside the action lists
		// to add used images (images in the buttons and used in the action lists) of the page to make sure they are added to the list.
		for (int x = 0; x < currentPage.getColumns(); x++) {
			for (int y = 0; y < currentPage.getRows(); y++) {

				TouchObject o = currentPage.getTouchObject(x, y);
				if (o.getImageName() != null && !o.getImageName().isEmpty()) {
					ApiUtils.addFileToZip(zout, o.getImagePath(),
							"icons" + File.separator + o.getImageName());
				}

				// Add other images from actions / events to the zip. But only if they are set.
				addImagesToZip(zout, o.getActions(), summary);
				// Actions and events are scanned separately but use the same image and state
				// rules.
				addStates(states, o.getActions());

				// Add other images from actions / events to the zip. But only if they are set.
				addImagesToZip(zout, o.getEvents(), summary);
				addStates(states, o.getEvents());

				// The hold visual is a single action kept apart from the lists, so it gets the
				// same icon check here.
				if(o.getHoldChangeVisualAction() instanceof ChangeButtonVisualsAction) {
					ChangeButtonVisualsAction a = (ChangeButtonVisualsAction) o.getHoldChangeVisualAction();
					if(a.isChangeIcon()) {
					    // If another cell already added this icon, putNextEntry throws a duplicate
					    // ZipException, which addFileToZip logs, so shared icons are packed once.
					    ApiUtils.addFileToZip(zout, Api.getIconsDir() +  File.separator + a.getFilename(), "icons" + File.separator + a.getFilename());
					}
				}
			}
		}

		// A blank or whitespace-only background name adds nothing.
		if (currentPage.getBackgroundName() != null && !currentPage.getBackgroundName().trim().isEmpty()) {
			ApiUtils.addFileToZip(zout, Api.getIconsDir() + File.separator + currentPage.getBackgroundName(), "icons" + File.separator + currentPage.getBackgroundName());
		}

		FileUtil.removeFile(tempFileLocation);
		File tempParent = new File(tempFileLocation.getParent());
		// File.delete on a directory succeeds only when it is empty, so the folder stays if
		// anything else is left in it.
		tempParent.delete();

		// Add the used states as json to the tpz.
		JSONObject statesObject = new JSONObject();
		JSONArray array = new JSONArray();
		for(CustomState state : states) {
			// Each state is stored as a JSON string inside the array, not as a nested object; the
			// import reads them back with getString.
			array.put(state.getJson().toString());
		}
		statesObject.put("states", array);
		// states.json is written only when at least one state was found, so an archive can lack it
		// and the import then skips state handling.
		if(states.size() > 0) {
			ZipEntry zipEntry = new ZipEntry("states.json");
			zout.putNextEntry(zipEntry);
			zout.write(statesObject.toString().getBytes(StandardCharsets.UTF_8));
			zout.closeEntry();
		}

		// Closing the zip stream writes the archive's central directory and also closes the file
		// stream.
		zout.close();
		summary.setExportedFile(new File(exportFilePath));
		return summary;
	}

	/**
	 * Search actions for the use of states and save them in the array to export them as well.
	 * This way they will be imported to the custom states as well.
	 */
	private static void addStates(ArrayList<CustomState> states, ArrayList<BaseAction> actions) {
		// Each branch looks up the state id its action refers to through CustomStateManager. An id
		// with no registered state gives null and is skipped, and contains relies on CustomState
		// equality to avoid duplicates. LogicIfAction and OnStateAwarenessChangedEvent expose the
		// id through getStateId, while the others use getId. Any other action type is ignored.
		for(BaseAction action : actions) {
			if(action instanceof LogicIfAction) {
				LogicIfAction ifAction = (LogicIfAction) action;
				CustomState state = CustomStateManager.getInstance().getStateById(ifAction.getStateId());
				if(state != null && !states.contains(state)) {
					states.add(state);
				}
			}
			else if(action instanceof LogicSetCustomStateAction) {
				LogicSetCustomStateAction customStateAction = (LogicSetCustomStateAction) action;
				CustomState state = CustomStateManager.getInstance().getStateById(customStateAction.getId());
				if(state != null && !states.contains(state)) {
					states.add(state);
				}
			}
			else if(action instanceof LogicIncrementCustomState) {
				LogicIncrementCustomState customStateAction = (LogicIncrementCustomState) action;
				CustomState state = CustomStateManager.getInstance().getStateById(customStateAction.getId());
				if(state != null && !states.contains(state)) {
					states.add(state);
				}
			}
			else if(action instanceof LogicRandomizeCustomState) {
				LogicRandomizeCustomState customStateAction = (LogicRandomizeCustomState) action;
				CustomState state = CustomStateManager.getInstance().getStateById(customStateAction.getId());
				if(state != null && !states.contains(state)) {
					states.add(state);
				}
			}
			else if(action instanceof OnStateAwarenessChangedEvent) {
				OnStateAwarenessChangedEvent customStateAction = (OnStateAwarenessChangedEvent) action;
				CustomState state = CustomStateManager.getInstance().getStateById(customStateAction.getStateId());
				if(state != null && !states.contains(state)) {
					states.add(state);
				}
			}
			else if(action instanceof FileContentsToStateAction) {
				FileContentsToStateAction customStateAction = (FileContentsToStateAction) action;
				CustomState state = CustomStateManager.getInstance().getStateById(customStateAction.getId());
				if(state != null && !states.contains(state)) {
					states.add(state);
				}
			}
		}
	}

	/**
	 * Tries to find local paths to an image or external file and adds them to the export.
	 *
	 * @throws IOException
	 */
	private static void addImagesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions, ExportSummary summary) throws IOException {

		// Icon changes are taken from the icons directory by file name. Clipboard images can sit
		// at any path and are packed under misc with only their bare name, so two images with the
		// same name from different folders produce one entry, and the second is logged as a
		// duplicate.
		for(BaseAction action : actions) {
			if(action instanceof ChangeButtonVisualsAction) {
				ChangeButtonVisualsAction a = (ChangeButtonVisualsAction) action;
				if(a.isChangeIcon()) {
				    ApiUtils.addFileToZip(zout, Api.getIconsDir() +  File.separator + a.getFilename(), "icons" + File.separator + a.getFilename());
				}
			}
			else if(action instanceof CopyImageToClipboardAction) {
				CopyImageToClipboardAction a = (CopyImageToClipboardAction) action;
				if(a.getImagePath() != null && !a.getImagePath().isEmpty()) {
					File target = new File(a.getImagePath());
					ApiUtils.addFileToZip(zout, a.getImagePath(), "misc" + File.separator + target.getName());
					// The flag is set whenever a path is configured, whether or not addFileToZip
					// found the file.
					summary.setHasExportedClipboardImages(true);
				}
			}
		}
	}

	/**
	 * Copies one file into the next zip entry in 1 KB chunks. A missing origin returns quietly and
	 * writes no entry. IOExceptions are logged and swallowed rather than thrown, so an export
	 * carries on past a bad file. After each file it pauses for 10 ms.
	 */
	public static void addFileToZip(final ZipOutputStream zos, final String origin, final String destination) throws IOException {

		try {
			File fileOrigin = new File(origin);
			if (!fileOrigin.exists()) {
				return;
			}

			FileInputStream fis = new FileInputStream(fileOrigin);
			ZipEntry zipEntry = new ZipEntry(destination);
			zos.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			// read returns -1 at end of file, which ends the loop; a zero-length read writes
			// nothing and the loop goes on.
			while ((length = fis.read(bytes)) >= 0) {
				zos.write(bytes, 0, length);
			}

			zos.closeEntry();
			fis.close();

			Thread.sleep(10);
		}
		catch (IOException e) {

			// FileNotFoundException also arises when the file exists but cannot be opened.
			if (e instanceof FileNotFoundException) {
				Logger.get().logError("Page Export", "Adding file to page export failed because the file does not exist or cannot access the file..." + origin);
			}
			else if (e instanceof ZipException) {

				// ZipOutputStream rejects a second entry with the same name with a message
				// containing "duplicate"; this is logged as ordinary information, not as an error.
				if (e.getMessage().contains("duplicate")) {
					Logger.get().log("Page Export", "Duplicate reference of file, will not be added a second time..." + origin);
				}
				else {
					Logger.get().logError("Page Export", "Packing error for " + origin + " - " + e.getMessage());
				}
			}
			else {
				Logger.get().logError("Page Export", "Adding file to page export failed: " + e.getMessage());
			}
		}
		catch (InterruptedException e) {
		}

	}
	
	/**
	 * Extracts an archive made by exportPage and applies only the optional parts whose flags are
	 * set. The four maps record renames found during extraction: icon names, state ids, flow
	 * names, and external file names mapped to new absolute paths. After extraction these are
	 * applied to the reloaded page and the imported flows. The returned summary carries a result
	 * code.
	 */
	public static ImportPageSummary importPageV2(File fileToImport, boolean shouldImportStatesAsWell, boolean shouldImportFlows, boolean shouldImportExternalImages, boolean shouldImportExternalAudio, boolean shouldImportExternalTextFiles) {

		ImportPageSummary summary = new ImportPageSummary();
		// Starts at 1 and goes up once for each existing page name tried, so a value above 1 at
		// the end means the page was renamed.
		int renameCounter = 1;

		byte[] buffer = new byte[1024];
		File baseDir = new File(Api.getBaseDir());
		// Set from any entry whose path contains .tml; the reference rewriting later acts on this
		// one file.
		String pageFilepath = "";

		HashMap<String, String> newImageFilesMap = new HashMap<String, String>(); // Icons.
		HashMap<String, String> newStatesMap = new HashMap<String, String>();
		HashMap<String, String> newFlowNames = new HashMap<String, String>();
		HashMap<String, String> newExternals = new HashMap<String, String>();

		ArrayList<FlowTemplate> addedFlows = new ArrayList<>();

		try {

			FileInputStream fis = new FileInputStream(fileToImport);
			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
				// Converts backslash separators from archives written on Windows. This runs only
				// on macOS.
				if(OSUtils.isMacOs()){
					fileName = fileName.replace("\\", File.separator);
				}

				File newFile = new File(baseDir + File.separator + fileName);

				// Skip entries that would be written outside the base directory.
				if (!newFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}

				if (newFile.getAbsolutePath().contains(".tml")) {
					pageFilepath = newFile.getAbsolutePath();
				}

				File parent = new File(newFile.getParent());
				// Folders are created even for entries that are not written to disk later, such as
				// states.json.
				parent.mkdirs();

				if (fileName.contains("misc" + File.separator)) {
					// Set whenever a misc entry is present, whatever the external-file flags are.
					summary.setHasMiscImages(true);
				}

				// Load states!
				if (fileName.contains("states.json")) {

					// If the flag is off, the entry's data is not read; closeEntry below skips
					// past it.
					if(shouldImportStatesAsWell) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						int len;
						while ((len = zis.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}

						String str = out.toString("UTF-8");
						System.out.println(str);
						if (str != null) {
							JSONObject newStates = new JSONObject(str);
							JSONArray states = newStates.getJSONArray("states");

							for (int i = 0; i < states.length(); i++) {
								String newState = states.getString(i);
								CustomState s = CustomState.fromJsonString(newState);
								String oldStateId = s.getId();
								// importCustomState may change the state's id. When it returns 2,
								// the old id is mapped to the new one so references can be
								// rewritten after the page loads.
								int importResult = CustomStateManager.getInstance().importCustomState(s);
								if(importResult == 2) {
									newStatesMap.put(oldStateId, s.getId());
								}
							}
						}
					}

				} else if(fileName.contains("flows.json")) {

					if(shouldImportFlows) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						int len;
						while ((len = zis.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}

						String str=out.toString("UTF-8");

						if (str != null) {
							JSONObject newFlows = new JSONObject(str);
							JSONArray flows = newFlows.getJSONArray("flows");

							for (int i = 0; i < flows.length(); i++) {
								String flowJsonString = flows.getString(i);
								JSONObject flowJson = new JSONObject(flowJsonString);
								FlowTemplate s = FlowTemplate.createFromJson(flowJson);
								Random rnd = new Random();
                                // nextInt(99999) gives 0 to 99998. The new id is applied only when
                                // TemplateManager already has a flow with the imported id.
                                int id = rnd.nextInt(99999);
								if(TemplateManager.get().getFlowById(s.getId()) != null) // keep a free exported id: the page's run-flow actions use it
									s.setId(id);
								String oldName = s.getName();
								// When importFlow returns 2, the old name is mapped to the new
								// name for reference rewriting. Every parsed flow goes into
								// addedFlows whatever the result, so all of them get the later
								// rewrites.
								int importResult = TemplateManager.get().importFlow(s);
								if(importResult == 2) {
									newFlowNames.put(oldName, s.getName());
								}
								addedFlows.add(s);
							}
						}
					}

				} else {

					// Check if already exists!
					String filePath = newFile.getAbsolutePath().toLowerCase();

					boolean processFile = true;

					if (filePath.contains(".tml")) {

						// The name is always rebuilt from the archived fileName with the current
						// counter. If "Home.tml" exists it tries "Home1.tml"; if that also exists,
						// counter 2 gives "Home2.tml", and so on until a free name is found.
						while (newFile.getAbsolutePath().contains(".tml") && newFile.exists()) {

							newFile = new File(baseDir + File.separator + fileName.replace(".tml", renameCounter + ".tml"));
							pageFilepath = newFile.getAbsolutePath();
							renameCounter++;
						}

						summary.setTitle(newFile.getName().replace(".tml", ""));
						// Keeps the path relative to the pages directory by removing that
						// directory string from the absolute path.
						summary.setPath(newFile.getAbsolutePath().replace(Api.getPagesDir(), ""));
					} else if (filePath.contains("misc" + File.separator)) {

						// Extract to proper directory
						if(filePath.contains(".txt") || filePath.contains(".rtf")) {

							if(shouldImportExternalTextFiles){

								String oldFilename = newFile.getName();
								newFile = Tools.makeUniqueFile(newFile, ".txt", ".rtf");
								// Maps the bare archived name to the final absolute path; the page
								// and flows refer to externals by that name.
								newExternals.put(oldFilename, newFile.getAbsolutePath());
							}
						}
						else if (filePath.contains(".mp3") || filePath.contains(".wav")) {

							if(shouldImportExternalAudio){

								String oldFilename = newFile.getName();
								newFile = Tools.makeUniqueFile(newFile, ".mp3", ".wav");
								newExternals.put(oldFilename, newFile.getAbsolutePath());
							}

						}
						else if (filePath.contains(".png") || filePath.contains(".jpg") || filePath.contains(".gif")) {

							if(shouldImportExternalImages){

								String oldFilename = newFile.getName();
								newFile = Tools.makeUniqueFile(newFile, ".png", ".jpg", "gif");
								newExternals.put(oldFilename, newFile.getAbsolutePath());
							}
						}

					} else {
						// Extract normal logic. But strip file if already exists
						if (newFile.exists()) {

							String extension = ".png";
							if(fileName.contains(".jpg")){ extension = ".jpg"; }
							if(fileName.contains(".gif")){ extension = ".gif"; }

							String newFilename = "icons" + File.separator + new Date().getTime() + extension;
							newFile = new File(baseDir + File.separator + newFilename);

							newImageFilesMap.put(fileName.replace("icons" + File.separator, ""), newFilename.replace("icons" + File.separator, ""));
						}
					}

					// processFile is never set to false, so every entry that reaches this branch
					// is written.
					if (processFile) {

						FileOutputStream fos = new FileOutputStream(newFile);
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
					}
				}

				zis.closeEntry();
				ze = zis.getNextEntry();

				// Pauses 10 ms after each entry; an interrupt ends extraction and falls through to
				// the rewriting steps.
				Thread.sleep(10);
			}

			zis.closeEntry();
			zis.close();
			fis.close();
		}
		catch (IOException e) {
			// Any IO failure returns result code 2 straight away; files already extracted stay on
			// disk, and no rewriting or reload takes place.
			return summary.setResultCode(2);
		}
		catch (InterruptedException e) {

		}

		try {

			// Icon renames are applied as plain text replacement on the whole page file, so any
			// other occurrence of an old name in the file is replaced as well.
			if (newImageFilesMap.size() > 0) {
				// This means the old and new file do not have the same name.

				// Read content
				String pageContent = FileUtil.readFile(pageFilepath, Charset.defaultCharset());

				// Run through all possibilities to switch out the old names for the new ones.
				Iterator it = newImageFilesMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
					pageContent = pageContent.replace(pair.getKey(), pair.getValue());
					// Removing each entry as it is applied leaves the map empty afterwards.
					it.remove();
				}

				try {
					// Overwrites the page file with the rewritten content, or creates it if it is
					// missing.
					Files.write(Paths.get(pageFilepath), pageContent.getBytes(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
				}
				catch (IOException e) {
					return summary.setResultCode(Api.IMPORT_STATE_FAILED);
				}
			}
		}
		catch (IOException e) {
			return summary.setResultCode(Api.IMPORT_STATE_FAILED);
		}

		// Now, load all pages to ensure the imported page is triggered.
		PageManager.get().load();

		// SET FLOWS IF NEEDED
		TemplatePage page = PageManager.get().getPage(new File(pageFilepath));
		// Reaching this return leaves states and flows imported earlier in place.
		if(page == null) {
			return summary.setResultCode(Api.IMPORT_STATE_FAILED);
		}

		// Change state ids!
		if(shouldImportStatesAsWell && newStatesMap.size() > 0) {
			Iterator it = newStatesMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
				page.changeValueReferences(pair.getKey(), pair.getValue());

				// Update all flows from the import.
				for(FlowTemplate flow: addedFlows) {
					flow.changeValueReferences(pair.getKey(), pair.getValue());
				}

				it.remove();
			}
		}

		// Change names from flows!
		if(shouldImportFlows && newFlowNames.size() > 0) {
			Iterator it = newFlowNames.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
				page.changeFlowReferences(pair.getKey(), pair.getValue());

				// Update all flows from the import.
				for(FlowTemplate flow: addedFlows) {
					flow.changeFlowReferences(pair.getKey(), pair.getValue());
				}

				it.remove();
			}
		}

		// Runs unconditionally; the map holds entries only for the file types whose import flag
		// was set.
		Iterator it = newExternals.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
			String oldFileName = pair.getKey();
			String newFilePath = pair.getValue();
			page.changeExternalReferences(oldFileName, newFilePath);

			// Update all flows from the import.
			for(FlowTemplate flow: addedFlows) {
				flow.changeExternalReferences(oldFileName, newFilePath);
			}

			it.remove();
		}

		// Save flows!
		TemplateManager.get().save();

		// SET AGAIN AFTER SAVING FLOWS
		PageManager.get().load();

		// Only the page rename loop raises renameCounter; renamed icons, states, flows or
		// externals alone still report plain success.
		if(renameCounter > 1) {
			return summary.setResultCode(Api.IMPORT_STATE_SUCCESS_BUT_RENAMED);
		}

		return summary.setResultCode(Api.IMPORT_STATE_SUCCESS);
	}

	
	/**
	 * Builds one group of eight variables and registers it. Each formatter replaces every
	 * occurrence of its code in the given text with the current date or time and returns the text
	 * unchanged if formatting throws. All eight are excluded from events and if statements.
	 */
	public static void loadDynamicVars() {


		DynamicGroup dateTimeGroup = new DynamicGroup("Date & Time");

        dateTimeGroup.add(new DynamicVar.Builder()
                        .id("datetime_date_numbers")
                        .name(Messages.getString("DynamicText.date_time_numbers"))
                        .code("$date_numeric")
                        .setFormatter((var, text) -> {
							try {
								// LocalDate.now uses the system default time zone.
								LocalDate date = LocalDate.now();
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

								// String.replace changes every occurrence, so "From $date_numeric
								// to $date_numeric" gets the same four-digit year, two-digit month
								// and day, joined by hyphens, twice.
								return text.replace(var.getCode(), date.format(formatter));

							}
							catch(Exception e) { }
							return text;
						})
                        .excludeFromEvents() // excluded from events.
                        .excludeFromIfStatements() // excluded from if statements.
                        .build());

        dateTimeGroup.add(new DynamicVar.Builder()
						.id("datetime_revdate_numbers")
						.name(Messages.getString("DynamicText.date_time_numbers_reversed"))
						.code("$date_reversed_numeric")
						.setFormatter((var, text) -> {
							try {
								LocalDate date = LocalDate.now();
								// Same as the previous variable, with the fields reversed: day,
								// month, then year, joined by hyphens.
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");

								return text.replace(var.getCode(), date.format(formatter));

							}
							catch(Exception e) { }
							return text;
						})
						.excludeFromEvents()
						.excludeFromIfStatements()
						.build());

        dateTimeGroup.add(new DynamicVar.Builder()
						.id("datetime_us_date_numbers")
						.name(Messages.getString("DynamicText.date_time_numbers_us"))
						.code("$date_us_numeric")
						.setFormatter((var, text) -> {
							try {
								LocalDate date = LocalDate.now();
								// Month first, then day and year, separated by slashes.
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");

								return text.replace(var.getCode(), date.format(formatter));

							}
							catch(Exception e) { }
							return text;
						})
						.excludeFromEvents() // excluded from events.
						.excludeFromIfStatements() // excluded from if statements.
						.build());

        dateTimeGroup.add(new DynamicVar.Builder()
						.id("datetime_us_date_numbers2")
						.name(Messages.getString("DynamicText.date_time_numbers_us_reverse"))
						.code("$date_reverse_us_numeric")
						.setFormatter((var, text) -> {
							try {
								LocalDate date = LocalDate.now();
								// Day first, then month and year, separated by slashes.
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");

								return text.replace(var.getCode(), date.format(formatter));

							}
							catch(Exception e) { }
							return text;
						})
						.excludeFromEvents() // excluded from events.
						.excludeFromIfStatements() // excluded from if statements.
						.build());

        dateTimeGroup.add(new DynamicVar.Builder()
				.id("datetime_date_short")
				.name(Messages.getString("DynamicText.date_time_short"))
				.code("$date_short")
				.setFormatter((var, text) -> {
					try {
						LocalDate date = LocalDate.now();
						// ofPattern uses the default locale, so the short weekday and month names
						// follow the system language.
						DateTimeFormatter formatter = DateTimeFormatter.ofPattern("E dd MMM yyyy"); // day/month/year.

						return text.replace(var.getCode(), date.format(formatter));

					}
					catch(Exception ignored) {
					}
					return text;
				})
				.excludeFromEvents() // excluded from events.
				.excludeFromIfStatements() // excluded from if statements.
				.build());

        dateTimeGroup.add(new DynamicVar.Builder()
                        .id("datetime_date_long")
                        .name(Messages.getString("DynamicText.date_time_long"))
                        .code("$date_long")
                        .setFormatter((var, text) -> {

                        try {
                            LocalDate date = LocalDate.now();
                            // EE still gives the short weekday name, because one to three letters
                            // all mean the short form, while MMMM gives the full month name.
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EE dd MMMM yyyy");

                            return text.replace(var.getCode(), date.format(formatter));

                        } catch(Exception ignored) {
                        }
                        return text;
                        })
                        .excludeFromEvents() // excluded from events.
                        .excludeFromIfStatements() // excluded from if statements.
                        .build());

        dateTimeGroup.add(new DynamicVar.Builder()
                        .id("datetime_time24h")
                        .name(Messages.getString("DynamicText.date_time_24h"))
                        .code("$time_24h")
                        .setFormatter((var, text) -> {
							try {
								// ZonedDateTime.now takes the clock in the system default zone; HH
								// runs from 00 to 23.
								ZonedDateTime date = ZonedDateTime.now();
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss"); // hours/minutes/seconds.

								return text.replace(var.getCode(), date.format(formatter));

							}
							catch(Exception e) {
								System.out.println("STATE PARSING ERROR Date24: " + e);
							}
							return text;
						})
                        .excludeFromEvents() // excluded from events.
                        .excludeFromIfStatements() // excluded from if statements.
                        .build());

        dateTimeGroup.add(new DynamicVar.Builder()
                        .id("datetime_time12h")
                        .name(Messages.getString("DynamicText.date_time_12h"))
                        .code("$time_12h")
                        .setFormatter((var, text) -> {
							try {
								ZonedDateTime date = ZonedDateTime.now();
								// hh runs from 01 to 12 and a adds the locale's AM/PM marker;
								// unlike the 24-hour variable, this shows no seconds.
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("hh:mm a"); // hours/minutes/a.m.or p.m.

								return text.replace(var.getCode(), date.format(formatter));

							}
							catch(Exception e) {
								System.out.println("STATE PARSING ERROR: " + e);
							}
							return text;
						})
                        .excludeFromEvents() // excluded from events.
                        .excludeFromIfStatements() // excluded from if statements.
                        .build());

        // Registers the group built above with DynamicVarManager.
        DynamicVarManager.get().register(dateTimeGroup);

	}

}
