/*
 * Sends one button title update to the session's client over a new socket. The message is a single
 * line: the bct= prefix, the button index padded to three digits and the raw title. The send
 * happens in run, so callers start the thread and do not wait, and IO errors are only printed.
 */
package app.core.connection;

import app.core.connection.multi.TPSession;
import app.utils.StateStore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class DeviceUpdateButtonTitleThread extends Thread {
	public static final String PREFIX = "bct=";
	
	private String title;
	private int id;
	private String buttonIndex;
	
	public DeviceUpdateButtonTitleThread(int index, String titleRaw) {
		title = titleRaw;
		buttonIndex = Integer.toString(index);
		
		// Zorgen dat we altijd 3 cijfers hebben
		while(buttonIndex.length() < 3) {
			// Adds leading zeros, for example index 7 becomes 007; an index of 1000 or more keeps
			// all of its digits.
			buttonIndex = "0" + buttonIndex;
		}
			
		id = new Random().nextInt(999999);
	}

	public void run() {
        try {
        	TPSession session = StateStore.getInstance().getSession();
        	
        	log("Sending button title update to client start " + session.getClientIp() + " : " + session.getPortToClient());
			// Connects to the session's client port, whereas page updates use the port from
			// preferences.
			Socket s = new Socket(session.getClientIp(), session.getPortToClient());
			OutputStream out = s.getOutputStream();
			PrintWriter output = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			
			output.println(PREFIX + buttonIndex + title);
			output.flush();
			
			log("data send");
			log("Sending page update to client end");
	        output.close();
	        out.close();
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Has an empty body, so log calls produce no output.
	 */
	private void log(String s) {
	}
}
