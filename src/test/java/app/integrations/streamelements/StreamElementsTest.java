package app.integrations.streamelements;

import static app.integrations.obs.IntegrationsKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * StreamElements OBS.Live has no stand-in. Its Windows named pipe is, here, a file of that name in the working
 * directory: a FIFO in its place takes the commands the program writes. What OBS.Live reports is read from the pipe by
 * StreamElementsCommunicationThread.handleIncomingMessage, which the test calls with OBS.Live's messages.
 */
class StreamElementsTest {

	/**
	 * Outside Windows the backslashes are ordinary name characters, so this is one file in the
	 * working directory.
	 */
	static final File PIPE = new File("\\\\\\\\.\\\\pipe\\\\StreamElementsObsLiveControllerServer"); // as the program names it
	static final List<JSONObject> sent = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		prepare(); // TestHost puts a folder there: OBS.Live closed
		// Fails unless the folder from prepare() is there. It must be gone before mkfifo can
		// create the FIFO.
		Files.delete(PIPE.toPath());
		// mkfifo needs a POSIX system. Exit code 0 means the FIFO exists.
		assertEquals(0, new ProcessBuilder("mkfifo", PIPE.getPath()).inheritIO().start().waitFor());
		daemon(() -> {
			// Opening a FIFO for reading waits for a writer. readLine returns null once the writer
			// closes it.
			try (BufferedReader in = Files.newBufferedReader(PIPE.toPath())) {
				for (String line; (line = in.readLine()) != null;) {
					sent.add(new JSONObject(line));
				}
			} catch (Exception e) {
				// the test ends
			}
		});
		startProgram(); // ServerThread connects to OBS.Live on Windows
		// command(0) is "" until something arrives, so polling it is always possible.
		await("the state query", () -> command(0).equals("SYS$QUERY:STATE"));
	}

	@AfterAll
	static void restore() throws Exception {
		Files.deleteIfExists(PIPE.toPath());
		// The folder from prepare() is put back, so what runs later finds OBS.Live closed again.
		PIPE.mkdirs();
	}

	@Test
	void pressSendsTheCommandsToObsLive() throws Exception {
		// sent keeps earlier commands, such as the state query, so this test's commands start
		// here.
		int from = sent.size();
		press(0, json("STREAM_ELEMENTS_ALERT_ACTION", "kO", 1), json("STREAM_ELEMENTS_EMPTY_CUP_ACTION"),
				json("STREAM_ELEMENTS_KAPPA_GEN_ACTION", "kO", 2), json("STREAM_ELEMENTS_MEDIA_REQUEST_ACTION", "kO", 2),
				json("STREAM_ELEMENTS_SET_VOLUME_ACTION", "kV", 40), json("STREAM_ELEMENTS_CHANGE_VOLUME_ACTION", "kV", -5),
				json("STREAM_ELEMENTS_RELOAD_OVERLAYS_ACTION"));
		await("7 commands", () -> sent.size() >= from + 7);
		assertEquals(List.of("alerts-mute-on", "cup-empty", "kappagen", "media-request-off", "media-request-set-volume-level-percent",
				"media-request-nudge-volume-down", "overlays-reload"), sent.subList(from, from + 7).stream().map(m -> m.getJSONObject("payload")
						.getJSONObject("command").getString("name")).toList());
		assertEquals("com.streamelements.obslive", sent.get(from).getString("target"));
		// "kO" 2 for kappagen arrives as value 2.
		assertEquals(2, data(from + 2).getInt("value"));
		assertEquals(40, data(from + 4).getInt("value"));
		// The -5 of the change action becomes a "nudge-volume-down" command with a positive step
		// of 5.
		assertEquals(5, data(from + 5).getInt("step"));
		assertEquals("On", state("com.streamelements.obslive.media-request")); // registered when connected
	}

	@Test
	void reportedStatesChangeTheStatesAndRunTheirEvents() throws Exception {
		// when OBS.Live reports its alerts muted, button 1 empties the cup
		button(1, List.of(), List.of(json("STREAM_ELEMENTS_ON_MUTE_EVENT", "kO", 1), json("STREAM_ELEMENTS_EMPTY_CUP_ACTION")));
		int before = sent.size();
		// two reports in one read of the pipe, each ending with a line separator as the program's commands do
		receive(report("alerts-mute", "alerts-mute-on") + System.lineSeparator() + report("media-request-video", "media-request-video-off")
				+ System.lineSeparator());
		assertEquals("On", state("com.streamelements.obslive.alerts-mute"));
		assertEquals("Off", state("com.streamelements.obslive.media-request-video"));
		// The command of the event flow is the newest one in sent.
		await("the event's command", () -> sent.size() > before && command(sent.size() - 1).equals("cup-empty"));

		// Three messages run together without separators: a known report, a report of an unknown
		// function, and an exit event.
		receive(report("media-request-play-pause", "media-request-pause-on") + report("some-new-function", "on")
				+ "{\"payload\":{\"class\":\"event\",\"event\":{\"name\":\"exit\"}}}");
		assertEquals("On", state("com.streamelements.obslive.media-request-play-pause"));
		// A function the program does not know sets no state, so it reads as empty.
		assertEquals("", state("com.streamelements.obslive.some-new-function"));
	}

	static String report(String function, String state) {
		return new JSONObject().put("version", 1).put("source", "com.streamelements.obslive").put("target", "com.touchportal")
				.put("payload", new JSONObject().put("class", "event").put("event", new JSONObject().put("name", "SYS$REPORT:STATE:FUNCTION")
						.put("data", new JSONObject().put("function", "com.streamelements.obslive." + function).put("state", state))))
				.toString();
	}

	/** What the communication thread does with what it reads from the pipe. */
	static void receive(String text) throws Exception {
		// setAccessible lets the call through whatever access the method has.
		Method handle = StreamElementsCommunicationThread.class.getDeclaredMethod("handleIncomingMessage", String.class);
		handle.setAccessible(true);
		handle.invoke(new StreamElementsCommunicationThread(), text);
	}

	static String command(int i) {
		// Returns "" while fewer than i + 1 commands have arrived.
		return sent.size() > i ? sent.get(i).getJSONObject("payload").getJSONObject("command").getString("name") : "";
	}

	static JSONObject data(int i) {
		return sent.get(i).getJSONObject("payload").getJSONObject("command").getJSONObject("data");
	}
}
