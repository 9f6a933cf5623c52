package app.mainscreen.views.pages;

import app.TestHost;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.connection.Communication;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.pages.PageManagerSelectorView;
import app.core.utilities.Pref;
import app.core.views.BaseControlView;
import app.frames.FxKit;
import app.frames.TouchButtonStage;
import app.mainscreen.MainStage;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.json.JSONObject;

/**
 * Shared steps of the page editor tests: the program started as a user starts it (past the first-start wizard, with
 * its main page), the Pages tab as MainStage joins it, mouse clicks, menus and dialogs answered as a user does, and
 * the pages as saved in the data folder. Page paths are written "/folder/name.tml".
 */
public class PagesKit {

	public static final String MAIN = File.separator + "(main).tml";
	public static File data;

	public static void start() throws Exception {
		data = TestHost.prepare();
		Pref.get().setPortOne(FxKit.freePort());
		Pref.get().setPortTwo(FxKit.freePort());
		Pref.get().setSkipFirewallCheck(true);
		Pref.get().setFirstTimeStart(false);
		Pref.get().setFirstTimeNewVersion(Integer.MAX_VALUE);
		PageManager.get().createPage("(main)", new File(Api.getPagesDir() + MAIN));
		PageManager.get().load();
		Thread app = new Thread(() -> Application.launch(MainJavaFXApp.class), "app");
		app.setDaemon(true);
		app.start();
		await("the main page in the editor", () -> MainStage.ref != null && MainStage.ref.isShowing() && editing(MAIN));
	}

	/** The device reports (in its messages) whether it has the Pro and the graphics upgrades. */
	public static void devicePro(boolean pro) {
		Communication.handleMessage(new JSONObject().put("v", 1).put("pT", "PING").put("pD", new JSONObject().put("ping", "pingtp"))
				.put("pUP", pro).put("pUI", new JSONObject().put("101", pro).put("201", pro).put("501", pro)).put("pAT", "test")
				.put("pAC", "300").put("pOS", "android").put("pRX", 1280).put("pRY", 720).put("pSO", 1).put("pDN", "Phone").toString());
	}

	public static <T> T await(String what, Supplier<T> value) throws InterruptedException {
		return FxKit.await(what, value);
	}

	public static <T> T fx(Supplier<T> supplier) {
		if (Platform.isFxApplicationThread()) {
			return supplier.get();
		}
		AtomicReference<T> out = new AtomicReference<>();
		try {
			TestHost.onFx(() -> out.set(supplier.get()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.get();
	}

	public static void run(Runnable onFx) {
		fx(() -> {
			onFx.run();
			return null;
		});
	}

	private static BorderPane tab() {
		return (BorderPane) ((TabPane) FxKit.nodes(MainStage.ref.getScene().getRoot()).stream().filter(n -> n instanceof TabPane)
				.findFirst().get()).getTabs().get(0).getContent();
	}

	public static PageManageView manage() {
		return fx(() -> (PageManageView) ((PagesView) tab().getCenter()).getChildrenUnmodifiable().get(0));
	}

	public static PageButtonFieldView field() {
		return fx(() -> (PageButtonFieldView) ((PagesView) tab().getCenter()).getChildrenUnmodifiable().get(1));
	}

	public static PageInfoView info() {
		return fx(() -> (PageInfoView) tab().getRight());
	}

	/** The control of the button grid at x, y. */
	public static BaseControlView cell(int x, int y) {
		return fx(() -> (BaseControlView) FxKit.nodes(field()).stream()
				.filter(n -> n instanceof BaseControlView b && b.getGridX() == x && b.getGridY() == y).findFirst().get());
	}

	public static String p(String path) {
		return path.replace("/", File.separator);
	}

	/** Selects the page in the editor as the page selector does. */
	public static void open(String path) {
		run(() -> MainStage.ref.setPageByPath(p(path)));
	}

	public static boolean editing(String path) {
		return p(path).equals(MainStage.ref.currentSelectedPageToEdit);
	}

	public static boolean exists(String path) {
		return new File(Api.getPagesDir() + p(path)).exists();
	}

	/** The page as saved in its file, or null. */
	public static TemplatePage saved(String path) {
		TemplatePage page = new TemplatePage();
		return page.loadFromFile(Api.getPagesDir() + p(path)) == TemplatePage.SUCCESS ? page : null;
	}

	/** A new empty page, made as the add page window makes it; returns its path. */
	public static String page(String path) {
		path = p(path);
		PageManager.get().createPage(new File(path).getName().replace(".tml", ""), new File(Api.getPagesDir() + path));
		PageManager.get().reloadPage(path);
		return path;
	}

	/** Presses a button of the page bar (later): 0 page name, 2 add, 3 delete, 4 manage. */
	public static void bar(int button) throws Exception {
		PageManagerSelectorView bar = FxKit.find(manage(), PageManagerSelectorView.class, b -> true);
		Platform.runLater(() -> ((Button) bar.getChildrenUnmodifiable().get(button)).fire());
	}

	/** Opens button 0, 0 of a new page in the button editor; returns the editor's content. */
	public static Parent edit(String page) throws Exception {
		open(page(page));
		click(cell(0, 0), MouseButton.PRIMARY, false, false);
		return FxKit.window(TouchButtonStage.class).getScene().getRoot();
	}

	/** Adds the action of the editor's list on the left, as a click on it does. */
	@SuppressWarnings("unchecked")
	public static void add(Parent editor, String name) throws Exception {
		TreeView<ActionInfo> tree = FxKit.find(editor, TreeView.class, t -> true);
		run(() -> {
			TreeItem<ActionInfo> item = tree.getRoot().getChildren().stream().flatMap(c -> c.getChildren().stream())
					.filter(i -> name.equals(i.getValue().getName())).findFirst().get();
			item.getParent().setExpanded(true);
			tree.getSelectionModel().select(item);
		});
		clicked(tree, MouseButton.PRIMARY, 1, new Text(name));
	}

	/** A mouse press, release and click at the node's centre (later: handlers may wait for a dialog). */
	public static void click(Node node, MouseButton button, boolean ctrl, boolean alt) {
		Platform.runLater(() -> {
			mouse(node, MouseEvent.MOUSE_PRESSED, node, button, ctrl, alt);
			mouse(node, MouseEvent.MOUSE_RELEASED, node, button, ctrl, alt);
			mouse(node, MouseEvent.MOUSE_CLICKED, node, button, ctrl, alt);
		});
	}

	/** Presses the mouse on one node, drags it to the other node's centre and lets go there. */
	public static void drag(Node from, Node to) {
		run(() -> {
			mouse(from, MouseEvent.MOUSE_PRESSED, from, MouseButton.PRIMARY, false, false);
			mouse(from, MouseEvent.MOUSE_DRAGGED, to, MouseButton.PRIMARY, false, false);
			mouse(from, MouseEvent.MOUSE_RELEASED, to, MouseButton.PRIMARY, false, false);
		});
	}

	private static void mouse(Node node, EventType<MouseEvent> type, Node at, MouseButton button, boolean ctrl, boolean alt) {
		Bounds b = at.localToScreen(at.getLayoutBounds());
		Bounds scene = at.localToScene(at.getLayoutBounds()); // a MouseEvent without a source takes scene coordinates
		boolean down = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
		Event.fireEvent(node, new MouseEvent(type, scene.getCenterX(), scene.getCenterY(), b.getCenterX(), b.getCenterY(), button, 1, false,
				ctrl, alt, false, down && button == MouseButton.PRIMARY, false, down && button == MouseButton.SECONDARY, false,
				false, type != MouseEvent.MOUSE_DRAGGED, null));
	}

	/** A mouse click (clicks times) on the node, picked at the node picked (or none); later. */
	public static void clicked(Node node, MouseButton button, int clicks, Node picked) {
		Platform.runLater(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, button, clicks, false,
				false, false, false, false, false, false, false, false, true, picked == null ? null : new PickResult(picked, 1, 1))));
	}

	/** Chooses the item of the showing context menu (later). */
	public static void menu(String text) throws Exception {
		MenuItem item = await("menu item " + text, () -> fx(() -> Window.getWindows().stream()
				.filter(w -> w instanceof ContextMenu && w.isShowing()).flatMap(w -> ((ContextMenu) w).getItems().stream())
				.filter(i -> text.equals(i.getText())).findFirst().orElse(null)));
		Platform.runLater(() -> {
			item.getParentPopup().hide();
			if (item instanceof CheckMenuItem check) {
				check.setSelected(!check.isSelected());
			}
			item.fire();
		});
	}

	/** Types the text in the showing input dialog and presses OK. */
	public static void input(String text) throws Exception {
		DialogPane pane = await("an input dialog", () -> fx(() -> Window.getWindows().stream().filter(Window::isShowing)
				.flatMap(w -> FxKit.nodes(w.getScene().getRoot()).stream()).filter(n -> n instanceof DialogPane)
				.map(n -> (DialogPane) n).findFirst().orElse(null)));
		TextField field = FxKit.find(pane, TextField.class, f -> true);
		run(() -> {
			field.setText(text);
			((Button) pane.lookupButton(ButtonType.OK)).fire();
		});
	}
}
