/*
 * Checks the run actions from a press down to the command each one starts. Commands go to stubs
 * that write a line to a shared log, which the test reads with stub and awaitStub. Files live in a
 * temporary folder under the data folder made once for the class. The second test loads an action
 * saved without a run type and checks that the batch file still goes through cmd.
 */
package app.categories.run;

import static app.core.api.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The run actions, from a press on the device to the program or script they start. */
class RunActionsTest {

	/**
	 * Temporary folder under the data folder, shared by both tests.
	 */
	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		start();
		dir = Files.createTempDirectory(data.toPath(), "run").toFile();
	}

	@Test
	void aPressStartsTheApplicationTheScriptsAndTheAppleScriptAndOpensTheFileAndFolder() throws Exception {
		File exe = new File(dir, "tool.exe");
		// The fake executable is a shell script that logs its own name and arguments to the file
		// named by TP_STUB_LOG.
		Files.writeString(exe.toPath(), "#!/bin/sh\necho \"tool.exe $*\" >> \"$TP_STUB_LOG\"\n");
		exe.setExecutable(true);
		StartApplicationAction app = new StartApplicationAction();
		app.setRunType(StartApplicationAction.TYPE_WINDOWS_EXECUTABLE);
		app.setApplicationPath(exe.getPath());
		app.setCommandLine("--fast now");
		StartApplicationAction batch = new StartApplicationAction();
		batch.setRunType(StartApplicationAction.TYPE_WINDOWS_SCRIPT);
		// job.bat is never created; only the command built for it is checked.
		batch.setApplicationPath(new File(dir, "job.bat").getPath());
		batch.setCommandLine("x");
		RunPowershellScriptAction ps = new RunPowershellScriptAction();
		ps.setApplicationPath(new File(dir, "s.ps1").getPath());
		ps.setCommandLine("-Name a");
		RunAppleScriptAction apple = new RunAppleScriptAction();
		apple.updateData("kS", "beep 2");
		File notes = new File(dir, "notes.txt");
		Files.writeString(notes.toPath(), "hi");
		OpenFileAction file = new OpenFileAction();
		file.setFilePath(notes.getPath());
		OpenFolderAction folder = new OpenFolderAction();
		folder.setFolderPath(dir.getPath());
		button(1, 0, app, batch, ps, apple, file, folder);

		press(1, 0);

		assertEquals("tool.exe --fast now", awaitStub("tool.exe"));
		// Only the start and end are fixed, since the path of the batch file in between varies.
		await("the batch file", () -> stub().stream().anyMatch(l -> l.startsWith("cmd.exe /c ") && l.endsWith("job.bat x")));
		assertEquals("powershell.exe " + new File(dir, "s.ps1").getPath() + " -Name a", awaitStub("powershell.exe"));
		assertEquals("osascript -e beep 2", awaitStub("osascript"));
		// tp-record is the logged line for each path the program opened.
		await("the file and folder opened", () -> stub().containsAll(List.of("tp-record " + notes, "tp-record " + dir)));
	}

	@Test
	void aPageSavedWithoutRunTypeRunsABatchFileThroughCmd() throws Exception {
		// older pages hold no run type: the file's kind decides
		run(load(StartApplicationAction.TYPE, new JSONObject().put("KEY_PATH", new File(dir, "old.bat").getPath())
				.put("KEY_COMMANDLINE", "")));
		// The empty command line still leaves a space after the file name.
		await("the batch file", () -> stub().stream().anyMatch(l -> l.startsWith("cmd.exe /c ") && l.endsWith("old.bat ")));
	}
}
