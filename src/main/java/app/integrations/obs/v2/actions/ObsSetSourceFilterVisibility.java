/*
 * Shows or hides one filter on one OBS source, identified by the stored source and filter names.
 * Those names and the target visibility are saved as JSON and restored from it, and the editing
 * rows change them through combo boxes. A single press applies the stored visibility. Holding the
 * button shows the filter while it is down and hides it on release. Choosing a source triggers
 * reloadFilters, which refills the filter box on the FX thread. That box is held in a field shared
 * by both row builders and reloadFilters.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSourceFilter;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSetSourceFilterVisibility extends BaseAction {
  
  private static final long serialVersionUID = 2134824012975434859L;
  /**
   * Written under "KEY_TYPE" by toJson so the saved record can be matched back to this action
   * type.
   */
  public static final String TYPE = "OBS_SET_SOURCE_FILTER_ACTION";
  /**
   * Shown in brackets at the front of toDetailedString.
   */
  private static final String PRETTY_TYPE = "OBS Turn Filter";
  /**
   * The same index selects both the primary and the dark color from the current theme.
   */
  public static final int THEME_COLOR_INDEX = 9;

  /**
   * The stored key strings differ from the constant names. Changing a value leaves older saved
   * JSON without that key, and fromJsonString then keeps the field's default.
   */
  private static final String KEY_FILTER_VALUE = "KEY_FILTER";
  private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";
  private static final String KEY_VISIBILITY_VALUE = "KEY_VISIBILITY";

  /**
   * Defaults are empty names and visible. They stay in place when a JSON key is absent.
   */
  private String filterName = "";
  private String sourceName = "";
  private boolean visibility = true;

  /**
   * Rebuilt by each row builder. The handlers and the queued fill task read this field, so they
   * act on the most recently built box.
   */
  private ComboBox<String> obsSourcesComboBox;
  /**
   * Created at declaration so reloadFilters has a box to fill even before any row is built. Each
   * row builder replaces it.
   */
  private ComboBox<String> filterCombobox = new ComboBox<String>();
  private ComboBox<String> visibilityCombobox = new ComboBox<String>();

  @Override
  public void cleanUp() {
  }

  @Override
  public void doAction() {
    // Source and filter are looked up by name on every call, so the lookup uses OBS's current
    // lists rather than a cached object.
    Obs.get().getSourceByName(sourceName).getFilterByName(filterName).setVisible(visibility);
  }

  @Override
  public void doButtonDown() {
    // When held, the filter is visible while the button is down, whatever the stored visibility
    // is.
    Obs.get().getSourceByName(sourceName).getFilterByName(filterName).setVisible(true);
  }

  @Override
  public void doButtonUp() {
    // On release the filter is hidden, pairing with doButtonDown.
    Obs.get().getSourceByName(sourceName).getFilterByName(filterName).setVisible(false);
  }

  @Override
  public String toJsonString() {
    return toJson().toString();
  }

  @Override
  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    // Four keys are written, and visibility is stored as a JSON boolean.
    jsonObject.put("KEY_TYPE", TYPE);
    jsonObject.put(KEY_SOURCE_VALUE, this.sourceName);
    jsonObject.put(KEY_FILTER_VALUE, this.filterName);
    jsonObject.put(KEY_VISIBILITY_VALUE, this.visibility);

    return jsonObject;
  }

  @Override
  public void fromJsonString(String jsonString) {
    JSONObject jsonObject = new JSONObject(jsonString);

    // Each key is optional. A missing key leaves the current value, so partial records load with
    // the defaults.
    if (jsonObject.has(KEY_FILTER_VALUE)) {
      this.filterName = jsonObject.getString(KEY_FILTER_VALUE);
    }
    if (jsonObject.has(KEY_SOURCE_VALUE)) {
      this.sourceName = jsonObject.getString(KEY_SOURCE_VALUE);
    }
    if (jsonObject.has(KEY_VISIBILITY_VALUE)) {
      this.visibility = jsonObject.getBoolean(KEY_VISIBILITY_VALUE);
    }
  }

  @Override
  public String toDetailedString() {
    StringBuilder sb = new StringBuilder();
    // Example: "[OBS Turn Filter] Source: Cam - Filter: Blur to state: VISIBLE".
    sb.append("[").append(getTypeString()).append("] ").append(getUserDataString());
    return sb.toString();
  }

  /**
   * @param filterName the filterName to set
   */
  public void setFilterName(String filterName) {
    this.filterName = filterName;
  }

  /**
   * @param sourceName the sourceName to set
   */
  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  /**
   * @return the filterName
   */
  public String getFilterName() {
    return filterName;
  }

  /**
   * @return the sourceName
   */
  public String getSourceName() {
    return sourceName;
  }

  /**
   * @return the visibility
   */
  public boolean isVisibility() {
    return visibility;
  }

  /**
   * @param visibility the visibility to set
   */
  public void setVisibility(boolean visibility) {
    this.visibility = visibility;
  }

  @Override
  public String getTypeString() {
    return PRETTY_TYPE;
  }

  @Override
  public String getUserDataString() {
    // Only the visibility flag is translated into words; the names are inserted as stored.
    String isOn = visibility ? "VISIBLE" : "HIDDEN";
    StringBuilder sb = new StringBuilder();
    sb.append("Source: ").append(sourceName).append(" - ").append("Filter: ").append(filterName)
        .append(" to state: ").append(isOn);
    return sb.toString();
  }

  @Override
  public Color getColorPrimary() {
    return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
  }

  @Override
  public Color getColorPrimaryDark() {
    return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
      int overrideRadiusLeftBottom) {

    // Converted to hex strings because the colors are embedded in inline CSS below.
    String color = ColorUtil.getHexStringFromColor(getColorPrimary());
    String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

    // root container with horizontal layout
    HBox line = new HBox(0);

    // PREFIX CONTAINER
    Label ifPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.prefix")); //$NON-NLS-1$
    // Only the left corners are rounded, using the override radii passed in, so the row's left
    // edge can match its surroundings. The right corners stay square to join the next part.
    ifPrefix.setStyle(
        "-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
            + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
    line.getChildren().add(ifPrefix);

    // SELECT OF SOURCE
    StackPane sourceContainer = new StackPane();
    sourceContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
        + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

    // SELECT LIST
    obsSourcesComboBox = new ComboBox<String>();
    obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
        + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
    // Cells are reused as the list scrolls. Empty cells therefore clear both text and style so
    // they do not keep a previous item's look.
    obsSourcesComboBox.setCellFactory(p -> new ListCell<String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty); // required
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          String listCellStyle = "-fx-background-color: " + colorSecond + ";";
          setStyle(listCellStyle);
        }
      }
    });

    obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // A different source clears filterName. reloadFilters then picks the new source's first
        // filter or shows the no-filters hint instead of keeping a name that may not exist there.
        if (sourceName == null || !sourceName.equals(obsSourcesComboBox.getValue())) {
          filterName = ""; // reset filter since the list scource might have changed and we can't be sure
                           // that the filter is on the selected source
        }
        // The name is stored before reloadFilters is queued, because the queued task reads
        // sourceName when it runs.
        setSourceName(obsSourcesComboBox.getValue());
        reloadFilters();
        // The inherited errorLabel is re-checked after every source change.
        reEvaluateErrorLabel(errorLabel);
      }
    });

    // fill the source list on the FX thread
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        // The source names are fetched only when this task runs on the FX thread, after the row
        // has been built.
        obsSourcesComboBox.getItems().addAll(Obs.get().getSourcesStrings());
        // The not-connected message is shown only when OBS returned no sources and no name was
        // saved. A saved name keeps showing even while disconnected.
        if (obsSourcesComboBox.getItems().size() < 1 && Tools.isNullOrEmpty(sourceName)) {
          obsSourcesComboBox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
        }
      }
    });
    // Set before the queued fill adds items. ComboBox accepts a value that is not in its items, so
    // the saved name appears right away.
    obsSourcesComboBox.setValue(sourceName);

    // add combo box
    sourceContainer.getChildren().add(obsSourcesComboBox);

    // simply reload filters to lazy load all values
    if (sourceName != null && !sourceName.isEmpty()) {
      // The queued task reads filterCombobox when it runs, which is after the new box below has
      // been assigned. Together with the unconditional call further down, it fills that new box.
      // Each run clears the list first, so running twice still leaves one copy of each name.
      reloadFilters();
    }

    // add sub-container to root
    line.getChildren().add(sourceContainer);

    // FILTER CONTAINER
    Label filterPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.filter_prefix")); //$NON-NLS-1$
    // Square corners on every side because this label sits in the middle of the row.
    filterPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;"
        + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
    line.getChildren().add(filterPrefix);
    StackPane filterContainer = new StackPane();
    filterContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
        + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

    // SELECT LIST
    filterCombobox = new ComboBox<String>();
    filterCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
        + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
    filterCombobox.setCellFactory(p -> new ListCell<String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty); // required
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          String listCellStyle = "-fx-background-color: " + colorSecond + ";";
          setStyle(listCellStyle);
        }
      }
    });

    filterCombobox.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // A null value is ignored so clearing the box does not wipe the stored filter name.
        if (filterCombobox.getValue() != null) {
          setFilterName(filterCombobox.getValue());
        }
        reEvaluateErrorLabel(errorLabel);
      }
    });

    reloadFilters();

    // add combo box
    filterContainer.getChildren().add(filterCombobox);

    // add sub-container to root
    line.getChildren().add(filterContainer);

    // SWITCH CONTAINER
    StackPane switchContainer = new StackPane();
    // Only the right corners are rounded because this part closes the row.
    switchContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
        + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

    // SELECT LIST
    visibilityCombobox = new ComboBox<String>();
    visibilityCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
        + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
    visibilityCombobox.setCellFactory(p -> new ListCell<String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty); // required
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          String listCellStyle = "-fx-background-color: " + colorSecond + ";";
          setStyle(listCellStyle);
        }
      }
    });

    visibilityCombobox.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // Any value other than "On" stores false.
        setVisibility(visibilityCombobox.getValue().equals("On"));
      }
    });
    // The value is set before the two items exist, which ComboBox allows. The handler above only
    // fires on later changes.
    visibilityCombobox.setValue(visibility ? "On" : "Off");
    visibilityCombobox.getItems().add("On");
    visibilityCombobox.getItems().add("Off");
    switchContainer.getChildren().add(visibilityCombobox);

    // finally add to root node
    line.getChildren().add(switchContainer);

    // set margins
    HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
    HBox.setMargin(filterPrefix, new Insets(topMargin, 0, bottomMargin, 0));
    HBox.setMargin(filterContainer, new Insets(topMargin, 0, bottomMargin, 0));
    HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
    HBox.setMargin(switchContainer, new Insets(topMargin, 0, bottomMargin, 0));

    return line;
  }

  @Override
  public Pane getHoldLayout() {
    // Builds the same source and filter pickers as the action row but has no visibility picker,
    // because holding always shows and releasing always hides. The left corners use a fixed radius
    // of 10.
    String color = ColorUtil.getHexStringFromColor(getColorPrimary());
    String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

    // root container with horizontal layout
    HBox line = new HBox(0);

    // PREFIX CONTAINER
    Label ifPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.hold_prefix")); //$NON-NLS-1$
    ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 10;"
        + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
    line.getChildren().add(ifPrefix);

    // SELECT OF SOURCE
    StackPane sourceContainer = new StackPane();
    sourceContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
        + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

    // SELECT LIST
    obsSourcesComboBox = new ComboBox<String>();
    obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
        + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
    obsSourcesComboBox.setCellFactory(p -> new ListCell<String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty); // required
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          String listCellStyle = "-fx-background-color: " + colorSecond + ";";
          setStyle(listCellStyle);
        }
      }
    });

    obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        if (sourceName == null || !sourceName.equals(obsSourcesComboBox.getValue())) {
          filterName = ""; // reset filter since the list scource might have changed and we can't be sure
                           // that the filter is on the selected source
        }
        setSourceName(obsSourcesComboBox.getValue());
        reloadFilters();
        reEvaluateErrorLabel(errorLabel);
      }
    });

    // fill the source list on the FX thread
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        // Unlike the action row, no not-connected hint is set when the list comes back empty.
        obsSourcesComboBox.getItems().addAll(Obs.get().getSourcesStrings());
      }
    });
    obsSourcesComboBox.setValue(sourceName);

    // add combo box
    sourceContainer.getChildren().add(obsSourcesComboBox);

    // simply reload filters to lazy load all values
    if (sourceName != null && !sourceName.isEmpty()) {
      reloadFilters();
    }

    // add sub-container to root
    line.getChildren().add(sourceContainer);

    // FILTER CONTAINER
    Label filterPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.filter_prefix")); //$NON-NLS-1$
    filterPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;"
        + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
    line.getChildren().add(filterPrefix);
    StackPane filterContainer = new StackPane();
    // The filter part ends this row, so its right corners are rounded.
    filterContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;"
        + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

    // SELECT LIST
    filterCombobox = new ComboBox<String>();
    filterCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
        + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
    filterCombobox.setCellFactory(p -> new ListCell<String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty); // required
        if (empty || item == null) {
          setText(null);
          setStyle(null);
        } else {
          setText(item);
          String listCellStyle = "-fx-background-color: " + colorSecond + ";";
          setStyle(listCellStyle);
        }
      }
    });

    filterCombobox.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        if (filterCombobox.getValue() != null) {
          setFilterName(filterCombobox.getValue());
        }
        reEvaluateErrorLabel(errorLabel);
      }
    });

    reloadFilters();

    // add combo box
    filterContainer.getChildren().add(filterCombobox);

    // add sub-container to root
    line.getChildren().add(filterContainer);

    return line;
  }

  // =========================================================================
  // PRIVATE
  // =========================================================================

  private void reloadFilters() {
    // Runs on the FX thread because it changes combo box items. sourceName and filterName are read
    // when the task runs, not when it is queued.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        // Cleared first so that repeated reloads never duplicate entries.
        filterCombobox.getItems().clear();
        ArrayList<ObsSourceFilter> filters = Obs.get().getSourceByName(sourceName).getFilters();

        // keep a chosen filter; otherwise show a hint or fall back to the first available one
        if (!Tools.isNullOrEmpty(filterName)) {
          // A saved name is kept as the value even if the current list does not contain it.
          filterCombobox.setValue(filterName);
        } else if (filters.size() < 1 && Tools.isNullOrEmpty(filterName)) {
          // Example: with an empty filterName, zero filters shows the hint. With filters named
          // "Blur", "Crop" and "Mask", "Blur" is selected.
          filterCombobox.setValue(Messages.getString("Obs.source_has_no_filters")); //$NON-NLS-1$
        } else if (filters.size() > 0 && Tools.isNullOrEmpty(filterName)) {
          filterCombobox.setValue(filters.get(0).getName());
        }

        if (filters.size() > 0) {
          for (ObsSourceFilter filter : filters) {
            // Names are added in the order getFilters returns them, after the value has been
            // chosen.
            filterCombobox.getItems().add(filter.getName());
          }
        }
      }
    });
  }
}
