/*
 * Starts the whole application once, as after its first start, then checks the data-folder backups
 * it makes. The tests run in order. The first waits for the start's daily copy under
 * auto/<yyyyMMdd>, fires Ctrl+B, answers the success dialog and waits for a BackupDoneMessage. The
 * second removes today's folder, adds crafted folders and runs AutoBackupService directly to trace
 * its pruning.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.localevents.BackupDoneMessage;
import app.core.utilities.AutoBackupService;
import app.frames.Messages;
import app.mainscreen.MainStage;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Backups of the data folder, daily at start (pruning old ones) and by hand with Ctrl+B. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupTest {

	/**
	 * Today shifted by whole days of 86400000 ms, as yyyyMMdd; for example, day(-1) names
	 * yesterday's folder.
	 */
	static String day(int offset) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	/**
	 * Sorted, so sets compare and print independently of the listing order.
	 */
	static Set<String> names(File folder) {
		return new TreeSet<>(Arrays.asList(folder.list()));
	}

	@BeforeAll
	static void startAsAfterTheFirstStart() throws Exception {
		File data = TestHost.prepare();
		// Appended to the prepared config so the app starts as it would after its first start.
		Files.writeString(new File(data, "config.properties").toPath(), "firstTimeStart=false\n", StandardOpenOption.APPEND);
		// Application.launch does not return until the app exits, so it gets its own daemon thread
		// that does not keep the JVM alive.
		Thread app = new Thread(() -> Application.launch(MainJavaFXApp.class), "app");
		app.setDaemon(true);
		app.start();
	}

	@Test
	@Order(1)
	void theStartMakesTheDailyBackupAndCtrlBAnother() throws Exception {
		File backups = new File(Api.getBackupFolder());
		TestHost.waitFor("daily backup", () -> new File(backups, "auto/" + day(0) + "/config.properties").isFile());
		TestHost.waitFor("main window", () -> MainStage.ref != null && MainStage.ref.isShowing());

		// The listener is registered before the key press so the done message cannot be missed.
		CountDownLatch done = new CountDownLatch(1);
		Object listener = new Object() {
			@Subscribe
			public void onBackupDone(BackupDoneMessage message) {
				done.countDown();
			}
		};
		PubSub.get().register(listener);
		// The fourth boolean-free argument is the key; of the four flags, only the second,
		// control, is true, which makes this Ctrl+B.
		TestHost.onFx(() -> MainStage.ref.getScene().getRoot().fireEvent(
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.B, false, true, false, false)));
		TestHost.answerDialog(Messages.getString("General_OK"), Messages.getString("SettingsStage.backup_succesful"));
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// Manual backups sit directly in the backup folder, named 8 digits, a dash and 6 digits.
		File[] manual = backups.listFiles(f -> f.getName().matches("\\d{8}-\\d{6}"));
		assertEquals(1, manual.length);
		assertTrue(new File(manual[0], "config.properties").isFile());
	}

	@Test
	@Order(2)
	void theDailyBackupIsMadeOnceAndPrunesOneOldBackupWhenThereAreMoreThanThree() throws Exception {
		File auto = new File(Api.getBackupFolder(), "auto");
		TestHost.waitFor("daily backup", () -> new File(auto, day(0)).isDirectory());
		FileUtils.deleteDirectory(new File(auto, day(0)));
		for (String name : new String[] { "20000101", day(-1), "notadate" }) {
			new File(auto, name).mkdirs();
		}
		new AutoBackupService().run();
		// Three folders existed before, so nothing is pruned: 3 + today = 4.
		assertEquals(new TreeSet<>(Set.of("20000101", day(-1), "notadate", day(0))), names(auto));
		assertTrue(new File(auto, day(0) + "/config.properties").isFile());

		FileUtils.deleteDirectory(new File(auto, day(0)));
		new File(auto, "20000102").mkdirs();
		// Four folders exist before this run (20000101, 20000102, yesterday, notadate), more than
		// three, so one is pruned and today's is added, still 4.
		new AutoBackupService().run();
		Set<String> left = names(auto);
		assertTrue(left.containsAll(Set.of(day(-1), "notadate", day(0))), left.toString());
		assertEquals(4, left.size(), left.toString());

		new File(auto, "20000103").mkdirs();
		new AutoBackupService().run();
		// Four plus 20000103 makes 5; the run stops because today's folder exists.
		assertEquals(5, names(auto).size(), "today's backup exists: nothing is pruned or copied");
	}
}
