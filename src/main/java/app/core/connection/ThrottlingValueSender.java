/*
 * Sends connector value updates for one state id on a daemon thread, at most one every 100 ms.
 * updateValue only overwrites the pending value, so several updates between ticks collapse into
 * the latest one.
 */
package app.core.connection;

import app.utils.StateStore;
import app.utils.Tools;

public class ThrottlingValueSender extends Thread {

    public static final long DEFAULT_INTERVAL = 100;

    private boolean isRunning = true;
    private String stateId;
    private long interval = DEFAULT_INTERVAL;
    private double value = 0;

    public ThrottlingValueSender(String id, double value) {
        stateId = id;
        this.value = value;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (isRunning) {
            // a value of -999999 marks that nothing new is pending
            if (value > -99999) {
                StateStore.getInstance().getConnectionHandler().sendConnectorValueUpdate(stateId, value);
                value = -999999;
            }
            Tools.sleep(DEFAULT_INTERVAL);
        }
    }

    public void updateValue(double value) {
        this.value = value;
    }

    public String getStateId() {
        return stateId;
    }

    public void kill() {
        // The loop exits at its next isRunning check, after any sleep in progress.
        isRunning = false;
    }
}
