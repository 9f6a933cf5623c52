/*
 * Shows every global event from GlobalEventManager as a card in a scrollable TilePane, with an add
 * button above. Adding passes a pro-upgrade check, then the flow editor; saving builds a new
 * model, stores it via addAndSave and calls updateVisuals, which resizes the pane and recreates
 * all cards. A GlobalEventRemovedMsg triggers the same rebuild on the JavaFX thread. cleanup
 * unregisters the screen and each card from PubSub.
 */
package app.mainscreen.views.globalevents;

import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.themes.AppThemeManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.BaseMainScreenView;
import app.mainscreen.views.globalevents.msg.GlobalEventRemovedMsg;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class GlobalEventsScreen extends BaseMainScreenView{

	private GlobalEventManager eventManager = GlobalEventManager.get();
	private TilePane eventContainer;
	private Label title;

	public GlobalEventsScreen() {
		PubSub.get().register(this);
		this.getStyleClass().add("generalTabBackground");
		this.setStyle(AppThemeManager.get().getCurrentColorScheme());

		Button btnAddEvent = new Button(Messages.getString("GlobalEvent.btn_add_event")); 
		btnAddEvent.getStyleClass().add("workspaceButton");
		btnAddEvent.setStyle(AppThemeManager.get().getCurrentColorScheme());
		JavaFXUtils.setNodeExactHeight(btnAddEvent, 32);
		btnAddEvent.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				// pro value check
				int valueResult = UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForGlobalEvents())
						.setDetailedMessage(Messages.getString("ProUpgrade.msg_global_events_needs_pro")), true, false);
				// Only RESULT_CONTINUE from the upgrade popup opens the editor; any other result
				// does nothing.
				if (valueResult == UpgradePopup.RESULT_CONTINUE) {
					// show new flow window
					FlowEditorStage flowEditor = new FlowEditorStage(null, 5, new FlowEditorStage.OnFlowEditListener() {
						@Override
						public void onFlowSaved(int id, String name, BaseAction event, ArrayList<BaseAction> flow, ActionInfo actionInfo, long cooldownTime, int queueIndex) {
							// A new model gets every field from the editor and always starts
							// enabled.
							GlobalEventModel model = new GlobalEventModel();
							model.setFlow(flow);
							model.setEvent(event);
							model.setEnabled(true);
							model.setId(id);
							model.setName(name);
							if (actionInfo != null) {
								model.setEventInfoString(actionInfo.toString());
							}
							model.setCooldownTime(cooldownTime);
							model.setQueueIndex(queueIndex);
							GlobalEventManager.get().addAndSave(model);

							// Recomputes the width, since the event count may have reached the
							// threshold, and rebuilds every card, including the new one.
							updateVisuals();
						}
						@Override
						public void onCanceled() {
						}
					});
					flowEditor.initOwner(MainStage.ref);
					flowEditor.initModality(Modality.APPLICATION_MODAL);
					flowEditor.show();
				}
			}
		});
		VBox.setMargin(btnAddEvent, new Insets(26, 10, 20, 30));
		this.getChildren().add(btnAddEvent);

		ScrollPane eventsScrollContainer = new ScrollPane();
		eventsScrollContainer.getStyleClass().add("workspaceObjectListContainer");
		eventsScrollContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		eventsScrollContainer.setPadding(new Insets(0, 0, 0, 10));
		VBox.setVgrow(eventsScrollContainer, Priority.ALWAYS);
		this.getChildren().add(eventsScrollContainer);

		eventContainer = new TilePane();
		eventContainer.getStyleClass().add("workspaceObjectList");
		eventContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		// Pref, min and max are all set to one value so the TilePane wraps cards at that exact
		// width.
		double width = getCalculatedWidth();
		eventContainer.setPrefWidth(width);
		eventContainer.setMinWidth(width);
		eventContainer.setMaxWidth(width);
		eventsScrollContainer.setContent(eventContainer);

		reloadEventViews();
	}

	@Override
	public void updateVisuals() {
		double width = getCalculatedWidth();
		eventContainer.setPrefWidth(width);
		eventContainer.setMinWidth(width);
		eventContainer.setMaxWidth(width);
		reloadEventViews();
	}

	/**
	 * With fewer than five events it subtracts 195 + 16 + 16 + 34 = 261 from the main window
	 * width, otherwise only 34. Example: a 1200-pixel window gives 939 with 3 events and 1166 with
	 * 6. MainStage.ref must already be set.
	 */
	private double getCalculatedWidth() {
		if (GlobalEventManager.get().getEvents().size() < 5) {
			return (MainStage.ref.getWidth() - 195 - 16 - 16 - 34);
		} else {
			return (MainStage.ref.getWidth() - 34);
		}
	}

	/**
	 * Clears the pane and adds a new card with 10-pixel margins for each model in the manager's
	 * list order; a null list leaves the pane empty.
	 */
	private void reloadEventViews() {
		eventContainer.getChildren().clear();
		if (eventManager.getEvents() != null) {
			Iterator<GlobalEventModel> it = eventManager.getEvents().iterator();
			while (it.hasNext()) {
				GlobalEventModel model = it.next();
				// create visual
				GlobalEventView view = GlobalEventView.createFromModel(model);
				TilePane.setMargin(view, new Insets(10, 10, 10, 10));
				eventContainer.getChildren().add(view);
			}
		}
	}

	@Subscribe
	public void onGlobalEventRemovedMsg(GlobalEventRemovedMsg msg) {
		// Rebuild deferred to the JavaFX thread, since scene-graph changes must happen there.
		Platform.runLater(() -> reloadEventViews() );
	}

	@Override
	public void cleanup() {
		// Unregistered first so a late removal message cannot trigger a rebuild during teardown.
		PubSub.get().unregister(this);

		// Each card is told to unregister and drop its model before the children are cleared.
		Iterator<Node> ite = eventContainer.getChildren().iterator();
		while (ite.hasNext()) {
			Node view = ite.next();
			if (view instanceof GlobalEventView) {
				((GlobalEventView)view).destroyAndClean();
			}
		}
		this.getChildren().clear();
		// eventContainer is null from here on, so updateVisuals or reloadEventViews must not be
		// called after cleanup.
		eventContainer = null;

		super.cleanup();
	}
}
