package app.utils;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;

class WaitCursorTask implements Runnable {
	private final Runnable runnable;
	private final Scene scene;

	WaitCursorTask(Runnable runnable, Scene scene) {
		this.runnable = runnable;
		this.scene = scene;
	}

	// Shows the wait cursor, then runs the task on the FX thread and restores the default cursor.
	public void run() {
		Platform.runLater(new Runnable() {
			public void run() {
				scene.getRoot().setCursor(Cursor.WAIT);
			}
		});
		try {
			// The pause lets the FX thread show the wait cursor before the task, which runs on
			// that same thread, holds it.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Platform.runLater(new Runnable() {
			public void run() {
				runnable.run();
				scene.getRoot().setCursor(Cursor.DEFAULT);
			}
		});
	}
}
