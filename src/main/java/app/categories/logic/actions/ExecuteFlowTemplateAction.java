/*
 * Stores the id of a flow template, looks it up in TemplateManager when triggered and hands that
 * template's flow to an ExecuteFlowThread, together with the current page path, the grid location
 * and an initial boolean state. The id is the only persisted data: toJson writes it under a short
 * key and fromJsonString reads it back. getActionLayout builds the editor row, whose combobox
 * writes the chosen template's id into flowId. getUserDataString and doAction resolve that id
 * again on every call, so a template deleted after it was selected shows up as a missing-template
 * text or an error log.
 */
package app.categories.logic.actions;

import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ExecuteFlowTemplateAction extends BaseAction {
	private static final long serialVersionUID = 2564443539885130466L;

	public static final String TYPE = "EXECUTE_TEMPLATE_ACTION";
    private static final String PRETTY_TYPE = "Execute Template";

    public static final int THEME_COLOR_INDEX = 9;

    private final static String KEY_FLOW_ID = "kFI";

    /**
     * Stays -1 until setFlowId, the combobox or fromJsonString assigns an id; every lookup goes
     * through TemplateManager by this value, so it is the action's whole state.
     */
    private int flowId = -1;

    /**
     * Replaced on every getActionLayout call; the action handler reads this field rather than a
     * local variable.
     */
    private ComboBox<FlowTemplate> valueCombobox;


    /**
     * Entry point without a grid location: it logs an error because button-specific behaviour
     * needs one, then runs the flow with loc null and an initial state of false.
     */
    public void doAction() {
    	Logger.get().logError("Action Flow", "A flow should not be triggered directly. Button specific functionality may not function properly.");
    	doAction(null, false);
    }

    public void doAction(GridLocation loc, boolean initialBooleanState) {
    	// Do the action
        String pageId = StateStore.getInstance().getSession().getCurrentPagePath();
        // Resolved at run time, not when the id was set, so a template removed in between takes
        // the else branch and is logged instead of being executed.
        FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
        if (flow != null) {
        	// Passes the flow with the page that was current when the action fired, plus the
        	// location and the initial state.
        	ExecuteFlowThread thread = new ExecuteFlowThread(flow.getFlow(), pageId, loc, initialBooleanState);
    		thread.run();
        } else {
        	Logger.get().logError("Actions", "Cannot run template flow with id " + flowId + " as it does not exist.");
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);

        // Write data:
       jsonObject.put(KEY_FLOW_ID, flowId);

        return jsonObject;
    }


    @Override
    public void fromJsonString(String jsonString) {
        // Read Json Data:
    	JSONObject jsonObject = new JSONObject(jsonString);

    	// A missing key leaves flowId untouched, so a fresh action read from JSON without it keeps
    	// -1.
    	if (jsonObject.has(KEY_FLOW_ID))
    		flowId = jsonObject.getInt(KEY_FLOW_ID);
    }

    @Override
    public String toDetailedString() {
        return "Executing flow: " + getUserDataString();
    }

    /*
        Specific methods of this type of action
     */

    public int getFlowId() {
        return flowId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    /*
        Theme stuff - Colors and graphics getters
     */

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
    	// Example: with flowId 7 and no template 7 left, this returns "Flow with id 7 (does not
    	// exist anymore)", which toDetailedString then prefixes with "Executing flow: ".
    	FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
    	if (flow == null)
    		return "Flow with id " + flowId + " (does not exist anymore)";
    	else
    		return flow.getName();
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    @Override
	public boolean isEditable() {
		return false;
	}
    
    /*
        Visual Layout Generator
     */

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom, Hyperlink errorLabel, int level) {
    	setLevel(level);
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);


        Label ifPrefix = new Label(Messages.getString("ExecuteTemplateAction.prefix"));
        // The left corners take the override radii and the right ones stay square, so the label
        // joins flush with the value container, whose left corners are square and right corners
        // are rounded by 10.
        ifPrefix.setStyle("-fx-background-color: " + color + ";" +
        		"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +
        		" -fx-pref-height: 36px;" +
        		"-fx-padding: 0 0 0 20;" +
        		"-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);

        // Setup value container:
        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
        	"\t-fx-pref-height: 36px;"+
            "-fx-padding: 0 10 0 10;"+
            "-fx-background-radius: 0 10 10 0;" +
            "-fx-text-fill: #ffffff;");


        valueCombobox = new ComboBox<FlowTemplate>();
        valueCombobox.setStyle("-fx-background-color: " + colorSecond +  ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");



        // Cells are reused, so an empty cell must clear both text and style or it would keep the
        // previous template's label and colour.
        valueCombobox.setCellFactory(listView -> new ListCell<FlowTemplate>() {
        	@Override
	        protected void updateItem(FlowTemplate item, boolean empty) {
	            super.updateItem(item, empty);
	            if (!empty && item != null) {
	            	setText(item.toString());
	            	setStyle("-fx-background-color: " + colorSecond + ";");
	            } else {
	            	setText(null);
	            	setStyle(null);
	            }
	        }
        });

        // Bind action
        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(final ActionEvent event) {
                // A null selection leaves the stored id as it was; the error label is re-evaluated
                // in both cases.
                if (valueCombobox.getValue() != null) {
                	setFlowId(valueCombobox.getValue().getId());
                }
                reEvaluateErrorLabel(errorLabel);
            }
        });


        // Add data:
        FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
        // The saved template is preselected before the item list is filled; if it no longer exists
        // the combobox starts empty while flowId still holds the old id.
        if (flow != null)
        	valueCombobox.setValue(flow);
        valueCombobox.getItems().addAll(TemplateManager.get().getTemplates());

        // Add combobox
        valueContainer.getChildren().add(valueCombobox);
        line.getChildren().add(valueContainer);

        // Both children get the same caller-supplied top and bottom margins so the label and the
        // value container stay vertically aligned.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }


}
