package app.mainscreen.views.guidesandhelp;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

import app.TestHost;
import app.frames.FxKit;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The guides and the help (FAQ) tabs show the product's pages in web views, and a page of any other site
 * that opens in them is replaced by the tab's own page again.
 */
class GuideAndHelpScreenTest {

	private static final String GUIDES = "https://www.app-vendor.example/blog/post/tutorials/getting_started.php";
	private static final String FAQ = "https://www.app-vendor.example/faq.php";

	@Test
	void showsTheProductPagesOnly() throws Exception {
		FxKit.prepare();
		GuideAndHelpScreen screen = fx(GuideAndHelpScreen::new);
		TestHost.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(screen, 800, 600));
			stage.show();
		});
		// The assertion below relies on the first web view found being the guides tab and the
		// second the help tab, so the index picks each tab's engine.
		List<WebEngine> engines = all(screen, WebView.class, v -> true).stream().map(WebView::getEngine)
				.collect(Collectors.toList());
		assertEquals(List.of(GUIDES, FAQ), fx(() -> engines.stream().map(WebEngine::getLocation).collect(Collectors.toList())));

		// A local file outside the product's pages, so loading it needs no network.
		File other = File.createTempFile("other-site", ".html");
		Files.writeString(other.toPath(), "<html><body>elsewhere</body></html>");
		for (int i = 0; i < 2; i++) {
			WebEngine engine = engines.get(i);
			TestHost.onFx(() -> engine.load(other.toURI().toString()));
			String own = i == 0 ? GUIDES : FAQ;
			// The tab puts its own page back after the other page has loaded, so the location is
			// polled until it returns rather than checked once.
			until("the own page again", () -> own.equals(fx(engine::getLocation)));
		}
	}
}
