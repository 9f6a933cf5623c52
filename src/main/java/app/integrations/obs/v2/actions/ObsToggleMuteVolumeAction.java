/*
 * Defines a deck action that changes the mute state of one named OBS source: it toggles, mutes or
 * unmutes it according to the stored state, or, when used as a hold action, mutes on press and
 * unmutes on release. The source name and state are saved to JSON and edited through two combo
 * boxes built by the layout methods. Their action handlers write straight back into the same
 * fields that doAction, toJson and the validity checks read. Each layout call builds fresh combo
 * boxes into the fields, so only the boxes from the most recent layout stay referenced here.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.ColorUtil;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Color;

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

public class ObsToggleMuteVolumeAction extends BaseAction {

	private static final long		serialVersionUID	= 3499381286392233450L;

	public static final int			STATE_VOLUME_TOGGLE	= 0;
	public static final int			STATE_VOLUME_MUTE	= 1;
	public static final int			STATE_VOLUME_UNMUTE	= 2;

	public static final String		TYPE				= "OBS_TOGGLE_SOURCE_MUTE_ACTION";

	private static final String		PRETTY_TYPE			= "OBS Source Volume";

	private static final String		KEY_SOURCE			= "KEY_SOURCE";
	private static final String		KEY_STATE			= "KEY_STATE";
	private static final String		KEY_SOURCE_VALUE	= "KEY_SOURCE_VALUE";

	public static final int			THEME_COLOR_INDEX	= 9;

	/**
	 * Empty until a source is chosen or loaded, which keeps isValid false.
	 */
	private String					source				= "";
	// 0 for toggle, 1 for mute, 2 for unmute
	private int						state				= 0;

	/**
	 * Both boxes are replaced with new instances every time a layout is built, so these first
	 * instances are never shown.
	 */
	private ComboBox<String>		muteTypesComboBox	= new ComboBox<>();
	private ComboBox<String>		obsSourcesComboBox	= new ComboBox<>();

	public ObsToggleMuteVolumeAction() {
	}

	@Override
	public void cleanUp() {
		// Removes this action from PubSub so it gets no further events once it is discarded.
		PubSub.get().unregister(this);
	}

	@Override
	public void doAction() {
		// The source is looked up by name on every run, and a state outside 0 to 2 does nothing.
		switch (state) {
		case STATE_VOLUME_TOGGLE:
			Obs.get().getSourceByName(source).toggleVolume();
			break;
		case STATE_VOLUME_MUTE:
			Obs.get().getSourceByName(source).muteVolume();
			break;
		case STATE_VOLUME_UNMUTE:
			Obs.get().getSourceByName(source).unmuteVolume();
			break;
		default:
			break;
		}
	}

	@Override
	public void doButtonDown() {
		// Hold mode ignores state: pressing always mutes and releasing always unmutes, whatever is
		// selected for a normal press.
		Obs.get().getSourceByName(source).muteVolume();
	}

	@Override
	public void doButtonUp() {
		Obs.get().getSourceByName(source).unmuteVolume();
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The "KEY_TYPE" entry marks which action kind the JSON belongs to; KEY_SOURCE_VALUE is
		// only read, never written.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_SOURCE, source);
		jsonObject.put(KEY_STATE, state);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// Every key is optional, and a missing key leaves the current field value as it was.
		if (jsonObject.has(KEY_SOURCE)) {
			source = jsonObject.getString(KEY_SOURCE);
		}
		if (jsonObject.has(KEY_STATE)) {
			state = jsonObject.getInt(KEY_STATE);
		}
		// Read after KEY_SOURCE, so when both keys are present this value is the one kept.
		if (jsonObject.has(KEY_SOURCE_VALUE)) {
			source = jsonObject.getString(KEY_SOURCE_VALUE);
		}
	}

	@Override
	public String toDetailedString() {
		// For state 1 and source "Mic" this gives "[OBS Source Volume] Mute Mic".
		return new StringBuilder().append("[").append(getTypeString()).append("] ").append(getUserDataString()).toString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Any state other than 1 or 2 is described as a toggle, although doAction only toggles for
		// 0.
		if (state == STATE_VOLUME_MUTE) {
			return new StringBuilder().append("Mute ").append(source).toString();
		} else if (state == STATE_VOLUME_UNMUTE) {
			return new StringBuilder().append("Unmute ").append(source).toString();
		} else {
			return new StringBuilder().append("Toggle Mute ").append(source).toString();
		}
	}

	@Override
	public java.awt.Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public java.awt.Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Both theme colours are turned into hex strings so they can be placed in the inline CSS
		// below.
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 10 0 0 10;" + "-fx-text-fill: #ffffff;");

		muteTypesComboBox = new ComboBox<String>();
		muteTypesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		// Each list cell repaints with the dark colour, and empty cells clear both their text and
		// their style so recycled cells show nothing left over.
		muteTypesComboBox.setCellFactory(listView -> new ListCell<String>() {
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
		// The handler is attached before setMuteType, so the setValue call there fires it and
		// derives state again from the label; for states 0 to 2 this gives back the same state.
		muteTypesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setState(getTypeByString(muteTypesComboBox.getValue()));
			}
		});
		// The value is set before the items are added, which a ComboBox accepts.
		setMuteType();
		muteTypesComboBox.getItems().add(Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
		muteTypesComboBox.getItems().add(Messages.getString("General.mute"));
		muteTypesComboBox.getItems().add(Messages.getString("General.unmute"));
		valueContainer.getChildren().add(muteTypesComboBox);
		line.getChildren().add(valueContainer);

		Label sourcePrefix = new Label(Messages.getString("ObsToggleMuteVolumeAction.source_prefix"));
		sourcePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(sourcePrefix);

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		obsSourcesComboBox = new ComboBox<String>();
		obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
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
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setSource(obsSourcesComboBox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// As above, setting the value fires the handler, which stores the same source again and
		// refreshes the error label.
		obsSourcesComboBox.setValue(source);
		obsSourcesComboBox.getItems().addAll(Obs.get().getSourcesStrings());
		// With no sources listed and no saved source, a message is shown in the box instead;
		// setValue fires the handler, which would store that message as the source, so the saved
		// value is put back afterwards.
		if (obsSourcesComboBox.getItems().size() < 1 && Tools.isNullOrEmpty(source)) {
			final String previousSource = source;
			obsSourcesComboBox.setValue(Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
			setSource(previousSource);
			reEvaluateErrorLabel(errorLabel);
		}
		sourceContainer.getChildren().add(obsSourcesComboBox);
		line.getChildren().add(sourceContainer);

		// All three parts get the same top and bottom margins so the row lines up with the margins
		// the caller passes in.
		HBox.setMargin(sourcePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public Pane getHoldLayout() {
		final String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		final String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		// The hold layout has no mute-type box because doButtonDown and doButtonUp take no notice
		// of state.
		Label sourcePrefix = new Label(Messages.getString("ObsToggleMuteVolumeAction.hold_source_prefix"));
		sourcePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 10;" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(sourcePrefix);

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		obsSourcesComboBox = new ComboBox<String>();
		obsSourcesComboBox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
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
		obsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setSource(obsSourcesComboBox.getValue());
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// Setting the value here also fires the handler and writes the same source back.
		obsSourcesComboBox.setValue(source);
		obsSourcesComboBox.getItems().addAll(Obs.get().getSourcesStrings());
		sourceContainer.getChildren().add(obsSourcesComboBox);
		line.getChildren().add(sourceContainer);

		return line;

	}

	/**
	 * A state outside 0 to 2 matches no branch, so the box keeps whatever value it already has.
	 */
	private void setMuteType() {
		if (state == STATE_VOLUME_MUTE) {
			muteTypesComboBox.setValue(Messages.getString("General.mute"));
		} else if (state == STATE_VOLUME_UNMUTE) {
			muteTypesComboBox.setValue(Messages.getString("General.unmute"));
		} else if (state == STATE_VOLUME_TOGGLE) {
			muteTypesComboBox.setValue(Messages.getString("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
		}
	}

	/**
	 * Compares the text case-insensitively with the translated labels; any other text, including
	 * the toggle label, maps to STATE_VOLUME_TOGGLE.
	 */
	protected int getTypeByString(String value) {
		if (value.equalsIgnoreCase(Messages.getString("General.mute"))) {
			return STATE_VOLUME_MUTE;
		} else if (value.equalsIgnoreCase(Messages.getString("General.unmute"))) {
			return STATE_VOLUME_UNMUTE;
		} else {
			return STATE_VOLUME_TOGGLE;
		}
	}

	@Override
	public boolean isValid() {
		// A source made only of whitespace counts as missing; the base class checks run only when
		// a source is present.
		if (source == null || source.trim().isEmpty()) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Follows the same test as isValid, so the source message is given exactly when that check
		// fails.
		if (source == null || source.trim().isEmpty()) {
			return Messages.getString("BadAction.toggle_mute_no_source");
		}
		return super.getInvalidMessage();
	}
}
