package app.core.alert;

import app.core.logging.Logger;
import app.frames.Messages;
import app.utils.Tools;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Messages and questions to the user. Callable from any thread: the window is shown on the JavaFX
 * thread, and the caller waits until the user has closed it.
 */
public class MessageUtil {

	/** Answer of {@link #showFixOrOKMessage(String)} when the user chose to fix the issue. */
	public static final int RESULT_FIX = 10;

	public static void showInfoMessage(String message) {
		showInfoMessage(Messages.getString("Alert.title_info"), message);
	}

	public static void showInfoMessage(String title, String message) {
		showOk(title, message);
	}

	public static void showErrorMessage(String message) {
		showErrorMessage(Messages.getString("Alert.title_error"), message);
	}

	public static void showErrorMessage(String title, String message) {
		// Only error messages are logged; info messages are just shown.
		Logger.get().logError("Message", title + ": " + message);
		showOk(title, message);
	}

	/**
	 * @return true if the user answered yes
	 */
	public static boolean showYesNoMessage(String message) {
		// When the dialog cannot be shown, the answer is no.
		Boolean yes = runAndWait(() -> new TPAlertYesNo(message).showAndWaitForResult(), false);
		return yes;
	}

	/**
	 * @return {@link #RESULT_FIX} (10) if the user chose to fix, 0 otherwise
	 */
	public static int showFixOrOKMessage(String message) {
		// A dialog that cannot be shown counts as OK, never as fix.
		return runAndWait(() -> {
			TPAlert alert = new TPAlert(Messages.getString("Action.msg_title_action_not_correct"), message, 0);
			alert.addButton(Messages.getString("General_OK"), 0, false);
			alert.addButton(Messages.getString("Alert.fix"), RESULT_FIX, true);
			return alert.showAndWaitForChoice();
		}, 0);
	}

	/**
	 * @return 0 don't run, 1 trust and run, 2 run once
	 */
	public static int showTrustYesNoMessage(String message) {
		// A dialog that cannot be shown counts as "don't run".
		return runAndWait(() -> {
			TPAlert alert = new TPAlert(Messages.getString("Alert.title_trust"), message, 0);
			alert.addButton(Messages.getString("Alert.dont_run"), 0, false);
			alert.addButton(Messages.getString("Alert.run_once"), 2, false);
			alert.addButton(Messages.getString("Alert.trust_and_run"), 1, true);
			return alert.showAndWaitForChoice();
		}, 0);
	}

	/**
	 * Shows the message, then ends the program once the user has read it.
	 */
	public static void showInfoMessageThenExit(String message) {
		// Blocks until the user closes the message, so the exit below comes after it has been
		// read.
		showInfoMessage(message);
		Platform.exit();
		// Exit code 1, after JavaFX has been asked to stop.
		System.exit(1);
	}

	/**
	 * Shows a message with an image under it and a line "linkPrefix linkText" whose link opens url.
	 */
	public static void showInfoMessageWithImageAndLink(String title, String message, Image image, String url,
			String linkText, String linkPrefix) {
		runAndWait(() -> {
			TPAlert alert = new TPAlert(title, message, 0);
			if (image != null) {
				alert.addContent(new ImageView(image));
			}
			Label prefix = new Label(linkPrefix);
			prefix.setStyle("-fx-text-fill: #ffffff;");
			Hyperlink link = new Hyperlink(linkText);
			link.setOnAction(event -> Tools.openWebsite(url));
			HBox linkLine = new HBox(4, prefix, link);
			alert.addContent(linkLine);
			alert.addButton(Messages.getString("General_OK"), 0, true);
			return alert.showAndWaitForChoice();
		}, 0);
	}

	private static void showOk(String title, String message) {
		runAndWait(() -> {
			TPAlert alert = new TPAlert(title, message, 0);
			alert.addButton(Messages.getString("General_OK"), 0, true);
			return alert.showAndWaitForChoice();
		}, 0);
	}

	/**
	 * Runs the dialog on the JavaFX thread and waits for its answer.
	 *
	 * @param fallback answer when no dialog can be shown
	 */
	private static <T> T runAndWait(Callable<T> dialog, T fallback) {
		try {
			// Already on the JavaFX thread the dialog runs directly; queuing it and waiting here
			// would block the thread the task needs to run on.
			if (Platform.isFxApplicationThread()) {
				return dialog.call();
			}
			FutureTask<T> task = new FutureTask<>(dialog);
			Platform.runLater(task);
			// Waits without a time limit until the dialog is closed.
			return task.get();
		} catch (Exception e) {
			Logger.get().logError("Message", "Could not show the message: " + e);
			return fallback;
		}
	}
}
