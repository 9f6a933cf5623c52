/*
 * Runs as a daemon thread and registers with PubSub as soon as it is constructed, so trackers can
 * be added even before start. The event handlers add, replace or clear trackers on the publishing
 * thread, while the loop works on a copy taken under the same lock. Each pass collects every
 * changed title into one DeviceUpdateWithPackageThread and starts it once. kill ends the loop and
 * stops event delivery.
 */
package app.core.dynamictext;

import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.dynamictext.msg.ClearAllAutoUpdaterTrackersEvent;
import app.core.dynamictext.msg.PageHasUpdaterEvent;
import app.core.logging.Logger;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps the titles of the buttons with an auto updater event up to date on the device.
 * The page announces these buttons with a PageHasUpdaterEvent each time it is sent to the device.
 * At every interval the text of each button is run through the dynamic text replacement and
 * sent to the device when it differs from what was sent last.
 */
public class AutoTextUpdaterThread extends Thread {

    private static final long UPDATE_INTERVAL_MS = 1000;

    /**
     * Every access is guarded by synchronizing on this list; lastSentText inside a tracker is
     * changed only by the updater loop.
     */
    private final ArrayList<Tracker> trackers = new ArrayList<>();
    /**
     * Volatile, so a kill from another thread is seen by the loop on its next check.
     */
    private volatile boolean isRunning = true;

    public AutoTextUpdaterThread() {
        setName("AutoTextUpdaterThread");
        setDaemon(true);
        PubSub.get().register(this);
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                // Exceptions are caught so that one failed pass does not end the thread; the loop
                // sleeps and tries again.
                updateTrackers();
            } catch (Exception e) {
                Logger.get().logError("Auto Text Updater", "Updating button texts failed: " + e.getMessage());
            }

            try {
                sleep(UPDATE_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop, the same as kill, but it does not unregister from
                // PubSub.
                isRunning = false;
            }
        }
    }

    public void kill() {
        // Without an interrupt the loop notices this only after the current sleep ends, up to
        // UPDATE_INTERVAL_MS later.
        isRunning = false;
        PubSub.get().unregister(this);
    }

    private void updateTrackers() {
        ArrayList<Tracker> current;
        synchronized (trackers) {
            if (trackers.isEmpty()) {
                return;
            }
            // A copy, so the lock is not held during formatting and sending and the event handlers
            // can change the list in the meantime.
            current = new ArrayList<>(trackers);
        }

        // The path is read once per pass, so every package in the same pass names the same page.
        String pagePath = StateStore.getInstance().getSession().getCurrentPagePath();
        DeviceUpdateWithPackageThread updateThread = null;

        for (Tracker tracker : current) {
            String formatted = StateStore.formatWithStateReplacement(tracker.text);
            // A null result or an unchanged text sends nothing; because lastSentText starts null,
            // a tracker's first successful format is always sent.
            if (formatted == null || formatted.equals(tracker.lastSentText)) {
                continue;
            }
            tracker.lastSentText = formatted;

            // same package as StateUtils.doChangeButtonTextWith
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonTitle");
            changeObject.put("btnX", tracker.x);
            changeObject.put("btnY", tracker.y);
            changeObject.put("btnTitle", formatted);
            changeObject.put("pageTitle", pagePath);

            // Created lazily, so a pass with no changes creates and starts no thread, and a pass
            // with changes uses exactly one.
            if (updateThread == null) {
                updateThread = new DeviceUpdateWithPackageThread(null);
            }
            updateThread.addPackage(changeObject);
        }

        if (updateThread != null) {
            updateThread.start();
        }
    }

    @Subscribe
    public void onPageHasUpdaterEvent(PageHasUpdaterEvent event) {
        synchronized (trackers) {
            // one text per button
            trackers.removeIf(t -> t.x == event.getX() && t.y == event.getY());
            // A null text is stored as an empty string, so formatting never receives null from a
            // tracker.
            trackers.add(new Tracker(event.getX(), event.getY(), event.getText() != null ? event.getText() : ""));
        }
    }

    @Subscribe
    public void onClearAllAutoUpdaterTrackersEvent(ClearAllAutoUpdaterTrackersEvent event) {
        synchronized (trackers) {
            trackers.clear();
        }
    }

    private static class Tracker {
        final int x;
        final int y;
        final String text;
        String lastSentText = null;

        Tracker(int x, int y, String text) {
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }
}
