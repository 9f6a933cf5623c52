package app.core.api;

import app.core.api.actions.ActionInfo;

import java.util.ArrayList;

/**
 * The result of filtering the actions for the "add action" list: the categories that have at least
 * one action to show, and the actions themselves.
 */
public class CategoryActionListData {

    private ArrayList<Integer> categoriesToShow;
    private ArrayList<ActionInfo> actions;

    public CategoryActionListData(ArrayList<Integer> categoriesToShow, ArrayList<ActionInfo> actions) {
        this.categoriesToShow = categoriesToShow;
        this.actions = actions;
    }

    public ArrayList<Integer> getCategoriesToShow() {
        return categoriesToShow;
    }

    public ArrayList<ActionInfo> getActions() {
        return actions;
    }
}
