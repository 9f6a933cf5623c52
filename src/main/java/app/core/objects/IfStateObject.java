package app.core.objects;

/**
 * State of one if-block while evaluating an action flow.
 */
public class IfStateObject {

	public boolean isTrue;
	public boolean isBeforeElse;
	public boolean parentState;

	public IfStateObject(boolean isTrue, boolean isBeforeElse, boolean parentState) {
		this.isTrue = isTrue;
		this.isBeforeElse = isBeforeElse;
		this.parentState = parentState;
	}
}
