/*
 * Defines an action that sets either the foreground or the background color from two stored
 * integers. "kFB" selects which color (1 picks background, any other value foreground), and "kC"
 * holds the packed RGB int from the color picker; both default to 1. doAction decodes the int into
 * an AWT Color and converts it with ColorUtil to a JavaFX color. It scales the 0 to 1 channels
 * back to 0 to 255 and sends the matching script with id 10051 or 10052.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopSetColorCurrentBrushAction extends BaseAction {

    private static final long serialVersionUID = 1496522266472244450L;
    public final static String TYPE = "PS_SET_CURRENT_COLOR";
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    private final static String KEY_FORE_OR_BACK = "kFB";
    private final static String KEY_COLOR = "kC";
    
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    
    public PhotoShopSetColorCurrentBrushAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Set Layer Blendmode");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_brush_color"));
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        // The default 1 matches the background option's key in the layout list.
        addData(KEY_FORE_OR_BACK, 1);
        addData(KEY_COLOR, 1);
    }

    @Override
    public void doAction() {
        int colormode = (int)getData(KEY_FORE_OR_BACK);
        int colorvalue = (int)getData(KEY_COLOR);
        // new Color(int) takes red from bits 16 to 23, green from 8 to 15 and blue from 0 to 7 and
        // ignores the top byte, so the default 1 means red 0, green 0, blue 1.
        Color oldColor = new Color(colorvalue);
        javafx.scene.paint.Color color = ColorUtil.convertAwtColorToJavaFXColor(oldColor);
        // Only exactly 1 selects the background branch; 0 or any other stored value goes to the
        // foreground branch, in line with the list keys built in getActionLayout.
        if(colormode == 1)
            Photoshop.get().doAction(10051, PhotoshopScriptBank.getScriptSetCurrentBackgroundColor
                    ((int)(color.getRed()*255), (int)(color.getGreen()*255), (int)(color.getBlue()*255)));
        else
            Photoshop.get().doAction(10052, PhotoshopScriptBank.getScriptSetCurrentForegroundColor
                    ((int)(color.getRed()*255), (int)(color.getGreen()*255), (int)(color.getBlue()*255)));
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        
        // Key 0 is foreground and key 1 is background; the chosen key is stored as is under kFB.
        ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
        options.add(new IntStringPair(0, Messages.getString("Photoshop.foreground_color")));
        options.add(new IntStringPair(1, Messages.getString("Photoshop.background_color")));
        
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(1, 
                Messages.getString("PhotoShopSetColorCurrentBrushAction.prefix_which_color"), true);
        container.addList(2, IntStringPair.class,
        		getColorType((int)getData(KEY_FORE_OR_BACK)), options, (option) ->{
        	updateData(KEY_FORE_OR_BACK, ((IntStringPair)option).getKey());
        });
        container.addLabel(2, 
                Messages.getString("PhotoShopSetColorCurrentBrushAction.prefix_color"), true);
        // Whatever int the picker callback delivers is stored unchanged under kC and later decoded
        // by new Color(int) in doAction.
        container.addColorPicker(3, (int)getData(KEY_COLOR), (value)->{
        	updateData(KEY_COLOR, value);
        });
        return container;
    }
    
    /**
     * Rebuilds the option that matches the stored selector so the list opens on it: 1 gives
     * background, and anything else gives foreground.
     */
    private IntStringPair getColorType(int id){
    	if(id == 1){
    		return new IntStringPair(1, Messages.getString("Photoshop.background_color"));
    	}
    	return new IntStringPair(0, Messages.getString("Photoshop.foreground_color"));
    }

}
