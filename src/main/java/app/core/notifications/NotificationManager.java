package app.core.notifications;

import app.core.api.Api;
import app.core.logging.Logger;
import app.utils.ColorWrapper;
import app.utils.CryptoUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A process-wide store of notifications. It keeps them sorted, persists them to an encrypted file,
 * and drives the unread count and blinking of the notification center button.
 */
public class NotificationManager {

    private static NotificationManager instance;
    public static final Path DATAFILE_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "notifications.dat");

    private ArrayList<Notification> notifications;
    private Button refNotificationCenterButton;

    private Timeline blinking;
    private AtomicBoolean isBlinkingPaused = new AtomicBoolean(false);

    private NotificationManager() {
        notifications = new ArrayList<>();
    }

    /**
     * The first call creates the instance and then loads the data file, so it reads from disk and
     * may update the button.
     */
    public static NotificationManager get() {
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    instance = new NotificationManager();
                }
            }
            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }

    /**
     * Any level outside 0 to 2, such as the -1 used when nothing is unread, only stops the current
     * animation.
     */
    private void initBlinking(int level) {
        if (blinking != null) {
            blinking.stop();
        }

        if (level >= 0 && level <= 2) {
            blinking = new Timeline();

            ColorWrapper transparent = new ColorWrapper("#00000000");
            Background defBackground = new Background(new BackgroundFill[]{new BackgroundFill(transparent.toColor(), new CornerRadii(0), null)});
            blinking.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue[]{new KeyValue(refNotificationCenterButton.backgroundProperty(), defBackground, Interpolator.LINEAR)}));

            // One cycle fades to the level color over 500 ms and back over another 500 ms, which
            // is 1 s per blink.
            final int BLINKING_TIME = 500;
            ColorWrapper blinkColor = new ColorWrapper(Notification.getHexColorByLevel(level));

            final Background background = new Background(new BackgroundFill[]{new BackgroundFill(blinkColor.toColor(), new CornerRadii(0), null)});
            blinking.getKeyFrames().add(new KeyFrame(Duration.millis(BLINKING_TIME), new KeyValue[]{new KeyValue(refNotificationCenterButton.backgroundProperty(), background, Interpolator.LINEAR)}));
            blinking.getKeyFrames().add(new KeyFrame(Duration.millis(BLINKING_TIME * 2), new KeyValue[]{new KeyValue(refNotificationCenterButton.backgroundProperty(), defBackground, Interpolator.LINEAR)}));


            // Level 2 blinks until stopped. Lower levels blink 10 times, about 10 s.
            if (level == 2) {
                blinking.setCycleCount(Timeline.INDEFINITE);
            } else {
                blinking.setCycleCount(10);
            }
            blinking.play();
        }
    }

    /**
     * Replaces the in-memory list with the file contents. A read, decrypt or parse error is logged
     * and keeps only the entries added before the failure.
     */
    public void load() {
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        notifications.clear();

        try {
            if (DATAFILE_PATH.toFile().exists()) {
                String data = FileUtils.readFileToString(DATAFILE_PATH.toFile(), "UTF-8");
                String deScrambled = CryptoUtils.decrypt(data);
                JSONArray array = new JSONArray(deScrambled);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject eventModel = array.getJSONObject(i);
                        Notification notification = Notification.fromJson(eventModel);
                        if (notification != null) {
                            notifications.add(notification);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.get().logError(new StringBuilder("Notification Loading error: ").append(e.getMessage()).toString());
        }
        // Sorting and the button update run even after a failed load.
        sortNotifications();
        updateNotificationButton();
    }

    /**
     * Writes the full list every time. On failure it retries once after 500 ms; if that also
     * fails, the first exception is printed.
     */
    public void save() {
        JSONArray output = new JSONArray();
        for (Notification notification : this.notifications) {
            output.put(notification.toJson());
        }
        try {
            String scrambled = CryptoUtils.encrypt(output.toString());
            FileUtils.writeStringToFile(DATAFILE_PATH.toFile(), scrambled, "UTF-8");
        } catch (Exception e) {
            try {
                Thread.sleep(500);
                String scrambled = CryptoUtils.encrypt(output.toString());
                FileUtils.writeStringToFile(DATAFILE_PATH.toFile(), scrambled, "UTF-8");
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    /**
     * Ids match ignoring case. For an existing id only that entry's last-update date changes; the
     * new title, message and level are dropped, and nothing is saved or re-sorted.
     */
    public void addNotification(Notification notification) {
        // if a notification with the predefined ID exists then update this instead of adding a new
        for (Notification n : notifications) {
            if (notification.getId().equalsIgnoreCase(n.getId())) {
                n.setDateLastUpdated(new Date());

                // if the notification was read and a new one comes in and is from id level 2 it should be unmarked as read again
                if (n.isRead() && notification.getImportanceLevel() == Notification.LEVEL_RED) {
                    n.setRead(false);
                    updateNotificationButton();
                }
                return;
            }
        }

        notifications.add(notification);
        sortNotifications();
        save();
        updateNotificationButton();
    }

    /**
     * Removes every entry whose id matches ignoring case. An unknown id still triggers a save and
     * a button update.
     */
    public void removeNotificationWithId(String id) {
        Iterator<Notification> i = notifications.iterator();
        while (i.hasNext()) {
            Notification n = i.next();
            if (id.equalsIgnoreCase(n.getId())) {
                i.remove();
            }
        }
        save();
        updateNotificationButton();
    }

    private void sortNotifications() {
        notifications.sort(new Comparator<Notification>() {
            @Override
            public int compare(Notification n1, Notification n2) {
                return n1.compareTo(n2);
            }
        });
    }

    public void connectNotificationButton(Button notificationButton) {
        this.refNotificationCenterButton = notificationButton;
        updateNotificationButton();
    }

    /**
     * Button changes run on the FX thread through runLater, so callers on other threads can use
     * this. With no button connected, nothing happens.
     */
    private void updateNotificationButton() {
        if (refNotificationCenterButton != null) {
            Platform.runLater(() -> {
                refNotificationCenterButton.setText(String.valueOf(getUnreadNotificationCount()));
                // While the center is open, only the count label changes and blinking stays off.
                if (!isBlinkingPaused.get()) {
                    initBlinking(getHighestLevel());
                }
            });
        }
    }

    /**
     * Returns -1 when everything is read, which makes initBlinking stop the animation.
     */
    private int getHighestLevel() {
        int level = -1;
        for (Notification notification : notifications) {
            if (notification.isNotRead()) {
                level = Math.max(level, notification.getImportanceLevel());
            }
        }
        return level;
    }

    public void pauseBlinking() {
        isBlinkingPaused.set(true);
        initBlinking(-1);
    }

    public void resumeBlinking() {
        isBlinkingPaused.set(false);
        updateNotificationButton();
    }

    /**
     * Marks every entry whose id matches ignoring case, and saves even when none match.
     */
    public void setAsRead(String id) {
        for (Notification notification : notifications) {
            if (notification.getId().equalsIgnoreCase(id)) {
                notification.setRead(true);
            }
        }
        save();
        updateNotificationButton();
    }

    /**
     * Builds a new list on every call, in the sorted order of the main list.
     */
    public ArrayList<Notification> getNotifications(boolean isRead) {
        ArrayList<Notification> unreadNotifications = new ArrayList<>();
        for (Notification notification : notifications) {
            if (notification.isRead() == isRead) {
                unreadNotifications.add(notification);
            }
        }
        return unreadNotifications;
    }

    public int getUnreadNotificationCount() {
        return getNotifications(false).size();
    }
}
