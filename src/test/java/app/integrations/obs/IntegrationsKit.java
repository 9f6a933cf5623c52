package app.integrations.obs;

import static org.junit.jupiter.api.Assertions.fail;

import app.TestHost;
import app.core.api.Api;
import app.core.api.DataStore;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.connection.ServerThread;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.HandleStateChangesService;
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
 * Shared steps of the OBS, SLOBS, XSplit and StreamElements tests: a fresh data folder, a device on 127.0.0.1 that
 * records the program's pushes, the program's parts started as the program starts them (states as MainStage,
 * the event service as SplashScreen, ServerThread as MainJavaFXApp: it starts OBS, XSplit, SLOBS, StreamElements),
 * buttons of the main page and presses that arrive at Communication as the phone's messages.
 */
public class IntegrationsKit {

	public static final String MAIN = File.separator + "(main).tml";
	public static final List<String> pushes = new CopyOnWriteArrayList<>();

	/** Before any app class loads Pref: a fresh data folder, free ports. */
	public static void prepare() throws Exception {
		TestHost.prepare();
		TestHost.startFx();
		// A free port one for the program's own server, so runs do not collide.
		Pref.get().setPortOne(freePort());
		// OBS on 127.0.0.1 and the XSplit server on free ports (a test starts its host there)
		Pref.get().setObsIp("127.0.0.1");
		Pref.get().setObsPort(freePort());
		Pref.get().setXsplitPort(freePort());
		// Opened before port two is set, so the port stored in the settings is already listening.
		ServerSocket device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Pref.get().setPortTwo(device.getLocalPort());
		daemon(() -> {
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
	}

	public static void startProgram() throws Exception {
		// States are registered before the event service starts and before any integration reports
		// to them.
		StateAwarenessManager.getInstance().registerStates();
		DataStore.getInstance();
		new HandleStateChangesService().start();
		// The main page exists before the server accepts presses.
		new TemplatePage().create("(main)", new File(Api.getPagesDir() + MAIN), true);
		ServerThread server = new ServerThread();
		server.setDaemon(true);
		server.start();
		StateStore.getInstance().getSession().setClientIp("127.0.0.1");
	}

	/** An action as a saved page holds it. */
	public static BaseAction action(JSONObject json) {
		return ActionFactory.getActionFromJsonString(json.toString());
	}

	public static JSONObject json(String type, Object... keyValues) {
		JSONObject json = new JSONObject().put("KEY_TYPE", type);
		for (int i = 0; i < keyValues.length; i += 2) {
			json.put((String) keyValues[i], keyValues[i + 1]);
		}
		return json;
	}

	/** Button n (0-7) of the main page (4 x 2): its flow (actions), its events (each followed by its actions). */
	public static void button(int n, List<JSONObject> actions, List<JSONObject> events) {
		TemplatePage page = PageManager.get().getPage(MAIN);
		// Column n % 4, row n / 4: button 5 is at 1,1.
		TouchObject button = page.getTouchObject(n % 4, n / 4);
		button.setTitle("Button " + n); // a page keeps no button that has only events
		// Copied into an ArrayList because toList() gives an unmodifiable list.
		button.setActions(new ArrayList<>(actions.stream().map(IntegrationsKit::action).toList()));
		button.setEvents(new ArrayList<>(events.stream().map(IntegrationsKit::action).toList()));
		page.save();
		PageManager.get().reloadPage(MAIN);
	}

	/** Puts the actions in the flow of button n and presses it. */
	public static void press(int n, JSONObject... actions) {
		button(n, Arrays.asList(actions), List.of());
		// Overwrites the button's flow each time, so a number can be pressed again with other
		// actions.
		device("BTN", new JSONObject().put("x", n % 4).put("y", n / 4));
	}

	/** A message of the phone app (no purchase) arriving at Communication. */
	public static void device(String type, JSONObject data) {
		Communication.handleMessage(new JSONObject().put("v", 1).put("pT", type).put("pD", data).put("pUP", false)
				.put("pAT", "test0001").put("pAC", "300").put("pOS", "android").put("pRX", 1280).put("pRY", 720)
				.put("pSO", 1).put("pDN", "Test Device").toString());
	}

	/** The value of a state of StateAwarenessManager, "" when it has none. */
	public static String state(String id) {
		Object value = StateAwarenessManager.getInstance().hasState(id) ? StateAwarenessManager.getInstance().getStateById(id).get() : null;
		// Returns "" for a missing state, not null as FlowKit does.
		return value == null ? "" : value.toString();
	}

	public static String stringState(String id) {
		return StateStore.getInstance().getStringState(id);
	}

	/** Waits (30 s at most) for a value that is neither null nor false. */
	public static <T> T await(String what, Supplier<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		fail("Timed out waiting for " + what);
		return null;
	}

	public static void awaitEquals(String expected, Supplier<String> value) throws InterruptedException {
		// A one-element array lets the lambda keep the last value read for the message below.
		String[] last = { null };
		try {
			await("'" + expected + "'", () -> expected.equals(last[0] = value.get()));
		} catch (AssertionError e) {
			fail("Expected '" + expected + "' but was '" + last[0] + "'");
		}
	}

	/**
	 * Released before it returns, so the port is free only until it is bound again.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	public static void daemon(Runnable task) {
		Thread t = new Thread(task, "test-daemon");
		t.setDaemon(true);
		t.start();
	}
}
