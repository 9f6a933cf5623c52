package app.core.alert;

import app.frames.Messages;

/**
 * A modal question answered with yes or no.
 */
public class TPAlertYesNo extends TPAlert {

	public TPAlertYesNo(String message) {
		super(Messages.getString("Alert.title_question"), message, 0);
		addButton(Messages.getString("Alert.no"), 0, false);
		addButton(Messages.getString("Alert.yes"), 1, true);
	}

	/**
	 * Shows the question and waits for the answer (JavaFX thread).
	 *
	 * @return true if the user answered yes
	 */
	public boolean showAndWaitForResult() {
		return showAndWaitForChoice() == 1;
	}
}
