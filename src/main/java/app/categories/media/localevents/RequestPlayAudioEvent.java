package app.categories.media.localevents;

/**
 * Asks the server to play an audio file at a volume (0-100).
 */
public class RequestPlayAudioEvent {

	private final String audioFile;
	private final int volumePercentage;

	public RequestPlayAudioEvent(String audioFile, int volumePercentage) {
		this.audioFile = audioFile;
		this.volumePercentage = volumePercentage;
	}

	public String getAudioFile() {
		return audioFile;
	}

	public int getVolumePercentage() {
		return volumePercentage;
	}
}
