/*
 * Sets up a page whose button runs flow template 700 and sets the custom state "score", exports it
 * through the page bar's menu as "Show off.tpz", then deletes the flow and the state before
 * importing the file. The import window is polled until its labels show the page name, its counts
 * are checked, and its import button is pressed. The callback's summary then gives the result code
 * and path that the checks use. The whole run is one test because each step depends on the files
 * the previous one wrote.
 */
package app.core.pages.stages;

import static app.mainscreen.views.pages.PagesKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.core.api.Api;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.objects.ImportPageSummary;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.states.customstates.CustomStateManager;
import app.frames.FxKit;
import app.frames.Messages;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A page is exported from the page bar's menu with the flow template and the custom state its button uses,
 * and imported on a machine that has neither: the import window lists them and brings them back with the page.
 */
class PageExportImportTest {

	/**
	 * Builds an action from its JSON form: KEY_TYPE picks the action type, one extra key holds its
	 * setting, and kSV is set to "1".
	 */
	static BaseAction action(String type, String key, Object value) {
		return ActionFactory.getActionFromJsonString(new JSONObject().put("KEY_TYPE", type).put(key, value).put("kSV", "1").toString());
	}

	@Test
	void aPageTravelsWithItsFlowAndState() throws Exception {
		start();
		// Arguments are the state's id, display name and initial value; the id "score" is what the
		// button's action refers to.
		CustomStateManager.getInstance().addAndSave("score", "Score", "0");
		FlowTemplate cheer = new FlowTemplate();
		cheer.setId(700);
		cheer.setName("Cheer");
		TemplateManager.get().addAndSave(cheer);
		TemplatePage page = PageManager.get().getPage(page("/Show.tml"));
		page.getTouchObject(0, 0).setTitle("Cheer");
		// kFI points at flow 700, which is the link that makes the export include the flow.
		page.getTouchObject(0, 0).addAction(action("EXECUTE_TEMPLATE_ACTION", "kFI", 700));
		page.getTouchObject(0, 0).addAction(action("SET_CUSTOM_STATE_ACTION", "kSI", "score"));
		// Saved before exporting so that the exported page has both actions on its button.
		page.save();
		open("/Show.tml");

		bar(4);
		menu(Messages.getString("MainFrame.MenuItem_export_page"));
		Stage export = FxKit.window(PageSelectorExportPageStage.class);
		TextField name = FxKit.find(FxKit.root(export), TextField.class, f -> true);
		// The typed name becomes both the file name Show off.tpz and the imported page's name.
		run(() -> name.setText("Show off"));
		FxKit.pressLater(FxKit.root(export), Messages.getString("General_add"));
		// Answers no to the question asked after the export is added.
		FxKit.answer(Messages.getString("Alert.no"));
		File tpz = new File(Api.getExportDir(), "Show off.tpz");
		assertTrue(tpz.isFile());

		// another machine: no flow, no state
		TemplateManager.get().deleteTemplate(cheer);
		// With the flow and the state both gone, the import has to bring them back.
		CustomStateManager.getInstance().removeStateById("score");
		// The import result comes back through a callback, so it is held here until await picks it
		// up.
		AtomicReference<ImportPageSummary> result = new AtomicReference<>();
		Stage in = fx(() -> {
			Stage stage = new PageSelectorImportPageStage(300, 400, tpz, new PageSelectorImportPageStage.OnImportRequestResult() {
				public void OnImportSucces(ImportPageSummary summary) {
					result.set(summary);
				}

				public void onCancel() {
				}
			});
			stage.show();
			return stage;
		});
		// Labels are read on the JavaFX thread, and null means "not yet", until the page name
		// appears.
		List<String> shown = await("the summary", () -> {
			List<String> texts = fx(() -> FxKit.nodes(FxKit.root(in)).stream().filter(n -> n instanceof Labeled l && l.getText() != null)
					.map(n -> ((Labeled) n).getText()).toList());
			return texts.contains("Show off") ? texts : null;
		});
		// Two labels reading "1" are taken as the counts of one flow and one state.
		assertEquals(2, shown.stream().filter("1"::equals).count(), "one flow and one state: " + shown);
		FxKit.press(FxKit.root(in), Messages.getString("MainFrame.MenuItem_import_page"));
		ImportPageSummary summary = await("the import", result::get);

		assertEquals(0, summary.getResultCode());
		// The imported page keeps the typed name, at the top of the pages folder.
		assertEquals(File.separator + "Show off.tml", summary.getPath());
		FlowTemplate flow = TemplateManager.get().getFlowByName("Cheer");
		// The button's flow id is compared with the id of the flow found by name, not with 700, so
		// an id given anew on import still passes.
		assertEquals(flow.getId(), ((ExecuteFlowTemplateAction) saved(summary.getPath()).getTouchObject(0, 0).getActions().get(0)).getFlowId());
		assertEquals("Score", CustomStateManager.getInstance().getStateById("score").getPrettyName());
	}
}
