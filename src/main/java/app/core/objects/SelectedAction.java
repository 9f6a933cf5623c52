package app.core.objects;

/**
 * An action picked in an action list (for copy, duplicate or delete), by its index in the list.
 * Ordered by index, so that a reverse sort removes the highest index first.
 */
public class SelectedAction implements Comparable<SelectedAction> {

	private int index;
	private final String actionJson;

	public SelectedAction(int index, String actionJson) {
		this.index = index;
		this.actionJson = actionJson;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getActionJson() {
		return actionJson;
	}

	@Override
	public int compareTo(SelectedAction other) {
		return Integer.compare(index, other.index);
	}
}
