package app.core.objects;

/**
 * A button picked in a multi-selection of the button grid: its JSON and where it sits.
 */
public class MultiSelectItem {

	private final String buttonJson;
	private final GridLocation location;

	public MultiSelectItem(String buttonJson, GridLocation location) {
		this.buttonJson = buttonJson;
		this.location = location;
	}

	public String getButtonJson() {
		return buttonJson;
	}

	public GridLocation getLocation() {
		return location;
	}
}
