/*
 * Fills NotificationManager with four notifications of different importance and age, each with one
 * custom action, then opens the notification centre on the JavaFX thread and reads its labels and
 * buttons. Pressing the actions checks their effects: a device allowed in the preferences, an
 * event caught on PubSub, the settings window on its Twitch tab. Read and dismissed states are
 * then checked after a reload from the notifications file. The second test covers adding the same
 * id again at normal and at red importance.
 */
package app.core.notifications;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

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
 * The notification centre lists the new ones (by importance, then newest) before the read ones, and its links
 * act: allow a device, a plug-in's option (posted to the plug-in system), the Twitch settings deep link.
 * Mark as read and dismiss are kept in the notifications file. Same id: one notification; an alert comes back unread.
 */
class NotificationCenterTest {

	/**
	 * The heading above read notifications; where it sits among the labels shows which
	 * notifications count as read.
	 */
	private static final String OLD = Messages.getString("NotificationCenter.title_old");
	private final NotificationManager manager = NotificationManager.get();

	@BeforeAll
	static void setUp() throws Exception {
		FxKit.prepare();
	}

	/**
	 * age is in milliseconds before now; only the id "plugin" is marked as owned by a plug-in, and
	 * the action button text is "do " plus the id.
	 */
	private void add(String id, int level, long age, NotificationAction.Builder action) {
		Notification n = new Notification();
		n.setId(id);
		n.setTitle("title " + id);
		n.setDateCreated(new Date(System.currentTimeMillis() - age));
		n.setImportanceLevel(level);
		n.setPluginOwner(id.equals("plugin"));
		n.setOwnerPluginId("plugin.id");
		n.addCustomAction(action.name("do " + id).build());
		manager.addNotification(n);
	}

	/**
	 * The stage is built through fx and shown through TestHost.onFx, so both steps happen on the
	 * JavaFX thread.
	 */
	private static Node open() throws Exception {
		NotificationCenterStage center = fx(NotificationCenterStage::new);
		TestHost.onFx(center::show);
		return root(center);
	}

	private static List<String> texts(Node root) throws Exception {
		return all(root, Label.class, l -> l.getText() != null).stream().map(Label::getText).collect(Collectors.toList());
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
		// Expected order among the new ones: device (red) first, then plugin (warning), then
		// twitch (normal, 3 s old) before older (normal, 9 s old), since within a level the newest
		// comes first.
		add("twitch", Notification.LEVEL_NORMAL, 3000, new NotificationAction.Builder()
				.type(NotificationAction.TYPE_DEEPLINK_TO_TWITCH_SETTINGS).shouldCloseNotificationCenter(true));
		add("older", Notification.LEVEL_NORMAL, 9000, new NotificationAction.Builder().url(""));
		add("device", Notification.LEVEL_RED, 5000, new NotificationAction.Builder()
				.type(NotificationAction.TYPE_SECURE_CONNECTION_REQUEST).addData("code9", "Phone"));
		// markAsRead(false) keeps this one unread after its action is pressed.
		add("plugin", Notification.LEVEL_WARNING, 0, new NotificationAction.Builder().id("opt1")
				.type(NotificationAction.TYPE_PLUGIN).markAsRead(false));
		Button counter = new Button();
		TestHost.onFx(() -> manager.connectNotificationButton(counter));
		// The counter button shows the unread count, 4 before anything is pressed.
		until("4 unread", () -> "4".equals(counter.getText()));

		Node c = open();
		List<String> order = List.of(Messages.getString("NotificationCenter.title_new"), "title device", "title plugin",
				"title twitch", "title older");
		// Only the known titles and the read heading are kept; OLD is absent here because nothing
		// has been read yet.
		assertEquals(order, texts(c).stream().filter(t -> order.contains(t) || t.equals(OLD)).collect(Collectors.toList()));

		press(c, "do device");
		assertTrue(Pref.get().isCommunicationAllowedBy("Phone", "code9"));
		press(c, "do plugin");
		assertEquals("plugin.id/plugin/opt1", plugin.get(0).getPluginId() + "/" + plugin.get(0).getNotificationId() + "/"
				+ plugin.get(0).getOptionId());
		press(c, "do twitch");
		SettingsStage settings = window(SettingsStage.class);
		assertEquals("Twitch", find(root(settings), TabPane.class, t -> true).getSelectionModel().getSelectedItem().getText());
		// The Twitch action has shouldCloseNotificationCenter set, so the centre window is no
		// longer showing.
		assertFalse(fx(() -> c.getScene().getWindow().isShowing()));
		// 4 minus device and twitch leaves 2; plugin stays unread because of markAsRead(false),
		// and older was never pressed.
		until("2 unread", () -> "2".equals(counter.getText()));
		TestHost.onFx(settings::hide);

		Node again = open();
		List<String> shown = texts(again);
		// older is still in the new group above the read heading, and device is now below it.
		assertTrue(shown.indexOf("title older") < shown.indexOf(OLD) && shown.indexOf(OLD) < shown.indexOf("title device"));
		// mark the first new one (plugin) as read, then dismiss the one left new (older)
		fire(all(again, Button.class, b -> Messages.getString("Notification.btn_label_mark_as_read").equals(b.getText())).get(0));
		// Dismisses the first dismiss button, which at this point belongs to older.
		fire(all(again, Button.class, b -> Messages.getString("Notification.btn_label_dismiss").equals(b.getText())).get(0));

		// Reloading drops the in-memory state, so what follows reflects what was written to the
		// file.
		manager.load(); // as read from the notifications file at the next start
		assertEquals(List.of("device", "plugin", "twitch"),
				manager.getNotifications().stream().map(Notification::getId).collect(Collectors.toList()));
		assertEquals(0, manager.getUnreadNotificationCount());
	}

	@Test
	void sameIdIsOneNotificationAndAnAlertComesBackUnread() throws Exception {
		// The second add with the same id after it was read still leaves one entry.
		add("again", Notification.LEVEL_NORMAL, 0, new NotificationAction.Builder());
		manager.setAsRead("again");
		add("again", Notification.LEVEL_NORMAL, 0, new NotificationAction.Builder());
		assertEquals(1, manager.getNotifications(true).stream().filter(n -> n.getId().equals("again")).count());
		// Re-adding at red importance also keeps one entry, and it is listed by
		// getNotifications(false) again.
		add("again", Notification.LEVEL_RED, 0, new NotificationAction.Builder());
		assertEquals(1, manager.getNotifications().stream().filter(n -> n.getId().equals("again")).count());
		assertTrue(manager.getNotifications(false).stream().anyMatch(n -> n.getId().equals("again")));
		// Removed so that later tests do not see this id.
		manager.removeNotificationWithId("again");
	}
}
