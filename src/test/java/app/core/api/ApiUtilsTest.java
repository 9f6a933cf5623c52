/*
 * Checks importing a page whose name, icon and text file already exist. One page gets a button
 * with an icon and an append-to-file action, is saved and exported; the export is then imported
 * twice. Each import must get a numbered page path and new names for the icon and the text file,
 * with the copied text intact, while the first page keeps its icon.
 */
package app.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.categories.fileio.actions.AppendToFileAction;
import app.core.objects.ImportPageSummary;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Page import (ApiUtils.importPageV2) when the page, its icon and its text file are already there.
 */
class ApiUtilsTest {

	static File data;

	@BeforeAll
	static void prepare() throws Exception {
		data = TestHost.prepare();
		TestHost.startFx();
		// Export and icons folders are made before use.
		new File(Api.getExportDir()).mkdirs();
		new File(Api.getIconsDir()).mkdirs();
	}

	@Test
	void importingAPageAgainGivesThePageItsIconAndItsTextFileNewNames() throws Exception {
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", new File(Api.getIconsDir(), "btn.png"));
		File notes = new File(data, "notes.txt");
		Files.writeString(notes.toPath(), "mine");
		String path = File.separator + "Deck.tml";
		TemplatePage page = PageManager.get().createPage("Deck", new File(Api.getPagesDir() + path));
		TouchObject button = page.getTouchObject(0, 0);
		button.setImage("btn.png");
		AppendToFileAction append = new AppendToFileAction();
		append.setFilePath(notes.getAbsolutePath());
		button.addAction(append);
		page.save();
		File export = page.export("Deck", false, false, false, false, true);

		// The sets start with the first page's names; add returns false for a name seen before, so
		// a reused name fails the check.
		Set<String> icons = new HashSet<>(Set.of("btn.png"));
		Set<String> texts = new HashSet<>(Set.of(notes.getAbsolutePath()));
		// The first import becomes Deck1.tml and the second Deck2.tml.
		for (int copy = 1; copy <= 2; copy++) {
			ImportPageSummary summary = ApiUtils.importPageV2(export, false, false, false, false, true);
			assertEquals(99, summary.getResultCode());
			assertEquals(File.separator + "Deck" + copy + ".tml", summary.getPath());
			TouchObject imported = PageManager.get().getPage(summary.getPath()).getTouchObject(0, 0);
			assertTrue(icons.add(imported.getImageName()), "a new icon name: " + imported.getImageName());
			assertTrue(new File(imported.getImagePath()).isFile());
			String text = ((AppendToFileAction) imported.getActions().get(0)).getFilePath();
			assertTrue(texts.add(text), "a new text file: " + text);
			assertEquals("mine", Files.readString(new File(text).toPath()));
		}
		// The first page still points at its own icon.
		assertEquals("btn.png", PageManager.get().getPage(path).getTouchObject(0, 0).getImageName());
	}
}
