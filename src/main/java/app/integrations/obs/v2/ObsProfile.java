/*
 * Wraps an OBS profile by its name and asks OBS to make it current by queuing a SetCurrentProfile
 * request that carries that name.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;

public class ObsProfile {
    private String name = ""; // the name of the profile

    public ObsProfile(String name) {
        this.name = name;
    }

    private boolean isValid() {
        return !this.name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setActive() {
        // An empty name counts as an unknown profile, so no request is queued and an error is
        // logged instead.
        if (isValid()) {
            //Create a request to set the active profile
            ObsMessage msg = new ObsMessage("SetCurrentProfile");
            msg.addData("profile-name", this.name);
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Failed to set current Profile. The selected profile is not known to Touch Portal."
                    + " Please check if the profile still exists, try restarting Touch Portal if the problem persists."
                    + " (Profile name: " + name + ")");
        }
    }
}
