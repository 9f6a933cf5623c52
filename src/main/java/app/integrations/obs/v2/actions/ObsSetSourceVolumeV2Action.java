/*
 * Sets the volume of one OBS source as a percentage. The source name and a volume number are kept
 * in the action's data map under two short keys. A single press sets the stored number as an
 * absolute volume clamped to 0–100. Holding the button adds the number as a signed step every 50
 * ms until release, and a connector passes its incoming value straight through. The action row and
 * the hold row both edit the same volume key, so it holds an absolute level in one mode and a step
 * in the other.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSource;
import app.utils.Tools;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ObsSetSourceVolumeV2Action extends BaseAction {

  /**
   * Joined with the source name to form the connector id. Example: source "Mic" gives
   * "obs_source_volume_Mic".
   */
  public static final String PREFIX_CONNECTOR = "obs_source_volume_";

  private static final long serialVersionUID = 1499492212372233450L;

  public static final String TYPE = "OBS_SET_SOURCE_VOLUME_V2_ACTION";

  // CAPABILITY : this action can be used inside all these
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(2);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
    IS_ALLOWED_IN.add(6);
  }

  /**
   * These keys name the entries written by addData and read back through getData.
   */
  private static final String KEY_VOLUME = "kV";
  private static final String KEY_SOURCE = "kS";

  /**
   * Atomic so that a release on another thread clears the flag and the loop in doButtonDown sees
   * the change.
   */
  private AtomicBoolean isPressing = new AtomicBoolean(false);

  public ObsSetSourceVolumeV2Action() {
    super();
    setInfo("kActionType", TYPE);
    setInfo("kName", "OBS Set Source Volume");
    setInfo("kMN", Messages.getString("Action.obs_set_source_volume")); //$NON-NLS-1$
    setInfo("kCI", 6);
    setInfo("kColorIndex", 9);
    setInfo("kIsEvent", false);
    setInfo("kIsEdit", false);
    setInfo("kIsOnHoldReady", true);
    setInfo("kISC", true);

    // Defaults are no source and -10. As a single press, -10 clamps to 0, and as a hold it lowers
    // the volume by 10 per step.
    addData(KEY_SOURCE, "");
    addData(KEY_VOLUME, -10);
  }

  @Override
  public void doAction() {

    String source = (String) getData(KEY_SOURCE);
    int volume = (Integer) getData(KEY_VOLUME);

    ObsSource s = Obs.get().getSourceByName(source);
    // Example: a stored -10 becomes min(100, -10) = -10 and then max(0, -10) = 0. A stored 150
    // becomes 100.
    s.setVolumeWithPercentage(Math.max(0, Math.min(100, volume)));

  }

  @Override
  public void processConnectorValue(int value) {

    String source = (String) getData(KEY_SOURCE);

    ObsSource s = Obs.get().getSourceByName(source);
    // The incoming value is passed on without the clamping that doAction applies.
    s.setVolumeWithPercentage(value);
  };

  @Override
  public String getConnectorId() {
    String source = (String) getData(KEY_SOURCE);
    return PREFIX_CONNECTOR + source;
  }

  @Override
  public void doButtonUp() {
    // The flag is cleared first so the loop in doButtonDown stops on its next check.
    isPressing.set(false);
    super.doButtonUp();
  }

  @Override
  public void doButtonDown() {
    String source = (String) getData(KEY_SOURCE);
    int delta = (Integer) getData(KEY_VOLUME);

    isPressing.set(true);

    // keep changing the volume until the button is released
    while (isPressing.get()) {
      ObsSource s = Obs.get().getSourceByName(source);
      s.incVolumeWithPercentage(delta);
      Tools.sleep(50L);
    }

    // Reached only after release, so the base handling runs once the loop has ended.
    super.doButtonDown();
  }

  @Override
  public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
      int overrideRadiusLeftBottom) {

    InlineActionContainer container = new InlineActionContainer(this);
    container.addLabel(1, Messages.getString("OBSActions.label_set_volume_of_source"), true);

    // The current selection is the source looked up by the saved name. A null choice is ignored
    // and the saved name is kept.
    container.addList(2, ObsSource.class,
        Obs.get().getSourceByName((String) getData(KEY_SOURCE)), Obs.get().getSources(),
        newValue -> {
          if (newValue != null) {
            updateData(KEY_SOURCE, ((ObsSource) newValue).getName());
          }
        });

    container.addLabel(2, Messages.getString("OBSActions.set_volume"), true);
    // In this row the volume is an absolute level from 0 to 100 in steps of 1.
    container.addIntegerPicker(2, (Integer) getData(KEY_VOLUME), 0, 100, 1,
        newValue -> updateData(KEY_VOLUME, ((Integer) newValue).intValue()));
    container.addLabel(3, "%", true);

    return container;

  }

  @Override
  public Pane getConnectorLayout() {
    InlineActionContainer container = new InlineActionContainer(this);
    container.addLabel(1, Messages.getString("OBSActions.label_control_volume_of_source"),
        true);

    // Only the source is chosen here. The level comes from the connector through
    // processConnectorValue.
    container.addList(3, ObsSource.class,
        Obs.get().getSourceByName((String) getData(KEY_SOURCE)), Obs.get().getSources(),
        newValue -> {
          if (newValue != null) {
            updateData(KEY_SOURCE, ((ObsSource) newValue).getName());
          }
        });

    return container;
  }

  @Override
  public Pane getHoldLayout() {
    InlineActionContainer container = new InlineActionContainer(this);
    container.addLabel(1, Messages.getString("OBSActions.label_set_volume_of_source"), true);

    container.addList(2, ObsSource.class,
        Obs.get().getSourceByName((String) getData(KEY_SOURCE)), Obs.get().getSources(),
        newValue -> {
          if (newValue != null) {
            updateData(KEY_SOURCE, ((ObsSource) newValue).getName());
          }
        });

    container.addLabel(2,
        Messages.getString("TouchObjectFrame.MenuItem_obs_increase_volume"), true);

    // In this row the same key holds a signed step from -20 to 20 per 50 ms tick.
    container.addIntegerPicker(2, (Integer) getData(KEY_VOLUME), -20, 20, 1,
        newValue -> updateData(KEY_VOLUME, ((Integer) newValue).intValue()));

    container.addLabel(3, "%", true);

    return container;

  }

}
