/*
 * Writes a main page whose first button is titled mine, then runs the onboarding wizard by
 * pressing its buttons by their text. On the premade-page step it checks two things: picking three
 * pages shows the free-tier warning, and picking Empty hides the warning and deselects all three.
 * It then picks OBS alone and walks to the end. Start must raise a message that the page already
 * exists. Afterwards the main page must keep its own title, and the pages folder must hold only
 * (main).tml.
 */
package app.onboarding;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

import app.TestHost;
import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.frames.FxKit;
import app.frames.Messages;
import app.mainscreen.MainStage;

import java.io.File;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/**
 * Rules of the premade pages: more than two pages warn of the free tier, "Empty" excludes the others, and a page
 * that exists already is kept (the user is told) instead of being replaced.
 */
class OnboardingPagesTest {

	private static final String NEXT = Messages.getString("General_next");

	@Test
	void premadePageChoicesAndAnExistingPage() throws Exception {
		FxKit.prepare();
		TemplatePage own = new TemplatePage();
		own.create("(main)", new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH), true);
		own.getTouchObject(0, 0).setTitle("mine");
		own.save();

		OnboardingWizard wizard = fx(OnboardingWizard::new);
		TestHost.onFx(wizard::show);
		Node w = root(wizard);
		// Deutsch is checked again at the end, as the de-DE language preference.
		press(w, "Deutsch");
		press(w, NEXT);
		Label warning = find(w, Label.class, Messages.getString("OnboardingStepPremadePages.free_only_has_two_pages"));
		for (String page : new String[] { "OBS", "Streamlabs OBS", "XSplit" }) {
			press(w, page);
		}
		assertTrue(fx(warning::isVisible));
		press(w, "Empty");
		assertFalse(fx(warning::isVisible));
		for (String page : new String[] { "OBS", "Streamlabs OBS", "XSplit" }) {
			assertFalse(find(w, javafx.scene.control.Button.class, page).getStyleClass().contains("ItemSelectionButtonSelected"));
		}
		press(w, "OBS");
		// Steps 3 to 6 are passed with NEXT, which reaches the step that holds the Start button.
		for (int step = 3; step <= 6; step++) {
			press(w, NEXT);
		}
		// pressLater lets the message dialog opened by Start stay open until answer closes it and
		// returns its text.
		pressLater(w, Messages.getString("General_start"));
		String message = answer(Messages.getString("General_OK"));
		assertTrue(message.contains(Messages.getString("OnboardingModel.body_page_already_exists")), message);

		window(MainStage.class);
		assertEquals("de-DE", app.core.utilities.Pref.get().getLanguage());
		TemplatePage main = PageManager.get().getPage(Api.BASE_TEMPLATE_PATH);
		assertEquals("mine", main.getTouchObject(0, 0).getTitle());
		assertEquals(List.of("(main).tml"), List.of(new File(Api.getPagesDir()).list()));
	}
}
