/*
 * Sends a page to the session's client over a new socket on the preference port, either as a full
 * update with ufp= or as a refresh with rfp=. For soft updates it then replays each cell's visual
 * state and resends the current connector values. A successful write marks the outgoing connection
 * as up. A refused connection is dropped with only a log call, while other IO errors are printed.
 */
package app.core.connection;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.multi.TPSession;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.utils.StateStore;
import app.utils.StateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class DeviceUpdatePageThread extends Thread {
	public static final String PREFIX = "ufp="; // UPDATE FULL PAGE command
	public static final String PREFIX_REFRESH = "rfp="; // REFRESH PAGE command
	
	private String pageJson;
	private int id;
	private boolean refreshOnly = false;
	private TemplatePage page;
	private boolean isHardRefresh = false;
	
	public DeviceUpdatePageThread(String pageJson, boolean refreshOnly, TemplatePage page, boolean isHardRefresh) {
		this.pageJson = pageJson;
		this.page = page;
		id = new Random().nextInt(999999);
		this.refreshOnly = refreshOnly;
		this.isHardRefresh = isHardRefresh;
	}

	public void run() {
		try {
			int port = Pref.get().getPortTwo();
        	TPSession session = StateStore.getInstance().getSession();
        	
			Socket s = new Socket(session.getClientIp(), port);
			// Turns off Nagle's algorithm so the single line is sent without waiting to be
			// batched.
			s.setTcpNoDelay(true);
			OutputStream out = s.getOutputStream();
			PrintWriter output = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			
			if(refreshOnly) output.println(PREFIX_REFRESH + pageJson);
			else output.println(PREFIX + pageJson);
			
			// check if the message was sent
			if(output.checkError()) {
				// not send
				log("Message NOT Send");
			} else {
				// send
				Api.deviceConnected.updateOutgoingConnection(true);
			}
			
			// checkError above already flushes the writer, so the data has gone out before this
			// flush.
			output.flush();
			
	        output.close();
	        out.close();
			s.close();
			
			// The visual replay and the connector resend happen after the socket is closed, and
			// are skipped for hard refreshes or when no page is given.
			if (page != null && !isHardRefresh) {
				// Update visuals for this page
				String pageName = page.getPath();
				// All cells get their visual replay before any connector values are sent.
				for(int x = 0; x < page.getColumns(); x++) {
					for(int y = 0; y < page.getRows(); y++) {
						StateUtils.redoVisualStateChanges(page.getTouchObject(x, y), pageName, new GridLocation(x, y));
					}
				}
				
				// Send all current connectors to Mobile.
				for(int x = 0; x < page.getColumns(); x++) {
					for(int y = 0; y < page.getRows(); y++) {
						for(BaseAction connector : page.getTouchObject(x, y).getConnectors()) {
							StateAwarenessManager.getInstance().sendCurrentStateToMobile(connector);
						}
					}
				}
			}
		} catch (ConnectException e) {
			log("Could not connect to client, update page is dropped.");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void log(String s) {
	}
}
