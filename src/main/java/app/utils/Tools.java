/*
 * Static helpers for the desktop UI and its services. They cover opening the browser, Windows
 * run-at-login registry entries, asking an already running instance to take over through a socket,
 * grid index maths, blocking waits, background backups, and unpacking icon-pack and plug-in
 * archives through resolveZipEntry. They also cover network-interface discovery, JavaFX text
 * sizing and animation, and renaming references inside lists of actions. The network lookups form
 * one chain led by getCurrentNetworkInterface: it tries the stored "usedNetworkInterface" setting
 * by subnet, then by MAC or name, and finally the local host address, saving that last result back
 * to the setting. The UI helpers that do slow work start their own threads and route scene changes
 * back through Platform.runLater.
 */
package app.utils;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.UrlToFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicSetButtonState;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.media.actions.SpotifyVolumeDownAction;
import app.categories.media.actions.SpotifyVolumeUpAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.core.alert.MessageUtil;
import app.core.alert.ProgressDialog;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.localevents.AppIsClosingMessage;
import app.core.localevents.BackupDoneMessage;
import app.core.localevents.CloseAppGracefullyEvent;
import app.core.localevents.RestoreFailedEvent;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.NetworkObject;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.obs.v2.actions.ObsDecreaseVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsIncreaseVolumeAction;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;
import app.sdk.Plugin;
import app.sdk.Sdk;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.JComboBox;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Every member is static, and the public no-argument constructor keeps no state.
 */
public class Tools {

	/**
	 * MessageFormat template in which {0} is the value name and {1} is the command line. It is
	 * written as REG_EXPAND_SZ under the current user's Run key, so it applies only to the
	 * logged-in user.
	 */
	static final String REG_ADD_CMD = "cmd /c reg add \"HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"{0}\" /d \"{1}\" /t REG_EXPAND_SZ";
	/**
	 * /f makes reg delete the value without asking for confirmation. Only {0}, the value name, is
	 * filled in.
	 */
	static final String REG_DEL_CMD = "cmd /c reg delete \"HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"{0}\" /f";

	public Tools() {
	}

	/**
	 * Opens a fixed downloads anchor in the default browser. IOException and URISyntaxException
	 * are swallowed without any log, so a failure is invisible to the caller.
	 */
	public static void openUpdatesWebsite() {
		Desktop desktop = Desktop.getDesktop();
		try {
			URI oURL = new URI("https://www.app-updates.example/#downloadstitle");
			desktop.browse(oURL);
		} catch (IOException | URISyntaxException e) {
		}
	}

	public static void openWebsite(String url) {
		Desktop desktop = Desktop.getDesktop();
		try {
			// Only spaces are percent-encoded, so "a b" becomes "a%20b". Any other character that
			// is illegal in a URI still ends in the URISyntaxException branch below.
			URI oURL = new URI(url.replace(" ", "%20"));
			desktop.browse(oURL);
		} catch (IOException error) {
			System.err.println("Cannot open url (" + url + "): " + error.getLocalizedMessage());
		} catch (URISyntaxException e1) {
			System.err.println(
					"Cannot open url, syntax error (" + url + "): " + e1.getLocalizedMessage());
		} catch (Exception e) {
			// Any other runtime exception from the desktop call is logged to stderr instead of
			// reaching the caller.
			System.err.println("Cannot open url (" + url + "): " + e.getLocalizedMessage());
		}
	}

	/**
	 * Selects the first item that matches value ignoring case. Without a match the current
	 * selection is left alone. Items must be Strings, because the cast below throws
	 * ClassCastException otherwise.
	 */
	public static void setSelectedValueComboBox(JComboBox comboBox, String value) {
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			String item = (String) comboBox.getItemAt(i);
			if (item.equalsIgnoreCase(value)) {
				// value found!
				comboBox.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * With isSet true it registers the executable in the working directory, plus " -m" when
	 * shouldMinimize is set, to run at login. With isSet false it deletes the same value name, and
	 * shouldMinimize is ignored.
	 */
	public static void setRunOnStartUpWindows(boolean isSet, boolean shouldMinimize) throws Exception {
		String commands = "";
		if (shouldMinimize)
			commands = " -m";
		String key = "TouchPortal";
		// For example, a user.dir of C:\App with minimize on gives C:\App\<executable> -m.
		String value = System.getProperty("user.dir") + "\\TouchPortal.exe" + commands;
		String cmdLine = "";
		if (isSet) {
			cmdLine = MessageFormat.format(REG_ADD_CMD, key, value.trim());
		} else {
			cmdLine = MessageFormat.format(REG_DEL_CMD, key);
		}
		// exec starts reg asynchronously, and neither its exit code nor its output is read, so the
		// method returns before the registry changes.
		Runtime.getRuntime().exec(cmdLine);
	}

	/**
	 * Returns the absolute folder that holds the jar or class directory the class was loaded from.
	 */
	public static String getJarContainingFolder(Class clazz) throws Exception {
		CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
		File jarFile;
		// The normal path converts the code-source URL into a File, whether that is a jar or a
		// classes directory.
		if (codeSource.getLocation() != null) {
			jarFile = new File(codeSource.getLocation().toURI());
		} else {
			String path = clazz.getResource(clazz.getSimpleName() + ".class").getPath();
			// The fallback cuts the path of the class resource between the first ':' and the '!'.
			// For example, file:/C:/x/app.jar!/app/utils/Tools.class gives /C:/x/app.jar.
			String jarFilePath = path.substring(path.indexOf(":") + 1, path.indexOf("!"));
			// Undoes URL escaping such as %20 so the File matches the real folder name.
			jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");
			jarFile = new File(jarFilePath);
		}
		return jarFile.getParentFile().getAbsolutePath();
	}

	/**
	 * On a new thread it connects to the port stored in preferences, at the IP of
	 * getCurrentNetworkInterface, and sends msg as one line. It waits, then reads whatever reply
	 * is buffered. A JSON reply with COMMUNICATION_RESULT_CODE makes this process post closing
	 * events; anything else posts RestoreFailedEvent.
	 */
	public static void sendMessageRestore(String msg) {
		// The port is read on the calling thread before the worker starts.
		int port = Pref.get().getPortOne();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String result = "";
				try {
					NetworkObject currentInterface = getCurrentNetworkInterface();
					if (currentInterface == null)
						throw new IOException("No network interface found");
					String ip = currentInterface.getIp();
					Socket s = new Socket(ip, port);

					OutputStream out = s.getOutputStream();

					PrintWriter output = new PrintWriter(out);

					output.println(msg);
					output.flush();

					BufferedInputStream inputStream = new BufferedInputStream(s.getInputStream());

					// available() only counts bytes that have already arrived, so the fixed 500 ms
					// pause gives the other side time to answer. A later reply is read as empty
					// and handled as a failure.
					Tools.waitBlockingFor(500);
					String inputDataString = "";
					byte[] data;
					System.out.println("BYTE - send message restore");
					// Drains the buffer in chunks of at most 1024 bytes. For example, 1500
					// available bytes are read as 1024 and then 476.
					while (inputStream.available() > 0) {
						if (inputStream.available() < 1024) {
							data = new byte[inputStream.available()];
						} else {
							data = new byte[1024];
						}
						inputStream.read(data, 0, data.length);
						// Bytes are turned into text with the platform default charset.
						inputDataString += new String(data);
					}
					result = inputDataString;
					System.out.println("Maximize existing windows: " + result);

					output.close();
					out.close();
					s.close();

				} catch (IOException e) {
					System.out.println("Failed maximizing the window");
					e.printStackTrace();
				}
				// An empty reply, including the one left after an IOException, and any text not
				// starting with "{" become an empty object and so take the failure branch.
				JSONObject ret = result.trim().startsWith("{") ? new JSONObject(result) : new JSONObject(); // else not Touch Portal
				if (ret.has("COMMUNICATION_RESULT_CODE")) {// success
					// AppIsClosingMessage is posted before CloseAppGracefullyEvent, so listeners
					// can prepare before the shutdown request.
					PubSub.get().post(new AppIsClosingMessage());
					PubSub.get().post(new CloseAppGracefullyEvent());
				} else {
					PubSub.get().post(new RestoreFailedEvent());
				}
			}
		});
		thread.start();

	}

	/**
	 * Idx ordering is based on width of the grid
	 * 
	 * 0 1 2 3 4 5 6 7
	 * 
	 * @param index   position in the grid
	 * @param columns number of columns of the grid
	 * @return the grid location of the index
	 */
	public static final GridLocation indexToGridLocation(int index, int columns) {
		// Row-major layout. For example, index 10 with 8 columns gives y = 10/8 = 1 and x = 10 - 8
		// = 2. Columns must not be zero, because the integer division would throw
		// ArithmeticException. The -1 start values are always overwritten.
		GridLocation retVal = new GridLocation(-1, -1);
		retVal.y = index / columns;
		// For a non-negative index this equals index % columns, the column within the row.
		retVal.x = index - ((index / columns) * columns);
		return retVal;
	}

	/**
	 * Inverse of indexToGridLocation: (x=2, y=1) with 8 columns gives 1*8 + 2 = 10. x is not
	 * checked against columns.
	 */
	public static final int gridLocationToIndex(GridLocation loc, int columns) {
		return loc.y * columns + loc.x;
	}

	/**
	 * p is in virtual-desktop coordinates spanning all monitors. The pointer is moved only if some
	 * screen configuration contains p; otherwise nothing happens.
	 */
	public static void moveMouse(Point p) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice device : ge.getScreenDevices())
			for (GraphicsConfiguration config : device.getConfigurations()) {
				// Screens are scanned in device order, and the first configuration whose bounds
				// contain p wins.
				Rectangle bounds = config.getBounds();
				// translate to device coordinates
				if (bounds.contains(p)) {
					Point b = bounds.getLocation();
					// Robot takes coordinates relative to its own device. For example, a screen at
					// (1920,0) and p = (2000,100) give (80,100).
					Point s = new Point(p.x - b.x, p.y - b.y);
					try {
						Robot r = new Robot(device);
						r.mouseMove(s.x, s.y);
					} catch (AWTException e) {
						e.printStackTrace();
					}
					// Returns after the first match so overlapping configurations cannot move the
					// pointer twice. An AWTException is only printed.
					return;
				}
			}
	}

	/**
	 * True only when a - b lies strictly between -0.00001 and 0.00001. The tolerance is absolute,
	 * not scaled to the size of the values. NaN on either side gives false.
	 */
	public static boolean isSameDouble(double a, double b) {
		if ((a - b) < 0.00001 && (a - b) > -0.00001)
			return true;
		return false;
	}

	/**
	 * Blocks until the wall-clock deadline passes. Interrupts are swallowed and the loop keeps
	 * waiting, so the wait cannot be cut short and the interrupt flag is cleared. Zero or negative
	 * values return at once.
	 */
	public static final void waitBlockingFor(long milliseconds) {
		long continueTime = System.currentTimeMillis() + milliseconds;
		// Waits above 201 ms sleep in 10 ms steps, which keeps CPU use low at the cost of up to
		// about 10 ms overshoot.
		if (milliseconds > 201) {
			while (System.currentTimeMillis() < continueTime) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		} else {
			// Short waits use sleep(0), which returns at once and spins for finer timing, keeping
			// a core busy.
			while (System.currentTimeMillis() < continueTime) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Must be called on the FX thread because it shows a dialog. It copies the base directory on a
	 * daemon thread and returns true at once whatever the outcome. Success or failure is reported
	 * only through dialogs and BackupDoneMessage.
	 */
	public static boolean createBackup(Stage ref) {

		// Create a dialog
		ProgressDialog progress = ProgressDialog.newInstance(ref, Messages.getString("Backup.progress_message"));
		// An application-modal dialog blocks input to every window while the copy runs.
		progress.initOwner(ref);
		progress.initModality(Modality.APPLICATION_MODAL);

		progress.show();

		// The wait cursor is applied on a later FX pulse, after the dialog has its scene.
		Platform.runLater(() -> progress.getScene().setCursor(Cursor.WAIT));

		// Define a task that copies the base dir into a time stamped backup folder
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {

				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
				Date date = new Date();
				// The folder is named by second. Two backups started in the same second get the
				// same destination folder.
				String foldername = dateFormat.format(date);
				String backupFolder = Api.getBackupFolder() + File.separator + foldername;

				File destination = new File(backupFolder);

				Platform.runLater(() -> ref.getScene().setCursor(javafx.scene.Cursor.WAIT));

				try {
					// Copies the whole base directory tree. It runs off the FX thread, so every UI
					// change below goes through Platform.runLater.
					FileUtils.copyDirectory(new File(Api.getBaseDir()), destination);
				} catch (IOException e) {
					Platform.runLater(() -> {
						progress.getScene().setCursor(Cursor.DEFAULT);
						progress.closeStage();
						MessageUtil.showErrorMessage(
								Messages.getString("SettingsStage.could_not_create_backup_error"));
					});
					// The error branch closes the dialog and shows an error, and posts no
					// BackupDoneMessage. The Task result is 0 on both paths and is not read.
					return 0;
				}

				// Success restores the cursor, closes the dialog, informs the user, and only then
				// notifies subscribers through PubSub.
				Platform.runLater(() -> {
					progress.getScene().setCursor(Cursor.DEFAULT);
					progress.closeStage();
					MessageUtil.showInfoMessage(Messages.getString("SettingsStage.backup_succesful"));
					PubSub.get().post(new BackupDoneMessage());
				});
				return 0;
			}
		};

		// Run the task in a thread
		Thread th = new Thread(task);
		// Daemon thread, so a copy still running does not keep the JVM alive at exit.
		th.setDaemon(true);
		th.start();
		return true;
	}

	/**
	 * Returns null when the chooser is cancelled; otherwise it returns the folder from
	 * importIconPackByFile.
	 */
	public static File triggerImportIconPack(Stage ref) {

		File chosenFile = FileUtil.requestFile(ref, "Select Icon pack to open", "Touch Portal Iconpack files", "*.tpi");
		if (chosenFile == null)
			return null;

		return importIconPackByFile(chosenFile);
	}

	/**
	 * Unpacks a pack archive into its own new folder under the icon packs directory and returns
	 * that folder. The folder is returned even when reading or extraction failed.
	 */
	public static File importIconPackByFile(File importedFile) {
		// replace removes every ".tpi" in the name, not only a trailing one.
		String zipname = importedFile.getName().replace(".tpi", "");

		File outputfolder = new File(Api.getIconPacksDir() + "/" + zipname);
		// Appends "0" until the name is free. For example, "pack" becomes "pack0", then "pack00",
		// so an existing pack is never overwritten.
		while (outputfolder.exists()) {
			String newname = outputfolder.getAbsolutePath() + "0";
			outputfolder = new File(newname);
		}
		// The folder is created before extraction, so it exists even if the archive proves
		// unreadable.
		outputfolder.mkdirs();

		try {
			// An IOException while opening the archive is swallowed by the outer catch with no
			// message.
			InputStream input = FileUtils.openInputStream(importedFile);

			// A newly created folder is empty, so the size check passes. If mkdirs failed,
			// isDirectory is false and nothing is extracted.
			if (outputfolder.isDirectory() && outputfolder.list().length < 4) {
				byte[] buffer = new byte[1024];

				try {

					// get the zipped file list entry
					ZipInputStream zis = new ZipInputStream(input);
					ZipEntry ze = zis.getNextEntry();

					while (ze != null) {

						String fileName = ze.getName();

						// resolveZipEntry throws for any entry that resolves outside outputfolder.
						// That ends the loop through the catch below, and files already written
						// stay.
						File newFile = resolveZipEntry(outputfolder, fileName);
						if (ze.isDirectory()) {
							newFile.mkdirs();
							zis.closeEntry();
							ze = zis.getNextEntry();
							continue;
						}
						// Parent folders are created here because archives can list files without
						// separate directory entries.
						newFile.getParentFile().mkdirs();

						int len;
						FileOutputStream fos = new FileOutputStream(newFile);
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

				} catch (IOException e) {
					// Extraction errors are shown to the user as an info message with the
					// localized prefix.
					MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_importing_icon_packs_error_prefix")
							+ e.getMessage());
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
		}
		return outputfolder;
	}

	/**
	 * Unpacks a plug-in archive directly into the plug-ins directory, where the archive's own
	 * top-level folder becomes the plug-in folder. It registers that folder with the SDK and
	 * returns the plug-in's name. It returns "" when nothing was registered and null when the
	 * chooser was cancelled.
	 */
	public static String triggerImportPlugin(Stage ref) {

		File chosenFile = FileUtil.requestFile(ref, "Select Plugin file to import", "Touch Portal Plug-in files", "*.tpp");
		if (chosenFile == null)
			return null;

		// The plug-ins directory must already exist; it is checked below and never created here.
		File outputfolder = new File(Api.getPluginsDir() + "/");
		File pluginBaseFolder = null;

		Logger.get().log("Plugin System", "Importing plug-in: " + outputfolder);

		try {
			InputStream input = FileUtils.openInputStream(chosenFile);

			// Each file entry is resolved through resolveZipEntry. An entry leaving the folder
			// raises IOException, which stops extraction and is logged.
			if (outputfolder.isDirectory()) {
				byte[] buffer = new byte[1024];

				try {

					// get the zipped file list entry
					ZipInputStream zis = new ZipInputStream(input);
					ZipEntry ze = zis.getNextEntry();

					while (ze != null) {

						String fileName = ze.getName();

						// Only file entries are written. Their folders come from the mkdirs of the
						// parent, so directory entries are used only to detect the base folder.
						if (!ze.isDirectory()) {
							File newFile = resolveZipEntry(outputfolder, fileName);
							newFile.getParentFile().mkdirs();

							int len;
							FileOutputStream fos = new FileOutputStream(newFile);
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
							fos.close();
							zis.closeEntry();
						} else {
							// directory entry
							Logger.get().log("IMPORTING PLUGIN", "Directory name: " + fileName);
							int loc = fileName.indexOf("/");
							// Only a top-level directory entry qualifies, because its first '/' is
							// its last character. "myplug/" counts, while "myplug/img/" has its
							// first '/' at index 6 and does not.
							if (loc == fileName.length() - 1) {//last char
								Logger.get().log("IMPORTING PLUGIN", "Found base dir");
								pluginBaseFolder = resolveZipEntry(outputfolder, fileName);

								// If that folder already exists, the plug-in loaded from it is
								// removed before its files are overwritten. This relies on the
								// directory entry coming before its files in the archive.
								if (pluginBaseFolder.exists()) {
									Logger.get().log("IMPORTING PLUGIN", "Plug-in already there, closing it...");
									Plugin pluginToStop = Sdk.get()
											.getPluginByDir(fileName.replace("/", ""));
									Sdk.get().removePlugin(pluginToStop);
								}
							}
						}
						ze = zis.getNextEntry();
					}

					zis.closeEntry();
					zis.close();
					input.close();

				} catch (IOException e) {
					Logger.get().logError("Plugin System", "Importing plug-in failed: " + e.getMessage());
				}
			} else {
				Logger.get().logError("Plugin System", "Importing plug-in failed: Could not find plug-ins output folder");
			}
		} catch (IOException e1) {
			Logger.get().logError("Plugin System", "Importing plug-in failed: " + e1.getMessage());
		}

		// Registration still runs after a logged extraction error if a base folder had been found.
		// When several top-level folders appear, the last one seen is registered.
		Plugin result = null;
		if (pluginBaseFolder != null) {
			result = Sdk.get().registerPlugin(pluginBaseFolder);
		}
		if (result != null)
			return result.getName();
		return "";
	}

	/**
	 * Maps an archive entry name to a File inside baseFolder. It throws IOException when the
	 * canonical target is neither baseFolder itself nor below it.
	 */
	private static File resolveZipEntry(File baseFolder, String entryName) throws IOException {
		File target = new File(baseFolder, entryName);
		String basePath = baseFolder.getCanonicalPath();
		// Canonical paths resolve ".." segments. With base /p, "a/b" gives /p/a/b and is accepted,
		// while "../x" gives /x and throws.
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as /p2/x from passing as being under /p.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target folder: " + entryName);
		}
		return target;
	}

	public static ArrayList<NetworkObject> getLocalIpAddresses() {
		ArrayList<NetworkObject> result = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netIf : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {

					String ip = inetAddress.getHostAddress();

					// skip IPv6 and loopback addresses
					if (ip.contains(":"))
						continue;
					// Only this exact loopback string is skipped; other 127.x addresses are kept.
					if (ip.equalsIgnoreCase("127.0.0.1"))
						continue;
					result.add(
							new NetworkObject(ip, netIf.getName(), getMacAddressFromBytes(netIf.getHardwareAddress())));
					Logger.get().log("Found network interface for Server: " + netIf.getName() + " - " + inetAddress);
				}
			}
		} catch (SocketException e1) {
			Logger.get().logError("Starting GUI", "Socket Error get list of local IPS: " + e1.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Starting GUI", "General Error geting list of local IPS: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Formats hardware-address bytes as upper-case hex pairs joined by '-'. For example, {0x0A,
	 * 0x1B} gives "0A-1B". Null or empty input gives "".
	 */
	public static String getMacAddressFromBytes(byte[] macBytes) {
		if (macBytes == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < macBytes.length; i++) {
				// %02X on a Byte prints its unsigned value, so a byte of -1 becomes "FF", not a
				// sign-extended value.
				sb.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? "-" : ""));
			}
			return sb.toString();
		}
	}

	/**
	 * Returns the first interface holding exactly this address. Null or blank input returns null,
	 * and so does the "error" string from getLocalIp, which matches no address.
	 */
	public static NetworkInterface getNetworkInterfaceByIp(String ip) {
		if (ip == null || ip.trim().isEmpty())
			return null;
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netIf : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					if (inetAddress.getHostAddress() != null) {
						String ipaddress = inetAddress.getHostAddress();

						// The comparison ignores case, which matters only for hexadecimal IPv6
						// text.
						if (!ip.equalsIgnoreCase(ipaddress))
							continue;
						else
							return netIf;
					}
				}
			}
		} catch (SocketException e1) {
			Logger.get()
					.logError("Tools",
							"Socket Error get list of local network interfaces: " + e1.getMessage());
			e1.printStackTrace();
		} catch (Exception e) {
			Logger.get().logError("Tools",
					"General Error geting list of local network interfaces: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the first IPv4 address of the interface whose name matches ignoring case. It returns
	 * null for a blank name, an unknown name, or an interface with only IPv6 addresses.
	 */
	public static String getNetworkInterfaceIpByName(String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		} else {
			try {
				Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
				for (NetworkInterface netIf : Collections.list(nets)) {
					Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();

					if (netIf.getName().equalsIgnoreCase(name)) {
						// found the name
						for (InetAddress inetAddress : Collections.list(inetAddresses)) {
							if (inetAddress.getHostAddress() != null) {
								String ipaddress = inetAddress.getHostAddress();

								// IPv6 addresses contain ':' and are skipped, so only an IPv4
								// address is returned.
								if (ipaddress.contains(":"))
									continue;
								return ipaddress;
							}
						}
					}
				}
			} catch (SocketException e1) {
				Logger.get().logError("Tools", "Error geting network interface IP by name: " + e1.getMessage());
			} catch (Exception e) {
				Logger.get().logError("Tools",
						"General Error geting network interface IP by name: " + e.getMessage());
			}
		}
		return null;
	}

	public static NetworkObject getNetworkInterfaceByPreviousIp(String oldIp) {
		// test by network parameters
		String[] oldPart = oldIp.split("\\.");
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netIf : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					String ipaddress = inetAddress.getHostAddress();
					if (ipaddress.contains(":"))
						continue;

					String[] testIp = ipaddress.split("\\.");
					// Either side with fewer than four dot-separated parts never matches, so a
					// malformed stored IP yields null.
					if (oldPart.length > 3 && testIp.length > 3) {
						if (oldPart[0].equalsIgnoreCase(testIp[0]) && oldPart[1].equalsIgnoreCase(testIp[1])
								&& oldPart[2].equalsIgnoreCase(testIp[2])) {
							// we have a network interface in the same subnet
							return new NetworkObject(ipaddress, netIf.getName(), "");
						}
					}
				}
			}
		} catch (SocketException e1) {
			Logger.get().logError("Tools",
					"Error geting network interface using stored IP address: " + e1.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Tools",
					"General Error geting network interface using stored IP address: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the first IPv4 address of the interface whose formatted MAC equals mac, ignoring
	 * case. The stored value must use the same "XX-XX-..." form produced by
	 * getMacAddressFromBytes.
	 */
	public static String getNetworkInterfaceIpByMac(String mac) {
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netIf : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();
				if (netIf.getHardwareAddress() != null) {

					// Interfaces without a hardware address, such as many virtual ones, are
					// skipped by the null check above.
					String tmpMac = getMacAddressFromBytes(netIf.getHardwareAddress());

					if (tmpMac.equalsIgnoreCase(mac)) {
						for (InetAddress inetAddress : Collections.list(inetAddresses)) {
							// return the first IP
							String ipaddress = inetAddress.getHostAddress();
							if (ipaddress.contains(":"))
								continue;
							else
								return ipaddress;
						}
					}
				}
			}
		} catch (SocketException e1) {
			Logger.get().logError("Tools",
					"Error geting network interface by mac address: " + e1.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Tools",
					"General Error geting network interface by mac address: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the address the host name resolves to, which can be a loopback address, or the
	 * string "error" when the host name cannot be resolved.
	 */
	public static String getLocalIp() {
		String result;
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			result = localhost.getHostAddress();

		} catch (UnknownHostException e) {
			return "error";
		}
		return result;
	}

	/**
	 * Resolves the interface the app should use. A stored setting is tried by subnet, then by MAC
	 * when one is stored, else by name. Only when nothing usable is stored does it fall back to
	 * the local host address, and that result is saved as the new setting. It returns null when
	 * every step fails.
	 */
	public static NetworkObject getCurrentNetworkInterface() {

		String ni = SettingsUtil.getInstance().getSetting("usedNetworkInterface", "");
		// format
		// <ip> (<interface name>) <mac address>

		if (!ni.isEmpty()) {
			// parse network interface object

			NetworkObject no = NetworkObject.parse(ni);
			// A value that does not parse falls through to the local-host fallback below, as if
			// nothing were stored.
			if (no != null) {

				// A subnet match wins over an exact MAC or name match. This keeps working when
				// DHCP has changed the host part of the address.
				NetworkObject translatedNetworkObject = getNetworkInterfaceByPreviousIp(no.getIp());
				if (translatedNetworkObject == null) {

					// no network interface object was found with same sub net and network settings
					// let's try the traditional ways

					String ip = "";
					// check if we have a mac address
					if (no.getMac() != null && !no.getMac().trim().isEmpty())
						ip = getNetworkInterfaceIpByMac(no.getMac());
					else {
						// no mac address, use the name
						ip = getNetworkInterfaceIpByName(no.getName());
					}
					// The stored object is returned with its IP replaced by the MAC or name lookup
					// result. That result can be null when the adapter is gone. The setting is not
					// rewritten on this path.
					no.setIp(ip);
					return no;
				} else {
					return translatedNetworkObject;
				}
			}
		} else {
			Logger.get().log("Tools", "No stored network interface found...");
		}

		// no stored Network objects found, let's go from previous method
		String ip = getLocalIp();
		// Only the address returned by getLocalIp is tried here; other interfaces are not scanned.
		NetworkInterface networkInterface = getNetworkInterfaceByIp(ip);
		if (networkInterface != null) {

			try {
				Logger.get().logError("Tools", "Parsing network interface: " + networkInterface.getName());
				NetworkObject no = new NetworkObject(ip, networkInterface.getName(),
						getMacAddressFromBytes(networkInterface.getHardwareAddress()));
				if (no != null) {
					// Saving the object's text form makes later calls take the stored-setting path
					// instead of this fallback.
					SettingsUtil.getInstance().setSetting("usedNetworkInterface", no.toString());
				}
				return no;
			} catch (SocketException e) {
				Logger.get().logError("Tools",
						"Parsing network interface found by ip failed... " + e.getMessage());
				return null;
			} catch (Exception e) {
				Logger.get().logError("Tools",
						"General Error - Parsing network interface found by ip failed... (" + ip + ")"
								+ e.getMessage());
				return null;
			}
		}
		Logger.get().log("Tools", "No network interface found by ip: " + ip);
		return null;
	}

	/**
	 * Filters which actions may appear for a given tab index. Tabs 0 and 4 reject events. Tab 2
	 * accepts only the key-press action and the four volume up/down action classes, events
	 * included. Tab 5 rejects events and LogicSetButtonState. Every other index accepts
	 * everything.
	 */
	public static boolean isActionAllowed(BaseAction action, int tabIndex) {

		if (tabIndex == 0) {
			if (action.isEvent())
				return false;
		} else if (tabIndex == 2) {
			if (!(action instanceof KeyPressActionV2) && !(action instanceof SpotifyVolumeDownAction)
					&& !(action instanceof SpotifyVolumeUpAction)
					&& !(action instanceof ObsIncreaseVolumeAction)
					&& !(action instanceof ObsDecreaseVolumeSourceAction))
				return false;
		} else if (tabIndex == 4) {
			if (action.isEvent())
				return false;
		} else if (tabIndex == 5) {
			if (action.isEvent())
				return false;
			if (action instanceof LogicSetButtonState)
				return false;
		}
		return true;
	}

	/**
	 * Same as the two-argument form with no minimum width.
	 */
	public static void autoResizeTextField(TextField textfield) {
		autoResizeTextField(textfield, 0);
	}

	/**
	 * Width is the rendered text width plus left and right padding plus 20. For example, 100 of
	 * text with 5 + 5 padding gives 130, and a minimum of 150 raises that to 150.
	 */
	public static void autoResizeTextField(TextField textfield, int minimumWidth) {
		Text text = new Text(textfield.getText());
		text.setFont(textfield.getFont()); // Set the same font, so the size is the same

		double width = text.getLayoutBounds().getWidth() // This big is the Text in the TextField
				+ textfield.getPadding().getLeft() + textfield.getPadding().getRight() // Add the padding of
																						// the TextField
				+ 20; // Add some spacing

		// The minimum only raises the width; there is no upper limit, so long text widens the
		// field without bound.
		width = Math.max(width, minimumWidth);
		textfield.setPrefWidth(width); // Set the width
		// Pref, min and max are all set to the same value so the layout cannot stretch or shrink
		// the field.
		textfield.setMinWidth(width);
		textfield.setMaxWidth(width);
		textfield.positionCaret(textfield.getCaretPosition()); // If you remove this line, it flashes a little bit
	}

	/**
	 * Returns the height autoResizeTextArea would compute, but without its 27-pixel floor, and
	 * without resizing anything. A null field gives 0.
	 */
	public static double getHeightTextArea(TextArea idField) {
		if (idField == null)
			return 0;
		Text text = new Text(idField.getText());
		text.setFont(idField.getFont()); // Set the same font, so the size is the same

		// Counts lines across \r\n, \r and \n endings. Trailing empty lines are dropped by split,
		// so "a\n" counts as 1 and an empty text also counts as 1.
		int lines = idField.getText().split("\r\n|\r|\n").length;

		double calculatedHeight = text.getLayoutBounds().getHeight() // This big is the Text in
																		// the TextField
				+ idField.getPadding().getTop() + idField.getPadding().getBottom() // Add the
																						// padding of
																						// the
																						// TextField
				+ 1. * lines + 20;
		return calculatedHeight;
	}

	/**
	 * Measures how tall the text is when wrapped at textWidth in the given font family and size.
	 * It uses a detached Text node, so no scene is needed.
	 */
	public static double getTextHeight(String textToMeasure, double textWidth, String fontFamily, double fontSize) {
		Text text = new Text(textToMeasure);
		Font font = new Font(fontFamily, fontSize);
		text.setFont(font);
		text.setWrappingWidth(textWidth); // Set the wrapping width of the text
		// VISUAL bounds cover the drawn glyphs rather than the full line boxes, so the result can
		// be smaller than the space the lines take in a layout.
		text.setBoundsType(TextBoundsType.VISUAL);
		return text.getLayoutBounds().getHeight();
	}

	/**
	 * Sets the area's exact width from its text width plus horizontal padding plus 50. The height
	 * is text height plus vertical padding plus one pixel per line plus 20, never below 27.
	 */
	public static void autoResizeTextArea(TextArea idField) {
		Text text = new Text(idField.getText());
		text.setFont(idField.getFont()); // Set the same font, so the size is the same

		double width = text.getLayoutBounds().getWidth() // This big is the Text in the
															// TextField
				+ idField.getPadding().getLeft() + idField.getPadding().getRight() // Add the padding of the TextField
				+ 50; // Add some spacing

		// The double width is truncated to int before it is applied, so fractions of a pixel are
		// dropped.
		JavaFXUtils.setNodeExactWidth(idField, (int) width);

		int lines = idField.getText().split("\r\n|\r|\n").length;

		double calculatedHeight = text.getLayoutBounds().getHeight() // This big is the Text in
																		// the TextField
				+ idField.getPadding().getTop() + idField.getPadding().getBottom() // Add the
																						// padding of
																						// the
																						// TextField
				+ 1. * lines + 20; // Add some spacing
		// For example, a one-line text 16 high with 4 + 4 padding gives 16 + 8 + 1 + 20 = 45,
		// which is already above the 27 floor.
		if (calculatedHeight < 27)
			calculatedHeight = 27;

		JavaFXUtils.setNodeExactHeight(idField, (int) calculatedHeight);
		idField.positionCaret(idField.getCaretPosition()); // If you remove this line, it flashes a little bit
	}

	/**
	 * Stops the auto-repeat of a Double spinner by reflectively calling the skin's public
	 * getBehavior and then stopSpinning. It returns false when either method is missing or not
	 * accessible. The skin must already exist, because a null skin raises NullPointerException,
	 * which is not caught.
	 */
	public static boolean stopDoubleSpinner(Spinner<Double> spinner) {
		try {

			Skin<?> skin = spinner.getSkin();
			// getMethod finds only public methods, so a skin whose behavior accessor is not public
			// takes the false path.
			Object behavior = skin.getClass().getMethod("getBehavior").invoke(skin);
			behavior.getClass().getMethod("stopSpinning").invoke(behavior);

			return true;
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| SecurityException e) {
		}
		return false;
	}

	/**
	 * Same reflective steps as stopDoubleSpinner, for an Integer spinner.
	 */
	public static boolean stopSpinner(Spinner<Integer> spinner) {
		try {

			Skin<?> skin = spinner.getSkin();
			Object behavior = skin.getClass().getMethod("getBehavior").invoke(skin);
			behavior.getClass().getMethod("stopSpinning").invoke(behavior);

			return true;
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| SecurityException e) {
		}
		return false;
	}

	/**
	 * Each call starts its own non-daemon thread running a WaitCursorTask built from the runnable
	 * and the scene.
	 */
	public static void runCodeWaitCursor(Scene scene, Runnable runnable) {
		Thread thread = new Thread(new WaitCursorTask(runnable, scene));
		thread.start();
	}

	/**
	 * Returns the text between the first startString and the first endString found at or after it.
	 * For example, ("a[b]c", "[", "]") gives "b". It returns "" if either marker is missing.
	 */
	public static String parseFrom(String wholeString, String startString, String endString) {

		int start = wholeString.indexOf(startString);
		if (start > -1) {
			// The search for endString starts at startString's own position, not after it, so an
			// endString that also occurs inside startString is found there.
			int end = wholeString.indexOf(endString, start);
			if (end > -1) {
				return wholeString.substring(start + startString.length(), end);
			}
		}
		return "";
	}

	/**
	 * Null, empty and whitespace-only strings all count as empty.
	 */
	public static boolean isNullOrEmpty(String title) {
		if (title == null || title.trim().length() == 0)
			return true;
		return false;
	}

	/**
	 * Unlike waitBlockingFor, an interrupt ends the sleep early. The exception is swallowed and
	 * the interrupt flag stays cleared.
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Animates a node out by sliding it left by its own width over 750 ms, shrinking it to zero
	 * over 500 ms and fading it over 400 ms. runnable is attached to the shrink transition's
	 * finish handler, not to the whole group.
	 */
	public static void startActionDelete(Node node, Runnable runnable) {
		TranslateTransition tt = new TranslateTransition(Duration.millis(750), node);
		// The slide distance is read from the node's current bounds in its parent, so it must
		// already be laid out.
		tt.setToX(-1 * node.getBoundsInParent().getWidth());

		ScaleTransition removeButton = new ScaleTransition();
		removeButton.setNode(node);
		removeButton.setFromX(1);
		removeButton.setFromY(1);
		removeButton.setToX(0);
		removeButton.setToY(0);
		removeButton.setDuration(new Duration(500));
		// runnable runs on the FX animation thread once the 500 ms scale transition finishes,
		// which is before the 750 ms slide has ended.
		removeButton.setOnFinished(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				runnable.run();
			}
		});
		removeButton.playFromStart();

		FadeTransition trans = new FadeTransition(Duration.millis(400), node);
		trans.setFromValue(1.0);
		trans.setToValue(0.0);

		// All three transitions start together. The scale transition was also started on its own
		// just above.
		ParallelTransition pt = new ParallelTransition(tt, removeButton, trans);
		pt.playFromStart();

	}

	/**
	 * Clamps val to the range from min to max. For example, (0, 15, 10) gives 10 and (0, -3, 10)
	 * gives 0. If min exceeds max, max is returned.
	 */
	public static int minmax(int min, int val, int max) {
		return Math.min(max, Math.max(min, val));
	}

	public static double minmax(double min, double val, double max) {
		return Math.min(max, Math.max(min, val));
	}

	/**
	 * Each call creates a new non-daemon Timer. code runs once on that timer's background thread,
	 * not on the FX thread, so UI work inside it needs Platform.runLater.
	 */
	public static void runDelayed(int delayInMs, Runnable code) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				code.run();
			}
		}, delayInMs);
	}

	/**
	 * Centers a width-by-height window over parent, with x and y kept at 0 or above. It then moves
	 * the window up and left by however much its bottom-right corner passes the bottom-right edge
	 * of the screen found there.
	 */
	public static Point getStartLocation(Stage parent, double width, double height) {
		Point result = new Point();

		int halfW = (int) (width * 0.5);
		int halfH = (int) (height * 0.5);

		int parentW = (int) (parent.getWidth() * 0.5);

		// For example, a parent at (0,0) of size 800x600 and a child of 400x300 give (0 + 400 -
		// 200, 0 + 300 - 150), which is (200,150), with its end at (600,450).
		result.x = Math.max(0, (int) (parent.getX() + (parentW - halfW)));
		result.y = Math.max(0, (int) (parent.getY() + (parent.getHeight() * 0.5 - halfH)));

		// we have the location we want for the new stage, let's check if its on a
		// screen
		double endX = result.x + width;
		double endY = result.y + height;

		// A 100x100 probe at the bottom-right corner finds the screen to clamp against.
		ObservableList<Screen> screens = Screen.getScreensForRectangle(endX, endY, 100, 100);

		double correction = 0;

		do {
			// The first screen found decides. Only right and bottom overflow are corrected; there
			// is no clamp against a left or top screen edge beyond the earlier floor of 0.
			if (screens.size() >= 1) {
				Screen screen = screens.get(0);

				if (screen != null) {

					// mark bottom to Y
					if (screen.getVisualBounds().getMaxY() < endY) {
						double diff = endY - screen.getVisualBounds().getMaxY();
						result.y -= diff;
					}
					if (screen.getVisualBounds().getMaxX() < endX) {
						double diff = endX - screen.getVisualBounds().getMaxX();
						result.x -= diff;
					}

				}
				return result;
			}
			// When no screen lies at the corner, a 10x10 probe moves 100 pixels up and left per
			// step, for at most 40 steps. If none is found the centered location is returned
			// unchanged.
			correction += 100;
			screens = Screen.getScreensForRectangle(endX - correction, endY - correction, 10, 10);

			// fail safe to prevent infinite loop
		} while (correction <= 4000);

		return result;
	}

	/**
	 * Returns a new mutable list in argument order. No arguments give an empty list.
	 */
	public static ArrayList<String> createArrayList(String... strings) {
		ArrayList<String> result = new ArrayList<>();
		for (String value : strings) {
			result.add(value);
		}
		return result;
	}

	/**
	 * Returns file unchanged if it does not exist. Otherwise it takes the first listed extension
	 * that appears anywhere in the absolute path and keeps inserting "1" before it until the path
	 * is free.
	 */
	public static File makeUniqueFile(File file, String... extensions) {

		if (!file.exists())
			return file;

		for (String extension : extensions) {
			// contains matches anywhere in the path, and replace rewrites every occurrence,
			// including any in folder names. For example, "a.png" becomes "a1.png", then
			// "a11.png".
			if (file.getAbsolutePath().contains(extension)) {
				while (file.exists()) {
					// If no listed extension occurs in the path, the existing file is returned as
					// is.
					file = new File(file.getAbsolutePath().replace(extension, 1 + extension));
				}
				return file;
			}
		}
		return file;
	}

	/**
	 * Renames a state id in place across the six action and event types that refer to one,
	 * comparing ids ignoring case. It returns true if at least one action was changed. Actions of
	 * other types are left as they are.
	 */
	public static boolean changeValueReference(ArrayList<BaseAction> actions, String oldValueName, String newValueName) {
		boolean hasChangedData = false;
		for (BaseAction action : actions) {
			if (action instanceof LogicIfAction) {
				LogicIfAction ifAction = (LogicIfAction) action;
				if (ifAction.getStateId().equalsIgnoreCase(oldValueName)) {
					ifAction.setStateId(newValueName);
					hasChangedData = true;
				}
			} else if (action instanceof LogicSetCustomStateAction) {
				LogicSetCustomStateAction setStateAction = (LogicSetCustomStateAction) action;
				if (setStateAction.getId().equalsIgnoreCase(oldValueName)) {
					setStateAction.setId(newValueName);
					hasChangedData = true;
				}
			} else if (action instanceof LogicIncrementCustomState) {
				LogicIncrementCustomState incrementAction = (LogicIncrementCustomState) action;
				if (incrementAction.getId().equalsIgnoreCase(oldValueName)) {
					incrementAction.setId(newValueName);
					hasChangedData = true;
				}
			} else if (action instanceof LogicRandomizeCustomState) {
				LogicRandomizeCustomState randomizeAction = (LogicRandomizeCustomState) action;
				if (randomizeAction.getId().equalsIgnoreCase(oldValueName)) {
					randomizeAction.setId(newValueName);
					hasChangedData = true;
				}
			} else if (action instanceof OnStateAwarenessChangedEvent) {
				OnStateAwarenessChangedEvent awarenessEvent = (OnStateAwarenessChangedEvent) action;
				if (awarenessEvent.getStateId().equalsIgnoreCase(oldValueName)) {
					awarenessEvent.setStateId(newValueName);
					hasChangedData = true;
				}
			} else if (action instanceof FileContentsToStateAction) {
				FileContentsToStateAction fileContentsAction = (FileContentsToStateAction) action;
				if (fileContentsAction.getId().equalsIgnoreCase(oldValueName)) {
					fileContentsAction.setId(newValueName);
					hasChangedData = true;
				}
			}
		}
		return hasChangedData;
	}

	/**
	 * Repoints flow-execution actions in place. An action whose flow still exists and is named
	 * oldValueName, ignoring case, gets the id of the flow found by newValueName. An action whose
	 * flow id no longer resolves is pointed at the first template named newValueName. It returns
	 * true if any action changed.
	 */
	public static boolean changeFlowReference(ArrayList<BaseAction> actions, String oldValueName, String newValueName) {
		boolean hasChangedData = false;
		for (BaseAction action : actions) {
			if (action instanceof ExecuteFlowTemplateAction) {
				ExecuteFlowTemplateAction flowAction = (ExecuteFlowTemplateAction) action;
				FlowTemplate flow = TemplateManager.get().getFlowById(flowAction.getFlowId());
				// Looked up for every action, but used only when the old name matches. A flow with
				// newValueName must exist by then for getId to succeed.
				FlowTemplate flowNew = TemplateManager.get().getFlowByName(newValueName);
				if (flow != null) {
					if (flow.getName().equalsIgnoreCase(oldValueName)) {
						flowAction.setFlowId(flowNew.getId());
						hasChangedData = true;
					}
				} else {
					// Actions with a dangling id are repointed even if they never referred to
					// oldValueName.
					for (FlowTemplate testFlow : TemplateManager.get().getTemplates()) {
						if (testFlow.getName().equalsIgnoreCase(newValueName)) {
							flowAction.setFlowId(testFlow.getId());
							hasChangedData = true;
							break;
						}
					}
				}
			}
		}
		return hasChangedData;
	}

	/**
	 * Replaces the whole stored path of every file-using action whose trimmed path ends with
	 * oldFileName, and returns true if any changed. The test is a suffix match, so "beep.wav" also
	 * matches a path ending in "mybeep.wav".
	 */
	public static boolean changeExternalFile(ArrayList<BaseAction> actions, String oldFileName, String newFilePath) {
		boolean hasChangedData = false;
		for (BaseAction action : actions) {
			if (action instanceof PlayAudioFileAction) {
				PlayAudioFileAction audioAction = (PlayAudioFileAction) action;

				String pathInAction = audioAction.getAudioFile().trim();

				// The audio action is the only one read without a null check on its path.
				if (pathInAction.endsWith(oldFileName)) {
					audioAction.setAudioFile(newFilePath);
					hasChangedData = true;
				}
			} else if (action instanceof WriteToFileAction) {
				WriteToFileAction writeAction = (WriteToFileAction) action;
				if (writeAction.getFilePath() != null) {

					String pathInAction = writeAction.getFilePath().trim();

					if (pathInAction.endsWith(oldFileName)) {
						writeAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof AppendToFileAction) {
				AppendToFileAction appendAction = (AppendToFileAction) action;
				if (appendAction.getFilePath() != null) {
					String pathInAction = appendAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						appendAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof CreateFileAction) {
				CreateFileAction createAction = (CreateFileAction) action;
				if (createAction.getFilePath() != null) {
					String pathInAction = createAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						createAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof DeleteFileAction) {
				DeleteFileAction deleteAction = (DeleteFileAction) action;
				if (deleteAction.getFilePath() != null) {
					String pathInAction = deleteAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						deleteAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof FileContentsToStateAction) {
				FileContentsToStateAction contentsAction = (FileContentsToStateAction) action;
				if (contentsAction.getFilePath() != null) {
					String pathInAction = contentsAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						contentsAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof IfFileAction) {
				IfFileAction ifFileAction = (IfFileAction) action;
				if (ifFileAction.getFilePath() != null) {
					String pathInAction = ifFileAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						ifFileAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof UrlToFileAction) {
				UrlToFileAction urlAction = (UrlToFileAction) action;
				if (urlAction.getFilePath() != null) {
					String pathInAction = urlAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						urlAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof CopyImageToClipboardAction) {
				CopyImageToClipboardAction imageAction = (CopyImageToClipboardAction) action;
				if (imageAction.getImagePath() != null) {
					String pathInAction = imageAction.getImagePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						imageAction.setImagePath(newFilePath);
						hasChangedData = true;
					}
				}
			}
		}
		return hasChangedData;
	}

	/**
	 * Turns a bare page name into separator + name + ".tml". For example, on a '/' separator
	 * "Home" becomes "/Home.tml". Values already ending in ".tml", the localized select-page
	 * option and "(Previous Page)" are returned as given.
	 */
	public static String migratePagePathV23ToV24(String pagepath) {
		if (pagepath.trim().endsWith(".tml")
				|| pagepath.equalsIgnoreCase(Messages.getString("GoToPageAction.select_page_option"))
				|| pagepath.equalsIgnoreCase("(Previous Page)"))
			return pagepath;
		else
			return File.separator + pagepath + ".tml";
	}

	/**
	 * Strips ".tml" and every folder, so "/folder/Home.tml" becomes "Home". A path without a
	 * separator keeps everything but the ".tml".
	 */
	public static String PagePathToPageTitle(String pagePath) {
		String result = pagePath.replace(".tml", "");

		// The index is taken from the original path but applied to the stripped result. This lines
		// up while ".tml" appears only after the last separator.
		int lastIndex = pagePath.lastIndexOf(File.separator);

		if (lastIndex < 0)
			return result;
		return result.substring(lastIndex + 1);
	}

	/**
	 * Looks up a classpath resource and returns its stream, or null if both lookups fail. The
	 * caller owns and must close the stream.
	 */
	public static InputStream getJarTextFileInputStream(String path) {
		// The first lookup prefixes ".", so "/texts/a.txt" is requested as "./texts/a.txt" from
		// the thread's context class loader.
		InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("." + path);
		if (inputStream == null) {
			// fallback
			inputStream = System.class.getResourceAsStream(path);
		}
		return inputStream;
	}

	/**
	 * Only calls System.gc, which the JVM treats as a request and may ignore. It frees nothing
	 * directly.
	 */
	public static void doHardUnsafeMemoryCleanup() {
		System.gc();

	}

}
