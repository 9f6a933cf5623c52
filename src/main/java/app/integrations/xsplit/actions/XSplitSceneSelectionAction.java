/*
 * Holds the XSplit scene an action should switch to. doAction posts a
 * RequestXSplitSceneChangeEvent with that scene's id on the PubSub bus. The scene is saved as a
 * nested JSON string and restored into the held XSplitScene. getActionLayout fills a combobox from
 * the DataStore's XSplit scenes, and a selection replaces the held scene and re-evaluates the
 * error label.
 */
package app.integrations.xsplit.actions;

import app.core.api.DataStore;
import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.XSplitScene;
import app.integrations.xsplit.msg.RequestXSplitSceneChangeEvent;
import app.utils.ColorUtil;
import app.utils.PubSub;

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

public class XSplitSceneSelectionAction extends BaseAction {

	private static final long serialVersionUID = 741117658451255565L;
	
	public static final String TYPE = "XSPLIT_SCENE_SELECTION_ACTION";
	private static final String PRETTY_TYPE = "XSplit Set Scene";

	public static final int THEME_COLOR_INDEX = 9;
	
	private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";

	/**
	 * Starts as a scene built from an empty string, so toJson, doAction and getUserDataString have
	 * an object to use before a scene is chosen.
	 */
	private XSplitScene sceneObject = new XSplitScene("");
	private ComboBox<XSplitScene> valueCombobox;
	
	public XSplitSceneSelectionAction() {
		
	}
	
	@Override
	public void doAction() {
		// Posted directly on the calling thread, unlike the recording and push-to-live actions,
		// which go through Platform.runLater.
		PubSub.get().post(new RequestXSplitSceneChangeEvent(sceneObject.getId()));
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		// The scene's own JSON is stored as a string value, so it is escaped inside this object
		// and must be parsed a second time when read.
		jsonObject.put(KEY_SCENE_VALUE, sceneObject.toJsonString());
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if (jsonObject.has(KEY_SCENE_VALUE)) {
			// Parses into the existing scene object in place. After setScene, this writes into the
			// object that was passed in, which may be one of the DataStore's scene instances.
			this.sceneObject.fromJsonString(jsonObject.getString(KEY_SCENE_VALUE));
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
		// The summary is just the scene name, so the empty default scene yields whatever
		// XSplitScene returns for an empty name.
		return sceneObject.getName();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	public void setScene(XSplitScene xsplitscene) {
		// Keeps the caller's reference rather than a copy; the combobox handler passes the
		// selected list item here.
		sceneObject = xsplitscene;
	}
	
	public XSplitScene getScene() {
		return sceneObject;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		HBox line = new HBox(0);
		
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle((new StringBuilder()).append("-fx-background-color: ")
				.append(color).append(";").append("-fx-background-radius: ")
				.append(overrideRadiusLeftTop).append(" 0 0 ")
				.append(overrideRadiusLeftBottom)
				.append(";").append(" -fx-pref-height: 36px;")
				.append("-fx-padding: 0 0 0 20;")
				.append("-fx-text-fill: #ffffff;").toString());
		line.getChildren().add(ifPrefix);
		
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle((new StringBuilder())
				.append("-fx-background-color: ").append(color)
				.append(";").append("	-fx-pref-height: 36px;")
				.append("-fx-padding: 0 10 0 10;")
				.append("-fx-background-radius: 0 10 10 0;")
				.append("-fx-text-fill: #ffffff;").toString());
		
		// Replaced on every getActionLayout call; the handler below reads this field to get the
		// selection.
		valueCombobox = new ComboBox<XSplitScene>();
		valueCombobox.setStyle((new StringBuilder())
				.append("-fx-background-color: ").append(colorSecond)
				.append(";").append("-fx-background-radius: 10 10 10 10;")
				.append("-fx-border-width: 0px;")
				.append("-fx-text-fill: #ffffff;")
				.toString());
		
		// Cells show the scene name instead of the object's toString, and empty cells drop the
		// darker style when they are reused.
		valueCombobox.setCellFactory(listView -> new ListCell<XSplitScene>() {
			@Override
			protected void updateItem(XSplitScene item, boolean empty) {
				super.updateItem(item, empty);
				if (item == null || empty) {
					setText(null);
					setStyle(null);
				} else {
					setText(item.getName());
					setStyle(new StringBuilder().append("-fx-background-color: ")
							.append(colorSecond).append(";").toString());
				}
			}
		});
		
		valueCombobox.setOnAction(new EventHandler<ActionEvent>()
		{
			public void handle(ActionEvent event) {
				// The selected scene replaces the held one before the error label is re-evaluated,
				// so the check sees the new choice.
				XSplitSceneSelectionAction.this.setScene(valueCombobox.getValue());
				XSplitSceneSelectionAction.this.reEvaluateErrorLabel(errorLabel);
			}
		});
		
		// Items come from the DataStore's current scene list at the moment the row is built;
		// scenes added later do not appear until the row is rebuilt.
		valueCombobox.getItems().addAll(DataStore.getInstance().getXsplitScenes());
		
		// Preselects the held scene; with the initial empty-string scene it is still set, even if
		// no item in the list matches it.
		if(this.getScene() != null) {
			valueCombobox.setValue(this.getScene());
		}
		
		valueContainer.getChildren().add(valueCombobox);
		
		line.getChildren().add(valueContainer);
		
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0.0D, bottomMargin, 0.0D));
		
		return line;
	}
}
