/*
 * Builds a view with two non-closable tabs, each holding its own embedded web browser that loads a
 * fixed start page. Each engine gets a load listener that sends the browser back to its start page
 * when a finished load leaves the site's address prefix. The engines are kept in fields so cleanup
 * can blank both pages, replace the default cookie handler and drop the engine references before
 * detaching tab content and clearing children.
 */
package app.mainscreen.views.guidesandhelp;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.views.BaseMainScreenView;

import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class GuideAndHelpScreen extends BaseMainScreenView {
	/**
	 * Start pages for the two tabs; each listener reloads its own one when a loaded page falls
	 * outside the site.
	 */
	private final static String URL_FAQ = "https://www.app-vendor.example/faq.php";
	private final static String URL_GUIDES = "https://www.app-vendor.example/blog/post/tutorials/getting_started.php";
	
	/**
	 * Held in fields because cleanup needs them and nulls them, which the load listeners check.
	 */
	private WebEngine webEngineHelpPage;
	private WebEngine webEngineGuidesPage;
	private Tab tabGuides;
	private Tab tabHelp;
	
	/**
	 * Constructor
	 */
	public GuideAndHelpScreen() {
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		TabPane helpPane = new TabPane();
			tabGuides = new Tab(Messages.getString("GuidesAndHelp.tab_label_guides"));
			tabGuides.setClosable(false);
			tabGuides.setOnSelectionChanged(new EventHandler<Event>() {
				
				@Override
				public void handle(Event event) {
					// is active tab
					if(tabGuides.isSelected()) {

					}
					else {
						
					}
						
				}
			});

			WebView browser = new WebView();
			// Rounded corners are applied only to the guides browser, not the help browser.
			browser.setStyle(
					  "	-fx-background-radius: 15 15 15 15;"
					+ "	-fx-border-radius: 15 15 15 15;"
			);
			browser.setContextMenuEnabled(false);
			webEngineGuidesPage = browser.getEngine();
			webEngineGuidesPage.setUserAgent("TouchPortalInternal");
			webEngineGuidesPage.load(URL_GUIDES);
			webEngineGuidesPage.getLoadWorker().stateProperty().addListener(
					(ov, oldState, newState) -> {
						// Acts only on completed loads. The null check matters after cleanup: its
						// about:blank load completes after the field is already null, and without
						// the check that blank page would fail the site test and be redirected
						// back to the start page.
						if(Worker.State.SUCCEEDED.equals(newState) && webEngineGuidesPage != null) {
							
							// don't allow any page outside of the own site
							if(!webEngineGuidesPage.getLocation().contains("https://www.app-vendor.example")) {
								webEngineGuidesPage.load(URL_GUIDES);
							}							
						}
					}
			);
			tabGuides.setContent(browser);
			
			tabHelp = new Tab(Messages.getString("GuidesAndHelp.tab_label_help"));
			tabHelp.setClosable(false);
			tabHelp.setOnSelectionChanged(new EventHandler<Event>() {
				
				@Override
				public void handle(Event event) {
					// is active tab
					if(tabHelp.isSelected()) {

					}
					else {
						
					}
						
				}
			});
				WebView helpBrowser = new WebView();
				helpBrowser.setContextMenuEnabled(false);
				webEngineHelpPage = helpBrowser.getEngine();
				webEngineHelpPage.setUserAgent("TouchPortalInternal");
				webEngineHelpPage.load(URL_FAQ);
				// Same guard as the guides tab, but it returns to the FAQ page instead.
				webEngineHelpPage.getLoadWorker().stateProperty().addListener(
						(ov, oldState, newState) -> {
							if(Worker.State.SUCCEEDED.equals(newState) && webEngineHelpPage != null) {
								// don't allow any page outside of the own site
								if(!webEngineHelpPage.getLocation().contains("https://www.app-vendor.example")) {
									webEngineHelpPage.load(URL_FAQ);
								}							
							}
						}
				);
				tabHelp.setContent(helpBrowser);
		helpPane.getTabs().add(tabGuides);
		helpPane.getTabs().add(tabHelp);
		// A large preferred height lets the pane grow into whatever vertical space the parent
		// layout offers.
		helpPane.setPrefHeight(8000);
		
		helpPane.getStyleClass().add("AssetsTabPane");
		getChildren().add(helpPane);
		VBox.setMargin(helpPane, new Insets(26, 20, 20, 20));
	}

	@Override
	public void updateVisuals() {}

	@Override
	public void cleanup() {
		webEngineHelpPage.load("about:blank");
		webEngineGuidesPage.load("about:blank");
		// Installs a new, empty CookieManager as the JVM-wide default, so cookies the browsers
		// stored through the old default handler are not used for later connections.
		CookieHandler.setDefault(new CookieManager());
		webEngineHelpPage = null;
		webEngineGuidesPage = null;
		
		// Detaching the browsers lets them be released along with the engines nulled above.
		tabGuides.setContent(null);
		tabHelp.setContent(null);
		
		getChildren().clear();
		super.cleanup();
	}

}
