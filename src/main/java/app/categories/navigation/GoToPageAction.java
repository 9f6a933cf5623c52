/*
 * Stores one target page and shows it inline as a label followed by a multi-level selector. The
 * stored value is a page path: onDataLoaded turns a bare title into a path, getActionLayout
 * derives the displayed title back from it, and a choice made in the picker window is written
 * through setPage. getActionLayout must run before showPagesList, because it assigns the selector
 * that the picker callback updates.
 */
package app.categories.navigation;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.pages.stages.PageSelectorStage;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.io.File;

import javafx.geometry.Bounds;
import javafx.scene.layout.Pane;

public class GoToPageAction extends BaseAction {

	private static final long serialVersionUID = -4806037936307598622L;

	public static final String TYPE						= "GOTO_PAGE_ACTION";
	/**
	 * Marker value that onDataLoaded leaves unchanged, so it is never turned into a path.
	 */
	public static final String PREVIOUS_PAGE_SPECIAL 	= "(Previous Page)";
	
	private static final String KEY_PAGE_NAME 			= "KEY_PAGE_NAME";
	
	
	/**
	 * Null until getActionLayout builds the layout; the picker callback writes the chosen title
	 * into it.
	 */
	private DropDownMultiLevel pageChooser;
	
	
	public GoToPageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Go To page");
		setInfo("kColorIndex", 3);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		// A new action starts with the localized placeholder, which onDataLoaded also leaves
		// unchanged.
		addData(KEY_PAGE_NAME, Messages.getString("GoToPageAction.select_page_option"));
	}

	@Override
	public void onDataLoaded() {
		//Returns the pagepath
		final  String pagepath = (String) getData(KEY_PAGE_NAME);
		// Example: a stored title "Home" becomes separator + "Home.tml", such as "/Home.tml" on
		// Unix, while "/Home.tml" itself passes through. The comparisons with the placeholder and
		// the marker ignore case.
		if (
				!pagepath.trim().endsWith(".tml") &&
				!pagepath.equalsIgnoreCase(Messages.getString("GoToPageAction.select_page_option")) &&
				!pagepath.equalsIgnoreCase(PREVIOUS_PAGE_SPECIAL)) {
			//A stored page title is turned into a page path
			String pagepath2 = File.separator + pagepath + ".tml";
			updateData(KEY_PAGE_NAME, pagepath2);
		}
	}
	
	@Override
	public void doAction() {
		
	}

	@Override
	public Pane getActionLayout(
			int radius,
			int topMargin,
			int bottomMargin,
			int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom ) {
		
		//STRING -----------------------------------------------------------------------------
		
		final String pagepath = (String) getData(KEY_PAGE_NAME);
		// Example: "/sub/Home.tml" gives the title "Home". With no separator, lastIndexOf returns
		// -1, so the whole string is used and the placeholder shows as itself.
		final int hitIndex = pagepath.lastIndexOf(File.separator);
		final String pageTitle = pagepath.substring(hitIndex + 1).replace(".tml", "");

		//CONTROLS --------------------------------------------------------------------------
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(1, Messages.getString("GoToPageAction.prefix"));

		pageChooser = container.addMultiLevelSelector(3, pageTitle, () -> showPagesList() );
		
		return container;
	}

	private void showPagesList() {
		
		// Picker colours use the theme index stored in kColorIndex, which is 3 by default.
		String colorP = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
		String colorD = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));
		
		// On selection the field shows the page title, resizes to fit it, and the full path is
		// stored.
		PageSelectorStage select = new PageSelectorStage(400,400, colorP, colorD,true, path-> {
			pageChooser.getTextFieldPart().setText(Tools.PagePathToPageTitle(path));
			pageChooser.fit();
			setPage(path);
		});
		
		Bounds bounds = pageChooser.getBoundsInLocal();
		Bounds screenBounds = pageChooser.localToScreen(bounds);
		
		select.setX(screenBounds.getMinX());
		// Places the picker at the selector's top-left screen corner, moved 28 pixels down so it
		// opens just below it.
		select.setY(screenBounds.getMinY() + 28);
		
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	/**
	 * Stores the path exactly as given, without the title-to-path conversion done in onDataLoaded.
	 */
	public void setPage(String selectedPage) {
		updateData(KEY_PAGE_NAME, selectedPage);
	}
	
	public String getPage() {
		return (String) getData(KEY_PAGE_NAME);
	}
}
