/*
 * Builds an undecorated dialog that collects a URL, an authorization header and a content-type
 * header for an HTTP GET action. It either creates a new HttpGetAction or updates one passed in
 * through setData. The constructor assembles the layout: a title bar made draggable by
 * setDraggable, three labelled text fields from getLeftControls, and bottom controls whose confirm
 * handler reads those fields. On confirm, the handler mutates or builds the action, tells the
 * parent window (a TouchButtonStage or FlowEditorStage) to reload or add it, and hides the dialog.
 * setData must run after construction, because it writes into the text fields the constructor
 * creates and switches the confirm handler into edit mode.
 */
package app.categories.http.stages;

import app.categories.http.actions.HttpGetAction;
import app.core.api.actions.BaseAction;
import app.core.dynamictext.DynamicTextCollection;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;

import java.awt.MouseInfo;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddHttpGetActionStage extends Stage {

	/**
	 * Anonymous handlers use this reference to reach the stage, since inside them `this` means the
	 * handler object.
	 */
	private AddHttpGetActionStage ref = this;
	/**
	 * The scene-relative point where the title bar was pressed; dragging subtracts it from the
	 * screen position so the window keeps the same grab point.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;

	private TextField httpGetTextfield;
	private TextField httpHeaderAuthTextfield;
	private TextField httpHeaderContentTextfield;

	/**
	 * Set only by setData, and it decides whether confirm updates editAction or creates a new
	 * action.
	 */
	private boolean isEditing = false;
	/**
	 * Treated as an HttpGetAction wherever it is used, so any other BaseAction subtype passed to
	 * setData throws ClassCastException on the cast.
	 */
	private BaseAction editAction = null;

	@SuppressWarnings("restriction")
	public AddHttpGetActionStage(Stage parent, Object[] args) {
		this.parent = parent;
		this.initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// Field text is taken as typed, with no trimming or validation, so an empty field
				// is stored as an empty string.
				String inputValue = httpGetTextfield.getText();
				String headerAuth = httpHeaderAuthTextfield.getText();
				String headerContent = httpHeaderContentTextfield.getText();

				if (isEditing) {
					// update the selected action
					((HttpGetAction) editAction).setUrl(inputValue);
					((HttpGetAction) editAction).setHeaderContentType(headerContent);
					((HttpGetAction) editAction).setHeaderAuth(headerAuth);

					// A parent of any other type gets no reload call, although the edited action
					// has already been changed above.
					if (parent instanceof TouchButtonStage)
						((TouchButtonStage) parent).reloadActionsAndEvents();
					else if (parent instanceof FlowEditorStage)
						((FlowEditorStage) parent).reloadActionsAndEvents();

				} else {
					// create new action
					HttpGetAction action = new HttpGetAction();
					action.setUrl(inputValue);
					action.setHeaderContentType(headerContent);
					action.setHeaderAuth(headerAuth);

					// With a parent of any other type the new action is never handed anywhere.
					if (parent instanceof TouchButtonStage)
						((TouchButtonStage) parent).addAction(action);
					else if (parent instanceof FlowEditorStage)
						((FlowEditorStage) parent).addAction(action);

				}
				// The dialog hides in both branches, so confirming always closes it.
				ref.hide();
			}
		}

		));
		// The same title bar is both shown at the top and made the drag handle.
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHttpGetActionStage.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);

		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		// The scene is fixed at 600 by 250 before the key handler is attached to it.
		Scene scene = new Scene(stageContainer, 600, 250);
		setScene(scene);

		// hide this with ESC
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				// Every key press is consumed, not only ESC.
				event.consume();
			}
		});
	}

	@SuppressWarnings("restriction")
	public void setDraggable(BorderPane root) {
		// make stage draggable
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Example: pressing at scene (40, 10) and dragging to screen (500, 300) places the
				// window at (460, 290), so the cursor stays over the same spot.
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();

			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);

			}
		});

	}

	private BorderPane getLeftControls() {

		BorderPane box = new BorderPane();
		VBox vbox = new VBox(20);

		// HTTP GET
		HBox getBox = new HBox();
		Label lblPage = new Label(Messages.getString("AddHttpGetActionStage.Label_http_get"));
		lblPage.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblPage, 200);
		getBox.getChildren().add(lblPage);
		httpGetTextfield = new TextField();
		httpGetTextfield.getStyleClass().add("StandardTextfield");
		httpGetTextfield.setPrefWidth(300);
		httpGetTextfield.setMaxWidth(300);
		getBox.getChildren().add(httpGetTextfield);

		// The "+" button opens a menu from DynamicTextCollection; the chosen value is appended to
		// the end of the field's text, not inserted at the caret.
		Button btnGetAddTag = new Button("+");
		btnGetAddTag.getStyleClass().add("StandardButtonDarker");
		btnGetAddTag.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				ContextMenu popup = DynamicTextCollection
						.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {

							@Override
							public void onClickedOption(String value) {
								String currentValue = httpGetTextfield.getText();
								httpGetTextfield.setText(currentValue + value);

							}
						});

				// The menu opens at the current pointer location, read from AWT's MouseInfo and
				// not from the JavaFX event.
				popup.show(btnGetAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
						MouseInfo.getPointerInfo().getLocation().y);

			}
		});
		getBox.getChildren().add(btnGetAddTag);

		// HTTP AUTHORIZATION HEADER
		HBox authBox = new HBox();
		Label lblAuth = new Label(Messages.getString("HTTP.authorization_header"));
		lblAuth.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblAuth, 200);
		authBox.getChildren().add(lblAuth);
		httpHeaderAuthTextfield = new TextField();
		httpHeaderAuthTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderAuthTextfield.setPrefWidth(300);
		httpHeaderAuthTextfield.setMaxWidth(300);
		authBox.getChildren().add(httpHeaderAuthTextfield);

		// Same pattern as the URL row: the chosen value is appended to the authorization field.
		Button btnAuthAddTag = new Button("+");
		btnAuthAddTag.getStyleClass().add("StandardButtonDarker");
		btnAuthAddTag.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				ContextMenu popup = DynamicTextCollection
						.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {

							@Override
							public void onClickedOption(String value) {
								String currentValue = httpHeaderAuthTextfield.getText();
								httpHeaderAuthTextfield.setText(currentValue + value);

							}
						});

				popup.show(btnAuthAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
						MouseInfo.getPointerInfo().getLocation().y);

			}
		});
		authBox.getChildren().add(btnAuthAddTag);

		// HTTP CONTENT HEADER
		HBox headerBox = new HBox();
		Label lblContent = new Label(Messages.getString("HTTP.content_type_header"));
		lblContent.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblContent, 200);
		headerBox.getChildren().add(lblContent);
		httpHeaderContentTextfield = new TextField();
		httpHeaderContentTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderContentTextfield.setPrefWidth(300);
		httpHeaderContentTextfield.setMaxWidth(300);
		headerBox.getChildren().add(httpHeaderContentTextfield);

		// Same pattern again, appending to the content-type field.
		Button btnHeaderAddTag = new Button("+");
		btnHeaderAddTag.getStyleClass().add("StandardButtonDarker");
		btnHeaderAddTag.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				ContextMenu popup = DynamicTextCollection
						.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {

							@Override
							public void onClickedOption(String value) {
								String currentValue = httpHeaderContentTextfield.getText();
								httpHeaderContentTextfield.setText(currentValue + value);

							}
						});

				popup.show(btnHeaderAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
						MouseInfo.getPointerInfo().getLocation().y);

			}
		});
		headerBox.getChildren().add(btnHeaderAddTag);

		// The rows stack in this order (URL, authorization, content type), 20 pixels apart.
		vbox.getChildren().addAll(new Node[] { getBox, authBox, headerBox });

		box.setLeft(vbox);
		// A 3-pixel top margin on each label lowers it toward the vertical centre of its text
		// field.
		HBox.setMargin(lblContent, new Insets(3, 0, 0, 0));
		HBox.setMargin(lblAuth, new Insets(3, 0, 0, 0));
		HBox.setMargin(lblPage, new Insets(3, 0, 0, 0));
		BorderPane.setMargin(vbox, new Insets(23, 10, 10, 10));

		return box;
	}

	/**
	 * An empty box, so the center region of the border pane adds no controls.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Also empty, leaving the right region without controls.
	 */
	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		this.isEditing = true;

		// set data
		httpGetTextfield.setText((((HttpGetAction) editAction).getUrl()) + "");
		httpHeaderAuthTextfield.setText((((HttpGetAction) editAction).getHeaderAuth()) + "");
		httpHeaderContentTextfield.setText((((HttpGetAction) editAction).getHeaderContentType()) + "");

	}

}
