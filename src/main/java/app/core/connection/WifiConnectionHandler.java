/*
 * Sends page updates and messages by starting a new DeviceUpdatePageThread or
 * SendWifiMessageToDeviceThread for each call. Calls therefore return at once, and the code here
 * sets no order between two sends.
 */
package app.core.connection;

import app.core.objects.TemplatePage;

import org.json.JSONObject;

public class WifiConnectionHandler extends ConnectionHandler{
	
	public WifiConnectionHandler() {
		super();
	}
	
	@Override
	public void updatePageOnDevice(String page, TemplatePage templatePage, boolean isHardReset) {
		// false marks a page update; refresh passes true with the same arguments.
		DeviceUpdatePageThread t = new DeviceUpdatePageThread(page, false, templatePage, isHardReset);
		t.start();
	}
	
	@Override
	public void refreshPageOnDevice(String msgJson, TemplatePage templatePage, boolean isHardReset) {
		DeviceUpdatePageThread t = new DeviceUpdatePageThread(msgJson, true, templatePage,isHardReset);
		t.start();
	}
	
	@Override
	public void sendImage(String json) {
		SendWifiMessageToDeviceThread t = new SendWifiMessageToDeviceThread(json);
		t.start();
	}
	
	@Override
	public void sendMessage(String json) {
		SendWifiMessageToDeviceThread t = new SendWifiMessageToDeviceThread(json);
		t.start();
	}

	@Override
	public void sendConnectorValueUpdate(String id, double value) {
		// Same cval= JSON message as the USB handler, sent through sendMessage.
		JSONObject json = new JSONObject();
		
		json.put("id", id);
		json.put("val", value);

		sendMessage("cval=" +json.toString());
	}
	
	@Override
	public void kill() {
		super.kill();
	}
}
