/*
 * Message object holding the settings for a new video listener: button grid position, source name,
 * polling interval and quality label.
 */
package app.integrations.obs.msg;

public class AddNewObsVideoListener {
	
	/**
	 * These defaults are always overwritten, since the only constructor sets every field.
	 */
	private int x = -1;
	private int y = -1;
	private String sourceName = "";
	private long interval = 1000;
	private String quality = "low";

	/**
	 * Call to add new Video Listener
	 */
	public AddNewObsVideoListener( int x , int y , String sourceName , long interval , String quality ) {
		this.x = x;
		this.y = y;
		this.sourceName = sourceName;
		this.interval = interval;
		this.quality = quality;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	public long getInterval() {
		return interval;
	}

	public void setInterval(long duration) {
		this.interval = duration;
	}

	/**
	 * Quality has no setter, so it keeps the constructor's value.
	 */
	public String getQuality() {
		return quality;
	}
	

}
