package app.integrations.hue;
import static app.integrations.hue.FlowKit.*;
import java.util.List;
import org.junit.jupiter.api.Test;
class DbgTest {
	@Test
	void t() throws Exception {
		start();
		var b = load("PS_ON_CURRENT_TOOL_EVENT", "kT", "eraserTool", "kC", 0);
		System.out.println("DBG loaded " + b + " " + (b == null ? "" : b.toJsonString() + " ev " + b.isEvent()));
		var t = button(0, 1, List.of(), List.of(b, load("PS_SET_CURRENT_COLOR", "kFB", 1, "kC", 0x336699)));
		System.out.println("DBG events " + t.getEvents());
		System.out.println("DBG json " + app.core.pages.PageManager.get().getPage(MAIN).getTouchObject(0, 1).toJson());
	}
}
