/*
 * Builds .tpi icon packs as zip files and drives the icon picker of a visuals stage through them.
 * The two tests share one data folder and run in a fixed order. The first test imports a pack
 * through the picker's file chooser, clicks one icon and adds it. The second test imports another
 * pack directly, which gives two packs in total. It then checks that Add with no icon chosen is
 * refused, that one pack can be deleted after a yes answer, and that the last pack cannot be
 * deleted.
 */
package app.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.categories.visuals.AddChangeButtonVisualsStage;
import app.core.api.Api;
import app.core.utilities.Pref;
import app.utils.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * In the icon picker of a button's visuals, "Add Pack" imports a .tpi chosen in the file chooser, and the
 * icon picked from the pack becomes the button's icon.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelectIconFromIconPackStageTest {

	/**
	 * Every .png entry gets a blank 16x16 ARGB image whatever its map value holds; other entries
	 * get their value as UTF-8 bytes. Map.of gives no fixed entry order.
	 */
	static File pack(File dir, String name, Map<String, String> entries) throws Exception {
		File tpi = new File(dir, name + ".tpi");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tpi))) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				if (e.getKey().endsWith(".png")) {
					ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", zip);
				} else {
					zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return tpi;
	}

	/**
	 * Looks up nodes with style class "button" and casts each to Button; an AssertionError fails
	 * the test when no button has this text.
	 */
	static Button button(Stage stage, String text) {
		for (Node n : stage.getScene().getRoot().lookupAll(".button")) {
			if (text.equals(((Button) n).getText())) {
				return (Button) n;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Runs once, so the packs imported by the first test are still there for the second.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestHost.prepare();
		TestHost.startFx();
		new File(Api.getIconPacksDir()).mkdirs(); // as the main window makes them
		new File(Api.getIconsDir()).mkdirs();
	}

	@Test
	@Order(1)
	void anImportedPacksIconIsPicked() throws Exception {
		// The pack holds info.txt and two PNGs; the stored last path is pointed at its temporary
		// folder before the chooser opens.
		File dir = Files.createTempDirectory("tpi").toFile();
		pack(dir, "pack", Map.of("info.txt", "name=Test Pack\nauthor=Me\n", "a.png", "", "b.png", ""));
		Pref.get().setLastPathFile(dir.getPath());

		// One-element arrays let the lambda run on the JavaFX thread hand back the stages it
		// creates.
		AddChangeButtonVisualsStage[] visuals = new AddChangeButtonVisualsStage[1];
		SelectIconFromIconPackStage[] picker = new SelectIconFromIconPackStage[1];
		TestHost.onFx(() -> {
			visuals[0] = new AddChangeButtonVisualsStage(null, null);
			picker[0] = new SelectIconFromIconPackStage(visuals[0]);
			picker[0].show();
		});
		// Fired later, so this thread is free to pick the file in the chooser that the handler
		// opens.
		Platform.runLater(button(picker[0], "Add Pack")::fire);
		TestHost.openSelectedFileInChooser();

		// The imported pack is expected in a folder named after the .tpi file.
		File b = new File(Api.getIconPacksDir(), "pack/b.png");
		ImageView[] icon = new ImageView[1];
		// Each poll scans the picker's ImageViews on the JavaFX thread and keeps the one whose
		// image URL equals b's file URI; a null image maps to "" and never matches.
		TestHost.waitFor("pack shown", () -> {
			try {
				TestHost.onFx(() -> picker[0].getScene().getRoot().lookupAll("ImageView").forEach(n -> {
					String url = ((ImageView) n).getImage() == null ? "" : ((ImageView) n).getImage().getUrl();
					icon[0] = b.toURI().toString().equals(url) ? (ImageView) n : icon[0];
				}));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return icon[0] != null;
		});
		TestHost.onFx(() -> {
			// A single primary click is sent to the icon's parent, then Add is pressed in the same
			// run.
			Event.fireEvent(icon[0].getParent(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, false, null));
			button(picker[0], Messages.getString("General_add")).fire();
		});
		assertFalse(picker[0].isShowing());
		String[] chosen = new String[1];
		// Looks for a text field in the visuals stage that now holds b's path.
		TestHost.onFx(() -> visuals[0].getScene().getRoot().lookupAll(".text-field")
				.forEach(n -> chosen[0] = b.getPath().equals(((TextField) n).getText()) ? b.getPath() : chosen[0]));
		assertEquals(b.getPath(), chosen[0]);
		assertEquals(1, new File(Api.getIconsDir()).list().length);
	}

	@Test
	@Order(2)
	void anIconMustBeChosenAndTheLastPackCannotBeDeleted() throws Exception {
		// Imported without the chooser; together with "pack" from the first test this makes the
		// two packs counted below.
		Tools.importIconPackByFile(pack(Files.createTempDirectory("tpi").toFile(), "other", Map.of("c.png", "")));
		SelectIconFromIconPackStage[] picker = new SelectIconFromIconPackStage[1];
		TestHost.onFx(() -> {
			picker[0] = new SelectIconFromIconPackStage(new AddChangeButtonVisualsStage(null, null));
			picker[0].show();
		});
		// Add with no icon chosen must show the not-selected message and leave the picker open.
		Platform.runLater(button(picker[0], Messages.getString("General_add"))::fire);
		TestHost.answerDialog("OK", Messages.getString("SelectIconFromIconPackFrame.Message_not_selected_icon_file"));
		assertTrue(picker[0].isShowing());

		assertEquals(2, new File(Api.getIconPacksDir()).list().length);
		// After yes, the test waits for the delete, since the folder count drops to 1 only when
		// the handler has run.
		Platform.runLater(button(picker[0], "Delete Pack")::fire);
		TestHost.answerDialog(Messages.getString("Alert.yes"), Messages.getString("SelectIconFromIconPackStage.are_you_sure_to_delete_icon_pack"));
		TestHost.waitFor("pack deleted", () -> new File(Api.getIconPacksDir()).list().length == 1);
		// With one pack left, the delete is refused with a message and the count stays 1.
		Platform.runLater(button(picker[0], "Delete Pack")::fire);
		TestHost.answerDialog("OK", Messages.getString("SelectIconFromIconPackStage.cannot_remove_last_iconpack"));
		assertEquals(1, new File(Api.getIconPacksDir()).list().length);
	}
}
