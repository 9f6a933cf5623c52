/*
 * Represents one OBS source by name and turns user actions into queued ObsMessage requests for
 * volume, mute, visibility, filters and media playback. Each request is sent only when the name is
 * non-empty, and is otherwise logged as an error. Volume is cached in decibels and mapped to and
 * from a percentage scale by linear interpolation over Obs.PERCENTAGE_TO_DB_CHART, where each
 * chart entry spans 12.5 percent. Incoming updates set that cache and publish it as a percentage
 * connector state keyed by the source name, and incVolumeWithPercentage builds on the cache.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.utils.Tools;

import java.util.ArrayList;

public class ObsSource {

  private String name = "";
  private String type = "";
  private String typeId = "";
  /**
   * Last known volume in decibels, changed only by updateVolumeWithDbValue and
   * updateVolumeWithFactorValue, never by the methods that send requests.
   */
  private double volume = 0.0;
  private boolean isMuted = false;
  private ArrayList<ObsSourceFilter> filters = new ArrayList<>();

  public ObsSource(String name) {
    this.name = name;
    this.type = "placeholder";
    this.typeId = "";
  }

  public ObsSource(String name, String type, String typeId) {
    this.name = name;
    this.type = type;
    this.typeId = typeId;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * A source with an empty name counts as unknown, and every request method checks this before
   * queuing; a null name would make isEmpty throw.
   */
  private boolean isValid() {
    return !this.name.isEmpty();
  }

  public void setVolumeWithPercentage(double percentage) {
    if (this.isValid()) {
      // The percentage is not clamped here, so it must already lie in the range percentageToDb
      // accepts.
      double volume = this.percentageToDb(percentage);

      ObsMessage msg = new ObsMessage("SetVolume");
      msg.addData("source", this.name);
      msg.addData("volume", volume);
      msg.addData("useDecibel", true);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Failed to set volume of source. Source is not known to Touch Portal");
    }
  }

  public void setVolumeWithDb(double volume) {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("SetVolume");
      msg.addData("source", this.name);
      msg.addData("volume", volume);
      msg.addData("useDecibel", true);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Failed to set volume of source. Source is not known to Touch Portal");
    }
  }

  public String getName() {
    return this.name;
  }

  public void requestAudioState() {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("GetVolume", 1020);
      msg.addData("source", this.name);
      msg.addData("useDecibel", true);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Failed to set volume of source. Source is not known to Touch Portal");
    }
  }

  public void updateVolumeWithDbValue(double vol) {
    this.volume = vol;
    // The connector id embeds the source name, so each source gets its own state, and the value is
    // published as a percentage rather than in dB.
    StateAwarenessManager.getInstance()
        .setConnectorState(this.getConnectorId(), this.dbToPercentage(volume), true);
  }

  public void updateVolumeWithFactorValue(double factor) {
    double ref = 1.0;
    // Converts an amplitude factor to decibels against a reference of 1.0: factor 1.0 gives 0 dB,
    // 0.5 gives about -6.02 dB, and 0 gives negative infinity.
    double volumeInDb = 20.0 * Math.log10(factor / ref);
    this.volume = volumeInDb;
    StateAwarenessManager.getInstance()
        .setConnectorState(this.getConnectorId(), this.dbToPercentage(volume), true);
  }

  public String getConnectorId() {
    return "obs_source_volume_" + this.name;
  }

  public void updateMuted(boolean isMuted) {
    this.isMuted = isMuted;
  }

  public void incVolumeWithPercentage(double increment) {
    if (this.isValid()) {

      // Starts from the cached volume, so several increments made before the next update call all
      // build on the same old level.
      double percentage = this.dbToPercentage(volume);
      // Clamps to 0 through (chart length - 1) * 12.5, the top of the scale, so percentageToDb
      // stays inside the chart; a negative increment lowers the volume.
      percentage =
          Math.max(
              0.0,
              Math.min(
                  percentage + increment, (Obs.PERCENTAGE_TO_DB_CHART.length - 1) * 12.5));
      double newDb = this.percentageToDb(percentage);

      ObsMessage msg = new ObsMessage("SetVolume");
      msg.addData("source", this.name);
      msg.addData("volume", newDb);
      msg.addData("useDecibel", true);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Failed to set volume of source. Source is not known to Touch Portal");
    }
  }

  public double dbToPercentage(double db) {

    // Stays 0 when db is not above the first entry; the interpolation then yields a negative
    // percentage, which the final Math.max turns into 0.
    int startindex = 0;

    // last chart entry (before the final one) that lies below the given dB value
    for (int i = 0; i < Obs.PERCENTAGE_TO_DB_CHART.length - 1; i++) {
      if (Obs.PERCENTAGE_TO_DB_CHART[i] < db) {
        startindex = i;
      } else {
        break;
      }
    }

    double start = Obs.PERCENTAGE_TO_DB_CHART[startindex];
    double end = Obs.PERCENTAGE_TO_DB_CHART[startindex + 1];

    // delta is the fraction of the way from start to end: if db lies a quarter of the way from
    // chart[2] to chart[3], delta is 0.25 and the result is 2 * 12.5 + 0.25 * 12.5 = 28.125.
    double diff = start - end;
    double diffDb = start - db;
    double delta = diffDb / diff;

    double percentage = (startindex * 12.5) + delta * (12.5);
    return Math.max(0.0, percentage);
  }

  /**
   * Each chart entry covers 12.5 percent and the remainder interpolates toward the next entry: for
   * 30 percent, index is 2, left is 5 and progress is 0.4, giving a value 40% of the way from
   * chart[2] to chart[3].
   */
  public double percentageToDb(double percentage) {

    double dB = 0.0;
    // A negative percentage, or one above (chart length - 1) * 12.5, gives an index outside the
    // chart and the array read throws.
    int index = (int) Math.floor(percentage / 12.5);
    double left = percentage % 12.5;
    double base = Obs.PERCENTAGE_TO_DB_CHART[index];

    // The top of the scale always maps to 0 dB, whatever the last chart entry holds.
    if (index == Obs.PERCENTAGE_TO_DB_CHART.length - 1) {
      dB = 0;
    } else {
      double end = Obs.PERCENTAGE_TO_DB_CHART[index + 1];
      double diff = base - end;
      double virtualProgress = left / 12.5;
      dB = base - (diff * virtualProgress);
    }

    return dB;
  }

  public void requestFilters() {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("GetSourceFilters", 108);
      msg.addData("sourceName", this.name);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not retrieve filters for this source. The source is empty.");
    }
  }

  /**
   * Matches case-insensitively and returns the first hit; with no match it returns a new filter
   * with an empty name, never null, which callers detect through isValid.
   */
  public ObsSourceFilter getFilterByName(String filterName) {
    for (ObsSourceFilter filter : this.filters) {
      if (filter.getName().equalsIgnoreCase(filterName)) {
        return filter;
      }
    }

    return new ObsSourceFilter("", this.name);
  }

  /**
   * Merges by name ignoring case: incoming filters already present are skipped, a later duplicate
   * in the same list is skipped too, and filters no longer reported are kept.
   */
  public void updateFilters(ArrayList<ObsSourceFilter> filters) {

    for (ObsSourceFilter newFilter : filters) {

      ObsSourceFilter existingFilter = this.getFilterByName(newFilter.getName());

      if (!existingFilter.isValid()) {
        this.filters.add(newFilter);
      }
    }
  }

  public ArrayList<ObsSourceFilter> getFilters() {
    return this.filters;
  }

  public void hide(String sceneName) {
    setVisible(sceneName, false);
  }

  public void show(String sceneName) {
    setVisible(sceneName, true);
  }

  /**
   * Needs both a non-empty source name and a non-empty scene name; otherwise the log records the
   * scene, the source and the requested state.
   */
  private void setVisible(String sceneName, boolean isVisible) {
    if (this.isValid() && !Tools.isNullOrEmpty(sceneName)) {
      ObsMessage msg = new ObsMessage("SetSceneItemProperties");
      msg.addData("scene-name", sceneName);
      msg.addData("item", this.name);
      msg.addData("visible", isVisible);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not set visibility of this source. (Scene name: "
                  + sceneName
                  + ") (Source name: "
                  + this.name
                  + ") (State: "
                  + isVisible
                  + ")");
    }
  }

  /**
   * Only queries the scene item's properties; no visibility change is sent from here.
   */
  public void toggleVisibility(String sceneName) {

    if (this.isValid() && !Tools.isNullOrEmpty(sceneName)) {
      ObsMessage msg = new ObsMessage("GetSceneItemProperties", 110);
      msg.addData("scene-name", sceneName);
      msg.addData("item", this.name);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not toggle visibility of this source. (Scene name: "
                  + sceneName
                  + ") (Source name: "
                  + this.name
                  + ")");
    }
  }

  private void setMuteVolume(boolean isMute) {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("SetMute");
      msg.addData("source", this.name);
      msg.addData("mute", isMute);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not set mute state of this source. (Mute State: "
                  + isMute
                  + ") (Source name: "
                  + this.name
                  + ")");
    }
  }

  public void muteVolume() {
    setMuteVolume(true);
  }

  public void unmuteVolume() {
    setMuteVolume(false);
  }

  public void toggleVolume() {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("ToggleMute");
      msg.addData("source", this.name);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not toggle mute of this source. (Source name: " + this.name + ")");
    }
  }

  public void doMediaStop() {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("StopMedia");
      msg.addData("sourceName", this.name);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not stop media for this source. (Source name: " + this.name + ")");
    }
  }

  public void doMediaPlayPause(int playOption) {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("PlayPauseMedia");
      msg.addData("sourceName", this.name);
      // Any non-zero playOption sends true; only 0 sends false.
      msg.addData("playPause", playOption != 0);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not play/pause media for this source. (Source name: "
                  + this.name
                  + ")");
    }
  }

  public void doMediaNext() {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("NextMedia");
      msg.addData("sourceName", this.name);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not next media for this source. (Source name: " + this.name + ")");
    }
  }

  public void doMediaPrevious() {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("PreviousMedia");
      msg.addData("sourceName", this.name);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not previous media for this source. (Source name: "
                  + this.name
                  + ")");
    }
  }

  public void doMediaRestart() {
    if (this.isValid()) {
      ObsMessage msg = new ObsMessage("RestartMedia");
      msg.addData("sourceName", this.name);
      Obs.get().addMessageToQueue(msg);
    } else {
      Logger.get()
          .logError(
              "OBS",
              "Could not restart media for this source. (Source name: "
                  + this.name
                  + ")");
    }
  }
}
