package app.core.api.events;

public class BaseEventMsg {
	
	private String eventType;
	
	public String getEventType() {
		return eventType;
	}
	
	/**
	 * Set the type of this message.
	 */
	public BaseEventMsg setEventType(String eventType) {
		this.eventType = eventType;
		
		// Returns this so a setter call can be chained onto construction.
		return this;
	}
}
