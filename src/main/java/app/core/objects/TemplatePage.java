/*
 * Models one editable page of buttons as a 15 by 15 grid of TouchObject cells indexed
 * [column][row], whose visible area is set by rows and columns, together with layout, background
 * and auto-navigation settings. Pages round-trip through JSON: fromJson and loadFromFile fill the
 * grid from either a legacy flat list or the current nested button array, while toJson, save and
 * the other writers produce the nested form under the pages directory. sendToMobile pushes a
 * trimmed JSON form to the connected device and records the page in session state. It then calls
 * reInitAutomaticSystems, which re-registers file watchers, updaters and video listeners from the
 * visible buttons' events. Reference rewriting, multi-select copy and paste, orientation swapping
 * and zip export all walk the same grid.
 */
package app.core.objects;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.AddFileWatcherMsg;
import app.categories.fileio.msg.RemoveAllFileWatchersMsg;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicSetButtonState;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.OpenUrlAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.multi.ConnectionManager;
import app.core.dynamictext.msg.ClearAllAutoUpdaterTrackersEvent;
import app.core.dynamictext.msg.PageHasUpdaterEvent;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.obs.msg.AddNewObsVideoListener;
import app.integrations.obs.msg.ClearObsVideoThreads;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;
import app.sdk.Sdk;
import app.utils.ColorUtil;
import app.utils.ExportTools;
import app.utils.FileUtil;
import app.utils.Json;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page is a grid of TouchObjects.
 * <p>
 * Pages are stored in .tml files as JSON object
 *
 */
public class TemplatePage {

    /**
     * Size of the legacy touchObjects list; the constructor, cleanup and softCleanUp all index
     * that list from 0 up to this count.
     */
    public static final int COUNT_TOUCH_OBJECTS = 110;
    /**
     * Status codes returned by fromJson and loadFromFile: SUCCESS is 1 and each failure has its
     * own code in the 300 range, so callers compare against these constants rather than test for
     * zero.
     */
    public static final int SUCCESS = 1;
    public static final int ERROR_LOADING_FROM_FILE_CORRUPT_JSON = 301;
    public static final int ERROR_LOADING_FROM_FILE_GENERIC = 302;
    public static final int ERROR_LOADING_FROM_FILE_FILE_DOES_NOT_EXIST = 303;
    /**
     * Auto-navigation modes stored in activationType; getActivationTypeString and
     * setActivationByName map each one to a localized label, and any value not listed here is
     * shown as none.
     */
    public static final int ACTIVATION_TYPE_NONE = 0;
    public static final int ACTIVATION_TYPE_FILENAME = 1;
    public static final int ACTIVATION_TYPE_TITLE = 2;
    public static final int ACTIVATION_DEFAULT = 3;
    public static final int ACTIVATION_BLOCK = 4;

    /**
     * Values stored in orientation; swapOrientation exchanges rows and columns but leaves this
     * field as it is, so callers update it themselves.
     */
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;

    /**
     * Keys of the stored page JSON; fromJson looks values up by these exact strings, so renaming
     * one makes it stop finding that value in pages saved earlier.
     */
    private static final String KEY_VERSION = "VERSION";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_TOUCH_OBJECTS = "KEY_TOUCH_OBJECTS";
    private static final String KEY_ID = "KEY_ID";
    private static final String KEY_ROWS = "KEY_ROWS";
    private static final String KEY_COLUMNS = "KEY_COLUMNS";
    private static final String KEY_PERF_BACKGROUND_COLOR = "BG";
    private static final String KEY_PERF_BACKGROUND_IMAGE = "BGI";
    private static final String KEY_PERF_MAXIMIZE = "MAX";
    /**
     * Its presence in a stored page selects the nested-grid format in fromJson, and its absence
     * selects the legacy KEY_TOUCH_OBJECTS list.
     */
    private static final String KEY_BUTTON_ARRAY = "BUTTONS";
    private static final String KEY_BUTTON_MARGIN = "BTN_MARGIN";
    private static final String KEY_FIELD_MARGIN = "kFM";
    private static final String KEY_PAGE_ORIENTATION = "PO";
    private static final String KEY_GROUP_BUTTONS = "kGB";
    private static final String KEY_BLOCK_NAVIGATION = "kBN";
    private static final String KEY_ACTIVATION_TYPE = "kATY";
    private static final String KEY_ACTIVATION_TOKEN = "kATO";
    private static final String KEY_EXIT_NAVIGATION_ANIMATION = "kENA";
    private static final String KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID = "GUid";
    private static final String KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA = "GUdata";

    /**
     * Legacy flat list of COUNT_TOUCH_OBJECTS buttons, filled only when loading the old format;
     * toJson never writes it, so the grid is what gets saved.
     */
    private ArrayList<TouchObject> touchObjects;
    /**
     * The page grid, indexed [x][y] with x the column and y the row; the constructor fills every
     * cell, and cells that are null or empty are written as {} by toJson.
     */
    private TouchObject[][] buttonCollection = new TouchObject[15][15];
    private String title;
    private String id;
    /**
     * Page file location relative to the pages directory; save, moveToFolder and the page-tracking
     * in sendToMobile all read it.
     */
    private String path;
    /**
     * Visible grid size: the device form, selection, search, paste placement and export only visit
     * cells with x below columns and y below rows.
     */
    private int rows = 2;
    private int columns = 4;
    private Color backgroundColor = ColorUtil.GREY282828;
    private boolean shouldMaximizeButtons = false;
    private boolean shouldGroupButtons = false;
    /**
     * Spacing settings written to both the stored and the device JSON; createInitialPage sets both
     * to 1.
     */
    private double buttonMargin = 1;
    private int fieldMargin = 0;
    private String backgroundName = "";
    private int orientation = ORIENTATION_LANDSCAPE;
    private boolean isOldPage = false; // set when the page was loaded from the old button list format
    /**
     * One of the ACTIVATION_ constants, chosen through setActivationByName from a localized label.
     */
    private int activationType = ACTIVATION_TYPE_NONE;
    private String activationToken = "";
    private int pageNavigationExitAnimationId = 0;
    private boolean shouldBlockPageNavigation = false;
    /**
     * Stays -1 when a stored page has no GUid key, because fromJson only assigns it when the key
     * exists.
     */
    private int graphicsUpgradeId = -1;
    private String graphicsUpgradeData = "";

    /**
     * Fills both the legacy list and the full grid with fresh TouchObjects, so grid walks such as
     * selectAll and reInitAutomaticSystems can call methods on each cell without a null check.
     */
    public TemplatePage() {
        touchObjects = new ArrayList<>();
        for (int i = 0; i < COUNT_TOUCH_OBJECTS; i++) {
            touchObjects.add(new TouchObject());
        }
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                buttonCollection[i][j] = new TouchObject();
            }
        }
    }

    /**
     * Releases every button in both the list and the grid, then drops both containers; grid
     * methods called afterwards would dereference null, so this is only for a page that is being
     * discarded.
     */
    public void cleanup() {
        if (touchObjects != null) {
            for (int i = 0; i < COUNT_TOUCH_OBJECTS; i++) {
                TouchObject obj = touchObjects.get(i);
                obj.cleanup();
            }
        }
        if (buttonCollection != null) {
            for (int i = 0; i < buttonCollection.length; i++) {
                for (int j = 0; j < buttonCollection[i].length; j++) {
                    TouchObject obj = buttonCollection[i][j];
                    obj.cleanup();
                }
            }
        }
        touchObjects = null;
        buttonCollection = null;
    }

    /**
     * Lighter counterpart of cleanup: calls softCleanup on every list and grid entry but keeps
     * both containers and their buttons in place.
     */
    public void softCleanUp() {
        if (touchObjects != null) {
            for (int i = 0; i < COUNT_TOUCH_OBJECTS; i++) {
                TouchObject obj = touchObjects.get(i);
                obj.softCleanup();
            }
        }
        if (buttonCollection != null) {
            for (int i = 0; i < buttonCollection.length; i++) {
                for (int j = 0; j < buttonCollection[i].length; j++) {
                    TouchObject obj = buttonCollection[i][j];
                    obj.softCleanup();
                }
            }
        }
    }

    /**
     * Takes a JSON string representing this page and recreates
     * its properties based off of those values.
     *
     * @param jsonString A JSON string representing a Page object.
     * @returns SUCCESS if there are no errors
     */
    public int fromJson(String jsonString) {

        // Scalar settings are read through the Json wrapper with fallback values, mostly matching
        // the field initializers; a JSONException from any step returns
        // ERROR_LOADING_FROM_FILE_CORRUPT_JSON, and fields already assigned by then keep their new
        // values.
        Json json;
        try {
            json = new Json(jsonString);
            title = json.getString(KEY_TITLE);
            id = json.getString(KEY_ID);
            rows = json.getInt(KEY_ROWS, 2);
            columns = json.getInt(KEY_COLUMNS, 4);
            orientation = json.getInt(KEY_PAGE_ORIENTATION, ORIENTATION_LANDSCAPE);
            backgroundColor = new Color(json.getInt(KEY_PERF_BACKGROUND_COLOR, ColorUtil.GREY1E1E1E.getRGB()));
            shouldMaximizeButtons = json.getBoolean(KEY_PERF_MAXIMIZE, false);
            shouldGroupButtons = json.getBoolean(KEY_GROUP_BUTTONS, false);
            shouldBlockPageNavigation = json.getBoolean(KEY_BLOCK_NAVIGATION, false);
            activationType = json.getInt(KEY_ACTIVATION_TYPE, 0);
            activationToken = json.getString(KEY_ACTIVATION_TOKEN, "");
            pageNavigationExitAnimationId = json.getInt(KEY_EXIT_NAVIGATION_ANIMATION, 0);

            backgroundName = json.getString(KEY_PERF_BACKGROUND_IMAGE, "");
            buttonMargin = json.getDouble(KEY_BUTTON_MARGIN, 1);
            fieldMargin = json.getInt(KEY_FIELD_MARGIN, 0);

            // Graphics upgrade keys are optional; when absent, the current field values (initially
            // -1 and an empty string) are left as they are.
            if (json.has(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID)) {
                setGraphicsUpgradeId(json.getInt(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID));
            }
            if (json.has(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA)) {
                setGraphicsUpgradeData(json.getString(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA));
            }

            // The same string is parsed a second time as a plain JSONObject to reach the button
            // arrays, which are read with org.json directly.
            JSONObject jsonObject = new JSONObject(jsonString);

            // Legacy format: a flat array where entry i belongs to column i modulo columns and row
            // i divided by columns, using the columns value just read.
            if (jsonObject.has(KEY_BUTTON_ARRAY) == false) {

                // load old json buttons
                JSONArray touchObjectsArray = jsonObject.getJSONArray(KEY_TOUCH_OBJECTS);

                for (int i = 0; i < touchObjectsArray.length(); i++) {
                    TouchObject newTouchObject = null;
                    // Legacy entries may be JSON strings or nested objects; the cast to String
                    // throws ClassCastException for an object, which routes it to the object
                    // branch, and an empty entry ("{}" or an object without keys) leaves the
                    // default button in place.
                    try {
                        // entry stored as a string
                        if (!((String) touchObjectsArray.get(i)).equals("{}")) {
                            newTouchObject = TouchObject.fromJsonString((String) touchObjectsArray.get(i));
                            touchObjects.set(i, newTouchObject);
                        }
                    } catch (java.lang.ClassCastException e) {
                        // entry stored as a JSON object
                        if (touchObjectsArray.getJSONObject(i).length() != 0) {
                            newTouchObject = TouchObject.fromJsonString(touchObjectsArray.get(i).toString());
                            touchObjects.set(i, newTouchObject);
                        }
                    }

                    // Position from the flat index: with 4 columns, index 6 gives y 1 and x 2; a
                    // button whose position falls outside the 15 by 15 grid is kept only in the
                    // list.
                    int y = i / columns;
                    int x = i - (y * columns);
                    if (newTouchObject != null) {
                        if (x < 15 && y < 15) {
                            buttonCollection[x][y] = newTouchObject;
                        }
                    }
                }
                // Marks the page as loaded from the legacy list so callers can tell the two
                // formats apart through isOldPage.
                isOldPage = true;
            } else {
                // load new button dictionary
                JSONArray buttonArray = jsonObject.getJSONArray(KEY_BUTTON_ARRAY);

                if (buttonArray != null) {
                    // Reads a fixed 15 by 15 nested array, outer index the row and inner index the
                    // column, the shape toJson writes; a smaller array makes the getters throw
                    // JSONException, which returns the corrupt-JSON code, and empty {} cells keep
                    // the default button.
                    for (int i = 0; i < 15; i++) {
                        for (int j = 0; j < 15; j++) {
                            JSONObject buttonJson = buttonArray.getJSONArray(i).getJSONObject(j);
                            if (buttonJson != null && !buttonJson.toString().equals("{}")) {
                                buttonCollection[j][i] = TouchObject.fromJson(buttonJson);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            return ERROR_LOADING_FROM_FILE_CORRUPT_JSON;
        }
        return SUCCESS;
    }

    /**
     * Returns ERROR_LOADING_FROM_FILE_FILE_DOES_NOT_EXIST for a missing file,
     * ERROR_LOADING_FROM_FILE_GENERIC when reading fails, otherwise whatever fromJson returned;
     * the file is decoded as UTF-8.
     */
    public int loadFromFile(String filePathString) {
        int status = SUCCESS;
        File file = new File(filePathString);
        if (!file.exists()) {
            return ERROR_LOADING_FROM_FILE_FILE_DOES_NOT_EXIST;
        }
        // Read from File to String
        Path path = Paths.get(filePathString);
        try {
            String fileContent = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);

            status = fromJson(fileContent);

            // Use the file name as title when it differs from the stored title
            if (file.getName().equals(this.title + ".tml") == false) {
                // For example, a file Scenes.tml with stored title Old gives title Scenes; replace
                // removes every .tml occurrence in the name, and this step runs even when fromJson
                // returned an error code.
                this.title = file.getName().replace(".tml", "");
            }

        } catch (IOException e) {
            return ERROR_LOADING_FROM_FILE_GENERIC;
        }
        return status;
    }

    /**
     * Writes toJsonString as UTF-8 to the given absolute path and reports IOException as false
     * instead of throwing, so each caller chooses how to tell the user.
     */
    private boolean saveToFile(String filePathTmp) {
        File file = new File(filePathTmp);

        try {
            String page = toJsonString();
            FileUtils.writeStringToFile(file, page, "UTF-8");

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Builds the stored page form with VERSION 2 and every setting; the button array always has 15
     * rows of 15 entries, which is the shape the fixed loop in fromJson expects.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_VERSION, 2);
        jsonObject.put(KEY_TITLE, title);
        jsonObject.put(KEY_ID, id);
        jsonObject.put(KEY_ROWS, rows);
        jsonObject.put(KEY_COLUMNS, columns);
        jsonObject.put(KEY_PERF_BACKGROUND_COLOR, backgroundColor.getRGB());
        jsonObject.put(KEY_PERF_MAXIMIZE, shouldMaximizeButtons);
        jsonObject.put(KEY_GROUP_BUTTONS, shouldGroupButtons);
        jsonObject.put(KEY_BUTTON_MARGIN, buttonMargin);
        jsonObject.put(KEY_FIELD_MARGIN, fieldMargin);
        jsonObject.put(KEY_PERF_BACKGROUND_IMAGE, backgroundName);
        jsonObject.put(KEY_PAGE_ORIENTATION, orientation);
        jsonObject.put(KEY_ACTIVATION_TYPE, activationType);
        jsonObject.put(KEY_ACTIVATION_TOKEN, activationToken);
        jsonObject.put(KEY_EXIT_NAVIGATION_ANIMATION, pageNavigationExitAnimationId);
        jsonObject.put(KEY_BLOCK_NAVIGATION, shouldBlockPageNavigation);
        jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID, graphicsUpgradeId);
        jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA, graphicsUpgradeData);

        JSONArray buttonArray = new JSONArray();
        for (int i = 0; i < 15; i++) {
            JSONArray row = new JSONArray();

            for (int j = 0; j < 15; j++) {
                // Row i, column j: the grid is indexed [column][row], so the indices are swapped
                // here, and fromJson swaps them back the same way.
                TouchObject touch = buttonCollection[j][i];
                if (touch != null && touch.isEmpty() == false) {
                    row.put(touch.toJson(false, false));
                } else {
                    row.put(new JSONObject());
                }
            }
            buttonArray.put(row);
        }
        jsonObject.put(KEY_BUTTON_ARRAY, buttonArray);

        return jsonObject;
    }

    /**
     * Builds the device form: the same layout settings without the activation, exit-animation and
     * block-navigation keys, and a button array trimmed to rows by columns using each button's own
     * mobile form.
     */
    public JSONObject toJsonForMobile() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_VERSION, 2);
        jsonObject.put(KEY_TITLE, title);
        jsonObject.put(KEY_ID, id);
        jsonObject.put(KEY_ROWS, rows);
        jsonObject.put(KEY_COLUMNS, columns);
        jsonObject.put(KEY_PERF_BACKGROUND_COLOR, backgroundColor.getRGB());
        jsonObject.put(KEY_PERF_MAXIMIZE, shouldMaximizeButtons);
        jsonObject.put(KEY_GROUP_BUTTONS, shouldGroupButtons);
        jsonObject.put(KEY_BUTTON_MARGIN, buttonMargin);
        jsonObject.put(KEY_FIELD_MARGIN, fieldMargin);
        jsonObject.put(KEY_PERF_BACKGROUND_IMAGE, backgroundName);
        jsonObject.put(KEY_PAGE_ORIENTATION, orientation);
        jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_ID, graphicsUpgradeId);
        jsonObject.put(KEY_PERF_SELECTED_GRAPHICS_UPGRADE_DATA, graphicsUpgradeData);

        JSONArray buttonArray = new JSONArray();
        // Outer index is the row and inner the column, as in toJson, but bounded by the visible
        // size; for 2 rows and 4 columns the device gets 2 arrays of 4 entries.
        for (int i = 0; i < rows; i++) {
            JSONArray row = new JSONArray();

            for (int j = 0; j < columns; j++) {
                TouchObject touch = buttonCollection[j][i];
                if (touch != null && touch.isEmpty() == false) {
                    row.put(touch.toJsonForMobile());
                } else {
                    row.put(new JSONObject());
                }
            }
            buttonArray.put(row);
        }
        jsonObject.put(KEY_BUTTON_ARRAY, buttonArray);

        return jsonObject;
    }

    /**
     * Returns the live array, not a copy, so writes by the caller change this page directly.
     */
    public TouchObject[][] getTouchObjectsGrid() {
        return buttonCollection;
    }

    /**
     * No bounds check: x and y must each be below 15, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public TouchObject getTouchObject(int gridX, int gridY) {
        return buttonCollection[gridX][gridY];
    }

    /**
     * Stores source in the cell and then sets the flag on that same object, so the caller's
     * instance is the one marked for a full reload.
     */
    public void updateTouchObject(int x, int y, TouchObject source, boolean needsFullReload) {
        updateTouchObject(x, y, source);

        if (needsFullReload) {
            buttonCollection[x][y].setNeedsFullReload(true);
        }
    }

    public void updateTouchObject(int x, int y, TouchObject updatedTouchObject) {
        buttonCollection[x][y] = updatedTouchObject;
    }

    /**
     * Same lookup as getTouchObject(int, int), with the column and row taken from the
     * GridLocation.
     */
    public TouchObject getTouchObject(GridLocation loc) {
        return buttonCollection[loc.x][loc.y];
    }

    /**
     * The file path is the pages directory and path joined without adding a separator, so path has
     * to carry its own leading separator.
     */
    public void save() {
        System.out.println("Saving page " + Api.getPagesDir() + path);
        String filePathTmp = Api.getPagesDir() + this.path;

        File file = new File(filePathTmp);

        // A missing file is created together with its parent folders and only then the page gets a
        // new id from the current time in milliseconds; if creation fails, the method returns
        // without saving or telling the user.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
                id = Long.toString(System.currentTimeMillis());
            } catch (IOException e) {
                return;
            }
        }

        // A failed write shows a localized message instead of throwing, so callers cannot detect
        // the failure.
        if (saveToFile(filePathTmp) == false) {
            MessageUtil.showInfoMessage(Messages.getString("Msg.Could_not_save_page"));
        }
    }

    /**
     * Writes the page into a temp subfolder of the pages directory under its title, for export; it
     * returns null when the file cannot be created and returns the file even if the write itself
     * fails, and creating the file also replaces the page id as save does.
     */
    public File saveTemporaryVersion() {
        String filePathTmp = Api.getPagesDir() + File.separator + "temp" + File.separator + title + ".tml";

        File file = new File(filePathTmp);

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
                id = Long.toString(System.currentTimeMillis());
            } catch (IOException e) {
                return null;
            }
        }

        saveToFile(filePathTmp);
        return file;
    }

    /**
     * A null title is logged and nothing is created; the stored path is the absolute path with the
     * pages directory text removed, and save at the end assigns a new id when the file does not
     * exist yet.
     */
    public void create(String newTitle, File fullPath, boolean forceCleanPage) {
        if (newTitle == null) {
            Logger.get().logError("Pages", "Cannot create a page without a name.");
            return;
        }
        this.title = newTitle;
        this.path = fullPath.getAbsolutePath().replace(Api.getPagesDir(), "");

        // A page titled (main), in any letter case, gets the sample buttons unless forceCleanPage
        // is set; any other page gets a back button only when the preference asks for it.
        if (newTitle.equalsIgnoreCase("(main)")) {
            if (forceCleanPage == false) {
                createInitialPage();
            }
        } else {
            if (Pref.get().shouldAutoCreateBackButtons()) {
                createBackButton();
            }
        }
        save();
    }


    /**
     * Creates a button that returns the user to the base template page.
     */
    private void createBackButton() {

        // Configures cell 0,0 in place; clearActions runs first so the navigation to the base page
        // is the only action on the button.
        GoToPageAction gotoAction = new GoToPageAction();
        gotoAction.setPage(Api.BASE_TEMPLATE_PATH);

        buttonCollection[0][0].setBackgroundColor(ColorUtil.BACKGROUND_BUTTON_BLUE);
        buttonCollection[0][0].setBackgroundEndColor(ColorUtil.BACKGROUND_BUTTON_BLUE);
        buttonCollection[0][0].setRoundedCorners(true);
        buttonCollection[0][0].setBackgroundTransparency(false);
        buttonCollection[0][0].setTitle("Goto Main");
        buttonCollection[0][0].clearActions();
        buttonCollection[0][0].addAction(gotoAction);
    }

    /**
     * Sets up the sample layout: three link buttons along the top row at columns 0 to 2 and a
     * toggle example at column 0, row 1, with maximized buttons and both margins set to 1.
     */
    private void createInitialPage() {
        shouldMaximizeButtons = true;
        buttonMargin = 1;
        fieldMargin = 1;

        OpenUrlAction actionOne = new OpenUrlAction();
        actionOne.setUrl("https://www.panelstudio.example");

        buttonCollection[0][0].setBackgroundEndColor(ColorUtil.CAT_NAV_DARK);
        buttonCollection[0][0].setBackgroundColor(ColorUtil.CAT_NAV);
        buttonCollection[0][0].setRoundedCorners(false);
        buttonCollection[0][0].setBackgroundTransparency(false);
        buttonCollection[0][0].setTitle("Go to the\nPanel Studio\nWebsite");
        buttonCollection[0][0].clearActions();
        buttonCollection[0][0].addAction(actionOne);

        OpenUrlAction actionTwo = new OpenUrlAction();
        actionTwo.setUrl("https://www.panelstudio.example/faq.php");

        buttonCollection[1][0].setBackgroundEndColor(ColorUtil.CAT_RUN_DARK);
        buttonCollection[1][0].setBackgroundColor(ColorUtil.CAT_RUN_DARK);
        buttonCollection[1][0].setRoundedCorners(false);
        buttonCollection[1][0].setBackgroundTransparency(false);
        buttonCollection[1][0].setTitle("Press to \nopen our\nFAQ");
        buttonCollection[1][0].clearActions();
        buttonCollection[1][0].addAction(actionTwo);

        OpenUrlAction actionThree = new OpenUrlAction();
        actionThree.setUrl("https://community.panelstudio.example");
        buttonCollection[2][0].setBackgroundEndColor(ColorUtil.ACTION_WRITE_TEXT_BACKGROUND_LIGHT);
        buttonCollection[2][0].setBackgroundColor(ColorUtil.ACTION_WRITE_TEXT_BACKGROUND);
        buttonCollection[2][0].setRoundedCorners(false);
        buttonCollection[2][0].setBackgroundTransparency(false);
        buttonCollection[2][0].setTitle("Press to\nget help");
        buttonCollection[2][0].clearActions();
        buttonCollection[2][0].addAction(actionThree);

        // add an example toggle button
        LogicIfAction ifaction = new LogicIfAction();
        // The toggle tests the button's own state: when it is set, it is cleared and the title
        // becomes Off; otherwise it is set and the title becomes On.
        ifaction.setStateId("self");
        ifaction.setValueIsSet(true);
        ifaction.setStateComparison("=");

        LogicSetButtonState setOff = new LogicSetButtonState();
        setOff.setValueIsSet(false);

        ChangeButtonVisualsAction visOff = new ChangeButtonVisualsAction();
        visOff.setChangeTitle(true);
        visOff.setNewTitle("Off");

        LogicElseAction elseaction = new LogicElseAction();

        LogicSetButtonState setOn = new LogicSetButtonState();
        setOn.setValueIsSet(true);

        ChangeButtonVisualsAction visOn = new ChangeButtonVisualsAction();
        visOn.setChangeTitle(true);
        visOn.setNewTitle("On");

        LogicEndIfAction endifaction = new LogicEndIfAction();

        buttonCollection[0][1].setBackgroundEndColor(ColorUtil.ACTION_BLUE_BACKGROUND_DARK);
        buttonCollection[0][1].setBackgroundColor(ColorUtil.ACTION_BLUE_BACKGROUND);
        buttonCollection[0][1].setRoundedCorners(false);
        buttonCollection[0][1].setBackgroundTransparency(false);
        buttonCollection[0][1].setTitle("Example Toggle Button, Press to see");
        buttonCollection[0][1].clearActions();

        // assign actions to button
        buttonCollection[0][1].addAction(ifaction);
        // The order added here forms the if branch, the else branch and the end-if block, so
        // rearranging these calls changes which actions belong to which branch.
        buttonCollection[0][1].addAction(setOff);
        buttonCollection[0][1].addAction(visOff);
        buttonCollection[0][1].addAction(elseaction);
        buttonCollection[0][1].addAction(setOn);
        buttonCollection[0][1].addAction(visOn);
        buttonCollection[0][1].addAction(endifaction);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String newName) {
        this.title = newName;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setMaximizeButtons(boolean selected) {
        shouldMaximizeButtons = selected;
    }

    public boolean shouldMaximizeButtons() {
        return shouldMaximizeButtons;

    }

    public boolean shouldGroupButtons() {
        return shouldGroupButtons;
    }

    public void setShouldGroupButtons(boolean shouldGroupButtons) {
        this.shouldGroupButtons = shouldGroupButtons;
    }

    public boolean isShouldBlockPageNavigation() {
        return shouldBlockPageNavigation;
    }

    public void setShouldBlockPageNavigation(boolean shouldBlockPageNavigation) {
        this.shouldBlockPageNavigation = shouldBlockPageNavigation;
    }

    public void setButtonMargin(double newValue) {
        buttonMargin = newValue;
    }

    public double getButtonMargin() {
        return buttonMargin;
    }

    public void setFieldMargin(int newValue) {
        fieldMargin = newValue;
    }

    public int getFieldMargin() {
        return fieldMargin;
    }

    public String getBackgroundName() {
        return this.backgroundName;
    }

    /**
     * Joins the icons directory and the background file name with a separator; with no background
     * set this yields the icons directory followed by a separator.
     */
    public String getImagePath() {
        return Api.getIconsDir() + File.separator + backgroundName;
    }

    public int getActivationType() {
        return activationType;
    }

    public void setActivationType(int activationType) {
        this.activationType = activationType;
    }

    public String getActivationToken() {
        return activationToken;
    }

    public void setActivationToken(String activationToken) {
        this.activationToken = activationToken;
    }

    public int getPageNavigationExitAnimationId() {
        return pageNavigationExitAnimationId;
    }

    public void setPageNavigationExitAnimationId(int pageNavigationExitAnimationId) {
        this.pageNavigationExitAnimationId = pageNavigationExitAnimationId;
    }

    public void setBackgroundImage(String fileName) {
        backgroundName = fileName;

        if (backgroundName == null || backgroundName.isEmpty()) {
            return;
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int newOrientation) {
        orientation = newOrientation;
    }

    public boolean isOldPage() {
        return isOldPage;
    }

    public void setOldPage(boolean isOldPage) {
        this.isOldPage = isOldPage;
    }

    /**
     * Searches the visible area column by column with a case-insensitive id match and returns the
     * first hit, or null when no visible button matches.
     */
    public GridLocation getButtonLocationById(String buttonId) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (buttonCollection[x][y].getId().equalsIgnoreCase(buttonId)) {
                    return new GridLocation(x, y);
                }
            }
        }
        return null;
    }

    /**
     * Reflows the visible buttons into a grid with rows and columns exchanged, keeping their
     * left-to-right, top-to-bottom reading order; for example 2 rows by 4 columns become 4 rows by
     * 2 columns, and the button at x 3, y 0 moves to x 1, y 1.
     */
    public void swapOrientation() {
        TouchObject[][] tmpGrid = new TouchObject[15][15];
        for (int i = 0; i < tmpGrid.length; i++) {
            for (int j = 0; j < tmpGrid[i].length; j++) {
                tmpGrid[i][j] = new TouchObject();
            }
        }

        // Cells outside the old visible area are not copied, so in the new grid they hold fresh
        // empty buttons from tmpGrid.
        int oldRows = rows;
        int oldColumns = columns;

        int newRows = columns;
        int newColumns = rows;

        // indx counts cells in reading order; the new position is indx modulo the new column count
        // for x and indx divided by it for y.
        int indx = 0;
        for (int y = 0; y < oldRows; y++) {
            for (int x = 0; x < oldColumns; x++) {
                TouchObject touchObject = buttonCollection[x][y];

                int newX = indx - ((indx / newColumns) * newColumns);
                int newY = indx / newColumns;
                tmpGrid[newX][newY] = touchObject;
                indx++;
            }
        }
        this.rows = oldColumns;
        this.columns = oldRows;
        this.buttonCollection = tmpGrid;

    }

    /**
     * Only the visible area is touched; selection flags on hidden cells keep their values.
     */
    public void deselectAll() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                TouchObject touchObject = buttonCollection[x][y];

                touchObject.setSelected(false);
            }
        }
    }

    public void selectAll() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                TouchObject touchObject = buttonCollection[x][y];

                touchObject.setSelected(true);
            }
        }
    }

    /**
     * Each selected visible button is stored as serialized JSON with its location, so the result
     * does not follow later edits to the buttons.
     */
    public ArrayList<MultiSelectItem> getSelectedTouchObjects() {
        ArrayList<MultiSelectItem> result = new ArrayList<>();

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                TouchObject touchObject = buttonCollection[x][y];

                if (touchObject.isSelected()) {
                    result.add(new MultiSelectItem(touchObject.toJsonString(true), new GridLocation(x, y)));
                }
            }
        }
        return result;
    }

    /**
     * Places copied buttons one by one at the first free spot that fits each button's span; the
     * free map is taken once at the start and updated after each placement so pasted buttons
     * cannot overlap. Items that fail to parse are skipped, and the first item that does not fit
     * shows a message and stops, leaving earlier items placed.
     */
    public void pasteMultiObjects(ArrayList<MultiSelectItem> data) {
        // find place to insert on the page
        boolean[][] availableSpots = getOpenLocationsOnField();

        for (MultiSelectItem item : data) {
            String buttonJson = item.getButtonJson();
            TouchObject importedButton = TouchObject.fromJsonString(buttonJson);
            if (importedButton != null) {
                // Width comes from the column span and height from the row span, matching the w
                // and h order of getAvailablePlaceOnField.
                Point size = new Point(importedButton.getSpanColumns(), importedButton.getSpanRows());
                GridLocation freeSpace = getAvailablePlaceOnField(availableSpots, size.x, size.y);
                if (freeSpace != null) {

                    // update page buttons
                    updateTouchObject(freeSpace.x, freeSpace.y, importedButton);
                    // Images are rebuilt on the stored cell before the device is sent the updated
                    // button.
                    getTouchObject(freeSpace.x, freeSpace.y).recreateImage();
                    getTouchObject(freeSpace.x, freeSpace.y).recreateActionImages();

                    // send updated button to mobile
                    ConnectionManager.get().updateButton(this, freeSpace.x, freeSpace.y);

                    // update map with new free locations
                    for (int x = 0; x < size.x; x++) {
                        // Marks every cell under the placed span as taken;
                        // getAvailablePlaceOnField already checked that the span lies within
                        // columns and rows, so these indices stay in range.
                        for (int y = 0; y < size.y; y++) {
                            availableSpots[freeSpace.x + x][freeSpace.y + y] = false;
                        }
                    }
                } else {
                    MessageUtil.showInfoMessage(Messages.getString("Msg.not_enough_room_for_pasting_buttons"));
                    return;
                }
            }
        }
    }

    // return the top left location of a grid of a specific size. This is used to figure out where multi-select buttons
    // should be placed
    private GridLocation getAvailablePlaceOnField(boolean[][] field, int w, int h) {
        // Tries top-left corners column by column, top to bottom within each, and returns the
        // first where every cell of a w by h block is inside columns and rows and free; with 4
        // columns, a 2-wide button is never placed at x 3 because x 4 is out of range, and a w or
        // h of 0 makes the block empty so the first corner is returned.
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {

                boolean isFree = true;
                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {
                        if ((x + i) >= columns || (y + j) >= rows || field[x + i][y + j] == false) {
                            isFree = false;
                        }
                    }
                }
                if (isFree) {
                    return new GridLocation(i, j);
                }
            }
        }
        return null;
    }

    /**
     * Builds a columns by rows map of free cells: every cell starts free, then each cell holding a
     * defined button, or a button of control type 2, marks its whole span as taken starting from
     * that cell.
     */
    private boolean[][] getOpenLocationsOnField() {
        boolean[][] field = new boolean[columns][rows];

        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                field[i][j] = true;
            }
        }

        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                TouchObject obj = buttonCollection[i][j];

                if ((obj != null && !obj.isUndefined()) || (obj != null && obj.getControlType() == 2)) {
                    int spanX = obj.getSpanColumns();
                    int spanY = obj.getSpanRows();
                    for (int x = 0; x < spanX; x++) {
                        for (int y = 0; y < spanY; y++) {
                            field[i + x][j + y] = false;
                        }
                    }
                }
            }
        }
        return field;
    }

    /**
     * Any activation type not matched below, including ACTIVATION_TYPE_NONE, gives the none label.
     */
    public String getActivationTypeString() {
        if (activationType == ACTIVATION_TYPE_FILENAME) {
            return Messages.getString("MainStage.page_navigation_by_filename");
        } else if (activationType == ACTIVATION_TYPE_TITLE) {
            return Messages.getString("MainStage.page_navigation_by_window_title");
        } else if (activationType == ACTIVATION_DEFAULT) {
            return Messages.getString("MainStage.page_navigation_default_to_go_to");
        } else if (activationType == ACTIVATION_BLOCK) {
            return Messages.getString("MainStage.page_navigation_block_auto_navigation_when_on_this_page");
        } else {
            return Messages.getString("MainStage.page_navigation_none");
        }
    }

    /**
     * Matches the localized label case-insensitively and returns true only when the stored type
     * changes, with text matching no label counting as none; for example, choosing the
     * window-title label on a page already set to ACTIVATION_TYPE_TITLE returns false.
     */
    public boolean setActivationByName(String val) {
        if (val.equalsIgnoreCase(Messages.getString("MainStage.page_navigation_by_filename"))) {
            if (this.activationType == ACTIVATION_TYPE_FILENAME) {
                return false;
            }
            this.activationType = ACTIVATION_TYPE_FILENAME;
        } else if (val.equalsIgnoreCase(Messages.getString("MainStage.page_navigation_by_window_title"))) {
            if (this.activationType == ACTIVATION_TYPE_TITLE) {
                return false;
            }
            this.activationType = ACTIVATION_TYPE_TITLE;
        } else if (val.equalsIgnoreCase(Messages.getString("MainStage.page_navigation_default_to_go_to"))) {
            if (this.activationType == ACTIVATION_DEFAULT) {
                return false;
            }
            this.activationType = ACTIVATION_DEFAULT;
        } else if (val.equalsIgnoreCase(Messages.getString("MainStage.page_navigation_block_auto_navigation_when_on_this_page"))) {
            if (this.activationType == ACTIVATION_BLOCK) {
                return false;
            }
            this.activationType = ACTIVATION_BLOCK;
        } else {
            // none
            if (this.activationType == ACTIVATION_TYPE_NONE) {
                return false;
            }
            this.activationType = ACTIVATION_TYPE_NONE;
        }
        return true;
    }

    public int getGraphicsUpgradeId() {
        return graphicsUpgradeId;
    }

    public void setGraphicsUpgradeId(int graphicsUpgradeId) {
        this.graphicsUpgradeId = graphicsUpgradeId;
    }

    public String getGraphicsUpgradeData() {
        return graphicsUpgradeData;
    }

    public void setGraphicsUpgradeData(String graphicsUpradeJsonData) {
        this.graphicsUpgradeData = graphicsUpradeJsonData;
    }

    /**
     * Walks the full 15 by 15 grid, not just the visible area, so hidden buttons get fresh images
     * as well.
     */
    public void recreateAllImages() {
        for (int y = 0; y < buttonCollection.length; y++) {
            for (int x = 0; x < buttonCollection[y].length; x++) {
                TouchObject touchObject = buttonCollection[x][y];

                touchObject.recreateImage();
                touchObject.recreateActionImages();
            }
        }
    }

    /**
     * Sends this page to the device and makes it the current page; on the early return below, no
     * session state changes and nothing is sent.
     */
    public void sendToMobile(boolean needPingRequest) {

        // Check single page mode
        String freeExtraPagePath = StateStore.getInstance().getSession().getFreeExtraPagePath();
        // Without active upgrade state 1, once an extra page path is recorded, any page other than
        // that one is refused with a logged error unless it is titled (main).
        if (Api.deviceConnected.getUpgradeState(1).isActive() == false &&
                freeExtraPagePath != null && !freeExtraPagePath.equalsIgnoreCase(this.path)
                && !this.title.equalsIgnoreCase("(main)")) {

            Logger.get().logError("Page Navigation", "Not allowed to switch to page " + this.title + ". Your free pages are already in use. Maximum of 2 pages (including (main)) are accessible in the free base version of Panel Studio.");
            return;
        }

        // A page whose path names neither (main) nor (Previous Page) becomes the recorded extra
        // page; together with the check above, the first such page shown claims the slot.
        if (this.path.contains("(main)") == false && this.path.contains("(Previous Page)") == false) {
            StateStore.getInstance().getSession().setFreeExtraPagePath(this.path);
        }

        // History and the current page are updated before the page is sent.
        StateStore.getInstance().addPageHistory(this.path);
        StateStore.getInstance().getSession().setCurrentPage(this.path);

        // Send updated page to device.
        JSONObject result = new JSONObject();
        // The page JSON travels as a string value inside the envelope, not as a nested object, and
        // NEED_PING is added only when requested.
        result.put("COMMUNICATION_RESULT_PAGE", this.toJsonForMobile().toString());
        if (needPingRequest) {
            result.put("NEED_PING", true);
        }

        StateStore.getInstance().getConnectionHandler().updatePageOnDevice(result.toString(), this, false);
        Sdk.get().notifyPluginsPageChanged(this.path);
        // Value senders from the previous page are cleared before this page's automatic systems
        // are registered.
        StateAwarenessManager.getInstance().clearAllThrottlingValueSenders();
        reInitAutomaticSystems();
    }

    public void reInitAutomaticSystems() {
        // reset these elements, these will be added for the new page
        PubSub.get().post(new RemoveAllFileWatchersMsg());
        // All three clear messages go out before any registration, so watchers, updaters and video
        // listeners left from a previous page are dropped first.
        PubSub.get().post(new ClearAllAutoUpdaterTrackersEvent());
        PubSub.get().post(new ClearObsVideoThreads());

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject btn = getTouchObject(x, y);
                for (BaseAction event : btn.getEvents()) {
                    // Each visible button's events register new listeners, with the button's grid
                    // position passed along where the message takes one; events of other types are
                    // ignored here.
                    if (event instanceof AutoUpdaterEvent autoUpdater) {

                        PubSub.get().post(new PageHasUpdaterEvent(x, y, autoUpdater.getUpdaterText()));
                    } else if (event instanceof OnSourceOutputToIconEvent onSourceVideoEvent) {

                        PubSub.get().post(new AddNewObsVideoListener(x, y, onSourceVideoEvent.getSourceName(), onSourceVideoEvent.getInterval(), onSourceVideoEvent.getQuality()));
                    } else if (event instanceof OnFileChangesEvent onFileChangeEvent) {

                        PubSub.get().post(new AddFileWatcherMsg(onFileChangeEvent.getFilePath()));
                    }
                }
            }
        }
    }

    /**
     * Blanks every go-to-page action in the full grid whose target, after path migration, equals
     * pagePath; the migrated form is used only for the comparison. Saves once at the end if
     * anything changed and returns whether it did.
     */
    public boolean removePageReferences(String pagePath) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                for (BaseAction action : touchObject.getActions()) {
                    if (action instanceof GoToPageAction goToPageAction) {
                        // Stored targets may use an older path form, so each is migrated before
                        // comparing with pagePath.
                        String migratedPagePath = Tools.migratePagePathV23ToV24(goToPageAction.getPage());

                        if (migratedPagePath.equals(pagePath)) {
                            // found it
                            goToPageAction.setPage("");
                            isChanged = true;
                        }
                    }
                }
            }
        }
        if (isChanged) {
            // only save if needed
            save();
        }
        return isChanged;
    }

    /**
     * Same walk as removePageReferences, but sets matching targets to pagePathNew; saves once if
     * anything changed and returns whether it did.
     */
    public boolean changePagePathReference(String pagePathOld, String pagePathNew) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                for (BaseAction action : touchObject.getActions()) {
                    if (action instanceof GoToPageAction goToPageAction) {
                        String migratedPagePath = Tools.migratePagePathV23ToV24(goToPageAction.getPage());

                        if (migratedPagePath.equals(pagePathOld)) {
                            // found it
                            goToPageAction.setPage(pagePathNew);
                            isChanged = true;
                        }
                    }
                }
            }
        }
        if (isChanged) {
            // only save if needed
            save();
        }
        return isChanged;
    }

    /**
     * Returns the exported file.
     *
     * @param name                    Name of the exported file without file extension.
     * @param addValues               Should include related variables.
     * @param addFlows                Should include related flows.
     * @param addExternalImages       Should include related external images.
     * @param addExternalAudio        Should include related external audio files.
     * @param addExternalTextFiles    Should include related external text files.
     */
    public File export(String name, boolean addValues, boolean addFlows, boolean addExternalImages, boolean addExternalAudio, boolean addExternalTextFiles) {
        // Lists filled through ExportTools while walking buttons and flows; the flow ids also
        // drive the nested-flow passes further down.
        ArrayList<Integer> flowsIds = new ArrayList<>();
        ArrayList<CustomState> states = new ArrayList<CustomState>();

        String exportFilePath = Api.getExportDir() + File.separator + name + ".tpz";
        File exportFile = new File(exportFilePath);

        int counter = 0;

        // A taken name gets the counter appended to the already extended name, so myPage becomes
        // myPage0, then myPage01; the final name is also used for the page entry inside the
        // archive.
        while (exportFile.exists()) {
            name = name + counter;
            exportFilePath = Api.getExportDir() + File.separator + name + ".tpz";
            exportFile = new File(exportFilePath);
            counter++;
        }

        ZipOutputStream zout;
        try {
            // Returns null when the archive file cannot be opened, before the temporary page copy
            // is written.
            FileOutputStream fout = new FileOutputStream(exportFilePath);
            zout = new ZipOutputStream(fout);
        } catch (Exception e) {
            return null;
        }

        // save a temporary copy of the page
        File tempFileLocation = saveTemporaryVersion();
        // The page is exported from a fresh temporary save, so the archive holds the page state
        // currently in memory.
        String pathCurrentPageFile = tempFileLocation.getAbsolutePath();

        // Add current page to the exported file
        ExportTools.addFileToZip(zout, pathCurrentPageFile, "pages" + File.separator + name + ".tml");

        // Loop through buttons and add icons, images, values, audio, text files and flows to the exported file
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                // Only the visible area is exported; the button icon goes into the icons folder of
                // the archive under its own file name.
                if (touchObject.getImageName() != null && touchObject.getImageName().isEmpty() == false) {
                    ExportTools.addFileToZip(zout, touchObject.getImagePath(), "icons" + File.separator + touchObject.getImageName());
                }

                // Images used by actions and events are always added; the flags below only control
                // external images, values, audio and text files.
                ExportTools.addImagesToZip(zout, touchObject.getActions());
                ExportTools.addImagesToZip(zout, touchObject.getEvents());
                if (addExternalImages) {
                    ExportTools.addExternalImagesToZip(zout, touchObject.getActions());
                    ExportTools.addExternalImagesToZip(zout, touchObject.getEvents());
                }
                // Values are collected into the states list rather than into the archive and are
                // written later as states.json.
                if (addValues) {
                    ExportTools.addValues(states, touchObject.getActions());
                    ExportTools.addValues(states, touchObject.getEvents());
                }
                if (addExternalAudio) {
                    ExportTools.addExternalAudioFilesToZip(zout, touchObject.getActions());
                    ExportTools.addExternalAudioFilesToZip(zout, touchObject.getEvents());
                }
                if (addExternalTextFiles) {
                    ExportTools.addExternalTextFilesToZip(zout, touchObject.getActions());
                    ExportTools.addExternalTextFilesToZip(zout, touchObject.getEvents());
                }
                // Flows referenced directly by actions or events are gathered here; flows that
                // call other flows are resolved after the loop.
                for (BaseAction action : touchObject.getActions()) {
                    if (action instanceof ExecuteFlowTemplateAction) {
                        ExportTools.addFlow((ExecuteFlowTemplateAction) action, flowsIds);
                    }
                }
                for (BaseAction action : touchObject.getEvents()) {
                    if (action instanceof ExecuteFlowTemplateAction) {
                        ExportTools.addFlow((ExecuteFlowTemplateAction) action, flowsIds);
                    }
                }
                // The hold-visual icon is added only when it changes the icon and its file name
                // resolves inside the icons directory.
                if (touchObject.getHoldChangeVisualAction() instanceof ChangeButtonVisualsAction) {
                    ChangeButtonVisualsAction a = (ChangeButtonVisualsAction) touchObject.getHoldChangeVisualAction();
                    if (a.isChangeIcon() && isInsideIconsDir(a.getFilename())) {
                        ExportTools.addFileToZip(zout, Api.getIconsDir() + File.separator + a.getFilename(), "icons" + File.separator + a.getFilename());
                    }
                }
            }
        }

        // The background image follows the same rule: it must be non-blank and resolve inside the
        // icons directory.
        if (getBackgroundName() != null && getBackgroundName().trim().isEmpty() == false && isInsideIconsDir(getBackgroundName())) {
            ExportTools.addFileToZip(zout, Api.getIconsDir() + File.separator + getBackgroundName(), "icons" + File.separator + getBackgroundName());
        }

        boolean foundNew = true;
        int lastCount = 0;

        // Repeats passes over the known flow ids, adding ids of flows they execute, until a full
        // pass leaves the list size unchanged; this pulls in flows called indirectly through other
        // flows.
        while (foundNew) {
            lastCount = flowsIds.size();
            for (int i = 0; i < lastCount; i++) {

                // Ids without a matching flow are skipped here and again when writing flows.json.
                FlowTemplate flow = TemplateManager.get().getFlowById(flowsIds.get(i));
                if (flow != null) {
                    for (BaseAction action : flow.getFlow()) {
                        if (action instanceof ExecuteFlowTemplateAction) {
                            ExportTools.addFlow((ExecuteFlowTemplateAction) action, flowsIds);
                        }
                    }
                }
            }
            if (flowsIds.size() == lastCount) { // no action added new flow ids
                foundNew = false;
            }
        }

        // Each flow is stored as a JSON string element of the flows array, and the external
        // resources of collected flows are added under the same flags as those of buttons.
        if (addFlows) {
            // convert flows to json
            JSONObject flowsObject = new JSONObject();
            JSONArray array = new JSONArray();

            for (Integer flowId : flowsIds) {

                FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
                if (flow != null) {
                    array.put(flow.toJson().toString());
                    if (addExternalImages) {
                        ExportTools.addExternalImagesToZip(zout, flow.getFlow());
                    }
                    if (addValues) {
                        ExportTools.addValues(states, flow.getFlow());
                    }
                    if (addExternalAudio) {
                        ExportTools.addExternalAudioFilesToZip(zout, flow.getFlow());
                    }
                    if (addExternalTextFiles) {
                        ExportTools.addExternalTextFilesToZip(zout, flow.getFlow());
                    }
                }
            }
            flowsObject.put("flows", array);

            // add flows to the zip
            if (flowsIds.size() > 0) {
                // flows.json is written only when at least one flow id was collected; a write
                // error silently leaves the entry out of the archive.
                ZipEntry zipEntry = new ZipEntry("flows.json");
                try {
                    zout.putNextEntry(zipEntry);
                    zout.write(flowsObject.toString().getBytes(StandardCharsets.UTF_8));
                    zout.closeEntry();
                } catch (Exception ignored) {

                }
            }
        }

        // States are written as JSON string elements in states.json, only when values were
        // requested and at least one state was collected.
        if (addValues) {
            JSONObject statesObject = new JSONObject();
            JSONArray array = new JSONArray();
            for (CustomState state : states) {
                array.put(state.getJson().toString());
            }
            statesObject.put("states", array);

            if (states.size() > 0) {
                ZipEntry zipEntry = new ZipEntry("states.json");
                try {
                    zout.putNextEntry(zipEntry);
                    zout.write(statesObject.toString().getBytes(StandardCharsets.UTF_8));
                    zout.closeEntry();
                } catch (Exception ignored) {
                }
            }
        }

        // Close errors are ignored, so the returned file may be incomplete when closing fails.
        try {
            zout.close();
        } catch (Exception ignored) {

        }
        // Removes the temporary page copy and then its temp folder, which File.delete only removes
        // when it is empty.
        FileUtil.removeFile(tempFileLocation);
        File tempParent = new File(tempFileLocation.getParent());
        tempParent.delete();

        return new File(exportFilePath);
    }

    /**
     * Resolves fileName against the normalized icons directory and accepts it only if the result
     * still lies inside it; for example sub/a.png passes, while ../a.png or an absolute path
     * elsewhere does not, and null or an invalid path gives false.
     */
    private static boolean isInsideIconsDir(String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            Path base = Paths.get(Api.getIconsDir()).toAbsolutePath().normalize();
            // normalize collapses .. segments before the prefix test, so a name that climbs out of
            // the directory is caught by startsWith.
            Path target = base.resolve(fileName).normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    public void changeValueReferences(String oldValueName, String newValueName) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                // Both calls run for each button even when the first already reported a change,
                // because they are separate ifs; the page is saved once at the end if anything
                // changed.
                if (Tools.changeValueReference(touchObject.getActions(), oldValueName, newValueName)) {
                    isChanged = true;
                }
                if (Tools.changeValueReference(touchObject.getEvents(), oldValueName, newValueName)) {
                    isChanged = true;
                }
            }
        }
        if (isChanged) {
            // only save if needed
            save();
        }
    }

    /**
     * Same full-grid walk as changeValueReferences, applied to flow references in actions and
     * events, with a single save when anything changed.
     */
    public void changeFlowReferences(String oldValueName, String newValueName) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                if (Tools.changeFlowReference(touchObject.getActions(), oldValueName, newValueName)) {
                    isChanged = true;
                }
                if (Tools.changeFlowReference(touchObject.getEvents(), oldValueName, newValueName)) {
                    isChanged = true;
                }
            }
        }
        if (isChanged) {
            // only save if needed
            save();
        }
    }

    /**
     * Same full-grid walk, rewriting external file references in actions and events, with a single
     * save when anything changed.
     */
    public void changeExternalReferences(String oldFileName, String newFilePath) {
        boolean isChanged = false;
        for (int i = 0; i < buttonCollection.length; i++) {
            for (int j = 0; j < buttonCollection[i].length; j++) {
                TouchObject touchObject = buttonCollection[i][j];
                if (Tools.changeExternalFile(touchObject.getActions(), oldFileName, newFilePath)) {
                    isChanged = true;
                }
                if (Tools.changeExternalFile(touchObject.getEvents(), oldFileName, newFilePath)) {
                    isChanged = true;
                }
            }
        }
        if (isChanged) {
            // only save if needed
            save();
        }
    }

    /**
     * Moves the page file into parentPath under the pages directory, keeping the file name from
     * Tools.PagePathToPageTitle plus .tml.
     */
    public void moveToFolder(String parentPath) {
        String pageFile = Tools.PagePathToPageTitle(path);
        String filePath = Api.getPagesDir() + path;
        File oldFile = new File(filePath);

        String filePathNew = Api.getPagesDir() + parentPath + File.separator + pageFile + ".tml";
        System.out.println("Moving page destination: " + filePathNew);
        File file = new File(filePathNew);

        // A missing destination is created with its folders and gives the page a new id; if
        // creation fails, the method returns with path unchanged and the old file in place.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {

                file.createNewFile();
                id = Long.toString(System.currentTimeMillis());
            } catch (IOException e) {
                return;
            }
        }
        // path now points at the new place; if the write below fails, a message is shown and the
        // old file is kept, while path keeps the new value.
        setPath(parentPath + File.separator + pageFile + ".tml");

        if (saveToFile(filePathNew) == false) {
            MessageUtil.showInfoMessage(Messages.getString("Msg.Could_not_save_page"));
            return;
        }
        // remove old file
        System.out.println("Removing page: " + filePath);
        // The old file is deleted only after the new one was written successfully.
        oldFile.delete();
    }

    /**
     * Checks only the visible area and returns on the first button that reports the connector id.
     */
    public boolean hasConnectorWithId(String id) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                TouchObject touchObject = getTouchObject(x, y);
                if (touchObject.hasConnectorWithId(id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
