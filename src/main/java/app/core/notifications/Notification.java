package app.core.notifications;

import app.core.api.Api;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notification record stored as JSON. Notifications order by importance level, highest first,
 * and then by creation time, newest first.
 */
public class Notification {


    /**
     * Importance levels. A higher value sorts earlier and picks the blink color of the button.
     */
    public static final int LEVEL_NORMAL = 0;
    public static final int LEVEL_WARNING = 1;
    public static final int LEVEL_RED = 2;

    public static final int TYPE_INFO = 1;
    public static final int TYPE_ACTION = 2;

    public static final int TYPE_PLUGIN_NOTIFICATION = 3;

    private String id;
    private String title;
    private String message;
    private Date dateCreated;
    private Date dateLastUpdated;
    private int importanceLevel = LEVEL_NORMAL;
    private boolean isPinnedToTop = false;
    private String originId;
    private boolean isRead;
    private String iconPath;

    private String ownerPluginId = "";
    private boolean isPluginOwner = false;

    private ArrayList<NotificationAction> customActions = new ArrayList<>();

    /**
     * Generate a notification from a JSON object
     * @param json json object to read from
     * @return generated notification object
     */
    public static Notification fromJson(JSONObject json) {
        Notification notification = new Notification();
        // When the id is missing a new unique id is generated, so two loads of the same entry get
        // different ids.
        notification.setId(json.optString("id", Api.getUniqueId()));
        notification.setTitle(json.optString("title", "Notification"));
        notification.setMessage(json.optString("msg", "-"));
        // A missing date reads as 0, which is the epoch, not the current time.
        notification.setDateCreated(new Date(json.optLong("dateCreated")));
        notification.setDateLastUpdated(new Date(json.optLong("dateLastUpdated")));
        notification.setImportanceLevel(json.optInt("level", LEVEL_NORMAL));
        notification.setPinnedToTop(json.optBoolean("isPinnedToTop", false));
        notification.setRead(json.optBoolean("isRead", false));


        // These keys match the ones toJson writes. If only one side is renamed, the value is lost
        // on reload.
        notification.setPluginOwner(json.optBoolean("isPlugin", false));
        notification.setOwnerPluginId(json.optString("pluginId", ""));

        if(json.has("actions")) {
            JSONArray actions = json.getJSONArray("actions");
            for(int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                notification.addCustomAction(NotificationAction.fromJson(action));
            }
        }
        return notification;
    }

    /**
     * Convert a notification object to JSON
     * @return json object with notification
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        result.put("id", this.id);
        result.put("title", this.title);
        result.put("msg", this.message);
        // dateCreated must be set before this call, or this line throws.
        result.put("dateCreated", dateCreated.getTime());
        // When there is no last-update date, dateCreated is written instead. After a reload both
        // dates are then equal.
        result.put("dateLastUpdated", (dateLastUpdated != null ? dateLastUpdated : dateCreated).getTime());

        result.put("level", importanceLevel);
        result.put("isPinnedToTop", isPinnedToTop);
        result.put("isRead", isRead);

        result.put("isPlugin", isPluginOwner);
        result.put("pluginId", ownerPluginId);

        JSONArray jsonActions = new JSONArray();
        for(NotificationAction a : customActions) {
            jsonActions.put(a.toJson());
        }
        // The "actions" key is written only when there are actions. fromJson treats a missing key
        // as an empty list.
        if(jsonActions.length() > 0)
            result.put("actions", jsonActions);

        return result;
    }

    /**
     * The comparison is reversed so that higher levels come first. Example: this at level 2 and
     * the other at level 0 gives Integer.compare(0, 2) = -1, so this sorts ahead. On equal levels
     * the newer creation date sorts first, and both dates must be non-null.
     */
    public int compareTo(Notification otherNotification) {
        int level = Integer.compare(otherNotification.getImportanceLevel(), this.importanceLevel);
        if(level == 0) { // Same importance level
            return otherNotification.getDateCreated().compareTo(this.dateCreated);
        }
        else {
            return level;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastUpdated() {
        return dateLastUpdated;
    }

    public void setDateLastUpdated(Date date) {
        this.dateLastUpdated = date;
    }

    public int getImportanceLevel() {
        return importanceLevel;
    }

    public void setImportanceLevel(int importanceLevel) {
        this.importanceLevel = importanceLevel;
    }

    public boolean isPinnedToTop() {
        return isPinnedToTop;
    }

    public void setPinnedToTop(boolean pinnedToTop) {
        isPinnedToTop = pinnedToTop;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isNotRead() {
        return !isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public String getIconPath() {
        return null;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getLevelHexColor() {
        return getHexColorByLevel(importanceLevel);
    }

    /**
     * Any level other than 1 or 2 falls to the default case and gets the level 0 color.
     */
    public static String getHexColorByLevel(int levelId) {
        switch (levelId) {
            default:
            case 0: return "#9ec0fe";
            case 1: return "#f7b852";
            case 2: return "#FF0000";
        }
    }

    public void addCustomAction(NotificationAction notificationAction) {
        customActions.add(notificationAction);
    }

    public boolean hasCustomActions() {
        if(customActions.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the live list, so changes made through it alter this notification.
     */
    public ArrayList<NotificationAction> getCustomActions() {
        return customActions;
    }

    public String getOwnerPluginId() {
        return ownerPluginId;
    }

    public void setOwnerPluginId(String ownerPluginId) {
        this.ownerPluginId = ownerPluginId;
    }

    public boolean isPluginOwner() {
        return isPluginOwner;
    }

    public void setPluginOwner(boolean pluginOwner) {
        isPluginOwner = pluginOwner;
    }







}
