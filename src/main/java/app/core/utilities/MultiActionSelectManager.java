/*
 * Keeps one shared selection list and one clipboard list of SelectedAction entries, each holding a
 * list position and the action's JSON. updateSelected and selectAll fill the selection, and copy
 * or copyAllSelected move entries into the clipboard. Paste and duplicate methods rebuild
 * BaseAction objects from the stored JSON through ActionFactory and insert them. For the
 * TouchObject methods, tabIndex 0 targets the object's actions and 1 its events. Any other
 * tabIndex does nothing, and an index of -1 means append.
 */
package app.core.utilities;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.objects.SelectedAction;
import app.core.objects.TouchObject;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class MultiActionSelectManager {
	
	private ArrayList<SelectedAction> selectedActions;
	private ArrayList<SelectedAction> copiedActions;
	
	private static MultiActionSelectManager instance;
	
	private MultiActionSelectManager() {
		selectedActions = new ArrayList<SelectedAction>();
		copiedActions = new ArrayList<SelectedAction>();
	}
	
	/**
	 * Creates the single instance lazily. The second null check inside the lock stops a thread
	 * that waited on the lock from constructing another one.
	 */
	public static MultiActionSelectManager getInstance() {
		if(instance==null){
			synchronized (MultiActionSelectManager.class) {
			    if (instance == null){
			    	instance = new MultiActionSelectManager();
			    }
			}
		}
		return instance;
	}
	
	/**
	 * Adds one entry for each action, keyed by its position and JSON. An entry is skipped when one
	 * with the same index and JSON (compared ignoring case) is already selected, so repeated calls
	 * add nothing new.
	 */
	public void selectAll(int tabIndex, ArrayList<BaseAction> actions) {
		for(int i = 0; i<actions.size(); i++) {
			SelectedAction sa = new SelectedAction(i, actions.get(i).toJsonString());
			
			int foundIndex = -1;
			for(int j=0; j<selectedActions.size(); j++) {
				if(selectedActions.get(j).getIndex()==sa.getIndex() && selectedActions.get(j).getActionJson().equalsIgnoreCase(sa.getActionJson())) {
					foundIndex=i;
					break;
				}
			}
			if(foundIndex==-1) {
				selectedActions.add(sa);
			}
			
		}
	}
	
	public void updateSelected(int index, BaseAction action, int tabIndex) {
		SelectedAction newSelected = new SelectedAction(index, action.toJsonString());
		switchSelected(selectedActions, newSelected);
	}
	
	/**
	 * Toggles an entry: a match on index plus case-insensitive JSON removes it, and no match adds
	 * it. Selecting the action at position 2 twice leaves the list as it was.
	 */
	private void switchSelected(ArrayList<SelectedAction> collection, SelectedAction newSelected) {
		int foundIndex = -1;
		for(int i=0; i<collection.size(); i++) {
			if(collection.get(i).getIndex()==newSelected.getIndex() && 
					collection.get(i).getActionJson().equalsIgnoreCase(newSelected.getActionJson())) {
				foundIndex=i;
				break;
			}
		}
		if(foundIndex==-1) {
			collection.add(newSelected);
		} else {
			collection.remove(foundIndex);
		}
	}
	
	public void copyAllSelected() {
		copiedActions.clear();
		copiedActions.addAll(selectedActions);
	}
	
	/**
	 * Inserts new copies of every selected action that is allowed on the tab. With index -1 they
	 * go at the end; otherwise they go in at index and push the existing entries down.
	 */
	public void duplicateSelected(TouchObject currentTemporaryTouchObject, int tabIndex, int index) {
		switch(tabIndex) {
		case 0: 
			if(index==-1) {
				currentTemporaryTouchObject.getActions().addAll(getActionsFrom(selectedActions, tabIndex));
			} else {
				currentTemporaryTouchObject.getActions().addAll(index, getActionsFrom(selectedActions, tabIndex));
			}
			break;
		case 1:
			if(index==-1) {
				currentTemporaryTouchObject.getEvents().addAll(getActionsFrom(selectedActions, tabIndex));
			} else {
				currentTemporaryTouchObject.getEvents().addAll(index, getActionsFrom(selectedActions, tabIndex));
			}
			break;
		}
	}
	
	public void copy(SelectedAction selectedAction) {
		copiedActions.clear();
		copiedActions.add(selectedAction);
	}
	
	public void deleteAllSelected(ArrayList<BaseAction> actions) {
		deleteSelected(actions, selectedActions);
	}
	
	public void deleteAllSelected(TouchObject currentTemporaryTouchObject, int tabIndex) {
		switch(tabIndex) {
		case 0: 
			deleteSelected(currentTemporaryTouchObject.getActions(), selectedActions);
			break;
		case 1:
			deleteSelected(currentTemporaryTouchObject.getEvents(), selectedActions);
			break;
		}
	}
	
	/**
	 * The sort reorders the shared selection list in place. The list is cleared afterwards, so no
	 * stored index is ever applied to the shortened list.
	 */
	private void deleteSelected(ArrayList<BaseAction> actions, ArrayList<SelectedAction> selected) {
		// Remove from the highest index down so earlier removals don't shift later ones
		Collections.sort(selected, Collections.reverseOrder());
		for(SelectedAction sel: selected) {
			System.out.println("Removing: "+sel.getIndex());
			// This is remove by position (int), not by object.
			actions.remove(sel.getIndex());
		}
		clearSelected();
	}
	
	/**
	 * Uses tab 0 rules to filter the clipboard, whatever list is passed in.
	 */
	public void pasteInto(ArrayList<BaseAction> actions, int index) {
		if(index==-1) {
			actions.addAll(getActionsFrom(copiedActions, 0));
		} else {
			actions.addAll(index, getActionsFrom(copiedActions, 0));
		}
	}
	
	public void pasteInto(TouchObject currentTemporaryTouchObject, int tabIndex, int index) {
		switch(tabIndex) {
		case 0: 
			if(index==-1) {
				currentTemporaryTouchObject.getActions().addAll(getActionsFrom(copiedActions, tabIndex));
			} else {
				currentTemporaryTouchObject.getActions().addAll(index, getActionsFrom(copiedActions, tabIndex));
			}
			break;
		case 1:
			if(index==-1) {
				currentTemporaryTouchObject.getEvents().addAll(getActionsFrom(copiedActions, tabIndex));
			} else {
				currentTemporaryTouchObject.getEvents().addAll(index, getActionsFrom(copiedActions, tabIndex));
			}
			break;
		}
	}
	
	/**
	 * Unlike the other paste methods, index -1 here inserts at the start of the flow rather than
	 * appending.
	 */
	public void pasteInto(ArrayList<BaseAction> flow, int index, int tabIndex) {
		flow.addAll(index==-1?0:index, getActionsFrom(copiedActions, tabIndex));
	}
	
	public void duplicateInto(SelectedAction actionToDuplicate, TouchObject currentTemporaryTouchObject, int tabIndex, int index) {
		// Rebuilds one action from its JSON. It skips the isActionAllowed filter that
		// getActionsFrom applies.
		BaseAction duplicate = ActionFactory.getActionFromJsonString(actionToDuplicate.getActionJson());
		switch(tabIndex) {
		case 0: 
			if(index==-1) {
				currentTemporaryTouchObject.getActions().add(duplicate);
			} else {
				currentTemporaryTouchObject.getActions().add(index, duplicate);
			}
			break;
		case 1:
			if(index==-1) {
				currentTemporaryTouchObject.getEvents().add(duplicate);
			} else {
				currentTemporaryTouchObject.getEvents().add(index, duplicate);
			}
			break;
		}
	}
	
	/**
	 * Parses the stored JSON again on every call. Actions not allowed on the tab are silently
	 * dropped, and button-visual actions get their images recreated before they are returned.
	 */
	private ArrayList<BaseAction> getActionsFrom(ArrayList<SelectedAction> collection, int tabIndex){
		
		ArrayList<BaseAction> result = new ArrayList<BaseAction>();
		
		for(SelectedAction selection: collection) {
			BaseAction action = ActionFactory.getActionFromJsonString(selection.getActionJson());
			
			if(Tools.isActionAllowed(action, tabIndex)) {
				if(action instanceof ChangeButtonVisualsAction) {
					((ChangeButtonVisualsAction)action).recreateImages();
				}
				result.add(action);
			}
		}
		
		return result;
	}

	
	public void clearSelected() {
		selectedActions.clear();
	}
	
	public void clearCopied() {
		copiedActions.clear();
	}
	
	public void clearAll() {
		clearSelected();
		clearCopied();
	}
	
	public int getSelectedCount() {
		return selectedActions.size();
	}
	
	public int getCopiedCount() {
		return copiedActions.size();
	}
	
	/**
	 * After a drag, moves every selected entry at the dragged position to the drop position. Other
	 * selected indexes are not shifted.
	 */
	public void changeSelected(int indexOfDraggingNode, int indexOfDropTarget) {
		for(SelectedAction sel: selectedActions) {
			if(sel.getIndex() == indexOfDraggingNode) {
				sel.setIndex(indexOfDropTarget);
			}
		}
	}
}
