/*
 * Holds one firewall rule's on/off state, profile and protocol as int codes, and builds one by
 * scanning a block of text for labelled lines. parse looks up each label in turn and reads the
 * text that follows it up to the next CRLF, so the input must use "\r\n" line endings. The action
 * line is read last and can turn enabled back to false. toString gives a readable summary of the
 * three fields.
 */
package app.core.objects;

public class FirewallState {
	
	public static final int PROTOCOL_UNKNOWN = 0;
	public static final int PROTOCOL_TCP = 1;
	public static final int PROTOCOL_UDP = 2;
	
	public static final int PROFILE_UNKNOWN = 0;
	public static final int PROFILE_PRIVATE = 1;
	public static final int PROFILE_PUBLIC = 2;
	
	
	/**
	 * A no-argument instance starts as disabled with profile and protocol both 0, which matches
	 * the UNKNOWN codes.
	 */
	private boolean enabled = false;
	private int protocolType = 0;
	private int profile = 0;
	
	
	public FirewallState(int profile, int protocol, boolean state){
		this.enabled = state;
		this.profile = profile;
		this.protocolType = protocol;
	}
	
	public FirewallState(){
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	public int getProfile() {
		return profile;
	}

	public void setProfile(int profile) {
		this.profile = profile;
	}
	
	/**
	 * For each label, the value is taken from 10 characters after the label's first occurrence up
	 * to the following CRLF, then trimmed and compared ignoring case. Only "yes" enables the rule,
	 * profile and protocol fall back to their UNKNOWN codes, and an action of "block" then
	 * overrides enabled to false. That override happens because the action is read after the
	 * enabled line.
	 */
	public static FirewallState parse(String sub){
		FirewallState newState = new FirewallState();
		int locationEnabled = sub.indexOf("enabled");
		int locationEndOfline = sub.indexOf("\r\n", locationEnabled);
		String value = sub.substring(locationEnabled + 10, locationEndOfline);
		if (value.trim().equalsIgnoreCase("yes")){
			newState.setEnabled(true);
		}
		
		int locationprofiles = sub.indexOf("profiles");
		locationEndOfline = sub.indexOf("\r\n", locationprofiles);
		value = sub.substring(locationprofiles + 10, locationEndOfline);
		if (value.trim().equalsIgnoreCase("public")){
			newState.setProfile(PROFILE_PUBLIC);
		}
		else if (value.trim().equalsIgnoreCase("private")){
			newState.setProfile(PROFILE_PRIVATE);
		}
		else{
			newState.setProfile(PROFILE_UNKNOWN);
		}
		
		int locationprotocol = sub.indexOf("protocol");
		locationEndOfline = sub.indexOf("\r\n", locationprotocol);
		value = sub.substring(locationprotocol + 10, locationEndOfline);
		if (value.trim().equalsIgnoreCase("udp")){
			newState.setProtocolType(PROTOCOL_UDP);
		}
		else if (value.trim().equalsIgnoreCase("tcp")){
			newState.setProtocolType(PROTOCOL_TCP);
		}
		else{
			newState.setProtocolType(PROTOCOL_UNKNOWN);
		}
		
		int locationaction = sub.indexOf("action");
		locationEndOfline = sub.indexOf("\r\n", locationaction);
		value = sub.substring(locationaction + 10, locationEndOfline);
		if (value.trim().equalsIgnoreCase("block")){
			newState.setEnabled(false);
		}
		
		return newState;
	}
	
	@Override
	public String toString(){
		
		String retVal = "";
		
		// Builds the text as profile, protocol, then state; for example profile 2, protocol 1 and
		// enabled gives "Public TCP is Enabled". Codes outside 0 to 2 add nothing for that part.
		if (profile == 1){
			retVal += "Private ";
		}
		if (profile == 2){
			retVal += "Public ";
		}
		if (profile == 0){
			retVal += "Unkown profile ";
		}
		
		if (protocolType == 1){
			retVal += "TCP ";
		}
		if (protocolType == 2){
			retVal += "UDP ";
		}
		if (protocolType == 0){
			retVal += "Unkown protocol ";
		}
		
		if (enabled){
			retVal += "is Enabled";
		}
		else{
			retVal += "is DISABLED ";
		}
		
		
		return retVal;
	}

}
