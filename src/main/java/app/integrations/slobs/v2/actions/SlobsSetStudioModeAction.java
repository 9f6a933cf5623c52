/*
 * Wraps a Streamlabs OBS studio mode switch as a stored action whose choice, enable or disable,
 * lives in studioModeType. doAction calls the matching StreamlabsOBS method, and toJson and
 * fromJsonString persist the choice as an int under "kV". getActionLayout shows a two-entry combo
 * box that writes the user's pick back into studioModeType via typeStringToId, with idToTypeString
 * giving the initial selection.
 */
package app.integrations.slobs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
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

import org.json.JSONObject;

/**
 * Defines an action that enables or disables the Studio Mode in Streamlabs OBS.
 */
public class SlobsSetStudioModeAction extends BaseAction{
	
	/**
	 * Codes kept in studioModeType and serialized as ints; doAction ignores other values.
	 */
	public static final int TYPE_ENABLE = 1;
	public static final int TYPE_DISABLE = 2;
	
	private static final long serialVersionUID = 2919475986865672186L;
	public static final String TYPE = "SLOBS_ENABLE_STUDIOMODE_ACTION";
	private static final String PRETTY_TYPE = "SLOBS Studio Mode";
	public static final int THEME_COLOR_INDEX = 9;
	private static final String KEY_VALUE = "kV";	
	
	/**
	 * Recreated by each getActionLayout call and read by its selection handler.
	 */
	private ComboBox<String> valueCombobox;
	
	private int studioModeType = TYPE_ENABLE;
	
	

	@Override
	public void doAction() {
		// Unlike a toggle, each code maps to a direct enable or disable call, with no check of the
		// current studio mode state.
		switch(studioModeType) {
			case TYPE_ENABLE:{
				StreamlabsOBS.get().enableStudioMode();
				break;
			}
			case  TYPE_DISABLE:{
				StreamlabsOBS.get().disableStudioMode();
				break;
			}
			default: break;
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// Enable mode serializes as {"KEY_TYPE":"SLOBS_ENABLE_STUDIOMODE_ACTION","kV":1}.
		obj.put("KEY_TYPE", TYPE);
		obj.put(KEY_VALUE, studioModeType);
		return obj;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject obj = new JSONObject(json);
		// A missing "kV" keeps the existing choice, TYPE_ENABLE by default; a non-integer value
		// makes getInt throw.
		if(obj.has(KEY_VALUE)) {
			studioModeType = obj.getInt(KEY_VALUE);
		}
	}

	@Override
	public String toDetailedString() {
		return "["+getTypeString()+"] "+getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "Enable";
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
	
	public int getStudioModeType() {
		return studioModeType;
	}

	public void setStudioModeType(int studioModeType) {
		this.studioModeType = studioModeType;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom)  {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: "+color+";"
						+"	-fx-pref-height: 36px;"
						+ "-fx-padding: 0 10 0 10;"
						+ "-fx-background-radius: 10 0 0 10;"
						+ "-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(
				"-fx-background-color: "+colorSecond+";"
						+ "-fx-background-radius: 10 10 10 10;"
						+ "-fx-border-width: 0px;"
						+ "-fx-text-fill: #ffffff;");

		// Reused cells must drop text and style when empty, or they would show stale content.
		valueCombobox.setCellFactory(lv -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if(empty || item==null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: "+colorSecond+";");
				}

			}
		});
		// Converts the selected localized text into a code and stores it immediately.
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				setStudioModeType(typeStringToId(valueCombobox.getValue()));
			}
		});

		valueCombobox.getItems().add(Messages.getString("General_enable"));
		valueCombobox.getItems().add(Messages.getString("General_disable"));
		
		// Entries exist before the value is set, so the text matches one; the value change fires
		// the handler, which stores the same code again.
		valueCombobox.setValue(idToTypeString(studioModeType));
		valueContainer.getChildren().add(valueCombobox);

		line.getChildren().add(valueContainer);

		// Right-rounded label paired with the left-rounded container above to form one bar.
		Label ifPrefix = new Label(Messages.getString("SlobsSetStudioModeAction.postfix"));
		ifPrefix.setStyle(
				"-fx-background-color: "+color+";"
						+ "-fx-background-radius: 0 10 10 0;"
						+ " -fx-pref-height: 36px;"
						+ "-fx-padding: 0 20 0 0;"
						+ "-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin , 0)); 
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin , 0));
		return line;
	}
	
	private String idToTypeString(int recType) {
		switch(recType) {
			case TYPE_ENABLE: return Messages.getString("General_enable");
			case TYPE_DISABLE: return Messages.getString("General_disable");
		}
		// Any code other than 1 or 2 returns null, so nothing is preselected.
		return null;
	}

	public int typeStringToId(String typeString) {
		if(Messages.getString("General_enable").equalsIgnoreCase(typeString)) {
			return TYPE_ENABLE;
		} else if(Messages.getString("General_disable").equalsIgnoreCase(typeString)) {
			return TYPE_DISABLE;
		}
		// Text matching neither entry, null included, is read as TYPE_DISABLE.
		return TYPE_DISABLE;
	}
}
