/*
 * Holds what is known about the connected mobile device: its OS, app version code, name,
 * connection flags, button field size and four upgrade purchase records. updateByMessage fills
 * these from each incoming Message and posts a change event when one of the tracked values
 * changes. clear resets the device to an unknown one and reloads the last stored size from
 * preferences. The version checks compare the stored OS and code against minimums given by
 * callers.
 */
package app.core.connection;

import app.core.api.Api;
import app.core.connection.localevents.ConnectedDeviceDataHasChangedEvent;
import app.core.objects.Message;
import app.core.utilities.Pref;
import app.upgrades.UpgradePurchaseInfo;
import app.utils.PubSub;

import java.util.Map;

public class ConnectedDeviceInfo {
	
	public static final int MOBILE_OS_ANDROID = 1;
	public static final int MOBILE_OS_IOS = 2;
	/**
	 * Set by clear until a message reports an OS; isMinimum returns false for it.
	 */
	public static final int MOBILE_OS_UNKNOWN = 6;
	
	public static final String DEFAULT_DEVICE_NAME = "Touch Portal Device";
	
	private int mobileOS;
	private int versionCode;
	private String deviceName = DEFAULT_DEVICE_NAME;
	private boolean hasIncomingConnection = false;
	private boolean hasOutGoingConnection = false;
	

	/**
	 * Both start at -1, then clear and updateByMessage replace them with the stored preference
	 * values or the reported resolution.
	 */
	private int deviceButtonFieldWidth = -1;
	private int deviceButtonFieldHeight = -1;
	
	/**
	 * Each record is built with its upgrade id, and getUpgradeState maps the same ids back, so a
	 * new upgrade needs both a field and a case there.
	 */
	private UpgradePurchaseInfo upgradePurchaseInfoPro = new UpgradePurchaseInfo(1);
	private UpgradePurchaseInfo upgradePurchaseInfoGuEdge = new UpgradePurchaseInfo(101);
	private UpgradePurchaseInfo upgradePurchaseInfoGuRgb = new UpgradePurchaseInfo(201);
	private UpgradePurchaseInfo upgradePurchaseInfoGuRetroLC = new UpgradePurchaseInfo(501);
	
	public ConnectedDeviceInfo() {
		clear();
	}

	/**
	 * Android = 1
	 * iOS = 2
	 */
	public int getMobileOS() {
		return mobileOS;
	}

	public void setMobileOS(int mobileOS) {
		this.mobileOS = mobileOS;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public boolean isConnectedIncoming() {
		return hasIncomingConnection;
	}
	
	public void setConnectedIncoming(boolean isConnected) {
		this.hasIncomingConnection = isConnected;
	}
	
	public boolean isConnectedOutcoming() {
		return hasOutGoingConnection;
	}
	

	public  void setConnectedOutcoming(boolean isConnected) {
		this.hasOutGoingConnection = isConnected;
	}
	
	public int getDeviceButtonFieldWidth() {
		return deviceButtonFieldWidth;
	}

	public void setDeviceButtonFieldWidth(int deviceButtonFieldWidth) {
		this.deviceButtonFieldWidth = deviceButtonFieldWidth;
	}

	public int getDeviceButtonFieldHeight() {
		return deviceButtonFieldHeight;
	}

	public void setDeviceButtonFieldHeight(int deviceButtonFieldheight) {
		this.deviceButtonFieldHeight = deviceButtonFieldheight;
	}

	/**
	 * Return if the user has bought some upgrades. Use a null check to be sure the retured value is valid.
	 * @param upgradeId
	 * @return data, or null if no upgrade data availale
	 */
	public UpgradePurchaseInfo getUpgradeState(int upgradeId) {
		// Only ids 1, 101, 201 and 501 are known; any other id returns null.
		switch (upgradeId) {
		case 1:
			return upgradePurchaseInfoPro;
		case 101:
			return upgradePurchaseInfoGuEdge;
		case 201:
			return upgradePurchaseInfoGuRgb;
		case 501:
			return upgradePurchaseInfoGuRetroLC;
		default:
			break;
		}
		
		return null;
	}
	
	public String getMobileOsName() {
		if (mobileOS == MOBILE_OS_ANDROID) {
			return "Android";
		} else if (mobileOS == MOBILE_OS_IOS) {
			return "iOS";
		} else {
			return "Unknown Mobile OS";
		}
	}

	/**
	 * Returns true when the mobile OS matches and the current APK code is the same or higher than the given versionCode.
	 * @param versionCode
	 */
	public boolean isSameOrHigher(int mobileOs, int versionCode) {
		// Requires an exact OS match: a device with Android code 70 passes isSameOrHigher(1, 61)
		// but fails isSameOrHigher(2, 61).
		if(this.mobileOS == mobileOs && this.versionCode >= versionCode) return true;
		return false;
	}

	/**
	 * Picks the minimum for the stored OS. With Android code 60 and the arguments 61 and 75, the
	 * result is false, and an unknown OS always gives false.
	 */
	public boolean isMinimum(int versionCodeAndroid, int versionCodeIos) {
		if(mobileOS == MOBILE_OS_ANDROID) {
			if(this.versionCode >= versionCodeAndroid) {
				return true;
			}
			return false;
		} else if(mobileOS == MOBILE_OS_IOS) {
			if(this.versionCode >= versionCodeIos) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true if it is the same 
	 * @param versionCode
	 */
	public boolean is(int mobileOs, int versionCode) {
		if(this.mobileOS == mobileOs && this.versionCode == versionCode) {
			return true;
		}
		
		return false;
	}

	/**
	 * Leaves the device name, the outgoing flag and the upgrade records unchanged.
	 */
	public void clear() {
		boolean valuesChanged = false;
		
		hasIncomingConnection = false; // This is maintained by the connection listener
		mobileOS = MOBILE_OS_UNKNOWN;
		versionCode = -1;
		
		// Restore the last used device width and height
		deviceButtonFieldWidth = Pref.get().getDeviceLastUsedWidth();
		deviceButtonFieldHeight = Pref.get().getDeviceLastUsedHeight();
		
		if(valuesChanged) {
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
		}
	}

	public void updateByMessage(Message message) {
		boolean valuesChanged = false;
		
		// Without an OS string nothing is updated, not even the name or the version.
		if(message.getOs() == null) {
			// No OS information in the message
			return;
		}
		
		// Mobile OS
		if(message.getOs().contains("droid")) {
			// Any OS text containing droid means Android, and all other text is taken as iOS.
			mobileOS = MOBILE_OS_ANDROID;
		} else {
			mobileOS = MOBILE_OS_IOS;
		}
		
		// Upgrade states
		if(Api.deviceConnected.getUpgradeState(1).isActive() != message.isUpgradePro()) {
			// A difference between the shared device info's pro state and the message counts as a
			// change to announce; changes to other upgrades alone do not.
			valuesChanged = true;
		}
		
		for(Map.Entry<Integer, Boolean> entry : message.getUpgradeInfoMap().entrySet()) {
			UpgradePurchaseInfo upgradeInfo = getUpgradeState(entry.getKey());
			if(upgradeInfo != null) {
				upgradeInfo.setPurchaseState(entry.getValue());
			}
		}
		// Set after the map loop, so the message's pro flag overrides any map entry with id 1.
		upgradePurchaseInfoPro.setPurchaseState(message.isUpgradePro());

		// The device name
		deviceName = message.getDeviceName();
		
		//--- Set the incoming connection to TRUE ---
		if(!hasIncomingConnection) {
			hasIncomingConnection = true;
			valuesChanged = true;
		}
		
		//--- Updating the Version Code ---
		versionCode = Integer.parseInt(message.getAppcode());
			
		//--- Reading the resolution from the mobile device ---
		if(message.getResolutionX() > 0) {
			// Only positive sizes that differ from the current ones are stored and saved to
			// preferences, so clear can restore them later.
			if(message.getResolutionX() != deviceButtonFieldWidth) {
				deviceButtonFieldWidth = message.getResolutionX();
				valuesChanged = true;
				
				Pref.get().setDeviceLastUsedWidth(deviceButtonFieldWidth);
			}
		}
		
		if(message.getResolutionY() > 0) {
			if(message.getResolutionY() != deviceButtonFieldHeight) {
				deviceButtonFieldHeight = message.getResolutionY();
				valuesChanged = true;
				
				Pref.get().setDeviceLastUsedHeight(deviceButtonFieldHeight);
			}
		}
		
		// The change event is posted twice, one second apart, and the calling thread blocks for
		// that second; an interrupt is only printed.
		if(valuesChanged) {
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
			
			// Sleep and post again
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
		}
	}
	
	/**
	 * Update outgoing connection 
	 * @param isConnected
	 */
	public void updateOutgoingConnection(boolean isConnected) {
		// Posts only on a real change, so repeated calls with the same value post nothing.
		if(isConnected != hasOutGoingConnection) {
			hasOutGoingConnection = isConnected;
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
		}
	}
	
	/**
	 * Update incoming connection 
	 * @param isConnected
	 */
	public void updateIncomingConnection(boolean isConnected) {
		if(isConnected != hasIncomingConnection) {
			hasIncomingConnection = isConnected;
			PubSub.get().post(new ConnectedDeviceDataHasChangedEvent());
		}
	}
}
