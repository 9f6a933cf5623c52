package app.mainscreen.views;

import javafx.scene.layout.VBox;

/**
 * Defines a simple base class for all views that might cover the whole workarea.
 *
 */
public class BaseMainScreenView extends VBox {
	public static final int WIDTH = 270;
	public static final int SIDE_PANEL_MARGIN = 16;

	/**
	 * Every hook is a no-op, so subclasses override only the ones they need.
	 */
	public void cleanup() {
	}
	
	public void handleSelectAll() {
	}
	
	public void handleCopy() {
	}
	
	public void handlePaste() {
	}
	
	public void handleKeyDelete() {
	}
	
	public void handleKeyEscape() {
	}
	
	public void updateVisuals() {
	}
}
