/*
 * Builds a fixed-width card for one global event. The card has a coloured header with the name and
 * a play/pause toggle, a summary of the trigger event, action count, runs this session and
 * cooldown, and delete/edit buttons. Toggling and editing change the shared model in place and
 * persist it through GlobalEventManager.save(). Deleting goes through the manager and posts
 * GlobalEventRemovedMsg so the list screen rebuilds. The card registers with PubSub when built,
 * does its message-driven UI updates inside Platform.runLater, and stays subscribed until
 * destroyAndClean is called.
 */
package app.mainscreen.views.globalevents;

import app.core.alert.TPAlertYesNo;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.themes.AppThemeManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.globalevents.msg.GlobalEventExecutedMsg;
import app.mainscreen.views.globalevents.msg.GlobalEventRemovedMsg;
import app.mainscreen.views.globalevents.msg.GlobalEventToggledMsg;
import app.mainscreen.views.globalevents.msg.GlobalEventTriggeredButStillCoolingDownMsg;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.util.Duration;

public class GlobalEventView extends VBox{

	/**
	 * Card width in pixels; the title gets this minus the 50-pixel toggle, so 150 + 50 fills the
	 * header exactly.
	 */
	private static final int VIEW_WIDTH = 200;
	private static final int TITLE_HEIGHT = 40;

	/**
	 * Same instance the list screen took from GlobalEventManager's list, so setters here change
	 * the stored event directly; destroyAndClean sets it to null.
	 */
	private GlobalEventModel model;
	
	private HBox header;
	private Label title;
	
	// summary
	private Label actionCountValue;
	private Label eventValue;
	private Button btnPlayPause;
	private Label triggeredAmountValue;
	private Label cooldownValue;

	/**
	 * Blue header with rounded top corners while enabled, grey while paused; reloadHeaderTheme
	 * picks one of the two.
	 */
	private String headerStyleEnabled = "-fx-background-color: #4682d4;-fx-background-radius: 10 10 0 0;";
	private String headerStyleDisabled = "-fx-background-color:#777777;-fx-background-radius: 10 10 0 0;";

	
	/**
	 * Factory used by GlobalEventsScreen; it only calls the constructor.
	 */
	public static GlobalEventView createFromModel(GlobalEventModel model) {
		GlobalEventView view = new GlobalEventView(model);
		return view;
	}

	public GlobalEventView(GlobalEventModel model) {

		// Registered before any child exists, so messages for this model can reach the card as
		// soon as it is constructed.
		PubSub.get().register(this);

		this.model = model;

		JavaFXUtils.setNodeExactWidth(this, VIEW_WIDTH);
		this.setStyle("-fx-background-radius: 10 10 10 10");

		// HEADER ///////////////////////////////////////

		header = new HBox();
		JavaFXUtils.setNodeExactWidth(header, VIEW_WIDTH);
		header.setPrefHeight(TITLE_HEIGHT);

		title = new Label(model.getName());
		title.setStyle("-fx-padding: 5 10 5 10;");
		// 200 - 50 = 150 pixels, leaving room for the 50-pixel toggle button on the same header
		// row.
		JavaFXUtils.setNodeExactWidth(title, VIEW_WIDTH-50);
		JavaFXUtils.setNodeExactHeight(title, TITLE_HEIGHT);
		title.setWrapText(true);
		header.getChildren().add(title);
		title.setAlignment(Pos.CENTER_LEFT);

		btnPlayPause = new Button();
		// The icon shows the action a click performs: pause while enabled, play while disabled.
		if (model.isEnabled()) {
			btnPlayPause.setGraphic(new ImageView(GlobalEventManager.get().getPauseImage()));
		} else {
			btnPlayPause.setGraphic(new ImageView(GlobalEventManager.get().getPlayImage()));
		}
		btnPlayPause.getStyleClass().add("GlobalEventViewToggle");
		JavaFXUtils.setNodeExactWidth(btnPlayPause, 50);
		JavaFXUtils.setNodeExactHeight(btnPlayPause, TITLE_HEIGHT);
		btnPlayPause.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				switchEnabledEvent();
			}
		});
		header.getChildren().add(btnPlayPause);

		// Must run after header is created because it sets header's style; it also repeats the
		// icon choice made above.
		reloadHeaderTheme();

		this.getChildren().add(header);


		// SUMMARY ///////////////////////////////////////

		VBox summary = new VBox();
		// Panel colour is read from the theme once here and is not refreshed if the theme changes
		// later.
		summary.setStyle("-fx-background-color: "+AppThemeManager.get().getCurrentTheme().getPanelColor()+";");

		Label eventDesc = new Label(Messages.getString("GlobalEventView.summary_desc_event"));
		eventDesc.getStyleClass().add("GlobalEventView_item_desc");
		summary.getChildren().add(eventDesc);

		// Placeholder text when the model has no event; otherwise the event's detailed description
		// is shown.
		String event = "No event...";
		if (model != null && model.getEvent() != null) {
			event = model.getEvent().toDetailedString();
		}
		eventValue = new Label(event);
		eventValue.getStyleClass().add("GlobalEventView_item_value");
		eventValue.setWrapText(true);
		summary.getChildren().add(eventValue);

		Label actionCountDesc = new Label(Messages.getString("GlobalEventView.summary_desc_action_size"));
		actionCountDesc.getStyleClass().add("GlobalEventView_item_desc");
		summary.getChildren().add(actionCountDesc);

		// Shows the number of actions in the flow as text, e.g. a flow of 3 actions shows "3".
		actionCountValue = new Label(new StringBuilder().append(model.getFlow().size()).toString());
		actionCountValue.getStyleClass().add("GlobalEventView_item_value");
		actionCountValue.setWrapText(true);
		summary.getChildren().add(actionCountValue);

		Label triggeredAmountDesc = new Label(Messages.getString("GlobalEventView.summary_desc_executed_this_session"));
		triggeredAmountDesc.getStyleClass().add("GlobalEventView_item_desc");
		summary.getChildren().add(triggeredAmountDesc);

		triggeredAmountValue = new Label(new StringBuilder().append(model.getTriggeredInSession()).toString());
		triggeredAmountValue.getStyleClass().add("GlobalEventView_item_value");
		triggeredAmountValue.setWrapText(true);
		summary.getChildren().add(triggeredAmountValue);
		
		Label cooldownDesc = new Label(Messages.getString("GlobalEventView.summary_desc_cooldown"));
		cooldownDesc.getStyleClass().add("GlobalEventView_item_desc");
		summary.getChildren().add(cooldownDesc);
		
		cooldownValue = new Label(model.getPrettyCooldownTime());
		cooldownValue.getStyleClass().add("GlobalEventView_item_value");
		cooldownValue.setWrapText(true);
		summary.getChildren().add(cooldownValue);
		
		
		this.getChildren().add(summary);


		// BUTTONS ///////////////////////////////////////

		HBox buttonContainer = new HBox();
		buttonContainer.setStyle("-fx-background-color: transparent;");


		Button btnRemove = new Button(Messages.getString("GlobalEventView.btn_delete"));
		JavaFXUtils.setNodeExactWidth(btnRemove, 100);
		JavaFXUtils.setNodeExactHeight(btnRemove, 28);
		btnRemove.getStyleClass().add("GlobalEventView_redbutton");
		btnRemove.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				// Blocks until the user answers; only a yes deletes the model and posts
				// GlobalEventRemovedMsg, which GlobalEventsScreen answers by rebuilding all cards.
				TPAlertYesNo alert = new TPAlertYesNo(Messages.getString("GlobalEventView.msg_sure_to_delete_this_event"));
				if (alert.showAndWaitForResult()) {
					GlobalEventManager.get().deleteEvent(model);
					PubSub.get().post(new GlobalEventRemovedMsg());
				}
			}
		});
		buttonContainer.getChildren().add(btnRemove);


		Button btnEdit = new Button(Messages.getString("GlobalEventView.btn_edit"));
		JavaFXUtils.setNodeExactWidth(btnEdit, 100);
		JavaFXUtils.setNodeExactHeight(btnEdit, 28);
		btnEdit.getStyleClass().add("GlobalEventView_button");
		btnEdit.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				// Opens the flow editor on this model, with 5 passed through as given. On save,
				// every field is copied back into the same model, the event is forced enabled, and
				// the model is persisted. The card's labels are then updated in place instead of
				// rebuilding the card.
				FlowEditorStage flowEditor = new FlowEditorStage(model, 5, new FlowEditorStage.OnFlowEditListener() {
					@Override
					public void onFlowSaved(int id, String name, BaseAction chosenEvent, ArrayList<BaseAction> flow, ActionInfo actionInfo, long cooldownTime, int queueIndex) {
						model.setFlow(flow);
						model.setEvent(chosenEvent);
						model.setEnabled(true);
						model.setId(id);
						model.setName(name);
						if (actionInfo != null) {
							// The info string is kept unchanged when the editor returns no
							// ActionInfo.
							model.setEventInfoString(actionInfo.toString());
						}
						model.setCooldownTime(cooldownTime);
						model.setQueueIndex(queueIndex);

						// Persisted before the labels are refreshed, so stored data is updated
						// even if a label update fails.
						GlobalEventManager.get().save();

						if (title != null) {
							title.setText(model.getName());
						}
						if (actionCountValue != null) {
							actionCountValue.setText(new StringBuilder().append(model.getFlow().size()).toString());
						}
						if (eventValue != null) {
							if (model != null && model.getEvent() != null) {
								eventValue.setText(model.getEvent().toDetailedString());
							} else {
								// Shows a dash when the saved event is null, unlike the
								// constructor's placeholder.
								eventValue.setText("-");	
							}
						}
						if (cooldownValue != null) {
							cooldownValue.setText(model.getPrettyCooldownTime());
						}
					}
					@Override
					public void onCanceled() {
					}
				});
				// Owned by the main stage and application-modal, so other windows of the app take
				// no input while editing; show() returns at once and the listener does the rest.
				flowEditor.initOwner(MainStage.ref);
				flowEditor.initModality(Modality.APPLICATION_MODAL);
				flowEditor.show();
			}
		});
		buttonContainer.getChildren().add(btnEdit);


		this.getChildren().add(buttonContainer);
	}

	/**
	 * Flips the flag, repaints header and icon, then saves. Example: clicking an enabled card
	 * disables it, turns the header grey, shows the play icon and persists the change.
	 */
	protected void switchEnabledEvent() {
		model.setEnabled(!model.isEnabled());
		reloadHeaderTheme();
		GlobalEventManager.get().save();
	}

	/**
	 * Syncs the header colour and toggle icon with model.isEnabled(). The button check allows
	 * calls before btnPlayPause exists; header must already be set.
	 */
	private void reloadHeaderTheme() {
		if (model.isEnabled()) {
			if (btnPlayPause != null) {
				btnPlayPause.setGraphic(new ImageView(GlobalEventManager.get().getPauseImage()));
			}
			header.setStyle(headerStyleEnabled);
		} else {
			if (btnPlayPause != null) {
				btnPlayPause.setGraphic(new ImageView(GlobalEventManager.get().getPlayImage()));
			}
			header.setStyle(headerStyleDisabled);
		}
	}

	public GlobalEventModel getModel() {
		return model;
	}

	/**
	 * Swaps the model reference only; labels, header and the id used for message filtering are not
	 * refreshed here.
	 */
	public void setModel(GlobalEventModel model) {
		this.model = model;
	}

	/**
	 * Acts only when the message id equals this card's model id. The session count is read back
	 * from the model rather than from the message, then a white glow plays.
	 */
	@Subscribe
	public void onGlobalEventExecutedMsg(GlobalEventExecutedMsg msg) {
		if (model.getId() == msg.getId()) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					triggeredAmountValue.setText(new StringBuilder().append(model.getTriggeredInSession()).toString());
					startTriggeredAnimation(Color.WHITE);
				}
			});
		}
	}

	/**
	 * A trigger during cooldown leaves the count unchanged and only flashes the card red.
	 */
	@Subscribe
	public void onGlobalEventTriggeredButStillCoolingDownMsg(GlobalEventTriggeredButStillCoolingDownMsg msg) {
		if (model.getId() == msg.getId()) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					startTriggeredAnimation(Color.RED);
				}
			});
		}
	}

	/**
	 * Not filtered by id: every card re-reads its own model's flag and repaints.
	 */
	@Subscribe
	public void onGlobalEventToggledMsg(GlobalEventToggledMsg msg) {
		Platform.runLater(() -> reloadHeaderTheme());
	}

	/** Plays a short fading glow around the view in the given color */
	private void startTriggeredAnimation(Color color) {
		// The glow starts 50 pixels wide and high with zero offsets, so it surrounds the card
		// evenly. Both sizes ease to 0 over 1000 ms. The second frame's handler then removes the
		// effect at the same moment the shrink ends.
		int depth=50;
		DropShadow borderGlow = new DropShadow();
		borderGlow.setOffsetY(0f);
		borderGlow.setOffsetX(0f);
		borderGlow.setColor(color);
		borderGlow.setWidth(depth);
		borderGlow.setHeight(depth);

		this.setEffect(borderGlow);
		Timeline timeline = new Timeline();

		KeyValue kv = new KeyValue(borderGlow.heightProperty(), 0, Interpolator.EASE_BOTH);
		KeyFrame kf = new KeyFrame(Duration.millis(1000), kv);
		timeline.getKeyFrames().add(kf);
		KeyValue kv2 = new KeyValue(borderGlow.widthProperty(), 0, Interpolator.EASE_BOTH);
		KeyFrame kf2 = new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				GlobalEventView.this.setEffect(null);
			}
		}, kv2);
		timeline.getKeyFrames().add(kf2);
		timeline.play();
	}

	/**
	 * Unregisters from PubSub so the card stops receiving messages, then drops the model and
	 * removes all children; the card is not usable afterwards.
	 */
	public void destroyAndClean() {
		PubSub.get().unregister(this);
		model = null;
		this.getChildren().clear();
	}
}
