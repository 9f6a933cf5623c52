/*
 * Builds a borderless dialog for entering the settings of an HttpPutAction: a URL, a data body,
 * authorization and content-type headers, and three custom header pairs. The confirm button reads
 * every field when it is clicked. If setData has been called first, those values are written into
 * the existing action and the parent is asked to reload. Otherwise a new HttpPutAction is built
 * and handed to the parent. Each "+" button opens a DynamicTextCollection tag menu and appends the
 * chosen tag to its field. Escape hides the dialog, and dragging the title bar moves it.
 */
package app.categories.http.stages;

import app.categories.http.actions.HttpPutAction;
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

public class AddHttpPutActionStage extends Stage {
	/**
	 * Anonymous handlers below use ref to reach the stage, because inside them this refers to the
	 * handler object.
	 */
	private AddHttpPutActionStage ref = this;
	
	/**
	 * xOffset and yOffset hold the scene coordinates where the title bar was pressed. The drag
	 * handler subtracts them so the window keeps that grab point under the pointer.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	
	/**
	 * Only a TouchButtonStage or a FlowEditorStage parent receives the new action or a reload
	 * request. With any other parent type, confirming just hides the dialog.
	 */
	private Stage parent;
	
	/**
	 * Its text is passed to setUrl on confirm and filled from getUrl in setData.
	 */
	private TextField httpGetTextfield;
	private TextField httpHeaderAuthTextfield;
	private TextField httpHeaderContentTextfield;
	private TextField httpDataTextfield;
	/**
	 * Custom1 to Custom3 feed setCustomHeaderValue1 to 3, and the matching CustomDesc fields feed
	 * setCustomHeaderDesc1 to 3, pair by pair.
	 */
	private TextField httpHeaderCustom1field;
	private TextField httpHeaderCustom2field;
	private TextField httpHeaderCustom3field;
	private TextField httpHeaderCustomDesc1field;
	private TextField httpHeaderCustomDesc2field;
	private TextField httpHeaderCustomDesc3field;
	
	/**
	 * Only setData sets this flag, and nothing resets it. Once it is set, every confirm updates
	 * editAction instead of adding a new action.
	 */
	private boolean isEditing = false;
	/**
	 * Both setData and the confirm handler cast this to HttpPutAction, so any other BaseAction
	 * subtype throws ClassCastException there.
	 */
	private BaseAction editAction = null;
	
	public AddHttpPutActionStage(Stage parent , final Object[] args) {
		this.parent = parent;
		this.initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();

		JavaFXUtils.applyBaseStyling(stageContainer, this);

		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		final BorderPane root = new BorderPane();

		// The handler reads the fields at click time, so changes typed after setData are included.
		root.setBottom(JavaFXUtils.addActionBottomControls(this , new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				String inputValue = httpGetTextfield.getText();
				String headerAuth = httpHeaderAuthTextfield.getText();
				String headerContent = httpHeaderContentTextfield.getText();
				String data = httpDataTextfield.getText();
				String ch1 = httpHeaderCustomDesc1field.getText();
				String ch2 = httpHeaderCustomDesc2field.getText();
				String ch3 = httpHeaderCustomDesc3field.getText();
				String chv1 = httpHeaderCustom1field.getText();
				String chv2 = httpHeaderCustom2field.getText();
				String chv3 = httpHeaderCustom3field.getText();
				
				// The edit path changes the existing action object in place. The parent's
				// reloadActionsAndEvents call is what refreshes its display of the changed values.
				if(isEditing) {
					((HttpPutAction)editAction).setUrl(inputValue);
					((HttpPutAction)editAction).setData(data);
					((HttpPutAction)editAction).setHeaderContentType(headerContent);
					((HttpPutAction)editAction).setHeaderAuth(headerAuth);
					((HttpPutAction)editAction).setCustomHeaderDesc1(ch1);
					((HttpPutAction)editAction).setCustomHeaderDesc2(ch2);
					((HttpPutAction)editAction).setCustomHeaderDesc3(ch3);
					((HttpPutAction)editAction).setCustomHeaderValue1(chv1);
					((HttpPutAction)editAction).setCustomHeaderValue2(chv2);
					((HttpPutAction)editAction).setCustomHeaderValue3(chv3);
					
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).reloadActionsAndEvents();
					}else if(parent instanceof FlowEditorStage){
						((FlowEditorStage)parent).reloadActionsAndEvents();
					}
				}else {
					// The create path sets the same ten properties as the edit path, in the same
					// order.
					HttpPutAction action = new HttpPutAction();
					action.setUrl(inputValue);
					action.setData(data);
					action.setHeaderContentType(headerContent);
					action.setHeaderAuth(headerAuth);
					action.setCustomHeaderDesc1(ch1);
					action.setCustomHeaderDesc2(ch2);
					action.setCustomHeaderDesc3(ch3);
					action.setCustomHeaderValue1(chv1);
					action.setCustomHeaderValue2(chv2);
					action.setCustomHeaderValue3(chv3);
					
					// In create mode the parent takes the action through addAction.
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).addAction(action);
					}else if(parent instanceof FlowEditorStage){
						((FlowEditorStage)parent).addAction(action);
					}
				}
				// The dialog is hidden on both paths and for any parent type.
				ref.hide();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHttpPostActionStage.Title"));

		// Drag handlers are attached to the title bar only, so dragging elsewhere in the dialog
		// does not move it.
		setDraggable(titleBar);

		root.setTop(titleBar);

		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		// The scene size is fixed at 660 by 450, and the constructor never resizes it.
		Scene scene = new Scene(stageContainer , 660, 450);

		this.setScene(scene);
		
		// Escape hides the dialog without applying anything. Every key press that reaches the
		// scene is consumed, not only Escape.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
		    @Override
		    public void handle(KeyEvent event) {
		        if(event.getCode() == KeyCode.ESCAPE ) {
		        	ref.hide();
		        }
		        event.consume();
		    }
		});
	}
	
	/**
	 * Any BorderPane passed here becomes a drag handle for this stage. For example, pressing at
	 * scene point (40, 12) and dragging to screen point (500, 300) places the window at (460,
	 * 288).
	 */
	public void setDraggable(BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent event) {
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
	
	/**
	 * Builds the form column. Each row is a 300-wide label, a 300-wide field and, for the first
	 * four rows, a "+" tag button. The row order is fixed by the addAll call at the end.
	 */
	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();
		
		// The optional-headers title is pinned to twice this value, 52 pixels high.
		final int SIZE_CORRECTION = 26;
		
		VBox vbox = new VBox(10);
		
		// Define HTTP PUT URL
		HBox getBox = new HBox();
		Label lblPage = new Label(Messages.getString("AddHttpPutActionStage.Label_http_put"));
		lblPage.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblPage, 300);
		// The 3-pixel top inset moves the label down relative to the field beside it.
		HBox.setMargin(lblPage, new Insets(3, 0, 0, 0));
		getBox.getChildren().add(lblPage);
		
		httpGetTextfield = new TextField();
		httpGetTextfield.getStyleClass().add("StandardTextfield");
		httpGetTextfield.setPrefWidth(300);
		httpGetTextfield.setMaxWidth(300);
		
		getBox.getChildren().add(httpGetTextfield);
		
		Button btnGetAddTag = new Button("+");
		btnGetAddTag.getStyleClass().add("StandardButtonDarker");
		
		btnGetAddTag.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		    	// The listener appends the chosen value to the end of the current text, whatever
		    	// the caret position.
		    	ContextMenu popup = DynamicTextCollection.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {
					
					@Override
					public void onClickedOption(String value) {
						String currentValue = httpGetTextfield.getText();
						httpGetTextfield.setText(currentValue + value);
					}
					
				});
		    	
		    	// The menu opens at the mouse pointer's screen position, read through AWT
		    	// MouseInfo, not at the button's position.
		    	popup.show(btnGetAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		    }
		});
		
		getBox.getChildren().add(btnGetAddTag);
		
		HBox dataBox = new HBox();
		Label lblData = new Label(Messages.getString("HTTP.label_data"));
		lblData.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblData, 300);
		HBox.setMargin(lblData, new Insets(3, 0, 0, 0));
		dataBox.getChildren().add(lblData);
		
		httpDataTextfield = new TextField();
		httpDataTextfield.getStyleClass().add("StandardTextfield");
		httpDataTextfield.setPrefWidth(300);
		httpDataTextfield.setMaxWidth(300);
		
		dataBox.getChildren().add(httpDataTextfield);
		
		Button btnDataAddTag = new Button("+");
		btnDataAddTag.getStyleClass().add("StandardButtonDarker");
		
		btnDataAddTag.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		    	// Same append-to-end tag menu as the URL row, aimed at the data field.
		    	ContextMenu popup = DynamicTextCollection.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {
					
					@Override
					public void onClickedOption(String value) {
						String currentValue = httpDataTextfield.getText();
						httpDataTextfield.setText(currentValue + value);
					}
					
				});
		    	
		    	popup.show(btnDataAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		    }
		});
		
		dataBox.getChildren().add(btnDataAddTag);
		
		HBox authBox = new HBox();
		Label lblAuth = new Label(Messages.getString("HTTP.authorization_header"));
		lblAuth.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblAuth, 300);
		HBox.setMargin(lblAuth, new Insets(3, 0, 0, 0));
		authBox.getChildren().add(lblAuth);
		
		httpHeaderAuthTextfield = new TextField();
		httpHeaderAuthTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderAuthTextfield.setPrefWidth(300);
		httpHeaderAuthTextfield.setMaxWidth(300);
		
		authBox.getChildren().add(httpHeaderAuthTextfield);
		
		Button btnAuthAddTag = new Button("+");
		btnAuthAddTag.getStyleClass().add("StandardButtonDarker");
		
		btnAuthAddTag.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		    	// Same tag menu pattern, aimed at the authorization header field.
		    	ContextMenu popup = DynamicTextCollection.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {
					
					@Override
					public void onClickedOption(String value) {
						String currentValue = httpHeaderAuthTextfield.getText();
						httpHeaderAuthTextfield.setText(currentValue + value);
					}
					
				});
		    	
		    	popup.show(btnAuthAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		    }
		});
		
		authBox.getChildren().add(btnAuthAddTag);
		
		HBox headerBox = new HBox();
		Label lblContent = new Label(Messages.getString("HTTP.content_type_header"));
		lblContent.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblContent, 300);
		HBox.setMargin(lblContent, new Insets(3, 0, 0, 0));
		headerBox.getChildren().add(lblContent);
		
		httpHeaderContentTextfield = new TextField();
		httpHeaderContentTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderContentTextfield.setPrefWidth(300);
		httpHeaderContentTextfield.setMaxWidth(300);
		
		headerBox.getChildren().add(httpHeaderContentTextfield);
		
		Button btnHeaderAddTag = new Button("+");
		btnHeaderAddTag.getStyleClass().add("StandardButtonDarker");
		
		btnHeaderAddTag.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		    	// Same tag menu pattern, aimed at the content-type header field.
		    	ContextMenu popup = DynamicTextCollection.createStateContextMenu(new DynamicTextCollection.TagOptionListener() {
					
					@Override
					public void onClickedOption(String value) {
						String currentValue = httpHeaderContentTextfield.getText();
						httpHeaderContentTextfield.setText(currentValue + value);
					}
					
				});
		    	
		    	popup.show(btnHeaderAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		    }
		});
		
		headerBox.getChildren().add(btnHeaderAddTag);
		
		Label lbloptional = new Label(Messages.getString("HTTP.label_optional_headers"));
		lbloptional.getStyleClass().add("StandardTitle");
		// Setting the preferred, minimum and maximum heights to the same value keeps the title at
		// 52 pixels whatever the layout offers.
		lbloptional.setPrefHeight(SIZE_CORRECTION * 2);
		lbloptional.setMinHeight(SIZE_CORRECTION * 2);
		lbloptional.setMaxHeight(SIZE_CORRECTION * 2);
		
		
		HBox custom1Box = new HBox();
		
		httpHeaderCustomDesc1field = new TextField();
		httpHeaderCustomDesc1field.getStyleClass().add("StandardTextfield");
		httpHeaderCustomDesc1field.setPrefWidth(280);
		httpHeaderCustomDesc1field.setMaxWidth(280);
		// A 280-wide field plus a 20-pixel right margin fills 300 pixels. The value field
		// therefore starts at x = 300, in line with the fields in the labeled rows above.
		HBox.setMargin(httpHeaderCustomDesc1field, new Insets(0, 20, 0, 0));
		custom1Box.getChildren().add(httpHeaderCustomDesc1field);
		
		httpHeaderCustom1field = new TextField();
		httpHeaderCustom1field.getStyleClass().add("StandardTextfield");
		httpHeaderCustom1field.setPrefWidth(300);
		httpHeaderCustom1field.setMaxWidth(300);
		custom1Box.getChildren().add(httpHeaderCustom1field);
		
		HBox custom2Box = new HBox();
		
		// The second custom pair uses the same 280 plus 20 layout as the first.
		httpHeaderCustomDesc2field = new TextField();
		httpHeaderCustomDesc2field.getStyleClass().add("StandardTextfield");
		httpHeaderCustomDesc2field.setPrefWidth(280);
		httpHeaderCustomDesc2field.setMaxWidth(280);
		HBox.setMargin(httpHeaderCustomDesc2field, new Insets(0, 20, 0, 0));
		custom2Box.getChildren().add(httpHeaderCustomDesc2field);
		
		httpHeaderCustom2field = new TextField();
		httpHeaderCustom2field.getStyleClass().add("StandardTextfield");
		httpHeaderCustom2field.setPrefWidth(300);
		httpHeaderCustom2field.setMaxWidth(300);
		custom2Box.getChildren().add(httpHeaderCustom2field);
		
		HBox custom3Box = new HBox();
		
		// The third custom pair uses the same layout again. No label is added to the custom rows,
		// only the two fields.
		httpHeaderCustomDesc3field = new TextField();
		httpHeaderCustomDesc3field.getStyleClass().add("StandardTextfield");
		httpHeaderCustomDesc3field.setPrefWidth(280);
		httpHeaderCustomDesc3field.setMaxWidth(280);
		HBox.setMargin(httpHeaderCustomDesc3field, new Insets(0, 20, 0, 0));
		custom3Box.getChildren().add(httpHeaderCustomDesc3field);
		
		httpHeaderCustom3field = new TextField();
		httpHeaderCustom3field.getStyleClass().add("StandardTextfield");
		httpHeaderCustom3field.setPrefWidth(300);
		httpHeaderCustom3field.setMaxWidth(300);
		custom3Box.getChildren().add(httpHeaderCustom3field);
		
		// The optional-headers title sits between the data row and the authorization row, so the
		// auth, content-type and custom rows all appear under it.
		vbox.getChildren().addAll(new Node[]{getBox, dataBox, lbloptional, authBox, headerBox, custom1Box, custom2Box, custom3Box});
		
		box.setLeft(vbox);
		// The 24-pixel top margin sets the form apart from the title bar.
		BorderPane.setMargin(vbox, new Insets(24, 10, 10, 10));
		
		return box;
	}
	
	/**
	 * This returns an empty VBox with 10-pixel spacing. The center region is given no content.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		
		return box;
	}
	
	
	/**
	 * The right region also gets an empty VBox.
	 */
	private VBox getRightControls() {
		VBox box = new VBox(10);
		
		return box;
	}
	
	
	/**
	 * setData must be called after the constructor, because the constructor creates the fields it
	 * fills. It also switches the confirm button into edit mode.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		isEditing = true;
		
		// Because of the + "" concatenation, a null from one of these four getters appears in the
		// field as the text "null".
		httpGetTextfield.setText(((HttpPutAction)(editAction)).getUrl() + "");
		httpDataTextfield.setText(((HttpPutAction)(editAction)).getData() + "");
		httpHeaderAuthTextfield.setText(((HttpPutAction)(editAction)).getHeaderAuth() + "");
		httpHeaderContentTextfield.setText(((HttpPutAction)(editAction)).getHeaderContentType() + "");
		// The custom header getters are passed to setText as they are, without the concatenation
		// used above.
		httpHeaderCustomDesc1field.setText(((HttpPutAction)(editAction)).getCustomHeaderDesc1());
		httpHeaderCustomDesc2field.setText(((HttpPutAction)(editAction)).getCustomHeaderDesc2());
		httpHeaderCustomDesc3field.setText(((HttpPutAction)(editAction)).getCustomHeaderDesc3());
		httpHeaderCustom1field.setText(((HttpPutAction)(editAction)).getCustomHeaderValue1());
		httpHeaderCustom2field.setText(((HttpPutAction)(editAction)).getCustomHeaderValue2());
		httpHeaderCustom3field.setText(((HttpPutAction)(editAction)).getCustomHeaderValue3());
	}
}
