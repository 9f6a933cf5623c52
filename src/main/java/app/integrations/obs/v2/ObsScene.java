/*
 * Holds one scene's name, its flattened source names and its known filters, and queues requests
 * through Obs.get() to make the scene current or preview, or to ask for its filters. The name is
 * the only thing checked before sending: an empty name means the scene is unknown, and a request
 * is logged as an error instead of being queued.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;

import java.util.ArrayList;

public class ObsScene {
    private String name = ""; //by default, no scene name (indicating there is no scene)
    private ArrayList<String> sources; //sources in the scene
    private ArrayList<ObsSourceFilter> filters = new ArrayList<ObsSourceFilter>();

    /**
     * Keeps the caller's list itself, so later changes to that list show up in this scene.
     */
    public ObsScene(String name, ArrayList<String> sources) {
        this.name = name;
        this.sources = sources;
    }

    public ObsScene() {
        sources = new ArrayList<String>();
    }

    /**
     * A scene made with the no-argument constructor stays invalid until setName gives it a
     * non-empty name.
     */
    public boolean isValid() {
        return !name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getSources() {
        return sources;
    }

    public void setSources(ArrayList<String> sources) {
        this.sources = sources;
    }

    /**
     * Only queues the request; nothing here waits for or checks the reply.
     */
    public void setActive() {
        if (this.isValid()) {
            //Create a request to set the active scene with the name as parameter
            ObsMessage msg = new ObsMessage("SetCurrentScene");
            msg.addData("scene-name", this.name);
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Failed to set current active scene. Scene is not known to Touch Portal. "
                    + "Maybe the scene is just new and you should restart Touch Portal to retrieve the latest changes. "
                    + "Maybe the scene has been renamed. (scene name: " + this.name + ")");
        }
    }

    public void setAsPreview() {
        if (this.isValid()) {
            //Create a request to set the preview scene with the name as parameter
            ObsMessage msg = new ObsMessage("SetPreviewScene");
            msg.addData("scene-name", this.name);
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Failed to set current scene to preview. Scene is not known to Touch Portal. "
                    + "Maybe the scene is just new and you should restart Touch Portal to retrieve the latest changes. "
                    + "Maybe the scene has been renamed. (scene name: " + this.name + ")");
        }
    }

    /**
     * Only queues the request; the result arrives later as a separate message.
     */
    public void requestFilters() {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("GetSourceFilters", 109);
            msg.addData("sourceName", this.name);
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
        }
    }

    /**
     * Matches names ignoring case. When none matches, it returns a new filter with an empty name
     * instead of null, so callers can use the result without a null check.
     */
    public ObsSourceFilter getFilterByName(String filterName) {
        for (ObsSourceFilter filter : filters) {
            if (filter.getName().equalsIgnoreCase(filterName)) {
                //Filter matches.
                return filter;
            }
        }

        //return a default filter
        return new ObsSourceFilter("", this.name);
    }

    /**
     * Adds only incoming filters for which the name lookup reports isValid() false. Known filters
     * are neither replaced nor removed.
     */
    public void updateFilters(ArrayList<ObsSourceFilter> filters) {
        for (ObsSourceFilter newFilter : filters) {
            ObsSourceFilter existingFilter = getFilterByName(newFilter.getName());

            if (!existingFilter.isValid()) {
                //New filter
                this.filters.add(newFilter);
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<ObsSourceFilter> getFilters() {
        return filters;
    }
}
