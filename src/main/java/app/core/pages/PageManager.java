/*
 * Keeps a single in-memory tree of page files read from the pages directory and answers lookups by
 * page path. Lookups wait while a load or reload is running. Next to the tree it holds the
 * auto-navigation rules: process-name tokens, window-title tokens, one default page, and a list of
 * pages that block auto switching. Only updateNavigationSettingsFromPage and the add and set
 * methods fill these rules, and load clears them. tryAutoChangePage takes the reported foreground
 * process and window title, picks a page by title token, then by process token, then the default
 * page, and sends that page to mobile.
 */
package app.core.pages;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.ApiUtils;
import app.core.localevents.RefreshPageManagerEvent;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.ImportPageSummary;
import app.core.objects.TemplatePage;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PageManager {

    /**
     * Extension of every page file: doesPageExist appends it, and getPageNameFromPath strips it.
     */
    public static final String EXTENSION_PAGES = ".tml";

    /**
     * Root of the page tree. loadPageFolder clears and refills this same object rather than
     * replacing it, so the folder returned by getRootFolder stays the live tree.
     */
    private PagesFolder pageCollection = new PagesFolder();
    /**
     * Maps a trimmed process-name token to its page, matched as a lower-cased substring of the
     * reported process name. A later page with the same token replaces the earlier one.
     */
    private HashMap<String, TemplatePage> autoNavigationsProcesses = new HashMap<>();
    /**
     * Maps a trimmed window-title token to its page, matched the same way against the reported
     * window title.
     */
    private HashMap<String, TemplatePage> autoNavigationsTitles = new HashMap<>();
    /**
     * Path of the page used when no token matches; the empty string means there is no default
     * page.
     */
    private String defaultNavigateToPagePath = "";
    /**
     * Paths of pages on which tryAutoChangePage switches nothing; the adders keep duplicates out.
     */
    private ArrayList<String> blockingPages = new ArrayList<>();
    /**
     * Lower-cased title and process from the last tryAutoChangePage call, compared with the next
     * call to tell whether the title or the application changed.
     */
    private String previousTitle = "";
    private String previousProcess = "";
    /**
     * Stops load from running twice at once; every lookup that calls waitIfLoading polls this
     * flag.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    private static PageManager instance;
    /**
     * Double-checked lazy creation. load runs outside the lock, so a second caller that also saw
     * null reaches load too, where compareAndSet returns at once if a load is still running.
     */
    public static PageManager get() {
        if (instance == null) {
            synchronized(PageManager.class) {
                if (instance == null) {
                    instance = new PageManager();
                }
            }
            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }

    private PageManager() {
        // Registers with the event bus so the @Subscribe method receives RefreshPageManagerEvent.
        PubSub.get().register(this);
    }

    public void load() {
        // Only the caller that flips the flag from false to true does the work; a concurrent
        // caller returns at once, without waiting.
        if (isLoading.compareAndSet(false, true)) {

            // Navigation rules are dropped on every load; they come back only through
            // updateNavigationSettingsFromPage or the add and set methods, since only those write
            // to these fields.
            autoNavigationsProcesses.clear();
            autoNavigationsTitles.clear();
            blockingPages.clear();
            defaultNavigateToPagePath = "";

            /// Stored default page name, falling back to the main page
            String currentStoredDefaultPage = Pref.get().getDefaultPage();
            // A stored name with no matching page file falls back to the main page.
            if (!this.doesPageExist(currentStoredDefaultPage)) {
                currentStoredDefaultPage = "(main)";
            }

            this.loadPageFolder();

            // Clearing the flag releases the threads spinning in waitIfLoading.
            isLoading.set(false);
        }
    }

    /**
     * Polls every 100 ms with no upper bound, so a caller blocks for as long as a load runs.
     */
    private void waitIfLoading() {
        while (isLoading.get()) {
            Tools.sleep(100);
        }
    }

    private void loadPageFolder() {
        // Clearing first makes pages deleted from disk drop out of the tree.
        pageCollection.clear();
        pageCollection.load(new File(Api.getPagesDir()), "");
    }

    /////////////////////////////////////////

    public void reloadPage(final String pagePath) {
        this.waitIfLoading();

        // For a page already in the tree, it reloads in place with isLoading raised so that
        // lookups wait, then sets the path again so the page keeps the key it was found under.
        PagesFile page = pageCollection.findByPath(pagePath);
        if (page != null) {
            isLoading.set(true);
            page.reload();
            page.getPage().setPath(pagePath);
            isLoading.set(false);
        }
        else {
            // pagePath is joined to the pages directory with no separator added, the same form
            // getPage(File) produces by cutting that directory off an absolute path.
            File pageFile = new File(Api.getPagesDir() + pagePath);
            if (pageFile.exists()) {
                this.addAndReload(pagePath);
            }
            else {
                Logger.get().logError("Failed to locally update page " + pagePath);
            }
        }
    }

    private void addAndReload(final String pagePath) {
        pageCollection.reloadTree(pagePath, pagePath);
    }

    ////////////////////////////////////////////////////////////////////////////

    public TemplatePage getPage(String pagePath) {
        // Returns null when no page in the tree has this path.
        this.waitIfLoading();

        PagesFile page = pageCollection.findByPath(pagePath);
        if (page != null) {
            return page.getPage();
        }
        return null;
    }

    public TemplatePage getPage(File file) {
        // For example, with the pages directory /data/pages, the file /data/pages/work/a.tml
        // becomes /work/a.tml. replace removes every occurrence of the directory string, not only
        // the leading one.
        String pagePath = file.getAbsolutePath().replace(Api.getPagesDir(), "");
        return this.getPage(pagePath);
    }

    @Subscribe
    public void onPageManagerNeedsRefresh(final RefreshPageManagerEvent event) {
    }

    public GridLocation findLocationById(String pagePath, String buttonId) {
        this.waitIfLoading();

        // An unknown page gives null; a known page passes the lookup to its own button search.
        PagesFile page = pageCollection.findByPath(pagePath);
        if (page != null) {
            return page.getPage().getButtonLocationById(buttonId);
        }
        return null;
    }

    /// Finds if an automation to change pages based on a window title or process name occurs
    public void tryAutoChangePage(final String jsonString) {
        // A null current page becomes the empty string, so the comparisons below never see null.
        String currentPage = StateStore.getInstance().getSession().getCurrentPagePath();
        if (currentPage == null) {
            currentPage = "";
        }
        String pagePathToAutoLoad = "";

        // If parsing or the "process" key fails, the raw string serves as the process name with an
        // empty title. If only "title" fails, the process comes from the JSON and the title stays
        // empty. For example, plain WINWORD.EXE gives the process winword.exe and no title.
        String process = jsonString;
        String title = "";

        try {
            JSONObject json = new JSONObject(jsonString);
            process = json.getString("process");
            title = json.getString("title");
        }
        catch (final JSONException e) {
            // do nothing
        }

        final String procLowercase = process.toLowerCase();
        final String titleLowercase = title.toLowerCase();

        // Both sides are already lower-case; the previous values come from the last call.
        final boolean isNewTitle = !previousTitle.equalsIgnoreCase(titleLowercase);
        final boolean isTitleEmpty = titleLowercase.trim().isEmpty();
        final boolean isNewApplication = !previousProcess.equalsIgnoreCase(procLowercase);

        // History is stored before the blocking check, so a blocked call still updates it.
        previousTitle = titleLowercase;
        previousProcess = procLowercase;

        if (!blockingPages.contains(currentPage)) {

            /// Only look for an auto navigation to a title if the title is not empty
            if (!isTitleEmpty) {
                pagePathToAutoLoad = this.getAutoNavigationByTitle(titleLowercase);
            }

            /// We have no title-based hit, so try find an associated page to the process
            if (pagePathToAutoLoad == null || (pagePathToAutoLoad.isEmpty() && isNewApplication)) {
                // The process lookup runs only when the title lookup gave nothing and the
                // application changed. For example, the same process with a new, unmatched title
                // keeps the empty string, and no process-based switch happens.
                pagePathToAutoLoad = this.getAutoNavigationByProcess(procLowercase);
            }

            /// Nothing found for processes, so try find a default page
            /// Don't do this if we're on this process and the title is empty
            if (pagePathToAutoLoad == null || pagePathToAutoLoad.isEmpty()) {

                if (!defaultNavigateToPagePath.isEmpty()) {
                    if (!isTitleEmpty || isNewApplication) {
                        /// Only allow this if the process changed
                        if (isNewApplication) {
                            // Net effect: the default page is chosen only when isNewApplication is
                            // true, whatever the title is.
                            pagePathToAutoLoad = defaultNavigateToPagePath;
                        }
                    }
                }
            }

            /// Switch to the found page unless it's already the current one
            if (!pagePathToAutoLoad.isEmpty() && !currentPage.equalsIgnoreCase(pagePathToAutoLoad)) {
                // A page found in the tree is pushed with sendToMobile(false); a path missing from
                // the tree is only logged.
                PagesFile page = pageCollection.findByPath(pagePathToAutoLoad);
                if (page != null) {
                    page.getPage().sendToMobile(false);
                    Logger.get().log("Page Navigation", "Auto Switch, switching to page: " + pagePathToAutoLoad);
                }
                else {
                    Logger.get().logError("Page Navigation", "Auto Switch not possible, cannot find page: " + pagePathToAutoLoad);
                }
            }
            else if (pagePathToAutoLoad.isEmpty()) {
                Logger.get().log("Page Navigation", "No auto switch, no page set for this process and no default page is set.");
            }
            else if (currentPage.equalsIgnoreCase(pagePathToAutoLoad)) {
                Logger.get().log("Page Navigation", "No auto switch, already on the page.");
            }
        } else {
            Logger.get().log("Page Navigation", "No auto switch, this page is blocked from auto switching.");
            // Returning here also skips the Photoshop update below.
            return;
        }

        /// Check for Photoshop
        if (procLowercase.contains("photoshop")) {
            // Runs on every call that is not blocked, when the process name contains photoshop,
            // whether or not a page was switched.
            Photoshop.get().updateAll();
        }
    }

    private String getAutoNavigationByTitle(final String title) {
        /// Find a page whose title token is contained in the window title
        for (String key : this.autoNavigationsTitles.keySet()) {
            // The keys come from a HashMap, so when several tokens match, which one wins does not
            // follow insertion order. Keys are lower-cased here, so tokens stored in any case
            // still match. Returns the empty string when nothing matches.
            if (title.contains(key.toLowerCase())) {
                return this.autoNavigationsTitles.get(key).getPath();
            }
        }

        return "";
    }

    private String getAutoNavigationByProcess(final String process) {
        /// Find a page whose process token is contained in the process name
        for (String key : this.autoNavigationsProcesses.keySet()) {
            // Same substring match as the title lookup: the token word matches the process
            // winword.exe.
            if (process.contains(key.toLowerCase())) {
                return this.autoNavigationsProcesses.get(key).getPath();
            }
        }
        return "";
    }

    public void addPageToBlockingPages(String pagePath) {
        // Duplicates are ignored; addPageBlocks does the same thing.
        if (!blockingPages.contains(pagePath)) {
            blockingPages.add(pagePath);
        }
    }

    public void removePageFromBlockingPages(String pagePath) {
        if (blockingPages.contains(pagePath)) {
            // remove(Object) deletes by equals, and the adders keep at most one copy.
            blockingPages.remove(pagePath);
        }
    }

    ///////////////////////////////////////////////////////////////////

    public interface PageImportListener {
        void onResult(final ImportPageSummary result);
    }

    public void importTpzFile(File selectedFile, boolean shouldExportStatesAsWell, PageImportListener listener) {
        // Runs on the caller's thread. Any other result code leaves the tree as it was; a success
        // reloads the whole tree, which also clears the navigation rules.
        ImportPageSummary result = ApiUtils.importPageV2(selectedFile, shouldExportStatesAsWell, true, true, true, true);
        switch (result.getResultCode()) {
            case Api.IMPORT_STATE_SUCCESS:
            case Api.IMPORT_STATE_SUCCESS_BUT_RENAMED:
                this.load();
                break;
            default:
                // do nothing
                break;
        }

        // The listener hears every result, failures included.
        listener.onResult(result);
    }

    ///////////////////////////////////////////////////////////////////

    public void removePage(String pagePath) {
    }

    ///////////////////////////////////////////////////////////////////

    public boolean doesPageExist(String pageName) {
        // Takes a name without extension and inserts a separator. For example, (main) checks the
        // file (main).tml directly under the pages directory.
        return new File(Api.getPagesDir() + File.separator + pageName + EXTENSION_PAGES).exists();
    }

    ///////////////////////////////////////////////////////////////////

    public boolean updateNavigationSettingsFromPage(TemplatePage page) {
        // The page's old default role and its old tokens are removed first, so applying the
        // settings again replaces the rules instead of stacking them. Activation type 1 means
        // process tokens, 2 title tokens and 3 the default page; any other value leaves the page
        // with no rules and returns true.
        if (defaultNavigateToPagePath.equalsIgnoreCase(page.getPath())) {
            defaultNavigateToPagePath = "";
        }
        removeAllAutoNavigationForPage(page);
        switch (page.getActivationType()) {
            case 1: {
                if (page.getActivationToken() != null && !page.getActivationToken().trim().isEmpty()) {
                    //one page can be reached by several ';'-separated process name tokens
                    //eg : Microsoft Word => word , office
                    String[] tokens = page.getActivationToken().split(";");
                    if (tokens != null && tokens.length > 0) {
                        for (String token : tokens) {
                            if (token != null && !token.trim().isEmpty()) {
                                autoNavigationsProcesses.put(token.trim(), page);
                            }
                        }
                    }
                }
            }
            break;
            case 2: {
                if (page.getActivationToken() != null && !page.getActivationToken().trim().isEmpty()) {
                    //one page can be reached by several ';'-separated window title tokens
                    //eg : Microsoft Word => word, office
                    String[] tokens = page.getActivationToken().split(";");
                    if (tokens != null && tokens.length > 0) {
                        for (String token : tokens) {
                            if (token != null && !token.trim().isEmpty()) {
                                autoNavigationsTitles.put(token.trim(), page);
                            }
                        }
                    }
                }
            }
            break;
            case 3: {
                // The first default page is set without asking. If one exists, the user is asked:
                // yes resets the old default's activation type to 0 and saves it; no returns
                // false, and this page keeps no rules because they were removed above.
                if (Tools.isNullOrEmpty(defaultNavigateToPagePath)) {
                    defaultNavigateToPagePath = page.getPath();
                } else {
                    if (MessageUtil.showYesNoMessage(Messages.getString("MainStage.page_navigation_default_page_already_set_msg"))) {
                        //remove auto navigate to this page.
                        this.removeDefaultPage(defaultNavigateToPagePath);
                        //add new default page
                        defaultNavigateToPagePath = page.getPath();
                    } else {
                        return false;
                    }
                }
            }
            break;
        }
        return true;
    }

    private void removeAllAutoNavigationForPage(TemplatePage page) {
        // Removing through the iterator avoids ConcurrentModificationException. Entries match by
        // path ignoring case, so a different TemplatePage object with the same path is removed as
        // well.
        Iterator it = autoNavigationsProcesses.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if (page.getPath().equalsIgnoreCase(((TemplatePage) pair.getValue()).getPath())) {
                it.remove();
            }
        }
        it = autoNavigationsTitles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if (page.getPath().equalsIgnoreCase(((TemplatePage) pair.getValue()).getPath())) {
                it.remove();
            }
        }
    }

    private void removeDefaultPage(String pagePath) {
        // A path missing from the tree leaves everything unchanged.
        TemplatePage page = getPage(pagePath);
        if (page != null) {
            page.setActivationType(0);
            page.save();
        }
    }

    public boolean hasConnectorWithId(String id) {
        // Checks only the current page. When that page is not in the tree the result is true, so
        // callers treat the connector as present.
        String currentPagePath = StateStore.getInstance().getSession().getCurrentPagePath();
        TemplatePage page = this.getPage(currentPagePath);
        if (page != null) {
            return page.hasConnectorWithId(id);
        }
        return true;
    }

    /////////////////////////////////////////////////////////////

    public int getPageCount() {
        // Waits so that callers never see a half-filled tree.
        this.waitIfLoading();
        return pageCollection.getCount();
    }

    public PagesFolder getRootFolder() {
        this.waitIfLoading();
        return pageCollection;
    }

    public String getPageNameFromPath(String path) {
        // Splits on / only. For example, work/Home.tml gives Home, while a path with no / comes
        // back unchanged, extension included.
        int last = path.lastIndexOf("/");
        String prettyName = path;
        if (last > -1) {
            prettyName = path.substring(last + 1).replace(EXTENSION_PAGES, "");
        }
        return prettyName;
    }

    /////////////////////////////////////////////////////////////

    public void addPageBlocks(final String path) {
        if (!blockingPages.contains(path)) {
            blockingPages.add(path);
        }
    }

    public void setDefaultAutoNavigatePage(final String path) {
        // Overwrites any existing default without the prompt that activation type 3 shows.
        defaultNavigateToPagePath = path;
    }

    public void addAutoNavigationProcessToken(final String token, final TemplatePage page) {
        // The token is trimmed but not lower-cased; the lookups lower-case the keys, so case does
        // not matter.
        autoNavigationsProcesses.put(token.trim(), page);
    }

    public void addAutoNavigationWindowTitleToken(final String token, final TemplatePage page) {
        autoNavigationsTitles.put(token.trim(), page);
    }

    /////////////////////////////////////////////////////////////

    public boolean isImageInUse(final String imageName, final String excludePath) {
        this.waitIfLoading();
        int uses = 0;
        // True as soon as the tree reports one or more uses.
        uses += pageCollection.getImageUseCount(imageName, excludePath);
        if (uses > 0) {
            return true;
        }
        return false;
    }

    public TemplatePage createPage(final String pageName, File fullPath) {
        this.waitIfLoading();
        TemplatePage newPage = null;
        // An existing file is not overwritten; the method then returns null, so callers must
        // check.
        if (!fullPath.exists()) {
            newPage = new TemplatePage();
            newPage.create(pageName, fullPath, false);
        }
        else {
            Logger.get().logError("Failed to create page " + pageName + ", it already exists.");
        }
        System.gc();
        return newPage;
    }

    @Deprecated
    public ArrayList<String> getPagesFlatList() {
        // Unlike getPageCount, this does not wait for a running load.
        return pageCollection.getPagesFlatList();
    }

    public boolean removePagePathReference(String pagePath) {
        // Both path-reference methods pass straight to the page tree and return its result.
        return pageCollection.removePagePathReference(pagePath);
    }

    public boolean changePagePathReference(String pagePathOld, String pagePathNew) {
        return pageCollection.changePagePathReference(pagePathOld, pagePathNew);
    }
}
