package app.core.connection;

import static org.junit.jupiter.api.Assertions.fail;

import app.TestHost;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.SplashScreen;
import app.mainscreen.MainStage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;

import org.json.JSONObject;

/**
 * Test side of the device (phone) tests: a fresh data folder, the device server started as the program starts it, and a
 * device on 127.0.0.1 that sends its requests to Pref portOne and takes the program's pushes on Pref portTwo.
 */
public class DeviceKit {

	public static final String MAIN = File.separator + "(main).tml";
	public static final List<String> pushes = new CopyOnWriteArrayList<>();
	/**
	 * Static and read by message() on each call. A test that changes token, name or appCode also
	 * changes them for later tests in the same JVM.
	 */
	public static String token = "code0001";
	public static String name = "Test Phone";
	public static int appCode = 300;

	/** Prepares the host (with JavaFX) and the device; the server is not started yet. */
	public static File prepare() throws Exception {
		File data = TestHost.prepare();
		TestHost.startFx();
		// A port free at this moment, for the program's device server to bind in startServer().
		Pref.get().setPortOne(freePort());
		ServerSocket device = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Pref.get().setPortTwo(device.getLocalPort());
		// Same accept loop as in FlowHarness: every push line is kept, and any failure ends the
		// loop.
		daemon(() -> {
			while (true) {
				try (Socket s = device.accept(); BufferedReader in = reader(s)) {
					for (String line; (line = in.readLine()) != null;) {
						pushes.add(line);
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		return data;
	}

	/** prepare(), the main page, then the server as MainJavaFXApp starts it (startServer: waits until it answers). */
	public static File start() throws Exception {
		File data = prepare();
		page("(main)");
		startServer();
		return data;
	}

	public static void startServer() throws Exception {
		new MainJavaFXApp().initCommunicationThread();
		// Requests sent before the server listens would fail, so this waits until a connection is
		// accepted.
		awaitServer();
	}

	/** prepare(), the main page, then the whole program as on a later start: splash, main window and server. */
	public static MainStage startApp() throws Exception {
		prepare();
		page("(main)");
		Pref.get().setSkipFirewallCheck(true);
		Pref.get().setFirstTimeStart(false);
		Pref.get().setFirstTimeNewVersion(MainJavaFXApp.app_version_code);
		// The splash is built and shown on the JavaFX thread, as JavaFX requires.
		TestHost.onFx(() -> new SplashScreen(new MainJavaFXApp(), false).show());
		MainStage main = await("the main window", () -> MainStage.ref);
		awaitServer();
		return main;
	}

	/** The node and every node under it, also in scroll panes and tabs. */
	public static List<Node> nodes(Node root) {
		List<Node> all = new ArrayList<>();
		all.add(root);
		// A scroll pane's content and the contents of unselected tabs are not reached through
		// getChildrenUnmodifiable, so they are walked explicitly. A null content adds a null
		// entry, which the type filter in find() drops.
		if (root instanceof ScrollPane) {
			all.addAll(nodes(((ScrollPane) root).getContent()));
		} else if (root instanceof TabPane) {
			((TabPane) root).getTabs().stream().filter(t -> t.getContent() != null).forEach(t -> all.addAll(nodes(t.getContent())));
		} else if (root instanceof Parent) {
			((Parent) root).getChildrenUnmodifiable().forEach(c -> all.addAll(nodes(c)));
		}
		return all;
	}

	/** The first node of this type under the root that passes the test, found on the JavaFX thread. */
	public static <T extends Node> T find(Node root, Class<T> type, Predicate<T> test) throws Exception {
		List<T> found = new ArrayList<>();
		// The scene graph is read on the JavaFX thread, and found is read after onFx returns.
		TestHost.onFx(() -> nodes(root).stream().filter(type::isInstance).map(type::cast).filter(test).forEach(found::add));
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T> T fx(Callable<T> call) throws Exception {
		List<T> out = new ArrayList<>();
		TestHost.onFx(() -> {
			try {
				out.add(call.call());
			} catch (Exception e) {
				// Callable may throw checked exceptions, which the Runnable given to onFx cannot,
				// so they are wrapped.
				throw new IllegalStateException(e);
			}
		});
		return out.get(0);
	}

	public static void awaitServer() throws Exception {
		await("the device server", () -> {
			// Only connects and closes. This succeeds once the server listens, and the server sees
			// an empty connection.
			try (Socket s = new Socket("127.0.0.1", Pref.get().getPortOne())) {
				return true;
			} catch (Exception e) {
				// null keeps await() polling.
				return null;
			}
		});
	}

	public static int freePort() throws Exception {
		// Bound only long enough to learn a free port, then closed by the try block.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	public static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static BufferedReader reader(Socket s) throws Exception {
		return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
	}

	/** A message as the phone app writes it; pUP is its Pro purchase. */
	public static String message(String type, JSONObject data, boolean pro) {
		// pAC is sent as a string, for example "300".
		return new JSONObject().put("v", 1).put("pT", type).put("pD", data).put("pUP", pro).put("pAT", token)
				.put("pAC", "" + appCode).put("pOS", "android").put("pRX", 1280).put("pRY", 720).put("pSO", 1)
				.put("pDN", name).toString();
	}

	/** Sends one request over Wi-Fi; returns the whole answer. */
	public static JSONObject request(String line) throws Exception {
		try (Socket s = new Socket("127.0.0.1", Pref.get().getPortOne())) {
			// A missing answer fails after 30 s instead of hanging the test.
			s.setSoTimeout(30000);
			// Auto-flush, so println sends the request at once.
			PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
			out.println(line);
			// Only the first line of the answer is read and parsed.
			return new JSONObject(reader(s).readLine());
		}
	}

	/** Sends a request of the device; returns the answer's extra string. */
	public static String send(String type, JSONObject data, boolean pro) throws Exception {
		return request(message(type, data, pro)).getString("COMMUNICATION_RESULT_EXRA_STRING");
	}

	public static String send(String type, JSONObject data) throws Exception {
		return send(type, data, false);
	}

	public static JSONObject xy(int x, int y) {
		return new JSONObject().put("x", x).put("y", y);
	}

	/** Asks for a page and returns the page pushed (toJsonForMobile), null when none came. */
	public static JSONObject requestPage(String pageId, boolean pro) throws Exception {
		// Taken before the request, so a page pushed earlier is not mistaken for the answer.
		int from = pushes.size();
		send("PAGE", new JSONObject().put("pageId", pageId), pro);
		String push = await("page " + pageId, () -> pushes.stream().skip(from).filter(p -> p.startsWith("ufp="))
				.findFirst().orElse(null));
		return pageOf(push);
	}

	/** The page a ufp= / rfp= push carries. */
	public static JSONObject pageOf(String push) {
		// Both prefixes are four characters. The page is a JSON string held inside the push's own
		// JSON.
		return new JSONObject(new JSONObject(push.substring(4)).getString("COMMUNICATION_RESULT_PAGE"));
	}

	/** Creates an empty page as the page manager does; returns its path. */
	public static String page(String title) {
		String path = File.separator + title + ".tml";
		new TemplatePage().create(title, new File(Api.getPagesDir() + path), true);
		PageManager.get().reloadPage(path);
		return path;
	}

	/** Sets up button x,y of a page, saves the page and loads it again. */
	public static void button(String path, int x, int y, Consumer<TouchObject> setup) {
		TemplatePage page = PageManager.get().getPage(path);
		setup.accept(page.getTouchObject(x, y));
		page.save();
		PageManager.get().reloadPage(path);
	}

	/** The lines the command and native stand-ins recorded. */
	public static List<String> stub() {
		try {
			Path log = Path.of(System.getenv("TP_STUB_LOG"));
			return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String awaitPush(int from, String part) throws InterruptedException {
		// from is an index into pushes. Pushes before it are skipped.
		return await("push with " + part, () -> pushes.stream().skip(from).filter(p -> p.contains(part)).findFirst()
				.orElse(null));
	}

	/** Polls (up to 30 s) until the value is there and not false. */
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
}
