package app.mainscreen.views.globalevents;

import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.frames.Messages;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for Global Events Table.
 * <br><br>
 * This will hold all information.
 * <br><br>
 * <b>Note:</b> The actions are held as <i>BaseAction</i> subtypes. <br>
 * Each time these are persisted, store them as JSON. <br>
 * When loading these again, create the BaseAction subtype from JSON String.
 * <br><br>
 * 
 * The <b>event</b> is what triggers this global event.
 * <br>
 * The <b>flow</b> is the set of actions that should be executed when this global event is triggered.
 */
public class GlobalEventModel {
	
	// event id key
	private static final String KEY_ID = "id";
	// event name key
	private static final String KEY_NAME = "name";
	// flow key
	private static final String KEY_FLOW = "flow";
	// events key
	private static final String KEY_EVENT = "event";
	// is enabled key
	private static final String KEY_ENABLED = "isEnabled";
	/**
	 * Stores the combo box display string as given. It is not derived from the event, so the two
	 * must be kept in step by whoever sets them.
	 */
	private static final String KEY_EVENT_COMBOBOX_ENTRY = "cbe"; // cbe = ComboBoxEntry
	private static final String KEY_COOLDOWN_TIME = "cooldown";
	
	// the event queue we store this in
	private static final String KEY_QUEUE = "kQ";
	
	
	
	// this event's database id
	private int id;
	private String name;
	
	/**
	 * the flow, the flow is the exact sequence of work that gets 
	 * executed once the event happens
	 */
	private ArrayList<BaseAction> flow = new ArrayList<BaseAction>();
	
	
	/**
	 * The event that is monitored by the global event engine
	 */
	private BaseAction event;
	
	
	/**
	 * this flag indicates if the event is active or not
	 * 
	 * Note: if not set from persistence, the default state is active!
	 */
	private boolean isEnabled = true;
	
	
	/**
	 * This is the string for the event action combobox so we can update easily
	 * when deserializing the event
	 * 
	 */
	private String eventActionInfoString = "";
	
	
	/**
	 * The event type (= queue) this event is stored in, -1 if not stored.
	 * 
	 */
	private int queueIndex = -1;
	
	
	/**
	 * this is the amount of time this event was successfully triggered in this session
	 */
	private int triggeredInSession = 0;
	
	
	
	/**
	 * Cooldowntime in milliseconds<br>
	 * If this amount of milliseconds have passed after the last time (see lastTimeExecuted) this global event executed at successfully
	 * it can execute again.<br>
	 * <br>
	 * 0 is interpreted as cooldownless events.
	 * 
	 */
	private long cooldownTime = 0;

	
	
	
	/**
	 * Records the last time this went through the queue successfully. required for maintaining 
	 * the cooldown system.
	 * 
	 */
	private long lastTimeExecuted = 0L;
	
	
	public GlobalEventModel() {
		super();
	}
	
	
	/**
	 * Stores the given list itself, not a copy. It must not be null, because toJson iterates it.
	 */
	public GlobalEventModel(int id, String name, BaseAction event, ArrayList<BaseAction> flow) {
		super();
		this.id = id;
		this.name = name;
		this.event = event;
		this.flow = flow;
	}


	/**
	 * Load one global event from a JSON object. The actions 
	 * will get decoded and initialized here.
	 * 
	 * @param json - the JSON Object containing this global event.
	 * @return a GlobalEventModel
	 */
	public static GlobalEventModel createFromJson(JSONObject json) {
		// Every key is optional. A missing key leaves the default: enabled true, queue -1,
		// cooldown 0, empty info string.
		GlobalEventModel model = new GlobalEventModel();
		
		
		// get id
		if(json.has(KEY_ID)) {
			model.setId(json.getInt(KEY_ID));
		}
		
		// get name
		if(json.has(KEY_NAME)) {
			model.setName(json.getString(KEY_NAME));
		}
		
		
		// get flow
		if(json.has(KEY_FLOW)) {

			// Entries are added in array order, which is the order the flow runs in.
			JSONArray arr = json.getJSONArray(KEY_FLOW);
			
			if(arr != null) {
				// get every action in flow
				for(int i = 0; i < arr.length(); i++) {
					// create action from json element in array
					BaseAction action = ActionFactory.getActionFromJsonString(arr.getJSONObject(i).toString());
					
					// add this to the list.
					model.addActionToFlow(action);
				}
			}
		}
		
		
		// get event trigger
		if(json.has(KEY_EVENT)) {
			BaseAction action = ActionFactory.getActionFromJsonString(json.getJSONObject(KEY_EVENT).toString());
			model.setEvent(action);
		}
		
		// is enabled
		if(json.has(KEY_ENABLED)) {
			model.setEnabled(json.getBoolean(KEY_ENABLED));
		}
		
		
		if(json.has(KEY_EVENT_COMBOBOX_ENTRY)) {
			model.setEventInfoString(json.getString(KEY_EVENT_COMBOBOX_ENTRY));
		}
		
		
		if(json.has(KEY_COOLDOWN_TIME)) {
			model.setCooldownTime(json.getLong(KEY_COOLDOWN_TIME));
		}
		
		if(json.has(KEY_QUEUE)) {
			model.setQueueIndex(json.getInt(KEY_QUEUE));
		}
		
		return model;
	}


	// add a single action to the flow of the model
	private void addActionToFlow(BaseAction action) {
		this.flow.add(action);
	}


	/**
	 * Creates and returns a JSON Object representing this object.
	 * 
	 * @return a JSON Object containing this global event.
	 */
	public JSONObject toJson() {
		// triggeredInSession and lastTimeExecuted are never written, so every loaded model starts
		// with no triggers and no active cooldown.
		JSONObject json = new JSONObject();
		// add id to json
		json.put(KEY_ID, id);
		// add name
		json.put(KEY_NAME, name);
		
		// event
		if(event != null) {
			json.put(KEY_EVENT, event.toJson());
		}
		
		// add is enabled flag
		json.put(KEY_ENABLED, isEnabled);
		
		
		// adding all actions here:
		JSONArray arr = new JSONArray();
		// add each action to arr
		for(BaseAction action : flow) {
			arr.put(action.toJson());
		}
		// put arr into json
		json.put(KEY_FLOW, arr);
		
		json.put(KEY_EVENT_COMBOBOX_ENTRY, eventActionInfoString);
		
		json.put(KEY_COOLDOWN_TIME, cooldownTime);
		
		// Written even when -1, so an unstored event round-trips as -1.
		json.put(KEY_QUEUE, queueIndex);
		
		return json;
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<BaseAction> getFlow() {
		return flow;
	}

	public void setFlow(ArrayList<BaseAction> flow) {
		this.flow = flow;
	}


	public BaseAction getEvent() {
		return event;
	}


	public void setEvent(BaseAction event) {
		this.event = event;
	}

	
	public int getQueueIndex() {
		return queueIndex;
	}

	public void setQueueIndex(int queueIndex) {
		this.queueIndex = queueIndex;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public int getTriggeredInSession() {
		return triggeredInSession;
	}

	public void setTriggeredInSession(int triggeredInSession) {
		this.triggeredInSession = triggeredInSession;
	}
	
	
	
	/**
	 * This increments the "triggered in session" value of this global event.
	 */
	public void incrementTriggeredInSession() {
		// Counts only in memory; the value is not saved by toJson.
		this.triggeredInSession++;
	}
	
	
	
	
	/**
	 * This is a simple String that shows what kind of event is
	 * set to trigger this global event.
	 * 
	 * @param actionInfo - the string for display
	 */
	public void setEventInfoString(String actionInfo) {
		this.eventActionInfoString = actionInfo;
	}
	
	
	/**
	 * returns the String for this instance of global event which displays what kind of event it is.
	 * 
	 * @return the event String whatever it may be
	 * 
	 */
	public String getEventInfoString() {
		return eventActionInfoString;
	}
	
	
	/**
	 * Cooldown time in milliseconds.
	 * <br>
	 * 
	 * this specifies how long the event is in cooldown mode in case it has 
	 * been triggered.<br>
	 * In case it was not triggered, this is ignored. <br>
	 * In case the last trigger happened, until this time has passed,
	 * the event is ignored.
	 * 
	 * @return the set cooldown time
	 */
	public long getCooldownTime() {
		return cooldownTime;
	}

	
	
	/**
	 * Set the cooldown time in milliseconds.<br>
	 * <br>
	 * If you set this value, it will wait for {@code cooldownTime} until this event can be triggered 
	 * again.
	 * 
	 * @param cooldownTime
	 */
	public void setCooldownTime(long cooldownTime) {
		this.cooldownTime = cooldownTime;
	}
	
	
	/**
	 * required for maintaining cooldown
	 * 
	 * @return timestamp of the last successful execution in milliseconds
	 */
	public long getLastTimeExecuted() {
		return lastTimeExecuted;
	}

	
	/**
	 * updates when this event has last triggered the cooldown
	 * 
	 * @param lastTimeExecuted
	 */
	public void setLastTimeExecuted(long lastTimeExecuted) {
		this.lastTimeExecuted = lastTimeExecuted;
	}
	
	
	
	
	/**
	 * Returns pretty string for table,
	 * something like:
	 * 
	 * "2 hours 14 seconds 523 milliseconds " or "1 minutes "
	 * 
	 * @return the readable cooldown time
	 */
	public String getPrettyCooldownTime() {
		// the constructed pretty time string
		String msg = "";
		
		if(cooldownTime == 0) {
			return Messages.getString("Time.lable_no_cooldown");
		}
		
		// Example: 7,214,523 ms gives 2 hours, 0 minutes, 14 seconds, 523 ms. The zero minutes are
		// omitted.
		int millis = (int) (cooldownTime % 1000);
		int seconds = (int) (cooldownTime / 1000) % 60;
		int minutes = (int) ((cooldownTime / (1000*60)) % 60);
		// Hours wrap at 24, so whole days are not shown. E.g. 90,000,000 ms (25 h) reads as 1
		// hour.
		int hours   = (int) ((cooldownTime / (1000*60*60)) % 24);
		
		if(hours > 0) {
			msg += hours + " " + Messages.getString("Time.hours") + " ";
		}
		
		if(minutes > 0) {
			msg += minutes + " " + Messages.getString("Time.minutes") + " ";
		}
		
		if(seconds > 0) {
			msg += seconds + " " + Messages.getString("Time.seconds") + " ";
		}
		
		if(millis > 0) {
			msg += millis + " " + Messages.getString("Time.milliseconds") + " ";
		}
		
		// Each part keeps a trailing space, including the last.
		return msg;
	}
	
	
	
	/**
	 * Checks if the current global event is in cooldown at the moment.
	 * 
	 * meaning: the current system time is within the given range between
	 * last time executed and the set cooling down period.
	 * 
	 * @return true if we should not execute this event because it was recently executed, false if we can execute this event.
	 */
	public boolean isCoolingDown() {
		// The bound is exclusive. With last 10,000 and cooldown 5,000, the event cools down until
		// just before 15,000. With lastTimeExecuted still 0, a cooldown shorter than the current
		// epoch time never blocks.
		if(System.currentTimeMillis() < (lastTimeExecuted + cooldownTime)) {
			return true;
		}
		return false;
	}
	
	
	
	
	@Override
	public String toString() {
		// Returns null when no name was set.
		return name;
	}
}
