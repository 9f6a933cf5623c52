/*
 * Exercises GlobalEventManager directly, without its screen. Each event is a GlobalEventModel that
 * fires when a custom state takes a value, and trigger sets another value first so every call is a
 * change. The Pro gate comes from deviceReportsPro, cooldown refusals are collected from
 * GlobalEventTriggeredButStillCoolingDownMsg posts on PubSub, and getTriggeredInSession counts the
 * runs. All tests share one manager, program and subscriber, so each test uses its own state ids
 * and event ids.
 */
package app.mainscreen.views.globalevents;

import static app.core.states.StatesTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.api.actions.BaseAction;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.mainscreen.views.globalevents.msg.GlobalEventTriggeredButStillCoolingDownMsg;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of GlobalEventManager: the Pro gate (from the device's message), cooldown, pause, queues, and events
 * saved to states.dat coming back with their settings.
 */
class GlobalEventManagerTest {

	/**
	 * A CopyOnWriteArrayList, so the subscriber can add to it while the test reads it, whatever
	 * thread either runs on.
	 */
	static final List<Integer> coolingDown = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void prepareHost() throws Exception {
		prepare();
		TestHost.startFx();
		// Registered once for the whole class; Guava's @Subscribe matches the method to the
		// message by its parameter type.
		PubSub.get().register(new Object() {
			@Subscribe
			public void on(GlobalEventTriggeredButStillCoolingDownMsg msg) {
				coolingDown.add(msg.getId());
			}
		});
	}

	static GlobalEventModel event(int id, String stateId, String value, BaseAction... flow) {
		// Creates the watched custom state, starting at none, before the event that depends on it.
		CustomStateManager.getInstance().addAndSave(stateId, stateId, "none");
		// Comparison 0 with the given value; the flow is copied into a mutable list for the model.
		GlobalEventModel model = new GlobalEventModel(id, "event " + id, onCustomState(stateId, 0, value), new ArrayList<>(List.of(flow)));
		GlobalEventManager.get().addAndSave(model);
		return model;
	}

	static void trigger(String stateId, String value) {
		// Setting another value first makes the second update a real change, so the same value
		// given twice in a row still triggers.
		StateAwarenessManager.getInstance().updateState(stateId, "other");
		StateAwarenessManager.getInstance().updateState(stateId, value);
	}

	@Test
	void runsOnlyWithProAndNotWhileCoolingDownOrPaused() throws Exception {
		File out = newFile("gate-out.txt");
		GlobalEventModel model = event(11, "mood", "happy", append(out, "x"));
		// A cooldown of 60000 puts the second trigger below inside it.
		model.setCooldownTime(60000);

		// Without Pro the event does not run at all.
		deviceReportsPro(false);
		trigger("mood", "happy");
		assertEquals(0, model.getTriggeredInSession(), "runs without Pro");

		deviceReportsPro(true);
		trigger("mood", "happy");
		trigger("mood", "happy");
		assertEquals(1, model.getTriggeredInSession(), "second run inside the cooldown");
		// The refused run is reported once, with the event's id.
		assertEquals(List.of(11), coolingDown);

		// Cooldown is turned off so that only the pause decides the next runs.
		model.setCooldownTime(0);
		// After toggleEvent(11, 1) the trigger does not run; after toggleEvent(11, 3) it runs
		// again.
		GlobalEventManager.get().toggleEvent(11, 1);
		trigger("mood", "happy");
		assertEquals(1, model.getTriggeredInSession(), "runs while paused");
		GlobalEventManager.get().toggleEvent(11, 3);
		trigger("mood", "happy");
		assertEquals(2, model.getTriggeredInSession());
		// The flow's output is written apart from the trigger count, so it is waited for.
		waitFor("two runs of the flow", () -> read(out).equals("xx"));
	}

	@Test
	void eventsOfOneQueueRunOneAfterTheOther() throws Exception {
		deviceReportsPro(true);
		File out = newFile("queue-out.txt");
		for (int id : new int[] { 21, 22 }) {
			// Each flow appends a, runs a timer action with value 400, then appends b; both events
			// share queue 3.
			event(id, "lane", "go", append(out, "a"), action("TIMER_ACTION", "KEY_TIMER_VALUE", 400, "TT", 0, "kTS", 1), append(out, "b"))
					.setQueueIndex(3);
		}
		trigger("lane", "go");
		waitFor("both queued flows", () -> read(out).length() == 4);
		// Sharing a queue, the second flow starts only after the first ends, which gives abab
		// rather than a mix such as aabb.
		assertEquals("abab", read(out));
	}

	@Test
	void aCheerAtEitherEndOfTheBitsRangeRunsTheEvent() throws Exception {
		deviceReportsPro(true);
		OnNewTwitchBitsEvent bits = new OnNewTwitchBitsEvent();
		// A range from 100 to 500; cheers of exactly 100 and of exactly 500 check that both ends
		// count.
		bits.fromJsonString(new JSONObject().put("kAmount", 100).put("kAmountEnd", 500).toString());
		GlobalEventModel model = new GlobalEventModel(41, "bits", bits, new ArrayList<>());
		model.setCooldownTime(0);
		GlobalEventManager.get().addAndSave(model);
		PubSub.get().post(new TwitchBitsMsg("ivy", 100).setEventType(OnNewTwitchBitsEvent.TYPE));
		PubSub.get().post(new TwitchBitsMsg("ivy", 500).setEventType(OnNewTwitchBitsEvent.TYPE));
		// Checked right after posting, so the count must already be updated when post returns.
		assertEquals(2, model.getTriggeredInSession());
	}

	@Test
	void savedEventsComeBackWithTheirSettings() throws Exception {
		GlobalEventModel model = event(31, "door", "open", append(new File(data, "x.txt"), "y"));
		model.setCooldownTime(1500);
		model.setQueueIndex(2);
		model.setEnabled(false);
		// Writes states.dat; load then replaces the events in memory with new objects read from
		// it.
		GlobalEventManager.get().save();

		GlobalEventManager.get().load();
		GlobalEventModel loaded = GlobalEventManager.get().getEvents().stream().filter(e -> e.getId() == 31).findFirst().get();
		// A different object shows that the event was read from the file, not kept from the old
		// list.
		assertTrue(loaded != model);
		assertEquals("event 31", loaded.getName());
		assertEquals(1500, loaded.getCooldownTime());
		assertEquals(2, loaded.getQueueIndex());
		assertFalse(loaded.isEnabled());
		assertEquals("door", ((app.categories.logic.events.OnStateAwarenessChangedEvent) loaded.getEvent()).getStateId());
		assertEquals(1, loaded.getFlow().size());
	}
}
