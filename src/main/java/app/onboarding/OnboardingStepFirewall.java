/*
 * Onboarding step showing a title, a wrapped explanation and an illustrative image, with all text
 * taken from the message bundle.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class OnboardingStepFirewall extends VBox {

	public OnboardingStepFirewall(OnboardingModel data) {
        final String title = Messages.getString("OnboardingStepFirewall.title");
        final String body = Messages.getString("OnboardingStepFirewall.body");

        Label lblWelcome = new Label(title);
        lblWelcome.getStyleClass().add("WelcomeTitle");
        getChildren().add(lblWelcome);
        VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));
        
        Label lblBody = new Label(body);
        lblBody.setWrapText(true);
        lblBody.getStyleClass().add("StandardOnboardingText");
        getChildren().add(lblBody);
        VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));
        
        // The image is scaled to fit 540 by 390 while keeping its aspect ratio. It uses smooth
        // filtering and loads in the background, so building the step does not wait for it.
        ImageView imageView = new ImageView(new Image("/resources/info_firewall_touch_portal.png", 540.0, 390.0, true, true, true));
        getChildren().add(imageView);
        VBox.setMargin(imageView, new Insets(10, 20, 10, 20));
	}
}
