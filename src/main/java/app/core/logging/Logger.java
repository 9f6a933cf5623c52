/*
 * Provides a single shared logger that appends timestamped lines to log.txt in the base data
 * directory and echoes each written line to the console. Two-argument calls pass through a level
 * filter and a tag filter before writeLog. One-argument calls skip both filters. Level, tag and
 * plugin-output settings are read from Pref when the instance is built and written back only
 * through saveLogSettings and changePluginLogging. A timer shrinks the file once it grows past a
 * size limit. While that check runs, writeLog drops messages through a shared flag.
 */
package app.core.logging;

import app.core.api.Api;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Logger writing to log.txt in the base data directory
 */
public class Logger {

	/**
	 * Only the grooming task uses this; the other file methods rebuild the same path from
	 * Api.getBaseDataDir() on every call.
	 */
	public static final Path LOG_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "log.txt");
	/**
	 * The ids 0, 1 and 2 are the values stored in logLevel and matched in getLogLevel.
	 */
	public static final LogLevel LOG_LEVEL_ALL = new LogLevel(0, Messages.getString("Logs.option_log_all"));
	public static final LogLevel LOG_LEVEL_ERROR_ONLY = new LogLevel(1, Messages.getString("Logs.option_log_errors_only"));
	public static final LogLevel LOG_LEVEL_NON_ERROR_ONLY = new LogLevel(2, Messages.getString("Logs.option_log_non_errors_only"));
	public static final String DEFAULT_LOG_TAG = "LOG";
	public static final String ERROR_LOG_TAG = "ERROR";
	public static final String TAG_PLUGIN = "Plugin System";
	public static final String TAG_PLUGIN_INSTANCE = "Plugin Instance";
	public static final String TAG_STATE_SYSTEM = "State System";
	public static final String TAG_TWITCH = "Twitch";
	public static final String TAG_TWITTER = "Twitter";
	public static final String TAG_HTTP = "HTTP Request";
	public static final String TAG_BUTTON_EDIT = "Edit Button";
	public static final String TAG_MEDIAPLAYER = "Media Playback";
	public static final String TAG_ACTIONS = "Actions";
	public static final String TAG_RUN_BATCH_SCRIPT = "Batch Script";
	public static final String TAG_RUN_POWERSHELL_SCRIPT = "PowerShell";
	public static final String TAG_APPLE_SCRIPTS = "Apple Script";
	public static final String TAG_OBS = "OBS";
	public static final String TAG_SETTINGS = "Settings";
	public static final String TAG_DISCORD = "Discord";
	public static final String TAG_PHILIPS_HUE = "Philips Hue";
	public static final String TAG_CONNECTION = "Connection";
	public static final String TAG_FILESIO = "File Input/Output";
	public static final String TAG_EXPORT_PAGE = "Page Export";
	public static final String TAG_WINDOWS_SERVICES = "Services";
	public static final String TAG_INIT = "Initializing TP";
	public static final String TAG_TOOLS = "Tools";
	public static final String TAG_TIMING = "Timing";
	public static final String TAG_ACTION_FLOW = "Action Flow";
	public static final String TAG_NAVIGATION = "Page Navigation";
	public static final String TAG_ASSET_MARKET = "Asset Gallery";
	public static final String TAG_STREAMLABS_OBS = "Streamlabs OBS";
	public static final String TAG_XSPLIT = "XSplit";
	public static final String TAG_STREAMELEMENTS = "StreamElements";
	public static final String TAG_USB_CONNECTION = "USB Connection";
	public static final String TAG_RUN_LINK = "Run Shortcut";
	public static final String TAG_RUN_APPLICATION = "Run Application";
	public static final String TAG_PHOTOSHOP = "Photoshop";
	public static final String TAG_PAGES = "Pages";
	public static final String TAG_BACKUPS = "Auto-Backup";
	public static final String TAG_YOUTUBE_LIVE = "YouTube Live";
	public static final String TAG_UPDATER = "Touch Portal Updater";
	public static final String TAG_FIREWALL = "Firewall Check";

	/**
	 * Gates every message whose text contains "(Plugin Instance)", whatever its level or tag.
	 */
	private boolean shouldShowPluginCategory = false;
	private boolean shouldLog = true;
	private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
	private int logLevel = 0;
	/**
	 * "All" turns tag filtering off; any other value lets only that tag plus tagsDefaults through.
	 */
	private String logOnlyTag = "All";
	/**
	 * Only returned through getHighlightTags; no filtering here reads it.
	 */
	private ArrayList<String> tagsHighlights = new ArrayList<String>();
	/**
	 * Tags that pass canShowTag whichever single tag is selected; the contains check is
	 * case-sensitive.
	 */
	private ArrayList<String> tagsDefaults = new ArrayList<String>();
	private Timer logGroomer;
	/**
	 * Raised while the groomer inspects the file; writeLog discards messages instead of waiting.
	 */
	private AtomicBoolean isSanitizingLogHack = new AtomicBoolean(false);
	private static Logger instance;

	/**
	 * The constructor reads Pref through loadLogSettings, so Pref must be usable before the first
	 * get().
	 */
	private Logger() {
		
		tagsHighlights.add("All");
		tagsHighlights.add(TAG_TWITCH);
		tagsHighlights.add(TAG_OBS);
		tagsHighlights.add(TAG_STREAMLABS_OBS);
		tagsHighlights.add(TAG_TWITTER);
		tagsHighlights.add(TAG_ASSET_MARKET);
		tagsHighlights.add(TAG_PHILIPS_HUE);
		tagsHighlights.add(TAG_HTTP);
		tagsHighlights.add(TAG_XSPLIT);
		
		tagsDefaults.add(TAG_ACTIONS);
		tagsDefaults.add(TAG_STATE_SYSTEM);
		tagsDefaults.add(TAG_EXPORT_PAGE);
		tagsDefaults.add(TAG_ACTION_FLOW);
		tagsDefaults.add(TAG_SETTINGS);
		tagsDefaults.add(TAG_INIT);
		
		loadLogSettings();
		
	}

	public static Logger get() {
		
		if (instance == null) {

			// The second null check inside the lock stops two threads that both saw null from
			// building two instances.
			synchronized (Logger.class) {

				if (instance == null)
					instance = new Logger();
			}
		}

		return instance;
	}

	public void turnOnPluginLogging() {
		
		this.shouldShowPluginCategory = true;
		
	}
	
	public void changePluginLogging(boolean isOn) {
		
		this.shouldShowPluginCategory = isOn;
		Pref.get().setLogPluginInformation(isOn);
		
	}
	
	public boolean isLoggingPluginFeedback() {
		
		return this.shouldShowPluginCategory;
	}

	/**
	 * Skips the level and tag filters; only shouldLog, the grooming flag and the plugin check
	 * still apply.
	 */
	public void log(String msg) {	
		
		this.writeLog(DEFAULT_LOG_TAG, msg, false);		
	}
	
	public void log(String tag, String msg) {
		
		if (logLevel == LOG_LEVEL_ERROR_ONLY.getId()) return; // errors only level so we exit
		if (!this.canShowTag(tag)) return;
		
		this.writeLog(DEFAULT_LOG_TAG, "(" + tag + ") " + msg, false);
	}

	/**
	 * Like log(String), this bypasses the level and tag filters.
	 */
	public void logError(String msg) {
		
		this.writeLog(ERROR_LOG_TAG, msg, true);
	}
	
	public void logError(String tag, String msg) {

		if (logLevel == LOG_LEVEL_NON_ERROR_ONLY.getId()) return; // non-errors only level so we exit
		if (!this.canShowTag(tag)) return;
		
		this.writeLog(ERROR_LOG_TAG, "(" + tag + ") " + msg, true);
	}
	
	private boolean canShowTag(String tag) {
		
		if (logOnlyTag.equalsIgnoreCase("All")) return true;		
		// With logOnlyTag "Twitch", tag "twitch" passes (case ignored), "Actions" passes through
		// tagsDefaults, and "OBS" is rejected; a null tag throws here unless the filter is "All".
		if (!tag.equalsIgnoreCase(logOnlyTag)) if (!tagsDefaults.contains(tag)) return false;
		
		return true;
	}
	
	/**
	 * Removes/deletes the log file
	 */
	public void clear() {
		
		// Any IOException, including a missing file, is ignored.
		try {
			
			Files.delete(Paths.get("log/log.txt"));
			
		} catch (IOException e) {
			
			// Ignore exception
			
		}
	}

	private void writeLog(String tag, String msg, boolean isError) {
		
		if (isSanitizingLogHack.get()) {
			System.out.println("Cannot log due tosanitizing hack...");
			return;
		}
		
		if (!shouldLog) return;
		
		// log(tag, msg) prefixes "(tag) ", so plugin-instance messages are recognised by that text
		// in the final message.
		if (msg.contains("(" + TAG_PLUGIN_INSTANCE + ")")) {
			
			if (!shouldShowPluginCategory) {
				return;
			}
			
			// limit the length of plugin instance messages
			msg = msg.substring(0, Math.min(msg.length(), 256));
			
		}
		
		ZonedDateTime date = ZonedDateTime.now();
		// Produces lines like "14:03:07.125 - [LOG] (Twitch) connected".
		String logToWrite = date.format(formatter) + " - [" + tag + "] " + msg;
			
		try {
			
			// The file is created first because writing with only APPEND, without CREATE, fails
			// when the file does not exist.
			if (!Files.exists(Paths.get(Api.getBaseDataDir() + File.separator + "log.txt"))) {
				Files.createFile(Paths.get(Api.getBaseDataDir() + File.separator + "log.txt"));
			}
			
			Files.write(Paths.get(Api.getBaseDataDir() + File.separator + "log.txt"), 
					(logToWrite + System.lineSeparator()).getBytes(), 
					StandardOpenOption.APPEND);
		
			// The console echo happens only after the file write succeeds; on failure the catch
			// prints a shorter fallback line.
			if (isError) {
				System.err.println(logToWrite);
			} else {
				System.out.println(logToWrite);
			}
			
		} catch (IOException e) {
			System.err.println("Writing to log failed: " + tag + " - " + msg);
		}
		
	}
	
	/**
	 * For timing certain events in code
	 * @param string
	 */
	public void time(String string) {
		
		// Goes only to standard output and ignores shouldLog and every filter.
		long time = System.currentTimeMillis();
		System.out.println("Timing: " + time + " - " + string);
		
	}

	public void turnOffLogging() {
		
		this.shouldLog = false;
		
	}
	
	/**
	 * Saves the current items to the logs settings
	 */
	public void saveLogSettings() {
			
			// Persists level and tag only; the plugin flag is persisted by changePluginLogging.
			Pref.get().setLogLevel(this.logLevel);			
			Pref.get().setLogTag(this.logOnlyTag);		
	}
	
	/**
	 * Load the log settings
	 */
	public void loadLogSettings() {
		
		this.logLevel = Pref.get().getLogLevel();
		this.logOnlyTag = Pref.get().getLogTag();
		
		// An empty stored tag is treated as no tag filter.
		if (logOnlyTag.isEmpty()) logOnlyTag = "All";
		
		this.shouldShowPluginCategory = Pref.get().getLogPluginOutput();
	}

	/**
	 * @param newValue
	 */
	public void setLogLevel(LogLevel newValue) {

		// Takes effect at once but is not persisted until saveLogSettings.
		this.logLevel = newValue.getId();		
	}
	
	public LogLevel getLogLevel() {
		
		// Unknown ids map to LOG_LEVEL_ALL, which matches the log methods, since they only exit on
		// ids 1 and 2.
		switch (logLevel) {
		
			case 1:
				return LOG_LEVEL_ERROR_ONLY;
				
			case 2:
				return LOG_LEVEL_NON_ERROR_ONLY;
				
			default:
				return LOG_LEVEL_ALL;
		}
	}
	
	/**
	 * @return the tagsHighlights
	 */
	public ArrayList<String> getHighlightTags() {
	
		// Returns the live list, so changes made by the caller alter the logger's own list.
		return tagsHighlights;
	}
	
	/**
	 * @param tag
	 */
	public void setLogTag(String tag) {
		
		// A null tag would make canShowTag throw when it compares against logOnlyTag.
		this.logOnlyTag = tag;		
	}
	
	public String getLogTag() {
		
		return this.logOnlyTag;		
	}
	
	public void clearLogManually() {
		
		try {
		    // TRUNCATE_EXISTING without CREATE fails when the file is missing; the stack trace is
		    // printed and nothing else happens.
		    Files.write(Paths.get(Api.getBaseDataDir() + File.separator + "log.txt"), (
		    		"--- Manually Cleaned Log File ---" + System.lineSeparator()).getBytes(), 
		      StandardOpenOption.TRUNCATE_EXISTING);
		} 
		
		catch(IOException e) {
		    
			e.printStackTrace();
		}
		
	}

	/**
	 * Periodically reads the log file size and, if it is bigger than 400000 bytes,
	 * sanitizes it.
	 */
	public void startLogGrooming() {
		
        logGroomer = new Timer();
		// First run after 5000 ms, then every 600000 ms.
		logGroomer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				
				try {

					// Raised before the size check, so messages are dropped during every run,
					// including runs that find nothing to shrink.
					isSanitizingLogHack.set(true);
					System.out.println("Running loghack...");
					long size = Files.size(Paths.get(Api.getBaseDataDir() + File.separator + "log.txt"));  
					
					// 400000 bytes is about 390 KiB.
					if (size > 400000L) {
						
						FileUtil.sanitizeFile(LOG_PATH.toString());
					}
					
					isSanitizingLogHack.set(false);
					
				} catch (Exception e) {

					// Cleared before logging the failure, because writeLog would otherwise discard
					// this very error message.
					isSanitizingLogHack.set(false);
					Logger.get().logError("Could not analyze log file and sanitize the log file during grooming.");
				} 
				
			
			}
			
		}, 5000, 600000); //runs every 10 minutes
		
	}
	
	/**
	 * @param shouldError
	 * @param args
	 */
	public static void DebugError(boolean shouldError, Object... args) {
		
		// Does nothing unless shouldError is true.
		if (shouldError == true) {
			
			System.err.println("********* ERROR *********");
			System.err.println("Code failed to execute safely. Here is the debug info:");
			
			// Index 0 is usually getStackTrace itself and index 1 this method, so only frames 2
			// and 3 show callers.
			final StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
			
			System.err.println("");
			System.err.println("Method history:");
			
			for (int i=0; i<4; i++) {
				
				System.err.println("[" + i + "] " + stacktrace[i].getMethodName());
			}
			
			for (Object item : args) {
				
				// Each argument must be non-null, since toString is called on it directly.
				System.err.println("var = " + item.toString());
			}
			
			System.err.println("****** END REPORT ******");
		}		
	}

	
}
