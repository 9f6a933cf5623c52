package app.core.pages;

import app.core.logging.Logger;
import app.core.objects.TemplatePage;

import java.io.File;

/**
 * A page file (.tml) of the pages folder and the page read from it.
 */
public class PagesFile {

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

	/** Reads the page again from its file; a page that cannot be read keeps its last state (null at first). */
	public void reload() {
		TemplatePage newPage = new TemplatePage();
		int result = newPage.loadFromFile(file.getAbsolutePath());
		if (result == TemplatePage.SUCCESS) {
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
