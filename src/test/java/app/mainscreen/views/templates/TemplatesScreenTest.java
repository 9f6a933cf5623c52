/*
 * Drives the round trip through the running program, starting from the templates tab. There it
 * creates a template named Greet in the flow editor, with one step built by append(out, "hi ").
 * The template is bound to the button at 0,0 of the current page, and that button is pressed from
 * the device side. Every run appends to the same file, so its content counts the runs: "hi " after
 * the first press and "hi hi " after the imported page is pressed. Between the two presses the
 * page is exported with its flows and the template is deleted, so the second run can only use the
 * flow the import brought back.
 */
package app.mainscreen.views.templates;

import static app.core.states.StatesTestKit.*;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.ApiUtils;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;

import javafx.scene.Parent;
import javafx.scene.control.TextField;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A flow template made in the templates screen runs from a button's "run flow" action; the page exported
 * with its flows still runs it after the template was deleted and the page imported again.
 */
class TemplatesScreenTest {

	@Test
	void createRunDeleteAndCarryAFlowTemplateWithItsPage() throws Exception {
		startProgram();
		File out = newFile("template-out.txt");
		Parent screen = openTab(3);
		assertTrue(screen instanceof TemplatesScreen, "the templates tab shows " + screen);

		click(fx(() -> button(screen, Messages.getString("TemplatesScreen.btn_add_template"))));
		FlowEditorStage editor = window(FlowEditorStage.class);
		fx(() -> {
			beside(editor.getScene().getRoot(), "FlowEditorStage.label_name", TextField.class).setText("Greet");
			editor.addAction(append(out, "hi "));
			return null;
		});
		fx(() -> {
			button(editor.getScene().getRoot(), Messages.getString("General_save")).fire();
			return null;
		});
		// Waiting for both the view and flows.dat means the template is shown and written before
		// its id is read on the next line.
		waitFor("the template's view", () -> shows(screen, "Greet") && new File(data, "flows.dat").exists());
		FlowTemplate greet = TemplateManager.get().getFlowByName("Greet");

		// a button runs it
		device("PAGE", new JSONObject().put("pageId", "getCurrentPage"), true);
		// The page edited is the one the session reports as current, so the BTN press at 0,0 below
		// lands on the button that was given the action.
		TemplatePage page = PageManager.get().getPage(StateStore.getInstance().getSession().getCurrentPagePath());
		page.getTouchObject(0, 0).getActions().clear();
		page.getTouchObject(0, 0).getActions().add(action("EXECUTE_TEMPLATE_ACTION", "kFI", greet.getId()));
		page.save();
		device("BTN", new JSONObject().put("x", 0).put("y", 0), true);
		waitFor("the template's flow", () -> read(out).equals("hi "));

		// exported with its flows, the template deleted, the page imported
		File export = page.export("carried", false, true, false, false, false);
		click(fx(() -> button(screen, Messages.getString("TemplateView.btn_delete"))));
		// The delete asks for confirmation, and the wait then checks both the manager and the
		// screen.
		answerYes();
		waitFor("the template deleted", () -> TemplateManager.get().getTemplates().isEmpty() && !shows(screen, "Greet"));
		assertNull(TemplateManager.get().getFlowByName("Greet"));

		// The returned path is sent as pageId below, so the next press runs on the imported page.
		String imported = ApiUtils.importPageV2(export, false, true, false, false, false).getPath();
		assertTrue(TemplateManager.get().hasTemplateWithName("Greet"), "the flow came with the page");
		device("PAGE", new JSONObject().put("pageId", imported), true);
		device("BTN", new JSONObject().put("x", 0).put("y", 0), true);
		waitFor("the imported page running the carried flow", () -> read(out).equals("hi hi "));
	}
}
