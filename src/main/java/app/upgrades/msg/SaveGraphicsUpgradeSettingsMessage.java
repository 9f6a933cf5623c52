/*
 * Holds one int type, set at construction and read through getType.
 */
package app.upgrades.msg;

public class SaveGraphicsUpgradeSettingsMessage {

	private final int type;

	public SaveGraphicsUpgradeSettingsMessage(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
