/*
 * Mutable holder of an id, a grid location and a boolean, all set through setters; until then they
 * are null, null and false.
 */
package app.core.objects;

/**
 * The on/off state of one button on one page.
 */
public class StateBoolValue {

	private String id;
	private GridLocation buttonIndex;
	private boolean value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public GridLocation getButtonIndex() {
		return buttonIndex;
	}

	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}

	public boolean isValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
