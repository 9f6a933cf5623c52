/*
 * One onboarding step: a title, a body text and three indented notes. Its only use of
 * OnboardingModel is isAlwaysCreateBackToMainButtonOnNewPage, which picks one of two texts for the
 * back-button note. That choice is made once, when the step is built, so later changes to the
 * model do not update it.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OnboardingStepNavigation extends VBox {

	public OnboardingStepNavigation(OnboardingModel data) {
		Label lblWelcome = new Label(Messages.getString("OnboardingStepNavigation.title"));
		lblWelcome.getStyleClass().add("WelcomeTitle");
		getChildren().add(lblWelcome);
		// The title has 20 pixels of margin on every side.
		VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));

		Label lblBody = new Label(Messages.getString("OnboardingStepNavigation.main_body"));
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));

		Label lblGoToPage = new Label(Messages.getString("OnboardingStepNavigation.go_to_page"));
		lblGoToPage.setWrapText(true);
		lblGoToPage.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblGoToPage);
		// A left margin of 40 instead of 20 indents this note and the two below it under the body
		// text.
		VBox.setMargin(lblGoToPage, new Insets(10, 20, 10, 40));

		// The "on" text is shown when the model asks for a back button on each new page, and the
		// "off" text otherwise.
		Label lblBackButton = new Label(Messages.getString(data.isAlwaysCreateBackToMainButtonOnNewPage()
				? "OnboardingStepNavigation.back_button_on" : "OnboardingStepNavigation.back_button_off"));
		lblBackButton.setWrapText(true);
		lblBackButton.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblBackButton);
		VBox.setMargin(lblBackButton, new Insets(10, 20, 10, 40));

		Label lblAutoSwitch = new Label(Messages.getString("OnboardingStepNavigation.auto_switch"));
		lblAutoSwitch.setWrapText(true);
		lblAutoSwitch.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblAutoSwitch);
		VBox.setMargin(lblAutoSwitch, new Insets(10, 20, 10, 40));
	}
}
