package app.frames;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

import app.TestHost;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.integrations.obs.msg.RequestStartObsEvent;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The settings dialog stores its fields in Pref with Save (start at boot through the Windows registry
 * command); a bad port stores nothing; the OBS connect button stores OBS and asks for the connection; removed
 * devices are no longer allowed; a Hue bridge is paired (bridge stand-in on 127.0.0.1).
 */
class SettingsStageTest {

	/**
	 * Fresh data folder, free device ports, no firewall check and JavaFX, once for all tests.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		FxKit.prepare();
	}

	/**
	 * The stage is built and shown on the JavaFX thread; section selects the tab shown first.
	 */
	private static Node open(int section) throws Exception {
		SettingsStage stage = fx(() -> new SettingsStage(section));
		TestHost.onFx(stage::show);
		return root(stage);
	}

	/**
	 * nth counts labels with this text, buttons excluded, and the field taken is the first
	 * TextField after it.
	 */
	private static void type(Node root, String labelKey, int nth, String text) throws Exception {
		TextField field = after(root, Messages.getString(labelKey), nth, TextField.class);
		TestHost.onFx(() -> field.setText(text));
	}

	private static void check(Node root, String key, boolean on) throws Exception {
		CheckBox box = find(root, CheckBox.class, Messages.getString(key));
		TestHost.onFx(() -> box.setSelected(on));
	}

	@Test
	void saveStoresTheFields() throws Exception {
		Node s = open(SettingsStage.SECTION_OBS); // the deep link of an OBS notification
		assertEquals("OBS", find(s, TabPane.class, t -> true).getSelectionModel().getSelectedItem().getText());
		int one = freePort();
		type(s, "SettingsStage.label_port_one", 0, String.valueOf(one));
		check(s, "SettingsStage.label_start_at_boot", true);
		check(s, "SettingsStage.label_start_minimized", true);
		check(s, "SettingsStage.label_skip_firewall_check", false);
		check(s, "SettingsStage.label_secure_connection", true);
		type(s, "SettingsStage.label_ip", 0, "127.0.0.1");
		type(s, "SettingsStage.label_port", 0, "4455");
		type(s, "SettingsStage.label_twitch_chat_token", 0, "oauth:token");
		@SuppressWarnings("unchecked")
		ComboBox<String> theme = find(s, ComboBox.class, c -> c.getItems().size() == 2);
		@SuppressWarnings("unchecked")
		ComboBox<Object> level = find(s, ComboBox.class, c -> c.getItems().size() == 3);
		TestHost.onFx(() -> {
			// Index 1 stands for THEME_MIDNIGHT and LOG_LEVEL_ERROR_ONLY, as the assertions below
			// check.
			theme.getSelectionModel().select(1);
			level.getSelectionModel().select(1);
		});

		// Pressed later because Save shows a message and waits; answer returns its texts, which
		// must include the theme restart note.
		pressLater(s, Messages.getString("General_save"));
		assertTrue(answer(Messages.getString("General_OK")).contains(Messages.getString("SettingsStage.info_theme_restart")));
		Pref p = Pref.get();
		assertEquals(one, p.getPortOne());
		assertTrue(p.isStartAtBoot() && p.isStartAtBootMinimized() && p.isSecuredClientConnection());
		assertFalse(p.isSkipFirewallCheck());
		assertEquals(AppThemeManager.THEME_MIDNIGHT, p.getTheme());
		assertEquals(Logger.LOG_LEVEL_ERROR_ONLY, Logger.get().getLogLevel());
		assertEquals("127.0.0.1", p.getObsIp());
		assertEquals(4455, p.getObsPort());
		assertEquals("oauth:token", p.getTwitchChatToken());
		// Polls the log until a line holds "reg add"; a read that fails before the file exists
		// counts as not yet.
		String reg = until("the start at boot command", () -> Files.readAllLines(Path.of(System.getenv("TP_STUB_LOG")))
				.stream().filter(l -> l.contains("reg add")).findFirst().orElse(null));
		assertTrue(reg.contains("TouchPortal.exe -m"), reg);
	}

	@Test
	void badPortStoresNothingAndObsConnectAsksForTheConnection() throws Exception {
		List<Object> posted = new CopyOnWriteArrayList<>();
		PubSub.get().register(new Object() {
			@Subscribe
			public void on(RequestStartObsEvent e) {
				posted.add(e);
			}
		});
		Pref.get().addAllowedAppId("Phone A", "codeA");
		Pref.get().addAllowedAppId("Phone B", "codeB");
		int portOne = Pref.get().getPortOne();
		int obsPort = Pref.get().getObsPort();

		Node s = open(0);
		// 70000 is above the largest TCP port, 65535, so Save is refused and neither the ports nor
		// the new address are stored.
		type(s, "SettingsStage.label_port_one", 0, "70000");
		type(s, "SettingsStage.label_ip", 0, "127.0.0.2");
		pressLater(s, Messages.getString("General_save"));
		assertTrue(answer(Messages.getString("General_OK")).contains(Messages.getString("SettingsStage.invalid_port")));
		assertEquals(portOne, Pref.get().getPortOne());
		assertEquals(obsPort, Pref.get().getObsPort());
		assertFalse("127.0.0.2".equals(Pref.get().getObsIp()));

		type(s, "SettingsStage.label_port", 0, "4460");
		// The port one field still holds 70000, yet connect stores only address and port and posts
		// one request event.
		press(s, Messages.getString("SettingsStage.btn_connect")); // the first one: OBS
		assertEquals(1, posted.size());
		assertEquals("127.0.0.2", Pref.get().getObsIp());
		assertEquals(4460, Pref.get().getObsPort());
		assertEquals(portOne, Pref.get().getPortOne(), "only the OBS part is stored");

		@SuppressWarnings("unchecked")
		ListView<String> devices = find(s, ListView.class, l -> l.getItems().contains("Phone B (codeB)"));
		assertEquals(List.of("Phone A (codeA)", "Phone B (codeB)"), fx(() -> List.copyOf(devices.getItems())));
		TestHost.onFx(() -> devices.getSelectionModel().select(0));
		press(s, Messages.getString("SettingsStage.btn_remove_device"));
		// The valid port is put back first, or this Save would be refused as above.
		type(s, "SettingsStage.label_port_one", 0, String.valueOf(portOne));
		press(s, Messages.getString("General_save"));
		assertFalse(Pref.get().isCommunicationAllowedBy("Phone A", "codeA"));
		assertTrue(Pref.get().isCommunicationAllowedBy("Phone B", "codeB"));
	}

	@Test
	void pairsAndRemovesAHueBridge() throws Exception {
		int port = freePort();
		stubs.HueStandIn.main(new String[] { String.valueOf(port) });
		String bridge = "127.0.0.1:" + port;
		Node s = open(0);
		type(s, "SettingsStage.label_hue_bridge_ip", 0, bridge);
		press(s, Messages.getString("SettingsStage.btn_pair"));
		// Pairing is polled for because it finishes later than the press.
		until("the paired bridge", () -> Pref.get().getHueConnectedBridges().contains(bridge));
		assertEquals(bridge, Pref.get().getHueBridgeIp());
		@SuppressWarnings("unchecked")
		ListView<String> bridges = find(s, ListView.class, l -> l.getItems().contains(bridge));
		TestHost.onFx(() -> bridges.getSelectionModel().select(bridge));
		press(s, Messages.getString("SettingsStage.btn_remove_bridge"));
		assertFalse(Pref.get().getHueConnectedBridges().contains(bridge));
		// Removing the paired bridge also clears the stored bridge address to "".
		assertEquals("", Pref.get().getHueBridgeIp());
	}
}
