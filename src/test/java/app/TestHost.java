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
		System.setProperty("java.util.prefs.userRoot", new File(home, "prefs").getAbsolutePath());
		// No StreamElements OBS.Live here: a folder under its pipe's name makes the program find it closed.
		new File("\\\\\\\\.\\\\pipe\\\\StreamElementsObsLiveControllerServer").mkdirs();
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
		Platform.setImplicitExit(false);
		started.await(10, TimeUnit.SECONDS);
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
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}
}
