/*
 * Shows a borderless dialog for making a new page or folder: a name field, a tree of folders only,
 * and three buttons. Cancel calls onCancel and then closes. Either add button first checks the
 * name; a bad name marks the field and leaves the dialog open. A good name closes the dialog and
 * passes the name and the selected folder's path to the listener. Losing focus closes the dialog
 * without calling the listener.
 */
package app.core.pages.stages;

import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Asks the name of a new page or folder and the folder it goes in.
 */
public class PageSelectorAddStage extends Stage
{
	/**
	 * Gaps use half of this (10 px) between a label and its control and between the buttons.
	 */
	private final int DEFAULT_MARGIN = 20;

	private final OnCreateRequestResult listener;
	private TextField nameField;
	private TreeView<PageSelectorStage.Entry> folderTree;

	public PageSelectorAddStage(int width, int height, OnCreateRequestResult listener)
	{
		this.listener = listener;

		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		VBox options = new VBox();
		options.getChildren().add(createLabel(Messages.getString("PageSelector.lbl_name"), width));
		nameField = new TextField();
		nameField.getStyleClass().add("StandardTextfield");
		options.getChildren().add(nameField);
		VBox.setMargin(nameField, new Insets(DEFAULT_MARGIN / 2, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

		options.getChildren().add(createLabel(Messages.getString("PageSelector.lbl_parent_folder"), width));
		// Only folders go in this tree, since a new item can only be placed in a folder. Selecting
		// the root first makes the parent path default to "", the root's path.
		folderTree = PageSelectorStage.createTreeView(PageSelectorStage.createTree(false), "#444444", "#708090");
		folderTree.getSelectionModel().select(folderTree.getRoot());
		options.getChildren().add(folderTree);
		VBox.setMargin(folderTree, new Insets(DEFAULT_MARGIN / 2, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		// The tree fills what the labels, field and buttons leave over; a 500 px high dialog gets
		// a 280 px tree.
		JavaFXUtils.setNodeExactHeight(folderTree, height - 220);

		HBox actions = new HBox(DEFAULT_MARGIN / 2);
		actions.getChildren().add(createButton(Messages.getString("General_cancel"), "#333333", event ->
		{
			// The listener hears of the cancel before the stage closes.
			listener.onCancel();
			close();
		}));
		actions.getChildren().add(createButton(Messages.getString("PageSelector.btn_add_folder"), "#708090", event ->
		{
			String name = getValidName();
			if (name != null)
			{
				// Only reached with a valid name. The stage is closed before the listener gets the
				// request.
				close();
				listener.onRequestFolderSuccess(name, getParentPath());
			}
		}));
		actions.getChildren().add(createButton(Messages.getString("PageSelector.btn_add_page"), "#708090", event ->
		{
			String name = getValidName();
			if (name != null)
			{
				close();
				listener.onRequestPageSuccess(name, getParentPath());
			}
		}));
		BorderPane.setMargin(actions, new Insets(DEFAULT_MARGIN));

		BorderPane root = new BorderPane();
		root.setTop(options);
		root.setBottom(actions);
		stageContainer.getChildren().add(root);

		setScene(new Scene(stageContainer, width, height));

		// Clicking outside the dialog dismisses it, but no listener method runs, onCancel
		// included.
		focusedProperty().addListener((ov, wasFocused, isFocused) ->
		{
			if (!isFocused)
			{
				close();
			}
		});
	}

	/** The typed name when it can be a file name, else null (and the field is marked). */
	private String getValidName()
	{
		// A null text counts as empty, and spaces at either end are dropped, so "  notes " becomes
		// "notes".
		String name = nameField.getText() == null ? "" : nameField.getText().trim();
		// Rejects an empty name, any name containing one of \ / : * ? " < > |, and the names "."
		// and "..". For example "a/b" returns null, while "a-b" is returned as it is.
		if (name.isEmpty() || name.matches(".*[\\\\/:*?\"<>|].*") || name.equals(".") || name.equals(".."))
		{
			nameField.setStyle("-fx-border-color: #ff0000;");
			return null;
		}
		return name;
	}

	private String getParentPath()
	{
		TreeItem<PageSelectorStage.Entry> selected = folderTree.getSelectionModel().getSelectedItem();
		// With no selection this gives "", the same path as the root folder.
		return selected == null ? "" : selected.getValue().path;
	}

	private Label createLabel(String text, int width)
	{
		Label lbl = new Label(text);
		lbl.setStyle("-fx-text-fill: #ffffff;");
		lbl.setWrapText(true);
		// The label spans the dialog width less a 20 px margin on each side.
		JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN * 2);
		VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		return lbl;
	}

	/**
	 * Package-visible and static so the move dialog builds its buttons the same way. An unlimited
	 * max width plus ALWAYS grow lets each button stretch to fill the row.
	 */
	static Button createButton(String text, String color, javafx.event.EventHandler<ActionEvent> handler)
	{
		Button button = new Button(text);
		button.setStyle("-fx-background-color: " + color + ";-fx-text-fill: #ffffff;");
		button.setOnAction(handler);
		button.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(button, Priority.ALWAYS);
		return button;
	}

	/**
	 * On the add buttons, a callback runs only after the name passes getValidName.
	 */
	public interface OnCreateRequestResult
	{
		void onRequestPageSuccess(String name, String parentPath);
		void onRequestFolderSuccess(String name, String parentPath);
		void onCancel();
	}
}
