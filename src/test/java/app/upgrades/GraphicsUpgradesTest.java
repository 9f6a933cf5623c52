package app.upgrades;

import static app.integrations.hue.FlowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.objects.TouchObject;
import app.core.views.TouchButton;

import javafx.scene.layout.StackPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The graphics upgrade actions restyle the pressed button and its page on the device; the editor draws the looks. */
class GraphicsUpgradesTest {

	@BeforeAll
	static void setUp() throws Exception {
		start();
		// The device reports MAIN as its shown page; the packages checked below must carry it as
		// pageTitle.
		send("PAGE", new JSONObject().put("pageId", MAIN), false, null);
	}

	/** Upgrade data as the editors save it: the option and its settings. */
	static String data(int option, JSONObject settings) {
		// Each setting becomes a one-key object of its own in data.array, e.g. kT 5 gives
		// {"kT":5}. Their order follows the JSONObject's key set, so gudata is compared only with
		// a string from this same call.
		JSONArray array = new JSONArray();
		settings.keySet().forEach(key -> array.put(new JSONObject().put(key, settings.get(key))));
		return new JSONObject().put("optionId", option).put("data", new JSONObject().put("array", array)).toString();
	}

	/** The package of the given type the device got. */
	static JSONObject pushed(String type) throws InterruptedException {
		// Pushes that start with "upkg=" carry a JSON array of packages after those 5 characters;
		// the first package of the asked type is taken, null while none has arrived.
		return await("a device update " + type, () -> pushes.stream().filter(p -> p.startsWith("upkg=")).map(p -> new JSONArray(p.substring(5)))
				.flatMap(a -> a.toList().stream().map(o -> new JSONObject((java.util.Map<?, ?>) o)))
				.filter(o -> o.getString("type").equals(type)).findFirst().orElse(null));
	}

	@Test
	void aPressRestylesItsButtonAndItsPageOnTheDevice() throws Exception {
		// Button upgrade 101 with option 1 and page upgrade 201 with option 3, both as actions of
		// the button at 2,1.
		String edge = data(1, new JSONObject().put("kT", 5).put("kC", "#FFFF0000").put("kM", 2));
		String rgb = data(3, new JSONObject().put("kBS", 4).put("kS", 3));
		button(2, 1, load("CHANGE_GU_SETTINGS_ACTION", "kUI", 101, "kUD", edge),
				load("CHANGE_GU_PAGE_SETTINGS_ACTION", "kUI", 201, "kUD", rgb));

		press(2, 1);

		JSONObject button = pushed("updateGU");
		assertEquals(2, button.getInt("btnX"));
		assertEquals(1, button.getInt("btnY"));
		assertEquals(MAIN, button.getString("pageTitle"));
		assertEquals(101, button.getInt("guid"));
		assertEquals(edge, button.getString("gudata"));
		JSONObject page = pushed("updatePageGU");
		assertEquals(MAIN, page.getString("pageTitle"));
		assertEquals(201, page.getInt("guid"));
		assertEquals(rgb, page.getString("gudata"));
	}

	/** Draws the button with the upgrade as the editor's grid does; returns its background. */
	static StackPane draw(TouchButton view, int upgrade, String data) throws Exception {
		TouchObject button = new TouchObject();
		button.setGraphicsUpgradeId(upgrade);
		button.setGraphicsUpgradeData(data);
		TestHost.onFx(() -> view.setVisualsFrom(button, 200, 100, 0, 0, false, 1, 200, 5f));
		return (StackPane) view.getChildren().get(0);
	}

	@Test
	void theEditorDrawsEdgeRgbAndRetroLooksAndANewLookEndsTheRgbAnimation() throws Exception {
		TestHost.startFx();
		TouchButton view = new TouchButton();
		// Upgrade 201 with option 1 runs the RGB animation; a changed style shows its frames run,
		// and the next draw has to end them.
		StackPane background = draw(view, 201, data(1, new JSONObject().put("kT", 4).put("kR", 10).put("kM", 0).put("kS", 10)));
		String first = background.getStyle();
		assertTrue(first.contains("-fx-border-radius: 10;-fx-border-width: 4;"), first);
		await("the colours to run", () -> !background.getStyle().equals(first));

		// the colour as the device keeps it (#AARRGGBB) drawn as CSS (#RRGGBBAA); 5% border, 10% margin of 100 px
		draw(view, 101, data(1, new JSONObject().put("kT", 5).put("kC", "#80FF0000").put("kM", 10)));
		String edge = background.getStyle();
		assertTrue(edge.endsWith("-fx-border-color: #FF000080;-fx-border-width: 5;"), edge);
		// 180 = 200 - 2 × 10 and 80 = 100 - 2 × 10: the margin comes off both sides.
		assertEquals(180, background.getPrefWidth());
		assertEquals(80, background.getPrefHeight());
		Thread.sleep(300); // frames of a still running RGB animation would restyle it
		assertEquals(edge, background.getStyle());

		draw(view, 501, data(1, new JSONObject().put("kC", "#FF3366CC").put("kO", "Left")));
		// #FF3366CC is drawn as #3366CCFF, the alpha moved to the end.
		assertEquals("-fx-background-color: #3366CCFF;-fx-background-radius: 50 0 0 50;", background.getStyle());
	}
}
