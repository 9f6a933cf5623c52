/*
 * Connection handler for the USB link: constructing it starts the communication thread. Every
 * message, image or page update is added to the shared outgoing queue that the thread drains, so
 * nothing is written to the socket here.
 */
package app.core.connection;

import app.core.objects.TemplatePage;

import org.json.JSONObject;

public class UsbConnectionHandler extends ConnectionHandler {
	
	private UsbCommunicationThread usbThread;
	
	public UsbConnectionHandler() {
		super();
		
		usbThread = new UsbCommunicationThread();
		usbThread.start();
	}

	@Override
	public void updatePageOnDevice(String page, TemplatePage templatePage, boolean isHardReset) {
		// isHardReset is only handled for wifi connection type
		usbThread.updatePageOnDevice(page, templatePage);
	}
	
	@Override
	public void refreshPageOnDevice(String msgJson, TemplatePage templatePage, boolean isHardReset) {
		// isHardReset is only handled for wifi connection type
		usbThread.refreshPageOnDevice(msgJson,templatePage);
	}
	
	@Override
	public void sendImage(String json) {
		MessageToDeviceManager.getInstance().add(json);
	}

	@Override
	public void sendMessage(String json) {
		MessageToDeviceManager.getInstance().add(json);
	}
	
	@Override
	public void kill() {
		// The thread's flags are cleared before the base shutdown runs.
		usbThread.Kill();
		super.kill();
	}

	@Override
	public void sendConnectorValueUpdate(String id, double value) {
		// Produces cval= followed by a JSON object holding id and val, for example id "a" with
		// value 0.5.
		JSONObject json = new JSONObject();
		
		json.put("id", id);
		json.put("val", value);

		sendMessage("cval=" +json.toString());
	}
}
