package app.upgrades;

import app.core.logging.Logger;
import app.frames.Messages;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.paint.Color;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upgrade: its title and id, and for the graphics upgrades the options (looks) it offers with their settings.
 * One instance holds the chosen option and its values for one button, page or action; it reads and writes them as
 * {"optionId":n,"data":{"array":[{"key":value},..]}}, the form the device gets, and it draws the settings controls.
 * Whether an upgrade is purchased is not known here: only the device tells (ConnectedDeviceInfo).
 */
public abstract class BaseUpgradeModel {

	protected ArrayList<GraphicsUpgradeOption> options = new ArrayList<GraphicsUpgradeOption>();

	private GraphicsUpgradeOption currentOption = null;

	// settings controls, when shown
	private VBox settingsContainer = null;
	private int settingsContext = GraphicsUpgradeOption.SCOPE_BUTTON;
	private ComboBox<String> optionChooser = null;
	private VBox optionSettingsBox = null;
	private boolean isUpdatingVisuals = false;

	public abstract String getTitle();

	public abstract int getId();

	/**
	 * @return a new, empty model of the same upgrade
	 */
	public BaseUpgradeModel newInstance() {
		try {
			return getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create upgrade model " + getClass().getName(), e);
		}
	}

	/**
	 * @return the warning shown when this upgrade is chosen (UpgradePopup)
	 */
	public UpgradeWarningInfo getUpgradeWarningInfo() {
		return new UpgradeWarningInfo(getId(), -1,
				Messages.getString("Upgrades.buy_on_mobile_warning_title"),
				Messages.getString("Upgrades.buy_on_mobile_warning_text"),
				"/resources/promo_page_pro_upgrade.png",
				"https://www.vendor.example/faq.php?faqId=what-are-upgrades");
	}

	/**
	 * @return the chosen option with its values, or null when none is chosen
	 */
	public GraphicsUpgradeOption getCurrentOption() {
		return currentOption;
	}

	/**
	 * @return true when this upgrade has options for the context (1 button, 2 page, 5 slider)
	 */
	public boolean hasOptionsFor(int context) {
		for (GraphicsUpgradeOption option : options) {
			if (option.appliesTo(context)) {
				return true;
			}
		}
		return false;
	}

	private GraphicsUpgradeOption getOption(int optionId) {
		for (GraphicsUpgradeOption option : options) {
			if (option.getId() == optionId) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Reads the chosen option and its values, as toJsonString writes them. Empty or unreadable data chooses none.
	 */
	public void loadData(String data) {
		currentOption = null;
		if (data == null || data.trim().isEmpty()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(data);
			GraphicsUpgradeOption option = getOption(json.optInt("optionId", -1));
			if (option == null) {
				return;
			}
			option.resetSettings();
			JSONObject optionData = json.optJSONObject("data");
			JSONArray array = optionData == null ? null : optionData.optJSONArray("array");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					if (item == null) {
						continue;
					}
					for (String key : item.keySet()) {
						GraphicsUpgradeOptionSetting setting = option.getSetting(key);
						if (setting != null) {
							setting.setValue(String.valueOf(item.get(key)));
						}
					}
				}
			}
			currentOption = option;
		} catch (JSONException e) {
			Logger.get().logError("Graphics Upgrades", "Could not read the settings of " + getTitle() + ": " + e.getMessage());
		}
	}

	/**
	 * @return the chosen option and its values: {"optionId":n,"data":{"array":[{"key":value},..]}} (optionId -1 when
	 *         none is chosen)
	 */
	public String toJsonString() {
		JSONArray array = new JSONArray();
		if (currentOption != null) {
			for (GraphicsUpgradeOptionSetting setting : currentOption.getSettings()) {
				array.put(new JSONObject().put(setting.getKey(), setting.toJsonValue()));
			}
		}
		JSONObject result = new JSONObject();
		result.put("optionId", currentOption == null ? -1 : currentOption.getId());
		result.put("data", new JSONObject().put("array", array));
		return result.toString();
	}

	/**
	 * Chooses no option and puts every setting back to its start value.
	 */
	public void clearSettings() {
		currentOption = null;
		for (GraphicsUpgradeOption option : options) {
			option.resetSettings();
		}
		updateVisuals();
	}

	/**
	 * Puts the controls to choose an option and set its values in the container. Each change is posted as a
	 * SaveGraphicsUpgradeSettingsMessage of the context (1 button, 2 page, 5 slider), on which the editors store
	 * toJsonString().
	 */
	public void createSettingsVisuals(VBox container, int context) {
		settingsContainer = container;
		settingsContext = context;
		container.getChildren().clear();

		Label lblOption = new Label(Messages.getString("Upgrades.label_choose_option"));
		lblOption.getStyleClass().add("StandardLabel");
		container.getChildren().add(lblOption);
		VBox.setMargin(lblOption, new Insets(10, 0, 0, 10));

		optionChooser = new ComboBox<String>();
		optionChooser.getStyleClass().add("StandardComboBox");
		optionChooser.setPrefWidth(180);
		optionChooser.setMaxWidth(180);
		optionChooser.setMinWidth(180);
		for (GraphicsUpgradeOption option : options) {
			if (option.appliesTo(context)) {
				optionChooser.getItems().add(option.getName());
			}
		}
		optionChooser.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (isUpdatingVisuals || newValue == null) {
				return;
			}
			for (GraphicsUpgradeOption option : options) {
				if (option.appliesTo(settingsContext) && option.getName().equals(newValue)) {
					currentOption = option;
				}
			}
			fillOptionSettings();
			postChange();
		});
		container.getChildren().add(optionChooser);
		VBox.setMargin(optionChooser, new Insets(0, 0, 0, 10));

		optionSettingsBox = new VBox(5);
		container.getChildren().add(optionSettingsBox);

		updateVisuals();
	}

	/**
	 * Shows the chosen option and its values in the controls of createSettingsVisuals.
	 */
	public void updateVisuals() {
		if (settingsContainer == null || optionChooser == null) {
			return;
		}
		isUpdatingVisuals = true;
		optionChooser.setValue(currentOption == null ? null : currentOption.getName());
		isUpdatingVisuals = false;
		fillOptionSettings();
	}

	private void fillOptionSettings() {
		optionSettingsBox.getChildren().clear();
		if (currentOption == null) {
			return;
		}
		for (GraphicsUpgradeOptionSetting setting : currentOption.getSettings()) {
			Label lblSetting = new Label(setting.getLabel());
			lblSetting.getStyleClass().add("StandardLabel");
			optionSettingsBox.getChildren().add(lblSetting);
			VBox.setMargin(lblSetting, new Insets(5, 0, 0, 10));

			if (GraphicsUpgradeOptionSetting.TYPE_INT.equals(setting.getType())) {
				Spinner<Integer> spinner = new Spinner<Integer>(setting.getMin(), setting.getMax(), setting.getIntValue());
				spinner.setEditable(true);
				spinner.setPrefWidth(100);
				spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
					if (newValue != null) {
						setting.setIntValue(newValue);
						postChange();
					}
				});
				optionSettingsBox.getChildren().add(spinner);
				VBox.setMargin(spinner, new Insets(0, 0, 0, 10));
			} else if (GraphicsUpgradeOptionSetting.TYPE_COLOR.equals(setting.getType())) {
				ColorPicker colorPicker = new ColorPicker(Color.web(setting.getCssColor()));
				colorPicker.setOnAction(event -> {
					setting.setCssColor(ColorUtil.colorWithAlphaToRgbaHex(colorPicker.getValue()));
					postChange();
				});
				optionSettingsBox.getChildren().add(colorPicker);
				VBox.setMargin(colorPicker, new Insets(0, 0, 0, 10));
			} else {
				ComboBox<String> choice = new ComboBox<String>();
				choice.getStyleClass().add("StandardComboBox");
				choice.setPrefWidth(180);
				choice.getItems().addAll(setting.getChoices());
				choice.setValue(setting.getValue());
				choice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
					if (newValue != null) {
						setting.setValue(newValue);
						postChange();
					}
				});
				optionSettingsBox.getChildren().add(choice);
				VBox.setMargin(choice, new Insets(0, 0, 0, 10));
			}
		}
	}

	private void postChange() {
		PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(settingsContext));
	}
}
