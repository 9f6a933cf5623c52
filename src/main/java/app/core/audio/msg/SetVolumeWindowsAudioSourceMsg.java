package app.core.audio.msg;

/**
 * Asks the Windows services to set the volume (0-100) of an audio source.
 */
public class SetVolumeWindowsAudioSourceMsg {

	private String sourceId;
	private int sourceType;
	private int volume;

	public SetVolumeWindowsAudioSourceMsg(String sourceId, int sourceType, int volume) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.volume = volume;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getVolume() {
		return volume;
	}
}
