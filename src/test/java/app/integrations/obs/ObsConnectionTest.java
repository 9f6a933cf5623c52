package app.integrations.obs;

import static app.integrations.obs.IntegrationsKit.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.integrations.obs.msg.RequestStartObsEvent;
import app.integrations.obs.v2.Obs;
import app.utils.PubSub;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.ObsStandIn;

/** The OBS connection: authentication with the settings' password, a new connection, OBS restarting, new lists. */
class ObsConnectionTest {

	@Test
	void authenticatesWithTheSettingsPasswordAndConnectsAgainAfterObsRestarts() throws Exception {
		prepare();
		int port = freePort();
		ObsStandIn obs = new ObsStandIn(port, "s3cret");
		obs.start();
		Pref.get().setObsPort(port);
		// A wrong password makes the first authentication fail.
		Pref.get().setObsPassword("wrong");
		startProgram();

		// Reads the log file on each poll; an IOException gives "" and counts as not yet.
		await("refused authentication", () -> log().contains("Authentication with OBS failed"));
		assertTrue(Obs.get().getScenesStrings().isEmpty());

		// the settings saved with the right password ask for a new connection
		Pref.get().setObsPassword("s3cret");
		PubSub.get().post(new RequestStartObsEvent());
		awaitEquals("Starting Soon", () -> stringState("STATE_ID_ON_OBS_SCENE_CHANGED"));
		press(0, json("OBS_SCENE_SELECTION_ACTION", "KEY_SCENE_VALUE", "Just Chatting"));
		awaitEquals("Just Chatting", () -> stringState("STATE_ID_ON_OBS_SCENE_CHANGED"));

		// OBS closes and starts again (on its first scene): the program connects and authenticates again
		obs.stop(5000);
		new ObsStandIn(port, "s3cret").start();
		awaitEquals("Starting Soon", () -> stringState("STATE_ID_ON_OBS_SCENE_CHANGED"));
		press(0, json("OBS_SCENE_SELECTION_ACTION", "KEY_SCENE_VALUE", "BRB"));
		awaitEquals("BRB", () -> stringState("STATE_ID_ON_OBS_SCENE_CHANGED"));

		// another profile and scene collection: the program takes OBS's new lists
		press(1, json("OBS_PROFILE_SELECTION_ACTION", "KEY_PROFILE", "Streaming 1080p"),
				json("OBS_SET_SCENE_SELECTION_ACTION", "KEY_SCENE_COL", "Podcast"));
		awaitEquals("Streaming 1080p", () -> stringState("STATE_ID_ON_OBS_PROFILE_CHANGED"));
		awaitEquals("Two Shot", () -> stringState("STATE_ID_ON_OBS_SCENE_CHANGED"));
		await("the scenes of Podcast", () -> Obs.get().getScenesStrings().equals(List.of("Host", "Intro", "Two Shot")));
	}

	static String log() {
		try {
			return Files.readString(Logger.LOG_PATH);
		} catch (java.io.IOException notYet) {
			return "";
		}
	}
}
