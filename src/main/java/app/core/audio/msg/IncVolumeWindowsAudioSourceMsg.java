package app.core.audio.msg;

/**
 * Asks the Windows services to change the volume of an audio source by a (negative or positive) step.
 */
public class IncVolumeWindowsAudioSourceMsg {

	private String sourceId;
	private int sourceType;
	private int volumeInc;

	public IncVolumeWindowsAudioSourceMsg(String sourceId, int sourceType, int volumeInc) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.volumeInc = volumeInc;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getVolumeInc() {
		return volumeInc;
	}
}
