package app.frames;

import static org.junit.jupiter.api.Assertions.fail;

import app.TestHost;
import app.core.alert.TPAlert;
import app.core.utilities.Pref;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Window;

/**
 * Test side of the screen tests: runs on the JavaFX thread, finds windows and controls by type or text, presses
 * them, and answers the program's message windows (TPAlert) as a user does.
 */
public class FxKit {

	/** TestHost.prepare, free ports (other runs may hold the default ones), no firewall message, JavaFX. */
	public static void prepare() throws Exception {
		TestHost.prepare();
		// Each port is probed separately and released; the program binds them later.
		Pref.get().setPortOne(freePort());
		Pref.get().setPortTwo(freePort());
		Pref.get().setSkipFirewallCheck(true);
		TestHost.startFx();
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A checked exception from call is wrapped, since the Runnable given to onFx cannot throw it.
	 * out.get(0) throws if call never ran.
	 */
	public static <T> T fx(Callable<T> call) throws Exception {
		List<T> out = new ArrayList<>();
		TestHost.onFx(() -> {
			try {
				out.add(call.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return out.get(0);
	}

	public static <T> T await(String what, Supplier<T> value) throws InterruptedException {
		return until(what, value::get);
	}

	/** Polls (up to 30 s) until the value is there and not false; an exception counts as not yet. */
	public static <T> T until(String what, Callable<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try {
				T v = value.call();
				// Null and Boolean.FALSE both mean not yet, so conditions and value lookups share
				// one loop. Any other value, including Boolean.TRUE, is returned as it is.
				if (v != null && !Boolean.FALSE.equals(v)) {
					return v;
				}
			} catch (Exception notYet) {
				// polled again
			}
			Thread.sleep(50);
		}
		// fail throws, so the return below is never reached.
		fail("Timed out waiting for " + what);
		return null;
	}

	public static <T extends Window> List<T> windows(Class<T> type) throws Exception {
		return fx(() -> Window.getWindows().stream().filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast)
				.collect(Collectors.toList()));
	}

	public static <T extends Window> T window(Class<T> type) throws Exception {
		// get(0) throws while none is showing, and until counts that as not yet.
		return until("a showing " + type.getSimpleName(), () -> windows(type).get(0));
	}

	/** The node and all nodes under it, also the content of scroll panes and of tabs not shown. */
	public static List<Node> nodes(Node root) {
		List<Node> all = new ArrayList<>();
		if (root != null) {
			all.add(root);
			if (root instanceof ScrollPane) {
				all.addAll(nodes(((ScrollPane) root).getContent()));
			} else if (root instanceof TabPane) {
				for (Tab tab : ((TabPane) root).getTabs()) {
					all.addAll(nodes(tab.getContent()));
				}
			} else if (root instanceof Parent) {
				for (Node child : ((Parent) root).getChildrenUnmodifiable()) {
					all.addAll(nodes(child));
				}
			}
		}
		return all;
	}

	public static <T extends Node> List<T> all(Node root, Class<T> type, Predicate<T> test) throws Exception {
		// distinct drops nodes listed more than once.
		return fx(() -> nodes(root).stream().filter(type::isInstance).map(type::cast).filter(test).distinct()
				.collect(Collectors.toList()));
	}

	public static <T extends Node> T find(Node root, Class<T> type, Predicate<T> test) throws Exception {
		List<T> found = all(root, type, test);
		if (found.isEmpty()) {
			fail("No " + type.getSimpleName() + " found");
		}
		return found.get(0);
	}

	public static <T extends Labeled> T find(Node root, Class<T> type, String text) throws Exception {
		return find(root, type, n -> text.equals(n.getText()));
	}

	/** The first node of this type after the nth (from 0) label with this text: the field of a labelled row. */
	public static <T extends Node> T after(Node root, String label, int nth, Class<T> type) throws Exception {
		return fx(() -> {
			int seen = -1;
			for (Node node : nodes(root)) {
				// Buttons with the same text are not counted as labels. seen starts at -1, so nth
				// 0 means the first label, and only nodes after it in depth-first order can be
				// returned.
				if (node instanceof Labeled && !(node instanceof ButtonBase) && label.equals(((Labeled) node).getText())) {
					seen++;
				} else if (seen == nth && type.isInstance(node)) {
					return type.cast(node);
				}
			}
			throw new AssertionError("No field after " + label);
		});
	}

	public static Node root(Window window) {
		return window.getScene().getRoot();
	}

	public static void fire(ButtonBase button) throws Exception {
		TestHost.onFx(button::fire);
	}

	/** Presses the button (or link, check box) with this text and waits for its handler. */
	public static void press(Node root, String text) throws Exception {
		fire(find(root, ButtonBase.class, text));
	}

	/** Presses it without waiting: for handlers that open a message window and wait for the user. */
	public static void pressLater(Node root, String text) throws Exception {
		// find runs now on the test thread; only fire is deferred.
		Platform.runLater(find(root, ButtonBase.class, text)::fire);
	}

	/** Waits for the program's message window, answers it with the button of this text; returns its texts. */
	public static String answer(String buttonText) throws Exception {
		Node alert = root(window(TPAlert.class));
		// Button captions are left out, so only the message texts are returned. They are read
		// before the press below answers the window.
		String texts = all(alert, Labeled.class, l -> !(l instanceof ButtonBase)).stream().map(Labeled::getText)
				.collect(Collectors.joining("\n"));
		press(alert, buttonText);
		return texts;
	}
}
