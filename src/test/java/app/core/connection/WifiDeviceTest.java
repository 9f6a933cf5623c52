/*
 * Starts the program's Wi-Fi server with a "Start" page set as the default page, holding a titled
 * button with an icon written to the icons folder. Requests go through DeviceKit; answers come
 * back directly, while pages and images arrive later as pushes whose text starts with "ufp=" or
 * "ui=". Each test notes the push count first, so only pushes that follow its own request are
 * searched.
 */
package app.core.connection;

import static app.core.connection.DeviceKit.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.utilities.Pref;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A device connects over Wi-Fi, is sent its page (the default page) and the icons it asks for. */
class WifiDeviceTest {

	/**
	 * Arbitrary bytes written as the icon file; the test only checks that they come back
	 * unchanged.
	 */
	static byte[] icon = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

	@BeforeAll
	static void setUp() throws Exception {
		prepare();
		page("(main)");
		String start = page("Start");
		// The icons folder may not exist yet, and Files.write would fail without it.
		new File(Api.getIconsDir()).mkdirs();
		Files.write(new File(Api.getIconsDir(), "star.png").toPath(), icon);
		button(start, 1, 0, b -> {
			b.setTitle("Mute");
			b.setImage("star.png");
		});
		// Makes Start, not (main), the page a device that asks for its current page receives.
		Pref.get().setDefaultPage(start); // as the page list's "default page" does
		startServer();
	}

	@Test
	void theDeviceGetsItsPageAndTheIconItAsksFor() throws Exception {
		int from = pushes.size();
		JSONObject answer = request(message("PAGE", new JSONObject().put("pageId", "getCurrentPage"), false));
		assertEquals(1, answer.getInt("COMMUNICATION_RESULT_CODE"));
		assertEquals(MainJavaFXApp.app_version_code, answer.getInt("TPDV"));
		// awaitPush looks only at pushes after from that start with "ufp=".
		JSONObject page = pageOf(awaitPush(from, "ufp="));
		assertEquals("Start", page.getString("KEY_TITLE"));
		// Rows come first: button(start, 1, 0) is read as row 0, column 1.
		JSONObject mute = page.getJSONArray("BUTTONS").getJSONArray(0).getJSONObject(1);
		assertEquals("Mute", mute.getString("T"));
		assertEquals("star.png", mute.getString("I"));

		from = pushes.size();
		send("IMG", new JSONObject().put("imageName", "star.png").put("x", 1).put("y", 0));
		// Drops the three characters of "ui=" to leave the JSON body.
		JSONObject image = new JSONObject(awaitPush(from, "ui=").substring(3));
		assertEquals("star.png", image.getString("COMMUNICATION_RESULT_IMAGE_NAME"));
		assertEquals(1, image.getInt("x"));
		// A MIME decoder is used so that line breaks in the Base64 text do not stop decoding.
		assertArrayEquals(icon, Base64.getMimeDecoder().decode(image.getString("COMMUNICATION_RESULT_IMAGE")));
	}

	@Test
	void pingsAnswerPongAndUpdateTheDeviceInfoAndMissingIconsAreNotSent() throws Exception {
		// A bare "pingtp" line, not wrapped in a message, still gets pongtp back.
		assertEquals("pongtp", request("pingtp").getString("COMMUNICATION_RESULT_EXRA_STRING"));
		// name is the DeviceKit device name sent with the next message; the assertions show the
		// program stores it.
		name = "Tablet";
		assertEquals("pongtp", send("PING", new JSONObject().put("ping", "pingtp")));
		assertEquals("Tablet", Api.deviceConnected.getDeviceName());
		assertEquals(1280, Api.deviceConnected.getDeviceButtonFieldWidth());
		assertTrue(Api.deviceConnected.isMinimum(300, 999));

		int from = pushes.size();
		send("IMG", new JSONObject().put("imageName", "gone.png").put("x", 0).put("y", 0));
		send("IMG", new JSONObject().put("imageName", "star.png").put("x", 0).put("y", 0));
		awaitPush(from, "ui=");
		// Waits past the first image push so that a late push for gone.png would still be counted.
		Thread.sleep(300);
		assertEquals(1, pushes.stream().skip(from).filter(p -> p.startsWith("ui=")).count(), "only the icon that exists");
	}
}
