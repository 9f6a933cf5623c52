/*
 * Works out where the application keeps its data folders, holds the constants shared for import
 * results, communication keys and action-list types, makes random ids, and unpacks bundled
 * icon-pack zip resources into the icon-pack folder. getBaseDataDir finds the base path and caches
 * it in a static field on the first call, and most folder getters add a fixed subfolder name to
 * that path. getBackupFolder works out its own path on every call and creates the folder. The
 * connection helpers either ask Pref or cut a code out of the raw message.
 */
package app.core.api;

import app.core.alert.MessageUtil;
import app.core.connection.ConnectedDeviceInfo;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.filechooser.FileSystemView;

public class Api {
	
	/**
	 * Shared static instance, so every caller that reads Api.deviceConnected works with the same
	 * object.
	 */
	public static ConnectedDeviceInfo deviceConnected = new ConnectedDeviceInfo();
	/**
	 * Cache for getBaseDataDir: null or empty means not yet resolved, so setting it to a non-empty
	 * value beforehand makes every folder getter use that path instead.
	 */
	public static String touchPortalBaseDir;

	public static final int CODE_LENGTH = 9;
	
	public final static String EXPORT_EXTENTION = ".tpz";
	public final static String EXTENSION_PAGES = ".tml";
	public final static String BASE_TEMPLATE_NAME = "(main)";
	public final static String BASE_TEMPLATE_PATH = File.separator + BASE_TEMPLATE_NAME + ".tml";
	
	public static final int IMPORT_STATE_SUCCESS = 0;
	public static final int IMPORT_STATE_FAILED = 1;
	public static final int IMPORT_STATE_FILES_EXIST = 2;
	public static final int IMPORT_STATE_SUCCESS_BUT_RENAMED = 99;
	
	public static final String COMMUNICATION_RESULT_COLUMNS = "KEY_PAGE_LAYOUT_COLUMNS";
	public static final String COMMUNICATION_RESULT_ROWS = "KEY_PAGE_LAYOUT_ROWS";
	public static final String COMMUNICATION_RESULT_PAGE = "COMMUNICATION_RESULT_PAGE";
	public static final String COMMUNICATION_RESULT_CODE = "COMMUNICATION_RESULT_CODE";
	public static final String COMMUNICATION_RESULT_IMAGE = "COMMUNICATION_RESULT_IMAGE";
	public static final String COMMUNICATION_RESULT_IMAGE_NAME = "COMMUNICATION_RESULT_IMAGE_NAME";
	public static final String COMMUNICATION_RESULT_EXRA_STRING = "COMMUNICATION_RESULT_EXRA_STRING";
	public static final String COMMUNICATION_RESULT_MINIMUM_REQUIRED_VERSION_ANDROID = "MIN_A";
	public static final String COMMUNICATION_RESULT_MINIMUM_REQUIRED_VERSION_IOS = "MIN_I";
	public static final String COMMUNICATION_RESULT_DESKTOP_VERSION_CODE = "TPDV";
	public static final String COMMUNICATION_RESULT_NEED_PING = "NEED_PING";
	public static final String COMMUNICATION_RESULT_UPDATE_BUTTON = "UPDATE_BUTTON";
	
	public static final String API_REQUEST_PAGE = "getCurrentPage";
	public static final String API_DOWNLOAD_IMAGE = "downloadImage";
	
	public static final int ACTION_LIST_TYPE_ON_PRESS = 1;
	public static final int ACTION_LIST_TYPE_ON_EVENT = 2;
	public static final int ACTION_LIST_TYPE_ON_HOLD = 3;
	
	

	public final static String getBaseDataDir() {
		// The lookup runs only while the cache is null or empty; after that every call returns the
		// stored path, even if the folders on disk change.
		if (touchPortalBaseDir == null || touchPortalBaseDir.isEmpty()) {

			String dir = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();

			// If the default directory path already contains the substring "ocument", the data
			// folder is added to it directly; otherwise a "Documents" level is put in between
			// first.
			if(dir.contains("ocument")) {
				dir = dir + File.separator + "TouchPortal";
			} else {
				dir = dir + File.separator + "Documents" + File.separator + "TouchPortal";
			}
			File baseDir = new File(dir);

			// Falls back to the APPDATA environment folder only when the documents-based folder
			// does not exist and the OS is not macOS; on macOS the documents path is used even if
			// it is missing, and this method never creates it.
			if (!baseDir.exists() && !OSUtils.isMacOs()) {
				String appdata = System.getenv("APPDATA");
				touchPortalBaseDir = appdata + File.separator + "TouchPortal";
			} else {
				touchPortalBaseDir = baseDir.getAbsolutePath();
			}

		}
		return touchPortalBaseDir;
	}

	public final static String getExportDir() {

		return getBaseDataDir() + File.separator + "export";
	}

	/**
	 * Unlike getBaseDataDir, nothing is cached here, and the folder is created on demand; the
	 * result of mkdirs is not checked.
	 */
	public final static String getBackupFolder() {
		String dir = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();

		if(dir.contains("ocument")) {
			dir = dir + File.separator + "Touch Portal Backups";
		} else {
			dir = dir + File.separator + "Documents" + File.separator + "Touch Portal Backups";
		}
		File baseDir = new File(dir);
		if(!baseDir.exists()) {
			baseDir.mkdirs();
		}
		return baseDir.getAbsolutePath();
	}

	public final static String getPagesDir() {

		return getBaseDataDir() + File.separator + "pages";
	}

	public final static String getIconsDir() {

		return getBaseDataDir() + File.separator + "icons";
	}

	public final static String getIconPacksDir() {

		return getBaseDataDir() + File.separator + "iconpacks";
	}

	public static final String getExportedButtonsDir() {
		return getBaseDataDir() + File.separator + "buttons";
	}

	public static final String getPluginsDir() {
		return getBaseDataDir() + File.separator + "plugins";
	}

	public static final String getMiscFilesDir() {
		return getBaseDataDir() + File.separator + "misc";
	}

	public static final String getBaseDir() {
		return getBaseDataDir();
	}
	

	/**
	 * Returns true if the connection is not allowed by code
	 */
	public static boolean checkIfConnectionNotAllowedByCode(String deviceName, String code) {
		// Negates the preference check, so true means the device and code pair is blocked.
		return !Pref.get().isCommunicationAllowedBy(deviceName, code);
	}

	/**
	 * Gets the app code id from the connection attempt string.
	 */
	public static String getConnectingAppIdCode(String rawMsg) {
		// Returns the three characters at indexes 6 to 8; for "abcdefghijk" it returns "ghi". The
		// message must be at least 9 characters long or substring throws.
		return rawMsg.substring(6, 9);
	}

	
	/**
	 * Generates a random id: the letter "u", three digits, three lowercase letters,
	 * three digits and three lowercase letters.
	 */
	public static String getUniqueId() {
		Random rnd = new Random();
		String id = "u"; // start with a letter
		
		// nextInt(899) gives 0 to 898, so this adds a number from 100 to 998, always three digits.
		id += 100 + rnd.nextInt(899);
		// Each cast adds one lowercase letter from 'a' to 'z', so ids look like "u472kqd135mzx",
		// 13 characters long.
		id += (char) (rnd.nextInt(26) + 'a');
		id += (char) (rnd.nextInt(26) + 'a');
		id += (char) (rnd.nextInt(26) + 'a');
		id += 100 + rnd.nextInt(899);
		id += (char) (rnd.nextInt(26) + 'a');
		id += (char) (rnd.nextInt(26) + 'a');
		id += (char) (rnd.nextInt(26) + 'a');
		return id;
	}

	// Add any necessary icon pack resources to this method
	public static void createDefaultIconPacks() {
		// Each pack is unpacked into its own folder, named by the second argument, under the
		// icon-packs directory.
		createIconPack("/resources/default_icons.png","Touch Portal Essentials Classics");
		createIconPack("/resources/tpe_photoedit.tpi","Touch Portal Essentials Photo Editing");
	}

	private static void createIconPack(String filepath, String folderName) {
		// Tries the classpath stream first, then a plain file at the resource URL's path.
		InputStream input = MainStage.class.getResourceAsStream(filepath);
		if (null== input) {
			File iconpackfile = new File(MainStage.class.getResource(filepath).getFile());
			if (iconpackfile!=null && iconpackfile.exists()) {
				try {
					input =  new FileInputStream(iconpackfile);
				} catch (FileNotFoundException e) {
				}
			}
		}
		// If no stream can be opened, the method returns without creating any folder.
		if (null==input)
		{
			return;
		}
		byte[] buffer = new byte[1024];
		ZipInputStream zis;
		File outputfolder = new File(Api.getIconPacksDir()+ File.separator + folderName);
		outputfolder.mkdirs();
		// Unpacks only when the folder holds fewer than four entries, so a pack that is already
		// unpacked is left alone on later startups.
		if(outputfolder.isDirectory() && outputfolder.list().length < 4){
			try{
				zis = new ZipInputStream(input);
				ZipEntry ze = zis.getNextEntry();

				while(ze!=null){
					String fileName = ze.getName();

					File newFile = new File(outputfolder + File.separator + fileName);

					FileOutputStream fos = new FileOutputStream(newFile);
					int len;
					// Copies the current entry in 1 KB chunks until read reports the end of that
					// entry.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}

					fos.close();
					zis.closeEntry();
					ze = zis.getNextEntry();
				}

				zis.closeEntry();
				zis.close();
				input.close();
			}catch(IOException e){
				// On an I/O error the user sees the localized prefix followed by the exception
				// text; any files already written stay in place.
				MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_importing_icon_packs_error_prefix") + e.getMessage());
				e.printStackTrace();
			}
		}
		// This close runs whether or not unpacking happened, which covers the case where the
		// folder already had enough entries.
		try {
			input.close();
		} catch (IOException e) {

		}
	}
}
