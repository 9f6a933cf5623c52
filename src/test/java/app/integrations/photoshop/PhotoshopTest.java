/*
 * Drives the Photoshop integration against PhotoshopStandIn, which runs on a free port, and checks
 * the results through the text it prints. setUp tees System.out into the shared buffer out.
 * photoshop() reads back the newest state line from it, and tool() reads the program's
 * current-tool state. The ordered first test makes the connection with the corrected password, and
 * the other tests rely on that connection.
 */
package app.integrations.photoshop;

import static app.integrations.hue.FlowKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.HandleStateChangesService;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.PhotoshopStandIn;

/** Photoshop's Remote Connection stand-in runs the layer, tool, colour and brush actions; the tool-changed event. */
@TestMethodOrder(OrderAnnotation.class)
class PhotoshopTest {

	/** What the stand-in prints: each script it ran, then Photoshop's state after it. */
	static final StringBuffer out = new StringBuffer();

	@BeforeAll
	static void setUp() throws Exception {
		start();
		// The real console is kept, so output still shows while each byte is also appended to out
		// as one char.
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				out.append((char) b);
			}
		}, true));
		int port = freePort();
		Thread photoshop = new Thread(() -> {
			try {
				PhotoshopStandIn.main(new String[] { "secret", "" + port });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		photoshop.setDaemon(true);
		photoshop.start();
		Pref.get().setPhotoshopIp("127.0.0.1");
		Pref.get().setPhotoshopPort(port);
		// This is not the password PhotoshopStandIn was started with, so the first test can see
		// the refusal before it sets the right one.
		Pref.get().setPhotoshopPassword("wrong");
		new HandleStateChangesService().start();
		Photoshop.get(); // as ServerThread starts it
	}

	@Test
	@Order(1)
	void aCorrectedPasswordIsUsedAtTheNextConnection() throws Exception {
		await("the wrong password refused", () -> out.toString().contains("wrong password"));
		Pref.get().setPhotoshopPassword("secret");
		// The current tool only arrives over a working connection, so this shows that the new
		// password was used.
		await("the current tool from Photoshop", () -> "paintbrushTool".equals(tool()));
	}

	static String tool() {
		return state(Photoshop.STATE_CURRENT_TOOL);
	}

	/** Photoshop's state after the last script. */
	static String photoshop() {
		String[] lines = out.toString().split("\n");
		for (int i = lines.length - 1; i >= 0; i--) {
			// The scan runs from the end, so the newest state wins. 9 is the length of "] state:
			// ", so the substring starts just after that marker.
			if (lines[i].contains("] state: ")) {
				return lines[i].substring(lines[i].indexOf("] state: ") + 9);
			}
		}
		// Empty until a state line has been printed.
		return "";
	}

	@Test
	void aPressEditsTheLayerAndColourAndTheToolChangeRunsTheEventFlow() throws Exception {
		// button 0,1: when the tool becomes the eraser, the background colour turns blue-grey
		button(0, 1, List.of(), List.of(load("PS_ON_CURRENT_TOOL_EVENT", "kT", "eraserTool", "kC", 0),
				load("PS_SET_CURRENT_COLOR", "kFB", 1, "kC", 0x336699)));
		button(1, 1, load("PS_SET_TEXT_LAYER_CONTENT", "kTC", "Say \"hi\""), load("PS_ADD_NEW_LAYER"),
				load("PS_SET_OPACITY_CURRENT_LAYER", "kOV", 40), load("PS_SET_FILL_CURRENT_LAYER", "kOV", 60),
				load("PS_SET_BLENDMODE_CURRENT_LAYER", "kBV", 5), load("PHOTOSHOP_SET_CURRENT_LAYER_VISIBILITY", "kA", 2),
				load("PS_LOCK_CURRENT_LAYER", "kSB", true), load("PS_SET_CURRENT_COLOR", "kFB", 0, "kC", 0xff8000),
				load("PS_SET_CURRENT_TOOL", "kT", "eraserTool"));

		// Runs button 1,1's nine actions. The last one selects the eraser, which should set off
		// the event flow of button 0,1.
		press(1, 1);

		// Waits on the event flow's colour: 0x336699 splits into 0x33, 0x66 and 0x99, which are
		// 51, 102 and 153.
		await("the event flow", () -> photoshop().contains("background [51, 102, 153]"));
		assertEquals("eraserTool", tool());
		assertTrue(photoshop().startsWith("tool eraserTool, "));
		// The comparison starts at "layers [". The new Layer 1 carries opacity 40 and fill 60 from
		// the press, and the foreground 0xff8000 gives [255, 128, 0].
		assertEquals("layers [Layer 1 opacity 40 fill 60 MULTIPLY hidden locked, "
				+ "Title (text \"Say \"hi\"\") opacity 100 fill 100 NORMAL, Background opacity 100 fill 100 NORMAL locked], "
				+ "active 0, foreground [255, 128, 0], background [51, 102, 153], notifiers true, dialogs off false",
				photoshop().substring(photoshop().indexOf("layers [")));
	}

	@Test
	void cyclingUsesTheCurrentToolAndSliderAndBrushInfoMeetOnTheSameScale() throws Exception {
		// the mixer brush is the last of the brush group: the next is the first
		run(load("PS_SET_CURRENT_TOOL", "kT", "wetBrushTool"));
		await("mixer brush", () -> "wetBrushTool".equals(tool()));
		// The cycle action has no tool argument, so it has to start from the tool set just before.
		run(load("PS_CYCLE_CURRENT_TOOL_GROUP"));
		await("the first tool of the group", () -> "paintbrushTool".equals(tool()));

		// a slider on the brush size: 80% is 270 px, and the brush Photoshop reports (after a tool change) is 80% again
		TemplatePage page = PageManager.get().getPage(MAIN);
		TouchObject slider = page.getTouchObject(2, 1);
		slider.setTitle("Brush");
		slider.setControlType(2);
		slider.setConnectors(new ArrayList<>(List.of(load("PS_SET_CURRENT_BRUSH_SIZE"))));
		// Saving and reloading the page lets the slider message below find the edited touch
		// object.
		page.save();
		PageManager.get().reloadPage(MAIN);
		// Sends the SLI message a client sends when the slider at 2,1 moves to 80.
		send("SLI", new JSONObject().put("x", 2).put("y", 1).put("value", 80), false, null);
		await("brush size set", () -> out.toString().contains("masterDiameter\"), charIDToTypeID('#Pxl'), 270)"));
		// Switching to the pencil and back is the tool change after which Photoshop reports the
		// brush.
		run(load("PS_SET_CURRENT_TOOL", "kT", "pencilTool"), load("PS_SET_CURRENT_TOOL", "kT", "paintbrushTool"));
		await("the brush reported as a slider value", () -> StateAwarenessManager.getInstance().getConnectorState("ps_brush_radius") == 8000);
	}
}
