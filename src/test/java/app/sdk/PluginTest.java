/*
 * Drives a plug-in through the running program. The setup copies a plug-in description into the
 * plug-ins folder, launches the app, answers the trust dialog, connects as the plug-in process and
 * pairs. It then puts the plug-in's actions, hold action, event and connector on the main page and
 * saves it. Tests send device requests to the device port and plug-in messages over Conn, then
 * check the replies, states, preferences and dialogs. Static fields carry state between tests:
 * Order(1) runs first, and the stop test runs last because it stops all plug-ins.
 */
package app.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.notifications.NotificationView;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.frames.FxKit;
import app.frames.Messages;
import app.frames.SettingsStage;
import app.sdk.stages.PluginEditStage;
import app.utils.PubSub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.google.common.eventbus.Subscribe;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Plug-ins. The program starts with a plug-in (src/test/resources/app/sdk/entry.tp) in its plug-ins folder;
 * the test answers the trust dialog with its button, acts as the plug-in's process on 127.0.0.1:12136 and as the
 * device on the device server. The main page gets the plug-in's action, execute action, hold action, event and
 * connector, as the button editor puts them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginTest {

	static final String ID = "test.plugin";
	static Plugin plugin;
	/**
	 * act is the first action of the first category and hold the second; the third is the execute
	 * action used by the file and colour test.
	 */
	static PluginAction act, hold;
	static Conn conn;
	static JSONObject info;
	/**
	 * Length of the command log before this class started, so stubLog returns only this run's
	 * records.
	 */
	static int logStart;

	/** One connection to the program's plug-in server, as a plug-in process has. */
	static class Conn {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		/**
		 * The plug-in server starts with the app on another thread, so the connection is retried
		 * every 300 ms and the assertion fails once 30 s have passed.
		 */
		Conn() throws Exception {
			Socket s = null;
			for (long end = System.currentTimeMillis() + 30000; s == null; Thread.sleep(300)) {
				try {
					s = new Socket("127.0.0.1", 12136);
				} catch (java.io.IOException notYet) {
					assertTrue(System.currentTimeMillis() < end, "plug-in server not listening");
				}
			}
			socket = s;
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// Autoflush is on, so each println reaches the program at once.
			out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
		}

		void send(String json) {
			// Parsing and printing turns the lenient text used by the tests, such as {type: pair},
			// into strict JSON on one line.
			out.println(new JSONObject(json));
		}

		/** The next message of that type (others are skipped), or null after the given time. */
		JSONObject next(String type, int millis) throws Exception {
			// The socket timeout makes readLine throw instead of blocking; messages of other types
			// are read and dropped, so a later call cannot see them.
			socket.setSoTimeout(millis);
			try {
				for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
					JSONObject msg = new JSONObject(in.readLine());
					if (msg.getString("type").equals(type)) {
						return msg;
					}
				}
			} catch (SocketTimeoutException none) {
			}
			// Null means no message of that type arrived in time; the no-message tests rely on
			// this with a 2 s wait.
			return null;
		}

		JSONObject next(String type) throws Exception {
			// Waits up to 30 s and fails the test if nothing of that type arrives.
			JSONObject msg = next(type, 30000);
			assertTrue(msg != null, "no " + type + " message");
			return msg;
		}
	}

	@BeforeAll
	static void startWithThePlugin() throws Exception {
		// Taken before the app starts, so the plug-in's start command counts as this run's.
		logStart = stubLog().length();
		File folder = new File(TestHost.prepare(), "plugins/TestPlugin");
		folder.mkdirs();
		try (InputStream entry = PluginTest.class.getResourceAsStream("entry.tp")) {
			Files.copy(entry, new File(folder, "entry.tp").toPath());
		}
		Thread app = new Thread(() -> Application.launch(MainJavaFXApp.class), "app");
		app.setDaemon(true);
		app.start();

		// The program asks whether to trust and run the plug-in; pressing that button by its
		// localized text lets it start the plug-in.
		TestHost.answerDialog(Messages.getString("Alert.trust_and_run"));
		conn = new Conn();
		conn.send("{type: pair, id: " + ID + "}");
		// The info reply keeps the plug-in's settings and version for the first test.
		info = conn.next("info");

		plugin = Sdk.get().getPluginById(ID);
		PluginCategory cat = plugin.getCategories().get(0);
		act = cat.getActions().get(0);
		PageManager.get().createPage("(main)", new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH));
		// Reloading makes the page manager hold the page just created before objects are added to
		// it.
		PageManager.get().reloadPage(Api.BASE_TEMPLATE_PATH);
		TemplatePage page = PageManager.get().getPage(Api.BASE_TEMPLATE_PATH);
		page.getTouchObject(3, 0).addAction(act);
		// Button 3,0 gets act and then the execute action, so one press sends act and runs its
		// command.
		page.getTouchObject(3, 0).addAction(cat.getActions().get(2));
		hold = cat.getActions().get(1);
		page.getTouchObject(3, 1).setHoldAction(hold);
		PluginEvent event = cat.getEvents().get(0);
		// The event's value is on; the state test shows on sends act and off sends nothing.
		event.setUserValue("on");
		page.getTouchObject(2, 1).addEvent(event);
		page.getTouchObject(2, 1).addEvent(act);
		TouchObject slider = page.getTouchObject(1, 1);
		slider.setControlType(2);
		slider.addConnector(cat.getConnectors().get(0));
		// Saved so the device requests below see this layout.
		page.save();
	}

	/** A request of the device, with the purchase state it reports. */
	static String device(String type, String data, boolean pro) throws Exception {
		// pUP carries whether the device reports the Pro version; the free-version test sends
		// false.
		JSONObject msg = new JSONObject().put("v", 1).put("pT", type).put("pD", new JSONObject(data)).put("pUP", pro)
				.put("pAT", "t").put("pAC", "300").put("pOS", "android").put("pRX", 1280).put("pRY", 720).put("pSO", 1);
		// Each request opens its own connection to port one and returns the first reply line.
		try (Socket s = new Socket("127.0.0.1", Pref.get().getPortOne())) {
			new PrintWriter(s.getOutputStream(), true).println(msg);
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	static String state(String id) {
		return String.valueOf(StateAwarenessManager.getInstance().getStateById(id).get());
	}

	/** What the command stand-ins recorded since this test class started (the file may hold earlier runs). */
	static String stubLog() {
		try {
			// The log path comes from the TP_STUB_LOG variable; on a read error an empty string
			// lets waitFor keep polling.
			return Files.readString(Paths.get(System.getenv("TP_STUB_LOG"))).substring(logStart);
		} catch (java.io.IOException notYet) {
			return "";
		}
	}

	static String values(JSONObject msg) {
		List<String> result = new ArrayList<>();
		// Each data item becomes id=value, joined by comma and space, for example test.act.num=7.
		for (Object d : msg.getJSONArray("data")) {
			result.add(((JSONObject) d).getString("id") + "=" + ((JSONObject) d).get("value"));
		}
		return String.join(", ", result);
	}

	@Test
	@Order(1)
	void loadedTrustedStartedPairedAndGetsPagesAndPresses() throws Exception {
		assertTrue(Pref.get().isPluginTrusted(ID));
		// The plug-in is started by this command, with its folder under the plug-ins dir.
		String start = "cmd.exe /c start " + Api.getPluginsDir() + File.separator + "TestPlugin/plugin.exe";
		TestHost.waitFor("start command run", () -> stubLog().contains(start));
		assertEquals("[{\"Greeting\":\"hi\"},{\"Count\":\"0\"}]", info.getJSONArray("settings").toString());
		assertEquals(2, info.getInt("pluginVersion"));

		// Asking for the current page makes the program broadcast the page name to the plug-in.
		device("PAGE", "{pageId: getCurrentPage}", true);
		assertEquals(Api.BASE_TEMPLATE_PATH, conn.next("broadcast").getString("pageName"));

		device("BTN", "{x: 3, y: 0}", true);
		JSONObject action = conn.next("action");
		assertEquals("test.act", action.getString("actionId"));
		// The text value holds the plug-in state, off here and on in the state test.
		assertEquals("test.act.text=hello off, test.act.num=7, test.act.pick=b", values(action));
		// The execute action on the same button runs its command on the same press.
		TestHost.waitFor("execute action run", () -> stubLog().contains("cmd.exe /c echo ran"));
	}

	@Test
	void theFreeVersionRunsNoPluginAction() throws Exception {
		device("BTN", "{x: 3, y: 0}", false);
		// With the free version reported, no action reaches the plug-in within 2 s.
		assertNull(conn.next("action", 2000));
	}

	@Test
	void aHoldActionEditedInItsDialogSendsDownThenUp() throws Exception {
		TestHost.onFx(() -> {
			PluginEditStage dialog = new PluginEditStage(null, new Object[] { hold });
			((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText("typed");
			dialog.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
					.filter(b -> b.getText().equals(Messages.getString("General_add"))).forEach(Button::fire);
		});
		// BTND and BTNU are the press and release of button 3,1, which holds the hold action.
		device("BTND", "{x: 3, y: 1}", true);
		JSONObject down = conn.next("down");
		device("BTNU", "{x: 3, y: 1}", true);
		JSONObject up = conn.next("up");
		assertEquals("test.hold test.hold.v=typed", down.getString("actionId") + " " + values(down));
		assertEquals("test.hold", up.getString("actionId"));
	}

	@Test
	void fileFolderAndColourFieldsOfAnActionDialogAreSavedAndShownAgainWhenEdited() throws Exception {
		PluginAction exec = plugin.getCategories().get(0).getActions().get(2);
		TestHost.onFx(() -> {
			Node root = new PluginEditStage(null, new Object[] { exec }).getScene().getRoot();
			List<Node> fields = new ArrayList<>(root.lookupAll(".text-field")); // text, file, folder
			((TextField) fields.get(1)).setText("C:\\in.txt");
			((TextField) fields.get(2)).setText("C:\\out");
			((ColorPicker) root.lookup(".color-picker")).setValue(Color.web("#336699"));
			root.lookupAll(".button").stream().map(Button.class::cast)
					.filter(b -> b.getText().equals(Messages.getString("General_add"))).forEach(Button::fire);
		});
		// The colour is saved as a hex string with an alpha part.
		assertEquals("C:\\in.txt C:\\out #336699ff", exec.getDataValueById("test.exec.file") + " "
				+ exec.getDataValueById("test.exec.folder") + " " + exec.getDataValueById("test.exec.color"));

		String[] shown = new String[1];
		TestHost.onFx(() -> { // edited again: the dialog shows the saved values
			PluginEditStage dialog = new PluginEditStage(null, new Object[] { exec });
			// setData fills the new dialog from the action's saved values.
			dialog.setData(exec);
			Node root = dialog.getScene().getRoot();
			shown[0] = ((TextField) new ArrayList<>(root.lookupAll(".text-field")).get(1)).getText() + " "
					+ ((ColorPicker) root.lookup(".color-picker")).getValue();
		});
		// Only the file field and the colour are read back; the colour prints in the picker's 0x
		// form.
		assertEquals("C:\\in.txt 0x336699ff", shown[0]);
	}

	@Test
	void aStateOfThePluginTriggersItsEventFlow() throws Exception {
		// Makes the main page current, so the event on it can fire.
		device("PAGE", "{pageId: getCurrentPage}", true);
		conn.send("{type: stateUpdate, id: test.state, value: on}");
		String values = values(conn.next("action"));
		assertTrue(values.startsWith("test.act.text=hello on,"), values);
		assertEquals("on", state("test.state"));
		conn.send("{type: stateUpdate, id: test.state, value: off}");
		// off does not match the event's value, so no action arrives within 2 s.
		assertNull(conn.next("action", 2000));
		assertEquals("off", state("test.state"));
	}

	@Test
	void createdStatesBecomeVariablesUntilRemoved() throws Exception {
		conn.send("{type: createState, id: test.made, desc: Made, defaultValue: one}");
		// The state is created asynchronously, so its name is polled.
		TestHost.waitFor("variable created", () -> "Made".equals(Sdk.get().getPrettyNameFromStateId("test.made")));
		assertEquals("one", state("test.made"));
		conn.send("{type: removeState, id: test.made}");
		// An empty pretty name shows the variable is gone.
		TestHost.waitFor("variable removed", () -> Sdk.get().getPrettyNameFromStateId("test.made").isEmpty());
		assertFalse(StateAwarenessManager.getInstance().hasState("test.made"));
	}

	@Test
	void connectorsWorkBothWays() throws Exception {
		// The test listens on port two in place of the device's push server; it is bound before
		// the requests so no push is refused.
		try (ServerSocket pushes = new ServerSocket(Pref.get().getPortTwo(), 50, java.net.InetAddress.getByName("127.0.0.1"))) {
			device("PAGE", "{pageId: getCurrentPage}", true);
			device("SLI", "{x: 1, y: 1, value: 40}", true);
			JSONObject change = conn.next("connectorChange");
			assertEquals("test.conn 40 test.conn.ch=A", change.getString("connectorId") + " " + change.getInt("value") + " " + values(change));

			// The first push carrying cval must hold 55, so the update with 101 must produce no
			// push.
			conn.send("{type: connectorUpdate, connectorId: 'test.conn|test.conn.ch=A', value: 101}");
			conn.send("{type: connectorUpdate, connectorId: 'test.conn|test.conn.ch=A', value: 55}");
			pushes.setSoTimeout(30000);
			String cval = null;
			while (cval == null) {
				try (Socket s = pushes.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					// Lines without the cval= prefix are skipped and the next connection is
					// accepted.
					cval = line != null && line.startsWith("cval=") ? line.substring(5) : null;
				}
			}
			JSONObject value = new JSONObject(cval);
			// The pushed id is pc_, the plug-in id, then the connector id with its data.
			assertEquals("pc_test.plugin_test.conn|test.conn.ch=A 55", value.getString("id") + " " + value.getInt("val"));
		}
	}

	@Test
	void numberLimitsAndChoiceListsComeFromThePluginAndAChoiceGoesBack() throws Exception {
		ComboBox<?>[] pick = new ComboBox<?>[1];
		TestHost.onFx(() -> { // the action as the button editor shows it inline
			Stage editor = new Stage();
			editor.setScene(new Scene(act.getActionLayout(10, 0, 0, 0, 0)));
			editor.show();
			editor.getScene().getRoot().lookupAll(".combo-box")
					.forEach(n -> pick[0] = "test.act.pick".equals(n.getId()) ? (ComboBox<?>) n : pick[0]);
		});
		PluginActionDataNumber number = (PluginActionDataNumber) act.getDataItemById("test.act.num");
		conn.send("{type: updateActionData, data: {id: test.act.num, type: number, minValue: 2, maxValue: 200}}");
		// The type does not match the number field, and the update below names another instance;
		// the limits asserted show only the first update applied.
		conn.send("{type: updateActionData, data: {id: test.act.num, type: text, minValue: 5, maxValue: 6}}");
		conn.send("{type: updateActionData, instanceId: other, data: {id: test.act.num, type: number, minValue: 5, maxValue: 6}}");
		conn.send("{type: choiceUpdate, id: test.act.pick, value: [x, y]}"); // handled after the others
		TestHost.waitFor("choices shown", () -> "[x, y]".equals(pick[0].getItems().toString()));
		assertEquals("2.0 200.0", number.getMinValue() + " " + number.getMaxValue());

		// Choosing y in the shown picker sends a listChange to the plug-in.
		TestHost.onFx(() -> ((ComboBox<String>) pick[0]).setValue("y"));
		JSONObject change = conn.next("listChange");
		assertEquals("test.act test.act.pick y", change.get("actionId") + " " + change.get("listId") + " " + change.get("value"));
	}

	@Test
	void onlyReadOnlySettingsMayBeSetByThePluginAndTheOthersInTheSettingsDialog() throws Exception {
		conn.send("{type: settingUpdate, name: Greeting, value: bye}");
		// Greeting is refused and Count accepted, as the settings reply shows.
		conn.send("{type: settingUpdate, name: Count, value: '5'}");
		assertEquals("[{\"Greeting\":\"hi\"},{\"Count\":\"5\"}]", conn.next("settings").getJSONArray("values").toString());
		assertEquals("5", Pref.get().getPluginSetting("Test Plug-in", "Count", ""));
		// The refused Greeting leaves nothing stored, so the default empty string comes back.
		assertEquals("", Pref.get().getPluginSetting("Test Plug-in", "Greeting", ""));

		SettingsStage dialog = FxKit.fx(SettingsStage::new); // the user changes them in the settings dialog
		TestHost.onFx(dialog::show);
		// Count cannot be edited by the user.
		assertTrue(FxKit.after(FxKit.root(dialog), "Count", 0, TextField.class).isDisabled());
		TextField greeting = FxKit.after(FxKit.root(dialog), "Greeting", 0, TextField.class);
		TestHost.onFx(() -> greeting.setText("hello"));
		FxKit.press(FxKit.root(dialog), Messages.getString("General_save"));
		// Saving the dialog sends the new settings to the plug-in and stores them.
		assertEquals("hello", conn.next("settings").getJSONArray("values").getJSONObject(0).getString("Greeting"));
		assertEquals("hello", Pref.get().getPluginSetting("Test Plug-in", "Greeting", ""));
	}

	@Test
	void notificationsAreShownAndTheirOptionsAnswered() throws Exception {
		// A notification without options must never be shown.
		conn.send("{type: showNotification, notificationId: test.bad, title: Bad, msg: 'no options', options: []}");
		conn.send("{type: showNotification, notificationId: test.n, title: News, msg: Hello, options: [{id: ok, title: OK}]}");
		Notification[] shown = new Notification[1];
		TestHost.waitFor("notification", () -> {
			// The list is copied before iterating; the assertion fails at once if test.bad
			// appears.
			for (Notification n : new ArrayList<>(NotificationManager.get().getNotifications())) {
				shown[0] = n.getId().equals("test.n") ? n : shown[0];
				assertTrue(!n.getId().equals("test.bad"));
			}
			return shown[0] != null;
		});
		TestHost.onFx(() -> {
			// The listener does nothing; the view is built only to fire the option's link.
			NotificationView view = new NotificationView(shown[0], new NotificationView.Listener() {
				public void onMarkAsReadClicked(Notification n) {
				}

				public void onDismissClicked(Notification n) {
				}

				public void onCloseNotificationCenterRequest() {
				}
			});
			for (Node link : view.lookupAll(".hyperlink")) {
				if (((Hyperlink) link).getText().equals("OK")) {
					((Hyperlink) link).fire();
				}
			}
		});
		JSONObject clicked = conn.next("notificationOptionClicked");
		assertEquals("test.n ok", clicked.getString("notificationId") + " " + clicked.getString("optionId"));
	}

	@Test
	void anUnpairedOrUnknownPluginChangesNothing() throws Exception {
		// A second connection that never pairs with the test's id.
		Conn stranger = new Conn();
		// Sent before any pairing, so it must be ignored.
		stranger.send("{type: stateUpdate, id: test.state, value: held}");
		// An id with no loaded plug-in, so pairing gets no info reply.
		stranger.send("{type: pair, id: other.plugin}");
		stranger.send("{type: stateUpdate, id: test.state, value: held}");
		stranger.send("{type: settingUpdate, name: Count, value: '9'}");
		assertNull(stranger.next("info", 2000));
		assertEquals("off", state("test.state"));
		// The Count update must not have been stored.
		assertTrue(!"9".equals(Pref.get().getPluginSetting("Test Plug-in", "Count", "")));
		stranger.socket.close();
	}

	@Test
	void anEventWhoseFormatIsOnlyItsValueBuildsItsLine() throws Exception {
		PluginEvent event = PluginEvent.parse(new JSONObject().put("id", ID + ".only").put("name", "Only").put("format", "$val")
				.put("type", "communicate").put("valueType", "text").put("valueStateId", ID + ".state"), ID);
		// The test passes if building the layout of a value-only format throws nothing.
		TestHost.onFx(() -> event.getActionLayout(10, 0, 0, 0, 0));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void stoppingInsideAnEventHandlerSendsClosePluginAtOnce() throws Exception {
		JSONObject[] closed = new JSONObject[1];
		Object quit = new Object() { // as the handler of CloseAppGracefullyEvent does, before System.exit
			@Subscribe
			public void onQuit(String event) throws Exception {
				Sdk.get().stopAllPlugins();
				// The closePlugin message must arrive within 2 s while still inside the handler,
				// so stopAllPlugins has to send it before returning.
				closed[0] = conn.next("closePlugin", 2000);
			}
		};
		PubSub.get().register(quit);
		// The posted String reaches onQuit because its parameter type is String.
		PubSub.get().post("quit");
		assertEquals(ID, closed[0].getString("pluginId"));
	}
}
