/*
 * Shows, hides or toggles one named source inside one named scene through the Obs singleton, and
 * saves scene, source and mode as JSON. getActionLayout and getHoldLayout each build a row of
 * combo boxes that edit these fields. Both layouts assign the shared combo box fields, and
 * reloadSources reads and writes them, so the pickers act on whichever layout was built last.
 * Choosing a scene clears the source and refills the source list for that scene. A press shows the
 * source and a release hides it, whatever the stored mode is.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsScene;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSourceVisibilityAction extends BaseAction {

	/**
	 * Mode codes stored under KEY_VALUE; doAction switches on them, and typeStringToId and
	 * idToTypeString convert them to and from the localized labels in the mode combo box.
	 */
	public static final int TYPE_SHOW = 1;
	public static final int TYPE_HIDE = 2;
	public static final int TYPE_TOGGLE = 3;

	private static final long serialVersionUID = 3824854060991349829L;
	/**
	 * Written under the "KEY_TYPE" key by toJson, beside the scene, source and mode values.
	 */
	public static final String TYPE = "OBS_SOURCE_SELECTION_ACTION";

	private static final String PRETTY_TYPE = "OBS Source Toggle";

	/**
	 * Index into the current theme's primary and dark palettes, read by getColorPrimary and
	 * getColorPrimaryDark.
	 */
	public static final int THEME_COLOR_INDEX = 9;

	private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";
	private static final String KEY_SOURCE_VALUE = "KEY_SOURCE_VALUE";
	private static final String KEY_VALUE = "kV";

	/**
	 * Both start empty, so a new action fails isValid until a scene and a source have been chosen.
	 */
	private String sceneName = "";
	private String sourceName = "";

	// live
	private ComboBox<String> obsSourcesComboBox;
	/**
	 * Each layout call replaces this with a fresh combo box, and reloadSources reads its current
	 * value to pick the scene.
	 */
	private ComboBox<String> scenesCombobox = new ComboBox<>();
	/**
	 * Before either layout has run, obsSourcesComboBox is still null, so reloadSources may only be
	 * called after a layout has assigned it.
	 */
	private ComboBox<String> valueCombobox;
	/**
	 * Kept when fromJsonString finds no KEY_VALUE, so older saved data without a mode loads as
	 * toggle.
	 */
	private int sourceVisibilityType = TYPE_TOGGLE;

	@Override
	public void doAction() {

		// Each branch looks the source up by name and applies the change only within sceneName; a
		// code outside 1 to 3 matches no case, and nothing happens.
		switch (sourceVisibilityType) {
		case TYPE_SHOW:
			Obs.get().getSourceByName(sourceName).show(sceneName);
			break;
		case TYPE_HIDE:
			Obs.get().getSourceByName(sourceName).hide(sceneName);
			break;
		case TYPE_TOGGLE:
			Obs.get().getSourceByName(sourceName).toggleVisibility(sceneName);
			break;
		}

	}

	@Override
	public void doButtonDown() {
		// Press-and-hold makes the source visible while held, ignoring sourceVisibilityType;
		// doButtonUp hides it again on release.
		Obs.get().getSourceByName(sourceName).show(sceneName);
	}

	@Override
	public void doButtonUp() {
		Obs.get().getSourceByName(sourceName).hide(sceneName);
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_SCENE_VALUE, sceneName);
		jsonObject.put(KEY_SOURCE_VALUE, sourceName);
		jsonObject.put(KEY_VALUE, sourceVisibilityType);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {

		// Each key is read only if present, so missing keys keep the current values; getInt throws
		// if the stored mode cannot be read as a number.
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_SCENE_VALUE)) {
			sceneName = jsonObject.getString(KEY_SCENE_VALUE);
		}
		if (jsonObject.has(KEY_SOURCE_VALUE)) {
			sourceName = jsonObject.getString(KEY_SOURCE_VALUE);
		}
		if (jsonObject.has(KEY_VALUE)) {
			sourceVisibilityType = jsonObject.getInt(KEY_VALUE);
		}

	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSceneName() {
		return sceneName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public int getSourceVisibilityType() {
		return sourceVisibilityType;
	}

	public void setSourceVisibilityType(int sourceVisibilityType) {
		this.sourceVisibilityType = sourceVisibilityType;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "Scene: " + sceneName + "     Source: " + sourceName;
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
	public Pane getActionLayout(final int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom, final Hyperlink errorLabel, final int level) {
		// The level is recorded before any controls are built.
		setLevel(level);

		// Theme colors are turned into hex strings so they can be spliced into the inline CSS
		// below.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		// big combobox with visibility options
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 10 0 0 10;" + "-fx-text-fill: #ffffff;");
		valueCombobox = new ComboBox();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		valueCombobox.setCellFactory(lv -> new ListCell<String>() {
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
		// Maps the chosen label back to a mode code; a label that matches none of the three falls
		// back to TYPE_SHOW inside typeStringToId.
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setSourceVisibilityType(typeStringToId(valueCombobox.getValue()));
			}
		});
		valueCombobox.getItems().add(Messages.getString("General.show"));//$NON-NLS-1$
		valueCombobox.getItems().add(Messages.getString("General.hide"));//$NON-NLS-1$
		valueCombobox.getItems().add(Messages.getString("General_toggle"));//$NON-NLS-1$
		// Runs after the handler is attached, so the programmatic change fires it and maps the
		// label straight back to the same code; an unknown code gives a null label and leaves
		// nothing selected.
		valueCombobox.setValue(idToTypeString(sourceVisibilityType));
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		// "in scene" prefix box
		Label ifPrefix = new Label(Messages.getString("ObsSourceVisibilityAction.scene_prefix"));//$NON-NLS-1$
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// scene value box
		StackPane sceneValueContainer = new StackPane();
		sceneValueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		scenesCombobox = new ComboBox<>();
		scenesCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		scenesCombobox.setCellFactory(lv -> new ListCell<String>() {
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
		scenesCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// Source names belong to a scene, so picking a new scene clears the stored and
				// shown source, refills the source list for that scene and rechecks the error
				// label; the listed placeholder message is skipped so it is never stored as a
				// scene.
				if (!scenesCombobox.getValue().equalsIgnoreCase(Messages.getString("LogicIfAction.error_no_list_obs"))) {
					setSceneName(scenesCombobox.getValue());
					setSourceName("");
					obsSourcesComboBox.setValue("");
					reloadSources();
					reEvaluateErrorLabel(errorLabel);
				}

			}
		});
		// The handler is detached while the saved scene is set and the items are filled; otherwise
		// setValue would fire it and wipe the saved sourceName during loading.
		EventHandler<ActionEvent> sceneHandler = scenesCombobox.getOnAction();
		scenesCombobox.setOnAction(null);
		scenesCombobox.setValue(sceneName);
		scenesCombobox.getItems().addAll(Obs.get().getScenesStrings());
		// With no scenes listed and no saved scene, the not-connected message is shown as the
		// combo value; the handler is still detached at this point, so this text is not stored.
		if (scenesCombobox.getItems().size() < 1 && Tools.isNullOrEmpty(sceneName)) {
			scenesCombobox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
		}
		scenesCombobox.setOnAction(sceneHandler);
		sceneValueContainer.getChildren().add(scenesCombobox);
		line.getChildren().add(sceneValueContainer);

		// source prefix box
		Label sourcePrefix = new Label(Messages.getString("ObsSourceToggleAction.label_source"));//$NON-NLS-1$
		sourcePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(sourcePrefix);

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");
		obsSourcesComboBox = new ComboBox<>();
		obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		obsSourcesComboBox.setCellFactory(lv -> new ListCell<String>() {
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

		// Each source choice is stored immediately and the error label is rechecked so it follows
		// the current selection.
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setSourceName(obsSourcesComboBox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// The list is filled for the current scene before the saved source is selected; that
		// setValue fires the handler above, which rewrites the same sourceName and refreshes the
		// error label.
		reloadSources();
		obsSourcesComboBox.setValue(sourceName);
		sourceContainer.getChildren().add(obsSourcesComboBox);
		line.getChildren().add(sourceContainer);

		// Every part of the row gets the same top and bottom margin, so the pieces line up as one
		// strip.
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sceneValueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	/**
	 * Builds the same scene and source pickers as getActionLayout, without the mode combo box,
	 * without the not-connected placeholder and without margins.
	 */
	@Override
	public Pane getHoldLayout() {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		// "in scene" prefix box
		Label ifPrefix = new Label(Messages.getString("ObsSourceVisibilityAction.hold_scene_prefix"));//$NON-NLS-1$
		// Since this label now starts the row, it takes the left rounded corners and the extra
		// left padding that the mode box has in getActionLayout.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 10;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// scene value box
		StackPane sceneValueContainer = new StackPane();
		sceneValueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		scenesCombobox = new ComboBox<>();
		scenesCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		scenesCombobox.setCellFactory(lv -> new ListCell<String>() {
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
		scenesCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				if (!scenesCombobox.getValue().equalsIgnoreCase(Messages.getString("LogicIfAction.error_no_list_obs"))) {
					setSceneName(scenesCombobox.getValue());
					setSourceName("");
					obsSourcesComboBox.setValue("");
					reloadSources();
					reEvaluateErrorLabel(errorLabel);
				}

			}
		});
		// Same detach-and-reattach as in getActionLayout, so loading the saved scene does not
		// clear the saved source.
		EventHandler<ActionEvent> sceneHandler = scenesCombobox.getOnAction();
		scenesCombobox.setOnAction(null);
		scenesCombobox.setValue(sceneName);
		scenesCombobox.getItems().addAll(Obs.get().getScenesStrings());
		scenesCombobox.setOnAction(sceneHandler);
		sceneValueContainer.getChildren().add(scenesCombobox);
		line.getChildren().add(sceneValueContainer);

		// source prefix box
		Label sourcePrefix = new Label(Messages.getString("ObsSourceToggleAction.label_source"));//$NON-NLS-1$
		sourcePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(sourcePrefix);

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");
		obsSourcesComboBox = new ComboBox<>();
		obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		obsSourcesComboBox.setCellFactory(lv -> new ListCell<String>() {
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
				setSourceName(obsSourcesComboBox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
		});
		reloadSources();
		obsSourcesComboBox.setValue(sourceName);
		sourceContainer.getChildren().add(obsSourcesComboBox);
		line.getChildren().add(sourceContainer);

		return line;
	}

	protected void reloadSources() {
		// Clearing first means a scene with no match, for example after OBS lost it, leaves an
		// empty source list rather than stale entries.
		obsSourcesComboBox.getItems().clear();

		String scene = scenesCombobox.getValue();
		for (ObsScene obsScene : Obs.get().getScenes()) {
			// Scene names match case-insensitively; a combo value "Main" picks up the sources of a
			// scene named "main", and every matching scene adds its sources.
			if (obsScene.getName().equalsIgnoreCase(scene)) {
				for (String source : obsScene.getSources()) {
					obsSourcesComboBox.getItems().add(source);
				}
			}
		}
	}

	@Override
	public boolean isValid() {

		// The scene is checked before the source, and both must hold more than whitespace; the
		// base class rules apply only once both pass.
		if (sceneName.trim().isEmpty())
			return false;
		if (sourceName == null || sourceName.trim().isEmpty())
			return false;

		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Checks run in the same order as isValid, so the message names the first check that
		// fails.
		if (sceneName.trim().isEmpty())
			return Messages.getString("BadAction.obs_no_scene_selected");
		if (sourceName == null || sourceName.trim().isEmpty())
			return Messages.getString("BadAction.obs_no_source_selected");

		return super.getInvalidMessage();
	}

	/**
	 * Inverse of typeStringToId for the three known codes; any other code gives null.
	 */
	private String idToTypeString(int recType) {
		switch (recType) {
		case TYPE_SHOW:
			return Messages.getString("General.show");
		case TYPE_HIDE:
			return Messages.getString("General.hide");
		case TYPE_TOGGLE:
			return Messages.getString("General_toggle");
		}
		return null;
	}

	/**
	 * Labels are compared case-insensitively with the localized strings; a null or unmatched label
	 * gives TYPE_SHOW, because equalsIgnoreCase with null is false.
	 */
	public int typeStringToId(String typeString) {
		if (Messages.getString("General.show").equalsIgnoreCase(typeString))
			return TYPE_SHOW;
		if (Messages.getString("General.hide").equalsIgnoreCase(typeString))
			return TYPE_HIDE;
		if (Messages.getString("General_toggle").equalsIgnoreCase(typeString))
			return TYPE_TOGGLE;

		return TYPE_SHOW;
	}

}
