package app.upgrades;

import app.core.utilities.Pref;

/**
 * The purchase state of one upgrade, as the connected device reports it
 * (ConnectedDeviceInfo.updateByMessage). Nothing here sets a purchase by itself.
 */
public class UpgradePurchaseInfo {

	private final int id;
	private volatile boolean isPurchased = false;
	private volatile boolean hasBeenReportedThisSession = false;

	public UpgradePurchaseInfo(int id) {
		this.id = id;
	}

	/**
	 * Sets the state the device reported. A reported purchase is also remembered in Pref
	 * (UpgradePopup reads it to skip the warnings of upgrades used in the past).
	 */
	public void setPurchaseState(boolean isPurchased) {
		this.isPurchased = isPurchased;
		if (isPurchased) {
			hasBeenReportedThisSession = true;
			if (!Pref.get().hasBeenUsingUpgradeWithId(id)) {
				Pref.get().setIsUsingUpgradeWithId(id);
			}
		}
	}

	/**
	 * @return true while the connected device reports this upgrade as purchased
	 */
	public boolean isActive() {
		return isPurchased;
	}

	/**
	 * @return true once a device reported this upgrade as purchased during this session (also after it disconnected)
	 */
	public boolean hasBeenUsed() {
		return hasBeenReportedThisSession;
	}
}
