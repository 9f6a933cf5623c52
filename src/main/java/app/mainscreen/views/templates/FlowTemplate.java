package app.mainscreen.views.templates;

import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model of a flow template: a named flow of actions that can be run from
 * other flows with the "run flow" action.
 * <br><br>
 * The actions are held as <i>BaseAction</i> subtypes and stored as JSON.
 */
public class FlowTemplate {

	// template id key
	private static final String KEY_ID = "id";
	// template name key
	private static final String KEY_NAME = "name";
	// flow key
	private static final String KEY_FLOW = "flow";

	private int id;
	private String name;

	/**
	 * the actions that run when this template is executed
	 */
	private ArrayList<BaseAction> flow = new ArrayList<BaseAction>();

	public FlowTemplate() {
		super();
	}

	/**
	 * Load one flow template from a JSON object. The actions
	 * will get decoded and initialized here.
	 *
	 * @param json - the JSON Object containing this flow template.
	 * @return a FlowTemplate
	 */
	public static FlowTemplate createFromJson(JSONObject json) {
		FlowTemplate model = new FlowTemplate();

		if(json.has(KEY_ID)) {
			model.setId(json.getInt(KEY_ID));
		}

		if(json.has(KEY_NAME)) {
			model.setName(json.getString(KEY_NAME));
		}

		if(json.has(KEY_FLOW)) {
			JSONArray arr = json.getJSONArray(KEY_FLOW);
			for(int i = 0; i < arr.length(); i++) {
				BaseAction action = ActionFactory.getActionFromJsonString(arr.getJSONObject(i).toString());
				if(action != null) {
					model.flow.add(action);
				}
			}
		}

		return model;
	}

	/**
	 * Creates and returns a JSON Object representing this object.
	 *
	 * @return a JSON Object containing this flow template.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_ID, id);
		json.put(KEY_NAME, name);

		JSONArray arr = new JSONArray();
		for(BaseAction action : flow) {
			arr.put(action.toJson());
		}
		json.put(KEY_FLOW, arr);

		return json;
	}

	/**
	 * Adds every flow template this template runs, directly or through other templates,
	 * that is not in the list yet.
	 *
	 * @param flows - the list to add the sub flows to
	 */
	public void getAllSubFlows(ArrayList<FlowTemplate> flows) {
		for(BaseAction action : flow) {
			if(action instanceof ExecuteFlowTemplateAction) {
				FlowTemplate subFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction) action).getFlowId());
				if(subFlow != null && !flows.contains(subFlow)) {
					flows.add(subFlow);
					subFlow.getAllSubFlows(flows);
				}
			}
		}
	}

	/**
	 * Points the "run flow" actions of this template that run the flow named oldName to the flow named newName.
	 */
	public boolean changeFlowReferences(String oldName, String newName) {
		return Tools.changeFlowReference(flow, oldName, newName);
	}

	/**
	 * Points the actions of this template that use the external file oldFile to newPath.
	 */
	public boolean changeExternalReferences(String oldFile, String newPath) {
		return Tools.changeExternalFile(flow, oldFile, newPath);
	}

	/**
	 * Points the actions of this template that use the state oldId to the state newId.
	 */
	public boolean changeValueReferences(String oldId, String newId) {
		return Tools.changeValueReference(flow, oldId, newId);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<BaseAction> getFlow() {
		return flow;
	}

	public void setFlow(ArrayList<BaseAction> flow) {
		this.flow = flow;
	}

	@Override
	public String toString() {
		return name;
	}
}
