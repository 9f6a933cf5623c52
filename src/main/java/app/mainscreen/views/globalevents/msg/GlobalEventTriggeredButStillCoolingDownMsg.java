/*
 * Message carrying one int id; only the constructor writes it, and the getter reads it.
 */
package app.mainscreen.views.globalevents.msg;

public class GlobalEventTriggeredButStillCoolingDownMsg {

	private int id;

	public GlobalEventTriggeredButStillCoolingDownMsg(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
