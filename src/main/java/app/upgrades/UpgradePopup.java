/*
 * Builds the modal upgrade dialogs and decides whether a feature that needs an upgrade may go
 * ahead. showProDetailsScreen lists the pro features and opens a store page for the platform the
 * user picks. The public showWarning is the gate. It checks stored preferences and the static
 * sessionTriggers list of (upgrade id, option id) pairs, may show the private promo dialog,
 * records the pair, and maps the outcome to a result code. sessionTriggers is shared static state,
 * so what it remembers lasts for as long as the class stays loaded.
 */
package app.upgrades;

import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

public class UpgradePopup {

	/**
	 * These are the return codes of the public showWarning. The private showWarning dialog returns
	 * 0, which is neither of them, and that 0 is passed through as the result.
	 */
	public static int RESULT_CONTINUE = 1;
	public static int RESULT_BLOCKED = 2;
	
	/**
	 * Blocks until the dialog closes, because showAndWait runs a nested event loop, so it must be
	 * called on the JavaFX application thread. The Android and iOS buttons each open their store
	 * page, while Ok opens nothing.
	 */
	public static void showProDetailsScreen() {
		Dialog dlg = new Dialog();
		dlg.initStyle(StageStyle.UNDECORATED);
		
        VBox header = new VBox();
        header.getStyleClass().add("header");

        JavaFXUtils.setNodeExactWidth(header, 450);
         BorderPane headerTitleAndIconContainer = new BorderPane();

         // The icon for upgrade id 1 is loaded at 110 by 110 pixels and placed to the right of the
         // title.
         Image icon = UpgradeApi.getIconForUpgradeId(1, 110, 110);
         ImageView headerIcon = new ImageView(icon);
         headerIcon.getStyleClass().add("headerIcon");
         BorderPane.setMargin(headerIcon, new Insets(10, 30, 10, 0));

         Label headerTitle = new Label(Messages.getString("Upgrades.GoPro_title"));
         headerTitle.getStyleClass().add("headerTitle");
         BorderPane.setMargin(headerTitle, new Insets(40, 20, 0, 20));

         Label headerDescription = new Label(Messages.getString("Upgrades.GoPro_description"));
         headerDescription.getStyleClass().add("headerSubTitle");
         JavaFXUtils.setNodeExactWidth(headerDescription, 410);
         BorderPane.setMargin(headerDescription, new Insets(10, 20, 20, 20));

         headerTitleAndIconContainer.setLeft(headerTitle);
         headerTitleAndIconContainer.setRight(headerIcon);
         headerTitleAndIconContainer.setBottom(headerDescription);
         header.getChildren().add(headerTitleAndIconContainer);

         Pane vsText = UpgradeApi.getVsTitle();
         VBox.setMargin(vsText, new Insets(0, 0, 10, 0));
         header.getChildren().add(vsText);
 		
 		
  		// The scroll pane is fixed at 450 by 450, and fitToWidth stretches the rows to the
  		// viewport, so only vertical scrolling is left.
  		ScrollPane container = new ScrollPane();
  		container.setFitToWidth(true);
  		JavaFXUtils.setNodeExactHeight(container, 450);
  		JavaFXUtils.setNodeExactWidth(container, 450);
  		container.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
  		
  		VBox box = new VBox();
  		container.setContent(box);
  		
  		// The feature rows are stacked in this order, with the remaining items from
  		// getProLeftOverList at the bottom.
  		box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeBackgroundInfo(true));
  		box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeGridSizeInfo(true));
  		box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeMultiplePageInfo(true));
  		box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeRemoteObsInfo(true));
  		box.getChildren().add(UpgradeApi.getWarningBodyProUpgradePluginInfo(true));
  		box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeAnimatedGifsInfo(true));
  		box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeCustomStatesInfo(true));
  		box.getChildren().add(UpgradeApi.getProLeftOverList());

  		// The default buttons are cleared so that only the three custom ones show. showAndWait
  		// returns these exact ButtonType instances, and they are compared by reference below.
  		dlg.getDialogPane().getButtonTypes().clear();
  		ButtonType btnAndroid = new ButtonType("Android");
  		dlg.getDialogPane().getButtonTypes().add(btnAndroid);
  		ButtonType btnIos = new ButtonType("iOS");
  		dlg.getDialogPane().getButtonTypes().add(btnIos);
  		ButtonType btnOk = new ButtonType("Ok");
  		dlg.getDialogPane().getButtonTypes().add(btnOk);
  		dlg.getDialogPane().setContent(container);
  		dlg.getDialogPane().setHeader(header);
  		
  		dlg.getDialogPane().getStylesheets().add("upgrades.css");
 
  		// The dialog pane already has a scene and window here, which is cast to Stage so the title
  		// and icon can be set before the dialog is shown.
  		Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();
  		stage.setTitle("Pro Upgrade");
  		stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

  		Optional<ButtonType> option = dlg.showAndWait();
  		if(option.get() == btnIos) {
  			Tools.openWebsite("https://apps.apple.com/nl/app/example-app/id0000000000");
  		} else if(option.get() == btnAndroid) {
  			Tools.openWebsite("http://play.google.com/store/apps/details?id=com.example.app");
  		}
	}
	
	/**
	 * Holds each (guId, guOptionId) pair that has passed through showWarning, at most once per
	 * pair. Nothing in this class removes entries.
	 */
	public static ArrayList<Pair<Integer, Integer>> sessionTriggers = new ArrayList<>();
	
	
	public static final int MODE_ONLY_ONCE = 1;
	public static final int MODE_ALWAYS = 2;
	public static final int MODE_ONCE_EACH_SESSION = 3;
	
	/**
	 * Example: with MODE_ONCE_EACH_SESSION, pair (5, 2), no recorded past use and a warning
	 * required, the first call shows the dialog and returns its result. The pair is then recorded,
	 * so a second call returns RESULT_CONTINUE without any dialog.
	 */
	public static int showWarning(int whenToTrigger, UpgradeWarningInfo info, boolean isBlocking, boolean showEvenWhenGuidUpgradeWasUsedInThePast) {
		// The result stays blocked for any mode the switch below does not assign, unless the
		// preference check skips it.
		int result = RESULT_BLOCKED; 
		
		boolean skip = false;
		
		// When the caller allows it, a past use stored in the preferences lets the feature
		// continue without a dialog.
		if(!showEvenWhenGuidUpgradeWasUsedInThePast) {
			if(Pref.get().hasBeenUsingUpgradeWithId(info.guId)) {
				result = RESULT_CONTINUE;
				skip = true;
			}
		}
		if(!skip) {
			switch(whenToTrigger) {
			case MODE_ALWAYS:
				result = info.requiresWarning() ? showWarning(info) : RESULT_CONTINUE; 
				break;
			case MODE_ONCE_EACH_SESSION:
				if(hasBeenTriggered(info.guId, info.guOptionId) == false) {
					result = info.requiresWarning() ? showWarning(info) : RESULT_CONTINUE; 
				} else {
					result = RESULT_CONTINUE;
				}
				break;	
			case MODE_ONLY_ONCE:
				System.out.println("MODE_ONLY_ONCE needs to be implemented still");
				break;
			}
		}
			
		// The pair is recorded even when the dialog was skipped, so later once-per-session calls
		// for the same pair continue silently.
		addSessionTrigger(info.guId, info.guOptionId);
		
		// A non-blocking caller always gets RESULT_CONTINUE, even if a dialog was shown.
		return isBlocking ? result : RESULT_CONTINUE;
	}
	
	/**
	 * Scans the list linearly, and a pair matches only when both ids are equal.
	 */
	private static boolean hasBeenTriggered(int guId, int guOptionId) {
		for(Pair<Integer, Integer> pair : sessionTriggers) {
			if(pair.getKey() == guId && pair.getValue() == guOptionId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the pair only if it is not already in the list, so duplicates are never stored.
	 */
	private static void addSessionTrigger(int guId, int guOptionId) {
		for(Pair<Integer, Integer> pair : sessionTriggers) {
			if(pair.getKey() == guId && pair.getValue() == guOptionId) {
				return;
			}
		}
		sessionTriggers.add(new Pair<Integer, Integer>(guId, guOptionId));
	}

	private static int showWarning(UpgradeWarningInfo info) {
		Dialog dlg = new Dialog();
		dlg.initStyle(StageStyle.UNDECORATED);
		// With MainStage.ref as the owner, the dialog stays attached to the main window.
		dlg.initOwner(MainStage.ref);
		
        VBox header = new VBox();
        header.getStyleClass().add("header");

        JavaFXUtils.setNodeExactWidth(header, 530);
         BorderPane headerTitleAndIconContainer = new BorderPane();

         Label headerTitle = new Label(info.warningTitle);
         headerTitle.getStyleClass().add("headerTitle");
         BorderPane.setMargin(headerTitle, new Insets(40, 20, 0, 20));

         Label headerDescription = null;
         // With a detail message, the text becomes the detail, a blank line, then the buy text, at
         // a preferred height of 120. Without one, it is the buy text alone at 48.
         if(!info.detailMessage.isEmpty()) {
             headerDescription = new Label(info.detailMessage + "\n\n" + info.buyText);
             headerDescription.setPrefHeight(120);
         } else {
        	 headerDescription = new Label(info.buyText);
        	 headerDescription.setPrefHeight(48);
         }
         headerDescription.getStyleClass().add("headerSubTitle");
         JavaFXUtils.setNodeExactWidth(headerDescription, 480);
         headerDescription.setWrapText(true);
         BorderPane.setMargin(headerDescription, new Insets(10, 20, 20, 20));

         headerTitleAndIconContainer.setLeft(headerTitle);
         headerTitleAndIconContainer.setBottom(headerDescription);
         header.getChildren().add(headerTitleAndIconContainer);
 		 
 		ScrollPane container = new ScrollPane();
  		container.setFitToWidth(true);
  		JavaFXUtils.setNodeExactHeight(container, 430);
  		JavaFXUtils.setNodeExactWidth(container, 530);
  		container.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
  		
  		VBox box = new VBox();
  		container.setContent(box);
  		// Zero padding makes the promo image sit flush against the scroll pane's edges.
  		container.setStyle("-fx-padding: 0;");
  		
  		// Image resolves promoImagePath as a URL or classpath resource.
  		ImageView image = new ImageView(new Image(info.promoImagePath));
  		
  		box.getChildren().add(image);
  		

  		dlg.getDialogPane().getButtonTypes().clear();
  		ButtonType btnMoreInfo = new ButtonType("More Info");
  		dlg.getDialogPane().getButtonTypes().add(btnMoreInfo);
  		ButtonType btnOk = new ButtonType("Ok");
  		dlg.getDialogPane().getButtonTypes().add(btnOk);
  		dlg.getDialogPane().setContent(container);
  		dlg.getDialogPane().setHeader(header);
  		
  		dlg.getDialogPane().getStylesheets().add("upgrades.css");
 
  		Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();
  		stage.setTitle("Upgrade Warning");
  		stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

  		Optional<ButtonType> option = dlg.showAndWait();
  		if(option.get() == btnMoreInfo) {
  			Tools.openWebsite(info.endPointMoreInfo);
  		}
  		// Returns 0 whichever button was pressed. More Info only opens endPointMoreInfo as a side
  		// effect.
  		return 0;
	}
}
