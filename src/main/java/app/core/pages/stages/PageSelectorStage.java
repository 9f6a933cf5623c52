/*
 * Opens a borderless pop-up that lists the pages folder as a tree and hands the path of the chosen
 * page to a callback. A mouse click or Enter on a page entry closes the window and calls onPath;
 * folder entries do nothing; Escape or losing focus closes it without a call. The static
 * createTree and createTreeView build the Entry tree from PageManager's root folder, with or
 * without pages, and are shared with the add and move dialogs.
 */
package app.core.pages.stages;

import app.core.pages.PageManager;
import app.core.pages.PagesFile;
import app.core.pages.PagesFolder;
import app.frames.Messages;
import app.utils.JavaFXUtils;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A drop-down window that shows the tree of the pages folder and hands back the page path that is clicked.
 */
public class PageSelectorStage extends Stage
{
	/**
	 * Used as both the label and the path of the extra entry, so the callback receives exactly
	 * this string when it is picked.
	 */
	public static final String PREVIOUS_PAGE = "(Previous Page)";

	private final Consumer<String> onPath;

	/**
	 * @param withPreviousPage	true from GoToPageAction: "(Previous Page)" is offered too
	 * @param onPath	gets the chosen page path
	 */
	public PageSelectorStage(int width, int height, String colorHex, String darkHex, boolean withPreviousPage, Consumer<String> onPath)
	{
		this.onPath = onPath;

		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		VBox root = new VBox();
		root.setStyle("-fx-background-color: " + darkHex + ";");

		Label title = new Label(Messages.getString("PageSelector.title_select_page"));
		title.setStyle("-fx-text-fill: #ffffff;");
		root.getChildren().add(title);
		VBox.setMargin(title, new Insets(10, 10, 10, 10));

		TreeItem<Entry> rootItem = createTree(true);
		if (withPreviousPage)
		{
			// Inserted at index 0 so it shows above every folder. It is marked as a page so choose
			// accepts it.
			rootItem.getChildren().add(0, new TreeItem<>(new Entry(PREVIOUS_PAGE, PREVIOUS_PAGE, true)));
		}

		TreeView<Entry> tree = createTreeView(rootItem, colorHex, darkHex);
		// The root entry is hidden, so its children appear as the top level.
		tree.setShowRoot(false);
		// Fires on any click, even on a folder. Filtering is left to choose.
		tree.setOnMouseClicked(event -> choose(tree.getSelectionModel().getSelectedItem()));
		tree.setOnKeyPressed(event ->
		{
			if (event.getCode() == KeyCode.ENTER)
			{
				choose(tree.getSelectionModel().getSelectedItem());
			}
			else if (event.getCode() == KeyCode.ESCAPE)
			{
				close();
			}
		});
		root.getChildren().add(tree);
		// 40 px are left for the title above the tree.
		JavaFXUtils.setNodeExactHeight(tree, height - 40);

		stageContainer.getChildren().add(root);
		setScene(new Scene(stageContainer, width, height));

		focusedProperty().addListener((ov, wasFocused, isFocused) ->
		{
			if (!isFocused)
			{
				close();
			}
		});
	}

	/**
	 * Ignores a null selection and folder entries, so only pages (and the previous-page entry)
	 * close the window.
	 */
	private void choose(TreeItem<Entry> item)
	{
		if (item != null && item.getValue().isPage)
		{
			close();
			onPath.accept(item.getValue().path);
		}
	}

	/** An entry of the pages tree: a folder or a page, with its path. */
	static class Entry
	{
		final String name;
		final String path;
		final boolean isPage;

		Entry(String name, String path, boolean isPage)
		{
			this.name = name;
			this.path = path;
			this.isPage = isPage;
		}

		/**
		 * The default tree cell shows this text, so folders get a trailing slash: a folder
		 * "Stream" is shown as "Stream/".
		 */
		@Override
		public String toString()
		{
			return isPage ? name : name + "/";
		}
	}

	/** The tree of the pages folder (root entry: path ""), with or without the pages. */
	static TreeItem<Entry> createTree(boolean withPages)
	{
		// The root entry has path "" and is a folder, so choosing it as a parent means the top of
		// the pages folder.
		TreeItem<Entry> root = new TreeItem<>(new Entry(Messages.getString("PageSelector.root_folder"), "", false));
		addFolder(root, PageManager.get().getRootFolder(), withPages);
		root.setExpanded(true);
		return root;
	}

	/**
	 * Walks depth-first: each subfolder's subtree is filled before it is attached. In each folder,
	 * subfolders come before pages, and every folder starts expanded.
	 */
	private static void addFolder(TreeItem<Entry> item, PagesFolder folder, boolean withPages)
	{
		for (PagesFolder sub : folder.getFolders())
		{
			TreeItem<Entry> subItem = new TreeItem<>(new Entry(sub.getName(), sub.getPath(), false));
			subItem.setExpanded(true);
			addFolder(subItem, sub, withPages);
			item.getChildren().add(subItem);
		}
		if (withPages)
		{
			for (PagesFile file : folder.getFiles())
			{
				item.getChildren().add(new TreeItem<>(new Entry(file.getName(), file.getPath(), true)));
			}
		}
	}

	/**
	 * colorHex fills the tree; darkHex is the selection bar whether or not the tree has focus.
	 */
	static TreeView<Entry> createTreeView(TreeItem<Entry> rootItem, String colorHex, String darkHex)
	{
		TreeView<Entry> tree = new TreeView<>(rootItem);
		tree.setStyle("-fx-background-color: " + colorHex + ";"
				+ "-fx-control-inner-background: " + colorHex + ";"
				+ "-fx-selection-bar: " + darkHex + ";"
				+ "-fx-selection-bar-non-focused: " + darkHex + ";");
		return tree;
	}
}
