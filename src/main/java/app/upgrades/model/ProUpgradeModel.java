/*
 * Describes the pro upgrade: its title and id, a warning info built from Messages strings, a promo
 * image and help page, and fixed option ids 801 to 805 for single pro features.
 */
package app.upgrades.model;

import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeWarningInfo;

public class ProUpgradeModel extends BaseUpgradeModel {

	@Override
	public String getTitle() {
		return "Pro Upgrade";
	}

	@Override
	public int getId() {
		return 99;
	}


	public static UpgradeWarningInfo getProUpgradeWarningInfo() {
		// Delegates with option id -1, the same value EdgeGraphicsUpgradeModel passes in its own
		// warning info.
		return getProUpgradeWarningInfo(-1);
	}

	public static UpgradeWarningInfo getProUpgradeWarningInfo(int optionId) {
		return new UpgradeWarningInfo(1, optionId,
				 Messages.getString("ProUpgrade.buy_on_mobile_warning_title"),
				 Messages.getString("ProUpgrade.buy_on_mobile_warning_text"),
				 "/resources/promo_page_pro_upgrade.png",
				 "https://www.vendor.example/faq.php?faqId=what-is-the-pro-upgrade");
	}


	public static final int getOptionIdForUnlimitedPages() {
		return 801;
	}

	public static final int getOptionIdForBiggerGridSizes() {
		return 802;
	}

	public static final int getOptionIdForGlobalStates() {
		return 803;
	}

	public static final int getOptionIdForGlobalEvents() {
		return 804;
	}

	public static final int getOptionIdForTestingButtons() {
		return 805;
	}
}
