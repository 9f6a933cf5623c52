package app.integrations.xsplit;

import static app.integrations.obs.IntegrationsKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.api.DataStore;
import app.core.states.States;
import app.core.utilities.Pref;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The XSplit messages, "CODE(TP)payload" one a line, with a test client in the place of the extension: the scene
 * list (scenes joined by "(tp2)", JSON or a bare name), scene names looked up by id, the toggles that read the
 * states, and a new connection of the extension.
 */
class XSplitProtocolTest {

	BufferedReader in;
	PrintWriter out;

	@Test
	void sceneListAndTogglesAndANewConnection() throws Exception {
		prepare();
		startProgram();
		// connect() also consumes the program's first request on the line, the scene list.
		connect();
		// the splitter in either case (XSplitApi's pattern is "(tp)"); the payload is kept whole, "(TP)" in a name included
		out.println("TP001(tp)Intro(tp2){\"id\":\"s2\",\"name\":\"Talk (TP) show\",\"sources\":[{\"id\":\"c1\",\"name\":\"Cam\"}]}");
		// The program parses the list asynchronously, so the count is polled.
		await("scenes", () -> DataStore.getInstance().getXsplitScenes().size() == 2);
		assertEquals(List.of("Intro", "Talk (TP) show"), DataStore.getInstance().getXsplitScenesNames());
		XSplitScene intro = DataStore.getInstance().getXsplitScenes().get(0);
		// A bare name gives a scene whose id is the name itself.
		assertEquals("Intro", intro.getId());
		XSplitScene talk = DataStore.getInstance().getXsplitSceneByName("Talk (TP) show");
		assertEquals("Cam", talk.getSourceById("c1").getName());

		// Selection sends the scene's id ("s2"), not its name.
		press(0, json("XSPLIT_SCENE_SELECTION_ACTION", "KEY_SCENE_VALUE", talk.toJsonString()));
		assertEquals("TP020(TP)s2", in.readLine());
		awaitEquals("Talk (TP) show", () -> stringState("STATE_ID_ON_XSPLIT_SCENE_CHANGED"));

		// toggles: the state says whether to start or to stop
		for (String expected : List.of("TP200(TP)YouTube", "TP201(TP)YouTube")) {
			// The same press twice: with the state off it starts (TP200), then it stops (TP201),
			// so the state ends off.
			press(1, json("XSPLIT_STREAMING_ACTION", "kV", 3, "kB", "YouTube"));
			assertEquals(expected, in.readLine());
		}
		awaitEquals(XSplitApi.STATE_STREAMING_OFF, () -> state(States.STATE_XSPLIT_YOUTUBE_STREAMING.id));
		// Start and stop of recording share TP300. Only the recording state tells them apart.
		press(2, json("XSPLIT_START_RECORDING_ACTION", "kV", 3));
		assertEquals("TP300(TP)3", in.readLine());
		awaitEquals(XSplitApi.STATE_RECORDING_ON, () -> state(States.STATE_XSPLIT_RECORDING.id));
		press(2, json("XSPLIT_START_RECORDING_ACTION", "kV", 3));
		assertEquals("TP300(TP)3", in.readLine());
		awaitEquals(XSplitApi.STATE_RECORDING_OFF, () -> state(States.STATE_XSPLIT_RECORDING.id));

		// the extension goes away and comes back: it is asked for its scenes again
		in.close();
		connect();
		press(3, json("XSPLIT_PUSH_TO_LIVE"));
		// This press must go out on the new socket, not the closed one.
		assertEquals("TP400", in.readLine());
	}

	void connect() throws Exception {
		// Connecting is retried until the server listens. null means not yet.
		Socket socket = await("the XSplit server", () -> {
			try {
				return new Socket("127.0.0.1", Pref.get().getXsplitPort());
			} catch (java.io.IOException notYet) {
				return null;
			}
		});
		// The read timeout makes a missing line fail the test after 20 s instead of hanging it.
		socket.setSoTimeout(20000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(socket.getOutputStream(), true);
		// Every new connection is first asked for the scene list.
		assertEquals(XSplitApi.ACTION_GET_SCENES, in.readLine());
	}
}
