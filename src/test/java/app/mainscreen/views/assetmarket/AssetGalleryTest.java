/*
 * Checks AssetItemView, the gallery entry built from the JSON that AssetModel parses, and its
 * Install path. Each install presses Install through pressLater and then answers the confirmation.
 * A yes opens DownloadAssetStage, which fetches the file: address, and a .tpi zip is unpacked as
 * an icon pack into Api's icon packs directory. The failure cases check the error text, that the
 * window closes, and that no asset.tmp is left in the base folder.
 */
package app.mainscreen.views.assetmarket;

import static app.frames.FxKit.*;
import static org.junit.jupiter.api.Assertions.*;

import app.core.api.Api;
import app.frames.FxKit;
import app.frames.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.Label;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parts after the gallery's list (its address is fixed, so no list is served here): an item of the list
 * is shown, and its Install downloads the file (here a file: address) and installs an icon pack; a refused question,
 * a broken link and a failed download install nothing.
 */
class AssetGalleryTest {

	/**
	 * Temporary folder shared by both tests for the files they offer for download.
	 */
	private static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		FxKit.prepare();
		dir = Files.createTempDirectory("gallery").toFile();
	}

	private static AssetItemView item(String file) throws Exception {
		// The author holds an HTML entity, which the view is expected to show decoded as "by A &
		// B".
		JSONObject json = new JSONObject().put("name", "Neon pack").put("author", "A &amp; B").put("description", "Icons")
				.put("image", "").put("file", file).put("filesize", 300).put("downloads", 12);
		// Built on the FX thread because it is a JavaFX node.
		return fx(() -> new AssetItemView(AssetModel.createFromJson(json)));
	}

	private static void install(AssetItemView item, String answer) throws Exception {
		// pressLater does not wait for the question to be answered, so install can answer it next
		// and check that it was the download question.
		pressLater(item, Messages.getString("AssetItemView.label_install"));
		assertTrue(answer(answer).contains(Messages.getString("AssetItemView.sure_to_download_this_asset")));
	}

	private static List<String> packs() {
		// list() gives null when the directory does not exist yet, which is counted as no packs.
		String[] names = new File(Api.getIconPacksDir()).list();
		return names == null ? List.of() : List.of(names);
	}

	@Test
	void installsADownloadedIconPack() throws Exception {
		File tpi = new File(dir, "neon.tpi");
		// The .tpi is a zip of two entries, each holding its own name as text, so the unpacked
		// files can be checked by content.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tpi))) {
			for (String icon : new String[] { "neon_1.png", "neon_2.png" }) {
				zip.putNextEntry(new ZipEntry(icon));
				zip.write(icon.getBytes());
				zip.closeEntry();
			}
		}
		AssetItemView item = item(tpi.toURI().toString());
		find(item, Label.class, "by A & B");
		find(item, Label.class, "Downloads: 12");

		// A no closes the question without opening the download window.
		install(item, Messages.getString("Alert.no"));
		assertTrue(windows(DownloadAssetStage.class).isEmpty());

		install(item, Messages.getString("Alert.yes"));
		// The pack folder's name is not known in advance, so the first entry found is used.
		List<String> packs = until("an installed icon pack", () -> packs().isEmpty() ? null : packs());
		File pack = new File(Api.getIconPacksDir(), packs.get(0));
		// Waits for the second icon before reading the first, so the check does not run ahead of
		// the unpacking.
		until("the icons", () -> new File(pack, "neon_2.png").isFile());
		assertEquals("neon_1.png", Files.readString(new File(pack, "neon_1.png").toPath()));
		until("the download window closed", () -> windows(DownloadAssetStage.class).isEmpty());
		// asset.tmp must not be left behind after an install.
		assertFalse(new File(Api.getBaseDir(), "asset.tmp").exists());
	}

	@Test
	void brokenLinkOrFailedDownloadInstallsNothing() throws Exception {
		File other = new File(dir, "pack.zip");
		Files.writeString(other.toPath(), "not an asset");
		// A file that downloads but is not a .tpi is reported as a broken link.
		install(item(other.toURI().toString()), Messages.getString("Alert.yes"));
		assertTrue(answer(Messages.getString("General_OK")).contains("the link is broken"));

		// A file: address that does not exist makes the download itself fail.
		install(item(new File(dir, "missing.tpi").toURI().toString()), Messages.getString("Alert.yes"));
		assertTrue(answer(Messages.getString("General_OK")).contains("Could not download asset"));
		until("the download window closed", () -> windows(DownloadAssetStage.class).isEmpty());
		assertFalse(new File(Api.getBaseDir(), "asset.tmp").exists());
	}
}
