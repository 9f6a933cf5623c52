package app.integrations.obs.msg;

/**
 * Asks for a new connection to OBS (with the current OBS settings).
 */
public class RequestStartObsEvent {

	public RequestStartObsEvent() {
		
	}

}
