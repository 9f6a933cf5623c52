package app.core.dynamicvar;

import static app.core.states.StatesTestKit.prepare;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.utils.StateStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The replacement of codes in a text (StateStore.formatWithStateReplacement with the DynamicVarManager's groups):
 * a code that starts with another code is replaced first, and codes without a value follow their own rule.
 */
class DynamicVarManagerTest {

	@BeforeAll
	static void host() throws Exception {
		prepare();
	}

	@Test
	void aCodeStartingWithAnotherCodeIsReplacedFirst() {
		StateStore.getInstance().setStringState(StateStore.STATE_OBS_TOTAL_STREAM_TIME, "3725");
		StateStore.getInstance().setStringState(StateStore.STATE_OBS_FREE_DISC, "52000");
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, "ann");
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_MESSAGE.id, "hello");

		assertEquals("01:02:05 / 1:02:05", StateStore.formatWithStateReplacement("$obs_stream_time_full / $obs_stream_time"));
		assertEquals("52 GB, 52000 MB", StateStore.formatWithStateReplacement("$obs_free_disc_space_gb GB, $obs_free_disc_space MB"));
		assertEquals("ann said hello", StateStore.formatWithStateReplacement("$twitch_last_sub said " + States.TWITCH_LAST_SUB_MESSAGE.code));
	}

	@Test
	void codesWithoutAValue() {
		// no chat line yet: removed; no OBS stream: a dash; an unknown state: left as written
		assertEquals("[:]", StateStore.formatWithStateReplacement("[${twitch-chat0}:${twitch-sender0}]"));
		assertEquals("time -", StateStore.formatWithStateReplacement("time $obs_kb_per_sec"));
		assertEquals("x ${value:nothing}", StateStore.formatWithStateReplacement("x ${value:nothing}"));
	}
}
