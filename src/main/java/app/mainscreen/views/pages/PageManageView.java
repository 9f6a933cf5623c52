package app.mainscreen.views.pages;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.ImportPageSummary;
import app.core.objects.MultiSelectItem;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.pages.PageManagerSelectorView;
import app.core.pages.stages.PageSelectorAddStage;
import app.core.pages.stages.PageSelectorExportPageStage;
import app.core.pages.stages.PageSelectorImportPageStage;
import app.core.pages.stages.PageSelectorMovePageStage;
import app.core.timeline.TimeLineManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.msg.RequestChangePageMsg;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.ImagePool;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONObject;

public class PageManageView extends StackPane {

	private MainStage ref;

	private PageInfoView refInfoView = null;
	
	private PageButtonFieldView buttonField;

	private HBox pageSelectionTitleHbox;
	private ComboBox<String> cbPageOrientation;
	private PageManagerSelectorView pageSelector; 

	private AtomicBoolean isSwappingPage = new AtomicBoolean(false);
	private AtomicBoolean isUpdatingVisuals = new AtomicBoolean(false);

	private BaseUpgradeModel currentUpgrade = null;

	/**
	 * The current selected page to manage.
	 */
	private TemplatePage currentPage;

	public PageManageView(MainStage ref, PageButtonFieldView buttonField) {
		this.ref = ref;
		this.buttonField = buttonField;

		PubSub.get().register(this);

		createVisuals();

		// initPageManager is deferred to a later FX pulse. A caller that calls connectInfoView
		// right after construction has its info view set before the first page load.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				initPageManager();
			}
			
		});
	}
	
	/**
	 * This is called before this class will be destroyed.
	 */
	public void unload() {
		// Unregistering stops delivery of RequestChangePageMsg and
		// SaveGraphicsUpgradeSettingsMessage to this view.
		PubSub.get().unregister(this);
	}

	private void initPageManager() {
		Logger.get().log("Starting GUI", "Loading (main) page...");
		if (!PageManager.get().doesPageExist(Api.BASE_TEMPLATE_NAME)) { // the wizard was skipped: the main page starts with its initial buttons
			PageManager.get().createPage(Api.BASE_TEMPLATE_NAME, new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH));
			PageManager.get().load();
		}

		String defaultPage = Pref.get().getDefaultPage();

		// A page already chosen for editing wins over the stored default page. A default that no
		// longer exists falls back to the base template. currentSelectedPageToEdit must not be
		// null here.
		if (!ref.currentSelectedPageToEdit.trim().isEmpty()) {
			ref.setPageByPath(ref.currentSelectedPageToEdit);
		} else {
			if (pageSelector.pageExist(defaultPage)) {
				ref.setPageByPath(defaultPage);
			} else {
				ref.setPageByPath(Api.BASE_TEMPLATE_PATH);
			}
		}
	}

	private void createVisuals() {
		// Override the use default pref size:
		int size = (int) (getWidth() - getWidthNonButtonField());
		// A region has width 0 before its first layout, so at construction the 950 floor normally
		// decides the preferred width.
		size = Math.max(950, size);
		setPrefWidth(size);

		VBox pageControls = new VBox();

		// Create a new row for the page manager:
		pageSelectionTitleHbox = new HBox();

		pageSelector = new PageManagerSelectorView(new PageManagerSelectorView.PageManagerListener() {

			@Override
			public void onDeleteClicked() {

				// Any path containing "(main)" counts as the main page and cannot be deleted. The
				// same substring test guards move and rename.
				if (!pageSelector.getCurrentPagePath().contains("(main)")) {
					askToDeletePage(pageSelector.getCurrentPagePath());
				} else {
					MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_cannot_remove_default_page"));
				}
			}

			@Override
			public void onAddClicked() {
				double startWinX = MainStage.ref.getX();
				double startWinY = MainStage.ref.getY();

				// Show stage for requesting a new page:
				PageSelectorAddStage stage = new PageSelectorAddStage(300, 450, new PageSelectorAddStage.OnCreateRequestResult() {

					@Override
					public void onRequestPageSuccess(String name, String parentPath) {

						// The page file is pagesDir + parentPath + separator + name + ".tml". For
						// example, parentPath "Games" and name "Lobby" give
						// "<pagesDir>Games/Lobby.tml" where the separator is "/".
						File newPage = new File(Api.getPagesDir() + parentPath + File.separator + name + ".tml");

						if (newPage.exists() == false) {
							TemplatePage page = PageManager.get().createPage(name, newPage);
							// Add the new page to the list of available pages:
							PageManager.get().reloadPage(page.getPath());
							loadNewPageByPath(page.getPath());

							// Show upgrade notification after creating a new page
							if (pageSelector.getPageCount() > 2) {
								UpgradePopup.showWarning(3,
								ProUpgradeModel
									.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForUnlimitedPages())
									.setDetailedMessage(Messages.getString("ProUpgrade.msg_multiple_pages_needs_pro")),
								false, false);
							}
						} else {
							MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_page_name_already_in_use"));
						}

					}

					@Override
					public void onRequestFolderSuccess(String name, String parentPath) {
						File newFolder = new File(Api.getPagesDir() + parentPath + File.separator + name);
						// mkdirs also creates missing parent folders. Reloading makes the new
						// folder appear in the selector.
						newFolder.mkdirs();

						PageManager.get().load();
					}

					@Override
					public void onCancel() {
					}

				});

				stage.setX(startWinX + 242); // Make sure the stage relative to the main stage location.
				stage.setY(startWinY + 138); // Make sure the stage relative to the main stage location.
				stage.initOwner(MainStage.ref);
				stage.show();
			}

			@Override
			public void onPageSelected(String page, String pagePath) {
				if (page != null) {
					loadNewPageByPath(page);
				}
			}

			@Override
			public void onManageClicked() {
				ContextMenu menu = createManageMenu();

				menu.show(ref, MainStage.ref.getX() + 442, MainStage.ref.getY() + 138);
			}

			@Override
			public void onOrientationChanged(boolean isLandscapePreview) {

				// 1 means landscape preview and 2 means portrait. Both updateVisuals and
				// changePageOrientation read the same values.
				currentPage.setOrientation(isLandscapePreview ? 1 : 2);
				currentPage.save();
				updateVisuals(false);

			}
			
		}, 42);

		pageSelectionTitleHbox.getChildren().add(pageSelector);

		pageControls.getChildren().add(pageSelectionTitleHbox);

		HBox.setMargin(pageSelector, new Insets(26, 0, 0, 30));

		// updateVisuals later sets this margin again or resets it to 0 when the free message is
		// hidden.
		if (ref.isFreeMessageShowing()) {
			// Add a small margin:
			VBox.setMargin(pageSelectionTitleHbox, new Insets(30, 0, 0, 0));
		}

		getChildren().add(pageControls);
		setAlignment(Pos.TOP_LEFT);
	}
	
	public void loadNewPageByPath(String newPagePath) {
		// While this flag is set, changePageOrientation returns early and
		// onSaveGraphicsUpgradeSettingsMessage skips saving. Views refreshed during the swap
		// therefore cannot write to the page being loaded.
		isSwappingPage.set(true);

		// Timelines still running from the previous page are stopped before the new page becomes
		// current.
		TimeLineManager.getInstance().stopAll();

		pageSelector.setPagePath(newPagePath);
		loadPage(newPagePath);
		updateVisuals(false);

		isSwappingPage.set(false);
	}

	/**
	 * This will retrieve the width that is used by everything but the button
	 * field.
	 * 
	 * @return the width not used by the button field
	 */
	private double getWidthNonButtonField() {
		return 0;
	}


	/**
	 * If the page is not known to PageManager, the previous page stays current. The requested path
	 * is still recorded in currentSelectedPageToEdit.
	 */
	private void loadPage(String pagePath) {
		TemplatePage pageToLoad = PageManager.get().getPage(pagePath);
		
		if (pageToLoad == null) {
			Logger.get().logError("Pages", "Tried loading a non-existing page: " + pagePath);
		} else {
			currentPage = pageToLoad;
		}

		if (refInfoView != null) {
			refInfoView.setCurrentPage(currentPage);
		}

		// Keep track of which page is being edited:
		ref.currentSelectedPageToEdit = pagePath;

		// Hint that now is a good time for garbage cleaning:
		System.gc();
	}

	private ContextMenu createManageMenu() {
		ContextMenu popup = new ContextMenu();

		CheckMenuItem makeDefaultPage = new CheckMenuItem();
		makeDefaultPage.setText(Messages.getString("MainFrame.MenuItem_set_as_default_page"));
		makeDefaultPage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (makeDefaultPage.isSelected()) {
					Pref.get().setDefaultPage(currentPage.getPath());
				} else {
					Pref.get().setDefaultPage(Api.BASE_TEMPLATE_PATH);
				}
			}
		});

		// The check mark compares paths ignoring case. Unchecking it makes the base template the
		// default again.
		makeDefaultPage.setSelected(Pref.get().getDefaultPage().equalsIgnoreCase(currentPage.getPath()));

		popup.getItems().add(makeDefaultPage);

		// Add seperator:
		SeparatorMenuItem m = new SeparatorMenuItem();
		popup.getItems().add(m);

		MenuItem movePage = new MenuItem();
		movePage.setText(Messages.getString("MainFrame.MenuItem_move_page"));
		movePage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (!currentPage.getPath().contains("(main)")) {

					double startWinX = MainStage.ref.getX();
					double startWinY = MainStage.ref.getY();

					PageSelectorMovePageStage stage = new PageSelectorMovePageStage(300, 400, new PageSelectorMovePageStage.OnMoveRequestResult() {

						@Override
						public void onMoveFolderSelected(String parentPath) {
							currentPage.moveToFolder(parentPath);

							// The path is read after moveToFolder so it points to the new folder.
							// PageManager is reloaded before the page is loaded by that path.
							String newPath = currentPage.getPath();

							PageManager.get().load();

							if (newPath != null && !newPath.isEmpty()) {
								loadNewPageByPath(newPath);
							}
							// This redraws with keepButtons true, after loadNewPageByPath has
							// already redrawn with false.
							updateVisuals(true);
						}

						@Override
						public void onCancel() {
						}

					});

					stage.setX(startWinX + 584); // Make sure the stage relative to the main stage location.
					stage.setY(startWinY + 106); // Make sure the stage relative to the main stage location.
					stage.initOwner(MainStage.ref);
					stage.show();
				} else {
					MessageUtil.showInfoMessage(Messages.getString("message.cannot_move_main_page"));
				}
			}
		});

		popup.getItems().add(movePage);

		MenuItem itemDuplicatePage = new MenuItem();
		itemDuplicatePage.setText(Messages.getString("MainFrame.MenuItem_duplicate_page"));
		itemDuplicatePage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				showDuplicatePagePopup();
			}
		});
		popup.getItems().add(itemDuplicatePage);

		MenuItem itemRenamePage = new MenuItem();
		itemRenamePage.setText(Messages.getString("MainFrame.MenuItem_rename_page"));
		itemRenamePage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				if (!pageSelector.getCurrentPagePath().contains("(main)")) {
					askToRenamePage(pageSelector.getCurrentPagePath());
				} else {
					MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_cannot_rename_default_page"));
				}
			}
		});
		popup.getItems().add(itemRenamePage);

		// Add seperator:
		SeparatorMenuItem m2 = new SeparatorMenuItem();
		popup.getItems().add(m2);

		MenuItem itemExportPage = new MenuItem();
		itemExportPage.setText(Messages.getString("MainFrame.MenuItem_export_page"));
		itemExportPage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				double startWinX = MainStage.ref.getX();
				double startWinY = MainStage.ref.getY();

				PageSelectorExportPageStage stage = new PageSelectorExportPageStage(300, 450, new PageSelectorExportPageStage.OnExportRequestResult() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onExportRequest(String name, boolean addValues, boolean addFlows,
							boolean addExternalImages, boolean addExternalAudio, boolean addExternalTextFiles) {

						String pageName = name;

						// The name "(main)" in any letter case, and the empty name, are rejected
						// before exporting.
						if (pageName.equalsIgnoreCase("(main)") == false && name.isEmpty() == false) {

							try {
								File exportFile = currentPage.export(name, addValues, addFlows,
									addExternalImages, addExternalAudio, addExternalTextFiles);

								// A null file means the export failed without throwing.
								if (exportFile != null) {

									if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_export_done_want_to_open_directory"))) {
										// An IOException from opening the export folder lands in
										// the catch below, so the export-failed message is shown
										// even though the file was written.
										Desktop.getDesktop().open(new File(Api.getExportDir()));
									}
								} else {
									MessageUtil.showInfoMessage(Messages.getString("MainFrame.export_page_failed"));
								}
							} catch (IOException e) {
								MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_export_no_success"));
							}
						} else {
							MessageUtil.showInfoMessage(Messages.getString("Export.page.msg_not_allowed_input"));
						}
					}
				});

				stage.setX(startWinX + 584); // Make sure the stage relative to the main stage location.
				stage.setY(startWinY + 106); // Make sure the stage relative to the main stage location.
				stage.initOwner(MainStage.ref);
				stage.show();
			}
		});
		popup.getItems().add(itemExportPage);

		MenuItem menuItemImportPage = new MenuItem();
		menuItemImportPage.setText(Messages.getString("MainFrame.MenuItem_import_page"));
		menuItemImportPage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				showImportDialog();
			}
		});
		popup.getItems().add(menuItemImportPage);

		// Add seperator:
		SeparatorMenuItem m3 = new SeparatorMenuItem();
		popup.getItems().add(m3);

		return popup;
	}
	
	protected void showDuplicatePagePopup() {
		String pagePath = pageSelector.getCurrentPagePath();
		// Only the file name part of the path is the page name:
		String cleanName = pagePath.substring(pagePath.lastIndexOf(File.separator) + 1).replace(File.separator, "").replace("(main)", "MainPage").replace(".tml", "");

		TextInputDialog nameQuestion = new TextInputDialog("Copy of " + cleanName);
        nameQuestion.initStyle(StageStyle.UNDECORATED);
        nameQuestion.setContentText(Messages.getString("MainFrame.Message_state_new_name_of_page"));
        nameQuestion.setHeaderText(Messages.getString("MainFrame.Message_Input_specify_name_for_page"));
        nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
        ((Stage)nameQuestion.getDialogPane().getScene().getWindow()).getIcons().add(ImagePool.get().getImage("androidicon.png"));

        Optional<String> result = nameQuestion.showAndWait();
        result.ifPresent(name -> {
        	if (name.trim().isEmpty()) {
				MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_you_need_to_specify_name_for_duplicate"));
				return;
			} else if (name.contains("(main)")) {
				MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_duplicate_page_name_cannot_contain_main"));
				return;
			}

			// Rename the page name:
			String newPath = pagePath.substring(0, pagePath.lastIndexOf(File.separator) + 1) + name + ".tml";

			File newPage = new File(Api.getPagesDir() + newPath);
			File oldPageFile = new File(Api.getPagesDir() + pagePath);

			if (newPage.exists() == false) {
				// Rename the page:
				TemplatePage tmpPage = new TemplatePage();
				int resultVal = tmpPage.loadFromFile(oldPageFile.getPath());
                
				if (resultVal == 1) {
					tmpPage.setTitle(name);
					tmpPage.setPath(newPath);

					tmpPage.recreateAllImages();

					tmpPage.save();
                }

				PageManager.get().load(); // Reload to make sure that the changes are being applied.
				loadNewPageByPath(newPath);
			} else {
				MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_could_not_duplicate_page_new_name_exists"));
			}
        });
	}

	/**
	 * Update the visuals of things that have to do with the page manage view.
	 * @param keepButtons	passed on to the connected info view
	 */
	public void updateVisuals(boolean keepButtons) {
		
		if (currentPage == null) {
			// No page is loaded:
			return;
		}

		isUpdatingVisuals.set(true);

		if (ref.isFreeMessageShowing()) {
			VBox.setMargin(pageSelectionTitleHbox, new Insets(30, 0, 0, 0));
		} else {
			VBox.setMargin(pageSelectionTitleHbox, new Insets(0, 0, 0, 0));
		}

		int pageOrientation = currentPage.getOrientation();

		pageSelector.updateOrientationVisuals(pageOrientation == 1);

		buttonField.updateVisuals(pageOrientation, currentPage);

		if (refInfoView != null) {
			refInfoView.updateVisuals(keepButtons);
		}

		isUpdatingVisuals.set(false);
	}

	protected void askToRenamePage(String pagePath) {
		int loc = pagePath.lastIndexOf(File.separator);
		String cleanName = pagePath.substring(loc).replace(File.separator, "").replace("(main)", "MainPage").replace(".tml", "");

		// ask if the user is sure:
		boolean sure = MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_sure_to_rename_this_page"));

		if (sure) {
			// Ask for the new name:
			TextInputDialog nameQuestion = new TextInputDialog(cleanName);
			nameQuestion.setContentText(Messages.getString("MainFrame.Message_state_new_name_of_page"));
	        nameQuestion.initStyle(StageStyle.UNDECORATED);
	        nameQuestion.setHeaderText(Messages.getString("MainFrame.Message_Input_specify_name_for_page"));
	        nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
	        ((Stage)nameQuestion.getDialogPane().getScene().getWindow()).getIcons().add(ImagePool.get().getImage("androidicon.png"));

	        Optional<String> result = nameQuestion.showAndWait();
	        result.ifPresent(name -> {
	        	if (name.trim().isEmpty()) {
					MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_could_not_rename_page_name_is_empty"));
					return;
				} else if (name.contains("(main)")) {
					MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_rename_page_name_cannot_contain_main"));
					return;
				}

				// Rename the page name:
				String newPath = pagePath.substring(0, loc + 1) + name + ".tml";

				File newPage = new File(Api.getPagesDir() + newPath);
				File oldPageFile = new File(Api.getPagesDir() + pagePath);
				// Renaming is allowed when the target file does not exist, or when only the letter
				// case changes, e.g. "lobby" to "Lobby", where the target can report as existing
				// because it is the same file. Typing the unchanged name fails both tests and
				// shows the name-exists message.
				boolean isSame = name.equals(cleanName);
				boolean isSameButDifferentCaps = name.equalsIgnoreCase(cleanName);

				if ((isSame == false && isSameButDifferentCaps) || newPage.exists() == false) {
					// Rename the file:
					oldPageFile.renameTo(newPage);

					// Rename the page too:
					TemplatePage tmpPage = new TemplatePage();
					// The page is loaded from the new file location, because the old file has just
					// been renamed.
					int resultVal = tmpPage.loadFromFile(newPage.getPath());
	                
					if (resultVal == 1) {
						tmpPage.setTitle(name);
						tmpPage.setPath(newPath);
						tmpPage.save();
	                }

					// Stored references and the session's free extra page follow the rename, the
					// latter matched ignoring case.
					PageManager.get().changePagePathReference(pagePath, newPath);
	                	
	                	if (StateStore.getInstance().getSession().getFreeExtraPagePath() != null && 
	                		StateStore.getInstance().getSession().getFreeExtraPagePath().equalsIgnoreCase(pagePath)) {
	                		
	                		StateStore.getInstance().getSession().setFreeExtraPagePath(newPath);
	                	}
	                PageManager.get().load(); // Reload to make sure that the changes are being applied.
					loadNewPageByPath(newPath);

				} else {
					MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_could_not_rename_page_name_already_exists"));
				}
	        });
		}
	}

	protected void askToDeletePage(String pagePath) {
		// Ask again if the user is 100% sure:
		boolean sure = MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_sure_to_delete_this_page"));

		if (sure) {
			File newPage = new File(Api.getPagesDir() + pagePath);

			if (newPage.exists()) {
				// Icons are cleared from currentPage, not from pagePath, so this relies on the
				// page being deleted being the current one.
				removeAllIconsFromCurrentPage();
				
				// References and the session's free extra page are cleared before the file is
				// deleted and the page list reloaded.
				removeAllPageReferences(pagePath);
	
				newPage.delete();
				PageManager.get().load(); // Reload to make sure the changes are being applied.
	
				// Automatically jump to a page if the user deletes the current page:
				String defPage = Pref.get().getDefaultPage();
	
				// If there is no default page, or the default is the page just deleted, the view
				// falls back to the base template.
				if (defPage == null || defPage.trim().isEmpty() || defPage.equalsIgnoreCase(pagePath)) {
					defPage = Api.BASE_TEMPLATE_PATH;
				}
	
				loadNewPageByPath(defPage);
			} else {
				// Incorrect reference so update list of pages:
				PageManager.get().load();
			}
		}
	}

	/**
	 * This will remove all the images from the pool if there are any present
	 * in this to be deleted page.  
	 */
	private void removeAllIconsFromCurrentPage() {
		// The whole 15 x 15 grid, 225 cells, is scanned. getTouchObject must return an object for
		// every cell from 0 to 14.
		for (int x = 0; x < 15; x++) {
			for (int y = 0; y < 15; y++) {
				TouchObject touchObject = currentPage.getTouchObject(x, y);
				touchObject.safeRemoveImages(currentPage.getTitle());
			}
		}
	}

	/**
	 * This will remove all the references to this page, including the
	 * free extra page reference of the session.
	 * 
	 * @param pagePath	The page that will be deleted and its references.
	 */
	private void removeAllPageReferences(String pagePath) {
		// PageManager is reloaded only when a reference was actually removed. A free extra page
		// matching the deleted path is cleared to an empty string.
		boolean hasChanges = PageManager.get().removePagePathReference(pagePath);

		if (hasChanges) {
			PageManager.get().load(); // Reload since references are changed.
		}

		if (StateStore.getInstance().getSession().getFreeExtraPagePath() != null && 
    		StateStore.getInstance().getSession().getFreeExtraPagePath().equalsIgnoreCase(pagePath)) {
    		
    		StateStore.getInstance().getSession().setFreeExtraPagePath("");
    	}
	}

	private void showImportDialog() {
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle(Messages.getString("MainFrame.open_file_touch_portal_pack_files"));

		//Set extension filter for page pack files
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(Messages.getString("MainFrame.open_file_touch_portal_pack_files"), "*.tpz");
		fileChooser.getExtensionFilters().addAll(extFilter);

		String lastUsedPath = Pref.get().getLastPathPageImport();

		// The stored path must not be null. It is used only if it still exists on disk.
		if (lastUsedPath.isEmpty() == false) {
			File path = new File(lastUsedPath);

			if (path.exists()) {
				fileChooser.setInitialDirectory(path);
			}
		}

		//Show open file dialog
		File chosenFile = fileChooser.showOpenDialog(ref);

		if (chosenFile != null) {
			// Keep last used dir.
			Pref.get().setLastPathPageImport(chosenFile.getParent());

			double startWinX = MainStage.ref.getX();
			double startWinY = MainStage.ref.getY();


			PageSelectorImportPageStage stage = new PageSelectorImportPageStage(300, 400, chosenFile, new PageSelectorImportPageStage.OnImportRequestResult() {
				
				@Override
				public void onCancel() {}
				
				@Override
				public void OnImportSucces(ImportPageSummary summary) {
					// The first switch only reports the result. The second switch loads a page
					// only for the two success codes.
					switch (summary.getResultCode()) {
					case Api.IMPORT_STATE_SUCCESS:
						MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_import_success"));
						break;
						
					case Api.IMPORT_STATE_FAILED:
						MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_cannot_import_file_unknown_error"));
						break;
						
					case Api.IMPORT_STATE_FILES_EXIST:
						MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_cannot_import_file_contains_existing_pages"));
						break;
						
					case Api.IMPORT_STATE_SUCCESS_BUT_RENAMED:
						MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_import_success_but_renamed"));
						break;
					}

					switch (summary.getResultCode()) {
					case Api.IMPORT_STATE_SUCCESS:
					case Api.IMPORT_STATE_SUCCESS_BUT_RENAMED:

						// Load the page we just imported:
						if (summary.getPath() != null && !summary.getPath().isEmpty()) {
							// Load the page that is just imported:
							loadNewPageByPath(summary.getPath());
						} else {
							// Load the main page by default:
							loadNewPageByPath(Pref.get().getDefaultPage());
						}
						updateVisuals(true);
						break;
					default:
						break;
					}
				}
			});

			stage.setX(startWinX + 604); // Make sure the stage relative to the main stage location.
			stage.setY(startWinY + 106); // Make sure the stage relative to the main stage location.
			stage.initOwner(MainStage.ref);
			stage.show();

		}
	}

	/**
	 * Change and save the orientation of the current page.
	 * 
	 */
	public void changePageOrientation(String newValue) {
		// Orientation changes raised while a page swap is running are ignored. Refreshing the
		// selector during loadNewPageByPath therefore cannot save an orientation back into the
		// newly loaded page.
		if (isSwappingPage()) {
			// no need to updated, page is already up-to-date:
			return; 
		}
		
		// Only the localized landscape label maps to 1, and any other value maps to 2. This
		// matches onOrientationChanged and the "== 1" test in updateVisuals.
		currentPage.setOrientation(newValue.equalsIgnoreCase(Messages.getString("Page.Landscape_preview")) ? 1 : 2);
		currentPage.save();
		updateVisuals(false);
	}

	/**
	 * Set a new page then jump to the right page.
	 * @param pagename
	 */
	public void setNewPage(String pagename) {
		// Set the new page in the manager to make sure that the right page is selected:
		// Jump to new page:
		pageSelector.setPagePath(pagename);
		
		if (pagename != null) {
			loadNewPageByPath(pagename);
		}
	}

	public void connectInfoView(PageInfoView infoView) {
		this.refInfoView = infoView;
	}

	public boolean isSwappingPage() {
		return isSwappingPage.get();
	}
	
	public void setIsSwappingPage(boolean isSwappingPage) {
		this.isSwappingPage.set(isSwappingPage);
	}
	
	@Subscribe
	public void onNewPageRequested(RequestChangePageMsg msg) {
		setNewPage(msg.getPagename());
	}

	@Subscribe
	public void onSaveGraphicsUpgradeSettingsMessage(SaveGraphicsUpgradeSettingsMessage msg) {
		// Page data is stored only for type 2 messages with an upgrade that has a current option.
		// With no upgrade set, the device and button field are refreshed without storing anything.
		// Any other combination does nothing.
		if (currentPage != null && currentUpgrade != null &&
			currentUpgrade.getCurrentOption() != null
			&& msg.getType() == 2) {

			currentPage.setGraphicsUpgradeData(currentUpgrade.toJsonString());
			
			startUpdateMobileWithNewGraphicsUpgradeInfo();

			buttonField.updateVisuals();

            // The page is not saved while it is being swapped or redrawn, so a message arriving in
            // that window does not write a half-updated page.
            if (!isSwappingPage.get() && !isUpdatingVisuals.get()) {
            	currentPage.save();
            }

		} else if (currentUpgrade == null) {

			startUpdateMobileWithNewGraphicsUpgradeInfo();

			buttonField.updateVisuals();
        }
	}

	private void startUpdateMobileWithNewGraphicsUpgradeInfo() {
		// We need to send an update to the mobile app:
		String mobilePage = StateStore.getInstance().getSession().getCurrentPagePath();
				
		// Check if we are actually on the right page (to prevent submitting a new send):
		if (mobilePage != null && mobilePage.equalsIgnoreCase(currentPage.getPath())) {
			DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);

			// Build the json object that will do the update:
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updatePageGU");
			changeObject.put("btnX", -1);
			changeObject.put("btnY", -1);
			changeObject.put("pageTitle", currentPage.getTitle());
			changeObject.put("guid", currentPage.getGraphicsUpgradeId());
			changeObject.put("gudata", currentPage.getGraphicsUpgradeData());
					
			// The package is queued before start so the thread has the update when it begins.
			updateThread.addPackage(changeObject); // Add the update to queue.
					
			updateThread.start(); // Start updating thread.
		}
	}
	
	/**
	 * Set the touchobject on the current page and save the page to disk.
	 * @param updatedTouchObject	The object to apply to the current page.
	 */
	public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
		String editPagepath = currentPage.getPath();
		String remotePagepath = StateStore.getInstance().getSession().getCurrentPagePath();
		boolean isChangeOnActivePage = false;

		// Check if selected page is also the shown page on a tablet/phone:
		if (remotePagepath != null && remotePagepath.equalsIgnoreCase(editPagepath)) {
			// A change has been made on This page that is also shown on the remote device.
			
			isChangeOnActivePage = true;
		}
		
		if (isChangeOnActivePage) {
			// This must run before updateTouchObject, because afterwards getTouchObject(x, y)
			// returns the new object instead of the one being replaced.
			updatedTouchObject.handleDifference(x, y, currentPage.getTouchObject(x, y), currentPage.getTitle());
		}
		
		// Update with the new button
		currentPage.updateTouchObject(x, y, updatedTouchObject);
		currentPage.save();
		
		updateVisuals(true);

		if (isChangeOnActivePage) {
			if (updatedTouchObject.hasAutomatedSystemsComponents()) {
				// Refresh current running systems:
				currentPage.reInitAutomaticSystems();
			}
		}
	}

	/**
	 * Deselect all currently selected objects.
	 */
	public void deselectAll() {
		currentPage.deselectAll();
		updateVisuals(false);
	}

	/**
	 * Reset all selected objects to their default state.
	 * This will ask for confirmation from the user
	 * if he really wants to do this.
	 */
	public void deleteSelectionButtons() {

		if (MessageUtil.showYesNoMessage(Messages.getString("MultiSelect.are_you_sure_to_delete_all_selected_buttons")) == false) {
			// user canceled:
			return;
		}

		for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
			System.out.println("Deleting a button...");
			// Reset button:
			GridLocation loc = item.getLocation();
			currentPage.getTouchObject(loc).resetToDefault(loc.x, loc.y, currentPage.getTitle());
		}

		// The page is saved once after all selected buttons have been reset. deselectAll then
		// clears the selection and redraws.
		currentPage.save();

		deselectAll();
		
	}
	
	/**
	 * Setting null makes the next graphics upgrade message refresh the device without storing page
	 * data.
	 */
	public void setGraphicsUpgrade(BaseUpgradeModel model) {
		this.currentUpgrade = model;
	}

}
