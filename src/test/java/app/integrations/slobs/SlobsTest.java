/*
 * Runs the Streamlabs OBS integration against SlobsStandIn, which listens on StreamlabsOBS.PORT in
 * a daemon thread. The tests check the program's states, and through ask they also check the state
 * SlobsStandIn itself keeps. start waits until the program has loaded the scenes, the audio
 * sources, the active scene and the streaming status, since the tests build on that starting
 * state. Both tests share one SlobsStandIn and one program, so whatever one test changes stays for
 * the next.
 */
package app.integrations.slobs;

import static app.integrations.obs.IntegrationsKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.states.States;
import app.integrations.slobs.v2.StreamlabsOBS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SlobsStandIn;

/** Streamlabs OBS against its stand-in on 127.0.0.1:28194, and the reading of its results and events. */
class SlobsTest {

	/**
	 * Used both as the suffix of the visibility state id and inside the SceneItem resource id that
	 * ask and the toggle action use.
	 */
	static final String WEBCAM = "item_2"; // the Webcam item of the scene Main

	@BeforeAll
	static void start() throws Exception {
		prepare();
		daemon(() -> {
			try {
				SlobsStandIn.main(new String[] { "" + StreamlabsOBS.PORT });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		startProgram();
		// the replies: the scenes (id 2), the audio sources (id 5), the StreamingService model, the active scene (HELPER)
		await("scenes", () -> StreamlabsOBS.get().getScenes().size() == 3);
		await("audio sources", () -> StreamlabsOBS.get().getAudioSources().stream().map(a -> a.getName()).toList()
				.equals(List.of("Desktop Audio", "Mic/Aux", "Game Capture", "Music")));
		awaitEquals("Main", () -> stringState("STATE_ID_ON_SLOBS_SCENE_CHANGED"));
		awaitEquals("offline", () -> state(States.STATE_SLOBS_STREAMING.id));
		// The webcam starts shown, and the toggle test counts on that.
		assertEquals("Shown", state(States.STATE_SLOBS_SOURCE_VISIBILITY.id + WEBCAM));
	}

	@Test
	void pressRunsSlobsActionsAndStatesAndEventsFollowSlobs() throws Exception {
		// when SLOBS switches to "Starting Soon", button 1 starts the replay buffer
		button(1, List.of(), List.of(json("ON_SLOBS_SCENE_CHANGE", "KEY_SCENE_NAME", "Starting Soon"),
				json("SLOBS_START_REPLAY_BUFFER_ACTION", "kV", 1)));
		// The scene selection carries both an id and a name. The program's scene state is read
		// back by name, while ask reads the id.
		press(0, json("SLOBS_SCENE_SELECTION_ACTION", "KEY_SCENE_VALUE", new JSONObject().put("id", "scene_starting").put("name", "Starting Soon")),
				json("SLOBS_START_STREAMING_ACTION", "kV", 1),
				json("SLOBS_TOGGLE_SOURCE_MUTE_ACTION", "KEY_STATE", 1, "KEY_SOURCE",
						new JSONObject().put("resourceId", "AudioSource[\"source_mic\"]").put("name", "Mic/Aux")));

		// The scene change sets this state and also triggers button 1's flow, whose replay buffer
		// start is checked two lines down.
		awaitEquals("Starting Soon", () -> stringState("STATE_ID_ON_SLOBS_SCENE_CHANGED"));
		awaitEquals("live", () -> state(States.STATE_SLOBS_STREAMING.id));
		awaitEquals("running", () -> ask("StreamingService", "getModel").getJSONObject("result").getString("replayBufferStatus"));
		// ask reads SlobsStandIn's own state rather than the program's, so these checks show the
		// commands actually reached it.
		assertEquals("scene_starting", ask("ScenesService", "activeSceneId").getString("result"));
		assertEquals("live", ask("StreamingService", "getModel").getJSONObject("result").getString("streamingStatus"));
		assertTrue(ask("AudioService", "getSource", "source_mic").getJSONObject("result").getBoolean("muted"));
	}

	@Test
	void togglesFollowTheItemEventsAndStartOrStopSkipsWhatIsAlreadySo() throws Exception {
		JSONObject toggle = json("SLOBS_SOURCE_SELECTION_ACTION", "kV", 3, "KEY_SOURCE_VALUE", new JSONObject().put("id", WEBCAM)
				.put("name", "Webcam").put("resourceId", "SceneItem[\"scene_main\",\"" + WEBCAM + "\",\"source_webcam\"]"));
		press(2, toggle);
		awaitEquals("Hidden", () -> state(States.STATE_SLOBS_SOURCE_VISIBILITY.id + WEBCAM));
		press(2, toggle); // the itemUpdated event told the program it is hidden now
		awaitEquals("Shown", () -> state(States.STATE_SLOBS_SOURCE_VISIBILITY.id + WEBCAM));
		assertTrue(ask("SceneItem[\"scene_main\",\"" + WEBCAM + "\",\"source_webcam\"]", "getModel").getJSONObject("result").getBoolean("visible"));

		// "stop" while not recording and "start" while recording send nothing (SLOBS only toggles)
		press(3, json("SLOBS_STOP_RECORDING_ACTION"), toggle);
		awaitEquals("Hidden", () -> state(States.STATE_SLOBS_SOURCE_VISIBILITY.id + WEBCAM));
		assertEquals("offline", recording());
		press(3, json("SLOBS_START_RECORDING_ACTION", "kV", 1));
		awaitEquals("recording", () -> state(States.STATE_SLOBS_RECORDING.id));
		// A second start while recording is skipped as well, since a toggling SLOBS would
		// otherwise stop the recording. The toggle again marks when the press is done.
		press(3, json("SLOBS_START_RECORDING_ACTION", "kV", 1), toggle);
		awaitEquals("Shown", () -> state(States.STATE_SLOBS_SOURCE_VISIBILITY.id + WEBCAM));
		assertEquals("recording", recording());

		// studio mode: the scene goes to the studio side, the transition makes it live
		press(4, json("SLOBS_ENABLE_STUDIOMODE_ACTION", "kV", 1),
				json("SLOBS_SCENE_SELECTION_ACTION", "KEY_SCENE_VALUE", new JSONObject().put("id", "scene_brb").put("name", "Be Right Back")),
				json("SLOBS_EXECUTE_STUDIO_MODE_TRANSITION"), json("SLOBS_DISABLE_STUDIOMODE_ACTION"));
		awaitEquals("Be Right Back", () -> stringState("STATE_ID_ON_SLOBS_SCENE_CHANGED"));
	}

	static String recording() {
		return ask("StreamingService", "getModel").getJSONObject("result").getString("recordingStatus");
	}

	/** Asks the stand-in, as another client, for its state. */
	static JSONObject ask(String resource, String method, Object... args) {
		// Each call opens a fresh connection, so the program's own connection and its event stream
		// are left alone. The socket closes once the reply is read.
		try (Socket socket = new Socket("127.0.0.1", StreamlabsOBS.PORT)) {
			// Sends one JSON-RPC 2.0 request line with the fixed id 1. One id is enough because
			// the connection carries only this request.
			new PrintWriter(socket.getOutputStream(), true).println(new JSONObject().put("jsonrpc", "2.0").put("id", 1)
					.put("method", method).put("params", new JSONObject().put("resource", resource).put("args", new JSONArray(args))));
			// Reads exactly one line, so the reply must come on a single line. Callers pick the
			// result field from it.
			return new JSONObject(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
		} catch (java.io.IOException e) {
			// The I/O failure is rethrown unchecked, so ask can be used inside the await lambdas.
			throw new IllegalStateException(e);
		}
	}
}
