/*
 * Turns one JSON text from a plugin into a call on a CallBackListener, running on its own thread.
 * The run method reads the message's "type" field and sends it to a handler for that type. Each
 * handler checks the fields it needs, logs an error and stops if one is missing or invalid, and
 * otherwise calls exactly one listener method. State create, update and remove messages only take
 * effect when the paired flag given at construction is true. Notification and connector errors go
 * through the log helper, which appends a documentation pointer chosen by an integer key.
 */
package app.sdk;

import app.core.logging.Logger;
import app.core.notifications.NotificationAction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance handles a single message. The paired flag is fixed when the thread is built, so a
 * "pair" message handled here does not change it for this same instance.
 */
public class handleIncomingPluginCommunicationThread extends Thread
{	
	/**
	 * Keys passed to log that select a section-specific documentation pointer. Any other key gets
	 * the general pointer.
	 */
	private static final int SPECIFIC_ENDPOINT_CONNECTORS = 1001;
	private static final int SPECIFIC_ENDPOINT_NOTIFICATIONS = 1002;
	
	private String dataString;
	private CallBackListener listener;
	private boolean isPaired = false;
		
	public handleIncomingPluginCommunicationThread(String val, boolean isPaired, CallBackListener listener)
	{
		this.dataString = val;
		this.listener = listener;
		this.isPaired = isPaired;
	}
	
    @Override
    public void run() 
    {
    	// The whole message arrives as one JSON object string. Every handler below reads its
    	// fields from this parsed object.
    	JSONObject data = new JSONObject(dataString);
    	
    	// Without a type there is nothing to route on, so the message is dropped with only a log
    	// entry.
    	if(data.has("type") == false)
    	{
    		Logger.get().logError("Plugin Instance", "Invalid plugin message. Plugin messages should have a type. Message not processed.");
    		return;
    	}
    	String type = data.getString("type");
    	
    	switch(type)
    	{
	    	case "pair":
	    		handlePairMessage(data);
	    		break;
    		// The three state messages are ignored without any log when the plugin is not paired.
    		// The other types below are handled whatever the pairing state.
    		case "stateUpdate":
    			if(this.isPaired)
    			{
    				handleStateUpdateMessage(data);
    			}
    			break;
    		case "createState":
    			if(this.isPaired)
    			{
    				handleStateCreationMessage(data);
    			}    	    			
    			break;
    		case "removeState":
    			if(this.isPaired)
    			{
    				handleStateRemoveMessage(data);
    			}
    			break;
    		case "choiceUpdate":
    			handleChoiceUpdateMessage(data);
    			break;
    		case "updateActionData":
    			handleUpdateActionData(data);
    			break;
    		case "settingUpdate":
    			handleUpdateSetting(data);
    			break;
    		case "connectorUpdate":
    			handleConnectorUpdate(data);
    			break;
    		case "showNotification":
    			handleNotification(data);
    			break;
    		// Type names are matched case-sensitively, so "StateUpdate" ends up here.
    		default:
    			Logger.get().logError("Plugin Instance", "Invalid plugin message. Plugin message has unknown type. Message not processed.");
    	}
    }
    
    /**
     * Validates notificationId, title, msg and every option before building the action list. The
     * first invalid field ends the method, so the listener is called only when all of them pass.
     */
    private void handleNotification(JSONObject data)
    {
    	String notificationId = data.optString("notificationId");
    	// optString yields an empty string for a missing key, so this check rejects both absent
    	// and blank values.
    	if(notificationId == null || notificationId.trim().isEmpty())
    	{ 
    		log("Message is missing the notificationId. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
    		return;
    	}
    	String title = data.optString("title");
    	if(title == null || title.trim().isEmpty())
    	{ 
    		log("Message is missing the title of the notification. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
    		return;
    	}
    	String msg = data.optString("msg");
    	if(msg == null || msg.trim().isEmpty())
    	{ 
    		log("Message is missing the body of the notification. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
    		return;
    	}

    	ArrayList<NotificationAction> notificationActions = new ArrayList<NotificationAction>();
    	
    	JSONArray options = data.optJSONArray("options");
    	// A notification needs at least one option. An empty array is treated the same as a
    	// missing one.
    	if(options == null || options.length() == 0)
    	{
    		log("Message is missing the options for the notification. This attribute is mandatory. At least one option needs to be specified.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
    		return;
    	}    
    	for(int i = 0; i < options.length(); i ++)
    	{
    		JSONObject item = options.optJSONObject(i);
    		// Entries that are not JSON objects are logged and skipped, and the loop goes on. In
    		// contrast, an object option that lacks an id or title aborts the whole notification.
    		if(item != null)
    		{
    			String id = item.optString("id");
    			if(id == null || id.trim().isEmpty())
    			{
    				log("Message is missing the id of an option. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
    				return;
    			}
    			String optiontitle = item.optString("title");
    			if(optiontitle == null || optiontitle.trim().isEmpty())
    			{
    				log("Message is missing the title of an option. This attribute is mandatory.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
    				return;
    			}
    			// Every option becomes a plugin-type action whose id and name come straight from
    			// the option's id and title.
    			NotificationAction na = new NotificationAction.Builder().id(id).name(optiontitle).type(NotificationAction.TYPE_PLUGIN).build();
    			notificationActions.add(na);
    		}
    		else
    		{
    			log("Message contains an empty options. This is not allowed.", SPECIFIC_ENDPOINT_NOTIFICATIONS);
    		}
    	}
    	
    	listener.OnNotificationReceived(notificationId, title, msg, notificationActions);
    }
    
    private void handleConnectorUpdate(JSONObject data)
    {
    	String connectorId = data.optString("connectorId");
    	if(connectorId == null || connectorId.trim().isEmpty())
    	{ 
    		log("Message is missing the connectorId. This attribute is mandatory.", SPECIFIC_ENDPOINT_CONNECTORS);
    		return;
    	}
    	// -1 is the default when "value" is absent or not numeric, which places it outside the
    	// accepted range.
    	int value = data.optInt("value", -1);
    	// Only values from 0 to 100 inclusive are accepted. For example, 0 and 100 pass, while 101
    	// or a missing value (-1) are logged and dropped.
    	if(value < 0 || value > 100)
    	{ 
    		log("Value is missing in the message. This attribute is mandatory", SPECIFIC_ENDPOINT_CONNECTORS);
    		return;
    	}    	

		listener.OnConnectorChange(connectorId, value);    	
    }
    
    /**
     * Both name and value must be present. Any exception raised while reading them is caught and
     * logged, so a bad setting message never reaches the listener.
     */
    private void handleUpdateSetting(JSONObject json)
    {
    	try
    	{
    		String name = "";
    		String value = "";
    		
    		if(json.has("name") == false)
    		{
    			Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating settings, name not in messsage.");
    			return;
    		}
    		
    		name = json.getString("name");
    		
    		if(json.has("value") == false)
    		{
    			Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating settings, value not in messsage.");
    			return;
    		}
    		value = json.getString("value");
    		
    		listener.OnSettingChange(name, value);
    		
    	}
    	catch(Exception e)
    	{
    		Logger.get().logError("Plugin Instance", "Invalid plugin message. Could not parse the message: " + e.getLocalizedMessage());
    	}    	
    }
    
    /**
     * The state id and a value array are required. instanceId is optional and is passed on as an
     * empty string when absent.
     */
    private void handleChoiceUpdateMessage(JSONObject json)
    {
    	String stateId = "";
        String controlId = "";
    	ArrayList<String> listValues = new ArrayList<String>();
        
    	try
    	{
	    	if(json.has("id"))
	    	{
	    		stateId = json.getString("id");
	    		if(json.has("value"))
	    		{
	    			JSONArray list = json.getJSONArray("value");
	    			// Each array element is read as a string. An exception here is caught below
	    			// before the listener is called, so no partial list is delivered.
	    			for(int i = 0; i < list.length(); i++) 
	    			{
		        	    listValues.add( list.getString(i) );
		        	}
	    			if(json.has("instanceId"))
	    			{
	    				controlId = json.getString("instanceId");
	    			}
	    			listener.OnChoiceChange(stateId, listValues, controlId);
	    		}
	    		else
	    		{
	    			Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state failed, no VALUE found.");
	    		}
	    	}
	    	else
	    	{
	    		 Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating choice list failed, no ID found.");
	    	}
    	}
    	catch(Exception e)
    	{
    		Logger.get().logError("Plugin Instance", "Invalid plugin message. Could not parse the message: " + e.getLocalizedMessage());
    	}
	}
    
    /**
     * Only number-type action data is accepted. It must carry minValue, maxValue and id inside the
     * nested "data" object.
     */
    private void handleUpdateActionData(JSONObject json)
    {
    	// A message without "data" is dropped without any log entry, unlike the other validation
    	// failures in this method.
    	if(json.has("data") == false)
    	{
    		return;
    	}

    	String instanceId = json.optString("instanceId", "");
    	String type = json.getJSONObject("data").optString("type", "");
    	// The type comparison ignores case, so "Number" and "NUMBER" pass while "text" or a
    	// missing type is rejected.
    	if(type == null || type.trim().isEmpty() || type.equalsIgnoreCase("number") == false)
    	{
    		Logger.get().logError("Plugin Instance", "Invalid plugin message. Type 'updateActionData' can only be used for the type 'number' which is not or it the type attribute is missing. ");
   			return;
    	}    	
    	else
    	{
    		if(json.getJSONObject("data").has("minValue") == false)
    		{
    			Logger.get().logError("Plugin Instance", "Invalid plugin message. Type 'updateActionData' is missing the 'minValue' attribute. ");
    			return;
    		}
    		if(json.getJSONObject("data").has("maxValue") == false)
    		{
    			Logger.get().logError("Plugin Instance", "Invalid plugin message. Type 'updateActionData' is missing the 'maxValue' attribute. ");
    			return;
    		}
    		if(json.getJSONObject("data").has("id") == false)
    		{
    			Logger.get().logError("Plugin Instance", "Invalid plugin message. Type 'updateActionData' is missing the 'id' attribute. ");
    			return;
    		}
    		double min = json.getJSONObject("data").getDouble("minValue");
    		double max = json.getJSONObject("data").getDouble("maxValue");
    		String dataId = json.getJSONObject("data").getString("id");
    		// instanceId defaults to an empty string when the message does not carry one.
    		listener.OnActionDataChange(instanceId, dataId, min, max);
    	}
    }
    
    private void handleStateUpdateMessage(JSONObject json)
    {
    	String stateId = "";
    	String stateValue = "";
    	
    	// The id is checked before the value, so a message missing both only logs the missing-ID
    	// error.
    	if(json.has("id"))
    	{
    		stateId = json.getString("id");
    		if(json.has("value"))
    		{
    			stateValue = json.getString("value");
    			listener.OnSetState(stateId, stateValue);
    		}
    		else
    		{
    			Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state failed, no VALUE found.");
    		}
    	}
    	else
    	{
    		 Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state failed, no ID found.");
    	}
    }
    
    /**
     * Requires id, desc and defaultValue, checked in that order. Only the first missing field is
     * reported.
     */
    private void handleStateCreationMessage(JSONObject json)
    {
    	String stateId = "";
    	String stateValue = "";
    	String prettyName = "";
    	
    	if(json.has("id"))
    	{
    		stateId = json.getString("id");
    		if(json.has("desc"))
    		{
    			prettyName = json.getString("desc");
    			if(json.has("defaultValue"))
    			{
    				stateValue = json.getString("defaultValue");
    				// The desc text is passed as the listener's second argument, which is named
    				// state in the interface.
    				listener.OnCreateState(stateId, prettyName, stateValue);
    			}
    			else
    			{
    				Logger.get().logError("Plugin Instance", "Invalid plugin message. create state failed, no DEFAULTVALUE found.");
    			}
    		}
    		else
    		{
    			Logger.get().logError("Plugin Instance", "Invalid plugin message. create state failed, no DESC found.");
    		}
    	}
    	else
    	{
    		 Logger.get().logError("Plugin Instance", "Invalid plugin message. create state failed, no ID found.");
    	}
    }
    
    private void handleStateRemoveMessage(JSONObject json)
    {
    	String stateId = "";
    	
    	if(json.has("id"))
    	{
    		stateId = json.getString("id");
    		// The listener is called with no check on whether that state id exists.
    		listener.OnRemoveState(stateId);   		
    	}
    	else
    	{
    		 Logger.get().logError("Plugin Instance", "Invalid plugin message. Updating state failed, no ID found.");
    	}
    }
    
    /**
     * Reports the outcome of pairing to the listener. A message without an id calls
     * OnPairingFailed, so the listener learns of a failure as well as a success.
     */
    private void handlePairMessage(JSONObject json)
    {
    	String id = "";
    	
    	if(json.has("id"))
    	{
    		id = json.getString("id");
    		listener.OnPairSuccess(id);    		
    	}
    	else
    	{
    		 Logger.get().logError("Plugin Instance", "Invalid plugin message. Pairing failed, no ID found.");
    		 listener.OnPairingFailed();
    	}    	
    }
    
    /**
     * Prefixes the shared "Invalid plugin message." text, appends the documentation pointer
     * selected by the key, and logs it under the same source tag the other handlers use.
     */
    private void log(String submessage, int specificApiDocumentationId)
    {
    	String message = "Invalid plugin message. ";
		message += submessage;
    	
		switch(specificApiDocumentationId)
		{
			case SPECIFIC_ENDPOINT_CONNECTORS:
				message += " More info: https://plugin-docs.example/api/index.php?section=connectors";
				break;
			case SPECIFIC_ENDPOINT_NOTIFICATIONS:
				message += " More info: https://plugin-docs.example/api/index.php?section=notifications";
				break;
			default:
				message += " Online API documentation: https://plugin-docs.example/api/";
				break;
		}
    	
		Logger.get().logError("Plugin Instance", message);
	}

    
    /**
     * Receiver for every outcome of message handling. Each handler calls at most one of these
     * methods per message.
     */
    public interface CallBackListener 
	{
	    void OnNotificationReceived(String notificationId, String title, String msg, ArrayList<NotificationAction> actions);
	    void OnPairSuccess(String id);
	    void OnSetState(String id, String state);
	    void OnCreateState(String id, String state, String defaultValue);
	    void OnRemoveState(String id);
	    void OnChoiceChange(String id, ArrayList<String> value, String instanceId);
	    void OnActionDataChange(String instanceId, String dataId, double min, double max);
	    void OnSettingChange(String name, String value);
	    void OnConnectorChange(String id, int value);
	    void OnPairingFailed();
	}
}
