package app.core.api;

import static org.junit.jupiter.api.Assertions.fail;

import app.TestHost;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.utils.StateStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * Test side of the action tests: a fresh data folder with the main page, a device that takes the program's pushes
 * on 127.0.0.1 (the session's client), presses that arrive at Communication as the device's messages, flows run as
 * HandleButtonPressThread runs them, and the lines the command and JNI stand-ins record.
 */
public class FlowHarness {

	public static final String MAIN = File.separator + "(main).tml";
	public static final List<String> pushes = new CopyOnWriteArrayList<>();
	public static File data;
	private static int stubStart;

	public static void start() throws Exception {
		data = TestHost.prepare();
		TestHost.startFx();
		stubStart = stubLines(0).size();
		ServerSocket device = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = device.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"))) {
					for (String line; (line = in.readLine()) != null;) {
						pushes.add(line);
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		Pref.get().setPortTwo(device.getLocalPort());
		StateStore.getInstance().getSession().setClientIp("127.0.0.1");
		page("(main)");
	}

	/** Requests received by http(): "METHOD /path?query|Content-Type|Authorization|body". */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	/** An HTTP server on 127.0.0.1 that answers every request with "ok &lt;path&gt;"; returns its base URL. */
	public static String http() throws Exception {
		HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("Content-Type")
					+ "|" + ex.getRequestHeaders().getFirst("Authorization") + "|" + body);
			byte[] answer = ("ok " + ex.getRequestURI().getPath()).getBytes("UTF-8");
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static String awaitRequest(String start) throws InterruptedException {
		return await("request " + start, () -> requests.stream().filter(l -> l.startsWith(start)).findFirst().orElse(null));
	}

	/** Creates an empty page as the page manager does; returns its path. */
	public static String page(String title) {
		String path = File.separator + title + ".tml";
		new TemplatePage().create(title, new File(Api.getPagesDir() + path), true);
		PageManager.get().reloadPage(path);
		return path;
	}

	/** Puts the actions in the flow of button x,y of a page, saves the page and loads it again. */
	public static TouchObject button(String path, int x, int y, BaseAction... actions) {
		TemplatePage page = PageManager.get().getPage(path);
		page.getTouchObject(x, y).setActions(new ArrayList<>(Arrays.asList(actions)));
		page.save();
		PageManager.get().reloadPage(path);
		return PageManager.get().getPage(path).getTouchObject(x, y);
	}

	public static TouchObject button(int x, int y, BaseAction... actions) {
		return button(MAIN, x, y, actions);
	}

	/** A message from the device, as the phone app writes it (pUP: its Pro purchase). */
	public static String message(String type, JSONObject data, boolean pro) {
		return new JSONObject().put("v", 1).put("pT", type).put("pD", data).put("pUP", pro).put("pAT", "test0001")
				.put("pAC", "300").put("pOS", "android").put("pRX", 1280).put("pRY", 720).put("pSO", 1)
				.put("pDN", "Test Device").toString();
	}

	/** The Pro purchase the device reports in each of its messages. */
	private static boolean pro;

	public static void press(int x, int y) {
		Communication.handleMessage(message("BTN", new JSONObject().put("x", x).put("y", y), pro));
	}

	/** The device reports (in a ping, then in every message) whether it has the Pro. */
	public static void devicePro(boolean purchased) {
		pro = purchased;
		Communication.handleMessage(message("PING", new JSONObject().put("ping", "pingtp"), pro));
	}

	/** Runs the flow as HandleButtonPressThread does, for button 0,0 of the main page, after loading every action
	 * from the JSON a saved page holds; waits for its end. */
	public static void run(BaseAction... actions) throws InterruptedException {
		ArrayList<BaseAction> flow = new ArrayList<>();
		for (BaseAction a : actions) {
			flow.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
		}
		ExecuteFlowThread thread = new ExecuteFlowThread(flow, MAIN, new GridLocation(0, 0), false);
		thread.start();
		thread.join(30000);
	}

	/** An action as a saved page holds it, loaded through ActionFactory. */
	public static BaseAction load(String type, JSONObject saved) {
		return ActionFactory.getActionFromJsonString(new JSONObject(saved.toString()).put("KEY_TYPE", type).toString());
	}

	public static List<String> stubLines(int from) {
		try {
			Path log = Path.of(System.getenv("TP_STUB_LOG"));
			List<String> all = Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
			return new ArrayList<>(all.subList(Math.min(from, all.size()), all.size()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stand-in lines recorded since start(). */
	public static List<String> stub() {
		return stubLines(stubStart);
	}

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

	/** The first stand-in line holding all the parts, in that order. */
	public static String awaitStub(String... parts) throws InterruptedException {
		String regex = "(?s).*" + String.join(".*", Arrays.stream(parts).map(java.util.regex.Pattern::quote).toArray(String[]::new)) + ".*";
		return await("stand-in line " + Arrays.toString(parts), () -> stub().stream().filter(l -> l.matches(regex)).findFirst().orElse(null));
	}

	public static String awaitPush(String part) throws InterruptedException {
		return await("push with " + part, () -> pushes.stream().filter(l -> l.contains(part)).findFirst().orElse(null));
	}
}
