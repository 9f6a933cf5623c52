/*
 * Runs the program against a fake device that listens on a loopback socket, with USB chosen as the
 * connection, so the program itself opens the link. The accept loop records every line the program
 * writes into got and counts connections, and it answers pings only while answerPings is set. The
 * tests write requests through toProgram, which always points at the newest connection. The first
 * test checks the adb forward, a page and a key press, and the second checks the reconnect that
 * follows when pings go unanswered.
 */
package app.core.connection;

import static app.core.connection.DeviceKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.KeyPressActionV2;
import app.core.MainJavaFXApp;
import app.core.utilities.Pref;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With USB as the last used connection the program forwards the port through adb and connects to the device,
 * which sends its requests and gets its pushes on that one connection, kept alive by pings.
 */
class UsbConnectionTest {

	/**
	 * Every line received from the program, in arrival order, across all connections; it is
	 * copy-on-write because reader threads add while tests stream it.
	 */
	static final List<String> got = new CopyOnWriteArrayList<>();
	/**
	 * Counts accepted sockets, so a value of 2 means the program reconnected once.
	 */
	static final AtomicInteger connections = new AtomicInteger();
	/**
	 * When cleared, pings are still recorded but no pongtp goes back.
	 */
	static volatile boolean answerPings = true;
	/**
	 * Replaced at each accept, so the tests always write to the latest connection; it stays null
	 * until the program first connects.
	 */
	static volatile PrintWriter toProgram;
	static int port;

	@BeforeAll
	static void setUp() throws Exception {
		prepare();
		page("(main)");
		button(MAIN, 0, 0, b -> {
			b.setTitle("Enter");
			KeyPressActionV2 key = new KeyPressActionV2();
			key.addKeyValue(new RawKeyInfo((byte) 0x0D, "Enter"));
			b.addAction(key);
		});
		// Port 0 picks a free port, which is then saved as the USB port the program connects to.
		ServerSocket device = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		port = device.getLocalPort();
		Pref.get().setPortUsb(port);
		Pref.get().setLastUsedConnectionType("USB");
		daemon(() -> {
			while (true) {
				try {
					Socket s = device.accept();
					// Counted before the writer is set, so a test that sees toProgram on a second
					// connection also sees the count at 2.
					connections.incrementAndGet();
					toProgram = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
					daemon(() -> {
						try {
							// Captured once so that pongs answer on this socket even after a
							// reconnect replaces toProgram.
							PrintWriter out = toProgram;
							for (String line; (line = reader(s).readLine()) != null;) {
								got.add(line);
								if (line.equals("pingtp") && answerPings) {
									out.println("pongtp");
								}
							}
						} catch (Exception e) {
						}
					});
				} catch (Exception e) {
					// Ends the accept loop if accept throws.
					return;
				}
			}
		});
		// Starts the program's communication thread, which reads the saved USB choice and port.
		new MainJavaFXApp().initCommunicationThread();
		// Nothing can be sent until the program has connected and toProgram is set.
		await("the program's USB connection", () -> toProgram);
	}

	/**
	 * Skips the first from lines, so a page pushed before the request (for example by the other
	 * test) is not taken; if got held 5 lines, skip(5) looks only at newer ones.
	 */
	static JSONObject awaitPage(int from) throws InterruptedException {
		return pageOf(await("a page over USB", () -> got.stream().skip(from).filter(l -> l.startsWith("ufp=")).findFirst()
				.orElse(null)));
	}

	@Test
	void theDeviceGetsItsPageAndPressesOverAdb() throws Exception {
		// The adb command is checked through the recorded command lines, with the same number as
		// both the local and the device port.
		assertTrue(stub().contains("cmd.exe /c adb.exe forward tcp:" + port + " tcp:" + port), stub().toString());
		int from = got.size();
		toProgram.println(message("PAGE", new JSONObject().put("pageId", "getCurrentPage"), false));
		JSONObject page = awaitPage(from);
		assertEquals("Enter", page.getJSONArray("BUTTONS").getJSONArray(0).getJSONObject(0).getString("T"));
		toProgram.println(message("BTN", xy(0, 0), false));
		await("the press's key", () -> stub().contains("doRawKeyPressUpV2 13 0"));
		// Looks for a ping among lines received after from, so a ping left by an earlier test does
		// not count.
		await("a ping", () -> got.stream().skip(from).anyMatch("pingtp"::equals));
		assertTrue(pushes.isEmpty(), "nothing over Wi-Fi: " + pushes);
	}

	@Test
	void aDeviceThatStopsAnsweringPingsIsConnectedAgain() throws Exception {
		toProgram.println(message("PING", new JSONObject().put("ping", "pingtp"), false)); // an app that pings back
		await("a ping", () -> got.contains("pingtp"));
		// From here pings go unanswered, which is what should make the program drop and redo the
		// connection.
		answerPings = false;
		// Counts forwards made so far, so the check after the reconnect needs at least one more.
		long forwards = stub().stream().filter(l -> l.contains("adb.exe forward")).count();
		await("a new connection", () -> connections.get() == 2);
		assertTrue(stub().stream().filter(l -> l.contains("adb.exe forward")).count() > forwards, "adb forward again");
		answerPings = true;
		int from = got.size();
		toProgram.println(message("PAGE", new JSONObject().put("pageId", "getCurrentPage"), false));
		assertEquals("(main)", awaitPage(from).getString("KEY_TITLE"));
	}
}
