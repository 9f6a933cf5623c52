/*
 * Shows a borderless dialog with a folder-only tree for picking where a page moves. Move closes
 * the dialog and passes the selected folder's path to onMoveFolderSelected, or "" when nothing is
 * selected. Cancel calls onCancel and closes. Losing focus closes it with no callback. It reuses
 * the tree and button builders of PageSelectorStage and PageSelectorAddStage.
 */
package app.core.pages.stages;

import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Asks the folder that a page moves to.
 */
public class PageSelectorMovePageStage extends Stage
{
	private final int DEFAULT_MARGIN = 20;

	public PageSelectorMovePageStage(int width, int height, OnMoveRequestResult listener)
	{
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		VBox options = new VBox();
		Label lbl = new Label(Messages.getString("PageSelector.lbl_move_to_folder"));
		lbl.setStyle("-fx-text-fill: #ffffff;");
		lbl.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN * 2);
		options.getChildren().add(lbl);
		VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

		// The tree has no pages, and the root is preselected, so pressing Move right away targets
		// the root path "".
		TreeView<PageSelectorStage.Entry> folderTree = PageSelectorStage.createTreeView(PageSelectorStage.createTree(false), "#444444", "#708090");
		folderTree.getSelectionModel().select(folderTree.getRoot());
		options.getChildren().add(folderTree);
		VBox.setMargin(folderTree, new Insets(DEFAULT_MARGIN / 2, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		// The reserve is 130 px here rather than 220 as in the add dialog, because there is no
		// name field.
		JavaFXUtils.setNodeExactHeight(folderTree, height - 130);

		HBox actions = new HBox(DEFAULT_MARGIN / 2);
		actions.getChildren().add(PageSelectorAddStage.createButton(Messages.getString("General_cancel"), "#333333", event ->
		{
			listener.onCancel();
			close();
		}));
		actions.getChildren().add(PageSelectorAddStage.createButton(Messages.getString("PageSelector.btn_move"), "#708090", event ->
		{
			TreeItem<PageSelectorStage.Entry> selected = folderTree.getSelectionModel().getSelectedItem();
			// No check is made on the target: any folder, the root included, is passed on. The
			// stage is closed first.
			close();
			listener.onMoveFolderSelected(selected == null ? "" : selected.getValue().path);
		}));
		BorderPane.setMargin(actions, new Insets(DEFAULT_MARGIN));

		BorderPane root = new BorderPane();
		root.setTop(options);
		root.setBottom(actions);
		stageContainer.getChildren().add(root);

		setScene(new Scene(stageContainer, width, height));

		// A focus loss closes the dialog without telling the listener.
		focusedProperty().addListener((ov, wasFocused, isFocused) ->
		{
			if (!isFocused)
			{
				close();
			}
		});
	}

	public interface OnMoveRequestResult
	{
		void onMoveFolderSelected(String parentPath);
		void onCancel();
	}
}
