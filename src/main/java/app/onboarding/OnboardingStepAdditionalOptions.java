/*
 * Onboarding step with three text labels and a checkbox that records, in the shared
 * OnboardingModel, whether new pages should get a back-to-main button. The model is written on
 * each click and read once at construction, so returning to this step shows the earlier choice.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OnboardingStepAdditionalOptions extends VBox {

	private CheckBox cbAlwaysCreateBackToMainButtonOnNewPage = null;
	
	public OnboardingStepAdditionalOptions(OnboardingModel data) {
		Label lblWelcome = new Label(Messages.getString("OnboardingStepAdditionalOptions.automate_more"));
		lblWelcome.getStyleClass().add("WelcomeTitle");
		getChildren().add(lblWelcome);
		VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));
		
		Label lblBody = new Label(Messages.getString("OnboardingStepAdditionalOptions.main_body"));
		lblBody.setWrapText(true);
		lblBody.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblBody);
		VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));
		
		Label lblSelect = new Label(Messages.getString("OnboardingStepAdditionalOptions.your_options"));
		lblSelect.setWrapText(true);
		lblSelect.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblSelect);
		VBox.setMargin(lblSelect, new Insets(10, 20, 10, 20));
		
		cbAlwaysCreateBackToMainButtonOnNewPage = new CheckBox(Messages.getString("OnboardingStepAdditionalOptions.checkbox_create_button_back_to_main"));
		cbAlwaysCreateBackToMainButtonOnNewPage.setWrapText(true);
		// Fires on user clicks, so the stored value always mirrors the box's current state.
		cbAlwaysCreateBackToMainButtonOnNewPage.setOnAction(new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {
	        	data.setAlwaysCreateBackToMainButtonOnNewPage(cbAlwaysCreateBackToMainButtonOnNewPage.isSelected());
	        }
	    });
		getChildren().add(cbAlwaysCreateBackToMainButtonOnNewPage);
		// This runs after the handler is attached, but setSelected fires no action event, so the
		// model is not rewritten here.
		if (data.isAlwaysCreateBackToMainButtonOnNewPage()) cbAlwaysCreateBackToMainButtonOnNewPage.setSelected(true);
		// A left inset of 40, twice the labels' 20, sets the checkbox in under the text.
		VBox.setMargin(cbAlwaysCreateBackToMainButtonOnNewPage, new Insets(10, 20, 10, 40));
	}
}
