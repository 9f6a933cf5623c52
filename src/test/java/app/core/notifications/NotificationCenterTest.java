package app.core.notifications;

import static app.frames.FxKit.all;
import static app.frames.FxKit.fx;
import static app.frames.FxKit.press;
import static app.frames.FxKit.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.utilities.Pref;
import app.frames.FxKit;
import app.frames.Messages;
import app.frames.SettingsStage;
import app.sdk.localmessages.PluginNotificationActionTriggered;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 4: the notification centre lists new (by importance, then newest) and read notifications, and its links act:
 * allow a device, a plug-in's option (posted to the plug-in system), the Twitch settings deep link (job 3).
 * Mark as read and dismiss are kept in the notifications file. Same id: one notification; an alert comes back unread.
 */
class NotificationCenterTest {

	@BeforeAll
	static void setUp() throws Exception {
		FxKit.prepare();
	}

	private static Notification note(String id, int level, long created, NotificationAction action) {
		Notification n = new Notification();
		n.setId(id);
		n.setTitle("title " + id);
		n.setMessage("body " + id);
		n.setDateCreated(new Date(created));
		n.setImportanceLevel(level);
		n.addCustomAction(action);
		return n;
	}

	private static List<String> texts(Node root) throws Exception {
		return all(root, Label.class, l -> !(l.getText() == null)).stream().map(Label::getText).collect(Collectors.toList());
	}

	private static NotificationCenterStage open() throws Exception {
		NotificationCenterStage center = fx(NotificationCenterStage::new);
		TestHost.onFx(center::show);
		return center;
	}

	@Test
	void listsNotificationsAndActsOnThem() throws Exception {
		List<PluginNotificationActionTriggered> plugin = new CopyOnWriteArrayList<>();
		PubSub.get().register(new Object() {
			@Subscribe
			public void on(PluginNotificationActionTriggered e) {
				plugin.add(e);
			}
		});
		NotificationManager manager = NotificationManager.get();
		long now = System.currentTimeMillis();
		manager.addNotification(note("twitch", Notification.LEVEL_NORMAL, now - 3000, new NotificationAction.Builder().id("a")
				.name("Open Twitch").type(NotificationAction.TYPE_DEEPLINK_TO_TWITCH_SETTINGS).shouldCloseNotificationCenter(true).build()));
		manager.addNotification(note("older", Notification.LEVEL_NORMAL, now - 9000, new NotificationAction.Builder().id("b")
				.name("Site").url("").build()));
		manager.addNotification(note("device", Notification.LEVEL_RED, now - 5000, new NotificationAction.Builder().id("c")
				.name("Allow").type(NotificationAction.TYPE_SECURE_CONNECTION_REQUEST).addData("code9", "Phone").build()));
		Notification option = note("plugin", Notification.LEVEL_WARNING, now, new NotificationAction.Builder().id("opt1")
				.name("Option").type(NotificationAction.TYPE_PLUGIN).markAsRead(false).build());
		option.setPluginOwner(true);
		option.setOwnerPluginId("plugin.id");
		manager.addNotification(option);
		Button counter = new Button();
		TestHost.onFx(() -> manager.connectNotificationButton(counter));
		FxKit.await("4 unread", () -> "4".equals(counter.getText()));

		NotificationCenterStage center = open();
		Node c = root(center);
		List<String> shown = texts(c);
		List<String> order = List.of(Messages.getString("NotificationCenter.title_new"), "title device", "title plugin",
				"title twitch", "title older", Messages.getString("NotificationCenter.title_old")); // no read ones: no "old" list
		assertEquals(order.subList(0, 5), shown.stream().filter(order::contains).collect(Collectors.toList()));

		press(c, "Allow");
		assertTrue(Pref.get().isCommunicationAllowedBy("Phone", "code9"));
		press(c, "Option");
		assertEquals(1, plugin.size());
		assertEquals("plugin.id/plugin/opt1", plugin.get(0).getPluginId() + "/" + plugin.get(0).getNotificationId() + "/"
				+ plugin.get(0).getOptionId());
		press(c, "Open Twitch");
		SettingsStage settings = FxKit.window(SettingsStage.class);
		assertEquals("Twitch", FxKit.find(root(settings), TabPane.class, t -> true).getSelectionModel().getSelectedItem().getText());
		assertFalse(fx(center::isShowing));
		FxKit.await("2 unread", () -> "2".equals(counter.getText()));
		TestHost.onFx(settings::hide);

		c = root(open());
		shown = texts(c);
		assertTrue(shown.indexOf("title older") < shown.indexOf(Messages.getString("NotificationCenter.title_old")));
		assertTrue(shown.indexOf("title device") > shown.indexOf(Messages.getString("NotificationCenter.title_old")));
		// mark the first new one (plugin) as read, dismiss the first one then (device)
		FxKit.fire(all(c, Button.class, b -> Messages.getString("Notification.btn_label_mark_as_read").equals(b.getText())).get(0));
		FxKit.fire(all(c, Button.class, b -> Messages.getString("Notification.btn_label_dismiss").equals(b.getText())).get(0));

		manager.load(); // as read from the notifications file at the next start
		assertEquals(List.of("plugin", "twitch", "older"),
				manager.getNotifications().stream().map(Notification::getId).collect(Collectors.toList()));
		assertEquals(List.of("older"), manager.getNotifications(false).stream().map(Notification::getId).collect(Collectors.toList()));
	}

	@Test
	void sameIdIsOneNotificationAndAnAlertComesBackUnread() throws Exception {
		NotificationManager manager = NotificationManager.get();
		NotificationAction none = new NotificationAction.Builder().id("x").name("x").build();
		manager.addNotification(note("again", Notification.LEVEL_NORMAL, 1000, none));
		manager.setAsRead("again");
		manager.addNotification(note("again", Notification.LEVEL_NORMAL, 2000, none));
		assertFalse(manager.getNotifications(true).stream().noneMatch(n -> n.getId().equals("again")));
		manager.addNotification(note("again", Notification.LEVEL_RED, 3000, none));
		assertEquals(1, manager.getNotifications().stream().filter(n -> n.getId().equals("again")).count());
		assertTrue(manager.getNotifications(false).stream().anyMatch(n -> n.getId().equals("again")));
		manager.removeNotificationWithId("again");
	}
}
