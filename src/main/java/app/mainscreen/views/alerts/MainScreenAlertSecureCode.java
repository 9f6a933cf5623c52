/*
 * Builds a full-width overlay that asks whether a device with a given token may connect and
 * reports the answer through a Listener. A translucent backdrop holds a fixed-height red box with
 * the question label and Allow and Disallow buttons. Allow records the name and code with
 * Communication, then hides the overlay and notifies the listener; Disallow only hides and
 * notifies. setData rewrites the stored pair and the label text so the same overlay can be reused.
 */
package app.mainscreen.views.alerts;

import app.core.connection.Communication;
import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class MainScreenAlertSecureCode extends StackPane {
	
	/**
	 * Callbacks for the user's choice; one of them is called per button press, after the overlay
	 * has hidden itself.
	 */
	public interface Listener {
		void onDisallowed();
		void onAllowed();
	}

	private Label forcedQuestion;
	
	private String secureConnectionName;
	private String secureConnectionCode;

	public MainScreenAlertSecureCode(String deviceName, String connectionCode, Listener listener) {
		// The pair is kept in fields rather than captured, so setData can later change what Allow
		// registers.
		secureConnectionName = deviceName;
		secureConnectionCode = connectionCode;
		
		setStyle("-fx-background-color: #00000077;-fx-pref-width:9999;-fx-padding: 20 40 20 40;-fx-alignment: center;");
		
		VBox box = new VBox();
		box.setStyle("-fx-background-color: #de2c2c;"
				+ "-fx-background-radius: 20px;"
				+ "-fx-pref-height: 130px;"
				+ "-fx-max-height: 130px;"
				+ "-fx-min-height: 130px;"
				+ "-fx-padding: 20 20 20 20;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-alignment: center;"
				);
		javafx.scene.layout.StackPane.setMargin(box, new Insets(20,40,20,40));
		forcedQuestion = new Label("Device '"+secureConnectionName+"' with access token "+secureConnectionCode+" wants to connect.");
		forcedQuestion.getStyleClass().add("forcedQuestionLabel");
		forcedQuestion.setWrapText(true);
	    VBox.setVgrow(forcedQuestion, Priority.ALWAYS);
		box.getChildren().add(forcedQuestion);

		HBox buttonContainer = new HBox(40);
		buttonContainer.setStyle("-fx-alignment: center;");
		Button btnAllow = new Button(Messages.getString("Generic_allow"));
		btnAllow.getStyleClass().add("forcedQuestionButton");
		btnAllow.getStyleClass().add("FixedWidthInframeButton");
		btnAllow.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The grant is recorded first; hiding and the callback follow, so it is already in
				// place by the time the owner reacts.
				Communication.addAllowedAppId(secureConnectionName, secureConnectionCode);
				setVisible(false);
				listener.onAllowed();
			}
		});
		Button btnDisallow = new Button(Messages.getString("Generic_disallow"));
		btnDisallow.getStyleClass().add("forcedQuestionButton");
		btnDisallow.getStyleClass().add("FixedWidthInframeButton");
		btnDisallow.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setVisible(false);
				listener.onDisallowed();
			}
		});
		buttonContainer.getChildren().add(btnAllow);
		buttonContainer.getChildren().add(btnDisallow);
		box.getChildren().add(buttonContainer);
		VBox.setMargin(buttonContainer, new Insets(10,0,0,0));

		getChildren().add(box);
	}

	/**
	 * Updates both fields and the visible question together; the label reads exactly like the one
	 * built in the constructor.
	 */
	public void setData(String secureConnectionName, String secureConnectionCode) {
		this.secureConnectionName = secureConnectionName;
		this.secureConnectionCode = secureConnectionCode;
		this.forcedQuestion.setText("Device '"+this.secureConnectionName+"' with access token "+this.secureConnectionCode+" wants to connect.");
	}

	
}
