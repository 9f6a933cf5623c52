package app.core.objects;

import static app.core.api.FlowHarness.mark;
import static app.core.connection.DeviceKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Without the Pro a device gets the main page and one other page; the Pro, as the device's own message
 * reports it (pUP), opens every page. The first test starts with a device that has seen no page yet.
 */
@TestMethodOrder(OrderAnnotation.class)
class TemplatePageFreeTierTest {

	static String first;
	static String second;
	static String third;

	@BeforeAll
	static void setUp() throws Exception {
		start();
		first = page("First");
		second = page("Second");
		third = page("Third");
	}

	/** Asks for the pages in turn (pro: the device's pUP), then for the main page; returns the titles pushed. */
	static List<String> shown(boolean pro, String... pageIds) throws Exception {
		int from = pushes.size();
		for (String id : pageIds) {
			send("PAGE", new JSONObject().put("pageId", id), pro);
		}
		requestPage(MAIN, pro);
		return titles(from);
	}

	static List<String> titles(int from) throws InterruptedException {
		Thread.sleep(300);
		return pushes.stream().skip(from).filter(p -> p.startsWith("ufp=")).map(p -> pageOf(p).getString("KEY_TITLE"))
				.collect(Collectors.toList());
	}

	@Test
	@Order(1)
	void aFreeDeviceGetsTheMainPageAndOneOtherAndAProDeviceEveryPage() throws Exception {
		assertEquals(List.of("First", "(main)", "First", "(main)"), shown(false, first, MAIN, second, first));
		assertEquals(List.of("Second", "Third", "(main)"), shown(true, second, third));
	}

	@Test
	@Order(2)
	void onlyThePurchaseFlagOpensPagesAndTheLastPageShownStaysTheFreeOne() throws Exception {
		shown(true, first, third); // with the Pro, Third was the last page shown
		String upgradesNoPro = new JSONObject(message("PAGE", new JSONObject().put("pageId", second), false))
				.put("pUI", new JSONObject().put("1", true).put("101", true)).toString();
		int from = pushes.size();
		request(upgradesNoPro);
		shown(false, first, third);
		assertEquals(List.of("Third", "(main)"), titles(from));
	}

	@Test
	@Order(3)
	void aRefusedPageLeavesThePressOnThePageTheDeviceShows() throws Exception {
		button(third, 0, 0, b -> b.addAction(mark(0x51)));
		button(first, 0, 0, b -> b.addAction(mark(0x52)));
		requestPage(third, false); // the free page
		send("PAGE", new JSONObject().put("pageId", first), false); // refused
		int lines = stub().size();
		send("BTN", xy(0, 0), false);
		await("Third's button", () -> stub().stream().skip(lines).anyMatch("doRawKeyPressUpV2 81 0"::equals));
	}
}
