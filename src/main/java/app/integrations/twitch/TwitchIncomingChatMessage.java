/*
 * Parses one raw chat line in tagged IRC form into a holder of message text, sender name and role
 * flags. fromTwitch first reads the mod tag and the badge list, then cuts the text after the
 * PRIVMSG section and the sender between the first " :" and the following "!". Any exception from
 * these index-based cuts makes it return null rather than a partly filled object. Fields default
 * to empty strings and false.
 */
package app.integrations.twitch;

public class TwitchIncomingChatMessage {

	private String message = "";
	private String sender = "";
	private boolean isMod = false;
	private boolean isSub = false;
	private boolean isStaff = false;
	private boolean isTurbo = false;
	private boolean isBroadcaster = false;
	private boolean isAdmin = false;
	private boolean isVip = false;

	public TwitchIncomingChatMessage() {}

	public static TwitchIncomingChatMessage fromTwitch(String incomingString) {

		TwitchIncomingChatMessage msg = new TwitchIncomingChatMessage();
		try {
			
			//Parse the sender and chat text
			int section2Start = incomingString.indexOf("PRIVMSG");
			// This is a plain substring check on the whole line, so the tag must appear exactly as
			// "mod=1;".
			msg.setMod(incomingString.contains("mod=1;"));
			// Badges are read from the full line before any cutting, and an exception thrown here
			// also ends in the null return.
			msg.parseBadges(incomingString);
			
			String sub = incomingString.substring(section2Start);
		    // The " :" is searched only after PRIVMSG, and the text starts two characters past it:
		    // "... PRIVMSG #chan :hello\r\n" yields "hello" once CR and LF are removed.
		    int sectionMsg = sub.indexOf(" :");
		    
		    String chatMessage = sub.substring(sectionMsg + 2).replaceAll("(\\r|\\n)", "");
		    
		    // This is searched from the start of the line, and the sender runs up to the next "!":
		    // "@tags :alice!alice@host PRIVMSG #c :hi" yields "alice".
		    int section1Start = incomingString.indexOf(" :");
		    int sectionEndName = incomingString.indexOf("!", section1Start);
		    String sender = incomingString.substring(section1Start + 2, sectionEndName);
		    
		    //Set our values in the object
		    msg.setMessage(chatMessage);
		    msg.setSender(sender);
		    
		    return msg;
		    
		} catch(Exception e) {
			
		}
		
		// Reached only when parsing threw, so callers must check for null.
		return null;
	}
	
	private void parseBadges(String incomingString) {

		// The list sits between ";badges=" and the next ";", and the value starts 8 characters
		// after the match, which is the length of ";badges=".
		int start = incomingString.indexOf(";badges=");
		int end = incomingString.indexOf(";", start + 6);
	    String badgesRow = incomingString.substring(start + 8, end);
	    
	    String[] badges = badgesRow.split(",");
		// Each entry, such as "subscriber/12", is matched by substring, so "founder" also sets
		// isSub. Flags only ever change from false to true.
		for(String badge : badges) {
			if(badge.trim().contains("subscriber") || badge.trim().contains("founder")) {
				isSub = true;
			}
			if(badge.trim().contains("staff")) {
				isStaff = true;
			}
			if(badge.trim().contains("turbo")) {
				isTurbo = true;
			}
			if(badge.trim().contains("broadcaster")) {
				isBroadcaster = true;
			}
			if(badge.trim().contains("admin")) {
				isAdmin = true;
			}
			if(badge.trim().contains("vip")) {
				isVip = true;
			}
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public boolean isMod() {
		return isMod;
	}

	public void setMod(boolean isMod) {
		this.isMod = isMod;
	}

	public boolean isSub() {
		return isSub;
	}

	public void setSub(boolean isSub) {
		this.isSub = isSub;
	}

	public boolean isStaff() {
		return isStaff;
	}

	public void setStaff(boolean isStaff) {
		this.isStaff = isStaff;
	}

	public boolean isTurbo() {
		return isTurbo;
	}

	public void setTurbo(boolean isTurbo) {
		this.isTurbo = isTurbo;
	}

	public boolean isBroadcaster() {
		return isBroadcaster;
	}

	public void setBroadcaster(boolean isBroadcaster) {
		this.isBroadcaster = isBroadcaster;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean isVip() {
		return isVip;
	}

	public void setVip(boolean isVip) {
		this.isVip = isVip;
	}
}
