/*
 * Runs a six-step first-start wizard in an undecorated window. A single step counter picks which
 * step pane fills the center and which pair of buttons sits in the bottom row. Every step pane
 * gets the same OnboardingModel, so choices survive moving back and forth. The bottom buttons are
 * built once and re-added by refreshStep on each move; Next refuses to leave step 1 until a
 * language is chosen, and on macOS step 4 is jumped over in both directions. Skip or Finish opens
 * the main window and closes the wizard, and only Finish applies the model first.
 */
package app.onboarding;

import app.core.alert.MessageUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.FontUtils;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class OnboardingWizard extends Stage {

	/**
	 * Lets the anonymous handlers below reach this stage, since inside them this refers to the
	 * handler.
	 */
	private OnboardingWizard ref = this;
	/**
	 * Where the mouse pressed the title bar, in scene coordinates; read again on every drag event.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	BorderPane root = new BorderPane();
	HBox buttonContainer = new HBox();
	
	/**
	 * Placeholder pair labelled Error, shown only until the constructor's refreshStep clears the
	 * row and adds the real buttons.
	 */
	private Button btnLeft = null;
	private Button btnRight = null;
	
	private Button btnSkip = null;
	private Button btnNext = null;
	private Button btnPrevious = null;
	private Button btnFinish = null;

	/**
	 * Current step, 1 to 6; no Previous button on step 1 and no Next button on step 6 keep it in
	 * that range.
	 */
	private int step = 1;
	
	private OnboardingModel data = new OnboardingModel();
	
	public OnboardingWizard() {

		this.initStyle(StageStyle.UNDECORATED);
		FontUtils.setup(this);
		// Base container for stage:
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStylesheets().add("onboarding.css");
		stageContainer.getStyleClass().add("baseStage");

		// The step buttons are created inside this call, so it has to run before refreshStep reads
		// them.
		root.setBottom(addActionBottomControls());

		BorderPane titleBar = JavaFXUtils.addTitleBar(this,
				Messages.getString("OnboardingWizard.Title"), new EventHandler<ActionEvent>() {

					// Closing the wizard from its title bar ends the whole program, not just this
					// window.
					public void handle(ActionEvent event) {
						Platform.exit();
						System.exit(0);
					}
				});
		setDraggable(titleBar);
		root.setTop(titleBar);
		
		
		
		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 600, 720);
		this.setScene(scene);
		
		// Replaces the Error placeholders with the step 1 buttons and pane.
		refreshStep();
	}

	private void refreshStep() {
		
		System.out.println("Processing Onboarding step: " + step);
		// Cleared first so the previous step's buttons don't stay, since a node can sit in the row
		// only once.
		buttonContainer.getChildren().clear();
		if (step == 1) {
			buttonContainer.getChildren().add(btnSkip);
			buttonContainer.getChildren().add(btnNext);
			// Only the language step receives this stage as well as the model.
			root.setCenter(new OnboardingStepSelectLanguage(data, this));
		} else if (step == 2) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnNext);
			root.setCenter(new OnboardingStepPremadePages(data));
		} else if (step == 3) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnNext);
			root.setCenter(new OnboardingStepAdditionalOptions(data));
		} else if (step == 4) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnNext);
			root.setCenter(new OnboardingStepFirewall(data));
		} else if (step == 5) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnNext);
			root.setCenter(new OnboardingStepNavigation(data));
		} else if (step == 6) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnFinish);
			root.setCenter(new OnboardingStepOutro(data));
		}
		
		// With ALWAYS growth and a 2500 preferred width, the two buttons present stretch to split
		// the row between them.
		HBox.setHgrow(btnSkip, Priority.ALWAYS);
		HBox.setHgrow(btnNext, Priority.ALWAYS);
		HBox.setHgrow(btnPrevious, Priority.ALWAYS);
		HBox.setHgrow(btnFinish, Priority.ALWAYS);
		data.print();
	
	}

	public void setDraggable(BorderPane root) {

		// Example: pressing at scene (30, 10) and dragging to screen (500, 300) puts the window at
		// (470, 290), keeping the grabbed point under the cursor.
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}
	
	
	public HBox addActionBottomControls() {
		
			buttonContainer.setAlignment(Pos.BOTTOM_RIGHT);
			
			btnLeft = new Button("Error");
			btnLeft.setPrefWidth(2500);
			btnLeft.getStyleClass().add("secundaryButton");
			
			btnRight = new Button("Error");
			btnRight.setPrefWidth(2500);
			btnRight.getStyleClass().add("primaryButton");
			
			btnNext = new Button(Messages.getString("General_next"));
			btnNext.setPrefWidth(2500);
			btnNext.getStyleClass().add("primaryButton");
			btnNext.setOnAction(new EventHandler<ActionEvent>() {
				
				public void handle(ActionEvent event) {
					
					if (canGoToNextStep()) {
						step++;
						
						// macOS skips step 4: from step 3, Next lands on 5.
						if (OSUtils.isMacOs() && step == 4) {
							step = 5;
						}
						
						refreshStep();
					} else {
						MessageUtil.showInfoMessage(Messages.getString("OnboardingWizard.not_selected_language_message") );
					}
				}
			});
			
			btnPrevious = new Button(Messages.getString("General_previous"));
			btnPrevious.setPrefWidth(2500);
			btnPrevious.getStyleClass().add("secundaryButton");
			btnPrevious.setOnAction(new EventHandler<ActionEvent>() {
				
				public void handle(ActionEvent event) {
					step--;
					// Mirror of the skip in Next: from step 5, Previous returns to 3 on macOS.
					if (OSUtils.isMacOs() && step == 4) {
						step=3;
					}
					refreshStep();
				}
			});
			
			btnSkip = new Button(Messages.getString("General_skip"));
			btnSkip.setPrefWidth(2500);
			btnSkip.getStyleClass().add("secundaryButton");
			btnSkip.setOnAction(new EventHandler<ActionEvent>() {
				
				public void handle(ActionEvent event) {
					// Skip opens the main window without calling data.process, so the wizard's
					// choices are not applied.
					startApp();
					ref.close();
				}
			});
			
			btnFinish = new Button(Messages.getString("General_start"));
			btnFinish.setPrefWidth(2500);
			btnFinish.getStyleClass().add("primaryButton");
			btnFinish.setOnAction(new EventHandler<ActionEvent>() {
				
				public void handle(ActionEvent event) {
					// Applies the collected choices before the main window opens.
					data.process();
					
					startApp();
					ref.close();
				}
			});
			
			
			
			
			buttonContainer.getChildren().add(btnLeft);
			buttonContainer.getChildren().add(btnRight);
			
			HBox.setHgrow(btnLeft, Priority.ALWAYS);
			HBox.setHgrow(btnRight, Priority.ALWAYS);

			return buttonContainer;
	}

	/**
	 * Only step 1 has a rule, a non-null, non-empty language; every other step passes.
	 */
	protected boolean canGoToNextStep() {
		if (data == null) {
			return false;
		}
		if (this.step == 1 && (data.getSelectedLanguage() == null || data.getSelectedLanguage().isEmpty())) {
			return false;
		}
		return true;
	}

	private void startApp() {
		
		// Records that the first start is over, then builds and shows the main window.
		Pref.get().setFirstTimeStart(false);
		MainStage mainStage = new MainStage();
		// On macOS the modality is set again, to NONE, and the window is made undecorated; both
		// calls come before show, while the stage still accepts them.
		mainStage.initModality(Modality.APPLICATION_MODAL);
		if (OSUtils.isMacOs()) {
			mainStage.initModality(Modality.NONE);
			mainStage.initStyle(StageStyle.UNDECORATED);
		}
		mainStage.show();
		mainStage.updateVisuals(false);
		
	}

	public void rerender() {
		root.autosize();
	}
	
}
