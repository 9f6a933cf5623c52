/*
 * Drives the upgrade dialogs from the test thread while they run on the JavaFX thread. check()
 * runs UpgradePopup.showWarning through Platform.runLater and hands its result back in a future.
 * answer() finds the showing DialogPane, collects its label texts and presses the named button.
 * device() feeds Communication a device message, and the purchase state it sets carries over to
 * every later check in the same test. In the gated cases the future is read only after answer()
 * has pressed a button.
 */
package app.upgrades;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

import app.core.connection.Communication;
import app.frames.FxKit;
import app.frames.Messages;
import app.mainscreen.views.alerts.MainScreenAlertFreeVersion;
import app.upgrades.model.ProUpgradeModel;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upgrade warning shows and a blocking check stays closed until the connected device reports the
 * purchase (pUP for Pro, pUI for a graphics upgrade); the Pro information popup lists what Pro adds.
 */
class UpgradePopupTest {

	@BeforeAll
	static void setUp() throws Exception {
		// Runs once for the class, before any dialog is opened or any upgrade model is looked up
		// by id.
		FxKit.prepare();
		UpgradeApi.initUpgrades();
	}

	/** Waits for the shown upgrade dialog, presses its button; returns the dialog's texts. */
	private static List<String> answer(String button) throws Exception {
		// Windows and nodes are read inside fx() because they belong to the JavaFX thread; until()
		// keeps trying while no showing window holds a DialogPane, which gives null.
		DialogPane pane = until("an upgrade dialog", () -> fx(() -> Window.getWindows().stream()
				.filter(Window::isShowing).flatMap(w -> nodes(root(w)).stream()).filter(n -> n instanceof DialogPane)
				.map(n -> (DialogPane) n).findFirst().orElse(null)));
		// The texts are taken before the button is fired, because firing it closes the dialog.
		List<String> texts = all(pane, Label.class, l -> l.getText() != null).stream().map(Label::getText)
				.collect(Collectors.toList());
		// orElseThrow fails the test when no button carries that text.
		ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getText().equals(button)).findFirst().orElseThrow();
		fire((ButtonBase) fx(() -> pane.lookupButton(type)));
		return texts;
	}

	private static CompletableFuture<Integer> check(UpgradeWarningInfo info) {
		CompletableFuture<Integer> result = new CompletableFuture<>();
		// The future lets the test thread wait for the FX thread's result with a timeout instead
		// of blocking forever.
		Platform.runLater(() -> result.complete(UpgradePopup.showWarning(UpgradePopup.MODE_ALWAYS, info, true, true)));
		return result;
	}

	private static void device(boolean pro, JSONObject upgrades) {
		// Built like a device request: pUP is the Pro flag, pUI maps upgrade ids to purchase
		// flags, and the remaining fields are device details.
		JSONObject message = new JSONObject().put("v", 1).put("pT", "EMPTY").put("pD", new JSONObject()).put("pUP", pro)
				.put("pAT", "test0001").put("pAC", "300").put("pOS", "android").put("pRX", 1280).put("pRY", 720)
				.put("pSO", 1).put("pDN", "Test Device").put("pUI", upgrades);
		Communication.handleMessage(message.toString());
	}

	@Test
	void gateOpensOnlyWithTheDevicesPurchase() throws Exception {
		UpgradeWarningInfo pro = ProUpgradeModel.getProUpgradeWarningInfo().setDetailedMessage("needs pro");
		CompletableFuture<Integer> result = check(pro);
		assertTrue(answer("Ok").contains("needs pro\n\n" + Messages.getString("ProUpgrade.buy_on_mobile_warning_text")));
		// With no device message yet, the gate answers something other than RESULT_CONTINUE.
		assertNotEquals(UpgradePopup.RESULT_CONTINUE, result.get(10, TimeUnit.SECONDS));

		device(false, new JSONObject()); // a device without purchases
		result = check(pro);
		answer("Ok");
		assertNotEquals(UpgradePopup.RESULT_CONTINUE, result.get(10, TimeUnit.SECONDS));

		// Pro and upgrade 101 are now bought, so both checks below continue without a dialog; 201
		// is not in pUI and still shows one.
		device(true, new JSONObject().put("101", true));
		assertEquals(UpgradePopup.RESULT_CONTINUE, check(pro).get(10, TimeUnit.SECONDS));
		assertEquals(UpgradePopup.RESULT_CONTINUE,
				check(UpgradeApi.getUpgradeModel(101).getUpgradeWarningInfo()).get(10, TimeUnit.SECONDS));
		result = check(UpgradeApi.getUpgradeModel(201).getUpgradeWarningInfo());
		answer("Ok");
		assertNotEquals(UpgradePopup.RESULT_CONTINUE, result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void proInformationPopupListsTheFeatures() throws Exception {
		MainScreenAlertFreeVersion bar = fx(MainScreenAlertFreeVersion::new);
		// Pressed later so that answer() can pick up the popup the press opens.
		pressLater(bar, "GO PRO");
		List<String> texts = answer("Ok");
		for (String key : new String[] { "GoPro_title", "feature_background_title", "feature_multiple_pages_title",
				"feature_plugins_title", "feature_custom_states_title" }) {
			assertTrue(texts.contains(Messages.getString("Upgrades." + key)), key);
		}
	}
}
