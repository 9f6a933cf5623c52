/*
 * Installs a mouse event filter on a stage's scene. The filter changes the cursor within 6 pixels
 * of an edge or corner, and when a press starts there it resizes and moves the stage during the
 * drag, within the given limits. The listener is kept in the stage's properties under a fixed key,
 * so a second call detaches the earlier one; it follows scene changes by moving its filter to the
 * new scene.
 */
package app.utils;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Lets an undecorated window be resized by dragging its edges and corners.
 */
public class ResizeHelper {

    private static final String KEY = "app.utils.ResizeHelper";
    private static final int BORDER = 6;

    public static void addResizeListener(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
        ResizeListener listener = new ResizeListener(stage, minWidth, minHeight, maxWidth, maxHeight);
        // put returns the listener stored by an earlier call, which is detached so that two
        // filters do not resize the same stage.
        Object old = stage.getProperties().put(KEY, listener);
        if (old instanceof ResizeListener) {
            ((ResizeListener) old).detach();
        }
        listener.attach(stage.getScene());
        stage.sceneProperty().addListener((observable, oldScene, newScene) -> {
            // Only the listener currently stored for the stage moves to a new scene; a replaced
            // one stays detached, although its scene listener remains registered.
            if (stage.getProperties().get(KEY) == listener) {
                listener.detach();
                listener.attach(newScene);
            }
        });
    }

    private static class ResizeListener implements EventHandler<MouseEvent> {
        private final Stage stage;
        private final double minWidth, minHeight, maxWidth, maxHeight;
        private Scene scene;
        private Cursor cursor = Cursor.DEFAULT;
        private boolean resizing = false;
        private double startX, startY, startWidth, startHeight, startStageX, startStageY;

        ResizeListener(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
            this.stage = stage;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        void attach(Scene newScene) {
            scene = newScene;
            if (scene != null) {
                // A filter sees mouse events before the nodes under the pointer, so a press or
                // drag consumed near an edge never reaches them.
                scene.addEventFilter(MouseEvent.ANY, this);
            }
        }

        void detach() {
            if (scene != null) {
                scene.removeEventFilter(MouseEvent.ANY, this);
                scene = null;
            }
        }

        @Override
        public void handle(MouseEvent event) {
            // While the stage is maximized, full screen or not resizable, events pass through
            // untouched and the cursor is left as it was.
            if (stage.isMaximized() || stage.isFullScreen() || !stage.isResizable()) {
                return;
            }
            if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
                Cursor newCursor = cursorAt(event.getSceneX(), event.getSceneY());
                if (newCursor != cursor) {
                    cursor = newCursor;
                    scene.setCursor(cursor);
                }
            } else if (event.getEventType() == MouseEvent.MOUSE_EXITED_TARGET && event.getTarget() == scene && !resizing) {
                cursor = Cursor.DEFAULT;
                scene.setCursor(cursor);
            } else if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                cursor = cursorAt(event.getSceneX(), event.getSceneY());
                // A press away from the border leaves resizing false and the event unconsumed, so
                // the content handles it normally.
                resizing = cursor != Cursor.DEFAULT;
                if (resizing) {
                    // Screen coordinates are used because the stage moves during west or north
                    // resizing, which would shift scene coordinates under the pointer.
                    startX = event.getScreenX();
                    startY = event.getScreenY();
                    startWidth = stage.getWidth();
                    startHeight = stage.getHeight();
                    startStageX = stage.getX();
                    startStageY = stage.getY();
                    event.consume();
                }
            } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && resizing) {
                double dx = event.getScreenX() - startX;
                double dy = event.getScreenY() - startY;
                if (cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE) {
                    stage.setWidth(clamp(startWidth + dx, minWidth, maxWidth));
                }
                if (cursor == Cursor.S_RESIZE || cursor == Cursor.SE_RESIZE || cursor == Cursor.SW_RESIZE) {
                    stage.setHeight(clamp(startHeight + dy, minHeight, maxHeight));
                }
                if (cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE) {
                    // The right edge stays put. With start x 100, width 400 and dx = -50, the
                    // width becomes 450 and x becomes 100 + 400 - 450 = 50; a clamped width moves
                    // x only by what was applied.
                    double width = clamp(startWidth - dx, minWidth, maxWidth);
                    stage.setX(startStageX + startWidth - width);
                    stage.setWidth(width);
                }
                if (cursor == Cursor.N_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.NE_RESIZE) {
                    double height = clamp(startHeight - dy, minHeight, maxHeight);
                    stage.setY(startStageY + startHeight - height);
                    stage.setHeight(height);
                }
                event.consume();
            } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED && resizing) {
                resizing = false;
                event.consume();
            }
        }

        private Cursor cursorAt(double x, double y) {
            double width = scene.getWidth();
            double height = scene.getHeight();
            // Corners are tested first, so a point near two edges gets a diagonal cursor; in an
            // 800x600 scene, (797, 3) gives NE_RESIZE.
            boolean left = x < BORDER, right = x > width - BORDER;
            boolean top = y < BORDER, bottom = y > height - BORDER;
            if (top && left) return Cursor.NW_RESIZE;
            if (top && right) return Cursor.NE_RESIZE;
            if (bottom && left) return Cursor.SW_RESIZE;
            if (bottom && right) return Cursor.SE_RESIZE;
            if (left) return Cursor.W_RESIZE;
            if (right) return Cursor.E_RESIZE;
            if (top) return Cursor.N_RESIZE;
            if (bottom) return Cursor.S_RESIZE;
            return Cursor.DEFAULT;
        }

        private static double clamp(double value, double min, double max) {
            // If min exceeds max, min wins.
            return Math.max(min, Math.min(max, value));
        }
    }
}
