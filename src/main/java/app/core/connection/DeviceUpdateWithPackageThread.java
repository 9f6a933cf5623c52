/*
 * Collects JSON packages into one array and, when run, sends them as a single upkg= message
 * through the session's connection handler. Packages added after run has turned the array into a
 * string are not sent.
 */
package app.core.connection;

import app.utils.StateStore;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceUpdateWithPackageThread extends Thread {
	public static final String PREFIX = "upkg=";
	
	private JSONArray messages = new JSONArray();
	private int id;
	
	public DeviceUpdateWithPackageThread(JSONObject newPackage) {
		// A null first package leaves the array empty.
		if(newPackage != null) messages.put(newPackage);
		id = new Random().nextInt(999999);
	}

	public void addPackage(JSONObject newPackage) {
		messages.put(newPackage);
	}
	
	public void run() {
		StateStore.getInstance().getConnectionHandler().sendMessage(PREFIX + messages.toString());
		
		log("Device update package send...");
	}
	
	private void log(String s) {
	}
}
