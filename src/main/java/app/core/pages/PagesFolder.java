package app.core.pages;

import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A folder of the pages folder: its sub folders and its pages (.tml files), as a tree.
 * The device threads read it while the editor reloads pages, hence the copy-on-write lists.
 * Paths are relative to the pages folder: "" is the root, a page is File.separator + ... + name.tml.
 */
public class PagesFolder {

	/** Kept for temporary page copies (TemplatePage.saveTemporaryVersion), not a folder of pages. */
	private static final String TEMP_FOLDER = "temp";

	private String name = "";
	private String path = "";
	private final List<PagesFolder> folders = new CopyOnWriteArrayList<>();
	private final List<PagesFile> files = new CopyOnWriteArrayList<>();

	public void clear() {
		folders.clear();
		files.clear();
	}

	/** Reads the folder dir, whose path relative to the pages folder is relPrefix, with all it holds. */
	public void load(File dir, String relPrefix) {
		clear();
		name = relPrefix.isEmpty() ? "" : dir.getName();
		path = relPrefix;

		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children, Comparator.comparing(f -> f.getName().toLowerCase()));

		for (File child : children) {
			String childPath = relPrefix + File.separator + child.getName();
			if (child.isDirectory()) {
				if (!(relPrefix.isEmpty() && child.getName().equalsIgnoreCase(TEMP_FOLDER))) {
					PagesFolder folder = new PagesFolder();
					folder.load(child, childPath);
					folders.add(folder);
				}
			} else if (child.getName().toLowerCase().endsWith(PageManager.EXTENSION_PAGES)) {
				addFile(new PagesFile(child, childPath));
			}
		}
	}

	private void addFile(PagesFile file) {
		if (file.getPage() != null) {
			files.add(file);
			registerAutoNavigation(file.getPage());
		}
	}

	/** Hands the page's auto navigation settings to the PageManager (without asking anything). */
	private static void registerAutoNavigation(TemplatePage page) {
		PageManager manager = PageManager.get();
		String token = page.getActivationToken();

		switch (page.getActivationType()) {
		case TemplatePage.ACTIVATION_TYPE_FILENAME:
		case TemplatePage.ACTIVATION_TYPE_TITLE:
			if (token != null) {
				for (String part : token.split(";")) {
					if (!part.trim().isEmpty()) {
						if (page.getActivationType() == TemplatePage.ACTIVATION_TYPE_FILENAME) {
							manager.addAutoNavigationProcessToken(part, page);
						} else {
							manager.addAutoNavigationWindowTitleToken(part, page);
						}
					}
				}
			}
			break;
		case TemplatePage.ACTIVATION_DEFAULT:
			manager.setDefaultAutoNavigatePage(page.getPath());
			break;
		case TemplatePage.ACTIVATION_BLOCK:
			manager.addPageBlocks(page.getPath());
			break;
		default:
			break;
		}

		if (page.isShouldBlockPageNavigation()) {
			manager.addPageBlocks(page.getPath());
		}
	}

	public PagesFile findByPath(String pagePath) {
		if (pagePath == null || pagePath.trim().isEmpty()) {
			return null;
		}
		String wanted = Tools.migratePagePathV23ToV24(pagePath);
		for (PagesFile file : files) {
			if (file.getPath().equalsIgnoreCase(wanted)) {
				return file;
			}
		}
		for (PagesFolder folder : folders) {
			PagesFile found = folder.findByPath(wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * (Re)reads one page into the tree, adding the folders on its way that are not there yet.
	 *
	 * @param relPath	the part of the page path below this folder
	 * @param pagePath	the whole page path
	 */
	public void reloadTree(String relPath, String pagePath) {
		String rest = relPath.startsWith(File.separator) ? relPath.substring(File.separator.length()) : relPath;
		int index = rest.indexOf(File.separator);

		if (index < 0) {
			files.removeIf(file -> file.getPath().equalsIgnoreCase(pagePath));
			File pageFile = new File(Api.getPagesDir() + pagePath);
			if (pageFile.exists()) {
				addFile(new PagesFile(pageFile, pagePath));
				files.sort(Comparator.comparing(file -> file.getName().toLowerCase()));
			}
			return;
		}

		String folderName = rest.substring(0, index);
		PagesFolder folder = null;
		for (PagesFolder child : folders) {
			if (child.name.equalsIgnoreCase(folderName)) {
				folder = child;
			}
		}
		if (folder == null) {
			folder = new PagesFolder();
			folder.name = folderName;
			folder.path = path + File.separator + folderName;
			folders.add(folder);
			folders.sort(Comparator.comparing(child -> child.name.toLowerCase()));
		}
		folder.reloadTree(rest.substring(index), pagePath);
	}

	/** The number of pages in this folder and below. */
	public int getCount() {
		int count = files.size();
		for (PagesFolder folder : folders) {
			count += folder.getCount();
		}
		return count;
	}

	/**
	 * How many buttons and page backgrounds use the image, not counting the page
	 * whose title or path is exclude.
	 */
	public int getImageUseCount(String image, String exclude) {
		int count = 0;
		for (TemplatePage page : getPages()) {
			if (exclude != null && (exclude.equalsIgnoreCase(page.getTitle()) || exclude.equalsIgnoreCase(page.getPath()))) {
				continue;
			}
			if (image.equalsIgnoreCase(page.getBackgroundName())) {
				count++;
			}
			for (TouchObject[] column : page.getTouchObjectsGrid()) {
				for (TouchObject touchObject : column) {
					if (touchObject != null && touchObject.usesImage(image)) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/** The paths of all pages in this folder and below. */
	public ArrayList<String> getPagesFlatList() {
		ArrayList<String> result = new ArrayList<>();
		for (TemplatePage page : getPages()) {
			result.add(page.getPath());
		}
		return result;
	}

	/** Clears every go-to-page reference to the page; true when a page changed. */
	public boolean removePagePathReference(String pagePath) {
		boolean isChanged = false;
		for (TemplatePage page : getPages()) {
			isChanged |= page.removePageReferences(pagePath);
		}
		return isChanged;
	}

	/** Points every go-to-page reference to the old path at the new path; true when a page changed. */
	public boolean changePagePathReference(String pagePathOld, String pagePathNew) {
		boolean isChanged = false;
		for (TemplatePage page : getPages()) {
			isChanged |= page.changePagePathReference(pagePathOld, pagePathNew);
		}
		return isChanged;
	}

	private ArrayList<TemplatePage> getPages() {
		ArrayList<TemplatePage> pages = new ArrayList<>();
		for (PagesFile file : files) {
			if (file.getPage() != null) {
				pages.add(file.getPage());
			}
		}
		for (PagesFolder folder : folders) {
			pages.addAll(folder.getPages());
		}
		return pages;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public List<PagesFolder> getFolders() {
		return folders;
	}

	public List<PagesFile> getFiles() {
		return files;
	}
}
