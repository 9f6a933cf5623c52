/*
 * Downloads a URL's body as UTF-8 text and writes it over a file that must already exist, keeping
 * the URL and path in the base action's data map under short keys. The constructor sets type,
 * names and flags with setInfo and seeds both data entries with empty strings. The inline layout
 * reads those entries and writes edits back through updateData. doAction checks in turn that a
 * path is set, that the file exists and that a URL is set, logging and returning at the first
 * failure before anything is downloaded.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.frames.Messages;
import app.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;

/**
 * Write url web page content to file.
 */
public class UrlToFileAction extends BaseAction {

	public static String TYPE = "FILEIO_URL_TO_FILE_ACTION";

	public static String MENU_ITEM_NAME = "";

	/**
	 * Filled once by the static block below with four codes.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	private static final String KEY_FILE = "kF";
	private static final String KEY_URL = "kU";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public UrlToFileAction() {
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "Url to file");
		this.setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_url_to_file"));
		this.setInfo("kCI", 16);
		this.setInfo("kColorIndex", 2);
		this.setInfo("kIsEvent", false);
		this.setInfo("kIsEdit", false);
		this.setInfo("kIsOnHoldReady", false);
		
		// Seeded with empty strings so the layout and doAction start from empty values.
		this.addData(KEY_FILE, "");
		this.addData(KEY_URL, "");
	}

	public String getFilePath() {
		return (String) this.getData(KEY_FILE);
	}

	public void setFilePath(String path) {
		this.updateData(KEY_FILE, path);
	}

	@Override
	public void doAction() {
		String file = (String) this.getData(KEY_FILE);

		if (file == null || file.isEmpty()) {
			Logger.get().logError("File Input/Output",
					"Cannot write url content to a file when no file has been set, skipping action");

			return;
		}

		File storeToFile = new File(file);

		// The action never creates the file; the target must exist beforehand.
		if (!storeToFile.exists()) {
			Logger.get().logError("File Input/Output",
					"Cannot write url content to a file that does not exist, skipping action");
			return;
		}

		String url = (String) this.getData(KEY_URL);

		if (url == null || url.isEmpty()) {
			Logger.get().logError("File Input/Output",
					"Cannot write url content to a file when no url has been set, skipping action");

			return;
		}

		String result = HttpUtils.doGetRequestUtf8(url);
		// The regex matches a literal backslash-r backslash-n in the text and turns it into a real
		// CR LF; it runs before the single \n pass so that pass does not leave a stray
		// backslash-r. For example, a\r\nb becomes a, CR, LF, b.
		result = result.replaceAll("\\\\r\\\\n", "\r\n");
		result = result.replaceAll("\\\\n", "\n");

		try {
			// Commons IO replaces the file's contents instead of appending.
			FileUtils.writeStringToFile(storeToFile, result, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.get().logError("Actions",
					"File (" + file + ") writing error. Cannot write to file. (Error code 2)");
			return;
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(1,
				Messages.getString("UrlToFileAction.download_content"));
		// Each edit is written straight into the data map, so doAction sees it without a separate
		// save.
		container.addText(2, (String) this.getData(KEY_URL),
				newvalue -> this.updateData(KEY_URL, (String) newvalue));

		container.addLabel(2,
				Messages.getString("UrlToFileAction.prefex_to_file"));
		container.addFile(3, (String) this.getData(KEY_FILE),
				newvalue -> this.updateData(KEY_FILE, (String) newvalue));

		return container;
	}
}
