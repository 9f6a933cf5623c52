/*
 * Describes one entry of an action catalogue. An entry is either a category node or an action, and
 * it is identified by a category number and a display name, plus a type string or an editor window
 * class. The constructor chosen decides which of these fields are filled, and the rest stay null
 * or false. getCategoryName turns the category number into a display label, falling back to a
 * plug-in label built from catName or the number. toString prefixes the entry name with that
 * label, and a BaseAction can be attached later through setAction.
 */
package app.core.api.actions;

import app.frames.Messages;

import javafx.scene.image.ImageView;

public class ActionInfo {

    /**
     * Category numbers compared in getCategoryName; only OBS, SLOBS, XSPLIT, TWITCH, LOGIC, FILE,
     * STATES, STREAMELEMENTS and PHOTOSHOP map to localized names, and every other number falls to
     * the plug-in label.
     */
    public static final int CAT_RUN = 1, CAT_NAV = 2, CAT_INPUT = 3, CAT_MEDIA = 4, CAT_UTILITY = 5, CAT_OBS = 6,
            CAT_SLOBS = 7, CAT_XSPLIT = 8, CAT_SPOTIFY = 9, CAT_TWITTER = 10, CAT_TWITCH = 11, CAT_LOGIC = 12,
            CAT_VISUALS = 13, CAT_HTTP = 14, CAT_PHILIPS_HUE = 15, CAT_FILE = 16, CAT_STATES = 17,
            CAT_STREAMELEMENTS = 18, CAT_PHOTOSHOP = 19;

    private String type;
    private int cat;
    private String catName;
    private String name;
    private BaseAction action;
    private Class<?> actionWindowClass;
    private boolean isCatNode;
    private ImageView catIcon;
    /**
     * Filled only through setArguments; no constructor sets it, so getArgs returns null until
     * then.
     */
    private Object[] arguments;
    private boolean isEvent = false;

    /**
     * Entry identified by a type string; actionWindowClass stays null and isCatNode false.
     */
    public ActionInfo(String name, int category, String type) {
        this.type = type;
        this.name = name;
        this.cat = category;
    }

    public ActionInfo(String name, int category, String type, boolean isEvent) {
        this.type = type;
        this.name =   name;
        this.cat =    category;
        this.isEvent = isEvent;
    }
    
    /**
     * Entry that names an editor window class instead of carrying a type string.
     */
    public ActionInfo(String name, int category, Class<?> classOfWindowToShow) {
        this.actionWindowClass = classOfWindowToShow;
        this.name =              name;
        this.cat =               category;
    }

    /**
     * Only constructor that sets catName, which getCategoryName uses for category numbers it does
     * not recognise.
     */
    public ActionInfo(String name, int category, String catName, Class<?> classOfWindowToShow, boolean isEvent) {
        this.actionWindowClass = classOfWindowToShow;
        this.name =    name;
        this.cat =     category;
        this.catName = catName;
        this.isEvent = isEvent;
    }

    public ActionInfo(String name, int category, Class<?> classOfWindowToShow, boolean isEvent) {
        this.actionWindowClass = classOfWindowToShow;
        this.name =              name;
        this.cat =               category;
        this.isEvent =           isEvent;
    }

    /**
     * Category node rather than an action: isCatNode is true and no type or window class is set.
     */
    public ActionInfo(String name, int category) {
        this.isCatNode = true;
        this.name =      name;
        this.cat =       category;
    }

    public ActionInfo(String name, int category, ImageView catIcon) {
        this.isCatNode = true;
        this.name =      name;
        this.cat =       category;
        this.catIcon =   catIcon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCat() {
        return cat;
    }

    public void setCat(int cat) {
        this.cat = cat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BaseAction getAction() {
        return action;
    }

    public void setAction(BaseAction action) {
        this.action = action;
    }

    public boolean isCatNode() {
        return isCatNode;
    }

    public void setCatNode(boolean isCatNode) {
        this.isCatNode = isCatNode;
    }

    public ImageView getCatIcon() {
        return catIcon;
    }

    public void setCatIcon(ImageView catIcon) {
        this.catIcon = catIcon;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public Class<?> getActionWindowClass() {
        return actionWindowClass;
    }

    public void setActionWindowClass(Class<?> actionWindowClass) {
        this.actionWindowClass = actionWindowClass;
    }

    public Object[] getArgs() {
        return arguments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public boolean isEvent() {
        return isEvent;
    }

    public void setEvent(boolean isEvent) {
        this.isEvent = isEvent;
    }

    /**
     * Known categories get a localized string, and any other number, including CAT_RUN or
     * CAT_HTTP, yields a plug-in label. For example, cat 20 with catName null or blank gives
     * "Plug-in (20)", while catName "Lights" gives "Plug-in (Lights)".
     */
    public String getCategoryName() {
        switch (cat) {
            case CAT_OBS:
                return Messages.getString("ActionCat.obs"); //$NON-NLS-1$
            case CAT_SLOBS:
                return Messages.getString("ActionCat.slobs"); //$NON-NLS-1$
            case CAT_XSPLIT:
                return Messages.getString("ActionCat.xsplit"); //$NON-NLS-1$
            case CAT_TWITCH:
                return Messages.getString("ActionCat.twitch"); //$NON-NLS-1$
            case CAT_LOGIC:
                return Messages.getString("ActionCat.logic"); //$NON-NLS-1$
            case CAT_FILE:
                return Messages.getString("ActionCat.file"); //$NON-NLS-1$
            case CAT_STATES:
                return Messages.getString("ActionCat.states"); //$NON-NLS-1$
            case CAT_STREAMELEMENTS:
                return Messages.getString("ActionCat.streamelements"); //$NON-NLS-1$
            case CAT_PHOTOSHOP:
                return Messages.getString("ActionCat.photoshop"); //$NON-NLS-1$
            default:
                if (catName == null || catName.trim().isEmpty())
                    return "Plug-in (" + cat + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                else
                    return "Plug-in (" + catName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * For example, "Plug-in (Lights) - Toggle", which is the category label, a dash, then the
     * entry name.
     */
    public String toString() {
        return getCategoryName() + " - " + name; //$NON-NLS-1$
    }
    
    /**
     * Reads the attached action's connector flag, so setAction must have been called first.
     */
    public boolean isConnector() {
        return action.hasConnector();
    }
    
}
