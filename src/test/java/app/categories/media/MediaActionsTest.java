/*
 * Checks that the media actions reach the platform, through the harness started once for the
 * class. A press of one button carrying the seven media-key actions and the audio actions must
 * record the seven key calls in order and fetch the audio file over HTTP. Saved Windows audio
 * source actions must write their requests into a named pipe, which the test reads in place of the
 * services helper. The default source picker must relist its sources when the type changes and
 * keep the chosen source's id. The pipes are removed after all tests.
 */
package app.categories.media;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestHost;
import app.categories.media.actions.*;
import app.core.audio.WindowsAudioApi;
import app.core.connection.ServerThread;
import app.frames.Messages;

import app.os.windows.WindowsEventsCommunicationThread;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Media keys through the native library and audio files played by the server. */
class MediaActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		// Starts the shared harness; every test of the class relies on it.
		start();
		new ServerThread(); // plays the audio the actions ask for
	}

	@Test
	void aPressSendsTheMediaKeysAndPlaysTheAudioFile() throws Exception {
		String url = http();
		PlayAudioFileAction play = new PlayAudioFileAction();
		// The file is addressed on the harness's HTTP server, so its download at awaitRequest
		// proves the play action ran.
		play.setAudioFile(url + "/ding.mp3");
		play.setVolumePercentage(40);
		// The seven key actions come first, in the same order as the list asserted below, so
		// reordering these arguments changes the expected calls.
		button(0, 0, new SpotifyPlayPauseAction(), new SpotifyNextAction(), new SpotifyPreviousAction(),
				new SpotifyStopAction(), new SpotifyVolumeUpAction(), new SpotifyVolumeDownAction(),
				new SpotifyVolumeMuteAction(), play, new StopAudioAction());

		press(0, 0);

		awaitRequest("GET /ding.mp3");
		assertEquals(List.of("doMediaPlayPause", "doMediaNextTrack", "doMediaPreviousTrack", "doMediaStop",
				"doMediaVolumeUp", "doMediaVolumeDown", "doMediaVolumeMute"), await("media keys", () -> {
					List<String> calls = stub();
					// Returning null keeps await polling until seven calls are recorded; the whole
					// list is then compared, so any extra call fails the test.
					return calls.size() >= 7 ? calls : null;
				}));
	}

	// the pipes of the Windows services helper, in the working folder
	static final File[] PIPES = { new File("\\\\\\\\.\\\\pipe\\\\TouchPortal"), new File("\\\\\\\\.\\\\pipe\\\\TPWrite") };

	@AfterAll
	static void removePipes() {
		for (File pipe : PIPES) {
			// Runs once after every test, so the FIFOs made below are not left in the working
			// folder.
			pipe.delete();
		}
	}

	@Test
	void windowsAudioSourcesAreSetStepwiseChangedAndMutedThroughTheServicesPipe() throws Exception {
		// the test plays the services helper: two named pipes (FIFOs), reading what the program writes
		for (File pipe : PIPES) {
			// mkfifo fails on an existing file, so a pipe left by an earlier run is removed first.
			pipe.delete();
			// waitFor makes both FIFOs exist before the services thread opens them.
			new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		}
		WindowsEventsCommunicationThread services = new WindowsEventsCommunicationThread();
		services.setDaemon(true);
		services.start();
		// A StringBuffer is used because the reader thread appends while the test thread calls
		// toString.
		StringBuffer written = new StringBuffer();
		Thread reader = new Thread(() -> {
			// Only the second pipe is read; opening a FIFO for reading blocks until the program
			// opens it for writing.
			try (FileInputStream in = new FileInputStream(PIPES[1])) {
				for (int c; (c = in.read()) != -1;) {
					written.append((char) c);
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The source list request is the first thing seen once the services thread has connected,
		// so the actions must not run before it.
		await("the services connected", () -> written.toString().contains("listWindowsSourceIn"));
		// Each put returns this same object, so later puts overwrite kV; arguments are evaluated
		// left to right, so each load is called while kV holds its own value, and the mute load
		// also carries kV 15.
		JSONObject source = new JSONObject().put("kS", "Speakers").put("kSi", "{0.0.1}").put("kSrcT", 1);
		run(load(SetVolumeWindowsAudioSourceAction.TYPE, source.put("kV", 7)),
				load(IncVolumeWindowsAudioSourceAction.TYPE, source.put("kV", -5)),
				load(IncVolumeWindowsAudioSourceAction.TYPE, source.put("kV", 15)),
				load(ToggleMuteWindowsAudioSource.TYPE, source.put("kSt", 1)));
		// The mute request is the last of the four, so its arrival means all of them were written.
		await("services requests", () -> written.toString().contains("muteAudio:"));
		String all = written.toString();
		// The four requests must appear back to back in run order, each ending with the source id;
		// contains lets other requests come before or after them.
		assertEquals(true, all.contains("volAudio:1007{0.0.1}incVolAudio:1-05{0.0.1}incVolAudio:1015{0.0.1}muteAudio:11{0.0.1}"), all);
	}

	@Test
	@SuppressWarnings("unchecked")
	void theDefaultSourcePickerListsTheSourcesOfTheChosenTypeWithTheirIds() throws Exception {
		// Feeds the API one output and one input in the form it parses, so the picker has known
		// lists without a real audio system.
		WindowsAudioApi.get().parseWindowsAudioSourcesOut("[{deviceName: Speakers, deviceId: '{0.0.1}'}]");
		WindowsAudioApi.get().parseWindowsAudioSourcesIn("[{deviceName: Microphone, deviceId: '{0.1.2}'}]");
		SetCurrentActiveWindowsAudioAction action = new SetCurrentActiveWindowsAudioAction();
		List<ComboBox<String>> pickers = new ArrayList<>(); // the source type, then the source
		TestHost.onFx(() -> { // shown as the button editor shows it, so a choice runs its handler
			Stage editor = new Stage();
			editor.setScene(new Scene(action.getActionLayout(10, 0, 0, 0, 0)));
			editor.show();
			editor.getScene().getRoot().lookupAll(".combo-box").forEach(n -> pickers.add((ComboBox<String>) n));
		});
		// With no type chosen yet, the source picker lists the outputs.
		TestHost.waitFor("the outputs listed", () -> "[Speakers]".equals(pickers.get(1).getItems().toString()));

		// The type is chosen by its localized label, so the test follows the message bundle.
		TestHost.onFx(() -> pickers.get(0).setValue(Messages.getString("WindowsAudio.source_type_input")));
		TestHost.waitFor("the inputs listed", () -> "[Microphone]".equals(pickers.get(1).getItems().toString()));
		TestHost.onFx(() -> pickers.get(1).setValue("Microphone"));
		// The id is that of the input parsed above, not the output, which proves the id follows
		// the chosen type.
		assertEquals("{0.1.2}", action.getSourceId());
	}
}
