/*
 * A plain mutable pair of a string state's id and its value, filled through its setters.
 */
package app.core.objects;

/**
 * The value of one string state.
 */
public class StateStringValue {

	/**
	 * Both fields stay null until their setters run.
	 */
	private String id;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
