package app.categories.media;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.categories.media.actions.*;
import app.core.connection.ServerThread;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 28: media keys through the native library and audio files played by the server. */
class MediaActionsTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
		new ServerThread(); // plays the audio the actions ask for
	}

	@Test
	void aPressSendsTheMediaKeysAndPlaysTheAudioFile() throws Exception {
		String url = http();
		PlayAudioFileAction play = new PlayAudioFileAction();
		play.setAudioFile(url + "/ding.mp3");
		play.setVolumePercentage(40);
		button(0, 0, new SpotifyPlayPauseAction(), new SpotifyNextAction(), new SpotifyPreviousAction(),
				new SpotifyStopAction(), new SpotifyVolumeUpAction(), new SpotifyVolumeDownAction(),
				new SpotifyVolumeMuteAction(), play, new StopAudioAction());

		press(0, 0);

		awaitRequest("GET /ding.mp3");
		List<String> keys = await("media keys", () -> stub().size() >= 7 ? stub() : null);
		assertEquals(List.of("doMediaPlayPause", "doMediaNextTrack", "doMediaPreviousTrack", "doMediaStop",
				"doMediaVolumeUp", "doMediaVolumeDown", "doMediaVolumeMute"), keys.stream().collect(Collectors.toList()));
	}
}
