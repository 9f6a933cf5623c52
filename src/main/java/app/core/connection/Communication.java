/*
 * Dispatches each text message from the mobile device and returns the reply text. Plain restore
 * and ping strings are answered directly. Any other text is parsed as a Message, updates the
 * shared connected-device info, passes the optional access check, and is then routed by its type
 * to a page, image, button or slider handler. Button and slider handling runs on new threads, so
 * handleMessage returns before those actions finish. Page lookups use PageManager and the session
 * state held in StateStore.
 */
package app.core.connection;

import app.categories.navigation.GoToPageAction;
import app.core.api.Api;
import app.core.connection.localevents.UnsecureCommunicationEvent;
import app.core.connection.localevents.UpdateVersionMessageEvent;
import app.core.localevents.RestoreStagesEvent;
import app.core.localevents.ShowMessageNeedMobileUpdateEvent;
import app.core.logging.Logger;
import app.core.objects.Message;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.tpcontrols.slider.HandleSliderValueChangedThread;
import app.core.utilities.Pref;
import app.utils.FileUtil;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.io.File;

import org.json.JSONObject;

/**
 * Handles messages from the mobile device
 */
public class Communication {
	
	/**
	 * Handles an incoming message and returns a string value
	 */
	public static String handleMessage(String msgFromMobile) {
		// A null message is only logged; every path that does not return early ends with an empty
		// reply.
		if(msgFromMobile != null) {
				
				if(msgFromMobile.equals("restore")) {
					handleRestoreRequest();
				} else if(msgFromMobile.equals("pingtp")) {
					// Just a ping
					return "pongtp";
				} else if(msgFromMobile.contains("pingtp")) {
					// Bijwerken van eventueel beschikbare telefoon info
					Message message = Message.fromJsonString(msgFromMobile);
					// A ping that carries JSON is still parsed so the device details stay current,
					// and it gets the same pong reply as a plain ping.
					Api.deviceConnected.updateByMessage(message);
					
					return "pongtp";
				} else {

					Message message = Message.fromJsonString(msgFromMobile);
					// Device info is updated before the access check, so the details of a rejected
					// client are recorded as well.
					Api.deviceConnected.updateByMessage(message);
					PubSub.get().post(new UpdateVersionMessageEvent());
					
					//--- Is de communicatie naar deze client toegestaan? ---
					if(isSecured()) {							
						String accesstoken = message.getAccessToken();
						// With secured connections on, a rejected name and token pair posts an
						// event carrying both, and the client gets the not-allowed reply instead
						// of any handling.
						if(Api.checkIfConnectionNotAllowedByCode(message.getDeviceName(), message.getAccessToken())) {
							PubSub.get().post(new UnsecureCommunicationEvent(accesstoken, message.getDeviceName()));
							return "TPNotAllowedTP";
						}
					}

					// Asks for a mobile update when the app code is below 61 on Android or below
					// 75 on iOS; an unknown OS also fails isMinimum. The message is still handled
					// afterwards.
					if(!Api.deviceConnected.isMinimum(61, 75)) {
						PubSub.get().post(new ShowMessageNeedMobileUpdateEvent());
					}
					
					// Types are compared without case, and a type that matches none of these
					// branches is ignored.
					if(message.getType().equalsIgnoreCase("PAGE")) {
						handlePageRequest(message.getData());
			
					} else if(message.getType().equalsIgnoreCase("BTN")) {
						handleButtonPress(message.getData());
						
					} else if(message.getType().equalsIgnoreCase("BTNU")) {
						handleButtonPressUp(message.getData());
						
					} else if(message.getType().equalsIgnoreCase("BTND")) {
						handleButtonPressDown(message.getData());
						
					} else if(message.getType().equalsIgnoreCase("IMG")) {
						handleImageRequest(message.getData());
					
					} else if(message.getType().equalsIgnoreCase("SLI")) {
						handleSliderValChangedRequest(message.getData());
											
					} else if(message.getType().equalsIgnoreCase("EMPTY")) {
						Logger.get().log("Received Empty message from mobile: " + msgFromMobile);
					}
				}
			
		} else {
			Logger.get().log("No request found from mobile device, returning empty data");
		}

		return "";
	}
	
	/**
	 * Each press gets its own thread, so several presses can run at once and their order is not
	 * fixed.
	 */
	private static void handleButtonPress(JSONObject btnData) {
		HandleButtonPressThread thread = new HandleButtonPressThread(btnData);
		thread.start();
	}
	
	private static void handleButtonPressUp(JSONObject btnData) {
		HandleButtonUpThread thread = new HandleButtonUpThread(btnData);
		thread.start();
	}
	
	private static void handleButtonPressDown(JSONObject btnData) {
		HandleButtonDownThread thread = new HandleButtonDownThread(btnData);
		thread.start();
	}
	
	private static void handleSliderValChangedRequest(JSONObject jsonObject) {
		HandleSliderValueChangedThread thread = new HandleSliderValueChangedThread(jsonObject);
		thread.start();
	}
	
	/**
	 * Migrates the action's page path to the current format. The previous-page marker pops the
	 * history and makes that page current in the session, and an empty history stops navigation
	 * with a logged error.
	 */
	public static void requestNewPageClient(GoToPageAction action) {
		String pagePath = Tools.migratePagePathV23ToV24(action.getPage());
		
		if(pagePath.equals("(Previous Page)")) {
			// Previous page

			pagePath = StateStore.getInstance().popPageFromHistory();
			
			if(pagePath == null || pagePath.trim().isEmpty()) {
				Logger.get().logError("Page Navigation", "Not allowed to switch to that page because no pro version and free pages already used.");
				return;
			}
			
			StateStore.getInstance().getSession().setCurrentPage(pagePath);
		}
		
		// An unknown path yields no page, and nothing is sent.
		TemplatePage page = PageManager.get().getPage(pagePath);

		if(page != null) {
			page.sendToMobile(false);	
		}
	}

	/**
	 * Builds a JSON reply holding the image as base64 plus the x and y values, which default to 0
	 * when absent, and sends it with the ui= prefix.
	 */
	private static void handleImageRequest(JSONObject data) {
		JSONObject resultObject = new JSONObject();
		String imageName = data.getString("imageName");
		int x = data.optInt("x");
		int y = data.optInt("y");
		
		resultObject.put("COMMUNICATION_RESULT_IMAGE_NAME", imageName);
		
		// A blank name returns here without any reply.
		if(imageName.trim().isEmpty()) return;
		
		String path = Api.getIconsDir() + File.separator + imageName;
        File imageFile = new File(path);
        
        // Normalising both paths rejects names such as ../other.png that resolve outside the icons
        // directory.
        if(!imageFile.toPath().toAbsolutePath().normalize().startsWith(new File(Api.getIconsDir() + File.separator).toPath().toAbsolutePath().normalize())) {
        	Logger.get().logError("Could not send image to mobile because it is outside the icons directory: " + imageName);
        	return;
        }
        
        if(imageFile.exists()){
			String base64Image = FileUtil.fileToBase64String(imageFile);
			
			resultObject.put("COMMUNICATION_RESULT_IMAGE", base64Image);
			resultObject.put("x", x);
			resultObject.put("y", y);
			
			StateStore.getInstance().getConnectionHandler().sendImage("ui=" + resultObject.toString());
        } else {
        	Logger.get().logError("Could not send image to mobile because it does not exist: " + imageFile.getAbsolutePath());
        }		  
	}
	
	/**
	 * Uses the page named in pageId unless it is the getCurrentPage keyword, and otherwise the
	 * session's current page; when neither is set, the default page is used and added to the
	 * history.
	 */
	private static void handlePageRequest(JSONObject data) {
		String pageId = StateStore.getInstance().getSession().getCurrentPagePath();
		
		//--- Has page information ---
		if(data.has("pageId")) {
			
			//--- Requested page is not the current page ---
			if(!data.getString("pageId").equalsIgnoreCase("getCurrentPage")) {
				pageId = data.getString("pageId");
			}
		}
		
		if(pageId == null) {
			pageId = Pref.get().getDefaultPage();
			StateStore.getInstance().addPageHistory(pageId);
		}
		
		TemplatePage page = PageManager.get().getPage(pageId);
		
		if(page != null) {
			page.sendToMobile(false);
		}
	}
	
	private static void handleRestoreRequest() {
		// Set all stages to visible
		Logger.get().log("Restore visibility of stages event send...");
		PubSub.get().post(new RestoreStagesEvent());
	}
	
	/**
	 * Returns true when incoming clients must be secured
	 */
	public static boolean isSecured() {
		return Pref.get().isSecuredClientConnection();
	}
	
	/**
	 * Add an allowed clients by DeviceName and its unique code
	 * @param deviceName Client device name
	 * @param secureCode Client unique code
	 */
	public static void addAllowedAppId(String deviceName, String secureCode) {
		Pref.get().addAllowedAppId(deviceName, secureCode);
	}
}
