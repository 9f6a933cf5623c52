/*
 * Represents one named filter on a named source and sends enable or disable requests for it,
 * keeping a cached visibility that only updateVisibile changes.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;

public class ObsSourceFilter {

  private String name = "";
  private String sourceName = "";
  private boolean isVisible = true;

  public ObsSourceFilter(String name, String sourceName) {
    this.name = name;
    this.sourceName = sourceName;
  }

  @Override
  public String toString() {
    return this.name;
  }

  public boolean isValid() {
    return !this.name.isEmpty();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Sends the inverse of the cached state without changing the cache, so two toggles before
   * updateVisibile runs send the same value.
   */
  public void toggleVisibility() {
    this.setVisible(!this.isVisible);
  }

  /**
   * An empty name, as in the placeholder from ObsSource.getFilterByName, logs an error instead of
   * sending.
   */
  public void setVisible(boolean isVisible) {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("SetSourceFilterVisibility");
      msg.addData("sourceName", this.sourceName);
      msg.addData("filterName", this.name);
      msg.addData("filterEnabled", isVisible);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "This is an unknown filter in Touch Portal. Please try again, if this persists, restart Touch Portal. (Filter name: "
                  + this.name
                  + ") (Source name: "
                  + this.sourceName
                  + ")");
    }
  }

  public void updateVisibile(boolean isVisible) {
    this.isVisible = isVisible;
  }
}
