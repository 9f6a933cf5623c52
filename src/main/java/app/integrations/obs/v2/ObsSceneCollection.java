/*
 * Names a scene collection and queues a request through Obs.get() to make it current, logging an
 * error instead when the name is empty.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;

public class ObsSceneCollection {
    private String name = ""; // the name of the scene collection

    public ObsSceneCollection(String name) {
        this.name = name;
    }

    private boolean isValid() {
        return !this.name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * An empty name skips the request entirely and only logs an error; a non-empty name is queued
     * without any check that the collection still exists.
     */
    public void setActive() {
        if (isValid()) {
            //Create a request to set the active scene collection
            ObsMessage msg = new ObsMessage("SetCurrentSceneCollection");
            msg.addData("sc-name", this.name);
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Failed to set current Scene Collection. The selected scene collection is not known to Touch Portal."
                    + " Please check if the scene collection still exists, try restarting Touch Portal if the problem persists."
                    + " (Scene Collection name: " + name + ")");
        }
    }
}
