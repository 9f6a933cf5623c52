package app.core.views;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Region;

/**
 * A context menu whose height is capped by its max height (setMaxHeight): longer menus scroll.
 */
public class MaxSizedContextMenu extends ContextMenu {

    public MaxSizedContextMenu() {
        skinProperty().addListener((observable, oldSkin, newSkin) -> capHeight());
        maxHeightProperty().addListener((observable, oldValue, newValue) -> capHeight());
    }

    private void capHeight() {
        Node content = getSkin() == null ? null : getSkin().getNode();
        if (content instanceof Region && getMaxHeight() > 0) {
            ((Region) content).setMaxHeight(getMaxHeight());
        }
    }
}
