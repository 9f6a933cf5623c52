/*
 * Message carrying one int id; only the constructor writes it, and the getter reads it.
 */
package app.mainscreen.views.globalevents.msg;

public class GlobalEventExecutedMsg {

	private int id;

	public GlobalEventExecutedMsg(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
