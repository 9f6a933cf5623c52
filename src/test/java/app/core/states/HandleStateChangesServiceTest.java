package app.core.states;

import static app.core.states.StatesTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.api.actions.ActionFactory;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.customstates.CustomStateManager;
import app.utils.StateStore;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job 37: button events. A press on the device sets a custom state; another button's "on custom state" event runs
 * its actions, and a third button's auto-updating title follows the state on the device.
 */
class HandleStateChangesServiceTest {

	static JSONObject action(String json) {
		return new JSONObject(json);
	}

	static void add(java.util.List<app.core.api.actions.BaseAction> list, JSONObject json) {
		list.add(ActionFactory.getActionFromJsonString(json.toString()));
	}

	@Test
	void customStateEventRunsTheButtonsActionsAndAutoTextFollows() throws Exception {
		startProgram();
		CustomStateManager.getInstance().addAndSave("mood", "Mood", "calm");
		File out = new File(data, "event-out.txt");
		Files.writeString(out.toPath(), "");

		device("PAGE", new JSONObject().put("pageId", "getCurrentPage"), true);
		TemplatePage page = PageManager.get().getPage(StateStore.getInstance().getSession().getCurrentPagePath());
		TouchObject setter = page.getTouchObject(0, 0);
		add(setter.getActions(), new JSONObject().put("KEY_TYPE", "SET_CUSTOM_STATE_ACTION").put("kSI", "mood").put("kSV", "happy"));
		TouchObject listener = page.getTouchObject(1, 0);
		add(listener.getEvents(), new JSONObject().put("KEY_TYPE", "ON_STATE_AWARENESS_CHANGE").put("KEY_STATE_ID", "mood")
				.put("KEY_STATE", "happy").put("kICustom", true).put("kCSC", 0));
		add(listener.getEvents(), new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE").put("KEY_FP", out.getPath())
				.put("KEY_TV", "mood is ${value:mood}"));
		add(page.getTouchObject(2, 0).getEvents(), new JSONObject().put("KEY_TYPE", "AUTO_UPDATE_EVENT").put("kTxt", "Mood: ${value:mood}"));
		page.save();

		device("PAGE", new JSONObject().put("pageId", "getCurrentPage"), true);
		waitFor("the auto text on the device", () -> pushes.stream().anyMatch(p -> p.startsWith("upkg=") && p.contains("Mood: calm")));

		device("BTN", new JSONObject().put("x", 0).put("y", 0), true);
		waitFor("the event's action", () -> readQuietly(out).equals("mood is happy"));
		waitFor("the new auto text", () -> pushes.stream().anyMatch(p -> p.startsWith("upkg=") && p.contains("Mood: happy")));
		assertEquals("happy", StateAwarenessManager.getInstance().getStateById("mood").get());
	}

	static String readQuietly(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}
}
