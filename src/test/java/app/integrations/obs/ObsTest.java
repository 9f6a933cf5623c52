/*
 * Runs OBS actions, events and states against the ObsStandIn server speaking the obs-websocket 4.x
 * protocol, and checks both what ObsStandIn holds and what the program reports. start() brings up
 * ObsStandIn and the program once, waits until the program has loaded scenes, sources and filters,
 * then connects Observer as a second client. Tests press buttons through IntegrationsKit and check
 * results in two ways: through the program's states and through Observer.ask(), which pairs each
 * request with its reply by message id. All tests share the same server and program, so each uses
 * its own buttons.
 */
package app.integrations.obs;

import static app.integrations.obs.IntegrationsKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSourceFilter;
import app.utils.StateStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ObsStandIn;

/** OBS against the obs-websocket 4.x stand-in, and the request routing by message id it rests on. */
class ObsTest {

	/**
	 * Second websocket client, connected only after the program has finished loading.
	 */
	static Observer obs;

	@BeforeAll
	static void start() throws Exception {
		// Must come before startProgram(): it sets the ports and the device socket that the
		// program reads from Pref.
		prepare();
		int port = freePort();
		// An empty password, so the program connects without the failed authentication that
		// ObsConnectionTest covers.
		new ObsStandIn(port, "").start();
		Pref.get().setObsPort(port);
		startProgram();
		awaitEquals("Starting Soon", () -> stringState("STATE_ID_ON_OBS_SCENE_CHANGED"));
		// Waiting for both Webcam filters makes sure the per-source replies have arrived before
		// any test reads the filter lists.
		await("sources and their filters", () -> Obs.get().getSourceByName("Webcam").getFilters().size() == 2);
		obs = new Observer(port);
	}

	@Test
	void pressRunsObsActionsAndStatesEventsAndVariablesFollowObs() throws Exception {
		// when OBS reports the microphone muted, button 1 starts streaming
		button(1, List.of(), List.of(json("ON_OBS_SOURCE_MUTED", "KEY_SOURCE_NAME", "Mic/Aux", "KEY_MUTE_STATE", true),
				json("OBS_START_STREAMING_ACTION", "kV", 1)));
		File shot = new File(Files.createTempDirectory("obs").toFile(), "webcam.png");
		press(0, json("OBS_SCENE_SELECTION_ACTION", "KEY_SCENE_VALUE", "Gameplay"),
				json("OBS_TOGGLE_SOURCE_MUTE_ACTION", "KEY_SOURCE", "Mic/Aux", "KEY_STATE", 1),
				json("OBS_START_RECORDING_ACTION", "kV", 1), json("OBS_START_REPLAY_BUFFER_ACTION", "kV", 1),
				json("OBS_MEDIA_PLAY_PAUSE_ACTION", "kS", "BRB Video", "kA", 0),
				json("ON_SOURCE_OUTPUT_TO_FILE", "kS", "Webcam", "kF", shot.getPath(), "kT", "PNG", "kQ", 100));

		awaitEquals("Gameplay", () -> obs.ask("GetCurrentScene").getString("name"));
		// The boolean becomes a string because awaitEquals compares only strings.
		awaitEquals("true", () -> "" + obs.ask("GetMute", "source", "Mic/Aux").getBoolean("muted"));
		awaitEquals("started", () -> stringState("STATE_ID_ON_OBS_RECORDING_STATE"));
		awaitEquals(Obs.STATUS_REPLAY_STARTED, () -> state(States.STATE_OBS_REPLAY_BUFFER_STATES.id));
		awaitEquals("started", () -> stringState("STATE_ID_ON_OBS_STREAMING_STATE"));
		assertTrue(obs.ask("GetStreamingStatus").getBoolean("streaming"));
		assertEquals("playing", obs.ask("GetMediaState", "sourceName", "BRB Video").getString("mediaState"));
		// read() returns null while the file is still empty, which keeps await() polling until the
		// screenshot has been written.
		assertEquals(1920, await("screenshot", () -> read(shot)).getWidth());
		assertEquals("Gameplay", stringState("STATE_ID_ON_OBS_SCENE_CHANGED"));
		assertEquals(States.VALUE_MUTED, state(States.STATE_OBS_SOURCE_MUTED.id + "Mic/Aux"));
		// $obs_current_scene is replaced with the value of the current scene state.
		assertEquals("Live: Gameplay", StateStore.formatWithStateReplacement("Live: $obs_current_scene"));
	}

	@Test
	void repliesOfFixedIdRequestsReachTheirRequest() throws Exception {
		// GetSourceFilters (108 sources, 109 scenes) and GetVolume (1020) were sent once per source, all with one id
		assertEquals(List.of("Noise Suppression", "Compressor"), names(Obs.get().getSourceByName("Mic/Aux").getFilters()));
		assertEquals(List.of("Color Correction", "Chroma Key"), names(Obs.get().getSourceByName("Webcam").getFilters()));
		assertEquals(List.of("Sharpen"), names(Obs.get().getSceneByName("Gameplay").getFilters()));
		assertEquals("Hidden", state(States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + "Webcam" + "Chroma Key"));
		// The volume state is 10000 here; the later checks expect 0.5 as 5000 and kV 25 as 2500,
		// each within 1.
		await("volume", () -> StateAwarenessManager.getInstance().getConnectorState("obs_source_volume_Music") == 10000);

		press(2, json("OBS_SET_SOURCE_FILTER_ACTION", "KEY_SOURCE_VALUE", "Webcam", "KEY_FILTER", "Chroma Key", "KEY_VISIBILITY", true),
				json("OBS_SET_SOURCE_VOLUME_ACTION", "KEY_SOURCE", "Music", "KEY_VOLUME_PERCENTAGE", 0.5));
		awaitEquals("Visible", () -> state(States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + "Webcam" + "Chroma Key"));
		// Index 1 of the Webcam filters is Chroma Key, in the order listed above.
		assertTrue(obs.ask("GetSourceFilters", "sourceName", "Webcam").getJSONArray("filters").getJSONObject(1).getBoolean("enabled"));
		await("volume at 50%", () -> Math.abs(StateAwarenessManager.getInstance().getConnectorState("obs_source_volume_Music") - 5000) <= 1);
		assertEquals(-15.4, obs.ask("GetVolume", "source", "Music", "useDecibel", true).getDouble("volume"), 0.01);
		press(5, json("OBS_SET_SOURCE_VOLUME_V2_ACTION", "kS", "Music", "kV", 25));
		await("volume at 25%", () -> Math.abs(StateAwarenessManager.getInstance().getConnectorState("obs_source_volume_Music") - 2500) <= 1);

		// toggle: the reply to GetSceneItemProperties (110) says what to set; "Alerts" is in a group of Gameplay
		JSONObject toggle = json("OBS_SOURCE_SELECTION_ACTION", "KEY_SCENE_VALUE", "Gameplay", "KEY_SOURCE_VALUE", "Alerts", "kV", 3);
		press(3, toggle);
		awaitEquals("invisible", () -> stringState("STATE_ID_OBS_PREFIXAlerts"));
		assertEquals(false, obs.ask("GetSceneItemProperties", "scene-name", "Gameplay", "item", "Alerts").getBoolean("visible"));
		// A second press of the same toggle makes the source visible again.
		press(3, toggle);
		awaitEquals("visible", () -> stringState("STATE_ID_OBS_PREFIXAlerts"));
	}

	@Test
	void studioModeTakesThePreviewLiveAndALiveSourceImageReachesItsButton() throws Exception {
		press(4, json("OBS_ENABLE_STUDIO_MODE_ACTION", "kV", 1)); // (it asks OBS later, on the JavaFX thread)
		awaitEquals("On", () -> state(States.STATE_OBS_STUDIO_MODE.id));
		press(4, json("OBS_SET_PREVIEW_SCENE_ACTION", "KEY_SCENE_VALUE", "BRB"));
		awaitEquals("BRB", () -> stringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED"));
		// The three actions take BRB live, switch studio mode off with kV 2, and set the Cut
		// transition.
		press(4, json("OBS_TRANSITION_TO_PROGRAM_ACTION"), json("OBS_ENABLE_STUDIO_MODE_ACTION", "kV", 2),
				json("OBS_SET_TRANSITION_ACTION", "KEY_T_NAME", "Cut"));
		awaitEquals("BRB", () -> stringState("STATE_ID_ON_OBS_SCENE_CHANGED"));
		awaitEquals("Off", () -> state(States.STATE_OBS_STUDIO_MODE.id));
		awaitEquals("Cut", () -> obs.ask("GetCurrentTransition").getString("name"));

		// a button showing the output of "Webcam": the page shown on the device starts its thumbnails (111)
		button(5, List.of(), List.of(json("ON_SOURCE_OUTPUT_TO_ICON", "kS", "Webcam", "kT", "5 Frames per second", "kQ", "Low")));
		// Reporting the main page as shown on the device starts the thumbnails of its buttons.
		device("PAGE", new JSONObject().put("pageId", MAIN));
		String push = await("thumbnail", () -> pushes.stream().filter(p -> p.contains("updateButtonBg64")).findFirst().orElse(null));
		// The JSON array comes after the first '=' of the push; its first entry belongs to the
		// changed button.
		JSONObject change = new JSONArray(push.substring(push.indexOf('=') + 1)).getJSONObject(0);
		// Button 5 on the 4 × 2 grid sits at 5 % 4 = 1, 5 / 4 = 1.
		assertEquals(1, change.getInt("btnX"));
		assertEquals(1, change.getInt("btnY"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(change.getString("btnIcon64"))));
		assertEquals(128, image.getWidth());
		assertEquals(72, image.getHeight());
	}

	static BufferedImage read(File file) {
		try {
			// An empty file or a read error gives null, so await() in the caller tries again.
			return file.length() > 0 ? ImageIO.read(file) : null;
		} catch (java.io.IOException notYet) {
			return null;
		}
	}

	static List<String> names(List<ObsSourceFilter> filters) {
		return filters.stream().map(ObsSourceFilter::getName).toList();
	}

	/** A second client of the stand-in, to read OBS's state. */
	static class Observer extends WebSocketClient {
		/**
		 * Open requests by message id, each waiting for its reply.
		 */
		final Map<String, CompletableFuture<JSONObject>> replies = new ConcurrentHashMap<>();

		Observer(int port) throws Exception {
			super(new URI("ws://127.0.0.1:" + port));
			// Blocks for up to 10 s until the connection is open, so ask() can send at once.
			connectBlocking(10, TimeUnit.SECONDS);
		}

		JSONObject ask(String type, Object... keyValues) {
			JSONObject request = json(type, keyValues);
			// json() adds KEY_TYPE, which is not part of an obs-websocket request.
			request.remove("KEY_TYPE");
			String id = UUID.randomUUID().toString();
			CompletableFuture<JSONObject> reply = new CompletableFuture<>();
			// Registered before send() so a fast reply always finds its future.
			replies.put(id, reply);
			send(request.put("request-type", type).put("message-id", id).toString());
			try {
				// Waits up to 10 s; a timeout or any other failure becomes an
				// IllegalStateException.
				return reply.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onMessage(String message) {
			// Messages without a message-id give "", which matches no UUID, so events from the
			// server are dropped.
			CompletableFuture<JSONObject> reply = replies.remove(new JSONObject(message).optString("message-id"));
			if (reply != null) {
				reply.complete(new JSONObject(message));
			}
		}

		/**
		 * WebSocketClient requires these handlers; the observer acts only on replies.
		 */
		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}
}
