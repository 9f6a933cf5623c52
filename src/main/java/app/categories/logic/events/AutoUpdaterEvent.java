/*
 * Defines a logic-category event that stores one free text, saves it as JSON and lets the user
 * edit it in a multi-line field. The text lives in updaterText: toJson writes it under kTxt next
 * to the type, fromJsonString reads it back, and the getters and the layout all expose that same
 * value. getActionLayout must run before resizeHeight, because it creates the text field and
 * prefix label that resizing measures and sets.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.core.views.RichTextTagsWithButton;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * <p>
 * This class holds information about an event of the logic category.
 * It stores the text used by the auto updater.
 * </p>
 *
 */
public class AutoUpdaterEvent extends BaseAction {
    private static final long serialVersionUID = -3815736215307417777L;

    /**
     * String identifier to identify this action type.
     */
    public static final String TYPE = "AUTO_UPDATE_EVENT";

    /**
     * String identifier to display this action type's name.
     */
    public static final String PRETTY_TYPE = "Auto Updater";

    /**
     * Picks the entry of the current theme's primary and dark palettes that both colour getters
     * use.
     */
    public static final int THEME_COLOR_INDEX = 0;

    /**
     * Vertical margin added around the text when resizing the prefix label.
     */
    private static final int HEIGHT_MARGIN = 6;

    /**
     * Key to store the text of the auto updater.
     */
    private static final String KEY_TEXT = "kTxt";

    /**
     * Created anew on each getActionLayout call; resizeHeight measures it, so it is null until a
     * layout has been built.
     */
    private TextAreaWithTag updaterTextField;
    private RichTextTagsWithButton richTextField;
    /**
     * Starts empty, so a new event writes an empty kTxt until the user types or stored JSON is
     * loaded.
     */
    private String updaterText = "";
	/**
	 * Shared with resizeHeight, which stretches this label to the text field's height so both
	 * halves of the row line up.
	 */
	private Label ifPrefix;

    @Override
    public  void doAction() {
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put( KEY_TEXT, updaterText );
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        // A JSON without kTxt leaves the current text as it is instead of clearing it; a string
        // that is not valid JSON makes the JSONObject constructor throw.
        JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has(KEY_TEXT)) {
            updaterText = jsonObject.getString(KEY_TEXT);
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
        return updaterText;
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

	public String getUpdaterText() {
		return updaterText;
	}

	public void setUpdaterText( String updaterText ) {
		this.updaterText = updaterText;
	}

	@Override
	public HBox getActionLayout( int radius, int topMargin, int bottomMargin,
		int overrideRadiusLeftTop, int overrideRadiusLeftBottom ) {
		String color = ColorUtil.getHexStringFromColor( getColorPrimary() );
		String colorSecond = ColorUtil.getHexStringFromColor( getColorPrimaryDark() );

		HBox line = new HBox( 0.0d );
		ifPrefix = new Label( Messages.getString( "AutoUpdaterEvent.prefix" ) );
		// Only the left corners are rounded, with the caller's override radii, so the prefix joins
		// the value container whose right corners are rounded to 10.
		ifPrefix.setStyle(
		new StringBuilder()
		  .append( "-fx-background-color: " ).append( color ).append( ";" )
		  .append( "-fx-background-radius: " ).append( overrideRadiusLeftTop ).append( " 0 0 " ).append( overrideRadiusLeftBottom ).append( ";" )
		  .append( " -fx-pref-height: 36px;" )
		  .append( "-fx-padding: 0 0 0 20;" )
		  .append( "-fx-text-fill: #ffffff;" ).toString() );
		line.getChildren().add( ifPrefix );

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
		new StringBuilder()
		  .append( "-fx-background-color: " ).append( color ).append( ";" )
		  .append( "	-fx-pref-height: 36px;" )
		  .append( "-fx-padding: 0 10 0 10;" )
		  .append( "-fx-background-radius: 0 10 10 0;" )
		  .append( "-fx-text-fill: #ffffff;" ).toString() );

		updaterTextField = new TextAreaWithTag();
		updaterTextField.setColor( colorSecond, color );

		// The listener is attached before setText below, so loading a stored text that differs
		// from the field's current text goes through the same store, resize and error re-check as
		// typing. An edit that only changes letter case fails the equalsIgnoreCase test and is
		// neither stored nor resized.
		updaterTextField.getTextAreaPart().textProperty().addListener( ( observable, oldValue, newValue ) -> {
			if ( !oldValue.equalsIgnoreCase( newValue ) ) {
			  setUpdaterText( newValue );
			  resizeHeight();
			  reEvaluateErrorLabel( errorLabel );
			}
		});
		updaterTextField.setText( getUpdaterText() );
		// Covers the case where setText leaves the text unchanged and the listener does not fire,
		// so the prefix still gets its height.
		resizeHeight();
		valueContainer.getChildren().add( updaterTextField );
		line.getChildren().add( valueContainer );

		HBox.setMargin( ifPrefix, new Insets( topMargin, 0, bottomMargin, 0 ) );
		HBox.setMargin( valueContainer, new Insets( topMargin, 0, bottomMargin, 0 ) );

		return line;
	}

	/**
	 * Resizes the action height based on the amount of lines it contains.
	 */
	private void resizeHeight() {
		// fit must come first so getCalculatedHeight reflects the current lines; a calculated
		// height of 24, for example, gives the label 24 + 12 + 1 = 37.
		updaterTextField.fit(); // set the proper size of the component
		// then calculate the height + 12 + 1
		int height = updaterTextField.getCalculatedHeight() + ( 2 * HEIGHT_MARGIN ) + 1;
		// finally apply the height to the prefix label
		JavaFXUtils.setNodeExactHeight( ifPrefix, height );
	}

	/**
	 * Returns the same identifier that toJson writes under KEY_TYPE.
	 */
	@Override
	public String getActionType() {
		return TYPE;
	}
}
