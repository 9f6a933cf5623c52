package app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Test helper: a fresh data folder (a new home with Documents/TouchPortal, where Api keeps its data), fresh
 * preferences, the device server on 127.0.0.1; and the JavaFX toolkit for tests that build views.
 */
public class TestHost {

	public static File prepare() throws IOException {
		File home = Files.createTempDirectory("tp-home").toFile();
		File data = new File(home, "Documents/TouchPortal");
		data.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		// This points Java preferences at the temporary home. It has to be set before anything
		// first reads preferences.
		System.setProperty("java.util.prefs.userRoot", new File(home, "prefs").getAbsolutePath());
		// No StreamElements OBS.Live here: a folder under its pipe's name makes the program find it closed.
		new File("\\\\\\\\.\\\\pipe\\\\StreamElementsObsLiveControllerServer").mkdirs();
		// Only this line is written. Every other setting keeps its default.
		Files.writeString(new File(data, "config.properties").toPath(), "usedNetworkInterface=127.0.0.1 (lo) \n");
		return data;
	}

	public static void startFx() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		try {
			Platform.startup(started::countDown);
		} catch (IllegalStateException alreadyStarted) {
			started.countDown();
		}
		// This keeps the toolkit alive after the last window closes, so later tests can still use
		// it.
		Platform.setImplicitExit(false);
		// The result is ignored. A toolkit that is slow to start only makes this wait up to 10 s.
		started.await(10, TimeUnit.SECONDS);
	}

	/** Waits (up to 30 s) until the condition holds. */
	public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each sleep, so a condition that already holds returns at
		// once.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
		}
	}

	/** Answers the first open dialog of the program that has a button of that text: see below. */
	public static String answerDialog(String buttonText) throws Exception {
		return answerDialog(buttonText, "");
	}

	/**
	 * Answers an open dialog of the program (app.core.alert.TPAlert) whose text contains the given part with its button
	 * of that text, as the user clicks it, once the program has shown one (up to 30 s). Returns the dialog's text.
	 */
	public static String answerDialog(String buttonText, String textPart) throws Exception {
		StringBuilder text = new StringBuilder();
		java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		for (long end = System.currentTimeMillis() + 30000; !done.get() && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
			try {
				// The window list is copied, because answering a dialog may close it while the
				// loop runs.
				onFx(() -> {
					for (javafx.stage.Window w : new java.util.ArrayList<>(javafx.stage.Window.getWindows())) {
						if (!(w instanceof app.core.alert.TPAlert) || done.get()) {
							continue;
						}
						StringBuilder labels = new StringBuilder();
						// Label texts are joined without a separator. An empty textPart matches
						// any dialog.
						w.getScene().getRoot().lookupAll(".label")
								.forEach(l -> labels.append(((javafx.scene.control.Label) l).getText()));
						for (javafx.scene.Node n : w.getScene().getRoot().lookupAll(".button")) {
							if (buttonText.equals(((javafx.scene.control.Button) n).getText()) && !done.get()
									&& labels.toString().contains(textPart)) {
								text.append(labels);
								done.set(true);
								// The click is posted for a later FX turn, so onFx returns even
								// when the button's handler blocks.
								javafx.application.Platform.runLater(((javafx.scene.control.Button) n)::fire);
							}
						}
					}
				});
			} catch (IllegalStateException toolkitNotStartedYet) {
			}
		}
		if (!done.get()) {
			throw new AssertionError("no dialog with the button " + buttonText);
		}
		return text.toString();
	}

	/**
	 * Answers the open native (GTK) file chooser as a user does: double-clicks its selected row. The chooser opens
	 * in the folder the program remembers (Pref lastUsedFileLocation); with one file there, that file is selected.
	 */
	public static void openSelectedFileInChooser() throws Exception {
		java.awt.Robot robot = new java.awt.Robot();
		java.awt.Rectangle screen = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(300)) {
			java.awt.image.BufferedImage shot = robot.createScreenCapture(screen);
			// Only every second row is scanned. A run of 300 matching pixels counts as the row.
			for (int y = 0; y < shot.getHeight(); y += 2) {
				for (int x = 0, run = 0; x < shot.getWidth(); x++) {
					run = (shot.getRGB(x, y) & 0xffffff) == 0x3584e4 ? run + 1 : 0; // GTK's selected row
					if (run == 300) {
						// The mouse moves to the middle of the run. Two clicks 60 ms apart make a
						// double-click.
						robot.mouseMove(x - 150, y);
						for (int click = 0; click < 2; click++) {
							robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
							robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
							robot.delay(60);
						}
						return;
					}
				}
			}
		}
		throw new IllegalStateException("no file chooser with a selected file");
	}

	/** Runs on the JavaFX thread and waits for it. */
	public static void onFx(Runnable runnable) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		Platform.runLater(() -> {
			try {
				runnable.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new IllegalStateException("JavaFX thread did not answer");
		}
		// Exceptions are rethrown unchanged. Errors are wrapped in an AssertionError.
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}
}
