/*
 * Saves a screenshot of an OBS scene or source to a file, using four data entries: source name,
 * image format, quality and file path. The constructor registers the action's info and the
 * defaults for these entries. doAction reads them, expands the path through
 * StateStore.formatWithStateReplacement and passes everything to Obs takeScreenShot.
 * getActionLayout builds an InlineActionContainer of labels and pickers whose callbacks write each
 * choice back with updateData, so later doAction and getDescription calls use the edited values.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.StateStore;

import java.util.ArrayList;

import javafx.scene.layout.HBox;

public class ObsTakeSourceScreenshotToFileAction extends BaseAction {
	private static final long serialVersionUID = -6823775214147447347L;
	
	public static final String TYPE = "ON_SOURCE_OUTPUT_TO_FILE";
	
	private static final String KEY_SOURCE_NAME = "kS";
	private static final String KEY_FORMAT      = "kT";
	private static final String KEY_QUALITY     = "kQ";
	private static final String KEY_FILE        = "kF";
	
	
	/**
	 * The defaults set the stored types that the casts below rely on: strings for source, file and
	 * format, and an Integer (100) for quality, which the (int) casts unbox.
	 */
	public ObsTakeSourceScreenshotToFileAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "OBS source screenshot to File");
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SOURCE_NAME, "");	
		addData(KEY_FILE, "");	
		addData(KEY_FORMAT, "PNG");	
		addData(KEY_QUALITY, 100);	
	}
	
	
	@Override
	public String getDescription(int type) {

		String sourceName = (String) getData(KEY_SOURCE_NAME);
		String format = (String) getData(KEY_FORMAT);
		String filePath = StateStore.formatWithStateReplacement( (String) getData(KEY_FILE));
		int quality = (int) getData(KEY_QUALITY);
		
		String theReturn = "Screenshot of '" + sourceName + "' in format " + format + " and quality of " + quality + "% to " + StateStore.formatWithStateReplacement(filePath);
		
		return theReturn;
	}
	
	@Override
	public void doAction() {
		
		String sourceName = (String) getData(KEY_SOURCE_NAME);
		// The path is expanded each time the action runs, so it is computed when the action fires,
		// not when it was configured.
		String filePath = StateStore.formatWithStateReplacement((String) getData(KEY_FILE));
		String format = (String) getData(KEY_FORMAT);
		int quality = (int) getData(KEY_QUALITY);
		
		Obs.get().takeScreenShot(sourceName, filePath, format, quality);
		
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		ArrayList<String> sources = new ArrayList<String>();
		
		// The choices are queried from Obs every time the row is built: scenes first, then
		// sources, then two localized entries for the current and preview scene.
		sources.addAll(Obs.get().getScenesStrings());
		sources.addAll(Obs.get().getSourcesStrings());
		sources.add(Messages.getString("OnSourceOutputToIconEvent.current_scene"));
		sources.add(Messages.getString("OnSourceOutputToIconEvent.current_preview_scene"));
		
		ArrayList<String> formats = new ArrayList<String>();
		formats.add("PNG");
		formats.add("BMP");
		
		// These are the file filters passed to the file picker.
		ArrayList<String> extensions = new ArrayList<String>();
		extensions.add("*.png");
		extensions.add("*.bmp");
		
		ArrayList<String> qualities = new ArrayList<String>();
		
		// i runs from 1 to 10, giving "10", "20", up to "100".
		for (int i = 1; i < 11; i++) {
			qualities.add(i*10 +"");
		}
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(1, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_source"), true);
		container.addList(2, String.class, (String) getData(KEY_SOURCE_NAME), sources, newValue ->  updateData(KEY_SOURCE_NAME, (String) newValue));
		container.addLabel(2, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_format"), true);
		container.addList(2, String.class, (String) getData(KEY_FORMAT), formats, newValue ->  updateData(KEY_FORMAT, (String) newValue));
		container.addLabel(2, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_quality"), true);
		// The stored int is shown as text, for example 100 becomes "100", so it matches an entry
		// in the list.
		container.addList(2, String.class, (int) getData(KEY_QUALITY)  + "", qualities, newValue -> {
				// If parsing fails, whether on null or on non-numeric text, 100 is stored instead,
				// because Integer.parseInt throws NumberFormatException in both cases.
				int quality = 100; 
				
				
				try {
					quality = Integer.parseInt((String) newValue);
				} catch (NumberFormatException e) {
					// keeps the default quality
				}
				
				updateData(KEY_QUALITY, quality);
			});
		container.addLabel(2, Messages.getString("ObsTakeSourceScreenshotToFileAction.prefix_file"), true);
		// The picked path is stored as given; state expansion happens only later in doAction and
		// getDescription.
		container.addFileValueEnabled(3, (String) getData(KEY_FILE), extensions, newValue ->  updateData(KEY_FILE, (String) newValue));

		return container;
	}
}
