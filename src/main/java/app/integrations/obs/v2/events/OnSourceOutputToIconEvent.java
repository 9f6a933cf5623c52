/*
 * Holds the settings of an event that turns the output of an OBS scene into an icon: the scene
 * name, a capture timing label and a quality label. toJson and fromJsonString keep these three
 * strings under short keys and fill in fallbacks for missing ones. getActionLayout builds a row
 * with three combo boxes, and each handler writes the user's pick back into its field. getInterval
 * turns the stored timing label into a capture period in milliseconds. isEditable returns false,
 * while isEvent returns true.
 */
package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.ColorUtil;

import java.awt.Color;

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

public class OnSourceOutputToIconEvent extends BaseAction {

	private static final long serialVersionUID = -7813776210107427347L;
	public static final String TYPE = "ON_SOURCE_OUTPUT_TO_ICON";
	public static final String PRETTY_TYPE = "OBS source to Icon";
	public static final int THEME_COLOR_INDEX = 0;
	
	/**
	 * These are the short property names used for the three settings in the JSON that toJson
	 * writes and fromJsonString reads.
	 */
	private final static String KEY_SOURCE_NAME = "kS", KEY_TIMING = "kT", KEY_QUALITY = "kQ";
    
	private String sourceName = "";
	/**
	 * The default label is one of the timing options offered in the layout, and getInterval maps
	 * it to 1000 ms.
	 */
	private String timing = "1 Frames per second";
	private String quality = "Medium";
	
    @Override
    public void doAction() {
    	
    }

	@Override
	public String toJsonString() {
		return(toJson().toString());
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();


		// KEY_TYPE is written alongside the settings, but fromJsonString does not read it back.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_SOURCE_NAME, sourceName);
		jsonObject.put(KEY_TIMING, timing);
		jsonObject.put(KEY_QUALITY, quality);
		
		return(jsonObject);
	}

	@Override
	public void fromJsonString(String jsonExcerpt) {
		// An input that is not a JSON object makes the org.json constructor throw a JSONException.
		JSONObject jsonObject = new JSONObject(jsonExcerpt);
		
		this.sourceName = jsonObject.optString(KEY_SOURCE_NAME, "error");
		// A missing timing key yields "", which matches no option, so getInterval falls back to
		// 1000 ms. A missing quality key likewise yields "", which is none of High, Medium or Low.
		this.timing = jsonObject.optString(KEY_TIMING, "");
		this.quality = jsonObject.optString(KEY_QUALITY, "");
	}

	@Override
	public String toDetailedString() {
		return("[" + getTypeString() + "] " + getUserDataString());
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return sourceName + " is ";
	}

	@Override
	public Color getColorPrimary() {
		return (ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
	}

	@Override
	public Color getColorPrimaryDark() {
		return (ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
	}

	@Override
	public boolean isEditable() {
		return (false);
	}
	
	@Override
	public boolean isEvent() {
		return(true);
	}

	/**
	 * @return the sourceName
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * @param sourceName the sourceName to set
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getTiming() {
		return timing;
	}

	public void setTiming(String timing) {
		this.timing = timing;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}
	
	/**
	 * These fields are reassigned each time getActionLayout runs, so they point at the newest
	 * row's controls.
	 */
	private ComboBox<String> obsSourcesComboBox, valueCombobox, qualityCombobox;

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		final HBox line = new HBox(0);

		// The left label rounds both left corners (10 0 0 10) and switchContainer rounds both
		// right corners (0 10 10 0). The containers between them stay square, so the row reads as
		// one pill.
		final Label ifPrefix = new Label(Messages.getString("OnSourceOutputToIconEvent.prefix_source"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 10 0 0 10;" +
				" -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		final StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle(
                "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

		obsSourcesComboBox = new ComboBox<>();
		obsSourcesComboBox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
		// Reused cells clear their text and style when empty, so no stale entry or background
		// lingers.
		obsSourcesComboBox.setCellFactory(lv -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(
	                "-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Writing the field here keeps toJson in step with what the user picked.
				setSourceName(obsSourcesComboBox.getValue());
			}});
		
		// The list is filled later on the JavaFX application thread. It is cleared first so that
		// each run starts from an empty list. It offers OBS scene names only, not sources,
		// followed by two localized entries for the current scene and the current preview scene.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				obsSourcesComboBox.getItems().clear();
				obsSourcesComboBox.getItems().addAll(Obs.get().getScenesStrings());
				obsSourcesComboBox.getItems().add(Messages.getString("OnSourceOutputToIconEvent.current_scene"));
				obsSourcesComboBox.getItems().add(Messages.getString("OnSourceOutputToIconEvent.current_preview_scene"));
			}});
		// This runs before the deferred fill above, but a ComboBox shows a value even when it is
		// absent from its items, so the saved name is visible straight away.
		obsSourcesComboBox.setValue(sourceName);

		
		sourceContainer.getChildren().add(obsSourcesComboBox);
		line.getChildren().add(sourceContainer);
		
		final Label sourcePrefix = new Label(Messages.getString("OnSourceOutputToIconEvent.prefix_timing"));
		sourcePrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0;" +
				" -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
		line.getChildren().add(sourcePrefix);

		// This container is square on every side because it sits in the middle of the row.
		final StackPane timingContainer = new StackPane();
		timingContainer.setStyle(
                "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
		valueCombobox.setCellFactory(lv -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(
	                "-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				setTiming(valueCombobox.getValue());
			}});
		
		// These labels must match the strings in getInterval, ignoring case. A label that matches
		// nothing there makes the capture period 1000 ms.
		valueCombobox.setValue(timing);
		valueCombobox.getItems().add("Max Speed");
		valueCombobox.getItems().add("12 Frames per second");
		valueCombobox.getItems().add("5 Frames per second");
		valueCombobox.getItems().add("1 Frames per second");
		valueCombobox.getItems().add("1 Frame per 2 seconds");
		valueCombobox.getItems().add("1 Frame per 5 seconds");
		valueCombobox.getItems().add("1 Frame per 10 seconds");
		valueCombobox.getItems().add("1 Frame per 1 minute");
		
		timingContainer.getChildren().add(valueCombobox);
		line.getChildren().add(timingContainer);

		// The quality label and its container finish the row; switchContainer carries the rounded
		// right corners.
		final Label qualityPrefix = new Label(Messages.getString("OnSourceOutputToIconEvent.prefix_quality"));
		qualityPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0;" +
				" -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
		line.getChildren().add(qualityPrefix);

		final StackPane switchContainer = new StackPane();
		switchContainer.setStyle(
                "-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

		qualityCombobox = new ComboBox<>();
		qualityCombobox.setStyle(
                "-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
		qualityCombobox.setCellFactory(lv -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle(
	                "-fx-background-color: " + colorSecond + ";");
				}
			}
		});
		qualityCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// The chosen text is stored as-is; nothing here turns it into a number.
				setQuality(qualityCombobox.getValue());
			}});
		
		// As with timing, the saved value is set before the items are added, which the ComboBox
		// allows.
		qualityCombobox.setValue(quality);
		qualityCombobox.getItems().add("High");
		qualityCombobox.getItems().add("Medium");
		qualityCombobox.getItems().add("Low");
		
		switchContainer.getChildren().add(qualityCombobox);
		line.getChildren().add(switchContainer);

		// All six children get the same top and bottom margins, so labels and containers share one
		// baseline.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(qualityPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(switchContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(timingContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return(line);
	}
	
	// Capture interval in milliseconds for the selected timing option; unknown values fall back to one second
	public long getInterval() {
		// The match ignores case, so a stored "max speed" also returns 50.
		if(timing.equalsIgnoreCase("Max Speed")) {
			return 50;
		}
		if(timing.equalsIgnoreCase("12 Frames per second")) {
			// 1000 / 12 is about 83.33, which is rounded down to 83 ms per frame.
			return 83;
		}
		if(timing.equalsIgnoreCase("5 Frames per second")) {
			// 1000 / 5 gives 200 ms between frames.
			return 200;
		}
		if(timing.equalsIgnoreCase("1 Frames per second")) {
			return 1000;
		}
		if(timing.equalsIgnoreCase("1 Frame per 2 seconds")) {
			// Periods longer than one second are written as seconds × 1000: 2 × 1000 = 2000 ms
			// here, and 60 × 1000 = 60000 ms for one minute.
			return 2 * 1000;
		}
		if(timing.equalsIgnoreCase("1 Frame per 5 seconds")) {
			return 5 * 1000;
		}
		if(timing.equalsIgnoreCase("1 Frame per 10 seconds")) {
			return 10 * 1000;
		}
		if(timing.equalsIgnoreCase("1 Frame per 1 minute")) {
			return 60 * 1000;
		}
		// Any other label, including the "" that fromJsonString gives for a missing timing key,
		// gives one second.
		return 1000;
	}
}
