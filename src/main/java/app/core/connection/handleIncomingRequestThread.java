/*
 * Serves one request per accepted socket: it reads a single line, hands it to
 * Communication.handleMessage, and replies with a JSON object. The reply holds result code 1, the
 * handler's extra string, the minimum Android and iOS versions and the app version code, and the
 * socket is then closed.
 */
package app.core.connection;

import app.core.MainJavaFXApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Random;

import org.json.JSONObject;

public class handleIncomingRequestThread extends Thread {

	private Socket socket;
	private int id;

	public handleIncomingRequestThread(Socket socket) {
		// Random number from 0 to 999998.
		this.id = new Random().nextInt(999999);

		this.socket = socket;
	}

	@Override
	public void run() {
		if (socket != null) {
			try {
		    	BufferedReader d = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
				String requestValue = d.readLine();
				
				String extraReturnValue = Communication.handleMessage(requestValue);
				
				try {
					JSONObject resultObject = new JSONObject();
					resultObject.put("COMMUNICATION_RESULT_CODE", 1);
					// org.json leaves out a key whose value is null, so a null extra string is
					// simply absent from the reply.
					resultObject.put("COMMUNICATION_RESULT_EXRA_STRING", extraReturnValue);
					resultObject.put("MIN_A", MainJavaFXApp.MINIMUM_ANDROID_VERSION);
					resultObject.put("MIN_I", MainJavaFXApp.MINIMUM_IOS_VERSION);
					resultObject.put("TPDV", MainJavaFXApp.app_version_code);
					
			    	DataOutputStream outToClient = new DataOutputStream(socket.getOutputStream());
			    	// No newline follows the reply, so the client finds its end when the socket
			    	// closes.
			    	outToClient.write(resultObject.toString().getBytes());
			    	
			    	socket.close();
				} catch (IOException e) {
					System.out.println("Error - "+ e.getLocalizedMessage());
				}
				
			} catch (IOException e) {
				System.out.println("Error: "+ e.getMessage() + " | "+ e.getLocalizedMessage());
			}
		} else {
			System.out.println("No valid socket. Thread is closing.");
		}
	}
}
