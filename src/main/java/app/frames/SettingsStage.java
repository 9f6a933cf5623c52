/*
 * Builds a tabbed settings window whose builders copy current values from Pref into fields kept on
 * the stage; save checks every port, then writes the fields back to Pref, the Logger and the
 * plug-ins. The integration buttons act without Save: OBS connect stores its fields and requests a
 * start, Twitch signs in through a WebviewStage window, Hue pairs with the bridge over HTTP, and
 * Twitter signs in with a PIN. Network steps run on new threads and hand results to the JavaFX
 * thread through Platform.runLater. OK, Cancel and Escape call cleanUp before hiding.
 */
package app.frames;

import app.core.alert.MessageUtil;
import app.core.logging.LogLevel;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.obs.msg.RequestStartObsEvent;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitter.TwitterApi;
import app.sdk.Plugin;
import app.sdk.Sdk;
import app.sdk.settings.PluginSettingItem;
import app.utils.CryptoUtils;
import app.utils.HttpUtils;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The settings dialog: connection ports, start at boot, theme, secure connection and the allowed devices, the firewall
 * check, logging, the connections to OBS, Photoshop, XSplit, Twitch, Philips Hue and Twitter, and the plug-ins' settings.
 * The fields are stored with Save; the connect buttons of the integrations act at once.
 */
public class SettingsStage extends TPStage {

	/** opens the OBS part */
	public static final int SECTION_OBS = 20;
	/** opens the Twitch part */
	public static final int SECTION_TWITCH = 21;

	/**
	 * These set the default bounds and the scene size, and info labels take their width from
	 * WINDOW_WIDTH.
	 */
	private static final int WINDOW_WIDTH = 620;
	private static final int WINDOW_HEIGHT = 600;
	/**
	 * Width of every text field, each combo box and the Hue bridge list; the device list is 150
	 * wider.
	 */
	private static final int FIELD_WIDTH = 300;
	private static final String LOG_TAG = "Settings";

	private TabPane tabPane;
	/**
	 * Kept so the constructor can select them for SECTION_OBS and SECTION_TWITCH.
	 */
	private Tab tabObs;
	private Tab tabTwitch;

	// general
	private TextField tfPortOne;
	private TextField tfPortTwo;
	private TextField tfPortUsb;
	/**
	 * The start-up and firewall boxes exist only on Windows and stay null elsewhere; save reads
	 * them only under the same OS check.
	 */
	private CheckBox cbStartAtBoot;
	private CheckBox cbStartAtBootMinimized;
	private ComboBox<String> cbTheme;
	private CheckBox cbSkipFirewallCheck;
	private ComboBox<LogLevel> cbLogLevel;
	private CheckBox cbLogPluginOutput;

	// security
	private CheckBox cbSecuredConnection;
	private ListView<String> lvAllowedDevices;
	/**
	 * Working copy of the allowed devices: Remove edits it together with the list, and it reaches
	 * Pref only on Save, and only when isAllowedDevicesChanged is set.
	 */
	private JSONArray allowedDevices = new JSONArray();
	private boolean isAllowedDevicesChanged = false;

	// obs, photoshop, xsplit
	private TextField tfObsIp;
	private TextField tfObsPort;
	private PasswordField pfObsPassword;
	private CheckBox cbObsAutoConnect;
	private TextField tfPhotoshopIp;
	private TextField tfPhotoshopPort;
	private PasswordField pfPhotoshopPassword;
	private TextField tfXsplitPort;

	// twitch
	private Label lblTwitchAccount;
	private PasswordField pfTwitchChatToken;
	/**
	 * The open Twitch sign-in window, or null; a new sign-in replaces it and cleanUp closes it.
	 */
	private WebviewStage twitchAuthStage = null;

	// philips hue
	private TextField tfHueBridgeIp;
	private ListView<String> lvHueBridges;
	private Label lblHueStatus;

	// twitter
	private Label lblTwitterAccount;
	private TextField tfTwitterPin;
	private Button btnTwitterConfirmPin;
	/**
	 * These hold the Twitter client and request token between the browser step and the PIN step;
	 * both null means no sign-in is waiting.
	 */
	private Twitter twitterSignIn = null;
	private RequestToken twitterRequestToken = null;

	// plug-ins
	private Map<PluginSettingItem, TextField> pluginSettingFields = new HashMap<PluginSettingItem, TextField>();

	public SettingsStage() {
		// Section 0 matches neither constant and opens the general tab.
		this(0);
	}

	/**
	 * @param section 20 opens the OBS part, 21 the Twitch part; other values the general part
	 */
	public SettingsStage(int section) {
		initStyle(StageStyle.UNDECORATED);
		setDefaultBounds(WINDOW_WIDTH, WINDOW_HEIGHT);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

		BorderPane root = new BorderPane();
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("SettingsFrame.Screen_Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);

		tabPane = new TabPane();
		tabPane.getTabs().add(createTab(Messages.getString("SettingsStage.tab_general"), getGeneralSettings()));
		tabPane.getTabs().add(createTab(Messages.getString("SettingsStage.tab_security"), getSecuritySettings()));
		tabObs = createTab("OBS", getObsSettings());
		tabPane.getTabs().add(tabObs);
		tabPane.getTabs().add(createTab("Photoshop / XSplit", getPhotoshopAndXsplitSettings()));
		tabTwitch = createTab("Twitch", getTwitchSettings());
		tabPane.getTabs().add(tabTwitch);
		tabPane.getTabs().add(createTab("Philips Hue", getHueSettings()));
		tabPane.getTabs().add(createTab("Twitter", getTwitterSettings()));
		tabPane.getTabs().add(createTab(Messages.getString("SettingsStage.tab_plugins"), getPluginSettings()));
		root.setCenter(tabPane);

		if (section == SECTION_OBS) {
			tabPane.getSelectionModel().select(tabObs);
		} else if (section == SECTION_TWITCH) {
			tabPane.getSelectionModel().select(tabTwitch);
		}

		// OK saves and closes only when save succeeds, so an invalid port keeps the window open
		// with the fields as typed; Cancel closes without storing the fields. Connect, pair and
		// disconnect actions taken in the meantime are already stored either way.
		root.setBottom(JavaFXUtils.addActionBottomControls(event -> {
			if (save()) {
				cleanUp();
				hide();
			}
		}, event -> {
			cleanUp();
			hide();
		}));

		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, WINDOW_WIDTH, WINDOW_HEIGHT);
		// Escape acts as Cancel.
		scene.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				cleanUp();
				hide();
			}
		});
		setScene(scene);
	}

	/**
	 * Ends what the dialog started: the Twitch sign-in window and a Twitter sign-in that waits for its PIN.
	 */
	public void cleanUp() {
		if (twitchAuthStage != null) {
			twitchAuthStage.hide();
			twitchAuthStage = null;
		}
		// Dropping the token and client makes a later Confirm PIN return at once, but a token
		// exchange already running on its thread still finishes.
		twitterSignIn = null;
		twitterRequestToken = null;
	}

	/* ----------------------------------------- general ----------------------------------------- */

	private VBox getGeneralSettings() {
		VBox box = new VBox(5);

		addTitle(box, Messages.getString("SettingsStage.title_connection_ports"));
		tfPortOne = addTextField(box, Messages.getString("SettingsStage.label_port_one"), String.valueOf(Pref.get().getPortOne()));
		tfPortTwo = addTextField(box, Messages.getString("SettingsStage.label_port_two"), String.valueOf(Pref.get().getPortTwo()));
		tfPortUsb = addTextField(box, Messages.getString("SettingsStage.label_port_usb"), String.valueOf(Pref.get().getPortUsb()));
		addInfo(box, Messages.getString("SettingsStage.info_restart_needed"));

		if (OSUtils.isWindowsOs()) {
			addTitle(box, Messages.getString("SettingsStage.title_start_up"));
			cbStartAtBoot = addCheckBox(box, Messages.getString("SettingsStage.label_start_at_boot"), Pref.get().isStartAtBoot());
			cbStartAtBootMinimized = addCheckBox(box, Messages.getString("SettingsStage.label_start_minimized"),
					Pref.get().isStartAtBootMinimized());
			// The minimized box is usable only while start at boot is ticked.
			cbStartAtBootMinimized.disableProperty().bind(cbStartAtBoot.selectedProperty().not());

			addTitle(box, Messages.getString("SettingsStage.title_firewall"));
			cbSkipFirewallCheck = addCheckBox(box, Messages.getString("SettingsStage.label_skip_firewall_check"),
					Pref.get().isSkipFirewallCheck());
		}

		addTitle(box, Messages.getString("SettingsStage.title_theme"));
		cbTheme = new ComboBox<String>();
		cbTheme.getStyleClass().add("StandardComboBox");
		JavaFXUtils.setNodeExactWidth(cbTheme, FIELD_WIDTH);
		cbTheme.getItems().add(Messages.getString("SettingsStage.theme_dark"));
		cbTheme.getItems().add(Messages.getString("SettingsStage.theme_midnight"));
		// Index 1 is midnight and index 0 is dark, matching the reverse mapping in save; any other
		// stored theme shows as dark.
		cbTheme.getSelectionModel().select(Pref.get().getTheme() == AppThemeManager.THEME_MIDNIGHT ? 1 : 0);
		addRow(box, cbTheme);

		addTitle(box, Messages.getString("SettingsStage.title_logging"));
		addLabel(box, Messages.getString("LogInfoView.current_log_level"));
		cbLogLevel = new ComboBox<LogLevel>();
		cbLogLevel.getStyleClass().add("StandardComboBox");
		JavaFXUtils.setNodeExactWidth(cbLogLevel, FIELD_WIDTH);
		cbLogLevel.getItems().add(Logger.LOG_LEVEL_ALL);
		cbLogLevel.getItems().add(Logger.LOG_LEVEL_ERROR_ONLY);
		cbLogLevel.getItems().add(Logger.LOG_LEVEL_NON_ERROR_ONLY);
		cbLogLevel.setValue(Logger.get().getLogLevel());
		addRow(box, cbLogLevel);
		cbLogPluginOutput = addCheckBox(box, Messages.getString("Logs.checkbox_label_include_plugin_logs"),
				Logger.get().isLoggingPluginFeedback());

		return box;
	}

	/* ----------------------------------------- security ----------------------------------------- */

	private VBox getSecuritySettings() {
		VBox box = new VBox(5);

		addTitle(box, Messages.getString("SettingsStage.title_secure_connection"));
		addInfo(box, Messages.getString("SettingsStage.info_secure_connection"));
		cbSecuredConnection = addCheckBox(box, Messages.getString("SettingsStage.label_secure_connection"),
				Pref.get().isSecuredClientConnection());

		addTitle(box, Messages.getString("SettingsStage.title_allowed_devices"));
		lvAllowedDevices = new ListView<String>();
		lvAllowedDevices.setPrefHeight(180);
		JavaFXUtils.setNodeExactWidth(lvAllowedDevices, FIELD_WIDTH + 150);
		addRow(box, lvAllowedDevices);
		// Must run after the list view exists, since it fills the list.
		loadAllowedDevices();

		Button btnRemove = new Button(Messages.getString("SettingsStage.btn_remove_device"));
		btnRemove.getStyleClass().add("secundaryButton");
		btnRemove.setOnAction(event -> {
			int index = lvAllowedDevices.getSelectionModel().getSelectedIndex();
			// Removes the same index from the JSON array and from the rows, which are made from
			// the array entries in order. The length check skips a selection that lies beyond the
			// stored entries.
			if (index >= 0 && index < allowedDevices.length()) {
				allowedDevices.remove(index);
				lvAllowedDevices.getItems().remove(index);
				isAllowedDevicesChanged = true;
			}
		});
		addRow(box, btnRemove);

		return box;
	}

	/**
	 * Reads the allowed devices (an encrypted JSON list of name and code; before that, codes separated by "|").
	 */
	private void loadAllowedDevices() {
		// Starts from an empty array, so a stored list that cannot be parsed leaves no devices.
		allowedDevices = new JSONArray();
		String secureData = Pref.get().getSecuredAllowedV2();
		try {
			if (secureData != null && !secureData.trim().isEmpty()) {
				try {
					// If decryption fails, the text is kept as read, so an unencrypted JSON list
					// still loads.
					secureData = CryptoUtils.decrypt(secureData);
				} catch (Exception e) {
					// kept unencrypted
				}
				allowedDevices = new JSONArray(secureData);
			} else {
				// Older format: "A|B|" gives two devices, both named "Mobile Device", with codes A
				// and B; blank parts are skipped.
				for (String code : Pref.get().getSecuredAllowed().split("\\|")) {
					if (!code.trim().isEmpty()) {
						allowedDevices.put(new JSONObject().put("name", "Mobile Device").put("code", code.trim()));
					}
				}
			}
		} catch (JSONException e) {
			Logger.get().logError(LOG_TAG, "Cannot read the allowed devices: " + e.getMessage());
		}

		lvAllowedDevices.getItems().clear();
		for (int i = 0; i < allowedDevices.length(); i++) {
			JSONObject device = allowedDevices.optJSONObject(i);
			if (device != null) {
				// Rows read "name (code)", and a missing key shows as empty.
				lvAllowedDevices.getItems().add(device.optString("name", "") + " (" + device.optString("code", "") + ")");
			}
		}
	}

	/* ----------------------------------------- obs, photoshop, xsplit ----------------------------------------- */

	private VBox getObsSettings() {
		VBox box = new VBox(5);

		addTitle(box, Messages.getString("SettingsStage.title_obs"));
		addInfo(box, Messages.getString("SettingsStage.info_obs"));
		tfObsIp = addTextField(box, Messages.getString("SettingsStage.label_ip"), Pref.get().getObsIp());
		tfObsPort = addTextField(box, Messages.getString("SettingsStage.label_port"), String.valueOf(Pref.get().getObsPort()));
		pfObsPassword = addPasswordField(box, Messages.getString("SettingsStage.label_password"), Pref.get().getObsPassword());
		cbObsAutoConnect = addCheckBox(box, Messages.getString("SettingsStage.label_obs_auto_connect"), Pref.get().isObsAutoStart());

		Button btnConnect = new Button(Messages.getString("SettingsStage.btn_connect"));
		btnConnect.getStyleClass().add("primaryButton");
		// Stores only the OBS fields right away and posts the start request only when the port is
		// valid; the other tabs wait for Save.
		btnConnect.setOnAction(event -> {
			if (saveObs()) {
				PubSub.get().post(new RequestStartObsEvent());
			}
		});
		addRow(box, btnConnect);

		return box;
	}

	private VBox getPhotoshopAndXsplitSettings() {
		VBox box = new VBox(5);

		addTitle(box, Messages.getString("SettingsStage.title_photoshop"));
		addInfo(box, Messages.getString("SettingsStage.info_photoshop"));
		tfPhotoshopIp = addTextField(box, Messages.getString("SettingsStage.label_ip"), Pref.get().getPhotoshopIp());
		tfPhotoshopPort = addTextField(box, Messages.getString("SettingsStage.label_port"),
				String.valueOf(Pref.get().getPhotoshopPort()));
		pfPhotoshopPassword = addPasswordField(box, Messages.getString("SettingsStage.label_password"),
				Pref.get().getPhotoshopPassword());

		addTitle(box, Messages.getString("SettingsStage.title_xsplit"));
		tfXsplitPort = addTextField(box, Messages.getString("SettingsStage.label_port"), String.valueOf(Pref.get().getXsplitPort()));
		addInfo(box, Messages.getString("SettingsStage.info_restart_needed"));

		return box;
	}

	/* ----------------------------------------- twitch ----------------------------------------- */

	private VBox getTwitchSettings() {
		VBox box = new VBox(5);

		addTitle(box, Messages.getString("SettingsStage.title_twitch"));
		// Starts empty and is filled from the connection state right away.
		lblTwitchAccount = addLabel(box, "");
		updateTwitchAccount();

		HBox buttons = new HBox(10);
		Button btnConnect = new Button(Messages.getString("SettingsStage.btn_connect"));
		btnConnect.getStyleClass().add("primaryButton");
		btnConnect.setOnAction(event -> startTwitchSignIn());
		Button btnDisconnect = new Button(Messages.getString("SettingsStage.btn_disconnect"));
		btnDisconnect.getStyleClass().add("secundaryButton");
		// Disconnect takes effect at once, without Save.
		btnDisconnect.setOnAction(event -> {
			TwitchApi.Disconnect();
			updateTwitchAccount();
		});
		buttons.getChildren().addAll(btnConnect, btnDisconnect);
		addRow(box, buttons);

		addTitle(box, Messages.getString("SettingsStage.title_twitch_chat"));
		addInfo(box, Messages.getString("SettingsStage.info_twitch_chat_token"));
		pfTwitchChatToken = addPasswordField(box, Messages.getString("SettingsStage.label_twitch_chat_token"),
				Pref.get().getTwitchChatToken());

		return box;
	}

	private void updateTwitchAccount() {
		if (TwitchApi.isConnected()) {
			String name = Pref.get().getTwitchDisplayName();
			if (name == null || name.trim().isEmpty()) {
				// Falls back to the login name when no display name is stored.
				name = TwitchApi.getLoginName();
			}
			lblTwitchAccount.setText(Messages.getString("SettingsStage.connected_as", name));
		} else {
			lblTwitchAccount.setText(Messages.getString("SettingsStage.not_connected"));
		}
	}

	/**
	 * Opens Twitch's sign-in page; when Twitch sends the browser back with the access token, the token and the
	 * account are stored and the Twitch integration starts.
	 */
	private void startTwitchSignIn() {
		// Any previous sign-in window is closed first, and the field then points to the new one.
		if (twitchAuthStage != null) {
			twitchAuthStage.hide();
		}
		twitchAuthStage = new WebviewStage(TwitchApi.getAuthUrl(), null, (url, frame) -> {
			// The callback does nothing until it gets a url carrying a non-empty access_token;
			// then it closes the window and stores the token.
			String token = getUrlFragmentValue(url, "access_token");
			if (token == null || token.isEmpty()) {
				return;
			}
			frame.hide();
			twitchAuthStage = null;
			Pref.get().setTwitchAccessToken(token);
			// The user lookup is a network call, so it runs off the JavaFX thread, and the label
			// is refreshed back on that thread whether the lookup succeeded or not.
			new Thread(() -> {
				String userInfo = TwitchApi.getUserInfo();
				try {
					// Expects the user as the first element of the "data" array; a missing array
					// or element throws JSONException and shows the failure message, while the
					// token stays stored.
					JSONObject user = new JSONObject(userInfo).getJSONArray("data").getJSONObject(0);
					Pref.get().setTwitchUserId(user.optString("id", ""));
					Pref.get().setTwitchLoginName(user.optString("login", ""));
					Pref.get().setTwitchDisplayName(user.optString("display_name", ""));
					Logger.get().log(Logger.TAG_TWITCH, "Connected Twitch account " + user.optString("login", ""));
					TwitchApi.startTwitchListening();
				} catch (JSONException e) {
					Logger.get().logError(Logger.TAG_TWITCH, "Could not read the Twitch account: " + e.getMessage());
					MessageUtil.showErrorMessage(Messages.getString("SettingsStage.twitch_account_failed"));
				}
				Platform.runLater(this::updateTwitchAccount);
			}).start();
		});
		twitchAuthStage.initOwner(this);
		twitchAuthStage.show();
	}

	/**
	 * @return the value of key in the fragment (or query) of the url, or null
	 */
	private static String getUrlFragmentValue(String url, String key) {
		if (url == null) {
			return null;
		}
		// A '#' is preferred, and '?' is used only when there is none. For
		// "cb#access_token=abc&scope=x", the key access_token gives "abc". The value is returned
		// as written, without URL decoding, and the first match wins.
		int start = url.indexOf('#');
		if (start < 0) {
			start = url.indexOf('?');
		}
		if (start < 0) {
			return null;
		}
		for (String part : url.substring(start + 1).split("&")) {
			if (part.startsWith(key + "=")) {
				return part.substring(key.length() + 1);
			}
		}
		return null;
	}

	/* ----------------------------------------- philips hue ----------------------------------------- */

	private VBox getHueSettings() {
		VBox box = new VBox(5);

		addTitle(box, Messages.getString("SettingsStage.title_hue"));
		addInfo(box, Messages.getString("SettingsStage.info_hue_pairing"));
		tfHueBridgeIp = addTextField(box, Messages.getString("SettingsStage.label_hue_bridge_ip"), Pref.get().getHueBridgeIp());

		Button btnPair = new Button(Messages.getString("SettingsStage.btn_pair"));
		btnPair.getStyleClass().add("primaryButton");
		btnPair.setOnAction(event -> pairHueBridge(tfHueBridgeIp.getText().trim()));
		addRow(box, btnPair);
		lblHueStatus = addLabel(box, "");

		addTitle(box, Messages.getString("SettingsStage.title_hue_bridges"));
		lvHueBridges = new ListView<String>();
		lvHueBridges.setPrefHeight(120);
		JavaFXUtils.setNodeExactWidth(lvHueBridges, FIELD_WIDTH);
		addRow(box, lvHueBridges);
		fillHueBridges();

		Button btnRemove = new Button(Messages.getString("SettingsStage.btn_remove_bridge"));
		btnRemove.getStyleClass().add("secundaryButton");
		btnRemove.setOnAction(event -> {
			String ip = lvHueBridges.getSelectionModel().getSelectedItem();
			if (ip != null) {
				removeHueBridge(ip);
			}
		});
		addRow(box, btnRemove);

		return box;
	}

	private JSONArray getHueConnectedBridges() {
		// The stored value is a JSON array of ip and username objects, as written by
		// pairHueBridge. A blank value gives an empty array, and so does an unreadable one, after
		// an error is logged.
		String connected = Pref.get().getHueConnectedBridges();
		if (connected != null && !connected.trim().isEmpty()) {
			try {
				return new JSONArray(connected.trim());
			} catch (JSONException e) {
				Logger.get().logError(Logger.TAG_PHILIPS_HUE, "Cannot read the connected bridges: " + e.getMessage());
			}
		}
		return new JSONArray();
	}

	private void fillHueBridges() {
		lvHueBridges.getItems().clear();
		JSONArray bridges = getHueConnectedBridges();
		for (int i = 0; i < bridges.length(); i++) {
			JSONObject bridge = bridges.optJSONObject(i);
			// Each address appears once, even if it is stored twice.
			if (bridge != null && !lvHueBridges.getItems().contains(bridge.optString("ip", ""))) {
				lvHueBridges.getItems().add(bridge.optString("ip", ""));
			}
		}
		// The single stored bridge is added too when it has both an address and a name and is not
		// already listed.
		String singleIp = Pref.get().getHueBridgeIp();
		if (!singleIp.trim().isEmpty() && !Pref.get().getHueBridgeName().trim().isEmpty()
				&& !lvHueBridges.getItems().contains(singleIp.trim())) {
			lvHueBridges.getItems().add(singleIp.trim());
		}
	}

	/**
	 * Asks the bridge for a username (the bridge's link button must have been pressed just before), and keeps the
	 * bridge with it.
	 */
	private void pairHueBridge(String ip) {
		// An empty address only sets the status, and no request is sent.
		if (ip.isEmpty()) {
			lblHueStatus.setText(Messages.getString("SettingsStage.hue_no_ip"));
			return;
		}
		lblHueStatus.setText(Messages.getString("SettingsStage.hue_pairing"));
		new Thread(() -> {
			// The bridge answers with a JSON array whose first object holds either
			// success.username or error.description.
			String response = HttpUtils.doPostRequest("http://" + ip + "/api", "{\"devicetype\":\"touch_portal#desktop\"}");
			String status;
			try {
				JSONObject result = new JSONArray(response).getJSONObject(0);
				if (result.has("success")) {
					String username = result.getJSONObject("success").getString("username");
					JSONArray bridges = getHueConnectedBridges();
					// Walks backwards so that removing an entry does not shift the ones still to
					// be checked; any older entry for this address, matched ignoring case, is
					// replaced by the new one.
					for (int i = bridges.length() - 1; i >= 0; i--) {
						JSONObject bridge = bridges.optJSONObject(i);
						if (bridge != null && bridge.optString("ip", "").equalsIgnoreCase(ip)) {
							bridges.remove(i);
						}
					}
					bridges.put(new JSONObject().put("ip", ip).put("username", username));
					Pref.get().setHueConnectedBridges(bridges.toString());
					Pref.get().setHueBridgeIp(ip);
					// The username is also stored as the single bridge's name, which makes
					// fillHueBridges list it.
					Pref.get().setHueBridgeName(username);
					status = Messages.getString("SettingsStage.hue_paired", ip);
					Logger.get().log(Logger.TAG_PHILIPS_HUE, "Paired with bridge " + ip);
				} else {
					status = Messages.getString("SettingsStage.hue_pairing_failed",
							result.optJSONObject("error") == null ? response : result.getJSONObject("error").optString("description", ""));
				}
			} catch (JSONException e) {
				// A reply that is not the expected JSON shows the raw response in the failure
				// status.
				status = Messages.getString("SettingsStage.hue_pairing_failed", response);
			}
			final String finalStatus = status;
			// Back on the JavaFX thread, the API is reloaded and the status and list are
			// refreshed, after success and failure alike.
			Platform.runLater(() -> {
				PhilipsHueApi.load(this);
				lblHueStatus.setText(finalStatus);
				fillHueBridges();
			});
		}).start();
	}

	private void removeHueBridge(String ip) {
		JSONArray bridges = getHueConnectedBridges();
		for (int i = bridges.length() - 1; i >= 0; i--) {
			JSONObject bridge = bridges.optJSONObject(i);
			if (bridge != null && bridge.optString("ip", "").equalsIgnoreCase(ip)) {
				bridges.remove(i);
			}
		}
		Pref.get().setHueConnectedBridges(bridges.toString());
		// Clears the single bridge as well when it is the removed one, so fillHueBridges does not
		// list it again.
		if (Pref.get().getHueBridgeIp().trim().equalsIgnoreCase(ip)) {
			Pref.get().setHueBridgeIp("");
			Pref.get().setHueBridgeName("");
		}
		PhilipsHueApi.load(this);
		fillHueBridges();
	}

	/* ----------------------------------------- twitter ----------------------------------------- */

	private VBox getTwitterSettings() {
		VBox box = new VBox(5);

		addTitle(box, Messages.getString("SettingsStage.title_twitter"));
		lblTwitterAccount = addLabel(box, "");
		updateTwitterAccount();

		HBox buttons = new HBox(10);
		Button btnConnect = new Button(Messages.getString("SettingsStage.btn_connect"));
		btnConnect.getStyleClass().add("primaryButton");
		btnConnect.setOnAction(event -> startTwitterSignIn());
		Button btnDisconnect = new Button(Messages.getString("SettingsStage.btn_disconnect"));
		btnDisconnect.getStyleClass().add("secundaryButton");
		btnDisconnect.setOnAction(event -> {
			// Clears the stored credentials at once, then calls Authenticate again with the
			// cleared values.
			Pref.get().setTwitterAccessToken("");
			Pref.get().setTwitterSecret("");
			Pref.get().setTwitterScreenName("");
			TwitterApi.Authenticate();
			updateTwitterAccount();
		});
		buttons.getChildren().addAll(btnConnect, btnDisconnect);
		addRow(box, buttons);

		addInfo(box, Messages.getString("SettingsStage.info_twitter_pin"));
		tfTwitterPin = addTextField(box, Messages.getString("SettingsStage.label_twitter_pin"), "");
		btnTwitterConfirmPin = new Button(Messages.getString("SettingsStage.btn_confirm_pin"));
		btnTwitterConfirmPin.getStyleClass().add("primaryButton");
		btnTwitterConfirmPin.setOnAction(event -> finishTwitterSignIn(tfTwitterPin.getText().trim()));
		addRow(box, btnTwitterConfirmPin);
		// PIN entry stays disabled until startTwitterSignIn holds a request token.
		tfTwitterPin.setDisable(true);
		btnTwitterConfirmPin.setDisable(true);

		return box;
	}

	private void updateTwitterAccount() {
		// The stored access token alone decides the state shown; the screen name is only
		// displayed.
		if (Pref.get().getTwitterAccessToken().trim().isEmpty()) {
			lblTwitterAccount.setText(Messages.getString("SettingsStage.not_connected"));
		} else {
			lblTwitterAccount.setText(Messages.getString("SettingsStage.connected_as", Pref.get().getTwitterScreenName()));
		}
	}

	/**
	 * Asks Twitter for a request token and opens its sign-in page in the browser, which shows the PIN to enter here.
	 */
	private void startTwitterSignIn() {
		new Thread(() -> {
			try {
				ConfigurationBuilder configuration = new ConfigurationBuilder();
				configuration.setOAuthConsumerKey(TwitterApi.CONSUMER_KEY);
				configuration.setOAuthConsumerSecret(TwitterApi.CONSUMER_SECRET);
				Twitter twitter = new TwitterFactory(configuration.build()).getInstance();
				// The request token is fetched off the JavaFX thread, the fields and controls are
				// set back on it, and the browser opens at the authorisation URL, which shows the
				// PIN.
				RequestToken requestToken = twitter.getOAuthRequestToken();
				Platform.runLater(() -> {
					twitterSignIn = twitter;
					twitterRequestToken = requestToken;
					tfTwitterPin.setDisable(false);
					btnTwitterConfirmPin.setDisable(false);
				});
				Tools.openWebsite(requestToken.getAuthorizationURL());
			} catch (TwitterException | IllegalStateException e) {
				Logger.get().logError(Logger.TAG_TWITTER, "Could not start the Twitter sign-in: " + e.getMessage());
				MessageUtil.showErrorMessage(Messages.getString("SettingsStage.twitter_sign_in_failed"));
			}
		}).start();
	}

	private void finishTwitterSignIn(String pin) {
		// Copied to locals before the thread starts, so a cleanUp in the meantime does not change
		// the exchange already under way.
		final Twitter twitter = twitterSignIn;
		final RequestToken requestToken = twitterRequestToken;
		// Confirm does nothing when no sign-in is waiting or the PIN is empty.
		if (twitter == null || requestToken == null || pin.isEmpty()) {
			return;
		}
		new Thread(() -> {
			try {
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, pin);
				Pref.get().setTwitterAccessToken(accessToken.getToken());
				Pref.get().setTwitterSecret(accessToken.getTokenSecret());
				Pref.get().setTwitterScreenName(accessToken.getScreenName());
				// Credentials are stored first; the sign-in state and PIN controls are reset on
				// the JavaFX thread only after success, and a failure leaves them as they were.
				TwitterApi.Authenticate();
				Platform.runLater(() -> {
					twitterSignIn = null;
					twitterRequestToken = null;
					tfTwitterPin.setText("");
					tfTwitterPin.setDisable(true);
					btnTwitterConfirmPin.setDisable(true);
					updateTwitterAccount();
				});
			} catch (TwitterException | IllegalStateException e) {
				Logger.get().logError(Logger.TAG_TWITTER, "Could not finish the Twitter sign-in: " + e.getMessage());
				MessageUtil.showErrorMessage(Messages.getString("SettingsStage.twitter_sign_in_failed"));
			}
		}).start();
	}

	/* ----------------------------------------- plug-ins ----------------------------------------- */

	private VBox getPluginSettings() {
		VBox box = new VBox(5);

		for (Plugin plugin : Sdk.get().getPlugins()) {
			// Plug-ins without settings get no section.
			if (!plugin.getSettings().isEmpty()) {
				addTitle(box, plugin.getName());
				for (PluginSettingItem item : plugin.getSettings()) {
					TextField field = addTextField(box, item.getName(), item.getValue());
					// Read-only settings are shown disabled, and save skips them.
					field.setDisable(item.isReadOnly());
					pluginSettingFields.put(item, field);
				}
			}
		}
		// The map is empty only when no plug-in has any setting.
		if (pluginSettingFields.isEmpty()) {
			addInfo(box, Messages.getString("SettingsStage.info_no_plugin_settings"));
		}

		return box;
	}

	/**
	 * Sets the changed values on their settings and sends them to their plug-ins. Read-only settings are the plug-in's.
	 */
	private void savePluginSettings() {
		ArrayList<String> changedPlugins = new ArrayList<String>();
		for (Plugin plugin : Sdk.get().getPlugins()) {
			for (PluginSettingItem item : plugin.getSettings()) {
				TextField field = pluginSettingFields.get(item);
				// A setting counts as changed when its field text differs from the item's value;
				// each plug-in name is collected once, and all changed plug-ins are sent in a
				// single call.
				if (field != null && !item.isReadOnly() && !field.getText().equals(item.getValue())) {
					item.setValue(field.getText());
					if (!changedPlugins.contains(plugin.getName())) {
						changedPlugins.add(plugin.getName());
					}
				}
			}
		}
		if (!changedPlugins.isEmpty()) {
			Sdk.get().sendUpdatedSettingsFor(changedPlugins);
		}
	}

	/* ----------------------------------------- save ----------------------------------------- */

	/**
	 * Stores the fields. Nothing is stored when a port is not valid.
	 * @return true when stored
	 */
	private boolean save() {
		// All six ports, OBS included, are checked before anything is stored, so one bad port
		// stores nothing.
		Integer portOne = parsePort(tfPortOne);
		Integer portTwo = parsePort(tfPortTwo);
		Integer portUsb = parsePort(tfPortUsb);
		Integer photoshopPort = parsePort(tfPhotoshopPort);
		Integer xsplitPort = parsePort(tfXsplitPort);
		if (portOne == null || portTwo == null || portUsb == null || photoshopPort == null || xsplitPort == null
				|| parsePort(tfObsPort) == null) {
			MessageUtil.showErrorMessage(Messages.getString("SettingsStage.invalid_port"));
			return false;
		}

		// general
		Pref.get().setPortOne(portOne);
		Pref.get().setPortTwo(portTwo);
		Pref.get().setPortUsb(portUsb);

		if (OSUtils.isWindowsOs()) {
			boolean startAtBoot = cbStartAtBoot.isSelected();
			// Start minimized is stored as false whenever start at boot is off. The startup entry
			// is rewritten only when either value changed, and the prefs change only if that
			// rewrite succeeds.
			boolean startMinimized = startAtBoot && cbStartAtBootMinimized.isSelected();
			if (startAtBoot != Pref.get().isStartAtBoot() || startMinimized != Pref.get().isStartAtBootMinimized()) {
				try {
					Tools.setRunOnStartUpWindows(startAtBoot, startMinimized);
					Pref.get().setStartAtBoot(startAtBoot);
					Pref.get().setStartAtBootMinimized(startMinimized);
				} catch (Exception e) {
					Logger.get().logError(LOG_TAG, "Could not change the start at boot: " + e.getMessage());
				}
			}
			Pref.get().setSkipFirewallCheck(cbSkipFirewallCheck.isSelected());
		}

		// Any selection other than index 1 counts as dark.
		int theme = cbTheme.getSelectionModel().getSelectedIndex() == 1 ? AppThemeManager.THEME_MIDNIGHT : AppThemeManager.THEME_DARK;
		// Compared before setTheme overwrites the stored value.
		boolean themeChanged = theme != Pref.get().getTheme();
		Pref.get().setTheme(theme);

		// A null combo value keeps the logger's current level.
		if (cbLogLevel.getValue() != null) {
			Logger.get().setLogLevel(cbLogLevel.getValue());
		}
		Logger.get().changePluginLogging(cbLogPluginOutput.isSelected());
		Logger.get().saveLogSettings();
		// The logger's values, as set just above, are copied into Pref as one JSON object.
		Pref.get().setLogSettings(new JSONObject()
				.put("logLevel", Logger.get().getLogLevel().getId())
				.put("logTag", Logger.get().getLogTag())
				.put("logPluginOutput", Logger.get().isLoggingPluginFeedback())
				.toString());

		// security
		Pref.get().setSecuredClientConnection(cbSecuredConnection.isSelected());
		// The device list is encrypted and written only after a Remove; if that fails, it is
		// logged and the old stored list stays.
		if (isAllowedDevicesChanged) {
			try {
				Pref.get().setSecuredAllowedV2(CryptoUtils.encrypt(allowedDevices.toString()));
			} catch (Exception e) {
				Logger.get().logError(LOG_TAG, "Could not store the allowed devices: " + e.getMessage());
			}
		}

		// integrations
		saveObs();
		Pref.get().setPhotoshopIp(tfPhotoshopIp.getText().trim());
		Pref.get().setPhotoshopPort(photoshopPort);
		Pref.get().setPhotoshopPassword(pfPhotoshopPassword.getText());
		Pref.get().setXsplitPort(xsplitPort);
		Pref.get().setTwitchChatToken(pfTwitchChatToken.getText().trim());
		savePluginSettings();

		Logger.get().log(LOG_TAG, "Settings saved.");
		// The theme is loaded only after everything is stored, and the user is then told about the
		// change.
		if (themeChanged) {
			ThemeUtil.loadCurrentTheme();
			MessageUtil.showInfoMessage(Messages.getString("SettingsStage.info_theme_restart"));
		}
		return true;
	}

	private boolean saveObs() {
		Integer obsPort = parsePort(tfObsPort);
		if (obsPort == null) {
			MessageUtil.showErrorMessage(Messages.getString("SettingsStage.invalid_port"));
			return false;
		}
		Pref.get().setObsIp(tfObsIp.getText().trim());
		Pref.get().setObsPort(obsPort);
		Pref.get().setObsPassword(pfObsPassword.getText());
		Pref.get().setObsAutoStart(cbObsAutoConnect.isSelected());
		return true;
	}

	/**
	 * Accepts 1 to 65535 after trimming: " 8080 " gives 8080, while "0", "65536" and "abc" give
	 * null.
	 */
	private static Integer parsePort(TextField field) {
		try {
			int port = Integer.parseInt(field.getText().trim());
			return port > 0 && port < 65536 ? port : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/* ----------------------------------------- form parts ----------------------------------------- */

	private Tab createTab(String title, VBox content) {
		// Content scrolls vertically only; fitting to the width lets labels wrap instead of adding
		// a horizontal bar.
		content.setPadding(new Insets(10, 20, 20, 20));
		ScrollPane scrollPane = new ScrollPane(content);
		scrollPane.setFitToWidth(true);
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		Tab tab = new Tab(title, scrollPane);
		tab.setClosable(false);
		return tab;
	}

	private void addTitle(VBox box, String text) {
		Label title = new Label(text);
		title.getStyleClass().add("panelSubTitle");
		box.getChildren().add(title);
		VBox.setMargin(title, new Insets(15, 0, 5, 0));
	}

	private Label addLabel(VBox box, String text) {
		Label label = new Label(text);
		label.getStyleClass().add("StandardLabel");
		label.setWrapText(true);
		box.getChildren().add(label);
		return label;
	}

	private void addInfo(VBox box, String text) {
		Label info = addLabel(box, text);
		// Info labels are fixed at 620 - 80 = 540 pixels, so their text wraps.
		JavaFXUtils.setNodeExactWidth(info, WINDOW_WIDTH - 80);
	}

	private void addRow(VBox box, javafx.scene.Node node) {
		box.getChildren().add(node);
		VBox.setMargin(node, new Insets(0, 0, 5, 0));
	}

	private TextField addTextField(VBox box, String label, String value) {
		addLabel(box, label);
		// A null value shows as an empty field.
		TextField field = new TextField(value == null ? "" : value);
		field.getStyleClass().add("StandardTextfield");
		JavaFXUtils.setNodeExactWidth(field, FIELD_WIDTH);
		addRow(box, field);
		return field;
	}

	private PasswordField addPasswordField(VBox box, String label, String value) {
		addLabel(box, label);
		PasswordField field = new PasswordField();
		field.setText(value == null ? "" : value);
		field.getStyleClass().add("StandardTextfield");
		JavaFXUtils.setNodeExactWidth(field, FIELD_WIDTH);
		addRow(box, field);
		return field;
	}

	private CheckBox addCheckBox(VBox box, String label, boolean isSelected) {
		CheckBox checkBox = new CheckBox(label);
		checkBox.getStyleClass().add("StandardCheckBox");
		checkBox.setWrapText(true);
		checkBox.setSelected(isSelected);
		addRow(box, checkBox);
		return checkBox;
	}
}
