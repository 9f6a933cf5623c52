/*
 * Runs the whole program under a tray from trayer, turns the secure connection on, and changes who
 * the device is by setting DeviceKit's token and name before each send. A refused device gets
 * TPNotAllowedTP as the answer's extra string and a notification whose id joins its code and name.
 * The tests check what is refused, what is still answered, and what lets a device in.
 */
package app.core.connection;

import static app.core.connection.DeviceKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.categories.input.RawKeyInfo;
import app.categories.input.actions.KeyPressActionV2;
import app.core.notifications.Notification;
import app.core.notifications.NotificationCenterStage;
import app.core.notifications.NotificationManager;
import app.core.notifications.NotificationView;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.awt.SystemTray;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With the secure connection on, an unknown device is refused; the main window tells of it in the system
 * tray and with a notification, whose Allow link lets that device in.
 */
class SecureConnectionTest {

	static Process tray;

	@BeforeAll
	static void setUp() throws Exception {
		tray = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// isSupported stays false until trayer runs, and await keeps polling on false.
		await("a system tray (trayer)", SystemTray::isSupported);
		startApp();
		// The secure connection is turned on only once the program is up.
		await("the program's tray icon", () -> SystemTray.getSystemTray().getTrayIcons().length > 0);
		Pref.get().setSecuredClientConnection(true);
	}

	@AfterAll
	static void stopTray() throws Exception {
		// Icons are removed before the tray process ends.
		for (java.awt.TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
			SystemTray.getSystemTray().remove(icon);
		}
		tray.destroy();
		tray.waitFor();
	}

	static Notification notificationFor(String code, String device) {
		return NotificationManager.get().getNotifications().stream().filter(n -> n.getId().equals("SECURE_CODE_" + code + device))
				.findFirst().orElse(null);
	}

	@Test
	void anUnknownDeviceIsRefusedUntilAllowedFromTheNotification() throws Exception {
		// message() reads these static fields, so each send below comes from this device.
		token = "kitchen42";
		name = "Kitchen tablet";
		int from = pushes.size();
		assertEquals("TPNotAllowedTP", send("PAGE", new JSONObject().put("pageId", "getCurrentPage")));
		Notification n = await("the notification", () -> notificationFor("kitchen42", "Kitchen tablet"));
		assertEquals(Messages.getString("SecureConnection.message", "Kitchen tablet", "kitchen42"), n.getMessage());

		// Built and searched on the JavaFX thread; the view wanted is the one whose label holds
		// the notification's message.
		NotificationCenterStage center = fx(NotificationCenterStage::new);
		NotificationView view = find(center.getScene().getRoot(), NotificationView.class, v -> nodes(v).stream()
				.anyMatch(l -> l instanceof Label && n.getMessage().equals(((Label) l).getText())));
		Hyperlink allow = find(view, Hyperlink.class, l -> l.getText().equals(Messages.getString("Generic_allow")));
		TestHost.onFx(allow::fire);

		assertEquals("(main)", requestPage("getCurrentPage", false).getString("KEY_TITLE"));
		// Only one ufp= push since from: the one for the allowed request.
		assertEquals(1, pushes.stream().skip(from).filter(p -> p.startsWith("ufp=")).count(), "the refused request got no page");
	}

	@Test
	void aRefusedDeviceGetsNothingRunAndOnlyItsOwnCodeIsAllowed() throws Exception {
		token = "other777";
		name = "Stranger";
		// Key 0x4C would be logged as 76; the last assertion shows it never was.
		button(MAIN, 2, 2, b -> {
			b.setTitle("Lock");
			KeyPressActionV2 key = new KeyPressActionV2();
			key.addKeyValue(new RawKeyInfo((byte) 0x4C, "L"));
			b.addAction(key);
		});
		assertEquals("TPNotAllowedTP", send("BTN", xy(2, 2)));
		assertEquals("pongtp", send("PING", new JSONObject().put("ping", "pingtp")), "pings stay answered");
		await("the notification", () -> notificationFor("other777", "Stranger"));

		Communication.addAllowedAppId("Someone", "friend01"); // as the Allow link does
		// Allowing friend01 does not let other777 in.
		assertEquals("TPNotAllowedTP", send("PAGE", new JSONObject().put("pageId", "getCurrentPage")));
		token = "friend01";
		name = "Renamed phone";
		// A page request that goes through answers with an empty extra string; the name changed,
		// but the code matches.
		assertEquals("", send("PAGE", new JSONObject().put("pageId", "getCurrentPage")), "allowed by its code");

		// With the setting off the unknown code gets through; it is turned back on for the other
		// test.
		Pref.get().setSecuredClientConnection(false);
		token = "other777";
		assertEquals("", send("PAGE", new JSONObject().put("pageId", "getCurrentPage")));
		Pref.get().setSecuredClientConnection(true);
		assertTrue(!stub().contains("doRawKeyPressDownV2 76 0"), "the refused press ran nothing");
	}
}
