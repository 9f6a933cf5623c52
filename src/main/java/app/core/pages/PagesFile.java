package app.core.pages;

import app.core.logging.Logger;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A page file (.tml) of the pages folder and the page read from it.
 */
public class PagesFile {

	/** The page object of each page path read so far: the editor and the devices keep the one they got. */
	private static final Map<String, TemplatePage> PAGES = new ConcurrentHashMap<>();

	private final File file;
	private final String path;
	private TemplatePage page;

	/**
	 * @param file	the .tml file
	 * @param path	the page path, relative to the pages folder (File.separator + ... + name.tml)
	 */
	public PagesFile(File file, String path) {
		this.file = file;
		this.path = path;
		reload();
	}

	/**
	 * Reads the page again from its file, into the page object already held for its path; a page that cannot be read
	 * keeps its last state (null at first).
	 */
	public void reload() {
		TemplatePage newPage = new TemplatePage();
		int result = newPage.loadFromFile(file.getAbsolutePath());
		if (result == TemplatePage.SUCCESS) {
			TemplatePage held = PAGES.putIfAbsent(path.toLowerCase(), newPage);
			if (held != null) {
				held.loadFromFile(file.getAbsolutePath());
				TouchObject[][] grid = newPage.getTouchObjectsGrid();
				for (int x = 0; x < grid.length; x++) {
					for (int y = 0; y < grid[x].length; y++) {
						held.updateTouchObject(x, y, grid[x][y]); // also the buttons the file no longer has
					}
				}
				newPage = held;
			}
			newPage.setPath(path);
			page = newPage;
		} else {
			Logger.get().logError("Pages", "Could not load page " + path + " (" + result + ")");
		}
	}

	public TemplatePage getPage() {
		return page;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return file.getName().replace(PageManager.EXTENSION_PAGES, "");
	}
}
