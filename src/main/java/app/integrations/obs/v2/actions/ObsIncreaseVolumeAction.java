/*
 * Raises the volume of one named OBS audio source by a stored fraction, once per run or repeatedly
 * while a button is held down, and builds an inline editor for choosing the source and amount. The
 * fields volumeDelta and source carry the state: toJson and fromJsonString save and restore them,
 * getUserDataString and the layout show them, and the layout's combo box and text field update
 * them during editing. doButtonDown does not return until doButtonUp clears isPressing, so those
 * calls need separate threads.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsIncreaseVolumeAction extends BaseAction {

	private static final long serialVersionUID = 2566897350967651287L;
	public static final String TYPE = "OBS_INCREASE_SOURCE_VOLUME_ACTION";

	private static final String PRETTY_TYPE = Messages.getString("OBSActions.audio_source");
	private static final String KEY_VOLUME_INCREASE = "KEY_VOLUME_INCREASE";
	private static final String KEY_SOURCE = "KEY_SOURCE";
	public static final int THEME_COLOR_INDEX = 9;

	/**
	 * Fraction of full volume added per step, e.g. 0.1 for 10%; edits in the text field clamp it
	 * to 0..1, while setVolume and fromJsonString accept any value.
	 */
	private double volumeDelta = 0;
	private String source = "";
	/**
	 * Raised by doButtonDown and lowered by doButtonUp; the repeat loop checks it before each
	 * step.
	 */
	private AtomicBoolean isPressing = new AtomicBoolean(false);
	private TextField volumeField = new TextField();
	private ComboBox<String> valueCombobox = new ComboBox<>();

	@Override
	public void doAction() {
		// The fraction is sent as a percentage, e.g. a delta of 0.1 raises the volume by 10.
		Obs.get().getSourceByName(source).incVolumeWithPercentage(volumeDelta * 100);
	}

	@Override
	public void doButtonUp() {
		isPressing.set(false);
		super.doButtonUp();
	}

	@Override
	public void doButtonDown() {
		isPressing.set(true);
		// Raises the volume about every 50 ms while held; a delta of 0.01 over half a second gives
		// roughly 10 steps of +1. Only a doButtonUp call from another thread ends the loop.
		while (isPressing.get()) {
			Obs.get().getSourceByName(source).incVolumeWithPercentage(volumeDelta * 100);
			Tools.sleep(50);
		}
		super.doButtonDown();
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_VOLUME_INCREASE, volumeDelta);
		jsonObject.put(KEY_SOURCE, source);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_VOLUME_INCREASE)) {
			// The number is read with getFloat, so it is narrowed to float precision; absent keys
			// keep whatever values are already set.
			volumeDelta = jsonObject.getFloat(KEY_VOLUME_INCREASE);
		}
		if (jsonObject.has(KEY_SOURCE)) {
			source = jsonObject.getString(KEY_SOURCE);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "Increase Volume " + source + " with " + getVolumePercentage() + "%";
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public double getVolume() {
		return volumeDelta;
	}

	public void setVolume(double volumePercentage) {
		this.volumeDelta = volumePercentage;
	}

	private String getVolumePercentage() {
		// One decimal of percent: 0.1257 times 1000 is 125.7, rounded to 126, divided by 10 gives
		// 12.6.
		double result = Math.round(volumeDelta * 100.0 * 10.0) / 10.0;
		return "" + result;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(getTypeString());
		// The left corners take their radii from the override arguments; the trailing % label
		// closes the right side.
		ifPrefix.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");
		valueCombobox.setCellFactory(listView -> {
			return new ListCell<String>() {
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
			};
		});

		// The localized no-list message may appear as a choice; selecting it leaves source
		// unchanged.
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (!valueCombobox.getValue().equalsIgnoreCase(Messages.getString("LogicIfAction.error_no_list_obs"))) {
					setSource(valueCombobox.getValue());
				}
			}
		});
		// The names are added on the JavaFX thread after this method returns, so the box can open
		// empty; the saved source is still shown by setValue below.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				valueCombobox.getItems().addAll(Obs.get().getSourcesStrings());

			}
		});

		valueCombobox.setValue(source);

		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		Label volumePrefix = new Label(Messages.getString("OBSActions.increase_volume"));
		volumePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(volumePrefix);

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");

		// Each layout call builds a fresh field that replaces the stored one; the context menu
		// request is consumed, so no menu appears.
		volumeField = new TextField();
		volumeField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		volumeField.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-pref-width: 50px;" + "-fx-text-fill: #ffffff;");
		// Converts the typed percentage to a clamped fraction: 25 gives 0.25, 400 gives 1.0, -10
		// gives 0, and unparsable text resets the delta to 0.
		volumeField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				double volume = 0;
				try {
					volume = Double.parseDouble(volumeField.getText());
					volume *= 0.01;
					volume = Math.max(0, volume);
					volume = Math.min(1.0, volume);
				} catch (NumberFormatException nfe) {
				}
				volumeDelta = volume;
			}
		});
		// This fires the listener, so the delta is replaced by its rounded display value, e.g.
		// 0.1257 shows as 12.6 and becomes 0.126.
		volumeField.setText("" + getVolumePercentage());

		idContainer.getChildren().add(volumeField);
		line.getChildren().add(idContainer);

		Label timerPostfix = new Label("%");
		timerPostfix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 10 0;"
				+ "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 20 0 0;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(timerPostfix);

		// Equal top and bottom margins keep all five pieces aligned in the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(volumePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
