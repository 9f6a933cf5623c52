/*
 * Watches one file for modifications on a background thread and announces each change by logging
 * it and posting a FileChangedMsg on the shared PubSub. run registers the file's parent directory
 * with a WatchService, because the service watches directories, and then filters modify events by
 * file name. The loop polls with a short timeout, so the stop flag set from another thread through
 * stopThread is rechecked about every 25 ms, and an interrupt also ends the thread. Modify events
 * that arrive within 100 ms of the last notification are dropped.
 */
package app.categories.fileio.filewatcher;

import app.categories.fileio.msg.FileChangedMsg;
import app.core.logging.Logger;
import app.utils.PubSub;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileWatcher extends Thread {

	private final File file;
    /**
     * Atomic so that a stopThread call from another thread is seen by the polling loop in run.
     */
    private AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * Read and written only by the watcher thread; starting at 0 lets the first modify event
     * always pass the 100 ms check.
     */
    private long lastTimeTriggered = 0;

    public FileWatcher(File file) {
        this.file = file;
    }

    public boolean isStopped() { return stop.get(); }
    public void stopThread() { stop.set(true); }
    public File getFile() { return this.file; }
    
    public void doOnChange() {
    	Logger.get().log("File Input/Output", "File change detected from " + file.getName());
    	PubSub.get().post(new FileChangedMsg(file));
    }
    
    public void run() {
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            Path path = file.toPath().getParent();
            // For a file with no parent directory, path is null here, so this throws and the outer
            // catch logs the error and ends the thread.
            path.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
            
            while (!isStopped()) {
                WatchKey key;
                try {
                    // A timed poll rather than a blocking take keeps the stop flag checked; a null
                    // key means no events arrived in that window.
                    key = watcher.poll(25, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (key == null) {
                    Thread.yield();
                    continue;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path filename = ev.context();

                    // OVERFLOW means events were lost and carries no usable file name, so it is
                    // skipped.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        Thread.yield();
                        continue;
                    } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY
                            && filename.toString().equals(file.getName())) {
                    	
                    	// ignore repeated modify events within 100 ms
                    	long now = System.currentTimeMillis();
                		// The test is strictly greater than 100, so events at 0, 60 and 150 ms
                		// notify at 0 and 150 only, and one exactly 100 ms later is dropped.
                		long diff = (now - lastTimeTriggered);
                		if (diff > 100) {
                			doOnChange();
                    		lastTimeTriggered = now;
                    	}
                        
                    }
                    // A false result means the key is no longer valid, for example because the
                    // directory was removed, and the rest of this key's events are then skipped.
                    boolean valid = key.reset();
                    if (!valid) {
                        break;
                    }
                }
                Thread.yield();
            }
        } catch (Throwable e) {
        	Logger.get().logError("File Input/Output", "Could not keep track of file, error: " + e.getMessage());
        }
    }
	
}
