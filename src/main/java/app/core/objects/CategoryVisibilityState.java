package app.core.objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Whether an action category is shown in the action lists; the list of the category chooser shows its name.
 */
public class CategoryVisibilityState {

	private final String name;
	private final BooleanProperty visible;

	public CategoryVisibilityState(String name, boolean visible) {
		this.name = name;
		this.visible = new SimpleBooleanProperty(visible);
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible.get();
	}

	public void setVisible(boolean isVisible) {
		visible.set(isVisible);
	}

	public BooleanProperty isVisibleProperty() {
		return visible;
	}

	@Override
	public String toString() {
		return name;
	}
}
