/*
 * Holds an event condition made of a scene name and an is/is-not flag; isEvent returns true and
 * doAction does nothing. Both values are saved to and loaded from JSON and shown in the labels.
 * They are edited through two combo boxes built by getActionLayout, whose handlers write each
 * choice straight back into the fields. Scene choices come from the DataStore singleton's XSplit
 * scene list, and a saved name missing from that list is still shown through a placeholder scene.
 */
package app.integrations.xsplit.events;

import app.core.api.DataStore;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.xsplit.XSplitScene;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class XSplitOnSceneChangeEvent extends BaseAction {

	private static final long serialVersionUID = -2715736215301237987L;

	public static final String TYPE = "ON_XSPLIT_SCENE_CHANGE";

	public static final String PRETTY_TYPE = "On XSplit Scene change to";

	// ints
	public final static int THEME_COLOR_INDEX = 0;

	// json keys
	private static final String KEY_SCENE_NAME = "KEY_SCENE_NAME";
	/**
	 * These key names are written verbatim into the JSON, so renaming them would stop existing
	 * saved JSON from being read back into the fields.
	 */
	private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";

	// data
	private String sceneName = "";
	private boolean doesNotEqual = false; // false = is, true = is not

	// components
	private ComboBox<XSplitScene> valueCombobox;
	/**
	 * Each getActionLayout call replaces both combo boxes, and the handlers refer to whichever
	 * ones the fields hold at that moment.
	 */
	private ComboBox<String> isOrIsNotCombobox;

	public void doAction() {
		// Nothing to do here
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_SCENE_NAME, sceneName);
		jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {

		// A key is read only if present; a missing key leaves the current value, initially "" or
		// false, untouched. org.json's getString throws a JSONException when the stored value is
		// not a string.
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_SCENE_NAME)) {
			sceneName = jsonObject.getString(KEY_SCENE_NAME);
		}

		if (jsonObject.has(KEY_IS_NOT_EQUAL)) {
			doesNotEqual = jsonObject.getBoolean(KEY_IS_NOT_EQUAL);
		}
	}

	@Override
	public String toDetailedString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(getTypeString());
		builder.append("]");
		builder.append(" ");
		builder.append(getUserDataString());
		return builder.toString();
	}

	@Override
	public String getTypeString() {
		// The type string already contains the user data, e.g. sceneName "Intro" with doesNotEqual
		// true gives "On XSplit Scene change to IS NOT Intro", and toDetailedString then gives
		// "[On XSplit Scene change to IS NOT Intro] IS NOT Intro".
		final StringBuilder builder = new StringBuilder();
		builder.append(PRETTY_TYPE);
		builder.append(" ");
		builder.append(getUserDataString());
		return builder.toString();
	}

	@Override
	public String getUserDataString() {
		// The negation is shown only as a prefix; with doesNotEqual false the bare scene name is
		// returned.
		if (doesNotEqual) {
			return "IS NOT " + sceneName;
		}
		return sceneName;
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
	public boolean isEvent() {
		return true;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public boolean isDoesNotEqual() {
		return doesNotEqual;
	}

	public void setDoesNotEqual(boolean doesNotEqual) {
		this.doesNotEqual = doesNotEqual;
	}

	@Override
	public VBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		VBox lineContainer = new VBox(0);

		HBox line = new HBox(0);
		Label ifPrefix = new Label(Messages.getString("XSplitOnSceneChangeEvent.on_scene_changed_prefix"));
		// Only the top-left corner is rounded here, and only the top-right corner on the scene
		// container, so the row's outer top corners are curved and its bottom edge is square.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		StackPane isOrIsNotContainer = new StackPane();
		isOrIsNotContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

		isOrIsNotCombobox = new ComboBox<String>();
		isOrIsNotCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");

		// Each dropdown cell paints the dark shade when it holds an item, and it clears both text
		// and style when empty, because cells are reused and would otherwise keep stale content.
		isOrIsNotCombobox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";");
				} else {
					setText(null); // Clear the text
					setStyle(null); // Reset the style
				}
			}
		});

		isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// equalsIgnoreCase maps "is not" to true and "is" to false, storing the choice
				// straight into doesNotEqual.
				setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));

			}
		});

		// The handler is already attached, so setting the value fires it and stores the same flag
		// again. A ComboBox value need not be in its item list, so setting it before the items are
		// added still shows the choice.
		isOrIsNotCombobox.setValue(doesNotEqual ? "is not" : "is");
		isOrIsNotCombobox.getItems().clear();
		isOrIsNotCombobox.getItems().add("is");
		isOrIsNotCombobox.getItems().add("is not");

		isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
		line.getChildren().add(isOrIsNotContainer);

		Label scenePrefix = new Label(Messages.getString("OnSlobsSceneSelected.changed_to"));
		scenePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

		line.getChildren().add(scenePrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 0 0;" + "-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<XSplitScene>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");

		valueCombobox.setCellFactory(listView -> new ListCell<XSplitScene>() {
			@Override
			protected void updateItem(XSplitScene item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(item.toString());
					setStyle("-fx-background-color: " + colorSecond + ";");
				} else {
					setText(null); // Clear the text
					setStyle(null); // Reset the style
				}
			}
		});

		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Only the scene's name is kept, so the saved JSON and the labels refer to scenes
				// by name.
				setSceneName(valueCombobox.getValue().getName());

			}
		});

		valueCombobox.getItems().clear();
		// The scenes are copied into the item list when the layout is built, so later changes to
		// the DataStore list do not show up in this box.
		valueCombobox.getItems().addAll(DataStore.getInstance().getXsplitScenes());

		XSplitScene scene = null;
		// sceneName starts as "" but the setter accepts null; only a non-null name is looked up
		// and preselected.
		if (getSceneName() != null) {
			scene = DataStore.getInstance().getXsplitSceneByName(getSceneName());
			if (scene == null) {
				// Fallback for when the scene is no longer known
				scene = new XSplitScene("emptyId", getSceneName());
			}
			// Setting the value fires the action handler, which rewrites sceneName from the
			// selected scene's name; for the placeholder that is the same saved name.
			valueCombobox.setValue(scene);
		}
		valueContainer.getChildren().add(valueCombobox);

		line.getChildren().add(valueContainer);
		// All four segments get the same vertical margins so they stay aligned; the VBox wrapper
		// holds just this one row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(isOrIsNotContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(scenePrefix, new Insets(topMargin, 0, bottomMargin, 0));

		lineContainer.getChildren().add(line);

		return lineContainer;
	}
}
