package app.core.connection;

import static app.core.connection.DeviceKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A press runs the button's flow, a hold runs its hold action down and up, a slider's value goes to its
 * connector (a Windows audio source, through the services pipes the test plays) and the value comes back.
 */
class DevicePressTest {

	// the pipes of the Windows services helper, in the working folder: the program reads the first, writes the second
	static final File[] PIPES = { new File("\\\\\\\\.\\\\pipe\\\\TouchPortal"), new File("\\\\\\\\.\\\\pipe\\\\TPWrite") };
	/**
	 * A StringBuffer, because the daemon thread appends while the test thread reads.
	 */
	static final StringBuffer servicesGot = new StringBuffer();
	static OutputStream services;

	@BeforeAll
	static void setUp() throws Exception {
		for (File pipe : PIPES) {
			pipe.delete();
			// An old pipe is removed first, since mkfifo fails on an existing path.
			new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		}
		prepare();
		page("(main)");
		button(MAIN, 0, 0, b -> b.addAction(keys(0x41)));
		button(MAIN, 1, 0, b -> {
			b.setTitle("Hold");
			b.setHoldAction(keys(0x42));
		});
		button(MAIN, 2, 0, b -> {
			b.setTitle("Volume");
			// Control type 2 is what sets 2,0 apart from 3,0, which keeps the default and acts as
			// a button.
			b.setControlType(2);
			b.addConnector(volume("Speakers", "{0.0.1}"));
		});
		button(MAIN, 3, 0, b -> {
			b.setTitle("Mic"); // a button, not a slider
			b.addConnector(volume("Mic", "{0.0.9}"));
		});
		startServer(); // and the Windows services communication, on the pipes
		// Opening a FIFO blocks until its other end is opened, so the read end waits on a daemon
		// thread and the write end is opened only after startServer.
		daemon(() -> {
			try (FileInputStream in = new FileInputStream(PIPES[1])) {
				for (int c; (c = in.read()) != -1;) {
					servicesGot.append((char) c);
				}
			} catch (Exception e) {
			}
		});
		services = new FileOutputStream(PIPES[0]);
		// The program's request on the pipe is the sign that its side is open.
		await("the services connected", () -> servicesGot.toString().contains("listWindowsSourceIn"));
	}

	@AfterAll
	static void removePipes() {
		for (File pipe : PIPES) {
			pipe.delete();
		}
	}

	static KeyPressActionV2 keys(int code) {
		KeyPressActionV2 a = new KeyPressActionV2();
		a.addKeyValue(new RawKeyInfo((byte) code, "K"));
		return a;
	}

	static BaseAction volume(String source, String id) {
		return ActionFactory.getActionFromJsonString(new JSONObject().put("KEY_TYPE", SetVolumeWindowsAudioSourceAction.TYPE)
				.put("kS", source).put("kSi", id).toString());
	}

	/** A line the services helper writes to the program. */
	static void servicesSay(String line) throws Exception {
		services.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		services.flush();
	}

	static JSONObject awaitValue(int from, String id) throws Exception {
		return await("value of " + id, () -> pushes.stream().skip(from).filter(p -> p.startsWith("cval="))
				.map(p -> new JSONObject(p.substring(5))).filter(v -> v.getString("id").equals(id)).findFirst().orElse(null));
	}

	@Test
	void pressHoldAndSliderReachTheButtonsFlowHoldActionAndConnector() throws Exception {
		// Only log lines after this count, so an older key-up line cannot end the wait.
		int lines = stub().size();
		send("BTN", xy(0, 0));
		// Key 0x41 of button 0,0 is logged as 65.
		await("the press's key", () -> stub().stream().skip(lines).anyMatch("doRawKeyPressUpV2 65 0"::equals));
		send("BTND", xy(1, 0));
		// Key 0x42 of the hold is logged as 66; only its down line may appear before BTNU.
		await("the hold's key down", () -> stub().contains("doRawKeyPressDownV2 66 0"));
		assertTrue(!stub().contains("doRawKeyPressUpV2 66 0"), "held until the device lets go");
		send("BTNU", xy(1, 0));
		await("the hold's key up", () -> stub().contains("doRawKeyPressUpV2 66 0"));

		// The source list naming Speakers with id {0.0.1} is given before the slider moves.
		servicesSay("0101-[{\"deviceName\":\"Speakers\",\"deviceId\":\"{0.0.1}\"}]");
		int from = pushes.size();
		send("SLI", xy(2, 0).put("value", 40));
		// The slider's 40 reaches the helper in a volume request carrying the source id.
		await("the volume request", () -> servicesGot.toString().contains("volAudio:0040{0.0.1}"));
		servicesSay("0201-{\"id\":\"{0.0.1}\",\"vol\":0.4}");
		// The helper reports 0.4 and the device gets 40, as 0.25 gives 25 below.
		assertEquals(40, awaitValue(from, "connectorWinSourceVolumeSpeakers").getDouble("val"));
	}

	@Test
	void onlyASliderMovesItsConnectorAndOnlyConnectorsOnAPageGetValuesAlsoWithThePage() throws Exception {
		// Button 3,0 has a connector but no slider type; the last assertion checks that its id
		// never reached the helper.
		send("SLI", xy(3, 0).put("value", 70));
		int from = pushes.size();
		// Both sources come with a volume, but only Speakers has a connector on a page.
		servicesSay("0102-[{\"deviceName\":\"Headset\",\"deviceId\":\"{0.0.2}\",\"vol\":0.5},"
				+ "{\"deviceName\":\"Speakers\",\"deviceId\":\"{0.0.1}\",\"vol\":0.25}]");
		assertEquals(25, awaitValue(from, "connectorWinSourceVolumeSpeakers").getDouble("val"));

		int again = pushes.size();
		// Asking for the page again sends the connector's value once more, searched from again.
		requestPage("getCurrentPage", false);
		assertEquals(25, awaitValue(again, "connectorWinSourceVolumeSpeakers").getDouble("val"), "sent with the page");
		assertTrue(pushes.stream().noneMatch(p -> p.contains("Headset")), "Headset is on no page");
		assertTrue(!servicesGot.toString().contains("{0.0.9}"), "a button's connector is not moved");
	}
}
