package app.frames;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

import app.TestHost;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.notifications.Notification;
import app.core.notifications.NotificationCenterStage;
import app.core.notifications.NotificationManager;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;
import app.mainscreen.views.assetmarket.AssetsMarketView;
import app.mainscreen.views.customstates.CustomStatesScreen;
import app.mainscreen.views.globalevents.GlobalEventsScreen;
import app.mainscreen.views.guidesandhelp.GuideAndHelpScreen;
import app.mainscreen.views.logging.LogView;
import app.mainscreen.views.pages.PagesView;
import app.mainscreen.views.templates.TemplatesScreen;
import app.onboarding.OnboardingWizard;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

/**
 * A later start (splash, then the main window with its tabs, connection bar and notification button) and
 * the what's-new screen (once per version code; a minimized start keeps the window hidden).
 */
class SplashScreenTest {

	/**
	 * Keeps the window that was current before the call, so a second start in the same test waits
	 * for a new window and not the old one.
	 */
	private static MainStage start(MainJavaFXApp app, boolean minimized) throws Exception {
		MainStage before = MainStage.ref;
		TestHost.onFx(() -> new SplashScreen(app, minimized).show());
		// Compares by identity: any window other than the one before counts as the new one.
		return until("a new main window", () -> MainStage.ref != before ? MainStage.ref : null);
	}

	@Test
	void laterStartShowsTheMainWindowAndWhatsNewOncePerVersion() throws Exception {
		FxKit.prepare();
		// Marks this start as a later one, so the wizard is not shown (checked below).
		Pref.get().setFirstTimeStart(false);
		MainJavaFXApp app = new MainJavaFXApp();

		MainStage main = start(app, false);
		WhatsNewStage whatsNew = window(WhatsNewStage.class);
		assertTrue(fx(main::isShowing));
		assertTrue(windows(OnboardingWizard.class).isEmpty());
		assertTrue(windows(SplashScreen.class).isEmpty());
		// The first start records the current version code, which is why the second start below
		// shows no what's-new.
		assertEquals(MainJavaFXApp.app_version_code, Pref.get().getFirstTimeNewVersion());
		until("the main page, made without the wizard", () -> PageManager.get().doesPageExist(Api.BASE_TEMPLATE_NAME) ? true : null);

		TabPane tabs = find(root(main), TabPane.class, t -> t.getTabs().size() == 7);
		List<String> keys = List.of("pages", "global_states", "global_events", "flow_templates", "asset_gallery",
				"guides_and_help", "logs");
		assertEquals(keys.stream().map(k -> Messages.getString("MainStage.title_" + k)).collect(Collectors.toList()),
				fx(() -> tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList())));
		// The label must match this text exactly, including the four spaces between the ports.
		String ports = "Port 1: " + Pref.get().getPortOne() + "    Port 2: " + Pref.get().getPortTwo();
		find(root(main), Label.class, l -> ports.equals(l.getText()));

		// the title bar's notification button counts the unread ones and opens the notification centre
		Notification note = new Notification();
		note.setId("n1");
		note.setTitle("A notification");
		note.setDateCreated(new Date());
		NotificationManager.get().addNotification(note);
		Button bell = find(root(main), Button.class, b -> b.getStyleClass().contains("notificationButton"));
		until("1 unread", () -> "1".equals(bell.getText()));
		fire(bell);
		find(root(window(NotificationCenterStage.class)), Label.class, "A notification");

		List<Class<?>> screens = List.of(PagesView.class, CustomStatesScreen.class, GlobalEventsScreen.class,
				TemplatesScreen.class, AssetsMarketView.class, GuideAndHelpScreen.class, LogView.class);
		// Goes from the last tab to the first, so each selection leaves the tab to its right, the
		// one selected just before.
		for (int i = 6; i >= 0; i--) {
			final int index = i;
			TestHost.onFx(() -> tabs.getSelectionModel().select(index));
			Object screen = fx(() -> ((BorderPane) tabs.getTabs().get(index).getContent()).getCenter());
			assertInstanceOf(screens.get(i), screen);
			if (i < 6) {
				// The tab at index + 1 was selected in the previous round; leaving it must drop
				// its content.
				assertNull(fx(() -> tabs.getTabs().get(index + 1).getContent()), "the tab left is unloaded");
			}
		}

		// the next start of the same version: no what's-new
		TestHost.onFx(whatsNew::hide);
		MainStage second = start(app, false);
		assertTrue(fx(second::isShowing));
		assertTrue(windows(WhatsNewStage.class).isEmpty());

		// a minimized start (start at boot) keeps the window hidden and shows no what's-new
		Pref.get().setFirstTimeNewVersion(MainJavaFXApp.app_version_code - 1);
		MainStage minimized = start(app, true);
		assertFalse(fx(minimized::isShowing));
		assertTrue(windows(WhatsNewStage.class).isEmpty());
		// The minimized start still records the version, even though it shows nothing.
		assertEquals(MainJavaFXApp.app_version_code, Pref.get().getFirstTimeNewVersion());
	}
}
