package app.core.states;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every state has defined meta data for it. This will represent that data.
 * 
 *
 */
public class StateInfo {
	
	/**
	 * A state that provides a text input to the user
	 */
	final public static int STATE_TYPE_TEXT = 1;
	
	
	
	/**
	 * This is a state that will provide you with a predefined list of actions
	 */
	final public static int STATE_TYPE_CHOICE = 0;
	
	

	/**
	 * The type field stays 0, which equals STATE_TYPE_CHOICE. The "Unknown State" name is what
	 * isUnknownState tests for.
	 */
	public StateInfo() {
		this.id = "0";
		this.prettyName = "Unknown State";
		debugCode = 0;
	}

	/**
	 * The type field stays 0, so this is a choice state with no options.
	 */
	public StateInfo(String id, String prettyName) {
		this.id = id;
		this.prettyName = prettyName;
		debugCode = 1;
	}

	/**
	 * Creates a new state info object
	 * 
	 * @param replacementString this is the string this state will get replaced with if selected
	 */
	public StateInfo(String id, String prettyName, String replacementString) {
		this.id = id;
		this.prettyName = prettyName;
		this.code = replacementString;
		this.type = STATE_TYPE_TEXT;
		debugCode = 2;
	}
	
	/**
	 * Use this constructor to create a STATE_TYPE_CHOICE state with the given options list
	 */
	public StateInfo(String id, String prettyName, ArrayList<String> options) {
		this.id = id;
		this.prettyName = prettyName;
		// Stores the caller's list itself, so later changes to that list show here.
		this.options = options;
		this.type = STATE_TYPE_CHOICE;
		debugCode = 3;
	}

	/**
	 * adds a new text to this option state
	 * 
	 * @return this state info, for chaining
	 */
	public StateInfo addOption(String label) {
		options.add(label);
		return this;
	}
	
	public StateInfo addOptions(String... labels ) {
		options.addAll(Arrays.asList(labels)) ;
		return this;
		
	}

	public ArrayList<String> options = new ArrayList<>();
	/**
	 * Records which constructor ran (0 to 3), shown only in toString.
	 */
	private int debugCode = -1;
	public void setId(String id) {
		this.id = id;
	}
	public boolean isUnknownState(){
		// Ignores case, so any state given this display name also counts as unknown.
		return prettyName.equalsIgnoreCase("Unknown State");
	}
	@Override
	public String toString() {
		String optionsString = "( no options set... ) ";
		if(options  != null){
			if(options.size() > 0){
				optionsString = "( options: ";
				for(String option : options){
					// Every option, including the last, is followed by ", ".
					optionsString += option + ", ";
				}
				optionsString += ") ";
			}else{
				optionsString = "( options set is empty ) ";
			}
			
		}
		String message = "( id = " + id + " ) " + "( debug = " + debugCode + " ) "+ "( code = " + code + " ) " + "( name = " + prettyName + " ) " + "( type = " + type + " ) " + optionsString;
		return message;
	}

	/**
	 * this ID has to be unique so it can be identified
	 */
	public String id;
	
	
	/**
	 * this is the actual code that will be used
	 */
	public String code;

	public int type;

	/**
	 * the display name of this state
	 */
	public String prettyName;

}
