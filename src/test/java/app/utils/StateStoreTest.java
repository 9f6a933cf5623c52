package app.utils;

import static app.core.states.StatesTestKit.*;

import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.states.customstates.CustomStateManager;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Dynamic text in an action. A press on the device runs "write to file" with a date code, a custom state,
 * OBS and Twitch codes; the file gets their current values.
 */
class StateStoreTest {

	@Test
	void aPressWritesTheCurrentValuesOfTheCodes() throws Exception {
		startProgram();
		File out = newFile("dynamic-out.txt");
		CustomStateManager.getInstance().addAndSave("fav", "Fav", "blue");
		StateStore.getInstance().setStringState(StateStore.STATE_OBS_CPU, "12.25");
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_AMOUNT.id, "250");
		TemplatePage page = PageManager.get().getPage(Api.BASE_TEMPLATE_PATH);
		// Only the write-to-file action may run on this press.
		page.getTouchObject(0, 0).getActions().clear();
		page.getTouchObject(0, 0).getActions().add(action("WRITE_TO_FILE", "KEY_FP", out.getPath(),
				"KEY_TV", "$date_numeric|${value:fav}|$obs_cpu_nodigits|$obs_cpu|$twitch_last_bits_amount"));

		device("BTN", new JSONObject().put("x", 0).put("y", 0), true);
		String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		// $obs_cpu_nodigits drops the decimals (12); $obs_cpu keeps two, formatted with the
		// default locale as the program does.
		waitFor("the written text", () -> read(out).equals(today + "|blue|12|" + String.format("%.2f", 12.25) + "|250"));
	}
}
