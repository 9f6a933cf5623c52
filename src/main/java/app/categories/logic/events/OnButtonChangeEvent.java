/*
 * Defines a logic-category event tied to a grid button's state change, holding one flag for
 * whether it matches ON or OFF. The flag isValueSet is written and read under KEY_STATE_TRUEFALSE
 * in JSON, shown as text by getUserDataString, and edited through an On/Off combo box built in
 * getActionLayout. The combo box handler writes the selection straight back into the flag, so
 * later serialisation picks up what the user chose.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.json.JSONObject;

/**
 * <p>
 * This class holds information about an action of the logic category.
 * This action is an event that gets triggered when the state of a button
 * from the grid changes.
 * </p>
 *
 */
public class OnButtonChangeEvent extends BaseAction {
    private static final long serialVersionUID = -3805036215307498777L;

    /**
     * String identifier to identify this action type.
     */
    public static final String TYPE = "ON_BUTTON_STATE_CHANGE";

    /**
     * String identifier to display this action type's name.
     */
    public static final String PRETTY_TYPE = "On Button State Change";

    public static final int THEME_COLOR_INDEX = 0;

    /**
     * Key to be used for the ON/OFF state this event reacts to.
     */
    private static final String KEY_STATE_TRUEFALSE = "KEY_STATE_TRUEFALSE";

    /**
     * False by default, so a freshly created event is set to OFF until loaded JSON or the combo
     * box changes it.
     */
    private boolean isValueSet = false;

    /**
     * Replaced on every getActionLayout call; the action handler reads the selection from this
     * field.
     */
    private ComboBox<String> valueCombobox;

    @Override
    public void doAction() {
      // Not needed since it's an event
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put( KEY_STATE_TRUEFALSE, isValueSet );
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        // A JSON lacking the key keeps the current flag; a value under the key that is not a
        // boolean makes getBoolean throw.
        if (jsonObject.has(KEY_STATE_TRUEFALSE)) {
            isValueSet = jsonObject.getBoolean(KEY_STATE_TRUEFALSE);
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
        // The leading space stays in the result, so toDetailedString yields for example "[On
        // Button State Change]  ON" with two spaces.
        return (isValueSet ? " ON" : " OFF");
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
        return true;
    }

    @Override
    public boolean isEvent() {
      return true;
    }

	public boolean isValueSet() {
		return isValueSet;
	}

	public void setValueIsSet( boolean isSet ) {
		this.isValueSet = isSet;
	}

	@Override
	public VBox getActionLayout( int radius, int topMargin, int bottomMargin,
		int overrideRadiusLeftTop, int overrideRadiusLeftBottom ) {
		String color = ColorUtil.getHexStringFromColor( getColorPrimary() );
		String colorSecond = ColorUtil.getHexStringFromColor( getColorPrimaryDark() );
		// The single row is wrapped in a VBox, which is the return type this override declares.
		VBox lineContainer = new VBox( 0.0d );
		HBox line = new HBox( 0.0d );
		Label ifPrefix = new Label( Messages.getString( "OnButtonChangeEvent.prefix" ) );
		// Height is fixed at 36px through pref, min and max, and only the top-left corner is
		// rounded; the value container rounds the top-right, so the two form one header shape.
		ifPrefix.setStyle(
		new StringBuilder()
		  .append( "-fx-background-color: " ).append( color ).append( ";" )
		  .append( "-fx-background-radius: 10 0 0 0;" )
		  .append( " -fx-pref-height: 36px;" )
		  .append( " -fx-min-height: 36px;" )
		  .append( " -fx-max-height: 36px;" )
		  .append( "-fx-padding: 0 0 0 20;" )
		  .append( "-fx-text-fill: #ffffff;" ).toString() );
		line.getChildren().add( ifPrefix );

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
		new StringBuilder()
		  .append( "-fx-background-color: " ).append( color ).append( ";" )
		  .append( " -fx-pref-height: 36px;" )
		  .append( " -fx-min-height: 36px;" )
		  .append( " -fx-max-height: 36px;" )
		  .append( "-fx-padding: 0 10 0 10;" )
		  .append( "-fx-background-radius: 0 10 0 0;" )
		  .append( "-fx-text-fill: #ffffff;" ).toString() );

		valueCombobox = new ComboBox<String>();
		valueCombobox.setStyle(
		new StringBuilder()
		  .append( "-fx-background-color: " ).append( colorSecond ).append( ";" )
		  .append( "-fx-background-radius: 10 10 10 10;" )
		  .append( "-fx-border-width: 0px;" )
		  .append( "-fx-text-fill: #ffffff;" ).toString() );

		// List cells are reused, so empty or null cells must clear both text and style; otherwise
		// a recycled cell would keep an old label and the dark background.
		valueCombobox.setCellFactory( new Callback< ListView< String >, ListCell< String > >() {
			@Override
			public ListCell< String > call( ListView< String > list ) {
				return new ListCell< String >() {
					@Override
					protected void updateItem( String item, boolean empty ) {
						super.updateItem( item, empty );
						if ( !empty && item != null ) {
							setText( item );
							setStyle(
								new StringBuilder()
								  .append( "-fx-background-color: " ).append( colorSecond ).append( ";" ).toString()
							);
						} else {
							setText( null );
							setStyle( null );
						}
					}
				};
			}
		} );

		valueCombobox.setOnAction( new EventHandler<ActionEvent>() {
			@Override
			public void handle( ActionEvent event ) {
				// Any value other than the exact string "On" sets the flag to false, so "Off" maps
				// to OFF.
				setValueIsSet( valueCombobox.getValue().equals( "On" ) );
			}
		} );

		// The stored flag chooses the shown value before the items are added; a ComboBox accepts a
		// value even while its item list is still empty.
		valueCombobox.setValue( isValueSet ? "On" : "Off" );
		valueCombobox.getItems().add( "On" );
		valueCombobox.getItems().add( "Off" );
		valueContainer.getChildren().add( valueCombobox );
		line.getChildren().add( valueContainer );

		// The caller's top and bottom margins go on both halves so they stay vertically aligned.
		HBox.setMargin( ifPrefix, new Insets( topMargin, 0, bottomMargin, 0 ) );
		HBox.setMargin( valueContainer, new Insets( topMargin, 0, bottomMargin, 0 ) );
		lineContainer.getChildren().add( line );

		return lineContainer;
	}
}
