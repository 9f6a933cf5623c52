package app.core.views;

import app.core.objects.TouchObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Base control view
 * Common base class for control views. They share same basic visual
 * operations like move, drag and drop
 */
public abstract class BaseControlView extends StackPane implements DropTargetListener {

	// Time constant for move and drag animation
	public static final int CONTROL_ANIMATION_SPEED_DRAG = 250;
	
    /**
     * Interface for informing the user when a file was dropped on to this control
     * via AWT drag drop (see {@link DropTargetListener})
     */
    public interface DropListener {
        /**
         * Receives only the first file of a drop. The JavaFX path passes an absolute path, while
         * the AWT path passes File.getPath() as delivered.
         */
        public void onFileDrop(String fileName);
    }

    /** Are we accepting file drops? */
    private boolean acceptsDrop = false;

    /** Listener for file drops */
    private DropListener listener;

	/** Grid coordinates (x/y) */
	protected int gridX = -1;
	/**
	 * Both stay at -1 until setGrid is called.
	 */
	protected int gridY = -1;

	/** Is this view undefined yet or already set? */
	public boolean isUndefined = true;

	/** Set visual properties from a data object */
	public abstract void setVisualsFrom(TouchObject data, int x, int y, int w, int h, boolean visible, double alpha, int zorder, float fontsize);
	/** Is this object undefined yet? */
	public abstract boolean isUndefined();
	/** Get the width of this control view without any scaling */
	public abstract double getButtonWidth();
	/** Get the height of this control view without any scaling */
	public abstract double getButtonHeight();
	/** Reset to default visual style */
	public abstract void toDefault();


	/**
	 * Standard constructor
	 */
	public BaseControlView() {
		// Setup drag and drop facilities
		setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                /* data is dragged over the target */

                // Accept it only if it is  not dragged from the same node
                // and if it has file data
                if (event.getGestureSource() != this &&
                        event.getDragboard().hasFiles()) {
                    // allow for both copying and moving, whatever user chooses
                    event.acceptTransferModes(TransferMode.ANY);
                }

                // Consumed whether or not it was accepted, so enclosing nodes never see this
                // drag-over.
                event.consume();
            }
        });

		setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                // data dropped
                // If there is a file on the dragboard, read it and use it
                Dragboard db = event.getDragboard();
                // A drop with files counts as completed even when no listener is registered.
                boolean success = false;
                if (db.hasFiles()) {
                	// Only the first file is reported; any further files in the drop are ignored.
                	if (listener != null) listener.onFileDrop(db.getFiles().get(0).getAbsolutePath());
                	success = true;
                }

                // let the source know whether the file was successfully
                // transferred and used
                event.setDropCompleted(success);
                event.consume();
            }
        });
	}

	/**
	 * Destroy the view
	 */
	public void destroy() {
		// Only the listener and the JavaFX handlers are cleared. The acceptsDrop flag is
		// untouched, so an AWT drop still completes but informs nobody.
		listener = null;
		// Remove drag & drop listeners
		setOnDragOver(null);
		setOnDragDropped(null);
	}

	/**
	 * Return grid X of this element
	 * @return
	 */
	public int getGridX() { return gridX; }

	/**
	 * Return grid Y of this element
	 * @return
	 */
	public int getGridY() { return gridY; }

	/**
	 * Update grid positions
	 * @param x
	 * @param y
	 */
	public void setGrid(int x, int y)
	{
		this.gridX = x;
		this.gridY = y;
	}

    // -------------------------------------------------------------------------
    // AWT DnD stuff
    // -------------------------------------------------------------------------

    @Override
    public void dragEnter(DropTargetDragEvent dtde) { }
    @Override
    public void dragExit(DropTargetEvent dte) { }
    @Override
    public void dragOver(DropTargetDragEvent dtde) { }

    @Override
    public void drop(DropTargetDropEvent event) {
        // Only the AWT path honours enableDrop/disableDrop; the JavaFX handlers above stay active
        // until destroy.
        if (!acceptsDrop) return;

        try {
            Transferable tr = event.getTransferable();
            DataFlavor[] flavors = tr.getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                // The first flavor that is a Java file list is used, and the remaining flavors are
                // not examined.
                if (flavors[i].isFlavorJavaFileListType()) {
                    // AWT requires acceptDrop before getTransferData; reading the data first would
                    // fail.
                    event.acceptDrop(DnDConstants.ACTION_COPY);

                    // Get a useful list
                    List list = (List)tr.getTransferData(flavors[i]);
                    // Get first file
                    String file = ((File)list.get(0)).getPath();

                    // Completion is reported before the listener is informed.
                    event.dropComplete(true);

                    // Inform listener!
                    if (listener != null) listener.onFileDrop(file);
                    return;
                }
            }
            System.out.println("Drop failed: "+event);
            // Nothing in the transfer is a file list, so the drop is refused.
            event.rejectDrop();
        } catch (Exception e) {
            // This also covers an empty file list, where get(0) throws and the drop is rejected.
            e.printStackTrace();
            event.rejectDrop();
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) { }

    /**
     * Enable file drop feature
     */
    public void enableDrop() { acceptsDrop = true; }

    /**
     * Disable file drop feature
     */
    public void disableDrop() { acceptsDrop = false; }

    /**
     * Is file drop enabled?
     * @return
     */
    public boolean isDropEnabled() { return acceptsDrop; }

    /**
     * Set the listener for file drop
     * @param listener
     */
    public void setListener(DropListener listener) {
        this.listener = listener;
    }


    // --

	/**
	 * Move control view to new position (animated)
	 *
	 * @param x
	 * @param y
	 */
    public void moveTo(int x, int y) {
		// Animate view to new position
		TranslateTransition tt = new TranslateTransition();
		tt.setNode(this);
		// The target translation is relative to the layout position and truncated to whole pixels.
		// For example, layoutX 100.6 and x 300 give toX 199.
		tt.setToX(((int)(x-getLayoutX())));
		tt.setToY(((int)(y-getLayoutY())));
		// One animation lasts CONTROL_ANIMATION_SPEED_DRAG milliseconds, here 250 ms.
		tt.setDuration(new Duration(CONTROL_ANIMATION_SPEED_DRAG));
		tt.setInterpolator(Interpolator.EASE_BOTH); // Use smooth curve
		// No start value is set, so the animation begins at the node's current translation.
		tt.playFromStart();
	}


	/**
	 * Reset the current translation (animated)
	 */
	public void resetTranslation() {
		// Animate view back to origin
		TranslateTransition tt = new TranslateTransition();
		tt.setNode(this);
		// A translation of zero puts the view back at its layout position.
		tt.setToX(0);
		tt.setToY(0);
		tt.setDuration(new Duration(CONTROL_ANIMATION_SPEED_DRAG));
		tt.setInterpolator(Interpolator.EASE_BOTH); // Use smooth curve
		tt.playFromStart();
	}

}
