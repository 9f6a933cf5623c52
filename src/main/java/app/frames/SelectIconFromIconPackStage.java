/*
 * Shows an undecorated window that lists icon packs, which are subfolders of the icon packs
 * directory, each described by an info.txt property file, and lays out the chosen pack's images in
 * a six-column grid. The constructor builds the layout, fills the sorted pack name list, then
 * opens the last used pack. Every pack switch from the combo box, the delete button and the add
 * button goes through setCurrentIconPack, which rebuilds the grid and stores the choice in
 * preferences. A picked icon file is handed to the parent stage, which is either an
 * AddChangeButtonVisualsStage or else cast to TouchButtonStage, and the window then hides.
 */
package app.frames;

import app.categories.visuals.AddChangeButtonVisualsStage;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.PropertyFile;
import app.core.utilities.Pref;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.Tools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;

public class SelectIconFromIconPackStage extends TPStage {
	/**
	 * Refers to this window from inside the anonymous handlers below.
	 */
	private SelectIconFromIconPackStage ref = this;
	private Stage parent;
	private double xOffset = 0;
	private double yOffset = 0;
	/**
	 * The highlighted tile, or null when nothing is highlighted; it is used to clear the old
	 * highlight when another tile is clicked.
	 */
	private StackPane previousSelected;
	/**
	 * Absolute path of the single-click selection; null or empty means no icon is chosen.
	 */
	private String selectedIcon;
	private BorderPane root;
	private ComboBox<String> iconpacksCombobox;
	/**
	 * Sorted pack names, kept identical to the combo box items by loadIconPacks.
	 */
	private ArrayList<String> iconpacks = new ArrayList<String>();
	/**
	 * Set only after a pack has been built, so it still holds the previous name, or null on first
	 * load, while loadIconPack runs.
	 */
	private String currentLoadedPackName;
	/**
	 * Outer box inside the scroll pane; its only child is the current pack's content.
	 */
	private VBox iconPackContainer;

	public SelectIconFromIconPackStage(Stage parent) {
		super();
		this.parent = parent;
		setDefaultBounds(750, 500);
		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The bottom action button accepts only a non-empty selection; otherwise it shows
				// a prompt.
				if (SelectIconFromIconPackStage.this.selectedIcon != null && !SelectIconFromIconPackStage.this.selectedIcon.isEmpty()) {
					if(ref.parent instanceof AddChangeButtonVisualsStage) {
						((AddChangeButtonVisualsStage) ref.parent).setImage(new File (SelectIconFromIconPackStage.this.selectedIcon));
					} else {
						((TouchButtonStage)ref.parent).setIconFile(new File (SelectIconFromIconPackStage.this.selectedIcon));						
					}
					ref.hide();
				} else {
					MessageUtil.showInfoMessage(Messages.getString("SelectIconFromIconPackFrame.Message_not_selected_icon_file"));
				}
			}
		}));
		BorderPane titleBar = addTitleBar(Messages.getString("SelectIconFromIconPackFrame.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		// Must run before loadIconPacks, because it creates the combo box and the container that
		// loading fills.
		root.setLeft(getLeftControls());
		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 750, 500);
		setScene(scene);
		loadIconPacks();
		if(iconpacks.size() > 0) {
			// The stored pack name is checked against the packs now on disk. If that pack has been
			// removed, the first name in sorted order is used. With no packs at all, nothing is
			// loaded.
			String lastUsedIconPack = Pref.get().getLastUsedIconPack(iconpacks.get(0));
			if(!iconpacks.contains(lastUsedIconPack)) {
				lastUsedIconPack = iconpacks.get(0);
			}
			setCurrentIconPack(lastUsedIconPack);
		}
	}

	private VBox getLeftControls() {
		VBox fullContainer = new VBox();
		iconpacksCombobox = new ComboBox<String>();
		iconpacksCombobox.getStyleClass().add("StandardComboBox");
		iconpacksCombobox.getStyleClass().add("iconPackCombobox");
		iconpacksCombobox.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String previousName, String namePack) {
				// Ignores null values, which appear when the items are cleared. It also ignores
				// the first load, where the loaded name is still null, and any value equal to the
				// loaded pack. loadIconPack sets this value itself, so without the check a pack
				// would rebuild again.
				if(currentLoadedPackName != null && namePack != null && !currentLoadedPackName.equals(namePack)) {
					setCurrentIconPack(namePack);
				}
			}

		});
		fullContainer.getChildren().add(iconpacksCombobox);
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setPrefHeight(426.0);
		scrollPane.setMaxHeight(426.0);
		scrollPane.setPrefWidth(750.0);
		scrollPane.setMaxWidth(750.0);
		scrollPane.setStyle("-fx-background-color: #000000;");
		iconPackContainer = new VBox(10);
		iconPackContainer.setStyle("-fx-background-color: #000000;");
		scrollPane.setContent(iconPackContainer);
		fullContainer.getChildren().add(scrollPane);
		return fullContainer;
	}
	
	/**
	 * Scans every subfolder and reads its info.txt, returning the first folder whose declared
	 * name, or folder name if none is declared, matches exactly. Returns null for a null name or
	 * no match.
	 */
	protected File getFilenameFromPackName(String namePack) {
		if(namePack == null) {
			return null;
		}
		File rootIconPackFolder = new File(Api.getIconPacksDir());
		for (final File iconPackFolder : rootIconPackFolder.listFiles()) {
			if (iconPackFolder.isDirectory()) {
				IconPackInfo iconPackInfo = getIconPackInfoFromFile(new File (iconPackFolder.getAbsolutePath() + "/info.txt"));
				if(iconPackInfo != null && iconPackInfo.name != null) {
					if(namePack.contentEquals(iconPackInfo.name)) {
						return iconPackFolder;
					}
				}
			}
		}
		return null;
	}

	private VBox loadIconPack(String iconName) {
		File iconPackFolder = getFilenameFromPackName(iconName);
		VBox iconPackContainer = new VBox(10);
		IconPackInfo iconPackInfo = getIconPackInfoFromFile(new File (iconPackFolder.getAbsolutePath() + "/info.txt"));
		// Shows the pack's declared name in the combo box, which fires the listener above.
		iconpacksCombobox.setValue(iconPackInfo.name);
		iconPackContainer.setStyle("-fx-background-color: " + iconPackInfo.bgcolor + ";");
		iconPackContainer.setMinHeight(400);
		VBox titleBox = new VBox(1);
		Label iconPackTitle = new Label(iconPackInfo.name.toUpperCase());
		iconPackTitle.getStyleClass().add("IconPackTitleLabel");
		titleBox.getChildren().add(iconPackTitle);
		Label iconPackAuthor = new Label(iconPackInfo.author);
		iconPackAuthor.getStyleClass().add("IconPackAuthorLabel");
		titleBox.getChildren().add(iconPackAuthor);
		Hyperlink link =new Hyperlink();
		link.getStyleClass().add("IconPackLinkLabel");
		link.setText(iconPackInfo.link);
		link.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				final Desktop desktop = Desktop.getDesktop();
				try {
					final URI oURL = new URI(iconPackInfo.link);
					desktop.browse(oURL);
				} catch (final IOException | URISyntaxException e1) {
				}
			}
		});
		titleBox.getChildren().add(link);
		GridPane iconsGrid = new GridPane();
		iconsGrid.setPrefWidth(730);
		iconsGrid.setMaxWidth(730);
		iconsGrid.setPadding(new Insets(10,10,10,10));
		iconsGrid.getRowConstraints().clear();
		iconsGrid.getColumnConstraints().clear();
		iconsGrid.setStyle("-fx-background-color: " + iconPackInfo.bgcolor + ";");
		iconsGrid.setVgap(10);
		iconsGrid.setHgap(10);
		// Each column gets 100 / 6 = 16 percent in integer arithmetic, 96 percent in total, with
		// icons centred.
		int columns = 6;
		for (int i=0;i<columns;i++) {
			ColumnConstraints columnConstraint = new ColumnConstraints();
			columnConstraint.setPercentWidth(100 / columns);
			columnConstraint.setHalignment(HPos.CENTER);
			iconsGrid.getColumnConstraints().add(columnConstraint);
		}
		iconPackContainer.getChildren().add(titleBox);
		iconPackContainer.getChildren().add(iconsGrid);
		try {
			File[] iconfiles = iconPackFolder.listFiles();
			Arrays.sort(iconfiles);
			if(iconfiles != null && iconfiles.length > 0) {
				int iconCount = iconfiles.length;
				// One row constraint per full row: 13 files give 13 / 6 = 2 constraints.
				int rows = iconCount/columns;
				for (int i=0;i<rows;i++) {
					RowConstraints rowConstraint = new RowConstraints();
					rowConstraint.setValignment(VPos.CENTER);
					iconsGrid.getRowConstraints().add(rowConstraint);
				}
				int indx = 0;
				for (final File iconFile : iconfiles) {
					// The descriptor file shares the folder with the icons and is skipped. indx
					// counts only icons, so the grid has no gap where it sat.
					if(!iconFile.getAbsolutePath().contains("info.txt") ) {
						final StackPane container = new StackPane();
						// Loads in the background, scaled to fit 48 by 48 while keeping the aspect
						// ratio, with smooth filtering.
						Image image = new Image(iconFile.toURI().toString(), 48.0, 48.0, true, true, true);
						ImageView icon = new ImageView();
						icon.setImage(image);
						icon.setFitWidth(48.0);
						icon.setFitHeight(48.0);
						container.getChildren().add(icon);
						container.setOnMouseClicked(new EventHandler<MouseEvent>() {
							@Override
							public void handle(final MouseEvent event) {
								// A double click picks the icon at once. A single click toggles
								// the selection: clicking the highlighted tile clears it, and
								// clicking another tile moves the highlight and records that path.
								if(event.getClickCount() == 2) {
									if(ref.parent instanceof AddChangeButtonVisualsStage) {
										((AddChangeButtonVisualsStage) ref.parent).setImage(new File (iconFile.getAbsolutePath()));
									} else {
										((TouchButtonStage)ref.parent).setIconFile(new File (iconFile.getAbsolutePath()));
									}
									ref.hide();
								} else {
									if(container.equals(previousSelected)) {
										previousSelected.setStyle("");
										previousSelected = null;
										selectedIcon = "";
									} else {
										container.setStyle("-fx-background-color: #708090;");
										selectedIcon = iconFile.getAbsolutePath();
										if(previousSelected != null) {
											previousSelected.setStyle("");
										}
										previousSelected = container;
									}
								}
							}
						});
						// column and row of this icon in the grid
						int x = indx-(indx/columns)*columns;
						int y = indx/columns;
						iconsGrid.add(container, x, y, 1, 1);
						indx++;
					}
				}
			} else {
				// An empty or unreadable folder shows a message in place of the grid. Any
				// exception while building the grid shows a different message, and the title block
				// stays in place.
				Label couldNotLoadPacklabel = new Label("Could not load the icon pack...");
				iconPackContainer.getChildren().add(couldNotLoadPacklabel);
			}
		} catch(Exception ex) {
			Label errorLoadPacklabel = new Label("Loadin icon pack error...");
			iconPackContainer.getChildren().add(errorLoadPacklabel);			
		}
		return iconPackContainer;
	}

	private IconPackInfo getIconPackInfoFromFile(File infoFile) {
		PropertyFile properties = new PropertyFile(infoFile);
		// Each key falls back to a default when absent; the name falls back to the folder's own
		// name, so every pack gets a name.
		String name = properties.getProperty("name", infoFile.getParentFile().getName());
		String author = properties.getProperty("author", "Provided by epic unknown person");
		String link = properties.getProperty("link", "https://www.app-site.example");
		String bgcolor= properties.getProperty("bgcolor", "#000000");
		return new IconPackInfo(name, author, link, bgcolor);
	}

	/**
	 * Plain holder for the four values read from a pack's info.txt.
	 */
	private class IconPackInfo {
		public String name = "";
		public String author = "";
		public String link = "";
		public String bgcolor = "";
		public IconPackInfo(String name, String author, String link, String bgcolor) {
			this.name = name;
			this.author = author;
			this.link = link;
			this.bgcolor = bgcolor;
		}
	}

	/**
	 * Builds the title bar with delete, add and close buttons. On macOS the close button sits at
	 * the left before the title; elsewhere it sits at the right after the other two buttons.
	 */
	public BorderPane addTitleBar(String title) {
		final BorderPane pane = new BorderPane();
		pane.getStyleClass().add("generalTitleBar");
		final Label titleLbl = new Label(title.toUpperCase());
		titleLbl.getStyleClass().add("generalTitleBarText");
		final ImageView icDel=new ImageView(new Image(ref.getClass().getResourceAsStream("/resources/icon_close.png")));
		icDel.setFitWidth(24);
		icDel.setFitHeight(24);
		final Button btnDelete = new Button("Delete Pack");
		btnDelete.setGraphic(icDel);
		btnDelete.setGraphicTextGap(10.0);
		btnDelete.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				// Deleting is refused while fewer than two packs are listed, so at least one pack
				// stays.
				if(iconpacks.size()<2) {
					MessageUtil.showInfoMessage(Messages.getString("SelectIconFromIconPackStage.cannot_remove_last_iconpack"));
				} else {
					File iconPackFolder = getFilenameFromPackName(currentLoadedPackName);
					if(MessageUtil.showYesNoMessage(Messages.getString("SelectIconFromIconPackStage.are_you_sure_to_delete_icon_pack"))) {
						try {
							// After the folder is removed, the list is rebuilt from disk and the
							// first remaining pack is shown.
							FileUtils.deleteDirectory(iconPackFolder);
							loadIconPacks();
							setCurrentIconPack(iconpacks.get(0));
						} catch (IOException e) {
							Logger.get().logError("Icon Pack", "Cannot remove the icon pack from " + iconPackFolder.getAbsolutePath());
						}
					}
				}
			}
		});
		btnDelete.getStyleClass().add("defaultTitleButton");
		final ImageView icAdd=new ImageView(new Image(ref.getClass().getResourceAsStream("/resources/ic_import.png")));
		icAdd.setFitWidth(24);
		icAdd.setFitHeight(24);
		final Button btnImport = new Button("Add Pack");
		btnImport.setGraphic(icAdd);
		btnImport.setGraphicTextGap(10.0);
		btnImport.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				// Imports a pack through Tools, then rebuilds the list and opens the imported
				// folder's pack by its declared name.
				File outputfolder = Tools.triggerImportIconPack(ref);
				loadIconPacks();
				SelectIconFromIconPackStage.IconPackInfo info = getIconPackInfoFromFile(new File(outputfolder.getAbsolutePath() + "/info.txt"));
				String name = info.name;
				iconpacksCombobox.setValue(name);
				setCurrentIconPack(name);
			}
		});
		btnImport.getStyleClass().add("defaultTitleButton");
		final Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		if (OSUtils.isMacOs()) {
			exitButton.getStyleClass().add("exitButtonMac");
		} else {
			exitButton.getStyleClass().add("exitButtonWin");
		}
		exitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				ref.hide();
			}
		});
		if (OSUtils.isMacOs()) {
			HBox controls = new HBox();
			controls.getChildren().add(btnDelete);
			controls.getChildren().add(btnImport);
			pane.setRight(controls);
			HBox leftContainer = new HBox();
			leftContainer.getChildren().add(exitButton);
			leftContainer.getChildren().add(titleLbl);
			pane.setLeft(leftContainer);
		} else {
			HBox controls = new HBox();
			controls.getChildren().add(btnDelete);
			controls.getChildren().add(btnImport);
			controls.getChildren().add(exitButton);
			pane.setRight(controls);
			pane.setLeft(titleLbl);
		}
		return pane;
	}

	/**
	 * Rebuilds the name list and combo box items from the subfolders on disk. Two folders
	 * declaring the same name both appear, but lookups by name resolve to the first folder found.
	 */
	private void loadIconPacks() {
		iconpacks.clear();
		iconpacksCombobox.getItems().clear();
		ArrayList<String> iconPacksList = new ArrayList<String>();
		File rootIconPackFolder = new File(Api.getIconPacksDir());
		for (final File iconPackFolder : rootIconPackFolder.listFiles()) {
			if (iconPackFolder.isDirectory()) {
				IconPackInfo iconPackInfo = getIconPackInfoFromFile(new File (iconPackFolder.getAbsolutePath() + "/info.txt"));
				iconPacksList.add(iconPackInfo.name);
			}
		}
		String[] iconPackArray = new String[iconPacksList.size()];
		iconPackArray = iconPacksList.toArray(iconPackArray);
		// Case-insensitive order, so "alpha" sorts before "Beta".
		Arrays.sort(iconPackArray, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});	
		// The drop-down shows at most 25 rows at once and scrolls beyond that.
		if(iconPackArray.length > 25) {
			iconpacksCombobox.setVisibleRowCount(25);
		} else {
			iconpacksCombobox.setVisibleRowCount(iconPackArray.length);
		}
		if(iconPackArray != null) {
			for(String iconPackName : iconPackArray) {
				iconpacks.add(iconPackName);
			}
		}
		iconpacksCombobox.getItems().addAll(iconpacks);
	}

	/**
	 * The content is built before the name is recorded, so the combo box change fired during
	 * building still sees the old name. The name is then saved as the last used pack.
	 */
	private void setCurrentIconPack(String name) {
		iconPackContainer.getChildren().clear();
		iconPackContainer.getChildren().add(loadIconPack(name));
		this.currentLoadedPackName = name;
		Pref.get().setLastUsedIconPack(this.currentLoadedPackName);
	}
}
