/*
 * Each test builds file-category actions, puts them on a button or runs them as one flow through
 * the statically imported FlowHarness members, then checks files in a temporary folder. setUp
 * calls start() once for the class and creates that folder inside data. The tests share the folder
 * but each uses its own file names.
 */
package app.categories.fileio;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestHost;
import app.categories.fileio.actions.*;
import app.core.api.actions.BaseAction;
import app.core.states.StateAwarenessManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.TextArea;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** File actions write, append, create, delete, read into a state, download, and decide an if-file block. */
class FileIoActionsTest {

	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		start();
		dir = Files.createTempDirectory(data.toPath(), "io").toFile();
	}

	static String path(String name) {
		return new File(dir, name).getPath();
	}

	static String read(String name) throws Exception {
		return Files.readString(Path.of(path(name)));
	}

	/**
	 * Kinds as the last test uses them: 1 matches the whole text ignoring case, 2 matches a part
	 * of it, 3 checks that the file exists.
	 */
	static IfFileAction ifFile(String name, int kind, String value) {
		IfFileAction action = new IfFileAction();
		action.setFilePath(path(name));
		action.setFileAction(kind);
		action.setTextValue(value);
		return action;
	}

	static AppendToFileAction append(String name, String text) {
		AppendToFileAction action = new AppendToFileAction();
		action.setFilePath(path(name));
		action.setTextValue(text);
		return action;
	}

	@Test
	void aPressWritesAppendsCreatesDeletesReadsAndDownloadsFiles() throws Exception {
		String url = http();
		// The files exist first, so the delete has something to remove and the write and download
		// replace the "x".
		for (String name : new String[] { "a.txt", "old.txt", "page.txt" }) {
			Files.writeString(Path.of(path(name)), "x");
		}
		WriteToFileAction write = new WriteToFileAction();
		write.setFilePath(path("a.txt"));
		write.setTextValue("Hello");
		DeleteFileAction delete = new DeleteFileAction();
		delete.setFilePath(path("old.txt"));
		FileContentsToStateAction toState = new FileContentsToStateAction();
		toState.setFilePath(path("a.txt"));
		toState.setId("content");
		UrlToFileAction download = new UrlToFileAction();
		download.setFilePath(path("page.txt"));
		// kU holds the address; the harness server's answer "ok /page" is what page.txt must end
		// up holding.
		download.updateData("kU", url + "/page");
		BaseAction create = load(CreateFileAction.TYPE, new JSONObject().put("KEY_FP", path("sub/new.txt")));
		// The Java text holds a backslash and an n, not a line break; the assertion below expects
		// it written as System.lineSeparator().
		button(0, 0, write, append("a.txt", "\\nWorld"), delete, toState, download, create);

		press(0, 0);

		// Creating the file is the last action on the button, so the test waits for it before
		// checking the others.
		await("new file", () -> new File(path("sub/new.txt")).exists());
		assertEquals("Hello" + System.lineSeparator() + "World", read("a.txt"));
		assertFalse(new File(dir, "old.txt").exists());
		// The state must equal the file after both the write and the append, e.g. "Hello", a line
		// separator, "World".
		assertEquals(read("a.txt"), StateAwarenessManager.getInstance().getStateById("content").get());
		assertEquals("ok /page", read("page.txt"));
	}

	@Test
	void aCaseOnlyEditOfTheTextToWriteIsKept() throws Exception {
		WriteToFileAction write = new WriteToFileAction();
		write.setTextValue("hello");
		// The text area's edit differs from the stored text only in case, and it must still
		// replace it.
		TestHost.onFx(() -> ((TextArea) write.getActionLayout(10, 0, 0, 10, 10).lookup(".text-area")).setText("Hello"));
		assertEquals("Hello", write.getTextValue());
	}

	@Test
	void ifFileRunsItsBlockOrItsElseByTheFileContentsOrExistence() throws Exception {
		Files.writeString(Path.of(path("flag.txt")), "Live NOW");
		Files.writeString(Path.of(path("log.txt")), "");
		// Traced: "Live NOW" equals "live now" ignoring case and contains "NOW" but not "later";
		// nothing.txt is missing, so the else appends.
		run(ifFile("flag.txt", 1, "live now"), append("log.txt", "equal "), new EndIfFileAction(),
				ifFile("flag.txt", 2, "NOW"), append("log.txt", "contains "), new EndIfFileAction(),
				ifFile("flag.txt", 2, "later"), append("log.txt", "later "), new EndIfFileAction(),
				ifFile("nothing.txt", 3, ""), append("log.txt", "exists "),
				new app.categories.logic.actions.LogicElseAction(), append("log.txt", "missing"), new EndIfFileAction());
		assertEquals("equal contains missing", read("log.txt"));
	}
}
