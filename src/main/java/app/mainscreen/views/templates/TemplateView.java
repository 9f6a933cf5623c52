/*
 * Builds one fixed-width card for a FlowTemplate: a header with its name, a summary with its
 * action count, and delete and edit buttons. Delete asks for confirmation, removes the template
 * through TemplateManager, and posts a FlowTemplateRemovedMsg; the card does not remove itself.
 * Edit opens a modal FlowEditorStage, and on save it writes the new flow and name into the
 * template, saves all templates, and refreshes both labels. The handlers capture the constructor's
 * model parameter, not the field, so clear() does not cut them off from the template.
 */
package app.mainscreen.views.templates;

import app.core.alert.TPAlertYesNo;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.themes.AppThemeManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.templates.msg.FlowTemplateRemovedMsg;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * One flow template in the templates screen, with its summary and the edit and delete buttons.
 */
public class TemplateView extends VBox {

	/**
	 * The card, header and title all use this one width, so their edges line up.
	 */
	private static final int VIEW_WIDTH = 200;
	private static final int TITLE_HEIGHT = 40;

	private FlowTemplate model;

	private Label title;
	private Label actionCountValue;

	/**
	 * Only the top corners are rounded (10 10 0 0), which matches the top of the card's 10-pixel
	 * radius.
	 */
	private String headerStyle = "-fx-background-color: #4682d4;-fx-background-radius: 10 10 0 0;";

	public static TemplateView createFromModel(FlowTemplate model) {
		TemplateView view = new TemplateView(model);
		return view;
	}

	public TemplateView(FlowTemplate model) {
		this.model = model;

		JavaFXUtils.setNodeExactWidth(this, VIEW_WIDTH);
		this.setStyle("-fx-background-radius: 10 10 10 10");

		// HEADER ///////////////////////////////////////

		HBox header = new HBox();
		JavaFXUtils.setNodeExactWidth(header, VIEW_WIDTH);
		header.setPrefHeight(TITLE_HEIGHT);
		header.setStyle(headerStyle);

		title = new Label(model.getName());
		title.setStyle("-fx-padding: 5 10 5 10;");
		JavaFXUtils.setNodeExactWidth(title, VIEW_WIDTH);
		JavaFXUtils.setNodeExactHeight(title, TITLE_HEIGHT);
		// Long names wrap inside the title's fixed 200 by 40 box.
		title.setWrapText(true);
		title.setAlignment(Pos.CENTER_LEFT);
		header.getChildren().add(title);

		this.getChildren().add(header);

		// SUMMARY ///////////////////////////////////////

		VBox summary = new VBox();
		// The panel color is read from the current theme once, when the card is built.
		summary.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");

		Label actionCountDesc = new Label(Messages.getString("TemplateView.summary_desc_action_size"));
		actionCountDesc.getStyleClass().add("GlobalEventView_item_desc");
		summary.getChildren().add(actionCountDesc);

		// Shows the number of actions in the flow as text; for example, 3 actions give "3".
		actionCountValue = new Label(new StringBuilder().append(model.getFlow().size()).toString());
		actionCountValue.getStyleClass().add("GlobalEventView_item_value");
		actionCountValue.setWrapText(true);
		summary.getChildren().add(actionCountValue);

		this.getChildren().add(summary);

		// BUTTONS ///////////////////////////////////////

		HBox buttonContainer = new HBox();
		buttonContainer.setStyle("-fx-background-color: transparent;");

		Button btnRemove = new Button(Messages.getString("TemplateView.btn_delete"));
		JavaFXUtils.setNodeExactWidth(btnRemove, 100);
		JavaFXUtils.setNodeExactHeight(btnRemove, 28);
		btnRemove.getStyleClass().add("GlobalEventView_redbutton");
		btnRemove.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				TPAlertYesNo alert = new TPAlertYesNo(Messages.getString("TemplateView.msg_sure_to_delete_this_template"));
				// The template is deleted, and the message posted, only when the alert returns
				// true.
				if (alert.showAndWaitForResult()) {
					// Here model is the constructor parameter captured by this handler, so it
					// still points to the template after clear() sets the field to null.
					TemplateManager.get().deleteTemplate(model);
					PubSub.get().post(new FlowTemplateRemovedMsg());
				}
			}
		});
		buttonContainer.getChildren().add(btnRemove);

		Button btnEdit = new Button(Messages.getString("TemplateView.btn_edit"));
		JavaFXUtils.setNodeExactWidth(btnEdit, 100);
		JavaFXUtils.setNodeExactHeight(btnEdit, 28);
		btnEdit.getStyleClass().add("GlobalEventView_button");
		btnEdit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Of the editor's result, only the flow and the name are applied; the id, chosen
				// event, action info, cooldown and queue index are not used here.
				FlowEditorStage flowEditor = new FlowEditorStage(model, 4, new FlowEditorStage.OnFlowEditListener() {
					@Override
					public void onFlowSaved(int id, String name, BaseAction chosenEvent, ArrayList<BaseAction> flow, ActionInfo actionInfo, long cooldownTime, int queueIndex) {
						// the editor hands a new random id, the template keeps its own: actions refer to it
						model.setFlow(flow);
						model.setName(name);

						// Saved after the template is changed, so the stored templates hold the
						// new flow and name.
						TemplateManager.get().save();

						if (title != null) {
							title.setText(model.getName());
						}
						if (actionCountValue != null) {
							// The count is recomputed from the new flow, so it matches what was
							// just saved.
							actionCountValue.setText(new StringBuilder().append(model.getFlow().size()).toString());
						}
					}

					@Override
					public void onCanceled() {
					}
				});
				// JavaFX needs the owner and modality set before the stage is first shown;
				// otherwise it throws IllegalStateException.
				flowEditor.initOwner(MainStage.ref);
				flowEditor.initModality(Modality.APPLICATION_MODAL);
				// show() returns at once, and onFlowSaved runs later, when the user saves.
				flowEditor.show();
			}
		});
		buttonContainer.getChildren().add(btnEdit);

		this.getChildren().add(buttonContainer);
	}

	public FlowTemplate getModel() {
		return model;
	}

	public void clear() {
		// Only the model field is cleared; the labels and the handlers' captured template remain.
		model = null;
		this.getChildren().clear();
	}
}
