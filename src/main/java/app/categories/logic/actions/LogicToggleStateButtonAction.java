package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * <p>
 * This class holds information about an action of the logic category.
 * This action toggles the state of a button from the grid. If its ON,
 * it sets the button OFF, if its OFF, it sets the button ON.
 * </p>
 *
 */
public class LogicToggleStateButtonAction extends BaseAction {
  private static final long serialVersionUID = -3801436214307498614L;

  /**
   * String identifier to identify this action type.
   */
  public static final String TYPE = "LOGIC_TOGGLE_BUTTON_STATE_ACTION";

  /**
   * String identifier to display this action type's name.
   */
  public static final String PRETTY_TYPE = Messages.getString("LogicToggleStateButtonAction.action_label");

  /**
   * Index into the current theme's palette; getColorPrimary and getColorPrimaryDark both read this
   * same slot.
   */
  public static final int THEME_COLOR_INDEX = 1;

  @Override
  public void doAction() {
  }

  @Override
  public String toJsonString() {
	  return toJson().toString();
  }

  /**
   * Only the type key is written because this action carries no user data, so fromJsonString has
   * nothing to restore.
   */
  @Override
  public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("KEY_TYPE", TYPE);
      return jsonObject;
  }

  @Override
  public void fromJsonString(String jsonString) {
    // Nothing to do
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
  public Color getColorPrimary() {
    return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
  }

  @Override
  public Color getColorPrimaryDark() {
    return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
  }

  /**
   * Not editable because there is no value for the user to change.
   */
  @Override
  public boolean isEditable() {
    return false;
  }

  /**
   * With no user data, toDetailedString gives the type label followed by a trailing space.
   */
  @Override
  public String getUserDataString() {
    return "";
  }

  /**
   * Builds one label rounded at 10 on all four corners. The radius and corner-override parameters
   * do not change it.
   */
  @Override
  public HBox getActionLayout( int radius, int topMargin, int bottomMargin,
      int overrideRadiusLeftTop, int overrideRadiusLeftBottom ) {
    String color = ColorUtil.getHexStringFromColor( getColorPrimary() );
    String colorSecond = ColorUtil.getHexStringFromColor( getColorPrimaryDark() );

    HBox line = new HBox( 0.0d );
    Label ifPrefix = new Label( getTypeString() );
    ifPrefix.setStyle(
        new StringBuilder()
          .append( "-fx-background-color: " ).append( color ).append( ";" )
          .append( "-fx-background-radius: 10 10 10 10;" )
          .append( " -fx-pref-height: 36px;" )
          .append( "-fx-padding: 0 20 0 20;" )
          .append( "-fx-text-fill: #ffffff;" ).toString() );
    line.getChildren().add( ifPrefix );
    // info: add control nodes if you wanna show more then a button.

    HBox.setMargin( ifPrefix, new Insets( topMargin, 0, bottomMargin, 0 ) );

    return line;
  }
}
