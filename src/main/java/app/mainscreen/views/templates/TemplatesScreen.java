/*
 * Shows every saved flow template as a tile in a scrolling grid, under a button that opens the
 * flow editor to create a new template. Templates come from TemplateManager. A save in the editor
 * adds one there and rebuilds the grid, and a FlowTemplateRemovedMsg arriving on PubSub rebuilds
 * it too. The grid's width is pinned at construction and again on each updateVisuals. The instance
 * stays registered on PubSub from construction until cleanup, so cleanup must be called to release
 * it.
 */
package app.mainscreen.views.templates;

import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.themes.AppThemeManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.BaseMainScreenView;
import app.mainscreen.views.templates.msg.FlowTemplateRemovedMsg;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class TemplatesScreen extends BaseMainScreenView {
    
	/**
	 * Holds only TemplateView children, because clearFlowViews casts every child to that type.
	 */
	private TilePane eventContainer;
	
	public TemplatesScreen() {
		PubSub.get().register(this);
		this.getStyleClass().add("generalTabBackground");
		this.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
	    // Add event button first
	    Button btnAddEvent = new Button(Messages.getString("TemplatesScreen.btn_add_template"));
	    btnAddEvent.getStyleClass().add("workspaceButton");
	    btnAddEvent.setStyle(AppThemeManager.get().getCurrentColorScheme());
	    JavaFXUtils.setNodeExactHeight(btnAddEvent, 32);
	    btnAddEvent.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The editor gets no existing flow, so it starts empty. Of everything it reports
				// on save, only the flow, id and name go into the new template.
				FlowEditorStage flowEditor = new FlowEditorStage(null, 4, new FlowEditorStage.OnFlowEditListener() {
					@Override
					public void onFlowSaved(int id, String name, BaseAction event, ArrayList<BaseAction> flow, ActionInfo actionInfo, long cooldownTime, int queueIndex) {
						FlowTemplate model = new FlowTemplate();
						model.setFlow(flow);
						model.setId(id);
						model.setName(name);
						TemplateManager.get().addAndSave(model);
						// Rebuilds the grid and recomputes its width, since one more template can
						// cross the 13-template width threshold.
						updateVisuals();
					}
					
					@Override
					public void onCanceled() {}
				});
				// Needs MainStage.ref to be set already. Application modality blocks the main
				// window until the editor closes.
				flowEditor.initOwner(MainStage.ref);
				flowEditor.initModality(Modality.APPLICATION_MODAL);
				flowEditor.show();
			}
		});
	    VBox.setMargin(btnAddEvent, new Insets(26, 10, 20, 30));
	    getChildren().add(btnAddEvent);
	    
		ScrollPane eventsScrollContainer = new ScrollPane();
		eventsScrollContainer.getStyleClass().add("workspaceObjectListContainer");
		eventsScrollContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		eventsScrollContainer.setPadding(new Insets(0, 0, 0, 10));
		VBox.setVgrow(eventsScrollContainer, Priority.ALWAYS);
		getChildren().add(eventsScrollContainer);
	
		eventContainer = new TilePane();
		eventContainer.getStyleClass().add("workspaceObjectList");
		eventContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		// Min, pref and max are all set to the same value, so the tile pane neither stretches nor
		// shrinks with the scroll pane, which fixes how many tiles fit on a row.
		double width = getRecalculateWidth();
		eventContainer.setPrefWidth(width);
		eventContainer.setMinWidth(width);
		eventContainer.setMaxWidth(width);
		eventsScrollContainer.setContent(eventContainer);
		
		reloadFlowViews();
	}
	
	@Override
	public void updateVisuals() {
		double width = getRecalculateWidth();
		eventContainer.setPrefWidth(width);
		eventContainer.setMinWidth(width);
		eventContainer.setMaxWidth(width);
		reloadFlowViews();
	}
	
	/**
	 * Rebuilds from scratch: the old views are released first, then one view is made per template,
	 * in TemplateManager's order.
	 */
	private void reloadFlowViews() {
        clearFlowViews();
        if(TemplateManager.get().getTemplates() != null) {
			for(FlowTemplate model : TemplateManager.get().getTemplates()) {
				TemplateView view = TemplateView.createFromModel(model);
				TilePane.setMargin(view, new Insets(10, 10, 10, 10));
				eventContainer.getChildren().add(view);
			}
        }
	}
	
	private void clearFlowViews() {
		// Each view's clear runs before the children are removed, so every view gets the chance to
		// release what it holds.
		for (Node n : eventContainer.getChildren()) {
			((TemplateView) n).clear();
		}
        eventContainer.getChildren().clear();
	}
	
	@Subscribe
	public void onFlowTemplateRemovedMsg(FlowTemplateRemovedMsg msg) {
		// Guava delivers events on the posting thread, which need not be the JavaFX thread, so the
		// rebuild is queued onto the FX thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				reloadFlowViews();
			}
		});
	}
	
	@Override
	public void cleanup() {
		// Unregistering stops the bus from holding this screen or calling it after it is
		// discarded.
		clearFlowViews();
		PubSub.get().unregister(this);
		super.cleanup();
	}
	
	private double getRecalculateWidth() {
		// Below 13 templates the width is the window width minus 362 (270+16+16+60); from 13 up it
		// is the window width minus 34. For a 1280-wide window, 5 templates give 918 and 13 give
		// 1246.
		if(TemplateManager.get().getTemplates().size() < 13) {
			return MainStage.ref.getWidth()-270-16-16-60;
		} else {
			return MainStage.ref.getWidth()-34;
		}
	}
}
