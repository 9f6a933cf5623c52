package app.integrations.obs.msg;

/**
 * Posted when OBS has sent a thumbnail of a source (base64 encoded image, without the data URI prefix).
 */
public class ObsSourceOutputImageAvailable {

	private final String source;
	private final String img;

	public ObsSourceOutputImageAvailable( String source , String img ) {
		this.source = source;
		this.img = img;
	}

	public String getSource() {
		return source;
	}

	public String getImg() {
		return img;
	}

}
