/*
 * Shows the asset market as two tabs, pages and icon packs, each filled from its own REST endpoint
 * when it is selected. Both tabs share one scroll pane and list. Selecting a tab first empties the
 * other tab and detaches the shared pane, then moves the pane into the selected tab and starts a
 * daemon AssetsDownloadThread. The download callback builds one AssetItemView per entry on the
 * worker thread and hands the finished list to the JavaFX thread, which shows it only if its tab
 * is still selected.
 */
package app.mainscreen.views.assetmarket;

import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.views.BaseMainScreenView;
import app.utils.PubSub;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AssetsMarketView extends BaseMainScreenView  {
	
	private static final String urlRestGetIconpacks = "https://www.assets-vendor.example/assetsdb/api/iconpacks.php";
	private static final String urlRestGetPages = "https://www.assets-vendor.example/assetsdb/api/pages.php";
	
	/**
	 * This single scroll pane and list are reused by whichever tab is selected.
	 */
	private ScrollPane scrollContainer;
	private VBox assetListContainer;
	@SuppressWarnings("unused")
	private Label title;
	private Tab tabPages;
	private Tab tabIconpacks;

	public AssetsMarketView() {
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		TabPane assetsPane = new TabPane();
		
		tabPages = new Tab(Messages.getString("AssetsMarket.tab_title_pages"));
		tabPages.setClosable(false);
		// The event fires on both selection and deselection; only the newly selected side acts, so
		// the work happens once per switch.
		tabPages.setOnSelectionChanged(new EventHandler<Event>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handle(Event t) {
				if (tabPages.isSelected()) {
					cleanupTab(tabIconpacks);
					loadAssets(urlRestGetPages, tabPages);
				}
			}
		});
		
		tabIconpacks = new Tab(Messages.getString("AssetsMarket.tab_title_icon_packs"));
		tabIconpacks.setClosable(false);
		tabIconpacks.setOnSelectionChanged(new EventHandler<Event>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handle(Event t) {
				if (tabIconpacks.isSelected()) {
					cleanupTab(tabPages);
					loadAssets(urlRestGetIconpacks, tabIconpacks);
				}
			}
		});
		
		assetListContainer = new VBox();
		scrollContainer = new ScrollPane();
		scrollContainer.setFitToWidth(true);
		scrollContainer.setContent(assetListContainer);
		scrollContainer.setStyle("-fx-background: #2a2a2a; "
				+ "-fx-background-radius: 15 15 15 15;"
				+ "\t-fx-border-radius: 15 15 15 15;"
				+ "");
		
		assetListContainer.setStyle("-fx-background-color: #2a2a2a;"
				+ "-fx-background-radius: 15 15 15 15;"
				+ "\t-fx-border-radius: 15 15 15 15;"
				+ ""
				);
		
		assetsPane.getTabs().add(tabPages);
		assetsPane.getTabs().add(tabIconpacks);
		VBox.setVgrow(assetsPane, Priority.ALWAYS);
		assetsPane.getStyleClass().add("AssetsTabPane");
		assetsPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		getChildren().add(assetsPane);
		VBox.setMargin(assetsPane,new Insets(26,20,20,20));
	}

	private void loadAssets(String url, Tab tab) {
		// Installs the shared scroll pane in this tab; the other tab's content was set to null
		// just before, so only one tab holds it.
		tab.setContent(scrollContainer);
		
        AssetsDownloadThread th = new AssetsDownloadThread(url, new AssetsDownloadThread.AssetsDownloadListener() {
        	
			@Override
			public void onAssetsReady(JSONObject resultJson) {
				Logger.get().log("Asset Gallery", "Succesfull retrieved assets list");

				// handle UI stuff
				if (resultJson.has("data")) {
					JSONArray assetList = resultJson.getJSONArray("data");
					if (assetList!=null) {
						
						ArrayList<AssetItemView> viewList = new ArrayList<AssetItemView>();
						for(int i=0; i<assetList.length(); i++) {
							JSONObject assetJson = assetList.getJSONObject(i);
							AssetModel asset = AssetModel.createFromJson(assetJson);
							// Entries whose file URL ends in .zip are left out of the list.
							if (asset.getFileUrl().endsWith(".zip")) {
								// skip
							} else {
								AssetItemView view = new AssetItemView(asset);
								viewList.add(view);
							}
						}
						
			        	Platform.runLater(new Runnable() {
							@Override
							public void run() {
								// A reply that arrives after the user switched tabs is discarded,
								// so it cannot overwrite the other tab's list.
								if (!tab.isSelected()) {
									return;
								}
								assetListContainer.getChildren().clear();
								for (AssetItemView assetView : viewList) {
									assetListContainer.getChildren().add(assetView);
								}
								// Emptying the temporary list drops its references once the views
								// belong to the container.
								viewList.clear();
							}
						});
			        	
			        	assetList = null;
			        	return;
					}
				}
			}

			@Override
			public void onAssetsFailed(int errorCode) {
				// Failures are only logged, and the list is left as it was.
				Logger.get().logError("Asset Gallery", "Failed retrieving assets list, error code: "+errorCode);
			}
		});
        // As a daemon, the download thread does not keep the application alive at exit.
        th.setDaemon(true);
        th.start();
	}

	private void cleanupTab(Tab tab) {
		// Each card releases its image before the shared list is emptied, and then the given tab
		// loses its content.
		for (Node node : assetListContainer.getChildren()) {
			if (node instanceof AssetItemView) {
				AssetItemView view = (AssetItemView)node;
				view.cleanup();
			}
		}
		assetListContainer.getChildren().clear();
		tab.setContent(null);
	}

	public void cleanup() {
		// Both tabs are cleaned because either one may currently hold the shared pane.
		cleanupTab(tabPages);
		cleanupTab(tabIconpacks);
		PubSub.get().unregister(this);
		getChildren().clear();
		super.cleanup();
	}

	@Override
	public void updateVisuals() {
	}
	
}
