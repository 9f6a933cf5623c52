/*
 * An event condition made of a scene name, a filter name on that scene and a wanted visibility. It
 * is saved to JSON and read back, and isSameAsState matches it against a state id and value.
 * getActionLayout builds one editable row of three combo boxes whose handlers write straight into
 * these fields. Picking a scene clears the filter and calls reloadFilters, which refills the
 * filter choices for the new scene through Platform.runLater. Filter and scene lookups go through
 * Obs.get() and use whatever sourceName holds when the queued task runs.
 */
package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.states.States;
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
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

public class OnObsSceneFilterVisibilityEvent extends BaseAction {
	
	private static final long serialVersionUID = 2134792867975432919L;
	
	public static final String TYPE  = "OBS_SCENE_FILTER_EVENT";
	private static final String PRETTY_TYPE = "When OBS Scene Filter";
	public static final int THEME_COLOR_INDEX = 0;

	private static final String KEY_FILTER_VALUE = "KEY_FILTER";
	private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";
	private static final String KEY_VISIBILITY_VALUE = "KEY_VISIBILITY";
	
	private String filterName = "";
	private String sourceName = "";
	private boolean visibility = true;
	
	private ArrayList<String> obsSources = new ArrayList<String>();
	private ArrayList<String> obsFilters = new ArrayList<String>();
	
	private ComboBox<String> obsSourcesComboBox;
	/**
	 * This field is replaced by a new box in each getActionLayout call. The scene handler and
	 * reloadFilters act on whatever instance the field holds when they run.
	 */
	private ComboBox<String> filterCombobox = new ComboBox<String>();
	private ComboBox<String> visibilityCombobox = new ComboBox<String>();
	
	@Override
	public void doAction() {
	}

	@Override
	public void cleanUp() {
	
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", OnObsSceneFilterVisibilityEvent.TYPE);
		jsonObject.put(KEY_SOURCE_VALUE, this.sourceName);
		jsonObject.put(KEY_FILTER_VALUE, this.filterName);
		// Stored as a JSON boolean, which is how fromJsonString reads it back with getBoolean.
		jsonObject.put(KEY_VISIBILITY_VALUE, this.visibility);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// Each key is optional, so an object that names only some keys overrides only those fields
		// and leaves the rest as they were.
		if(jsonObject.has(KEY_FILTER_VALUE))
			this.filterName = jsonObject.getString(KEY_FILTER_VALUE);
		if(jsonObject.has(KEY_SOURCE_VALUE))
			this.sourceName = jsonObject.getString(KEY_SOURCE_VALUE);
		if(jsonObject.has(KEY_VISIBILITY_VALUE))
			this.visibility = jsonObject.getBoolean(KEY_VISIBILITY_VALUE);
	}

	@Override
	public String toDetailedString() {
		return new StringBuilder("[").append(getTypeString()).append("] ").append(getUserDataString()).toString();
	}
	
	
	/**
	 * A null name is ignored and the old filter is kept, since a combo box value can be null.
	 * setSourceName has no such check.
	 */
	public void setFilterName(String name) { if(name != null) this.filterName = name; }
	public void setSourceName(String name) { this.sourceName = name; }

	public String getFilterName() { return this.filterName; }
	public String getSourceName() { return this.sourceName; }
	public boolean isVisibility() { return this.visibility; }
	
	public void setVisibility(boolean visibility) { this.visibility = visibility; }
	
	@Override
	public String getTypeString() { return PRETTY_TYPE; }
	
	@Override
	public String getUserDataString() { 
		// For scene "Main", filter "Blur" and visibility false this gives "Scene: Main - Filter:
		// Blur is HIDDEN".
		String isOn = "HIDDEN";
		if(this.visibility)
			isOn = "VISIBLE";
		
		return new StringBuilder("Scene: ").append(this.sourceName).append(" - Filter: ")
				   .append(this.filterName).append(" is ").append(isOn).toString(); 
	}

	@Override
	public Color getColorPrimary() { return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX); }
	@Override
	public Color getColorPrimaryDark() { return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX); }
	
	@Override
	public boolean isEditable() { return false; }
	@Override
	public boolean isEvent() { return true; }

	
	
	/**
	 * The row is, left to right: type label, scene box, filter box, "becomes turned" label and
	 * On/Off box. The first label rounds the top-left corner and the switch container rounds the
	 * top-right. Each element gets the given top and bottom margins.
	 */
	@Override public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		// "When"-Description
		Label ifPrefix = new Label(this.getTypeString());
		ifPrefix.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";")
										   .append("-fx-background-radius: 10 0 0 0;")
										   .append(" -fx-pref-height: 36px;")
										   .append("-fx-padding: 0 0 0 20;")
										   .append("-fx-text-fill: #ffffff;")
										   .toString());
		line.getChildren().add(ifPrefix);
		
		// Source Selector
		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";")
				   							   .append("\t-fx-pref-height: 36px;")
				   							   .append("-fx-padding: 0 10 0 10;")
				   							   .append("-fx-text-fill: #ffffff;")
				   							   .toString());

		// A fresh box is made on every call, so its handler and items belong to this row only.
		this.obsSourcesComboBox = new ComboBox<String>();
		obsSourcesComboBox.setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";")
				   							   .append("-fx-background-radius: 10 10 10 10;")
				   							   .append("-fx-border-width: 0px;")
				   							   .append("-fx-text-fill: #ffffff;")
				   							   .toString());
		obsSourcesComboBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
				@Override
				public ListCell<String> call(ListView<String> param) {
						return new ListCell<String>() {
								@Override
								protected void updateItem(String item, boolean empty) {
										super.updateItem(item, empty);
										if (empty || item == null) {
											setText(null);
											setStyle(null);
										} else {
    										setText(item);
    										setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";").toString());
										}
								}
						};
				}
		});
		// The filter is cleared before reloadFilters runs so that it picks the new scene's first
		// filter, or the no-filters message. Otherwise it would keep a name from the old scene.
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(final ActionEvent event) {
						setSourceName(obsSourcesComboBox.getValue());
						filterCombobox.setValue("");
						filterName = "";
						reloadFilters();
				}
		});
		// Scene names are added later on the JavaFX thread. The value set just below can be in
		// place before these items exist.
		Platform.runLater(new Runnable() {
				@Override
				public void run() {
						obsSourcesComboBox.getItems().addAll(Obs.get().getScenesStrings());
				}
		});
		obsSourcesComboBox.setValue(sourceName);
		sourceContainer.getChildren().add(obsSourcesComboBox);
		line.getChildren().add(sourceContainer);
		
		// Filter Selector
		StackPane filterContainer = new StackPane();
		filterContainer.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";")
												  .append("\t-fx-pref-height: 36px;")
												  .append("-fx-padding: 0 10 0 10;")
												  .append("-fx-background-radius: 0 0 0 0;")
												  .append("-fx-text-fill: #ffffff;")
												  .toString());
		
		this.filterCombobox = new ComboBox<String>();
		filterCombobox.setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";")
				   							   .append("-fx-background-radius: 10 10 10 10;")
				   							   .append("-fx-border-width: 0px;")
				   							   .append("-fx-text-fill: #ffffff;")
				   							   .toString());
		filterCombobox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
						@Override
						public ListCell<String> call(ListView<String> param) {
								return new ListCell<String>() {
										@Override
										protected void updateItem(String item, boolean empty) {
												super.updateItem(item, empty);
												if (empty || item == null) {
													setText(null);
													setStyle(null);
												} else {
		    										setText(item);
		    										setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";").toString());
												}
										}
								};
						}
		});		
		filterCombobox.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(final ActionEvent event) {
						setFilterName(filterCombobox.getValue());
				}
		});
		// The items added here do not last: the reloadFilters task queued next clears the list
		// before adding the current scene's filters.
		filterCombobox.getItems().addAll(obsFilters);
		filterCombobox.setValue(filterName);
		this.reloadFilters();
		filterContainer.getChildren().add(filterCombobox);
		line.getChildren().add(filterContainer);

		
		// Description
		Label sourcePrefix = new Label("becomes turned");
		sourcePrefix.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";")
							  .append("-fx-background-radius: 0 0 0 0;")
							  .append(" -fx-pref-height: 36px;")
							  .append("-fx-padding: 0 0 0 0;")
							  .append("-fx-text-fill: #ffffff;")
							  .toString());
		line.getChildren().add(sourcePrefix);
		
		
		// Visibility Selector
		StackPane switchContainer = new StackPane();
		switchContainer.setStyle(new StringBuilder("-fx-background-color: ").append(color).append(";")
								  .append("\t-fx-pref-height: 36px;")
								  .append("-fx-padding: 0 10 0 10;")
								  .append("-fx-background-radius: 0 10 0 0;")
								  .append("-fx-text-fill: #ffffff;")
								  .toString());
		
		this.visibilityCombobox = new ComboBox<String>();
		visibilityCombobox.setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";")
				   							   .append("-fx-background-radius: 10 10 10 10;")
				   							   .append("-fx-border-width: 0px;")
				   							   .append("-fx-text-fill: #ffffff;")
				   							   .toString());
		visibilityCombobox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
						@Override
						public ListCell<String> call(ListView<String> param) {
								return new ListCell<String>() {
										@Override
										protected void updateItem(String item, boolean empty) {
												super.updateItem(item, empty);
												if (empty || item == null) {
													setText(null);
													setStyle(null);
												} else {
		    										setText(item);
		    										setStyle(new StringBuilder("-fx-background-color: ").append(colorSecond).append(";").toString());
												}
										}
								};
						}
		});		
		visibilityCombobox.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(final ActionEvent event) {
						// Only the exact string "On" maps to visible; any other value sets
						// visibility to false.
						setVisibility(visibilityCombobox.getValue().equals("On"));
				}
		});
		// The value is set before the two items are added, and a combo box accepts a value that is
		// not yet in its list.
		visibilityCombobox.setValue(this.visibility ? "On" : "Off");
		visibilityCombobox.getItems().add("On");
		visibilityCombobox.getItems().add("Off");
		switchContainer.getChildren().add(visibilityCombobox);
		line.getChildren().add(switchContainer);
		
		// Styling Margins
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(filterContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(switchContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		
		return line;
	}

	/**
	 * Runs later on the JavaFX thread and reads sourceName and filterName only at that time. A
	 * saved filter name is kept as the shown value. With no saved name, the value becomes the
	 * no-filters message if the scene has no filters, or else the first filter's name. Every
	 * filter name is then added as an item. For example, an empty filterName and filters "Blur",
	 * "Mask" give value "Blur" and items [Blur, Mask].
	 */
	private void reloadFilters() {
	    Platform.runLater(new Runnable() {
	        @Override
	        public void run() {
	          filterCombobox.getItems().clear();
	          ArrayList<ObsSourceFilter> filters = Obs.get().getSceneByName(sourceName).getFilters();
	          if(!Tools.isNullOrEmpty(filterName)) {
	        	  filterCombobox.setValue(filterName);
	          } else if(filters.size() < 1 && Tools.isNullOrEmpty(filterName)) {
	        	  filterCombobox.setValue(Messages.getString("Obs.scene_has_no_filters"));
	          } else if(filters.size() > 0 && Tools.isNullOrEmpty(filterName)) {
	        	  filterCombobox.setValue(filters.get(0).getName());
	          }
	          
	          if(filters.size() > 0)  {
	    		  for(ObsSourceFilter filter : filters) {
	    			  filterCombobox.getItems().add(filter.getName());
	    		  }
	    	  }
	       }
	    });
	}
	
	/**
	 * A match needs the id to equal the filter-visibility state id followed by sourceName and
	 * filterName, ignoring case. A stringValue of "Visible" in any case means visible and anything
	 * else means hidden, and the result is true when that agrees with the stored visibility. For
	 * example, with visibility true, "VISIBLE" returns true and "Hidden" returns false.
	 */
	public boolean isSameAsState(String id, String stringValue) {
		if((States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + this.sourceName + this.filterName).equalsIgnoreCase(id)) {
			boolean checkValue = stringValue.equalsIgnoreCase("Visible");
			// The same test as checkValue == visibility.
			if((checkValue && this.visibility) || (!checkValue && !this.visibility)) {
				return true;
			}
			return false;
		}
		
		return false;
	}
	
}
