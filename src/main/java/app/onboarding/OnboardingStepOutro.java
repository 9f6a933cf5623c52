/*
 * Onboarding step made only of text: a title and two wrapped paragraphs from the message bundle,
 * using the same style classes and margins as the other steps.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OnboardingStepOutro extends VBox {

	public OnboardingStepOutro(OnboardingModel data) {
		// The title gets a 20-pixel margin on every side, while the paragraphs use 10 above and
		// below so they sit closer together.
		Label lblWelcome = new Label(Messages.getString("OnboardingStepOutro.title"));
		lblWelcome.getStyleClass().add("WelcomeTitle");
		getChildren().add(lblWelcome);
		VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));

		Label lblBody = new Label(Messages.getString("OnboardingStepOutro.main_body"));
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));

		Label lblSelect = new Label(Messages.getString("OnboardingStepOutro.final_words"));
		lblSelect.setWrapText(true);
		lblSelect.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblSelect);
		VBox.setMargin(lblSelect, new Insets(10, 20, 10, 20));

	}
}
