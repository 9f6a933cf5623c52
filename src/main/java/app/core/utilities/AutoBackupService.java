/*
 * Makes at most one dated copy of the application base directory per day, under an auto subfolder
 * of the backup folder, running as its own thread. A run stops early if today's folder already
 * exists. Otherwise it may prune one older backup when more than three are present, creates the
 * auto folder if it is missing, and then copies the whole base directory into today's folder.
 */
package app.core.utilities;

import app.core.api.Api;
import app.core.logging.Logger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class AutoBackupService extends Thread {

	@Override
	public void run() {
		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String foldername = dateFormat.format(date);
		 // The folder name is the date in yyyyMMdd form, so every run on the same calendar day
		 // resolves to the same path, and the existence check below limits backups to one per day.
		 String destination = Api.getBackupFolder()+File.separator+"auto"+File.separator+foldername+File.separator;
		File destinationFile = new File(destination);
		
		if(destinationFile.exists()) {
			Logger.get().log("Auto-Backup", "Daily backup already created, skipping auto-backup.");
			return;
		}
		
		// Clean up old auto backup
		String base = Api.getBackupFolder()+File.separator+"auto"+File.separator;
		File baseDir = new File(base);
		if(baseDir.exists()) {
			File[] backups = baseDir.listFiles();
			
			// With more than three daily backups, prune the first one older than two days
			if(backups.length>3) {
				Logger.get().log("Auto-Backup", "Cleaning up old backups.");
				long current = (new Date()).getTime();
				for(File f:backups) {
					try {
						Date backupDate = dateFormat.parse(f.getName());
						
						// 172800000 ms is 48 hours. The break means at most one folder is deleted
						// per run. An entry whose name does not parse as yyyyMMdd throws, gets
						// logged, and the loop moves on to the next entry.
						if((current - backupDate.getTime()) > 172800000L) {
							Logger.get().log("Auto-Backup", "Pruning backup: "+f.getName());
							FileUtils.deleteDirectory(f);
							break;
						}
						
					} catch (Exception e) {
						Logger.get().logError("Auto-Backup", "Pruning old backups failed...  (Error: "+e.getMessage()+")");
					}
				}
			}
			
		} else {
			baseDir.mkdirs();
		}
		try {
			FileUtils.copyDirectory(new File(Api.getBaseDir()), destinationFile);
			Logger.get().log("Auto-Backup", "Daily backup created!");
		} catch(Exception e) {
			Logger.get().logError("Auto-Backup", "Daily backup failed... Please ensure you make manual backups. (Error: "+e.getMessage()+")");
		}
	}

}
