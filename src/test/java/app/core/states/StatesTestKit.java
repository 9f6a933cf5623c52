package app.core.states;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.connection.Communication;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.stage.Window;

import org.json.JSONObject;

/**
 * Shared steps of the states/events/templates tests: the program started as a user starts it (past the first-start
 * wizard), a device that talks to it over 127.0.0.1 on free ports and records what is pushed to it, and JavaFX lookups.
 */
public class StatesTestKit {

	/** Lines the program pushed to the device (ufp=, upkg=, ...). */
	public static final List<String> pushes = new CopyOnWriteArrayList<>();
	/**
	 * Null until prepare runs; newFile and the tests that build paths under the data folder rely
	 * on prepare having set it.
	 */
	public static File data;

	/** A fresh data folder and preferences, free device ports and a listener for the pushes (no program start). */
	public static File prepare() throws Exception {
		data = TestHost.prepare();
		// Port one is only probed and released here. The program's device server binds it later,
		// and sendLine connects to it.
		Pref.get().setPortOne(freePort());
		// Port two stays bound by the test itself as the device's push listener. Port 0 lets the
		// system pick a free port on 127.0.0.1.
		ServerSocket push = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Pref.get().setPortTwo(push.getLocalPort());
		// Accepts one connection after another and records each line until the program closes that
		// connection. Any exception ends the thread, and the socket is then never accepted from
		// again.
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = push.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null;) {
						pushes.add(line);
					}
				} catch (Exception e) {
					return;
				}
			}
		}, "test-device-push");
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return data;
	}

	/** Starts the whole program and waits for its main window and device server. */
	public static File startProgram() throws Exception {
		prepare();
		// Set before the launch below, so they are already stored when the program starts.
		Pref.get().setFirstTimeStart(false);
		Pref.get().setFirstTimeNewVersion(Integer.MAX_VALUE);
		// Application.launch blocks until the program exits, so it runs on its own daemon thread.
		// JavaFX allows one launch per JVM, so startProgram can run only once per test JVM.
		Thread app = new Thread(() -> Application.launch(MainJavaFXApp.class), "app");
		app.setDaemon(true);
		app.start();
		waitFor("main window", () -> MainStage.ref != null && MainStage.ref.isShowing());
		// the main page, as the first-start wizard makes it
		PageManager.get().createPage("(main)", new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH));
		PageManager.get().load();
		// The server is ready once a "pingtp" line is answered with text containing "pongtp". A
		// refused connection or a timeout counts as not yet.
		waitFor("device server", () -> {
			try {
				return sendLine("pingtp").contains("pongtp");
			} catch (Exception notYet) {
				return false;
			}
		});
		return data;
	}

	/**
	 * The probe socket is closed on return, so the port is free but not reserved.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** An action or event as the program stores it: "KEY_TYPE", type, then key, value pairs. */
	public static app.core.api.actions.BaseAction action(String type, Object... keyValues) {
		// keyValues must alternate String key and value. An odd count throws
		// ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
		JSONObject json = new JSONObject().put("KEY_TYPE", type);
		for (int i = 0; i < keyValues.length; i += 2) {
			json.put((String) keyValues[i], keyValues[i + 1]);
		}
		return app.core.api.actions.ActionFactory.getActionFromJsonString(json.toString());
	}

	/** "On custom state" event; compare 0 equals, 1 not equals, 2 higher than, 3 lower than the value. */
	public static app.core.api.actions.BaseAction onCustomState(String id, int compare, String value) {
		return action("ON_STATE_AWARENESS_CHANGE", "KEY_STATE_ID", id, "KEY_STATE", value, "kICustom", true, "kCSC", compare);
	}

	public static app.core.api.actions.BaseAction append(File file, String text) {
		return action("APPEND_TO_FILE", "KEY_FP", file.getPath(), "KEY_TV", text);
	}

	/** An empty file under the data folder. */
	public static File newFile(String name) throws Exception {
		File f = new File(data, name);
		java.nio.file.Files.writeString(f.toPath(), "");
		return f;
	}

	/** A message of the phone app (app.core.objects.Message), with the purchase state it reports. */
	public static String message(String type, JSONObject data, boolean pro) {
		return new JSONObject().put("v", 1).put("pT", type).put("pD", data).put("pUP", pro).put("pAT", "test")
				.put("pAC", "300").put("pOS", "android").put("pRX", 1280).put("pRY", 720).put("pSO", 1)
				.put("pDN", "Test Device").toString();
	}

	/** Sends one device message to the program's device server and returns its answer. */
	public static String device(String type, JSONObject data, boolean pro) throws Exception {
		return sendLine(message(type, data, pro));
	}

	private static String sendLine(String line) throws Exception {
		// One connection per line sent. The answer is every line the server writes until it closes
		// the connection, joined without line breaks.
		try (Socket socket = new Socket("127.0.0.1", Pref.get().getPortOne())) {
			// A server that never closes the connection makes readLine throw after 20 s instead of
			// hanging the test.
			socket.setSoTimeout(20000);
			// Auto-flush makes println send the line at once; the writer is closed together with
			// the socket.
			new PrintWriter(socket.getOutputStream(), true).println(line);
			StringBuilder answer = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String l; (l = in.readLine()) != null;) {
				answer.append(l);
			}
			return answer.toString();
		}
	}

	/** The device reports its purchases (no program start needed): the message goes through Communication. */
	public static void deviceReportsPro(boolean pro) {
		// Calls Communication.handleMessage directly with no socket, which is why this works
		// without a program start.
		Communication.handleMessage(message("PING", new JSONObject().put("ping", "pingtp"), pro));
	}

	/**
	 * Polls every 100 ms for up to 30 s. A condition that is already true returns at once, without
	 * sleeping.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** Runs on the JavaFX thread and returns the result. */
	public static <T> T fx(Supplier<T> supplier) throws Exception {
		// The result is only there if TestHost.onFx returns after the supplier has run on the
		// JavaFX thread.
		AtomicReference<T> result = new AtomicReference<>();
		TestHost.onFx(() -> result.set(supplier.get()));
		return result.get();
	}

	/** Fires a button later on the JavaFX thread (its handler may open a modal window and wait). */
	public static void click(Button button) {
		// runLater returns at once. A handler that shows a modal window and waits would otherwise
		// block the test thread that must answer it.
		Platform.runLater(button::fire);
	}

	/**
	 * Reads the scene graph, so call it on the JavaFX thread, as shows, answerYes and openTab do.
	 */
	public static <T extends Node> List<T> find(Parent root, Class<T> type, Predicate<T> filter) {
		List<T> found = new java.util.ArrayList<>();
		if (type.isInstance(root) && filter.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		for (Node child : root.getChildrenUnmodifiable()) {
			if (child instanceof Parent p) {
				found.addAll(find(p, type, filter));
			} else if (type.isInstance(child) && filter.test(type.cast(child))) {
				found.add(type.cast(child));
			}
		}
		// A scroll pane's content is searched through getContent as well, since it need not be
		// among its children. A node reachable both ways is listed twice.
		if (root instanceof javafx.scene.control.ScrollPane sp && sp.getContent() instanceof Parent p) {
			found.addAll(find(p, type, filter));
		}
		return found;
	}

	public static Button button(Parent root, String text) {
		List<Button> found = find(root, Button.class, b -> text.equals(b.getText()));
		// Null when nothing matches, rather than failing; otherwise the first match in search
		// order.
		return found.isEmpty() ? null : found.get(0);
	}

	public static boolean hasText(Parent root, String text) {
		return !find(root, Labeled.class, l -> text.equals(l.getText())).isEmpty();
	}

	/** Waits for a showing window of that type and returns it. */
	public static <T extends Window> T window(Class<T> type) throws Exception {
		return type.cast(window(type::isInstance));
	}

	public static Window window(Predicate<Window> which) throws Exception {
		AtomicReference<Window> found = new AtomicReference<>();
		waitFor("a window", () -> {
			try {
				found.set(fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && which.test(w)).findFirst().orElse(null)));
			} catch (Exception e) {
				return false;
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Answers "Yes" to the question the program asks (TPAlertYesNo). */
	public static void answerYes() throws Exception {
		String title = app.frames.Messages.getString("Alert.title_question");
		// Matched by the title from Messages, so the lookup follows the language of the messages.
		Window question = window(w -> w instanceof app.core.alert.TPAlert a && title.equals(a.getTitle()));
		fx(() -> {
			// button returns null when no "Yes" button is found, and fire then throws inside fx.
			button(question.getScene().getRoot(), app.frames.Messages.getString("Alert.yes")).fire();
			return null;
		});
	}

	/** Whether a label or button under root shows this text (asked on the JavaFX thread). */
	public static boolean shows(Parent root, String text) {
		try {
			return fx(() -> hasText(root, text));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A missing or unreadable file reads as "", so a poll on a file not yet written sees it as
	 * empty.
	 */
	public static String read(File f) {
		try {
			return java.nio.file.Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	/** The control beside the label with this message text (in the same row), e.g. the flow editor's name field. */
	public static <T extends Node> T beside(Parent root, String labelKey, Class<T> type) {
		String text = app.frames.Messages.getString(labelKey);
		// Takes the first HBox with a direct child label of that text. get(0) throws when there is
		// none.
		Parent row = find(root, javafx.scene.layout.HBox.class, h -> h.getChildren().stream().anyMatch(n -> n instanceof Labeled l && text.equals(l.getText()))).get(0);
		return find(row, type, n -> true).get(0);
	}

	/** Selects the item of a combo box whose text ends with this text. */
	@SuppressWarnings("unchecked")
	public static <T> void choose(javafx.scene.control.ComboBox<?> box, String text) {
		javafx.scene.control.ComboBox<T> b = (javafx.scene.control.ComboBox<T>) box;
		// The first item whose toString ends with the text wins. get throws NoSuchElementException
		// when none does.
		b.setValue(b.getItems().stream().filter(i -> i.toString().endsWith(text)).findFirst().get());
	}

	/** Opens a tab of the main window (0 pages, 1 states, 2 global events, 3 flow templates). */
	public static Parent openTab(int index) throws Exception {
		return fx(() -> {
			TabPane tabs = find(MainStage.ref.getScene().getRoot(), TabPane.class, t -> true).get(0);
			tabs.getSelectionModel().select(index);
			// Expects each tab's content to be a BorderPane; otherwise the cast throws.
			return (Parent) ((javafx.scene.layout.BorderPane) tabs.getTabs().get(index).getContent()).getCenter();
		});
	}
}
