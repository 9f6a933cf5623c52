/*
 * Carries the ids, texts, image path and link for one upgrade warning shown by UpgradePopup, and
 * requiresWarning asks the connected device whether the upgrade guId has been used yet.
 */
package app.upgrades;

import app.core.api.Api;

public class UpgradeWarningInfo {
	public int guId = -1;
	public int guOptionId = -1;
	public String buyText = "";
	public boolean hasRunThisSession = false;
	public String warningTitle = "Upgrade Required";
	public String promoImagePath = "";
	public String endPointMoreInfo = "https://www.upgrades.example"; 
	public String detailMessage = "";
	
	public UpgradeWarningInfo(int guId, int guOptionId, String warningTitle, String buyText, String promoImagePath, String urlMoreInfo) {
		super();
		this.guId = guId;
		this.guOptionId = guOptionId;
		this.buyText = buyText;
		this.warningTitle = warningTitle;
		this.promoImagePath = promoImagePath;
		this.endPointMoreInfo = urlMoreInfo;
	}
	
	/**
	 * Returns true while the device reports that upgrade guId has not been used.
	 */
	public boolean requiresWarning() {
		return !Api.deviceConnected.getUpgradeState(guId).hasBeenUsed();
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public UpgradeWarningInfo setDetailedMessage(String msg) {
		this.detailMessage = msg;
		return this;
	}
}
