package app.core.notifications;

import app.core.api.Api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One button on a notification. Its type decides what running it does, and data carries extra
 * string arguments for it.
 */
public class NotificationAction {

    /**
     * Type codes are stored as plain ints in JSON. Changing an existing value changes how saved
     * actions behave.
     */
    public static final int TYPE_GOTO_URL = 0;
    public static final int TYPE_SILENT_URL = 1;

    public static final int TYPE_DEEPLINK_TO_OBS_SETTINGS = 20;

    public static final int TYPE_DEEPLINK_TO_TWITCH_SETTINGS = 21;

    // TOUCH PORTAL ACTIONS
    public static final int TYPE_UPDATE_TOUCH_PORTAL_UPDATER = 50;
    public static final int TYPE_UPDATE_TOUCH_PORTAL_MAIN = 51;
    public static final int TYPE_UPDATE_TOUCH_PORTAL_CHANGLOG = 52;

    public static final int TYPE_SECURE_CONNECTION_REQUEST = 60;

    public static final int TYPE_PLUGIN = 99;



    private String id;
    private String name;
    private String url;
    private int actionType = TYPE_GOTO_URL;
    private boolean shouldMarkAsRead = true;
    private boolean shouldCloseNotificationCenter = false;

    private ArrayList<String> data = new ArrayList<>();

    /**
     * Generate a notification action from a JSON object
     * @param json json object to read from
     * @return generated notification action object
     */
    public static NotificationAction fromJson(JSONObject json) {
        NotificationAction notificationAction = new NotificationAction();
        // Missing fields get defaults: a new unique id, name "Default", url "-", type
        // TYPE_GOTO_URL, and mark-as-read on.
        notificationAction.setId(json.optString("id", Api.getUniqueId()));
        notificationAction.setName(json.optString("name", "Default"));
        notificationAction.setUrl(json.optString("url", "-"));
        notificationAction.setActionType(json.optInt("type", TYPE_GOTO_URL));
        notificationAction.markAsRead(json.optBoolean("shouldMarkAsRead", true));
        notificationAction.setShouldCloseNotificationCenter(json.optBoolean("shouldCloseNotificationCenter", false));
        if(json.has("data")) {
            JSONArray data = json.getJSONArray("data");
            // Each element must be a JSON string. Any other value makes the cast throw, and the
            // whole action fails to load.
            for(Object obj : data.toList()) {
                String str = (String)obj;
                notificationAction.addData(str);
            }
        }
        return notificationAction;
    }

    public void setShouldCloseNotificationCenter(boolean value) {
        this.shouldCloseNotificationCenter = value;
    }

    public boolean shouldCloseNotificationCenter() {
        return shouldCloseNotificationCenter;
    }

    /**
     * Values are appended in array order after any existing data.
     */
    public void addData(String[] data) {
        for(String val : data) {
            this.data.add(val);
        }
    }

    public void addData(String data) {
        this.data.add(data);
    }

    public ArrayList<String> getData() {
        return this.data;
    }

    /**
     * Convert a notification action object to JSON
     * @return json object with notification action
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        result.put("id", this.id);
        result.put("name", this.name);
        result.put("url", this.url);
        result.put("type", this.actionType);
        result.put("shouldMarkAsRead", this.shouldMarkAsRead);
        // Always written, even when empty, so fromJson rebuilds the same list.
        result.put("data", this.data);
        result.put("shouldCloseNotificationCenter", this.shouldCloseNotificationCenter);

        return result;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public boolean shouldMarkAsReadWhenExecuted() {
        return shouldMarkAsRead;
    }

    /**
     * Only sets whether running the action should mark its notification as read. It does not mark
     * anything itself.
     */
    public void markAsRead(boolean markAsRead) {
        this.shouldMarkAsRead = markAsRead;
    }

    /**
     * A fluent builder. build() returns the same instance each time, so later builder calls keep
     * changing an action that was already built.
     */
    public static class Builder {
        private NotificationAction notificationAction;

        public Builder() {
            notificationAction = new NotificationAction();
        }

        public Builder id(String id) {
            notificationAction.setId(id);
            return this;
        }

        public Builder name(String name) {
            notificationAction.setName(name);
            return this;
        }

        public Builder type(int type) {
            notificationAction.setActionType(type);
            return this;
        }

        public Builder url(String url) {
            notificationAction.setUrl(url);
            return this;
        }

        public Builder markAsRead(boolean value) {
            notificationAction.markAsRead(value);
            return this;
        }

        public Builder shouldCloseNotificationCenter(boolean value) {
            notificationAction.setShouldCloseNotificationCenter(value);
            return this;
        }

        /**
         * Calling with no arguments adds nothing.
         */
        public Builder addData(String ... data) {
            notificationAction.addData(data);
            return this;
        }

        public NotificationAction build() {
            return notificationAction;
        }
    }
}
