/*
 * Builds a horizontal bar with the current page name, a dropdown arrow, add, delete and manage
 * buttons, and an orientation toggle, all styled with inline CSS. Add, delete, manage and
 * orientation clicks go to the PageManagerListener given to the constructor. Clicking the name or
 * the arrow opens a PageSelectorStage near the main window, and the picked page goes straight to
 * MainStage.ref.setPageByPath rather than through the listener. isLandscapePreview holds the
 * toggle state; setPagePath and updateOrientationVisuals let outside code update the bar without
 * calling the listener.
 */
package app.core.pages;

import app.core.api.Api;
import app.core.pages.stages.PageSelectorStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

public class PageManagerSelectorView extends HBox {

	private PageManagerListener listener;
	private Button btnChangeOrientation;
	private Button btnAdd;
	private Button btnDelete;
	private Button btnManage;
	private Button btnDropDown = new Button("");
	/**
	 * The page name sits on a Button so a click opens the selector.
	 */
	private Button text = new Button();
	/**
	 * Starts at the main page until setPagePath is called.
	 */
	private String currentPagePath = "(main)";
	private final int WIDTH_SELECTOR = 300;
	private final int SIZE_BUTTON = 42;
	/**
	 * Starts true to match the landscape icon set in the constructor.
	 */
	private boolean isLandscapePreview = true;
	/**
	 * Shared toggle style; every restyle appends only the icon image to it.
	 */
	private String basePreviewToggleCss = "";

	public PageManagerSelectorView(PageManagerListener listener, int height) {
		this.listener = listener;
		// Base style for all the square buttons, which are SIZE_BUTTON (42 px) on each side.
		String baseButtonCss = "-fx-pref-height: " + SIZE_BUTTON + "px;" +
				"-fx-min-height: " + SIZE_BUTTON + "px;" +
				"-fx-max-height: " + SIZE_BUTTON + "px;" +
				"-fx-pref-width: " + SIZE_BUTTON + "px;" +
				"-fx-font-size: 16;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;" +
				"-fx-background-repeat: no-repeat;" +
				"-fx-background-position: center;" +
				"-fx-focus-color: transparent;" +
				"-fx-faint-focus-color: transparent; ";

		// Consuming the request stops any context menu from opening on right click.
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});

		text.setStyle("-fx-background-color: #2a2a2a;" +
				"-fx-text-fill: #ffffff;" +
				"-fx-padding: 0 0 0 16;" +
				"-fx-background-radius: 10 0 0 10;" +
				"-fx-border-radius: 10 0 0 10;" +
				"-fx-border-color: #666666;" +
				"-fx-border-width: 1px 0px 1px 1px;" +
				"-fx-border-style: solid hidden solid solid;" );
		text.setAlignment(Pos.CENTER_LEFT);
		text.setOnAction(event -> { showPageSelectorStage(); });

		btnDropDown.setStyle(baseButtonCss +
				  "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
				  "-fx-background-insets: 0, 1, 2;" +
				  "-fx-background-color: #2a2a2a;" +
				  "-fx-background-size: 16px 16px;" +
				  "-fx-border-color: #666666;" +
				  "-fx-border-width: 1px 0px 1px 0px;" +
				  "-fx-border-style: solid hidden solid hidden;" +
				  "-fx-background-image: url('resources/dropdownarrow.png');");
		btnDropDown.setOnAction(event -> {
			showPageSelectorStage();
		});
		btnAdd = new Button("");
		btnAdd.setStyle(baseButtonCss +
				  "-fx-border-color: #666666;" +
				  "-fx-border-width: 1px;" +
				  "-fx-background-size: 18px 18px;" +
				  "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
				  "-fx-background-insets: 0, 1, 2;" +
				  "-fx-background-color: #666666;" +
				  "-fx-background-image: url('resources/ic_plus.png');");
		btnAdd.setOnAction(event -> { listener.onAddClicked(); });
		btnDelete = new Button("");
		btnDelete.setStyle(baseButtonCss +
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
				"-fx-background-insets: 0, 1, 2;" +
				  "-fx-background-color: #666666;" +
				  "-fx-border-color: #2a2a2a;" +
				 "-fx-border-width: 0px 0px 0px 1px;" +
				 "-fx-border-style: hidden hidden hidden solid;" +
				"-fx-background-image: url('resources/bckup_delete.png');");
		btnDelete.setOnAction(event -> { listener.onDeleteClicked(); });
		btnManage = new Button("");
		btnManage.setStyle(baseButtonCss +
				"-fx-border-color: #2a2a2a;" +
				"-fx-border-width: 0px 0px 0px 1px;" +
				"-fx-border-style: hidden hidden hidden solid;" +
				  "-fx-background-size: 22px 22px;" +
				  "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
				  "-fx-background-insets: 0, 1, 2;" +
				  "-fx-background-color: #666666;" +
				  "-fx-background-image: url('resources/icon_settings.png');" +
				// round right corners
				  "-fx-background-radius: 0 10 10 0;");
		btnManage.setOnAction(event -> { listener.onManageClicked(); });
		// Only the name button gets an exact size, 300 by 42 px; the icon buttons size themselves
		// through CSS.
		JavaFXUtils.setNodeExactWidth(text, WIDTH_SELECTOR);
		JavaFXUtils.setNodeExactHeight(text, SIZE_BUTTON);
		this.getChildren().add(text);
		this.getChildren().add(btnDropDown);
		this.getChildren().add(btnAdd);
		this.getChildren().add(btnDelete);
		this.getChildren().add(btnManage);

		//////////
		/// START orientation button in the page chooser bar
		basePreviewToggleCss = baseButtonCss +
				"-fx-border-color: #666666;" +
				"-fx-border-width: 1px 1px 1px 1px;" +
				"-fx-border-style: solid solid solid solid;" +
				"-fx-border-radius: 10 10 10 10;" +
				  "-fx-background-size: 24px 24px;" +
				  "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" +
				  "-fx-background-insets: 0, 1, 2;" +
				  "-fx-background-color: #666666;" +
				// round all corners
				  "-fx-background-radius: 10 10 10 10;";
		btnChangeOrientation = new Button("");
		btnChangeOrientation.setStyle(basePreviewToggleCss +
				  "-fx-background-image: url('resources/phone_landscape.png');");
		btnChangeOrientation.setOnAction(event -> {
			// Flips the state, swaps the icon, then reports the new orientation to the listener.
			isLandscapePreview = !isLandscapePreview;
			updateOrientation();
			if (listener != null) {
				listener.onOrientationChanged(isLandscapePreview);
			}
		});

		this.getChildren().add(btnChangeOrientation);
		// A 30 px left margin separates the toggle from the manage button.
		HBox.setMargin(btnChangeOrientation, new Insets(0,0,0,30));

		/// END orientation button in the page chooser bar
		//////////

	}

	public void setPagePath(String page) {
		currentPagePath = page;
		updateText();
	}

	private void updateText() {
		// Splits on the platform separator. For example, on Windows \work\Home.tml shows Home; a
		// path without a separator, such as (main), is shown unchanged.
		int last = currentPagePath.lastIndexOf(File.separator);
		String prettyName = currentPagePath;
		if (last > -1) {
			prettyName = currentPagePath.substring(last + 1).replace(PageManager.EXTENSION_PAGES, "");
		}
		text.setText(prettyName);
	}

	public int getPageCount() {
		return PageManager.get().getPageCount();
	}

	public String getCurrentPagePath() {
		return currentPagePath;
	}

	public boolean pageExist(String pagePath) {
		// isFile returns false for folders; the path is joined directly to the pages directory.
		return new File(Api.getPagesDir() + pagePath).isFile();
	}

	/////////////////////////

	public interface PageManagerListener {
		void onAddClicked();
		void onDeleteClicked();
		void onPageSelected(String pagePath, String pageName);
		void onManageClicked();
		void onOrientationChanged(boolean isLandscape);
	}

	private void showPageSelectorStage() {
		// Places the selector 42 px right of and 138 px below the main window's top-left corner,
		// owned by the main stage.
		final double startWinX = MainStage.ref.getX();
		final double startWinY = MainStage.ref.getY();

		final PageSelectorStage stage = new PageSelectorStage(332, 400,
				  "#444444",
				  "#2a2a2a", false, (pagePath) -> {
			MainStage.ref.setPageByPath(pagePath);
		});

		stage.setX(startWinX + 42);
		stage.setY(startWinY + 138);
		stage.initOwner(MainStage.ref);
		stage.show();
	}

	public void updateOrientationVisuals(boolean isLandscape) {
		// Changes the visuals only when the state differs and never calls the listener, so a state
		// synced from outside is not echoed back.
		if (isLandscapePreview != isLandscape) {
			isLandscapePreview = isLandscape;
			updateOrientation();
		}
	}

	private void updateOrientation() {
		// The constructor sets the landscape icon without a tooltip; a tooltip appears once this
		// method runs.
		if (!isLandscapePreview) {
			btnChangeOrientation.setStyle(basePreviewToggleCss +
					  "-fx-background-image: url('resources/phone_portrait.png');");
			btnChangeOrientation.setTooltip(new Tooltip(Messages.getString("Page.portrait_preview")));
		} else {
			btnChangeOrientation.setStyle(basePreviewToggleCss +
					  "-fx-background-image: url('resources/phone_landscape.png');");
			btnChangeOrientation.setTooltip(new Tooltip(Messages.getString("Page.Landscape_preview")));
		}
	}
}
