package app.core.api;

import static org.junit.jupiter.api.Assertions.fail;

import app.TestHost;
import app.categories.input.RawKeyInfo;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.logic.actions.LogicIfAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.utils.StateStore;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * For the action tests: a fresh data folder with the main page; a device on 127.0.0.1 (the session's client) that
 * keeps the program's pushes and whose messages arrive at Communication; flows run as HandleButtonPressThread runs
 * them; the lines of the command and JNI stand-ins; an HTTP server.
 */
public class FlowHarness {

	/**
	 * Starts with the separator so that Api.getPagesDir() + MAIN is a file in the pages folder, in
	 * the same form page() returns.
	 */
	public static final String MAIN = File.separator + "(main).tml";
	/**
	 * Appended by the accept thread while tests stream over it, so it must be a list that can be
	 * read during writes.
	 */
	public static final List<String> pushes = new CopyOnWriteArrayList<>();
	/** Requests the http() server got: "METHOD /path?query|Content-Type|Authorization|body". */
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Set by start() and never null after it. It is shadowed by the data parameter of send().
	 */
	public static File data;
	private static int stubStart;
	private static boolean pro;

	public static void start() throws Exception {
		data = TestHost.prepare();
		TestHost.startFx();
		stubStart = stubLines().size();
		// Port 0 lets the system pick a free port. Binding to loopback keeps the device local,
		// matching the client IP set below.
		ServerSocket device = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Accepts connection after connection, and reads each one to its end, so pushes on
		// separate connections are all kept in arrival order.
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = device.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"))) {
					for (String line; (line = in.readLine()) != null;) {
						pushes.add(line);
					}
				} catch (Exception e) {
					// Any failure ends the thread for good, and pushes after that are no longer
					// recorded.
					return;
				}
			}
		});
		// A daemon thread, so the blocked accept() does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		Pref.get().setPortTwo(device.getLocalPort());
		StateStore.getInstance().getSession().setClientIp("127.0.0.1");
		page("(main)");
		// Must come last: the PING needs the page and the push target in place. It also sets pro,
		// which every later send() reports.
		devicePro(false); // the device connects
	}

	/** Answers every request with "ok /path"; returns the base URL. */
	public static String http() throws Exception {
		// Port 0 picks a free port. A backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A header that was not sent shows as "null", because getFirst returns null and
			// concatenation prints it.
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("Content-Type")
					+ "|" + ex.getRequestHeaders().getFirst("Authorization") + "|" + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] answer = ("ok " + ex.getRequestURI().getPath()).getBytes("UTF-8");
			// The length is the UTF-8 byte count, not the character count, so the client reads the
			// body exactly.
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			// Ends the exchange. Without it the client would wait for the rest of the answer.
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Creates an empty page; returns its path. */
	public static String page(String title) {
		String path = File.separator + title + ".tml";
		new TemplatePage().create(title, new File(Api.getPagesDir() + path), true);
		// Reloads so PageManager holds the page just written to disk.
		PageManager.get().reloadPage(path);
		return path;
	}

	/** Puts the actions in the flow of button x,y of a page, saves the page and loads it again. */
	public static TouchObject button(String path, int x, int y, BaseAction... actions) {
		TemplatePage page = PageManager.get().getPage(path);
		// Replaces the button's whole flow with a mutable copy of the arguments.
		page.getTouchObject(x, y).setActions(new ArrayList<>(Arrays.asList(actions)));
		page.save();
		// The returned button comes from the page read back from disk, so it shows what saving
		// kept, not the edited instance.
		PageManager.get().reloadPage(path);
		return PageManager.get().getPage(path).getTouchObject(x, y);
	}

	public static TouchObject button(int x, int y, BaseAction... actions) {
		return button(MAIN, x, y, actions);
	}

	/** A message of the device as the phone app writes it; pUP is the Pro purchase it reports. */
	public static void send(String type, JSONObject data) {
		Communication.handleMessage(new JSONObject().put("v", 1).put("pT", type).put("pD", data).put("pUP", pro)
				.put("pAT", "test0001").put("pAC", "300").put("pOS", "android").put("pRX", 1280).put("pRY", 720)
				.put("pSO", 1).put("pDN", "Test Device").toString());
	}

	public static void press(int x, int y) {
		send("BTN", new JSONObject().put("x", x).put("y", y));
	}

	public static void devicePro(boolean purchased) {
		// Set before the PING so that message, and every later one, carries the new pUP.
		pro = purchased;
		send("PING", new JSONObject().put("ping", "pingtp"));
	}

	/** Runs the flow as HandleButtonPressThread does (button 0,0 of the main page) with every action loaded from
	 * the JSON a saved page holds; waits for its end. */
	public static void run(BaseAction... actions) throws InterruptedException {
		ArrayList<BaseAction> flow = new ArrayList<>();
		for (BaseAction a : actions) {
			// Each action goes through toJsonString and back, so a field that is not saved is lost
			// here as it would be on a saved page.
			flow.add(ActionFactory.getActionFromJsonString(a.toJsonString()));
		}
		ExecuteFlowThread thread = new ExecuteFlowThread(flow, MAIN, new GridLocation(0, 0), false);
		thread.start();
		// Returns after at most 30 s whether or not the flow has ended. Callers check its effects
		// themselves.
		thread.join(30000);
	}

	/** An action as a saved page holds it, loaded through ActionFactory. */
	public static BaseAction load(String type, JSONObject saved) {
		// Copies saved first, so the caller's object does not get the KEY_TYPE key.
		return ActionFactory.getActionFromJsonString(new JSONObject(saved.toString()).put("KEY_TYPE", type).toString());
	}

	/** A low-level key only the test presses: its code, seen in marks(), shows that the action ran. */
	public static KeyPressActionV2 mark(int code) {
		KeyPressActionV2 action = new KeyPressActionV2();
		// The code is cast to a byte, so only codes 0 to 127 keep their value. For example, 65 is
		// recorded as "doRawKeyPressDownV2 65 0".
		action.addKeyValue(new RawKeyInfo((byte) code, "k" + code));
		return action;
	}

	/** The codes of the marks pressed, from the from-th one on. */
	public static List<String> marks(int from) {
		// Only key-down lines count, so each mark is counted once. The code is the second word of
		// the line.
		List<String> all = stub().stream().filter(l -> l.startsWith("doRawKeyPressDownV2")).map(l -> l.split(" ")[1])
				.collect(Collectors.toList());
		// from counts marks since start(). A from larger than their number throws
		// IndexOutOfBoundsException.
		return all.subList(from, all.size());
	}

	/** If the state of the pressed button is on (or off). */
	public static LogicIfAction ifOn(boolean on) {
		LogicIfAction action = new LogicIfAction();
		action.setStateId("self");
		action.setValueIsSet(on);
		return action;
	}

	private static List<String> stubLines() {
		try {
			// Without TP_STUB_LOG set, Path.of(null) throws, and the exception is rethrown as
			// IllegalStateException.
			Path log = Path.of(System.getenv("TP_STUB_LOG"));
			return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stand-in lines recorded since start(). */
	public static List<String> stub() {
		List<String> all = stubLines();
		// min() gives an empty list if the log is now shorter than at start(). The copy stays
		// fixed while the log grows.
		return new ArrayList<>(all.subList(Math.min(stubStart, all.size()), all.size()));
	}

	public static <T> T await(String what, Supplier<T> value) throws InterruptedException {
		// Polls every 50 ms for up to 30 s.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T v = value.get();
			// A Boolean false counts as "not yet", so a condition can be awaited as well as a
			// value.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
		}
		fail("Timed out waiting for " + what);
		// Never reached, because fail() throws. It is here only so the method compiles.
		return null;
	}

	private static String first(String what, Supplier<List<String>> lines, java.util.function.Predicate<String> test)
			throws InterruptedException {
		// Searches the whole list, so a line recorded before the call matches at once.
		return await(what, () -> lines.get().stream().filter(test).findFirst().orElse(null));
	}

	public static String awaitStub(String start) throws InterruptedException {
		return first("stand-in line " + start, FlowHarness::stub, l -> l.startsWith(start));
	}

	public static String awaitPush(String part) throws InterruptedException {
		return first("push with " + part, () -> pushes, l -> l.contains(part));
	}

	public static String awaitRequest(String start) throws InterruptedException {
		return first("request " + start, () -> requests, l -> l.startsWith(start));
	}
}
