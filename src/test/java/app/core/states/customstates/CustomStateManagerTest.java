package app.core.states.customstates;

import static app.core.states.StatesTestKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestHost;
import app.core.states.StateAwarenessManager;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Custom states (states.tp) and flow templates (flows.dat) saved in one session come back in the next one:
 * states with their edits and colours, registered with their default value, templates with their flow.
 */
class CustomStateManagerTest {

	/** Forgets a manager as a program restart does; the next get() loads from the data folder. */
	static void restart(Class<?> manager) throws Exception {
		// Each manager must have a static field named exactly "instance". A static field ignores
		// the null target of set.
		java.lang.reflect.Field instance = manager.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	void statesAndTemplatesSavedInOneSessionLoadInTheNext() throws Exception {
		prepare();
		TestHost.startFx();
		CustomStateManager states = CustomStateManager.getInstance();
		states.addAndSave("b", "Zeta", "1");
		states.addAndSave("a", "Alpha", "2");
		states.updateColorAndSave("a", "#d81717");
		states.updateAndSave("b", "Zed", "3");
		// "c" is removed again at once, so it must not come back after the restart.
		states.updateAndSave("c", "Gone", "4");
		states.removeStateById("c");
		FlowTemplate greet = new FlowTemplate();
		greet.setId(77);
		greet.setName("Greet");
		greet.setFlow(new ArrayList<>(List.of(append(new File(data, "t.txt"), "hi"))));
		TemplateManager.get().addAndSave(greet);

		// All three are forgotten together, so the next getInstance or get reads states.tp and
		// flows.dat from the data folder.
		restart(CustomStateManager.class);
		restart(StateAwarenessManager.class);
		restart(TemplateManager.class);
		states = CustomStateManager.getInstance();
		// The expected order is Alpha then Zed, not the order in which "b" and "a" were added.
		assertEquals(List.of("Alpha", "Zed"), states.getStateStringList());
		assertEquals("#d81717", states.getStateById("a").getColor());
		// State "b" is registered again with its edited value "3", not the first value "1".
		assertEquals("3", StateAwarenessManager.getInstance().getStateById("b").get());
		FlowTemplate loaded = TemplateManager.get().getFlowById(77);
		assertEquals("Greet", loaded.getName());
		assertEquals(greet.getFlow().get(0).toJson().toString(), loaded.getFlow().get(0).toJson().toString());
	}
}
