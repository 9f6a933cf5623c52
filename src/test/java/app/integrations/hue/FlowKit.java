package app.integrations.hue;

import static org.junit.jupiter.api.Assertions.fail;

import app.TestHost;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.utils.StateStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Steps shared by the Twitch, Twitter, Hue, Photoshop and graphics upgrade tests: a fresh data folder with the main
 * page, a device on 127.0.0.1 that keeps the program's pushes, its messages arriving at Communication, buttons of the
 * main page with actions and events, flows run as a press runs them.
 */
public class FlowKit {

	/**
	 * Starts with a separator because it is appended to the pages folder and also used as the
	 * page's key.
	 */
	public static final String MAIN = File.separator + "(main).tml";
	/**
	 * Written by the device thread and read by the tests, so it must allow both at once.
	 */
	public static final List<String> pushes = new CopyOnWriteArrayList<>();

	public static void start() throws Exception {
		TestHost.prepare();
		TestHost.startFx();
		// Port 0 lets the system pick a free port; bound to loopback only.
		ServerSocket device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Takes connections one after another and keeps each line as one push; any failure
			// ends the thread.
			while (true) {
				try (Socket s = device.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null;) {
						pushes.add(line);
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// The program's pushes reach this socket through port two and the client address set next.
		Pref.get().setPortTwo(device.getLocalPort());
		StateStore.getInstance().getSession().setClientIp("127.0.0.1");
		new TemplatePage().create("(main)", new File(Api.getPagesDir() + MAIN), true);
		// Reloading makes PageManager hold the page that was just written.
		PageManager.get().reloadPage(MAIN);
	}

	/**
	 * The port is released before it returns, so it is free only until someone else binds it.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** An action as a saved page holds it: its type and data. */
	public static BaseAction load(String type, Object... keyValues) {
		// keyValues alternate key and value; keys must be Strings, and an odd count throws on the
		// missing value.
		JSONObject json = new JSONObject().put("KEY_TYPE", type);
		for (int i = 0; i < keyValues.length; i += 2) {
			json.put((String) keyValues[i], keyValues[i + 1]);
		}
		return ActionFactory.getActionFromJsonString(json.toString());
	}

	/** Gives button x,y of the main page a title, its actions and its events (each event followed by its actions). */
	public static TouchObject button(int x, int y, List<BaseAction> actions, List<BaseAction> events) {
		TemplatePage page = PageManager.get().getPage(MAIN);
		page.getTouchObject(x, y).setTitle(x + "," + y); // a button without title or actions is not saved
		page.getTouchObject(x, y).setActions(new ArrayList<>(actions));
		page.getTouchObject(x, y).setEvents(new ArrayList<>(events));
		page.save();
		// Returns the button from the reloaded page, that is, as the saved file holds it.
		PageManager.get().reloadPage(MAIN);
		return PageManager.get().getPage(MAIN).getTouchObject(x, y);
	}

	public static void button(int x, int y, BaseAction... actions) {
		button(x, y, Arrays.asList(actions), List.of());
	}

	/** A message of the phone app, with the purchases it reports (pUP: Pro; pUI: upgrade id -> bought). */
	public static void send(String type, JSONObject data, boolean pro, JSONObject upgrades) {
		JSONObject message = new JSONObject().put("v", 1).put("pT", type).put("pD", data).put("pUP", pro)
				.put("pAT", "test0001").put("pAC", "300").put("pOS", "android").put("pRX", 1280).put("pRY", 720)
				.put("pSO", 1).put("pDN", "Test Device");
		// Without upgrades the message carries no pUI at all.
		if (upgrades != null) {
			message.put("pUI", upgrades);
		}
		Communication.handleMessage(message.toString());
	}

	public static void press(int x, int y) {
		send("BTN", new JSONObject().put("x", x).put("y", y), false, null);
	}

	/** Runs the actions, loaded again from their saved form, as the flow of button 0,0; waits for its end. */
	public static void run(BaseAction... actions) throws InterruptedException {
		ArrayList<BaseAction> flow = new ArrayList<>();
		for (BaseAction a : actions) {
			// A round trip through JSON, so a field that saving loses shows up as a failed flow.
			flow.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
		}
		ExecuteFlowThread thread = new ExecuteFlowThread(flow, MAIN, new GridLocation(0, 0), false);
		thread.start();
		// After 30 s it returns even if the flow is still running, without failing.
		thread.join(30000);
	}

	/** The value of a state of StateAwarenessManager, null when it has none (or an empty one). */
	public static String state(String id) {
		StateAwarenessManager states = StateAwarenessManager.getInstance();
		Object value = states.hasState(id) ? states.getStateById(id).get() : null;
		// An empty value counts as no value.
		return value == null || value.toString().isEmpty() ? null : value.toString();
	}

	/** Waits (30 s at most) for a value that is neither null nor false. */
	public static <T> T await(String what, Supplier<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T v = value.get();
			// Boolean.FALSE counts as not yet, so a boolean check can be polled.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		// fail throws, so the return below is never reached.
		fail("Timed out waiting for " + what);
		return null;
	}
}
