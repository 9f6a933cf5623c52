/*
 * Parses a JSON text into a Message that carries a request type, upgrade flags, an access token, a
 * payload object, a client version and details about the device. Incoming keys are the short
 * PARAM_ constants, and the type value is one of the MESSAGE_TYPE_ constants. The static factory
 * reads the fields in a fixed order and stops at the first one that is missing or has the wrong
 * type. Even then it returns the Message, with the fields read so far filled in and defaults for
 * the rest. An optional upgrade-info object is copied into a map keyed by integer id.
 */
package app.core.objects;

import app.core.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	/**
	 * Keys of the incoming JSON object.
	 */
	public static final String PARAM_VERSION = "v";
	public static final String PARAM_APP_CODE = "pAC";
	public static final String PARAM_DATA = "pD";
	public static final String PARAM_UPGRADE_PRO = "pUP";
	public static final String PARAM_UPGRADE_SLIDERS = "pUS";
	public static final String PARAM_UPGRADE_MULTI = "pUM";
	public static final String PARAM_ACCESS_TOKEN = "pAT";
	public static final String PARAM_TYPE = "pT";
	public static final String PARAM_OS = "pOS";
	public static final String PARAM_ORIENTATION = "pSO";
	public static final String PARAM_RESOLUTION_X = "pRX";
	public static final String PARAM_RESOLUTION_Y = "pRY";
	public static final String PARAM_DEVICE_NAME = "pDN";
	public static final String PARAM_UPGRADEINFO = "pUI";
	
	
	/**
	 * Values expected under PARAM_TYPE.
	 */
	public static final String MESSAGE_TYPE_BUTTON_ACTION = "BTN";
	public static final String MESSAGE_TYPE_BUTTON_UP_ACTION = "BTNU";
	public static final String MESSAGE_TYPE_BUTTON_DOWN_ACTION = "BTND";
	public static final String MESSAGE_TYPE_REQUEST_IMAGE = "IMG";
	public static final String MESSAGE_TYPE_TEST_CONNECTION = "PING";
	public static final String MESSAGE_TYPE_REQUEST_PAGE = "PAGE";
	public static final String MESSAGE_TYPE_VAL_ACTION = "VAL";
	public static final String MESSAGE_TYPE_SLIDER_VAL_ACTION = "SLI";
	public static final String MESSAGE_TYPE_EMPTY = "EMPTY";
	
	private boolean upgradePro = false;
	private boolean upgradeMulti = false;
	private boolean upgradeSliders = false;
	private String appcode;
	private JSONObject data = null;

	/**
	 * Stays EMPTY when parsing fails before anything is read, because the type is the first field
	 * read.
	 */
	private String type = MESSAGE_TYPE_EMPTY;
	private String accessToken; 

	private int version = 1;
	private String os ;
	private int resolutionX ;
	private int resolutionY ;
	private int orientation;
	/**
	 * The same text is the optString fallback in fromJsonString, so a message without a device
	 * name keeps this value.
	 */
	private String deviceName = "Touch Portal Device";
	
	/**
	 * Only fromJsonString fills this map, from the PARAM_UPGRADEINFO object; each JSON key string
	 * is parsed to an integer id.
	 */
	private HashMap<Integer,Boolean> upgradeInfo = new HashMap<Integer, Boolean>();
	

	
	/**
	 * Never returns null. If the input is malformed or a required key is absent, it logs the error
	 * and returns what was set up to that point. For example, if "pOS" is missing, then type,
	 * upgradePro, token, data, version and appcode are set, os stays null, both resolutions and
	 * orientation stay 0, deviceName keeps its default and the upgrade info is not read.
	 */
	public static Message fromJsonString(String jsonString) {

		Message msg = new Message();
		try {
			JSONObject json = new JSONObject(jsonString);

			// Each getX throws JSONException when the key is absent or its value has the wrong
			// type, which jumps straight to the outer catch.
			msg.setType(json.getString(Message.PARAM_TYPE));
			msg.setUpgradePro(json.getBoolean(Message.PARAM_UPGRADE_PRO));
			msg.setAccessToken(json.getString(Message.PARAM_ACCESS_TOKEN));
			msg.setData(json.getJSONObject(Message.PARAM_DATA));
			msg.setVersion(json.getInt(Message.PARAM_VERSION));
			msg.setAppcode(json.getString(Message.PARAM_APP_CODE));
			msg.setOs(json.getString(Message.PARAM_OS));
			msg.setResolutionX(json.getInt(Message.PARAM_RESOLUTION_X));
			msg.setResolutionY(json.getInt(Message.PARAM_RESOLUTION_Y));
			msg.setOrientation(json.getInt(Message.PARAM_ORIENTATION));
			// The only optional scalar field: a missing name falls back to the default instead of
			// aborting the parse.
			msg.setDeviceName(json.optString(Message.PARAM_DEVICE_NAME, "Touch Portal Device"));
			
			if (json.has(PARAM_UPGRADEINFO)) {
				
				JSONObject upgradeInfoObject = json.getJSONObject(PARAM_UPGRADEINFO);
				
				Iterator<String> upgradeInfoIterator = upgradeInfoObject.keys();
				
				while (upgradeInfoIterator.hasNext()) {
					
					String id = upgradeInfoIterator.next() ;
					// getBoolean sits outside the inner try, so a value that is not a boolean
					// throws JSONException to the outer catch and ends the loop.
					boolean isActive = upgradeInfoObject.getBoolean(id);	
					try {
						// A key that is not numeric, such as "abc", is logged and skipped, and the
						// loop goes on with the next key.
						int upgradeId = Integer.parseInt(id);				
						msg.getUpgradeInfoMap().put(upgradeId, isActive);
					}catch (Exception e) {
						Logger.get().logError("Error code: 885p1004");
					}
				}
			}

		} catch (JSONException e1) {
			Logger.get().logError("Message parsing incomplete: " + e1.getMessage());
		}

		return msg;
	}

	/**
	 * Returns the live map, so changes made by the caller affect this message.
	 */
	public HashMap<Integer,Boolean> getUpgradeInfoMap() {
		return upgradeInfo;
	}
	public boolean isUpgradePro() {
		return upgradePro;
	}

	public void setUpgradePro(boolean upgradePro) {
		this.upgradePro = upgradePro;
	}
	
	public boolean isUpgradeMulti() {
		return upgradeMulti;
	}

	public void setUpgradeMulti(boolean upgradeMulti) {
		this.upgradeMulti = upgradeMulti;
	}

	public boolean isUpgradeSliders() {
		return upgradeSliders;
	}

	public void setUpgradeSliders(boolean upgradeSliders) {
		this.upgradeSliders = upgradeSliders;
	}

	public String getAppcode() {
		return appcode;
	}

	public void setAppcode(String appcode) {
		this.appcode = appcode;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public int getResolutionX() {
		return resolutionX;
	}

	public void setResolutionX(int resolutionX) {
		this.resolutionX = resolutionX;
	}

	public int getResolutionY() {
		return resolutionY;
	}

	public void setResolutionY(int resolutionY) {
		this.resolutionY = resolutionY;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

}
