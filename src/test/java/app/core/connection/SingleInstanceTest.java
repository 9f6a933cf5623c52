package app.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.MainJavaFXApp;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program runs once. A second start (another JVM, same user) finds the device port taken, asks the
 * first one to restore its windows, and ends; when the port is taken by another application, the user is told.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SingleInstanceTest {

	@BeforeAll
	static void startTheFirstInstance() throws Exception {
		File data = TestHost.prepare();
		// Appended, so the settings TestHost.prepare() wrote are kept.
		Files.writeString(new File(data, "config.properties").toPath(), "firstTimeStart=false\n", StandardOpenOption.APPEND);
		// Application.launch blocks until the program ends and can run only once per JVM. So the
		// first instance runs on a daemon thread, and the second start needs another JVM.
		Thread app = new Thread(() -> Application.launch(MainJavaFXApp.class), "app");
		app.setDaemon(true);
		app.start();
		TestHost.waitFor("main window", () -> MainStage.ref != null && MainStage.ref.isShowing());
	}

	/** The second start: the program, started as its launcher does (JavaFX on the class path, as in this test). */
	public static void main(String[] args) {
		// Entry point of the second JVM, started by the first test.
		Application.launch(MainJavaFXApp.class, args);
	}

	/** The class path of this test run (a launcher may load the tests through its own class loader). */
	static String classPath() throws Exception {
		StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
		// Adds the loader's own entries, since java.class.path may not hold the test classes.
		if (SingleInstanceTest.class.getClassLoader() instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) SingleInstanceTest.class.getClassLoader()).getURLs()) {
				path.append(File.pathSeparator).append(Paths.get(url.toURI()));
			}
		}
		return path.toString();
	}

	@Test
	@Order(1)
	void aSecondStartRestoresTheFirstOnesWindowAndEnds() throws Exception {
		TestHost.onFx(() -> {
			// Iconified and hidden, so the restore can be seen on the window.
			MainStage.ref.setIconified(true);
			MainStage.ref.hide();
		});
		// Uses the same home folder and preferences root, so the second start reads the same
		// settings and device port as the first.
		Process second = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dtp.os=windows", "-Duser.home=" + System.getProperty("user.home"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", classPath(), getClass().getName())
				.redirectErrorStream(true).redirectOutput(new File(System.getProperty("user.home"), "second.log")).start();
		try {
			// The window shown again and not iconified shows that the restore request reached the
			// first instance.
			TestHost.waitFor("first window restored", () -> MainStage.ref.isShowing() && !MainStage.ref.isIconified());
			assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second start did not end");
			assertEquals(0, second.exitValue());
		} finally {
			// A second start that did not end is killed so it does not outlive the test. This does
			// nothing once it has ended.
			second.destroy();
		}
	}

	@Test
	@Order(2)
	void aPortTakenByAnotherApplicationIsReported() throws Exception {
		// This socket plays the other application holding the device port.
		try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Pref.get().setPortOne(other.getLocalPort());
			// Must run after Order(1), because it moves port one away from the first instance.
			new ServerThread().start();
			other.setSoTimeout(30000);
			try (Socket s = other.accept()) {
				assertEquals("restore", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				// An answer that is not the program's own answer to "restore" makes the new start
				// report the port as taken by another application.
				s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
			}
			String message = TestHost.answerDialog("OK", "already in use by a different application");
			assertFalse(message.isEmpty());
		}
	}
}
