/*
 * Builds small .tpi zips and imports them through Tools.importIconPackByFile to pin down where
 * packs land. A second pack with the same file name goes to "pack0" beside "pack". An entry
 * reaching outside with ".." makes the import show an error dialog, which this thread answers, and
 * it leaves an empty pack folder and no file outside.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.api.Api;
import app.frames.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The rules of importing an icon pack (.tpi): */
class ToolsTest {

	/**
	 * Each zip sits in a fresh temp folder, always named pack.tpi, and each entry holds its own
	 * name as content.
	 */
	static File tpi(String... entries) throws Exception {
		File file = new File(Files.createTempDirectory("tpi").toFile(), "pack.tpi");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes());
			}
		}
		return file;
	}

	@Test
	void aPackOfTheSameNameGoesBesideTheFirstAndNoEntryLeavesItsFolder() throws Exception {
		TestHost.prepare();
		TestHost.startFx();
		File first = Tools.importIconPackByFile(tpi("info.txt", "a.png"));
		File second = Tools.importIconPackByFile(tpi("info.txt", "b.png"));
		assertEquals(new File(Api.getIconPacksDir(), "pack").getPath(), first.getPath());
		assertEquals(new File(Api.getIconPacksDir(), "pack0").getPath(), second.getPath());
		assertEquals("[b.png, info.txt]", new java.util.TreeSet<>(java.util.Arrays.asList(second.list())).toString());

		File evil = tpi("../evil.png");
		// Runs on another thread so this one can answer the error dialog the import shows.
		CompletableFuture<File> third = CompletableFuture.supplyAsync(() -> Tools.importIconPackByFile(evil));
		String error = TestHost.answerDialog(Messages.getString("General_OK"), "");
		assertTrue(error.contains(Messages.getString("MainFrame.Message_importing_icon_packs_error_prefix").trim()), error);
		// The pack folder is still created and returned, but it holds nothing.
		assertEquals(0, third.get(30, TimeUnit.SECONDS).list().length);
		assertFalse(new File(Api.getIconPacksDir(), "evil.png").exists());
	}
}
