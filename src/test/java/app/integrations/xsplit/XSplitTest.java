/*
 * Starts XSplitStandIn on a daemon thread at the port from Pref, with a temporary file where it
 * writes one tab-separated line per command it receives. It then starts the program, whose XSplit
 * server the extension connects to. Once the scene list has arrived, a button bound to a
 * scene-change event and a single press of seven actions exercise the commands. The test then
 * checks their codes in the record, the host state in the last line's third column, and the
 * program's states.
 */
package app.integrations.xsplit;

import static app.integrations.obs.IntegrationsKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.DataStore;
import app.core.states.States;
import app.core.utilities.Pref;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.XSplitStandIn;

/** The XSplit extension (its stand-in) connects to the program's XSplit server and carries out a press. */
class XSplitTest {

	@Test
	void pressDrivesXSplitThroughItsExtensionAndStatesAndEventsFollow() throws Exception {
		prepare();
		// Record file the extension writes to: the first column of each line is the command code
		// and the third holds a host state as JSON.
		Path record = Files.createTempFile("xsplit", ".tsv");
		daemon(() -> {
			try {
				XSplitStandIn.main(new String[] { "" + Pref.get().getXsplitPort(), record.toString() });
			} catch (InterruptedException e) {
				// ends with the test
			}
		});
		startProgram();
		// Four scenes is what the extension reports once connected, so waiting on them also waits
		// for the connection.
		await("the scene list", () -> DataStore.getInstance().getXsplitScenes().size() == 4);
		assertEquals(List.of("Scene 1", "Scene 2", "Intermission", "Ending"), DataStore.getInstance().getXsplitScenesNames());

		// when XSplit goes to "Scene 2", button 1 pushes the preview to live
		button(1, List.of(), List.of(json("ON_XSPLIT_SCENE_CHANGE", "KEY_SCENE_NAME", "Scene 2"), json("XSPLIT_PUSH_TO_LIVE")));
		XSplitScene scene2 = DataStore.getInstance().getXsplitSceneByName("Scene 2");
		press(0, json("XSPLIT_SCENE_SELECTION_ACTION", "KEY_SCENE_VALUE", scene2.toJsonString()),
				json("XSPLIT_SOURCE_SELECTION_ACTION", "KEY_SOURCE_ID_VALUE", scene2.getSources().get(1).getId()),
				json("XSPLIT_START_STREAMING_ACTION", "KEY_BROADCAST_TYPE", "Twitch"), json("XSPLIT_TOGGLE_MIC_MUTE_ACTION"),
				json("XSPLIT_TOGGLE_VOLUME_MUTE_ACTION"), json("XSPLIT_START_RECORDING_ACTION", "kV", 1), json("XSPLIT_TEST_ACTION"));

		// The press is asynchronous, so await polls the record until every expected code is
		// present; returning null keeps it waiting. TP400 is the push to live that button 1's
		// event sends when the scene change comes back.
		List<String> codes = await("the commands", () -> {
			List<String> c = lines(record).stream().map(l -> l.split("\t")[0]).toList();
			return c.containsAll(List.of("TP020", "TP040", "TP200", "TP100", "TP101", "TP300", "TP000", "TP400")) ? c : null;
		});
		// The scene exchange comes before every command in the record.
		assertEquals("TP001", codes.get(0));
		List<String> last = lines(record);
		// The last recorded line holds the host state after all commands, so the checks below see
		// their combined effect.
		JSONObject host = new JSONObject(last.get(last.size() - 1).split("\t")[2]);
		assertEquals("Scene 2", host.getString("scene"));
		assertEquals("Chat Box", host.getJSONObject("hiddenSources").getString("scene_2_chat_box"));
		assertTrue(host.getJSONObject("live").getBoolean("Twitch"));
		assertTrue(host.getBoolean("micMuted") && host.getBoolean("speakerMuted"));
		assertEquals("recording", host.getString("recording"));

		assertEquals("Scene 2", stringState("STATE_ID_ON_XSPLIT_SCENE_CHANGED"));
		assertEquals(XSplitApi.STATE_STREAMING_ON, state(States.STATE_XSPLIT_TWITCH_STREAMING.id));
		awaitEquals(XSplitApi.STATE_RECORDING_ON, () -> state(States.STATE_XSPLIT_RECORDING.id));
	}

	/**
	 * Reads the record, rethrown unchecked so it can be used inside the await lambda.
	 */
	static List<String> lines(Path file) {
		try {
			return Files.readAllLines(file);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
