/*
 * Builds a gold banner strip with the free-version notice and a button that opens the pro details
 * screen.
 */
package app.mainscreen.views.alerts;

import app.frames.Messages;
import app.upgrades.UpgradePopup;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Used within the MainStage to show an alert when user uses the free version of the app.
 *
 */
public class MainScreenAlertFreeVersion extends HBox {
	
	public MainScreenAlertFreeVersion() {
		// Inside a StackPane this pins the banner to the top edge instead of centering it over the
		// view; the fixed 40px height and very large preferred width make it a full-width strip.
		StackPane.setAlignment(this, Pos.TOP_CENTER);
		setStyle("-fx-background-color: gold;-fx-background-radius: 0px; -fx-text-fill: #000000;-fx-pref-width:9999;-fx-pref-height:40px;-fx-max-height:40px;-fx-min-height:40px;-fx-alignment: center;");
		
		Label lbl = new Label(Messages.getString("MainFrame.Text_using_free_version_upgrade_for_full_functions"));
		lbl.setStyle("-fx-background-color: gold;"
				+ "\t-fx-text-fill: #000000;"
				+ "-fx-padding: 10 20 10 20;"
				+ "-fx-alignment: center;");
		lbl.setWrapText(true);
		getChildren().add(lbl);
		
		Button goProButton = new Button("GO PRO");
		goProButton.setStyle("-fx-background-color: #404040;"
				+ "\t-fx-text-fill: #ffffff;"
				+ "-fx-padding: 6 20 6 20;"
				+ "-fx-alignment: center;");
		// Clicking only opens the details screen; the banner itself stays until its owner removes
		// it.
		goProButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				UpgradePopup.showProDetailsScreen();
			}
		});
		getChildren().add(goProButton);
	}

}
