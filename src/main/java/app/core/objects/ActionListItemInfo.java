package app.core.objects;

import java.util.ArrayList;

/**
 * How one line of an action list is drawn: its nesting level, the kind of each enclosing block
 * (0 if, 1 repeat, 2 if file, 4 hold key) and an error code (0 none).
 */
public class ActionListItemInfo {

	private int level = 0;
	private boolean stickToTop = false;
	private ArrayList<Integer> levelTypes = new ArrayList<>();
	private int errorCode = 0;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isStickToTop() {
		return stickToTop;
	}

	public void setStickToTop(boolean stickToTop) {
		this.stickToTop = stickToTop;
	}

	public ArrayList<Integer> getLevelTypes() {
		return levelTypes;
	}

	public void copyLevelTypes(ArrayList<Integer> types) {
		levelTypes = new ArrayList<>(types);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
