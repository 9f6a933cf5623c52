/*
 * Starts the program from the splash screen and follows the onboarding wizard through its
 * language, premade pages, additional options, firewall, navigation and outro steps. It checks
 * that NEXT without a language raises a message and leaves the wizard on the language step. It
 * also checks that going back and forth keeps earlier selections. After Start it checks the
 * windows, the stored preferences and the two generated pages. OBS becomes the main page and
 * Photoshop becomes TP Generate Page 2. Each page has a button at 3,1 that goes to the other, and
 * both icons must be present in the icons folder.
 */
package app.onboarding;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

import app.TestHost;
import app.categories.navigation.GoToPageAction;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.FxKit;
import app.frames.Messages;
import app.frames.SplashScreen;
import app.mainscreen.MainStage;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/**
 * The first start opens the onboarding wizard (not the main window); its steps choose the language,
 * premade pages and options; Start creates the pages from the premade templates with their icons, stores the
 * choices and opens the main window.
 */
class OnboardingWizardTest {

	private static final String NEXT = Messages.getString("General_next");

	private static boolean selected(Node w, String button) throws Exception {
		return find(w, Button.class, button).getStyleClass().contains("ItemSelectionButtonSelected");
	}

	@Test
	void firstStartWizardCreatesTheChosenPagesAndOptions() throws Exception {
		FxKit.prepare();
		TestHost.onFx(() -> new SplashScreen(new MainJavaFXApp(), false).show());
		OnboardingWizard wizard = window(OnboardingWizard.class);
		// No MainStage may exist while the wizard is open; the main window only shows after Start.
		assertTrue(windows(MainStage.class).isEmpty());
		Node w = root(wizard);

		// a language must be chosen first
		pressLater(w, NEXT);
		// The message must name the missing language, and the find below checks that the wizard is
		// still on the language step.
		assertTrue(answer(Messages.getString("General_OK"))
				.contains(Messages.getString("OnboardingWizard.not_selected_language_message")));
		find(w, OnboardingStepSelectLanguage.class, s -> true);

		press(w, "English");
		press(w, NEXT);
		press(w, "OBS");
		// OBS is chosen before Photoshop, and that order decides which page becomes the main one.
		press(w, "Photoshop");
		// back and forth keeps the choices
		press(w, Messages.getString("General_previous"));
		assertTrue(selected(w, "English"));
		press(w, NEXT);
		assertTrue(selected(w, "Photoshop"));
		press(w, NEXT);
		// This is the only option ticked, so shouldAutoCreateBackButtons is expected true and
		// isObsAutoStart false.
		press(w, Messages.getString("OnboardingStepAdditionalOptions.checkbox_create_button_back_to_main"));
		press(w, NEXT);
		find(w, OnboardingStepFirewall.class, s -> true);
		press(w, NEXT);
		find(w, OnboardingStepNavigation.class, s -> true);
		press(w, NEXT);
		find(w, OnboardingStepOutro.class, s -> true);
		press(w, Messages.getString("General_start"));

		MainStage main = window(MainStage.class);
		assertFalse(fx(wizard::isShowing));
		assertTrue(fx(main::isShowing));
		assertFalse(Pref.get().isFirstTimeStart());
		assertEquals("en-EN", Pref.get().getLanguage());
		assertTrue(Pref.get().shouldAutoCreateBackButtons());
		assertFalse(Pref.get().isObsAutoStart());

		// the first chosen page becomes the main page, the next one follows it
		String second = File.separator + "TP Generate Page 2.tml";
		// Both the page key and the target of each GoToPageAction are a separator-prefixed file
		// name, such as the one built for the second page.
		TemplatePage mainPage = PageManager.get().getPage(Api.BASE_TEMPLATE_PATH);
		TemplatePage page2 = PageManager.get().getPage(second);
		assertEquals("OBS_START_RECORDING_ACTION",
				mainPage.getTouchObject(0, 0).getActions().get(0).toJson().getString("KEY_TYPE"));
		assertEquals("Go to\nTP Generate Page 2", mainPage.getTouchObject(3, 1).getTitle());
		assertEquals(second, ((GoToPageAction) mainPage.getTouchObject(3, 1).getActions().get(0)).getPage());
		assertEquals(Api.BASE_TEMPLATE_PATH, ((GoToPageAction) page2.getTouchObject(3, 1).getActions().get(0)).getPage());
		assertEquals("PS_ADD_NEW_LAYER", page2.getTouchObject(0, 0).getActions().get(0).toJson().getString("KEY_TYPE"));
		for (String icon : new String[] { "fp_obs_1.png", "fp_ps_1.png" }) {
			assertTrue(new File(Api.getIconsDir(), icon).isFile(), icon);
		}
	}
}
