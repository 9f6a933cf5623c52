/*
 * Message with no data; its class alone is the signal.
 */
package app.integrations.obs.msg;

public class ClearObsVideoThreads {

	public ClearObsVideoThreads() {
		
	}

	
	
}
