/*
 * Models a Photoshop event condition that holds when the current tool does, or does not, equal a
 * chosen tool. The action's data holds a tool id and a compare mode, where 0 means equals and 1
 * means not equals. getDescription turns these into a sentence. getActionLayout builds an inline
 * editor with a label and two dropdowns whose callbacks write the chosen values back through
 * updateData.
 */
package app.integrations.photoshop.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.integrations.photoshop.PhotoshopTool;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopOnToolChangedEvent extends BaseAction {
	private static final long serialVersionUID = 1495643261272208450L;

	public static final String TYPE = "PS_ON_CURRENT_TOOL_EVENT";

	/**
	 * Filled once by the static block below with context ids 0, 1 and 3.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	public static final String KEY_TOOL_VALUE = "kT";
	public static final String KEY_COMPARE = "kC";

	// contexts in which this event may be used
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}

	public PhotoShopOnToolChangedEvent() {
		this.setInfo("kActionType", TYPE);
		this.setInfo("kName", "PhotoShop Current Tool Changed Event");
		this.setInfo("kMN", Messages.getString("Action.photoshop_menuname_on_current_tool_change_event"));
		this.setInfo("kCI", 19);
		this.setInfo("kColorIndex", 0);
		this.setInfo("kIsEvent", true);
		this.setInfo("kIsEdit", false);
		this.setInfo("kISC", false);

		// Defaults are the tool id "marqueeRectTool" and compare mode 0 (equals). Later reads cast
		// these to String and int, so updates must keep those types.
		this.addData(KEY_TOOL_VALUE, "marqueeRectTool");
		this.addData(KEY_COMPARE, 0);
	}

	@Override
	public void doAction() {

	}

	@Override
	public String getDescription(int context) {
		String toolId = (String) this.getData(KEY_TOOL_VALUE);
		int compare = (int) this.getData(KEY_COMPARE);
		// Mode 0 reads "changed to", and any other value, such as 1, reads "does not change to".
		String compareString = compare == 0 ? " changed to " : " does not change to ";
		return "When Photoshops current tool" + compareString + PhotoshopTool.getToolPrettyNameFromId(toolId);
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> compares = new ArrayList<>();
		compares.add(new IntStringPair(0, Messages.getString("LogicEventCustomStateAction.compare_option_equals")));
		compares.add(new IntStringPair(1, Messages.getString("LogicEventCustomStateAction.compare_option_not_equals")));

		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(1, Messages.getString("PhotoShopOnToolChangedEvent.prefix"), true);

		// The callback stores only the pair's int key, keeping KEY_COMPARE an int.
		container.addList(2, IntStringPair.class, this.getPairFromId((int) this.getData(KEY_COMPARE)), compares, (newValue) -> {
			updateData(KEY_COMPARE, ((IntStringPair) newValue).getKey());
		});

		// Preselects the tool whose id is stored and writes back the picked tool's id.
		container.addList(3, PhotoshopTool.class, PhotoshopTool.tools.get((String) this.getData(KEY_TOOL_VALUE)), PhotoshopTool.toolsList, (newValue) -> {
			updateData(KEY_TOOL_VALUE, ((PhotoshopTool) newValue).getId());
		});

		return container;
	}

	/**
	 * Any id other than 1 yields the equals entry. Each call returns a new pair rather than an
	 * element of the compares list.
	 */
	private IntStringPair getPairFromId(int id) {
		switch (id) {
		case 1:
			return new IntStringPair(1, Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
		default:
			return new IntStringPair(0, Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
		}
	}
}
