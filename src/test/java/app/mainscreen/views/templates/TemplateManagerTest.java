/*
 * Builds one flow template and one custom state, then puts a page on the main path whose first
 * button uses both. It exports that page with its flows and imports the same file twice. Each
 * import finds the names taken and must add a numbered copy of both, so the loop index picks the
 * expected names: pass 0 looks for Greet1 and fav0, pass 1 for Greet2 and fav1. The last two
 * assertions read template 500 and the main page again, showing that neither import rewrote the
 * originals.
 */
package app.mainscreen.views.templates;

import static app.core.states.StatesTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import app.TestHost;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.core.api.Api;
import app.core.api.ApiUtils;
import app.core.api.actions.BaseAction;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Importing a page whose flow template and custom state already exist: the copies are renamed (Greet1, fav0, then
 * Greet2, fav1) and the imported page and flow point at the copies, the originals stay as they were.
 */
class TemplateManagerTest {

	@Test
	void importRenamesExistingFlowsAndStatesAndPointsThePageAtTheCopies() throws Exception {
		prepare();
		TestHost.startFx();
		new File(Api.getExportDir()).mkdirs();
		// createPage followed by load makes the main page known to PageManager, so getPage with
		// Api.BASE_TEMPLATE_PATH further down returns it.
		PageManager.get().createPage("(main)", new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH));
		PageManager.get().load();
		CustomStateManager.getInstance().addAndSave("fav", "Fav", "blue");
		FlowTemplate greet = new FlowTemplate();
		// The fixed id 500 is the one the page's EXECUTE_TEMPLATE_ACTION refers to, and the one
		// each imported copy must differ from.
		greet.setId(500);
		greet.setName("Greet");
		// The template's only step sets the custom state fav, so an import that renames the state
		// must also rewrite this step's id.
		greet.setFlow(new ArrayList<>(List.of(action("SET_CUSTOM_STATE_ACTION", "kSI", "fav", "kSV", "hi"))));
		TemplateManager.get().addAndSave(greet);

		TemplatePage page = PageManager.get().getPage(Api.BASE_TEMPLATE_PATH);
		List<BaseAction> actions = page.getTouchObject(0, 0).getActions();
		// Clearing first makes index 0 the state action and index 1 the run-template action, the
		// positions the loop reads back.
		actions.clear();
		actions.add(action("SET_CUSTOM_STATE_ACTION", "kSI", "fav", "kSV", "go"));
		actions.add(action("EXECUTE_TEMPLATE_ACTION", "kFI", 500));
		page.save();
		File export = page.export("shared", true, true, false, false, false);

		// The same exported file is imported on both passes, so the second pass meets both the
		// originals and the copies made by the first.
		for (int copy = 0; copy < 2; copy++) {
			String path = ApiUtils.importPageV2(export, true, true, false, false, false).getPath();
			FlowTemplate imported = TemplateManager.get().getFlowByName("Greet" + (copy + 1));
			String state = "fav" + copy;
			assertEquals("Fav", CustomStateManager.getInstance().getStateById(state).getPrettyName());
			assertEquals("blue", StateAwarenessManager.getInstance().getStateById(state).get());
			// The copy must get an id other than 500, and its step must point at the copy's state
			// rather than at fav.
			assertNotEquals(500, imported.getId());
			assertEquals(state, ((LogicSetCustomStateAction) imported.getFlow().get(0)).getId());

			List<BaseAction> importedActions = PageManager.get().getPage(path).getTouchObject(0, 0).getActions();
			assertEquals(state, ((LogicSetCustomStateAction) importedActions.get(0)).getId());
			// The imported page's run-template action must carry the copy's new id, which ties the
			// page to the copy and not to template 500.
			assertEquals(imported.getId(), ((ExecuteFlowTemplateAction) importedActions.get(1)).getFlowId());
		}
		assertEquals("fav", ((LogicSetCustomStateAction) TemplateManager.get().getFlowById(500).getFlow().get(0)).getId());
		assertEquals(500, ((ExecuteFlowTemplateAction) PageManager.get().getPage(Api.BASE_TEMPLATE_PATH).getTouchObject(0, 0).getActions().get(1)).getFlowId());
	}
}
