/*
 * Renders one custom state as a card: a colored header with its name, a label with its current
 * value, and delete, edit and color buttons, laid out as a fixed-width tile or as a full-width row
 * depending on the list style passed in. The constructor registers the view on the PubSub bus, so
 * value-change events update the value label and flash a white glow around the card. Deleting
 * removes the state through CustomStateManager and posts GlobalStateRemovedMsg, which the owning
 * screen uses to rebuild its views. The owner must call clear() before dropping a view, or the bus
 * keeps delivering events to it.
 */
package app.mainscreen.views.customstates;

import app.core.alert.MessageUtil;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.customstates.msg.GlobalStateRemovedMsg;
import app.mainscreen.views.customstates.stages.AddCustomStateStage;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.awt.MouseInfo;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.util.Duration;

public class CustomStateView extends VBox {

	/**
	 * Tile width in pixels; the tile title takes all of it except 32 pixels, which are left for
	 * the color button.
	 */
	private static final int VIEW_WIDTH = 200;
	private static final int TITLE_HEIGHT = 40;
	
	private HBox header;
	private Label title;
	private Label stateDefaultValue;
	private Label stateId;
	private Label stateCurrentValue;
	
	
	/**
	 * The state this card shows and edits; setColor and the event handler read it after
	 * construction.
	 */
	private CustomState state = null;
	/**
	 * Chooses the layout in the constructor and later picks which header corner radius setColor
	 * reapplies.
	 */
	private int listStyle = CustomStatesScreen.LIST_TYPE_TILES;
	/**
	 * Width available to a list row; tiles ignore it and use VIEW_WIDTH.
	 */
	private double maxWidth = 100;
	
	public CustomStateView(CustomState state, int listStyle, double width) {
		this.state = state;
		this.listStyle = listStyle;
		this.maxWidth = width;
		
		// Registering first lets this view receive StateAwareChangeEvent as soon as it exists;
		// clear() undoes it.
		PubSub.get().register(this);
		// Only the two known list types build any children; any other value leaves the card empty.
		switch (listStyle) {
		case CustomStatesScreen.LIST_TYPE_LIST:
			setupAsListItem();
			break;
		case CustomStatesScreen.LIST_TYPE_TILES:
			setupAsTile();
			break;
		}
	}
	
	private void setupAsListItem() {
		setStyle("-fx-background-radius: 10 10 10 10;");
		
		double btnSize = 32;
		double widthValuePrefix = 130;
		
		// Row width is split between a 30% header, a 130-pixel value prefix, three 32-pixel
		// buttons and the value label. With maxWidth 1000 this gives 300 for the header and 1000 -
		// 96 - 300 - 130 = 474 for the value.
		double widthHeader = maxWidth * 0.3;
		double widthSummary = maxWidth - btnSize * 3 - widthHeader - widthValuePrefix;
		
		HBox listBox = new HBox();
		getChildren().add(listBox);
		listBox.setStyle("-fx-background-color: #444444; -fx-background-radius: 10 10 10 10;");
		
		header = new HBox();
		JavaFXUtils.setNodeExactWidth(header, (int) widthHeader);
		// Only the left corners are rounded because the header sits at the start of the row.
		header.setStyle("-fx-background-color: " + state.getColor() +
		        ";" + "-fx-background-radius: 10 0 0 10;");

		title = new Label(state.getPrettyName());
		
		title.setStyle("-fx-padding: 5 10 5 10;" + 
				"-fx-font-size: 14px;");
		
		title.setWrapText(true);
		header.getChildren().add(title);
		title.setAlignment(Pos.CENTER_LEFT);
		
		listBox.getChildren().add(header);

		Label currentValDesc = new Label(Messages.getString("CustomStateView.summary_current_value"));
		currentValDesc.getStyleClass().add("GlobalEventView_item_desc");
		listBox.getChildren().add(currentValDesc);
		
		String stateValue = "";
		// The current value comes from StateAwarenessManager, not from the CustomState; if no
		// state with this id is registered there, the label starts empty. A registered value must
		// be a String for the cast to succeed.
		if(StateAwarenessManager.getInstance().getStateById(state.getId()) != null) {
			stateValue = (String) StateAwarenessManager.getInstance().getStateById(state.getId()).get();
		}
		this.stateCurrentValue = new Label(stateValue);
		this.stateCurrentValue.getStyleClass().add("GlobalEventView_item_value_big");
		this.stateCurrentValue.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(this.stateCurrentValue, (int) widthSummary);
		listBox.getChildren().add(this.stateCurrentValue);
		
		HBox buttonContainer = new HBox();
		buttonContainer.setStyle("-fx-background-color: transparent;");
		
		Button btnRemove = new Button();
		btnRemove.getStyleClass().add("GlobalEventView_redbutton_list");
		JavaFXUtils.setNodeExactWidth(btnRemove, (int) btnSize);
		btnRemove.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Nothing is removed unless the user confirms; the posted message lets the screen
				// rebuild its list without this view.
				if(MessageUtil.showYesNoMessage(Messages.getString("AddCustomStateStage.delete_are_you_sure"))) {
					CustomStateManager.getInstance().removeStateById(state.getId());
					PubSub.get().post(new GlobalStateRemovedMsg());
				}
			}
		});
		listBox.getChildren().add(btnRemove);
		
		Button btnEdit = new Button();
		btnEdit.getStyleClass().add("GlobalEventView_button_list");
		JavaFXUtils.setNodeExactWidth(btnEdit, (int) btnSize);
		btnEdit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The edit dialog gets this state through setData before show(). On success, only
				// the name label and any id or default-value labels that were built are refreshed;
				// the header color and the current value are left as they are.
				AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {
					@Override
					public void onSuccess(CustomState state) {
						if(stateId != null) {
							stateId.setText(state.getId());
						}
						if(stateDefaultValue != null) {
							stateDefaultValue.setText(state.getDefaultValue());
						}
						if(title != null) {
							title.setText(state.getPrettyName());
						}
					}
					@Override
					public void onCanceled() {
					}
				});
				// Application-modal and owned by the main stage, so the rest of the application is
				// blocked until the dialog closes.
				wnd.initOwner(MainStage.ref);
				wnd.initModality(Modality.APPLICATION_MODAL);
				wnd.setData(state);
				wnd.show();

			}
		});
		listBox.getChildren().add(btnEdit);
		
		Button btnChangeColor = new Button();
		ImageView iv = new ImageView(CustomStateManager.getInstance().getPaletteImage());
		iv.setOpacity(0.8);
		btnChangeColor.setGraphic(iv);
		btnChangeColor.getStyleClass().add("GlobalEventViewToggle");
		JavaFXUtils.setNodeExactWidth(btnChangeColor, (int) btnSize);
		btnChangeColor.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
		    	ContextMenu menu = new ContextMenu();
		    	
		    	// Adds one menu item per color name, and picking it applies the color value at the
		    	// same index, so colorValues must be at least as long as colorNames.
		    	for (int i = 0; i < CustomStateManager.colorNames.length; i++) {
		    		final int index = i;
		    		MenuItem item = new MenuItem(CustomStateManager.colorNames[index]);
		    		item.setOnAction(new EventHandler<ActionEvent>() {
		    			@Override
		    			public void handle(ActionEvent event) {
		    				setColor(CustomStateManager.colorValues[index]);
		    			}
		    		});
		    		menu.getItems().add(item);
		    	}
		    	
		    	// The menu opens at the mouse pointer's screen coordinates, read through AWT's
		    	// MouseInfo, not at the button's position.
		    	menu.show(MainStage.ref.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		listBox.getChildren().add(btnChangeColor);
		
		
	}
	
	private void setupAsTile() {
		
		// Tiles have a fixed width so that the TilePane lays them out in an even grid.
		JavaFXUtils.setNodeExactWidth(this, VIEW_WIDTH);
		setStyle("-fx-background-radius: 10 10 0 0;");
		
		header = new HBox();
		JavaFXUtils.setNodeExactWidth(header, VIEW_WIDTH);
		header.setPrefHeight(TITLE_HEIGHT);
		header.setStyle("-fx-background-color: " + state.getColor() +
		        ";" + "-fx-background-radius: 10 10 0 0;");

		title = new Label(state.getPrettyName());
		
		title.setStyle("-fx-padding: 5 10 5 10;" + 
				"-fx-font-size: 14px;");
		
		// 200 - 32 = 168 pixels for the title, which leaves exactly the width of the 32-pixel
		// color button beside it in the header.
		JavaFXUtils.setNodeExactWidth(title, VIEW_WIDTH - 32);
		JavaFXUtils.setNodeExactHeight(title, TITLE_HEIGHT);
		title.setWrapText(true);
		header.getChildren().add(title);
		title.setAlignment(Pos.CENTER_LEFT);
		
		Button btnChangeColor = new Button();
		ImageView iv = new ImageView(CustomStateManager.getInstance().getPaletteImage());
		iv.setOpacity(0.8);
		btnChangeColor.setGraphic(iv);

		btnChangeColor.getStyleClass().add("GlobalEventViewToggle");
		JavaFXUtils.setNodeExactWidth(btnChangeColor, 32);
		JavaFXUtils.setNodeExactHeight(btnChangeColor, TITLE_HEIGHT);
		btnChangeColor.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
		    	ContextMenu menu = new ContextMenu();
		    	
		    	for (int i = 0; i < CustomStateManager.colorNames.length; i++) {
		    		final int index = i;
		    		MenuItem item = new MenuItem(CustomStateManager.colorNames[index]);
		    		item.setOnAction(new EventHandler<ActionEvent>() {
		    			@Override
		    			public void handle(ActionEvent event) {
		    				setColor(CustomStateManager.colorValues[index]);
		    			}
		    		});
		    		menu.getItems().add(item);
		    	}
		    	
		    	menu.show(MainStage.ref.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		header.getChildren().add(btnChangeColor);
		
		
		getChildren().add(header);

		VBox summary = new VBox();
		summary.setStyle("-fx-background-color: " + 
		AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");

		Label currentValDesc = new Label(Messages.getString("CustomStateView.summary_current_value"));
		currentValDesc.getStyleClass().add("GlobalEventView_item_desc");
		summary.getChildren().add(currentValDesc);
		
		String stateValue = "";
		// Same lookup as in the list layout: an empty label if the state is not registered with
		// StateAwarenessManager, and a cast that requires a String value.
		if(StateAwarenessManager.getInstance().getStateById(state.getId()) != null) {
			stateValue = (String) StateAwarenessManager.getInstance().getStateById(state.getId()).get();
		}
		this.stateCurrentValue = new Label(stateValue);
		this.stateCurrentValue.getStyleClass().add("GlobalEventView_item_value_big");
		this.stateCurrentValue.setWrapText(true);
		summary.getChildren().add(this.stateCurrentValue);

		getChildren().add(summary);

		HBox buttonContainer = new HBox();
		buttonContainer.setStyle("-fx-background-color: transparent;");
		
		Button btnRemove = new Button(Messages.getString("GlobalEventView.btn_delete"));
		JavaFXUtils.setNodeExactWidth(btnRemove, 100);
		JavaFXUtils.setNodeExactHeight(btnRemove, 28);
		btnRemove.getStyleClass().add("GlobalEventView_redbutton");
		btnRemove.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Same confirm-then-remove flow as the list row's delete button; the screen reacts
				// to the posted message.
				if(MessageUtil.showYesNoMessage(Messages.getString("AddCustomStateStage.delete_are_you_sure"))) {
					CustomStateManager.getInstance().removeStateById(state.getId());
					PubSub.get().post(new GlobalStateRemovedMsg());
				}
			}
		});
		buttonContainer.getChildren().add(btnRemove);
		
		Button btnEdit = new Button(Messages.getString("GlobalEventView.btn_edit"));
		JavaFXUtils.setNodeExactWidth(btnEdit, 100);
		JavaFXUtils.setNodeExactHeight(btnEdit, 28);
		btnEdit.getStyleClass().add("GlobalEventView_button");
		btnEdit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Same edit flow as the list row: only labels that exist are updated from the
				// edited state.
				AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {
					@Override
					public void onSuccess(CustomState state) {
						if(stateId != null) {
							stateId.setText(state.getId());
						}
						if(stateDefaultValue != null) {
							stateDefaultValue.setText(state.getDefaultValue());
						}
						if(title != null) {
							title.setText(state.getPrettyName());
						}
					}
					@Override
					public void onCanceled() {
					}
				});
				wnd.initOwner(MainStage.ref);
				wnd.initModality(Modality.APPLICATION_MODAL);
				wnd.setData(state);
				wnd.show();
			}
		});
		buttonContainer.getChildren().add(btnEdit);

		getChildren().add(buttonContainer);

	}

	/**
	 * Updates the model, saves the new color through CustomStateManager, then restyles the header
	 * on the FX thread. The corner radius depends on the layout: left corners only for a row, top
	 * corners for a tile. A null state makes this do nothing.
	 */
	private void setColor(String color) {
		if(state != null) {
			state.setColor(color);
			CustomStateManager.getInstance().updateColorAndSave(state.getId(), state.getColor());
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if(listStyle == CustomStatesScreen.LIST_TYPE_LIST) {
						header.setStyle("-fx-background-color: " + state.getColor() +
						        ";" + "-fx-background-radius: 10 0 0 10;");
					} else {
						header.setStyle("-fx-background-color: " + state.getColor() +
						        ";" + "-fx-background-radius: 10 10 0 0;");
					}
				}
			});
		}
	}
	
	/**
	 * Receives bus events, which may arrive on any thread; the UI change is therefore queued with
	 * Platform.runLater. Ids are compared case-insensitively, so "Door" and "door" match.
	 */
	@Subscribe
	public void onStateAwareChangeEvent(StateAwareChangeEvent msg) {
		if(state.getId().equalsIgnoreCase(msg.getId())) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					stateCurrentValue.setText(msg.getStringValue());
					startTriggeredAnimation(Color.WHITE);
				}
			});
		}
	}
	
	/**
	 * Applies a centered DropShadow 50 pixels wide and high, then animates both sizes to 0 over
	 * 1000 ms with easing. The handler on the width key frame removes the effect at the end, so
	 * the card does not keep a zero-size shadow.
	 */
	private void startTriggeredAnimation(Color color) {
		int depth = 50;
		DropShadow borderGlow = new DropShadow();
		borderGlow.setOffsetY(0f);
		borderGlow.setOffsetX(0f);
		borderGlow.setColor(color);
		borderGlow.setWidth(depth);
		borderGlow.setHeight(depth);

		setEffect(borderGlow);

		Timeline timeline = new Timeline();
		KeyValue kv = new KeyValue(borderGlow.heightProperty(), 0, Interpolator.EASE_BOTH);
		KeyFrame kf = new KeyFrame(Duration.millis(1000), kv);
		timeline.getKeyFrames().add(kf);

		kv = new KeyValue(borderGlow.widthProperty(), 0, Interpolator.EASE_BOTH);
		// Both key frames end at 1000 ms, so the height and the width shrink together, and the
		// handler runs once, when the animation finishes.
		kf = new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {
			public void handle(ActionEvent t) {
				setEffect(null);
			}
		}, kv);
		timeline.getKeyFrames().add(kf);
		timeline.play();
	}
	
	
	/**
	 * Unregisters from the bus so that a removed view no longer receives events or stays
	 * referenced by the bus.
	 */
	public void clear() {
		PubSub.get().unregister(this);
	}

}
