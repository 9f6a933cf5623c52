package app.core.audio.msg;

/**
 * Asks the Windows services to toggle (0), mute (1) or unmute (2) an audio source.
 */
public class ToggleMuteWindowsAudioSourceMsg {

	private String sourceId;
	private int sourceType;
	private int muteType;

	public ToggleMuteWindowsAudioSourceMsg(String sourceId, int sourceType, int muteType) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.muteType = muteType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getMuteType() {
		return muteType;
	}
}
