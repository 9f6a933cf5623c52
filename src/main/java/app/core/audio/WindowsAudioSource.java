package app.core.audio;

/**
 * An audio device (output or input) as the Windows services list it.
 */
public class WindowsAudioSource {

	private String id;
	private String name;

	public WindowsAudioSource(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
