/*
 * Defines a trigger that fires when a named filter on a named OBS source becomes visible or
 * hidden. It holds three values: the source name, the filter name and the visibility flag. These
 * are written to JSON, read back, and edited through a row of three JavaFX combo boxes. The source
 * list and the filter list are filled later on the FX thread from Obs.get(), and each refresh
 * reads the fields as they are when it runs. isSameAsState checks an incoming state id and value
 * against these three fields, and doAction and cleanUp have empty bodies.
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OnObsSourceFilterVisibilityEvent extends BaseAction {

	private static final long serialVersionUID = 2134792112975434249L;

	public static final String TYPE = "OBS_SOURCE_FILTER_EVENT";

    private static final String PRETTY_TYPE = "When OBS Filter";

    public static final int THEME_COLOR_INDEX = 0;

    /**
     * These key strings are the names used in saved JSON, so changing any of them stops older
     * saved data from loading into the matching field.
     */
    private static final String KEY_FILTER_VALUE = "KEY_FILTER";
    private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";
    private static final String KEY_VISIBILITY_VALUE = "KEY_VISIBILITY";
    
    /**
     * These defaults stay in place when fromJsonString finds no matching key: empty names and
     * visible.
     */
    private String filterName = "";
    private String sourceName = "";
    private boolean visibility = true;
    
    private ArrayList<String> obsSources = new ArrayList<>();
    private ArrayList<String> obsFilters = new ArrayList<>();
      
    /**
     * UI Elements
     */
    private ComboBox<String> obsSourcesComboBox;
    /**
     * Replaced by a new instance in getActionLayout; reloadFilters uses whichever instance this
     * field holds when its queued task finally runs.
     */
    private ComboBox<String> filterCombobox = new ComboBox<>();
    private ComboBox<String> visibilityCombobox = new ComboBox<>();

    /*
    *
    *   BaseAction implementation
    *
     */

    @Override
    public void doAction() {

    }

    @Override
    public void cleanUp() {

    }

	@Override
	public String toJsonString() {
        return toJson().toString();
    }

    /**
     * KEY_TYPE records TYPE next to the three user values, so the stored object carries what kind
     * of action it is.
     */
    @Override
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put(KEY_SOURCE_VALUE, sourceName);
        jsonObject.put(KEY_FILTER_VALUE, filterName);
        jsonObject.put(KEY_VISIBILITY_VALUE, visibility);
        return jsonObject;
    }

    /**
     * Each key is optional and a missing key leaves the current field value. In org.json,
     * getString and getBoolean throw a JSONException when a key holds a value of the wrong type.
     */
    @Override
    public void fromJsonString(final String jsonString) {

        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has(KEY_FILTER_VALUE)) {
            filterName = jsonObject.getString(KEY_FILTER_VALUE);
        }
        if (jsonObject.has(KEY_SOURCE_VALUE)) {
            sourceName = jsonObject.getString(KEY_SOURCE_VALUE);
        }
        if (jsonObject.has(KEY_VISIBILITY_VALUE)) {
            visibility = jsonObject.getBoolean(KEY_VISIBILITY_VALUE);
        }
    }

    /**
     * For example, source Cam, filter Blur and visible give "[When OBS Filter] Source: Cam -
     * Filter: Blur is VISIBLE".
     */
    @Override
    public String toDetailedString() {
        StringBuilder detail = new StringBuilder()
                .append("[").append(getTypeString()).append("] ")
                .append(getUserDataString());

        return detail.toString();
    }

    /**
     * A null combo value is ignored, so filterName keeps its last non-null text; setSourceName has
     * no such guard.
     */
    public void setFilterName(String filterName) {
    	if(filterName != null) {
    		this.filterName = filterName;
    	}
	}
    
    public void setSourceName(String sourceName) {
    	this.sourceName = sourceName;
	}
    
    public String getFilterName() {
		return filterName;
	}
    
    public String getSourceName() {
		return sourceName;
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

    	// The words printed here are VISIBLE and HIDDEN, while the combo box shows On and Off, and
    	// isSameAsState compares against Visible.
    	String isOn = visibility ? "VISIBLE" : "HIDDEN";

    	return "Source: " + sourceName + " - Filter: " + filterName + " is " + isOn; 
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    /*
    *
    *   jfx layout handling
    *
     */

    @Override
    public boolean isEditable() {
        // Editing happens through the combo boxes built in getActionLayout, which write straight
        // into the fields.
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    /**
     * Builds one row from left to right: a type label, the source box, the filter box, a "becomes
     * turned" label and the visibility box. The first label rounds the top-left corner and the
     * last container rounds the top-right corner, so together they frame the row.
     */
    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        Label ifPrefix = new Label(getTypeString());
        ifPrefix.setStyle(
                "-fx-background-color: " + color + ";"
                        + "-fx-background-radius: 10 0 0 0;"
                        + " -fx-pref-height: 36px;"
                        + "-fx-padding: 0 0 0 20;"
                        + "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);
        
        StackPane sourceContainer = new StackPane();
        sourceContainer.setStyle("-fx-background-color: " + color + ";"
        				+ "	-fx-pref-height: 36px;"
		                + "-fx-padding: 0 10 0 10;"
		                + "-fx-text-fill: #ffffff;");
        
        obsSourcesComboBox = new ComboBox<String>();
        obsSourcesComboBox.setStyle(
        				"-fx-background-color: " + colorSecond + ";"
		                + "-fx-background-radius: 10 10 10 10;"
		                + "-fx-border-width: 0px;" 
		                + "-fx-text-fill: #ffffff;"
		                );
        obsSourcesComboBox.setCellFactory(listView -> new ListCell<String>() {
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
        
        // The value is set before any items exist, because the source names are only added by the
        // queued task below.
        obsSourcesComboBox.setValue(sourceName);
        // Choosing a new source empties filterName, so the following reloadFilters picks that
        // source's first filter or shows the no-filters message instead of keeping a filter from
        // the old source.
        obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {		
				OnObsSourceFilterVisibilityEvent.this.setSourceName(obsSourcesComboBox.getValue());
				filterCombobox.setValue("");
				filterName = "";
				reloadFilters();	
			}
		});
        
        // The source names are added on a later FX pulse, so the list is empty just after this
        // method returns.
        Platform.runLater(new Runnable() {
			@Override
			public void run() {
				obsSourcesComboBox.getItems().addAll(Obs.get().getSourcesStrings());
			}
		});
        sourceContainer.getChildren().add(obsSourcesComboBox);
        
        line.getChildren().add(sourceContainer);
        
        StackPane filterContainer = new StackPane();
        filterContainer.setStyle("-fx-background-color: " + color + ";"
        				+ "	-fx-pref-height: 36px;"
		                + "-fx-padding: 0 10 0 10;"
        				+ "-fx-background-radius: 0 0 0 0;"
		                + "-fx-text-fill: #ffffff;");
        
        filterCombobox = new ComboBox<String>();
        filterCombobox.setStyle(
        				"-fx-background-color: " + colorSecond + ";"
		                + "-fx-background-radius: 10 10 10 10;"
		                + "-fx-border-width: 0px;" 
		                + "-fx-text-fill: #ffffff;"
		                );
        filterCombobox.setCellFactory(listView -> new ListCell<String>() {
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
        
        // Each selection is copied into filterName; a null selection leaves the field unchanged
        // through setFilterName.
        filterCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {		
				OnObsSourceFilterVisibilityEvent.this.setFilterName(filterCombobox.getValue());	
			}
		});
        
        filterCombobox.getItems().addAll(obsFilters);
        filterCombobox.setValue(filterName);
        
        // The refresh is only queued here, so it looks up whatever sourceName and filterName hold
        // when the task runs rather than their values at this call.
        reloadFilters();
        
        filterContainer.getChildren().add(filterCombobox);
        
        if(sourceName != null && !sourceName.isEmpty()) {
        	reloadFilters();
        }
        
        
        line.getChildren().add(filterContainer);

        Label sourcePrefix = new Label("becomes turned");
        sourcePrefix.setStyle(
                "-fx-background-color: " + color + ";"
                + "-fx-background-radius: 0 0 0 0;"
                 + " -fx-pref-height: 36px;"
                 + "-fx-padding: 0 0 0 0;"
                 + "-fx-text-fill: #ffffff;");
        line.getChildren().add(sourcePrefix);
      
        StackPane switchContainer = new StackPane();
        switchContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
		                + "-fx-padding: 0 10 0 10;"
		                + "-fx-background-radius: 0 10 0 0;"
		                + "-fx-text-fill: #ffffff;");
        
        visibilityCombobox = new ComboBox<String>();
        visibilityCombobox.setStyle(
        				"-fx-background-color: " + colorSecond + ";"
		                + "-fx-background-radius: 10 10 10 10;"
		                + "-fx-border-width: 0px;" 
		                + "-fx-text-fill: #ffffff;"
		                );
        visibilityCombobox.setCellFactory(listView -> new ListCell<String>() {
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
        // Only the exact text "On" means visible and any other value means hidden; getValue must
        // not be null here, because equals is called on it.
        visibilityCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {	
				String value = visibilityCombobox.getValue();
				setVisibility(value.equals("On"));
			}
		});
        // The box shows the stored flag as On or Off before the two choices are added.
        visibilityCombobox.setValue(visibility ? "On" : "Off");
        visibilityCombobox.getItems().add("On");
        visibilityCombobox.getItems().add("Off");
        
        switchContainer.getChildren().add(visibilityCombobox);
      
        line.getChildren().add(switchContainer);

        // add margins
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(filterContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(switchContainer, new Insets(topMargin, 0, bottomMargin, 0));
        
        return line;
    }

	/**
	 * Clears the filter box on the FX thread, then asks Obs for the filters of the source
	 * currently named in sourceName. A stored filterName stays selected. With no stored name, the
	 * box shows the first filter, or the localized no-filters message when the source has none.
	 * All filter names are then added as choices. For example, an empty filterName and filters
	 * [Blur, Mask] give the value Blur and the items Blur and Mask.
	 */
	private void reloadFilters() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				filterCombobox.getItems().clear();
				 ArrayList<ObsSourceFilter> filters = Obs.get().getSourceByName(sourceName).getFilters();
				 if(!Tools.isNullOrEmpty(filterName)) {
				 	filterCombobox.setValue(filterName);
				 } else {
					 if(filters.size() < 1 && Tools.isNullOrEmpty(filterName)){
						 filterCombobox.setValue(Messages.getString("Obs.source_has_no_filters"));
					 } else if(filters.size() > 0 && Tools.isNullOrEmpty(filterName)){
						 filterCombobox.setValue(filters.get(0).getName());
					 }
				 } if(filters.size() > 0) {
					 for(ObsSourceFilter filter: filters) {
						 filterCombobox.getItems().add(filter.getName());
					 }
				 }
			}
		});
	}

    /**
     * Matches when id equals the state id prefix followed directly by sourceName and filterName,
     * ignoring case, and when the visibility agrees. Any stringValue other than Visible, in any
     * case, counts as hidden. For example, source Cam, filter Blur and visibility false, with id =
     * prefix + "CamBlur" and stringValue "Hidden", return true.
     */
    public boolean isSameAsState(String id, String stringValue) {

        if( (States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + sourceName + filterName ).equalsIgnoreCase(id) ) {

            boolean checkValue = stringValue.equalsIgnoreCase("Visible");

            // This is true exactly when checkValue equals visibility.
            if((checkValue && visibility) || (!checkValue && !visibility)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
	
}
