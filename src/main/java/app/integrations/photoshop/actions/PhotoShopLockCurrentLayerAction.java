/*
 * Defines an action that locks or unlocks the current layer, depending on one stored boolean. The
 * constructor stores false under "kSB", and the layout's drop-down writes the user's choice back
 * through updateData. doAction reads that flag to build the lock script, which it sends with id
 * 1007. getOptionType maps the stored boolean onto the matching option, so the list opens on the
 * saved choice.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopLockCurrentLayerAction extends BaseAction {

    private static final long serialVersionUID = 1491393266472244450L;
    public final static String TYPE = "PS_LOCK_CURRENT_LAYER";
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    /**
     * Data key shared by the constructor, doAction and the layout, so all three read and write the
     * same entry.
     */
    private final static String KEY_SHOULD_LOCK_VALUE = "kSB";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    
    public PhotoShopLockCurrentLayerAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Lock Layer");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_lock_current_layer"));
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        // The default is false, so a new action sends the unlock variant of the script until the
        // user picks enable.
        addData(KEY_SHOULD_LOCK_VALUE, false);
    }

    @Override
    public void doAction() {
        // Unboxing cast: a missing entry throws NullPointerException, and a value of another type
        // throws ClassCastException.
        boolean shouldLock = (boolean) getData(KEY_SHOULD_LOCK_VALUE);
        Photoshop.get().doAction(1007, PhotoshopScriptBank.getScriptLockCurrentLayer(shouldLock));
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        // Option key 0 stands for disable and key 1 for enable; the callback below turns key 1
        // into true and any other key into false.
        ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
        options.add(new IntStringPair(0, Messages.getString("General_disable")));
        options.add(new IntStringPair(1, Messages.getString("General_enable")));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addList(1, IntStringPair.class, getOptionType((boolean) getData(KEY_SHOULD_LOCK_VALUE)), options, (value) -> {
            updateData(KEY_SHOULD_LOCK_VALUE, (((IntStringPair) value).getKey() == 1));
        });
        container.addLabel(3, Messages.getString("PhotoShopLockCurrentLayerAction.postfix"), true);
        return container;
    }

    /**
     * Returns a new pair whose key and label match the list entries built above: true gives (1,
     * enable) and false gives (0, disable).
     */
    private IntStringPair getOptionType(boolean shouldLock) {
        if (shouldLock) {
            return new IntStringPair(1, Messages.getString("General_enable"));
        }
        return new IntStringPair(0, Messages.getString("General_disable"));
    }
}
