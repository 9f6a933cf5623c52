/*
 * Starts the JavaFX application on its own thread over a freshly prepared data folder, then keeps
 * connecting to the device port until a ping is answered or a minute passes. The answer must carry
 * pongtp, and the data folder the program uses must be the prepared one.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestHost;
import app.core.api.Api;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import javafx.application.Application;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The program starts as it does for a user, from MainJavaFXApp with a fresh data folder, and its device
 * server answers.
 */
class MainJavaFXAppTest {

	@Test
	void startsAndTheDeviceServerAnswersPing() throws Exception {
		File data = TestHost.prepare();
		// Application.launch blocks until the application exits, so it gets a daemon thread that
		// does not hold the JVM open.
		Thread app = new Thread(() -> Application.launch(MainJavaFXApp.class), "app");
		app.setDaemon(true);
		app.start();

		String answer = null;
		// Connections are refused until the server is up, so the loop retries every 500 ms for at
		// most 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (answer == null && System.currentTimeMillis() < end) {
			try (Socket socket = new Socket("127.0.0.1", 12134)) {
				// Autoflush makes println send the line at once.
				new PrintWriter(socket.getOutputStream(), true).println("pingtp");
				answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			} catch (java.io.IOException notYet) {
				Thread.sleep(500);
			}
		}
		assertEquals("pongtp", new JSONObject(answer).getString(Api.COMMUNICATION_RESULT_EXRA_STRING));
		assertEquals(data.getAbsolutePath(), Api.getBaseDataDir());
	}
}
