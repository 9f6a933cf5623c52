/*
 * Checks that Hue actions, run from a pressed button or as a flow, reach the HueStandIn server
 * they name and leave the expected light states there. setUp starts two HueStandIn servers on free
 * local ports and registers one as the single bridge and the other in the list of paired bridges.
 * Each test builds actions with on(), which sets bridge, id and source type, then runs them either
 * by saving them as button 0,0 and pressing it, or through run(). The results are read back over
 * HTTP with light(), which returns the state object of one light.
 */
package app.integrations.hue;

import static app.integrations.hue.FlowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.utilities.Pref;
import app.integrations.hue.actions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.HueStandIn;

/** The Hue actions of a pressed button change the lights, rooms and scenes of the bridge stand-in. */
class HueTest {

	/**
	 * host:port of the bridge set as the single bridge.
	 */
	static String bridge;
	/**
	 * host:port of the bridge listed among the paired bridges; the first test expects it to stay
	 * untouched.
	 */
	static String second;

	@BeforeAll
	static void setUp() throws Exception {
		// Must run before the Pref calls: it prepares the data folder and the device socket that
		// the program uses.
		start();
		bridge = "127.0.0.1:" + bridge();
		second = "127.0.0.1:" + bridge();
		// one bridge in the single-bridge settings, one in the list of paired bridges; loaded as the splash does
		Pref.get().setHueBridgeIp(bridge);
		Pref.get().setHueBridgeName("standin-hue-user");
		Pref.get().setHueConnectedBridges(new JSONArray().put(new JSONObject().put("ip", second).put("username", "standin-hue-user")).toString());
		PhilipsHueApi.load(null);
	}

	static int bridge() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// HueStandIn.main starts the server on the port just released by the probe socket.
		HueStandIn.main(new String[] { "" + port });
		return port;
	}

	/**
	 * Returns the same action with its type kept, so the caller can go on with setters that only
	 * that subclass has.
	 */
	static <T extends HueAction> T on(T action, String ip, String id, int type) {
		action.setBridge(ip);
		action.setLightId(id);
		action.setSourceType(type);
		return action;
	}

	/** The state of a light as the bridge reports it. */
	static JSONObject light(String ip, String id) {
		// Checked exceptions are wrapped so light() can be called inside await()'s Supplier, which
		// cannot throw them.
		try {
			String json = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + ip + "/api/standin-hue-user/lights/" + id))
					.build(), HttpResponse.BodyHandlers.ofString()).body();
			return new JSONObject(json).getJSONObject("state");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void aPressSetsScenesColoursBrightnessTemperatureEffectsAndAlerts() throws Exception {
		HueSetSceneAction scene = new HueSetSceneAction();
		scene.setBridge(bridge);
		// The scene action takes its scene and group through updateData under the keys kSceneId
		// and kSceneGroup.
		scene.updateData("kSceneId", "Relax0000000001");
		scene.updateData("kSceneGroup", "1");
		HueChangeBrightnessAction brighter = on(new HueChangeBrightnessAction(), bridge, "1", HueSource.TYPE_LIGHT);
		brighter.setChangeValue(10);
		HueChangeColorTemperatureAction cooler = on(new HueChangeColorTemperatureAction(), bridge, "1", HueSource.TYPE_LIGHT);
		cooler.setChangeValue(10);
		HueSetAlertAction alert = on(new HueSetAlertAction(), bridge, "1", HueSource.TYPE_LIGHT);
		HueLightSetColorAction blue = on(new HueLightSetColorAction(), bridge, "2", HueSource.TYPE_LIGHT);
		blue.setLightColor(0xff0000ff);
		HueSetEffectAction loop = on(new HueSetEffectAction(), bridge, "2", HueSource.TYPE_LIGHT);
		HueSetBrightnessAction half = on(new HueSetBrightnessAction(), bridge, "2", HueSource.TYPE_ROOM); // Bedroom: 3 and 4
		half.setBrightness(50);
		HueSetColorTemperatureAction warm = on(new HueSetColorTemperatureAction(), bridge, "3", HueSource.TYPE_LIGHT);
		warm.setKelvin(2500);
		HueLightOnOffAction off = on(new HueLightOnOffAction(), bridge, "4", HueSource.TYPE_LIGHT);
		off.setTurnLightOn(false);
		// Saves all nine actions as the flow of button 0,0 on the main page; press() then sends
		// the BTN message that runs them.
		button(0, 0, scene, brighter, cooler, alert, blue, loop, half, warm, off);

		press(0, 0);

		// each action sends its request on its own: wait until the last of them has landed
		await("the lights' state after the flow", () -> {
			try {
				assertLights();
				return true;
			} catch (AssertionError notYet) {
				return false;
			}
		});
		assertLights();
		assertEquals(false, light(second, "1").getBoolean("on")); // the other bridge was not touched
	}

	private void assertLights() {
		JSONObject four = light(bridge, "4"); // one read: the room's brightness turns it on before it is turned off
		assertEquals(false, four.getBoolean("on"));
		// The room brightness of 50% gives 254 × 0.5 = 127.
		assertEquals(127, four.getInt("bri"));
		JSONObject one = light(bridge, "1");
		assertEquals(true, one.getBoolean("on"));
		assertEquals(144 + 25, one.getInt("bri")); // the scene's 144, then 10% of 254 more
		assertEquals(447 - 35, one.getInt("ct")); // 10% of 153..500 mired cooler
		// lselect is the alert value the bridge reports after HueSetAlertAction.
		assertEquals("lselect", one.getString("alert"));
		JSONObject two = light(bridge, "2");
		// The hue, saturation and brightness reported for the colour set by
		// HueLightSetColorAction.
		assertEquals(43690, two.getInt("hue"));
		assertEquals(254, two.getInt("sat"));
		assertEquals(254, two.getInt("bri"));
		assertEquals("colorloop", two.getString("effect"));
		JSONObject three = light(bridge, "3");
		// Light 3 is in the room set to 50%, so it is on with brightness 127.
		assertEquals(true, three.getBoolean("on"));
		assertEquals(127, three.getInt("bri"));
		// 2500 K as mired: 1,000,000 / 2500 = 400.
		assertEquals(400, three.getInt("ct"));
	}

	@Test
	void actionsReachTheBridgeTheyNameAndZeroBrightnessOrNoEffectSwitchOff() throws Exception {
		HueLightOnOffAction zoneOn = on(new HueLightOnOffAction(), second, "3", HueSource.TYPE_ZONE); // Desk: 2 and 3
		HueSetEffectAction loop = on(new HueSetEffectAction(), second, "2", HueSource.TYPE_LIGHT);
		// run() loads the actions again from their JSON and waits up to 30 s for the flow thread
		// to end, so the reads that follow need no await.
		run(zoneOn, loop);
		assertEquals(true, light(second, "3").getBoolean("on"));
		assertEquals("colorloop", light(second, "2").getString("effect"));

		HueSetEffectAction none = on(new HueSetEffectAction(), second, "2", HueSource.TYPE_LIGHT);
		none.setState(HueSetEffectAction.STATE_NONE);
		HueSetBrightnessAction zero = on(new HueSetBrightnessAction(), second, "3", HueSource.TYPE_LIGHT);
		zero.setBrightness(0);
		run(none, zero);
		// STATE_NONE ends the effect but leaves the light on.
		assertEquals("none", light(second, "2").getString("effect"));
		assertEquals(true, light(second, "2").getBoolean("on"));
		// A brightness of zero turns the light off instead of storing it, so the bridge still
		// reports 254.
		assertEquals(false, light(second, "3").getBoolean("on"));
		assertEquals(254, light(second, "3").getInt("bri"));
	}
}
