/*
 * Stores a scene name, a filter name and a target visibility, writes them to and reads them from
 * JSON, and when triggered looks up that scene and filter through Obs.get() and sets the filter's
 * visibility. The two layout builders each make a row of combo boxes whose handlers write the
 * user's picks back into these fields, and reloadFilters refills the filter box on the JavaFX
 * thread. Both builders reassign the shared combo-box fields, so the deferred handlers and
 * reloadFilters act on the boxes from the most recently built layout. doAction applies the stored
 * visibility, while the button-down and button-up pair shows the filter and then hides it.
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
import java.util.Objects;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Implementation of {@link BaseAction} that sets the visibility of an OBS filter.
 */
public class ObsSetSceneFilterVisibility extends BaseAction {

	private static final long	serialVersionUID	= 2984811012975434859L;

	/**
	 * Written under the literal "KEY_TYPE" key by toJson, so this string marks the action kind in
	 * saved JSON.
	 */
	public final static String	TYPE				= "OBS_SET_SCENE_FILTER_ACTION";
	private static final String	PRETTY_TYPE			= "OBS Turn Filter";
	/**
	 * Index passed to both the theme's primary and dark colour lookups, so the light and dark
	 * shades of this action come from the same theme slot.
	 */
	public static final int		THEME_COLOR_INDEX	= 9;

	private static final String	KEY_FILTER_VALUE		= "KEY_FILTER";
	/**
	 * Holds the scene name despite its name; doAction passes the stored value to getSceneByName.
	 */
	private static final String	KEY_SOURCE_VALUE		= "KEY_SOURCE_VALUE";
	private static final String	KEY_VISIBILITY_VALUE	= "KEY_VISIBILITY";

	/**
	 * Empty names and visible=true are the values kept when fromJsonString finds no matching keys.
	 */
	private String				filterName				= "";
	private String				sourceName				= "";
	private boolean				visibility				= true;

	// GUI
	private ArrayList<String>	obsFilters				= new ArrayList<String>();
	/**
	 * Assigned anew in each layout method; the handlers and runLater closures read the field, not
	 * a local, so they see whichever box was built last.
	 */
	private ComboBox<String>	obsSourcesComboBox;
	/**
	 * The instance created here is replaced in both layout methods, and a queued reloadFilters
	 * fills whatever box the field holds when the runnable runs.
	 */
	private ComboBox<String>	filterCombobox			= new ComboBox<String>();
	private ComboBox<String>	visibilityCombobox	= new ComboBox<String>();

	@Override
	public void cleanUp() {
		// nothing to do
	}

	@Override
	public void doAction() {
		// Looks up the scene by sourceName, then the filter by filterName, and applies the stored
		// visibility flag.
		Obs.get().getSceneByName(sourceName).getFilterByName(filterName).setVisible(visibility);
	}

	@Override
	public void doButtonDown() {
		// Hold behaviour ignores the visibility field: the filter is shown on press and hidden
		// again on release.
		Obs.get().getSceneByName(sourceName).getFilterByName(filterName).setVisible(true);
	}

	@Override
	public void doButtonUp() {
		Obs.get().getSceneByName(sourceName).getFilterByName(filterName).setVisible(false);
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_SOURCE_VALUE, sourceName);
		jsonObject.put(KEY_FILTER_VALUE, filterName);
		jsonObject.put(KEY_VISIBILITY_VALUE, visibility);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Every key is optional, and a missing key keeps the current field value, so partial JSON
		// overrides only the keys it contains.
		final JSONObject jsonObject = new JSONObject(jsonString);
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
		// For scene "Main", filter "Blur" and visibility true, this gives "[OBS Turn Filter]
		// Scene: Main - Filter: Blur to state: VISIBLE".
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getFilterName() {
		return this.filterName;
	}

	public String getSourceName() {
		return this.sourceName;
	}

	public boolean isVisibility() {
		return visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Maps the flag to VISIBLE or HIDDEN; unlike the combo box, these words are not
		// translated.
		final String isOn = visibility ? "VISIBLE" : "HIDDEN";
		return "Scene: " + this.sourceName + " - Filter: " + this.filterName + " to state: " + isOn;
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

	/**
	 * Visual representation as elements that the user can interact with. <br>
	 * In our case its a set of combo-boxes that let the user set what filter he wants to switch
	 * visibility on.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// color paints the label and container backgrounds, and colorSecond paints the combo boxes
		// and their list cells.
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		final HBox line = new HBox(0);

		// if prefix
		final Label ifPrefix = new Label(Messages.getString("ObsSetSceneFilterVisibility.prefix"));
		// Only the left corners are rounded, using the caller's override radii, so the row can
		// join a preceding element; the switch container later closes the row with rounded right
		// corners.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// source
		final StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

		obsSourcesComboBox = new ComboBox<String>();
		obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		// Cells are reused, so an empty cell must clear both its text and its style, or it would
		// keep a previous item's text and background.
		obsSourcesComboBox.setCellFactory(listView -> new ListCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Picking a different scene clears the filter name, so reloadFilters picks the new
				// scene's first filter instead of keeping one from the old scene. For example,
				// with scene A and filter Blur, picking B sets the filter name to "", the scene to
				// B, and the box value to B's first filter or the no-filters message.
				if (!Objects.equals(obsSourcesComboBox.getValue(), ObsSetSceneFilterVisibility.this.sourceName)) {
					ObsSetSceneFilterVisibility.this.filterName = "";
				}
				ObsSetSceneFilterVisibility.this.setSourceName(obsSourcesComboBox.getValue());
				reloadFilters();
				// Called after both fields are updated, so the check sees the new scene and
				// filter.
				reEvaluateErrorLabel(errorLabel);
			}
		});

		// Scenes are fetched later on the JavaFX thread; if none arrive and no scene is stored,
		// the box shows a not-connected message as its value instead of staying blank.
		Platform.runLater(new Runnable() {
			public void run() {
				obsSourcesComboBox.getItems().addAll(Obs.get().getScenesStrings());
				if (obsSourcesComboBox.getItems().size() < 1 && Tools.isNullOrEmpty(sourceName)) {
					obsSourcesComboBox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
				}
			}
		});

		// Runs before the deferred fill, so a stored scene name shows even before the item list is
		// loaded.
		obsSourcesComboBox.setValue(sourceName);

		sourceContainer.getChildren().add(obsSourcesComboBox);

		if (sourceName != null && !sourceName.isEmpty()) {
			// reloadFilters defers its work with runLater, so it runs after this method returns
			// and fills the filterCombobox assigned below, not the previous one.
			reloadFilters();
		}

		line.getChildren().add(sourceContainer);

		// filter prefix
		final Label filterPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.filter_prefix"));
		filterPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(filterPrefix);

		// filter combo-box
		final StackPane filterContainer = new StackPane();
		filterContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

		filterCombobox = new ComboBox<String>();
		filterCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		filterCombobox.setCellFactory(listView -> new ListCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		filterCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// A null value means nothing is selected, and in that case the stored filter name
				// is kept.
				if (filterCombobox.getValue() != null) {
					ObsSetSceneFilterVisibility.this.setFilterName(filterCombobox.getValue());
				}

				reEvaluateErrorLabel(errorLabel);
			}
		});
		filterCombobox.getItems().addAll(obsFilters);
		// Unconditional reload; it clears the items added above and refills them from the current
		// scene's filters.
		reloadFilters();

		filterContainer.getChildren().add(filterCombobox);

		line.getChildren().add(filterContainer);

		// switch combobox
		final StackPane switchContainer = new StackPane();
		switchContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		visibilityCombobox = new ComboBox<String>();
		visibilityCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		visibilityCombobox.setCellFactory(listView -> new ListCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		visibilityCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Only the exact string "On" counts as visible; "Off" or any other value stores
				// false.
				ObsSetSceneFilterVisibility.this.setVisibility(visibilityCombobox.getValue().equals("On"));
			}
		});
		// The value is set before the items are added; a ComboBox value need not be in its item
		// list, so the current state shows at once.
		visibilityCombobox.setValue(visibility ? "On" : "Off");
		visibilityCombobox.getItems().add("On");
		visibilityCombobox.getItems().add("Off");

		switchContainer.getChildren().add(visibilityCombobox);

		line.getChildren().add(switchContainer);

		// margin
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		// Every piece of the row gets the same top and bottom margins so they line up vertically.
		HBox.setMargin(filterPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(filterContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(switchContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public Pane getHoldLayout() {
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		final HBox line = new HBox(0);

		// if prefix
		final Label ifPrefix = new Label(Messages.getString("ObsSetSceneFilterVisibility.hold_prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 10;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// source
		final StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

		obsSourcesComboBox = new ComboBox<String>();
		obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		obsSourcesComboBox.setCellFactory(listView -> new ListCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (!Objects.equals(obsSourcesComboBox.getValue(), ObsSetSceneFilterVisibility.this.sourceName)) {
					ObsSetSceneFilterVisibility.this.filterName = "";
				}
				ObsSetSceneFilterVisibility.this.setSourceName(obsSourcesComboBox.getValue());
				reloadFilters();
				reEvaluateErrorLabel(errorLabel);
			}
		});

		Platform.runLater(new Runnable() {
			public void run() {
				// Only adds the scene names; an empty list leaves the box showing the stored
				// sourceName.
				obsSourcesComboBox.getItems().addAll(Obs.get().getScenesStrings());
			}
		});

		obsSourcesComboBox.setValue(sourceName);

		sourceContainer.getChildren().add(obsSourcesComboBox);

		if (sourceName != null && !sourceName.isEmpty()) {
			reloadFilters();
		}

		line.getChildren().add(sourceContainer);

		// filter prefix
		final Label filterPrefix = new Label(Messages.getString("ObsSetSourceFilterVisibility.filter_prefix"));
		filterPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(filterPrefix);

		// filter combo-box
		final StackPane filterContainer = new StackPane();
		filterContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		filterCombobox = new ComboBox<String>();
		filterCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		filterCombobox.setCellFactory(listView -> new ListCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		filterCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if (filterCombobox.getValue() != null) {
					ObsSetSceneFilterVisibility.this.setFilterName(filterCombobox.getValue());
				}

				reEvaluateErrorLabel(errorLabel);
			}
		});
		filterCombobox.getItems().addAll(obsFilters);
		// Reloads unconditionally; the filter list comes from the scene selected when the deferred
		// runnable runs.
		reloadFilters();

		filterContainer.getChildren().add(filterCombobox);

		line.getChildren().add(filterContainer);

		return line;
	}

	/**
	 * Runs later on the JavaFX thread and reads sourceName and filterName at that moment, not when
	 * it was scheduled. It clears the items, then picks a value: the stored filter name if there
	 * is one, else the no-filters message for a scene without filters, else the first filter's
	 * name. For example, with an empty filterName and filters [Blur, Sharpen], the value becomes
	 * Blur and the items become Blur and Sharpen.
	 */
	private void reloadFilters() {
		Platform.runLater(new Runnable() {
			public void run() {
				filterCombobox.getItems().clear();
				final ArrayList<ObsSourceFilter> filters = Obs.get().getSceneByName(sourceName).getFilters();

				if (!Tools.isNullOrEmpty(filterName)) {
					// A stored name is shown even if the current scene has no filter by that name.
					filterCombobox.setValue(filterName);
				} else if (filters.size() < 1 && Tools.isNullOrEmpty(filterName)) {
					filterCombobox.setValue(Messages.getString("Obs.scene_has_no_filters"));
				} else if (filters.size() > 0 && Tools.isNullOrEmpty(filterName)) {
					filterCombobox.setValue(filters.get(0).getName());
				}

				// Items are added after the value is chosen, in the order getFilters returns them.
				if (filters.size() > 0) {
					for (ObsSourceFilter filter : filters) {
						filterCombobox.getItems().add(filter.getName());
					}
				}
			}
		});
	}
}
