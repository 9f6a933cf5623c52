/*
 * Runs an AppleScript string, first through a script engine named AppleScriptEngine and, if that
 * engine is missing or its eval throws, by starting osascript -e with the script; true means one
 * of the two got going.
 */
package app.os.macos;

import app.utils.AsyncStreamProcessing;

import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class AppleFunctions {

	private AppleFunctions() {

	}

	public static boolean runAppleScript(String script) {
		if (runAppleScriptViaEngine(script)) {
			return true;
		}
		if (runAppleScriptViaProcess(script)) {
			return true;
		}
		return false;
	}

	private static boolean runAppleScriptViaEngine(String script) {
		try {
			ScriptEngineManager mgr = new ScriptEngineManager();
			ScriptEngine engine = mgr.getEngineByName("AppleScriptEngine");
			if (engine == null) {
				return false;
			}

			System.out.println("Apple Script: " + script);
			engine.eval(script);
			return true;

		} catch (Exception e) {
			System.out.println("Error running Apple Script: " + e.getMessage());
			return false;
		}
	}

	private static boolean runAppleScriptViaProcess(String script) {
		Runtime runtime = Runtime.getRuntime();
		String[] args = { "osascript", "-e", script };
		try {
			Process process = runtime.exec(args);
			// Both output streams are drained on their own threads so the child cannot block on a
			// full pipe; true is returned as soon as the process starts, whatever its exit status.
			new AsyncStreamProcessing(process.getErrorStream(), "ERROR", "Apple Script").start();
			new AsyncStreamProcessing(process.getInputStream(), "LOG", "Apple Script").start();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
