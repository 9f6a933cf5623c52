/*
 * Reads one stream line by line on its own thread and logs each line under logTag, prefixed with
 * kind, until the stream ends or fails.
 */
package app.utils;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains the output of a child process into the log, so that the process never blocks on a full pipe.
 */
public class AsyncStreamProcessing extends Thread {

	private final InputStream inputStream;
	private final String kind;
	private final String logTag;

	public AsyncStreamProcessing(InputStream inputStream, String kind, String logTag) {
		this.inputStream = inputStream;
		this.kind = kind;
		this.logTag = logTag;
		// A daemon thread does not keep the program running.
		setDaemon(true);
	}

	@Override
	public void run() {
		// Only the exact kinds "ERROR" and "(Error)" log at error level.
		boolean isError = kind.equals("ERROR") || kind.equals("(Error)");
		// Try-with-resources closes the reader, and with it the stream, on end or failure.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (isError) {
					Logger.get().logError(logTag, kind + " " + line);
				} else {
					Logger.get().log(logTag, kind + " " + line);
				}
			}
		} catch (IOException e) {
			// A read failure ends the thread after one error entry.
			Logger.get().logError(logTag, "Stream closed: " + e.getMessage());
		}
	}
}
