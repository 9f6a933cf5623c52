/*
 * Provides the editor for one touch button: a right-hand settings panel whose controls write into
 * the working touch object, and a main section with a live preview and three tabs listing on-press
 * actions, events and the on-hold action and visuals. Most control listeners change
 * currentTemporaryTouchObject and then call updatePreview or updateVisuals; updateVisuals copies
 * the object's values back into the controls and, through reloadActionsAndEvents, rebuilds only
 * the selected tab's list. Each list becomes rows in two steps: calculateActionsInformation works
 * out nesting levels, level-bar types and error codes, and createActionLineFromAction renders each
 * row from that. addWithDragging and rotateNodes keep the row order and the data order in step
 * while a row is dragged. Both getRightSection and getMainSection must run before updateVisuals,
 * because the controls, tab pane and list containers are created there, and cleanUp must be called
 * to undo the PubSub registration made on construction.
 */
package app.core.tpcontrols.touchbutton;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.run.StartApplicationAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.CommentAction;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.fonts.FontApi;
import app.core.logging.Logger;
import app.core.objects.ActionListItemInfo;
import app.core.objects.MultiButtonBox;
import app.core.objects.SelectedAction;
import app.core.themes.ThemeUtil;
import app.core.tpcontrols.ControlUtil;
import app.core.tpcontrols.base.BaseControl;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.core.utilities.SnapShotBuilder;
import app.core.views.Switch;
import app.core.views.TouchButton;
import app.core.views.ValueSpinner;
import app.frames.EditActionFactory;
import app.frames.Messages;
import app.frames.TPStage;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.xsplit.actions.XSplitStartBroadcastAction;
import app.integrations.xsplit.actions.XSplitStopBroadcastAction;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Works on state it inherits from BaseControl: currentTemporaryTouchObject is the working copy
 * that every handler edits, currentIconPath is the icon source that prepareForSaving imports, and
 * the preview size comes from currentRealButtonWidth, currentRealButtonHeight, startSpanX and
 * startSpanY.
 */
public class TouchButtonControl extends BaseControl
{
	/**
	 * Display name of this control, resolved from the localized message bundle when the class
	 * loads.
	 */
	public static final String NAME = Messages.getString("controls.name_touchbutton");

	/**
	 * Identify the collapsible pages of the right section; addPagePropertyTitle captures one of
	 * these values per header and compares it on click to decide which container is shown and
	 * which arrow points up.
	 */
	private static final int PAGE_MENU_NONE = 0;
	private static final int PAGE_MENU_BUTTON_SETTINGS = 1;
	private static final int PAGE_MENU_BUTTON_GRAPHICS_UPGRADES = 2;
	
	/**
	 * Both header buttons are kept as fields so that a click on either header can reset the arrow
	 * graphic of the other one.
	 */
	private Button menuButtonSettings;
	private Button menuGraphicUpgrade;
	/**
	 * Each page container's managed flag is bound to its visible flag, so the page that is hidden
	 * also gives up its layout space.
	 */
	private VBox buttonSettingsContainer;
	private VBox buttonGraphicsUpgradeContainer;
	/**
	 * Holds the settings controls built by the current graphics upgrade; it is cleared and
	 * refilled whenever the upgrade changes or updateVisuals reloads it.
	 */
	private VBox graphicsUpgradeOptionsContainer;
	private ValueSpinner sliderSpanColumnControl;
	private ValueSpinner sliderSpanRowControl;
	private ValueSpinner textOffset;
	private ValueSpinner textHorizontalOffset;
	private TextArea editTitle;
	private ColorPicker colorPickerBackground;
	/**
	 * End color of the background gradient; the begin color lives in colorPickerBackground.
	 */
	private ColorPicker colorPickerBackgroundGradient;
	private ColorPicker colorPickerText;
	/**
	 * Offers "Auto" plus the sizes 6 to 100; "Auto" is stored on the touch object as -1 and any
	 * other entry as its parsed integer.
	 */
	private ComboBox<String> comboTextSize;
	/**
	 * Chooses the initial boolean state; "On" maps to true and any other value to false.
	 */
	private ComboBox<String> buttonStateComboBox;
	/**
	 * Lists the graphics upgrade titles; its selection listener swaps currentUpgrade and rebuilds
	 * graphicsUpgradeOptionsContainer.
	 */
	private ComboBox<String> guPack;
	private ComboBox<String> fontSelectionComboBox;
	private Switch titleShadowSwitch;
	/**
	 * The three button collections are zero-based, while the stored values start at 1 (text
	 * position, background direction) or 4 (text alignment), so every read and write shifts by
	 * that offset.
	 */
	private MultiButtonBox textLocationContainer;
	private MultiButtonBox bgDirectionContainer;
	private MultiButtonBox textAlignmentContainer;
	/**
	 * On means the background is visible, which is the inverse of the stored transparency flag.
	 */
	private Switch bgTransparentSwitch;
	private VBox bgSettingsBox;
	private Switch roundnessSwitch;
	private Switch fullsizeIconSwitch;
	/**
	 * Tab index 0 is on press, 1 is on event and 2 is on hold; the same numbers are passed around
	 * as tabIndex to choose between the actions list and the events list.
	 */
	private TabPane actionsPane;
	private ScrollPane onPressScrollView;
	private ScrollPane onEventScrollView;
	private ScrollPane onHoldScrollView;
	/**
	 * Row containers for the actions list and the events list; their children line up index by
	 * index with the matching list on the touch object, except for the placeholder or closing
	 * labels added after the rows.
	 */
	private VBox onPressContainer;
	private VBox onEventContainer;
	private VBox onHoldContent;
	/**
	 * Dashed placeholder boxes on the hold tab; loadOnholdInList replaces their contents with the
	 * hold action's layout and the visual-change action's layout.
	 */
	private HBox actionContainer;
	private HBox visualsContainer;
	
	/**
	 * Preview button scaled by updatePreview to fit inside a 450 by 150 box.
	 */
	private TouchButton preview;
	/**
	 * Upgrade model whose settings are shown; it is null when no graphics upgrade is chosen and is
	 * serialized into the touch object when a SaveGraphicsUpgradeSettingsMessage arrives.
	 */
	private BaseUpgradeModel currentUpgrade;
	
	/**
	 * Registering with the PubSub bus makes onSaveGraphicsUpgradeSettingsMessage receive messages;
	 * cleanUp reverses the registration.
	 */
	public TouchButtonControl(Stage parentStage)
	{
		super(parentStage);
		
		PubSub.get().register(this);
	}
	
	@Override
	public void cleanUp()
	{
		PubSub.get().unregister(this);
	}
	
	@Override
	public Pane getRightSection() 
	{
		VBox mainContainer = new VBox(0.0);
		mainContainer.setStyle("-fx-background-color: #444444;");
		mainContainer.setPrefWidth(290);
		mainContainer.setFocusTraversable(false);
		
		Label title = new Label(Messages.getString("TouchButtonStage.button_settings"));
		title.getStyleClass().add("titleAddActions");
		title.getStyleClass().add("whiteLabel");
		title.setPrefHeight(60);
		title.setMaxHeight(60);
		title.setMinHeight(60);
		JavaFXUtils.setNodeExactWidth(title, 288);
		mainContainer.getChildren().add(title);

		menuButtonSettings = addPagePropertyTitle(mainContainer, Messages.getString("TouchButtonStage.Label_button_settings"), PAGE_MENU_BUTTON_SETTINGS);
		menuButtonSettings.setGraphic(new ImageView(ImagePool.get().getImage("arrow_up.png", 16, 16)));
		mainContainer.getChildren().add(getButtonSettings());
		
		menuGraphicUpgrade = addPagePropertyTitle(mainContainer, Messages.getString("TouchButtonStage.Label_button_graphics_upgrades"), PAGE_MENU_BUTTON_GRAPHICS_UPGRADES);
		mainContainer.getChildren().add(getButtonGraphicsUpgradeSettins());
		
		return mainContainer;
	}
	
	@Override
	public Pane getMainSection() 
	{
		BorderPane box = new BorderPane();
		
		// A fixed 250 by 250 stack holds the 150 by 150 preview centered, with the 64 by 32
		// snapshot button strip aligned to the top right corner.
		StackPane previewButtonContainer = new StackPane();
		JavaFXUtils.setNodeExactHeight(previewButtonContainer, 250);
		JavaFXUtils.setNodeExactWidth(previewButtonContainer, 250);
		
		preview = new TouchButton();
		preview.setPrefSize(150, 150);
		JavaFXUtils.setNodeExactHeight(preview, 150);
		JavaFXUtils.setNodeExactWidth(preview, 150);
		previewButtonContainer.getChildren().add(preview);

		HBox buttonActions = new HBox();
		JavaFXUtils.setNodeExactWidth(buttonActions, 64);
		JavaFXUtils.setNodeExactHeight(buttonActions, 32);
		Button btnSnapShotClipboard = new Button("");
		btnSnapShotClipboard.getStyleClass().add("btnSnapshotToClipboard");
		btnSnapShotClipboard.setTooltip(new Tooltip(Messages.getString("Snapshot.to_clipboard")));
		btnSnapShotClipboard.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				
				// The composite snapshot is built under a wait cursor and placed on the system
				// clipboard as an image.
				Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {
					
					@Override
					public void run() {
						WritableImage snap = getSnapshotImage();
				        
						final ClipboardContent cc = new ClipboardContent();
				        cc.putImage(snap);
				        Clipboard.getSystemClipboard().setContent(cc);
						
					}
				});
				
		        
			}
		});
		buttonActions.getChildren().add(btnSnapShotClipboard);
		
		Button  btnSnapShot = new Button("");
		btnSnapShot.getStyleClass().add("btnSnapshotToFile");
		btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));
		btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
		        
		        // Suggests a file named after the current time in milliseconds, for example
		        // 1700000000000.png, and starts in the exported-buttons directory only when it
		        // exists.
		        FileChooser fileChooser = new FileChooser();
		        fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser"));
		        fileChooser.getExtensionFilters().addAll(
		             new FileChooser.ExtensionFilter(Messages.getString("Snapshot.file_snapshot_title"), "*.png"));
		       
		        
		        fileChooser.setInitialFileName(String.valueOf(new Date().getTime()) + ".png");
		        File exportPath = new File(Api.getExportedButtonsDir());
		        if (exportPath.exists())  {
		        	fileChooser.setInitialDirectory(exportPath);
		        }
		       
		        File chosenFile = fileChooser.showSaveDialog(parentStage);
		        // A cancelled dialog returns null, and in that case nothing is rendered or
		        // written.
		        if (chosenFile == null) return;
		        
		        Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {
		        	
					@Override
					public void run() {
						// The snapshot is written as PNG; a write failure is only printed to the
						// error stream and the user is not told.
						try {
				        	WritableImage snap = getSnapshotImage();
							ImageIO.write(SwingFXUtils.fromFXImage(snap, null), "png", chosenFile);
							
						} catch (IOException e1) {
							e1.printStackTrace();
						} 
						
					}
		        });
				
			}
		});
		buttonActions.getChildren().add(btnSnapShot);
		
		StackPane.setAlignment(buttonActions, Pos.TOP_RIGHT);
		previewButtonContainer.getChildren().add(buttonActions);
		
		box.setTop(previewButtonContainer);
		BorderPane.setAlignment(previewButtonContainer, Pos.CENTER);
		
		VBox bottom = new VBox(10);
		
		actionsPane = new TabPane();
		
		Tab tabActions = new Tab(Messages.getString("TouchButtons.on_press"));
		tabActions.setClosable(false);
		// Switching tabs clears any multi-selection, because selected indices refer to the list of
		// the tab that was open, and then filters the action catalogue for the new tab. This
		// handler falls back to an empty filter when searchField is null.
		tabActions.setOnSelectionChanged(new EventHandler<Event>() {

			@Override
			public void handle(Event t) {
				if (tabActions.isSelected()) {
					
					clearSelection();
					if (searchField != null) {
						updateFilteredActionList(searchField.getText(), getCurrentTab());
					} else {
						updateFilteredActionList("", getCurrentTab());
					}
				}
			}
		});
		
		Tab tabEvents = new Tab(Messages.getString("TouchButtons.on_event"));
		tabEvents.setClosable(false);
		tabEvents.setOnSelectionChanged(new EventHandler<Event>() {

			@Override
			public void handle(Event t) {
				if (tabEvents.isSelected()) {
					clearSelection();
					updateFilteredActionList(searchField.getText(), getCurrentTab());
				}
			}
		});
		
		Tab tabHold = new Tab(Messages.getString("TouchButtons.on_hold"));
		tabHold.setClosable(false);
		tabHold.setOnSelectionChanged(new EventHandler<Event>() {

			@Override
			public void handle(Event t) {
				if (tabHold.isSelected()) {
					clearSelection();
					updateFilteredActionList(searchField.getText(), getCurrentTab());
				}
			}
		});
		
		actionsPane.getTabs().add(tabActions);
		actionsPane.getTabs().add(tabEvents);
		actionsPane.getTabs().add(tabHold);
		// The very large preferred height lets the tab pane take all the vertical space its parent
		// VBox gives it.
		actionsPane.setPrefHeight(8000);
		actionsPane.getStyleClass().add("ActionsTabPane");
		
		onPressScrollView = new ScrollPane();
		onPressScrollView.getStyleClass().add("OnPressActionScrollPane");
		onPressContainer = new VBox();
		onPressContainer.getStyleClass().add("ActionListView");
		
		// A drag released on empty space below the rows moves the dragged row to the last
		// position; rows consume their own releases, so this only runs for drops outside any row.
		onPressContainer.setOnMouseDragReleased(new EventHandler<MouseDragEvent>() {

			@Override
			public void handle(MouseDragEvent event) {
					
					int indexOfDraggingNode = onPressContainer.getChildren().indexOf(event.getGestureSource());
					rotateNodes(onPressContainer, indexOfDraggingNode, onPressContainer.getChildren().size() -1, false, 0);
			}
		});
		// Rows consume their right clicks, so this menu only appears for clicks on empty space,
		// and it is built with no action and index -1, which leaves only paste and list-wide
		// entries.
		onPressScrollView.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if(event.isConsumed()) {
					return;
				}
				
				if(event.getButton() == MouseButton.SECONDARY){
					createActionContextMenu(null, -1, 0).show(parentStage.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
					event.consume();
				}
			}
		});
		onPressScrollView.setContent(onPressContainer);
		
		tabActions.setContent(onPressScrollView);
		
		
		
		onEventScrollView = new ScrollPane();
		onEventScrollView.getStyleClass().add("OnPressActionScrollPane");
		onEventContainer = new VBox();
		onEventContainer.getStyleClass().add("ActionListView");
		onEventContainer.setOnMouseDragReleased(new EventHandler<MouseDragEvent>() {

			@Override
			public void handle(MouseDragEvent event) {
					
					int indexOfDraggingNode = onEventContainer.getChildren().indexOf(event.getGestureSource());
					// The target is the last event rather than the last child, because
					// loadEventsInList may add a closing label after the rows, which would
					// otherwise count as a drop position.
					rotateNodes(onEventContainer, indexOfDraggingNode, currentTemporaryTouchObject.getEvents().size() -1, false, 1);
			}
		});
		onEventScrollView.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if (event.isConsumed()) {
					return;
				}
				
				if(event.getButton() == MouseButton.SECONDARY){
					createActionContextMenu(null, -1, 1).show(parentStage.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
					event.consume();
				}
			}
		});
		
		onEventScrollView.setContent(onEventContainer);
		tabEvents.setContent(onEventScrollView);
		
		onHoldScrollView = new ScrollPane();
		onHoldScrollView.getStyleClass().add("OnPressActionScrollPane");
		onHoldContent = new VBox();
		// The hold tab starts with two dashed placeholders, one for the hold action and one for
		// the visuals change, each with a grey hint label.
		onHoldContent.setStyle("-fx-background-color: #2a2a2a;");

		Label actionTitle = new Label(Messages.getString("TouchButtonStage.on_hold_action_title"));
		actionTitle.setStyle("-fx-text-fill: #ffffff;" + 
							 "-fx-font-size: 16px;"  + 
							 "-fx-font-family: 'Oswald';");
		
		actionContainer = new HBox();
		actionContainer.setStyle("-fx-border-color: #777777;" + 
								 "-fx-border-width: 4px;" +
								 "-fx-border-style: dashed;" +
								 "-fx-border-radius: 10px;");
		actionContainer.setAlignment(Pos.CENTER);
		Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_action"));
		noActionLbl.setStyle("-fx-text-fill: #cccccc;" + 
								   "-fx-font-size: 16px;"  + 
					               "-fx-font-family: 'Oswald';");
		actionContainer.getChildren().add(noActionLbl);
		
		Label visualsTitle = new Label(Messages.getString("TouchButtonStage.on_hold_visuals_title"));
		visualsTitle.setStyle("-fx-text-fill: #ffffff;" + 
							 "-fx-font-size: 16px;" + 
							 "-fx-font-family: 'Oswald';");
		
		visualsContainer = new HBox();
		visualsContainer.setStyle("-fx-border-color: #777777;" + 
								 "-fx-border-width: 4px;" +
								 "-fx-border-style: dashed;" +
								 "-fx-border-radius: 10px;");
		visualsContainer.setMaxWidth(550);
		visualsContainer.setAlignment(Pos.CENTER);
		Label noVisualsLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_visuals"));
		noVisualsLbl.setStyle("-fx-text-fill: #cccccc;" + 
								   "-fx-font-size: 16px;"  + 
					               "-fx-font-family: 'Oswald';");
		visualsContainer.getChildren().add(noVisualsLbl);
		
		VBox.setMargin(actionTitle, new Insets(30.0, 20.0, 10.0, 20.00));
		VBox.setMargin(visualsTitle, new Insets(10.0, 20.0, 10.0, 20.00));
		VBox.setMargin(actionContainer, new Insets(20.0, 30.0, 20.0, 30.00));
		VBox.setMargin(visualsContainer, new Insets(20.0, 30.0, 20.0, 30.00));
		onHoldContent.getChildren().addAll(actionTitle, actionContainer, visualsTitle, visualsContainer);
		onHoldScrollView.setContent(onHoldContent);
		tabHold.setContent(onHoldScrollView);
		
		bottom.getChildren().add(actionsPane);

		box.setCenter(bottom);

		return box;
	}
	
	/**
	 * Returns the selected tab index, or 0 while the tab pane does not exist yet; it can also
	 * return -1 if the selection model has nothing selected.
	 */
	private int getCurrentTab() {
		int currentTab = 0;
		if (actionsPane != null) {
			if (actionsPane.getSelectionModel() != null) {
				currentTab = actionsPane.getSelectionModel().getSelectedIndex();
			}
		}
		
		return currentTab;
	}
		
	@Override
	public void updateVisuals() 
	{
		if (currentTemporaryTouchObject == null) return;
		
		// Kept in step with the object so that prepareForSaving imports the icon the object
		// currently points at.
		currentIconPath = currentTemporaryTouchObject.getImagePath();
		
		editTitle.setText(currentTemporaryTouchObject.getTitle());
		fontSelectionComboBox.setValue(currentTemporaryTouchObject.getFontFamily());
		
		if (colorPickerBackground != null) {	
			colorPickerBackground.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor()));
		}
		
		// A null gradient end color leaves the picker showing its previous value.
		if (colorPickerBackgroundGradient != null &&  currentTemporaryTouchObject.getBackgroundEndColor() != null) {
			colorPickerBackgroundGradient.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor()));
		}
		
		if (colorPickerText != null) {
			colorPickerText.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getTextColor()));
		}
		

		reloadActionsAndEvents();
		
		// The switch and the settings box both show the inverse of the transparency flag, so a
		// transparent background hides the color, direction and corner settings.
		bgTransparentSwitch.setState(!currentTemporaryTouchObject.isBackgroundTransparent());
		bgSettingsBox.setVisible(!currentTemporaryTouchObject.isBackgroundTransparent());
		bgSettingsBox.setManaged(!currentTemporaryTouchObject.isBackgroundTransparent());
		fullsizeIconSwitch.setState(currentTemporaryTouchObject.isIconStretched());
		titleShadowSwitch.setState(currentTemporaryTouchObject.useTextShadow());
		roundnessSwitch.setState(currentTemporaryTouchObject.hasRoundedCorners());
		// Converts stored values to zero-based button indices, for example text position 2
		// (middle) selects index 1 and text alignment 5 selects index 1.
		textLocationContainer.switchToIndex(currentTemporaryTouchObject.getTextPosition()-1);
		textAlignmentContainer.switchToIndex(currentTemporaryTouchObject.getTextAlignment()-4);
		bgDirectionContainer.switchToIndex(currentTemporaryTouchObject.getBackgroundDirection()-1);
		
		textOffset.setValue(currentTemporaryTouchObject.getTextOffset());
		textHorizontalOffset.setValue(currentTemporaryTouchObject.getTextHorizontalOffset());
		sliderSpanColumnControl.setValue(currentTemporaryTouchObject.getSpanColumns());
		sliderSpanRowControl.setValue(currentTemporaryTouchObject.getSpanRows());
		int txtSize = currentTemporaryTouchObject.getTextSize();
		// A stored size of -1 is shown as "Auto", any other value as its number, for example 24
		// becomes "24".
		if (txtSize == -1) {
			comboTextSize.setValue("Auto");
		} else {
			comboTextSize.setValue(txtSize+"");
		}
		buttonStateComboBox.setValue(currentTemporaryTouchObject.isInitialBooleanState() ? "On" : "Off");
		
		if (currentTemporaryTouchObject != null) {
			// An id of -1 means no upgrade, and the upgrade controls are then left as they are.
			int id = currentTemporaryTouchObject.getGraphicsUpgradeId();
			
			if (id != -1) {
				// The model is fetched again only when the id changed, so repeated updateVisuals
				// calls keep the same model instance.
				if (currentUpgrade == null || currentUpgrade.getId() != id) {
					currentUpgrade = UpgradeApi.getUpgradeModel(id);
					// guPack's listener ignores a model whose id already matches the touch object,
					// so setting the title here does not clear the upgrade's settings.
					guPack.setValue(currentUpgrade.getTitle());
				}
					
				// The options are rebuilt and then filled from the object's saved upgrade data, so
				// the controls always show the stored settings.
				graphicsUpgradeOptionsContainer.getChildren().clear();
				currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1);
				currentUpgrade.loadData(currentTemporaryTouchObject.getGraphicsUpgradeData());
				currentUpgrade.updateVisuals();
			}
		}
	}

	@Override
	public int getCurrentWidthLeftSection()
	{
		return currentLeftSectionWidth;
	}

	/**
	 * Creates a header button that acts like an accordion: clicking it shows its own page and
	 * hides the other one, and clicking an open header leaves it open. Both arrows are reset on
	 * every click, up for the open page and down for the closed one.
	 */
	private Button addPagePropertyTitle(VBox container, String title, int type)
	{
		Button pagePropertyTitle = new Button(title);
		pagePropertyTitle.setGraphic(new ImageView(ImagePool.get().getImage("arrow_down.png", 16, 16)));
		pagePropertyTitle.setContentDisplay(ContentDisplay.RIGHT);
		pagePropertyTitle.getStyleClass().add("TouchButtonMenuItem");
		JavaFXUtils.setNodeExactWidth(pagePropertyTitle, 290);

		pagePropertyTitle.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event)
			{
				
				buttonSettingsContainer.setVisible((type == PAGE_MENU_BUTTON_SETTINGS));
				buttonGraphicsUpgradeContainer.setVisible((type == PAGE_MENU_BUTTON_GRAPHICS_UPGRADES));
				
				if (type == PAGE_MENU_BUTTON_SETTINGS) {
					menuButtonSettings.setGraphic(new ImageView(ImagePool.get().getImage("arrow_up.png", 16, 16)));
				} else {
					menuButtonSettings.setGraphic(new ImageView(ImagePool.get().getImage("arrow_down.png", 16, 16)));
				}

				if (type == PAGE_MENU_BUTTON_GRAPHICS_UPGRADES) {
					menuGraphicUpgrade.setGraphic(new ImageView(ImagePool.get().getImage("arrow_up.png", 16, 16)));
				} else {
					menuGraphicUpgrade.setGraphic(new ImageView(ImagePool.get().getImage("arrow_down.png", 16, 16)));
				}
			}
		});
		container.getChildren().add(pagePropertyTitle);
		
		return pagePropertyTitle;
	}
	
	private VBox getButtonSettings()
	{
		// Shared preferred width for the compact combo boxes and button collections in this panel.
		int CONTROL_SIZE = 103;
		
		buttonSettingsContainer = new VBox(0.0);
		// Hiding this container also removes it from layout, because managed follows visible.
		buttonSettingsContainer.managedProperty().bind(buttonSettingsContainer.visibleProperty());
		VBox.setVgrow(buttonSettingsContainer, Priority.ALWAYS);
		buttonSettingsContainer.setStyle("-fx-background-color: #444444;-fx-focus-color: transparent;-fx-faint-focus-color: transparent; -fx-border-width: 0px;");
		buttonSettingsContainer.setPrefWidth(288);
		buttonSettingsContainer.setFocusTraversable(false);
		ScrollPane buttonPropertiesScrollPane = new ScrollPane();
		buttonPropertiesScrollPane.setPrefHeight(5000);
		buttonPropertiesScrollPane.getStyleClass().add("RightSectionScrollBar");
		buttonPropertiesScrollPane.setBorder(null);
		buttonPropertiesScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		buttonSettingsContainer.getChildren().add(buttonPropertiesScrollPane);
		buttonPropertiesScrollPane.setFocusTraversable(false);

		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle("-fx-background-color: #444444;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(0,0,30,0));
		attributeContainer.setFocusTraversable(false);
		buttonPropertiesScrollPane.setContent(attributeContainer);
		
		// Scrolls by the wheel delta times 0.003 in the 0 to 1 value range, so a wheel step of 40
		// pixels moves the view 0.12 of the range; scrolling down gives a negative delta, which
		// raises the value.
		final double SPEED = 0.003;
		buttonPropertiesScrollPane.getContent().setOnScroll(scrollEvent -> {
			double deltaY = scrollEvent.getDeltaY() * SPEED;
			buttonPropertiesScrollPane.setVvalue(buttonPropertiesScrollPane.getVvalue() - deltaY);
		});
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_size_on_grid"), 210);

		HBox gridBox = new HBox();
		gridBox.setSpacing(10);
		// A zero-width label still takes part in the 10 px HBox spacing, so it shifts the spinners
		// 10 px to the right.
		Label empty = new Label("");
		JavaFXUtils.setNodeExactWidth(empty, 0);
		
		Label cross = new Label("x");
		cross.getStyleClass().add("whiteLabel");
		cross.setAlignment(Pos.CENTER);
		cross.setPrefWidth(80);
		HBox.setMargin(cross, new Insets(4,0,0,0));
		
		// Spinners start at the object's span when one is loaded and at 1 otherwise; both spans
		// are limited to 1 through 15.
		int spanCols = 1;
		if (currentTemporaryTouchObject != null) {
			spanCols = currentTemporaryTouchObject.getSpanColumns();
		}
		
		sliderSpanColumnControl = new ValueSpinner(1, 15, 1, spanCols);
		sliderSpanColumnControl.setListener((value, oldValue) -> {
			currentTemporaryTouchObject.setSpanColumns((int)value);
			updatePreview();
		});
		sliderSpanColumnControl.setColor("#333333", "#708090");
		
		
		int spanRows = 1;
		if (currentTemporaryTouchObject != null) {
			spanRows = currentTemporaryTouchObject.getSpanRows();
		}
		
		sliderSpanRowControl = new ValueSpinner(1, 15, 1, spanRows);
		sliderSpanRowControl.setListener((value, oldValue) -> {
			currentTemporaryTouchObject.setSpanRows((int)value);
			updatePreview();
		});
		sliderSpanRowControl.setColor("#333333", "#708090");
		
		
		gridBox.getChildren().addAll(empty, sliderSpanColumnControl, cross, sliderSpanRowControl);
		attributeContainer.getChildren().add(gridBox);
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_title"), 210);
		// Every edit of the title text is written to the object and redrawn in the preview
		// immediately.
		editTitle = ControlUtil.addLabeledTextAreaForRightSections(attributeContainer, Messages.getString("Global.text"), 0, 270, 3, (observable, oldValue, newValue) ->
		{
			currentTemporaryTouchObject.setTitle(newValue);
			updatePreview();
		});
		// The font is read back from the combo box rather than from newValue; the default entry is
		// "Default".
		fontSelectionComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer, Messages.getString("Global.font"), FontApi.getAvailableFontsInSimpleNames(), "Default", 270, true, (observable, oldValue, newValue) -> {
			currentTemporaryTouchObject.setFontFamily(fontSelectionComboBox.getValue());
			updatePreview();
		});
		fontSelectionComboBox.setPrefWidth(CONTROL_SIZE);
		// The picker's color is converted to an AWT color before it is stored on the object.
		colorPickerText = ControlUtil.addLabeledColorPickerForRightSections(attributeContainer, 270, Messages.getString("Slider.label_text_color"), event ->
		{
			currentTemporaryTouchObject.setTextColor(ColorUtil.convertFromJavaFXColor(colorPickerText.getValue()));
			updatePreview();
		});
		
		ArrayList<String> iconNamesAlignment = new ArrayList<String>();
		iconNamesAlignment.add("text_left.png");
		iconNamesAlignment.add("text_center.png");
		iconNamesAlignment.add("text_right.png");
		// Text alignment values start at 4 (left, center, right)
		textAlignmentContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0, Messages.getString("Slider.label_text_alignment"), 270, CONTROL_SIZE, iconNamesAlignment, 1, (selectedIndex, btn) ->
		{
			currentTemporaryTouchObject.setTextAlignment(selectedIndex + 4);
			updateVisuals();
			updatePreview();
		});

		ArrayList<String> iconNames = new ArrayList<String>();
		iconNames.add("text_top.png");
		iconNames.add("text_middle.png");
		iconNames.add("text_bottom.png");
		// Maps button index 0, 1 or 2 to text position 1, 2 or 3 through switchTextPosition, which
		// also refreshes the controls and the preview.
		textLocationContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0, Messages.getString("Global.location"), 270, CONTROL_SIZE, iconNames, 1, (selectedIndex, btn) ->
		{
			switch (selectedIndex)
			{
			case 0:
				switchTextPosition(1);
				break;
			case 1:
				switchTextPosition(2);
				break;
			case 2:
				switchTextPosition(3);
				break;
			}
		});
		// The vertical and horizontal offsets share a range of 0 to 50 in steps of 1 and start at
		// 0.
		textOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer, Messages.getString("Global.text_vertical_offset"), 270, 0, 50,
				1, 0, 1, (value, oldValue) ->
				{
					currentTemporaryTouchObject.setTextOffset((int) value);
					updatePreview();
				});
		
		textHorizontalOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer, Messages.getString("Global.text_horizontal_offset"), 270, 0, 50,
				1, 0, 1, (value, oldValue) ->
				{
					currentTemporaryTouchObject.setTextHorizontalOffset((int) value);
					updatePreview();
				});
		
		
		ArrayList<String> textSizeOptions = new ArrayList<String>();
		textSizeOptions.add("Auto");
		// Adds sizes 6 through 100 inclusive, giving 95 numeric entries after "Auto".
		for (int i = 6; i < 101; i++) {
			textSizeOptions.add(i+"");
		}
		comboTextSize = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer, Messages.getString("SettingsFrame.Label_text_size"), textSizeOptions, "Auto", 270, true, (observable, oldValue, newValue) -> {
			// Any value containing "Auto" becomes -1; anything else must parse as an integer.
			int val = newValue.contains("Auto") ? -1 : Integer.parseInt(newValue);
			currentTemporaryTouchObject.setTextSize(val);
			updatePreview();
		});
		comboTextSize.setPrefWidth(CONTROL_SIZE);
		
		titleShadowSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 270, Messages.getString("Slider.shadow_switch"), (isOn) -> {
			currentTemporaryTouchObject.setUseTextShadow(isOn);
			updatePreview();
		});
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.background_settings"), 210);
		// Turning the switch on makes the background visible: transparency is stored as the
		// inverse, and the color settings box is shown and takes space only while the switch is
		// on.
		bgTransparentSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 270, Messages.getString("Slider.label_background_visibility"), (isOn) -> {
			currentTemporaryTouchObject.setBackgroundTransparency(!isOn);
			bgSettingsBox.setVisible(isOn);
			bgSettingsBox.setManaged(isOn);
			updatePreview();
		});
		
		bgSettingsBox = new VBox(10);
		colorPickerBackground = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, 270, Messages.getString("General.begin"), event ->
		{
			currentTemporaryTouchObject.setBackgroundColor(ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
			updatePreview();
		});
		colorPickerBackgroundGradient = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, 270, Messages.getString("General.end"), event ->
		{
			currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()));
			updatePreview();
		});
		
		ArrayList<String> colorActions = new ArrayList<String>();
		colorActions.add(Messages.getString("Button.Swap_colors"));
		colorActions.add(Messages.getString("Button.Sync_colors"));
		// Index 0 swaps the begin and end colors in both the pickers and the object; index 1
		// copies the begin color over the end color, giving a single solid color.
		ControlUtil.addTextButtonCollection(bgSettingsBox, 0, " ", 270, CONTROL_SIZE, colorActions, 1, (selectedIndex, btn) ->
		{
			switch (selectedIndex)
			{
				case 0:
				{
					// Both colors are read from the object before anything is written, so the swap
					// does not overwrite one value before it has been read.
					Color bgcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
					Color bgEndcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor());
					
					colorPickerBackground.setValue(bgEndcolor);
					colorPickerBackgroundGradient.setValue(bgcolor);
					
					currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor));
					currentTemporaryTouchObject.setBackgroundColor(ColorUtil.convertFromJavaFXColor(bgEndcolor));
					
					updatePreview();
					break;
				}
				case 1:
				{
					Color bgcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
					
					colorPickerBackgroundGradient.setValue(bgcolor);
					currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor));
					
					updatePreview();
					break;
				}
			}
		});
		

		ArrayList<String> iconNamesBgDir = new ArrayList<String>();
		iconNamesBgDir.add("bg_gradient_vertical.png");
		iconNamesBgDir.add("bg_gradient_horizontal.png");
		iconNamesBgDir.add("bg_gradient_diagonal.png");
		// Index 0, 1 or 2 is stored as direction 1, 2 or 3, matching the minus-one mapping in
		// updateVisuals.
		bgDirectionContainer = ControlUtil.addImageButtonCollection(bgSettingsBox, 0, Messages.getString("General.Orientation"), 270, CONTROL_SIZE, iconNamesBgDir, 1, (selectedIndex, btn) ->
		{
			currentTemporaryTouchObject.setBackgroundDirection(selectedIndex + 1);
			updateVisuals();
			updatePreview();
		});
		
		roundnessSwitch = ControlUtil.addLabeledSwitchForRightSections(bgSettingsBox, 270, Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"), (isOn) -> {
			currentTemporaryTouchObject.setRoundedCorners(isOn);
			updatePreview();
		});
		
		attributeContainer.getChildren().add(bgSettingsBox);
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_icon"), 210);
		
		ArrayList<String> imageActions = new ArrayList<String>();
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
		imageActions.add(Messages.getString("Button.Remove"));
		// Index 0 loads an icon from a file, index 1 opens the icon pack chooser, and index 2
		// clears both the object's image and currentIconPath so prepareForSaving has nothing to
		// import.
		ControlUtil.addTextButtonCollection(attributeContainer, 10, "", 270, 260, imageActions, 1, (selectedIndex, btn) ->
		{
			switch (selectedIndex) 
			{
				case 0:
					actionAddIconFile();
					updatePreview();
					break;
				case 1:
					actionOpenIconPackFile();
					break;
				case 2:
					currentTemporaryTouchObject.setImage("");
					currentIconPath = "";
					updatePreview();
					break;
			}
		});
		
		fullsizeIconSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer,  270,Messages.getString("TouchObjectFrame.Checkbox_label_icon_full_button_size"), (isOn) -> {
			currentTemporaryTouchObject.setIsIconStretched(isOn);
			updatePreview();
		});
		
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_button_logic_info"), 210);
		
		ArrayList<String> idActions = new ArrayList<String>();
		idActions.add("Copy");
		ControlUtil.addTextButtonCollection(attributeContainer, 10, "Id", 270, CONTROL_SIZE, idActions, 0, (selectedIndex, btn) ->
		{
			switch (selectedIndex) {
			case 0: 
				// The id goes to the AWT system clipboard as text, and the button shows "Copied!"
				// for 2.5 seconds; an IllegalStateException thrown while resetting the label is
				// ignored.
				StringSelection stringSelection = new StringSelection(currentTemporaryTouchObject.getId());
				java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, stringSelection);
				btn.setText("Copied!");
				Tools.runDelayed(2500, () -> {
					try {
						btn.setText("Copy");
					} catch (IllegalStateException e) {}
				});
				break;
			}
		});
		
		ArrayList<String> buttonStates = new ArrayList<String>();
		buttonStates.add("On");
		buttonStates.add("Off");
		// The listener only stores the state; the preview is not refreshed because the state does
		// not change how the button looks here.
		buttonStateComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer, Messages.getString("SettingsFrame.Label_Initial_state_boolean"), buttonStates, "Default", 270, true, (observable, oldValue, newValue) -> {
			currentTemporaryTouchObject.setInitialBooleanState(newValue.equalsIgnoreCase("ON"));
		});
		buttonStateComboBox.setPrefWidth(CONTROL_SIZE);
		
		return buttonSettingsContainer;
	}
	
	/**
	 * Builds the graphics upgrade page, which starts hidden until its header is clicked and gives
	 * up its layout space while hidden.
	 */
	private Node getButtonGraphicsUpgradeSettins()
	{
		buttonGraphicsUpgradeContainer = new VBox(10);
		buttonGraphicsUpgradeContainer.managedProperty().bind(buttonGraphicsUpgradeContainer.visibleProperty());
		VBox.setVgrow(buttonGraphicsUpgradeContainer, Priority.ALWAYS);
		buttonGraphicsUpgradeContainer.setStyle("-fx-background-color: #444444;");
		buttonGraphicsUpgradeContainer.setPrefWidth(226);
		buttonGraphicsUpgradeContainer.setPadding(new Insets(0,0,0,0));
		buttonGraphicsUpgradeContainer.setVisible(false);
		
		
		addGraphicsUpgradeOptions(buttonGraphicsUpgradeContainer);
		
		return buttonGraphicsUpgradeContainer;
	}
	
	/**
	 * Adds a yellow notice, then a scrolling box with the explanation, the upgrade combo box and
	 * the container for upgrade-specific options.
	 */
	private void addGraphicsUpgradeOptions(VBox root)
	{
		Label upgradeWarning = new Label(Messages.getString("TouchObjectFrame.graphic_upgrades_no_full_representation"));
		upgradeWarning.setStyle("-fx-text-fill: #000000;-fx-pref-width:290;-fx-background-color: #ffea00;-fx-padding: 15;");
		upgradeWarning.setWrapText(true);
		VBox.setVgrow(upgradeWarning, Priority.ALWAYS);
		root.getChildren().add(upgradeWarning);
		
		ScrollPane guScrollPane = new ScrollPane();
		VBox.setVgrow(guScrollPane, Priority.SOMETIMES);
		guScrollPane.getStyleClass().add("RightSectionScrollBar");
		guScrollPane.setBorder(null);
		guScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		root.getChildren().add(guScrollPane);
		
		VBox box = new VBox(10);
		VBox.setVgrow(box, Priority.ALWAYS);
		box.setStyle("-fx-background-color: #444444;");
		box.setPrefWidth(266);
		box.setPadding(new Insets(0,0,30,0));
		guScrollPane.setContent(box);
		
		ControlUtil.addSubTitleForRightSections(box, Messages.getString("TouchObjectFrame.Label_graphic_upgrades"), 210);
		Label explain = new Label(Messages.getString("SettingsFrame.Label_graphics_upgrade_explain"));
		explain.getStyleClass().add("StandardLabel");
		explain.setWrapText(true);
		box.getChildren().add(explain);
		VBox.setMargin(explain, new Insets(0,10,10,10));
		// The options container is created only once and reused if it already exists, so
		// updateVisuals and the combo listener always fill the same node.
		if (graphicsUpgradeOptionsContainer == null) {
			graphicsUpgradeOptionsContainer = new VBox(5);
		}
		guPack = new ComboBox<String>();
		guPack.getStyleClass().add("StandardComboBox");
		guPack.setPrefWidth(180);
		guPack.setMaxWidth(180);
		guPack.setMinWidth(180);
		// The combo is filled for upgrade type 1 and starts on "No Upgrade".
		UpgradeApi.fillGraphicsUpdateList(guPack, 1);
		guPack.setValue("No Upgrade");
		// A title that resolves to a model with a new id replaces currentUpgrade, resets its
		// settings, rebuilds its controls and stores its id on the object, and the warning popup
		// appears only while the graphics page is visible. A title that resolves to no model
		// removes the upgrade by storing id -1 and empty data.
		guPack.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
			if (model != null) {
				if (model.getId() != currentTemporaryTouchObject.getGraphicsUpgradeId()) {
					currentUpgrade = model;
					currentUpgrade.clearSettings();
					graphicsUpgradeOptionsContainer.getChildren().clear();
					currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1);
					currentTemporaryTouchObject.setGraphicsUpgradeId(model.getId());
					if (buttonGraphicsUpgradeContainer.isVisible()) {
						UpgradePopup.showWarning(2, model.getUpgradeWarningInfo(), false, false);
					}
				}
			} else {
				
				graphicsUpgradeOptionsContainer.getChildren().clear();
				currentTemporaryTouchObject.setGraphicsUpgradeId(-1);
				currentTemporaryTouchObject.setGraphicsUpgradeData("");
				currentUpgrade = null;
			}
		});
		
		box.getChildren().add(guPack);
		VBox.setMargin(guPack, new Insets(0,0,0,10));
		box.getChildren().add(graphicsUpgradeOptionsContainer);
	}
	
	/**
	 * Sizes the preview by multiplying the size of one grid cell by the current spans and then
	 * scaling uniformly so the larger ratio against 450 by 150 becomes exactly 1. For example, a
	 * 100 by 100 cell spanning 2 by 1 gives 200 by 100, ratios 0.444 and 0.667, a divisor of 0.667
	 * and a preview of 300 by 150. Smaller buttons are therefore scaled up as well as down. It
	 * needs a loaded touch object and non-zero start spans.
	 */
	public void updatePreview() 
	{
		double MAX_HEIGHT = 150;
		double MAX_WIDTH = 450;
		
		// One cell's size comes from the real button size divided by the span the button had when
		// it was opened, so changing the spans scales from that single cell.
		double oneSizeX = currentRealButtonWidth/startSpanX;
		double oneSizeY = currentRealButtonHeight/startSpanY;
		
		double width = (int)oneSizeX * currentTemporaryTouchObject.getSpanColumns();
		double height = (int)oneSizeY * currentTemporaryTouchObject.getSpanRows();
		
		double maxedWidth = width / MAX_WIDTH;
	    double maxedHeight = height / MAX_HEIGHT;
	    double lowest = Math.max(maxedWidth, maxedHeight);
	    
		height = height / lowest;
		width = width / lowest;
		
		JavaFXUtils.setNodeExactWidth(preview, (int)width);
	    // The divisor and the truncated cell width are passed along so the preview can scale text
	    // and icons by the same factor as its outline.
	    preview.setVisualsFrom(currentTemporaryTouchObject, (int)width, (int)height, -1, -1, false, lowest, (int)oneSizeX, 0);
	}
	
	/**
	 * Stores the position, then resyncs the controls through updateVisuals before refreshing the
	 * preview; switchTextAlignment and switchBgDirection below follow the same order.
	 */
	protected void switchTextPosition(int textPosition)
	{
		currentTemporaryTouchObject.setTextPosition(textPosition);
		updateVisuals();
		updatePreview();
	}

	protected void switchTextAlignment(int textAlign)
	{
		currentTemporaryTouchObject.setTextAlignment(textAlign);
		updateVisuals();
		updatePreview();
	}
	
	protected void switchBgDirection(int directionType)
	{
		currentTemporaryTouchObject.setBackgroundDirection(directionType);
		updateVisuals();
		updatePreview();
	}

	/**
	 * Builds one tall image describing the button: banner, preview, the on-press, on-event and
	 * on-hold sections that are not empty, and finally every flow template reached through flow
	 * actions. The events list and hold boxes are rebuilt first because reloadActionsAndEvents
	 * only refreshes the selected tab, so they could otherwise be out of date.
	 */
	private WritableImage getSnapshotImage() {
		loadEventsInList(onEventContainer, currentTemporaryTouchObject.getEvents());
		loadOnholdInList();
		
		SnapshotParameters sp = new SnapshotParameters();
		// Every snapshot is painted onto the same dark background color as the hold tab.
		sp.setFill(Color.web("#2a2a2a"));
		
		Image snapshotBanner = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
		Image snapshotBannerClose = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
        
		Image imagePreview = preview.snapshot(sp, null);
		WritableImage imageOnPress = onPressContainer.snapshot(sp, null);
		WritableImage imageOnEvent = onEventContainer.snapshot(sp, null);
		onHoldContent.snapshot(sp, null);
		
		SnapShotBuilder builder = new SnapShotBuilder().addHeader(snapshotBanner);
		
		builder.addButtonPreview(imagePreview, 367, 78);
		builder.addImage(snapshotBannerClose, false);
		
		// Sections are added only for non-empty lists, so a button with no events has no "On
		// Event" title at all.
		if (currentTemporaryTouchObject.getActions().size() > 0) {
			builder.addTitle("On Press");
			builder.addImage(imageOnPress, 10, 0);
		}
		if (currentTemporaryTouchObject.getEvents().size() > 0) {
			builder.addTitle("On Event");
			builder.addImage(imageOnEvent, 10, 0);
		}
		
		if (currentTemporaryTouchObject.getHoldAction() != null || currentTemporaryTouchObject.getHoldChangeVisualAction() != null) {
			builder.addTitle("On Hold");
			if (currentTemporaryTouchObject.getHoldAction() != null) {
				// The hold action's dedicated hold layout is preferred; its general action layout
				// is the fallback when none exists, matching what loadOnholdInList shows.
				Pane actionBody = null;
				actionBody = currentTemporaryTouchObject.getHoldAction().getHoldLayout();
				if (actionBody == null) {
					actionBody = currentTemporaryTouchObject.getHoldAction().getActionLayout(10, 2, 2, 10, 10);
				}
				builder.addSubTitle("Action");
				WritableImage actions = SnapShotBuilder.renderPaneInMemory(actionBody);
				builder.addImage(actions, 20, 0);
				builder.addSpace(10);
			}
			if (currentTemporaryTouchObject.getHoldChangeVisualAction() != null) {
				Pane actionBody =  currentTemporaryTouchObject.getHoldChangeVisualAction().getActionLayout(10, 10, 10, 10, 10);
				VBox actionBox = new VBox();
				actionBox.getChildren().add(actionBody);
				// Attach to a scene so the layout is applied before the snapshot
				new Scene(actionBox, 800, 800);
				WritableImage visuals = actionBody.snapshot(sp, null);
				builder.addSubTitle("Visuals Change");
				builder.addImage(visuals, 20, 0);
				builder.addSpace(10);
				
			}
			
			builder.addSpace(10);
		}
		
		// Collects the flows started by flow actions in both lists, and getAllSubFlows appends the
		// flows they reach in turn, so nested flows are included in the image.
		ArrayList<FlowTemplate> flows = new ArrayList<FlowTemplate>();
		for (BaseAction action : currentTemporaryTouchObject.getActions()) {
			if (action instanceof ExecuteFlowTemplateAction) {
				FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction)action).getFlowId());
				flows.add(newFlow);
				newFlow.getAllSubFlows(flows);
			}
		}
		
		for (BaseAction action : currentTemporaryTouchObject.getEvents()) {
			if (action instanceof ExecuteFlowTemplateAction) {
				FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction)action).getFlowId());
				flows.add(newFlow);
				newFlow.getAllSubFlows(flows);
			}
		}
		
		if (flows.size() > 0) {
			builder.addTitle("Flows");
		}
		
		// Renders each flow id only once, in the order first met, so a flow used twice or reached
		// as a sub-flow is not repeated.
		ArrayList<Integer> flowsRendered = new ArrayList<Integer>();
		for (FlowTemplate flow : flows) {
			if (flowsRendered.contains(flow.getId())) continue;
			flowsRendered.add(flow.getId());
			
			builder.addSubTitle(flow.getName());
			// Levels are computed for the flow's own list so its If and Repeat blocks are
			// indented, and each step is rendered as its own row image.
			ArrayList<ActionListItemInfo> levels = calculateActionsInformation(flow.getFlow(), -1);
			
			for (int i = 0; i < flow.getFlow().size();i++) {
				VBox line = new VBox();
				createActionLineFromAction(line, flow.getFlow(), i, levels.get(i).getLevel(), levels.get(i).isStickToTop(), levels.get(i).getLevelTypes(), 0, levels.get(i).getErrorCode());
				WritableImage actions = SnapShotBuilder.renderPaneInMemory(line);
				builder.addImage(actions, 20, 0);
			}
		}
		
		return builder.getSnapShotImage();
	}

	/**
	 * Deselects everything in the shared selection manager and on both lists, then calls
	 * updateVisuals so the white selection borders disappear.
	 */
	protected void clearSelection() {
		MultiActionSelectManager.getInstance().clearSelected();
		if (currentTemporaryTouchObject != null) {
			for (BaseAction action : currentTemporaryTouchObject.getActions()) {
				action.setSelected(false);
			}	
			
			for (BaseAction action : currentTemporaryTouchObject.getEvents()) {
				action.setSelected(false);
			}
		}
		updateVisuals();
		
	}

	/**
	 * Moves one entry from the dragged index to the target index in both the data list and the row
	 * nodes, for example dragging A from 0 onto 2 in [A, B, C] gives [B, C, A]. Negative indices,
	 * which come from indexOf when the source or target is not a row of this container, and equal
	 * indices do nothing. The selection manager is told the same move so its stored indices stay
	 * valid.
	 */
	private void rotateNodes(VBox root, int indexOfDraggingNode, int indexOfDropTarget, boolean isFinalLocation, int tabIndex) {
		
		if (indexOfDraggingNode < 0 || indexOfDropTarget < 0) {
			return;
		}
		
		if(indexOfDraggingNode == indexOfDropTarget) {
			return;
		}
		
		MultiActionSelectManager.getInstance().changeSelected(indexOfDraggingNode, indexOfDropTarget);

		BaseAction action = null; 
		ArrayList<ActionListItemInfo> levels = null;
		
		if (tabIndex == 1) {
			action = currentTemporaryTouchObject.getEvents().remove(indexOfDraggingNode);
			currentTemporaryTouchObject.getEvents().add(indexOfDropTarget, action);
			// Levels are recalculated after the move, because moving an If or End changes the
			// indentation of the rows in between.
			levels = calculateActionsInformation(currentTemporaryTouchObject.getEvents(), 2);
		} else if (tabIndex == 0) {
			action = currentTemporaryTouchObject.getActions().remove(indexOfDraggingNode);
			currentTemporaryTouchObject.getActions().add(indexOfDropTarget, action);
			levels = calculateActionsInformation(currentTemporaryTouchObject.getActions(), 1);
		}
		
		Node node = root.getChildren().get(indexOfDraggingNode);
		// The moved row is re-rendered at its new index, because its click handlers captured the
		// old index when they were created.
		redoActionLevelRendering((VBox) node, levels.get(indexOfDropTarget), indexOfDropTarget, action, tabIndex);
		root.getChildren().remove(indexOfDraggingNode);
		root.getChildren().add(indexOfDropTarget, node);
		
		// In the events list the row now sitting at the old index is re-rendered as well, so its
		// index, level and closing labels match its new position.
		if (tabIndex == 1) {
			Node lastPlaceNode = root.getChildren().get(indexOfDraggingNode);
			 BaseAction oldAction = currentTemporaryTouchObject.getEvents().get(indexOfDraggingNode);
			 redoActionLevelRendering((VBox) lastPlaceNode, levels.get(indexOfDraggingNode), indexOfDraggingNode, oldAction, tabIndex);
			 root.getChildren().remove(indexOfDraggingNode);
			 root.getChildren().add(indexOfDraggingNode, lastPlaceNode);
		}
	}

	/**
	 * Re-renders an existing row in place with new level information; it is last only when it sits
	 * at the end of its list, which affects closing only for events (tab 1).
	 */
	private void redoActionLevelRendering(VBox node, ActionListItemInfo info, int index, BaseAction action, int tabIndex)
	{
		boolean islastItem = false;
		ArrayList<BaseAction> list = null;
		if (tabIndex == 1) {
			islastItem = (index == currentTemporaryTouchObject.getEvents().size() -1);
			list = currentTemporaryTouchObject.getEvents();
		} else if (tabIndex == 0) {
			islastItem = (index == currentTemporaryTouchObject.getActions().size() -1);
			list = currentTemporaryTouchObject.getActions();
		}
		
		createActionLineFromAction(node, list, index, info.getLevel(), islastItem, info.getLevelTypes(), tabIndex, info.getErrorCode());
	}
	
	/**
	 * Appends a row at the end of the container with the same drag handling.
	 */
	private void addWithDragging(VBox root, VBox line, int tabIndex) {
		addWithDragging(root, line, -1, tabIndex);
	}
			
	/**
	 * Wires a row for full press-drag-release gestures: startFullDrag lets other rows receive
	 * MouseDragEvents, entering a row reorders the list live, and releasing does a final move and
	 * rebuilds the whole list. An index of -1 appends the row, any other index inserts it there.
	 */
	private void addWithDragging(VBox root, VBox box, int index, int tabIndex) {
		
		box.setOnDragDetected(new EventHandler<MouseEvent>(){

			@Override
			public void handle(MouseEvent event) 
			{
				box.startFullDrag();
			}
		});

		box.setOnMouseDragEntered(new EventHandler<MouseDragEvent>() {

			@Override
			public void handle(MouseDragEvent event) {
				int indexOfDraggingNode = root.getChildren().indexOf(event.getGestureSource());
				int indexOfDropTarget = root.getChildren().indexOf(box);
				rotateNodes(root, indexOfDraggingNode, indexOfDropTarget, false, tabIndex);
			}
		});

		box.setOnMouseDragReleased(new EventHandler<MouseDragEvent>() {

			@Override
			public void handle(MouseDragEvent event) {
				box.setStyle("");
				
				int indexOfDraggingNode = root.getChildren().indexOf(event.getGestureSource());
				int indexOfDropTarget = root.getChildren().indexOf(box);
				
				rotateNodes(root, indexOfDraggingNode, indexOfDropTarget, true, tabIndex);
				
				// Consuming the release stops the container's own release handler from moving the
				// row to the end of the list.
				event.consume();
				reloadActionsAndEvents();
				
			}
		});
		
		if (index == -1) {
			root.getChildren().add(box);
		} else {
			root.getChildren().add(index, box);
		}
		
	}

	/**
	 * Builds a menu whose entries depend on the clicked row (action and index are null and -1 for
	 * empty space), on how many actions are multi-selected, and on whether anything has been
	 * copied. Single-row commands such as move, edit and delete appear only when no
	 * multi-selection exists, while copy, duplicate and delete act on the selection when there is
	 * one.
	 */
	private ContextMenu createActionContextMenu(BaseAction action, int index, int tabIndex)
	{
		ContextMenu contextMenu = new ContextMenu();
		
		if (action != null && MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
			MenuItem moveToTopItem = new MenuItem();
			moveToTopItem.setText(Messages.getString("ActionsMenu_move_to_top"));
			
			moveToTopItem.setOnAction(event -> {
				if (tabIndex == 1) {
					// Uses the index captured when the row was rendered, then updateVisuals
					// rebuilds the list so every row gets its new index.
					currentTemporaryTouchObject.getEvents().remove(index);
					currentTemporaryTouchObject.getEvents().add(0, action);
					updateVisuals();
				} else {
					currentTemporaryTouchObject.getActions().remove(index);
					currentTemporaryTouchObject.getActions().add(0, action);
					updateVisuals();
				}
			});
			contextMenu.getItems().add(moveToTopItem);
			
			MenuItem moveToBottomItem = new MenuItem();
			moveToBottomItem.setText(Messages.getString("ActionsMenu_move_to_bottom"));
			moveToBottomItem.setOnAction(event -> {
				if (tabIndex == 1) {
					currentTemporaryTouchObject.getEvents().remove(index);
					currentTemporaryTouchObject.getEvents().add(action);
					updateVisuals();
				} else {
					currentTemporaryTouchObject.getActions().remove(index);
					currentTemporaryTouchObject.getActions().add(action);
					updateVisuals();
				}
			});
			contextMenu.getItems().add(moveToBottomItem);
			
			contextMenu.getItems().add(new SeparatorMenuItem());
		}
		
		if (index != -1) {
			MenuItem copyItem = new MenuItem();
			copyItem.setText(Messages.getString("ActionsMenu_copy_all_actions"));
			copyItem.setOnAction(event -> {
				if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
					MultiActionSelectManager.getInstance().copyAllSelected();
					clearSelection();
				} else {
					// With no selection, only this row is copied, stored as its index together
					// with its JSON form.
					MultiActionSelectManager.getInstance().copy(new SelectedAction(index, action.toJsonString()));
				}
			});
			contextMenu.getItems().add(copyItem);
		}
		
		if (MultiActionSelectManager.getInstance().getCopiedCount() > 0) {
			MenuItem pasteItem = new MenuItem();
			pasteItem.setText(Messages.getString("ActionsMenu_paste_all_actions"));
			pasteItem.setOnAction(event -> {
				// Pastes into the list of this menu's tab at the clicked index; the empty-space
				// menu passes -1.
				MultiActionSelectManager.getInstance().pasteInto(currentTemporaryTouchObject, tabIndex, index);
				updateVisuals();
			});
			contextMenu.getItems().add(pasteItem);
		}
		
		if (action != null) {
			MenuItem editItem = new MenuItem();
			editItem.setText(Messages.getString("ActionsMenu_duplicate_all_actions"));
			editItem.setOnAction(event -> {
				if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
					MultiActionSelectManager.getInstance().duplicateSelected(currentTemporaryTouchObject, tabIndex, index);
					clearSelection();
				} else {
					SelectedAction actionToDuplicate = new SelectedAction(index, action.toJsonString());
					MultiActionSelectManager.getInstance().duplicateInto(actionToDuplicate, currentTemporaryTouchObject, tabIndex, index);
				}
				updateVisuals();
			});
			contextMenu.getItems().add(editItem);
		}
		
		if (action != null && action.isEditable() && MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
			MenuItem editItem = new MenuItem();
			editItem.setText("Edit");
			editItem.setOnAction(event -> {
				if (action.isEditable()) {
					EditActionFactory.show(action, parentStage);
				}
			});
			contextMenu.getItems().add(editItem);
		}
		
		if (action != null && MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
			MenuItem deleteItem = new MenuItem();
			deleteItem.setText(Messages.getString("ActionsMenu_delete_action"));
			deleteItem.setOnAction(event -> {
				if(MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_action"))) {
					
					if (tabIndex == 1) {
						
						// Finds the action by identity rather than by the captured index, runs the
						// delete animation on its row, and only when the animation finishes
						// removes the row and the action at that position and rebuilds the list.
						for (int i = 0; i < currentTemporaryTouchObject.getEvents().size(); i++) {
							if (currentTemporaryTouchObject.getEvents().get(i) == action) {
								final int indx = i;
								
								Tools.startActionDelete(onEventContainer.getChildren().get(indx), new Runnable() {
									
									@Override
									public void run() {
										onEventContainer.getChildren().remove(indx);
										currentTemporaryTouchObject.removeEvent(indx);
										reloadActionsAndEvents();
									}
								});
								
								break;
							}
						}
					} else {
						for (int i = 0; i < currentTemporaryTouchObject.getActions().size(); i++) {
							if (currentTemporaryTouchObject.getActions().get(i) == action) {
								final int indx = i;
							
								Tools.startActionDelete(onPressContainer.getChildren().get(indx), new Runnable() {
									
									@Override
									public void run() {
										onPressContainer.getChildren().remove(indx);
										currentTemporaryTouchObject.removeAction(indx);
										reloadActionsAndEvents();

									}
								});

								break;
							}
						}
					}
				}
			});
			contextMenu.getItems().add(deleteItem);
		}
		
		if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
			MenuItem delItem = new MenuItem();
			delItem.setText(Messages.getString("ActionsMenu_remove_all_actions"));
			delItem.setOnAction(event -> {
				if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_all_selected_actions"))) {
					MultiActionSelectManager.getInstance().deleteAllSelected(currentTemporaryTouchObject, tabIndex);
					updateVisuals();
				}
			});
			contextMenu.getItems().add(delItem);
		}
		
		// Delete-all is offered only when the list of this tab has at least one entry and nothing
		// is multi-selected.
		boolean canRemove = false;
		if (tabIndex == 1) {
			canRemove = currentTemporaryTouchObject.getEvents().size() > 0;
		} else {
			canRemove = currentTemporaryTouchObject.getActions().size() > 0;
		}
		
		if (canRemove && MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
			contextMenu.getItems().add(new SeparatorMenuItem());
			
			MenuItem deleteAllActions = new MenuItem();
			deleteAllActions.setText(Messages.getString("ActionsMenu_delete_all_action"));
			deleteAllActions.setStyle("-fx-text-fill: #ff0000;");
			deleteAllActions.setOnAction(event -> {
				if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_all_actions"))) {
					if (tabIndex == 1) {
						currentTemporaryTouchObject.clearEvents();
					} else {
						currentTemporaryTouchObject.clearActions();
					}
					updateVisuals();
				}
			});
			
			contextMenu.getItems().add(deleteAllActions);
		}
		
		return contextMenu;
	}
	
	/**
	 * Fills the two hold boxes from the object: when an action exists its layout replaces the
	 * dashed placeholder and gets double-click editing and a right-click menu; otherwise the
	 * placeholder label and its dashed style, 100 px height and 480 px minimum width are restored.
	 */
	private void loadOnholdInList() {
		
		if (actionContainer != null) {
			actionContainer.getChildren().clear();
			if (currentTemporaryTouchObject.getHoldAction() != null) {

				Pane actionBody = null;
				
				// The hold-specific layout is preferred, with the general action layout used when
				// there is none.
				actionBody = currentTemporaryTouchObject.getHoldAction().getHoldLayout();
				if (actionBody == null) {
					actionBody = currentTemporaryTouchObject.getHoldAction().getActionLayout(10, 2, 2, 10, 10);
				}
				
				actionBody.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event)
				{
					if (event.getClickCount() > 1 && event.getButton() == MouseButton.PRIMARY) {
						EditActionFactory.show(currentTemporaryTouchObject.getHoldAction(), parentStage);
					} else if(event.getButton() == MouseButton.SECONDARY){
						createHoldActionContextMenu(false).show(parentStage.getScene().getWindow(), event.getScreenX(), event.getScreenY());
						event.consume();
					}
				}
				});
				
				actionContainer.getChildren().add(actionBody);
				actionContainer.setStyle("");
				actionContainer.setAlignment(Pos.CENTER_LEFT);
				VBox.setMargin(actionContainer, new Insets(0.0, 30.0, 0.0, 30.00));
			} else {
				
				Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_action"));
				noActionLbl.setStyle("-fx-text-fill: #cccccc;" + 
						   "-fx-font-size: 16px;"  + 
			               "-fx-font-family: 'Oswald';");
				actionContainer.getChildren().add(noActionLbl);
				actionContainer.setStyle("-fx-border-color: #777777;" + 
						 				 "-fx-border-width: 4px;" +
						 				 "-fx-border-style: dashed;" +
										 "-fx-border-radius: 10px;" +
										 "-fx-pref-height: 100px;" + 
										 "-fx-min-width: 480px;");
				actionContainer.setAlignment(Pos.CENTER);
			}
		}
		
		if (visualsContainer != null) {
			visualsContainer.getChildren().clear();
			if (currentTemporaryTouchObject.getHoldChangeVisualAction() != null) {

				Pane actionBody = currentTemporaryTouchObject.getHoldChangeVisualAction().getActionLayout(10, 10, 10, 10, 10);
				actionBody.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event)
				{
					if (event.getClickCount() > 1 && event.getButton() == MouseButton.PRIMARY) {
						EditActionFactory.show(currentTemporaryTouchObject.getHoldChangeVisualAction(), parentStage);
					} else if(event.getButton() == MouseButton.SECONDARY){
						createHoldActionContextMenu(true).show(parentStage.getScene().getWindow(), event.getScreenX(), event.getScreenY());
						event.consume();
					}
				}
				});

				visualsContainer.getChildren().add(actionBody);
				visualsContainer.setStyle("");
				visualsContainer.setAlignment(Pos.CENTER_LEFT);
				VBox.setMargin(visualsContainer, new Insets(0.0, 30.0, 0.0, 30.00));
			} else {
				
				Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_visuals"));
				noActionLbl.setStyle("-fx-text-fill: #cccccc;" + 
						   "-fx-font-size: 16px;"  + 
			               "-fx-font-family: 'Oswald';");
				visualsContainer.getChildren().add(noActionLbl);
				visualsContainer.setStyle("-fx-border-color: #777777;" + 
						 				 "-fx-border-width: 4px;" +
						 				 "-fx-border-style: dashed;" +
										 "-fx-border-radius: 10px;" +
										 "-fx-pref-height: 100px;" + 
										 "-fx-min-width: 480px;");
				visualsContainer.setAlignment(Pos.CENTER);
			}
		}
	}	
	
	/**
	 * Rebuilds an events list: each event row is rendered as tab 1 with event-list levels, wired
	 * for dragging, and followed by a closing label unless the last entry is one of the three
	 * dynamic events, which do not open a block. An empty list shows a dashed hint instead.
	 */
	private void loadEventsInList(VBox parentList, ArrayList<BaseAction> actions) {
		
		parentList.getChildren().clear();
		
		
			ArrayList<ActionListItemInfo> levels = calculateActionsInformation(actions, 2);
				
			for (int i = 0; i < actions.size();i++) {
				
				VBox line = new VBox();
				int tabIndex = 1;
				createActionLineFromAction(line, actions, i, levels.get(i).getLevel(), i==actions.size()-1, levels.get(i).getLevelTypes(), tabIndex, levels.get(i).getErrorCode());
				addWithDragging(parentList, line, tabIndex);
			}
			
			if (actions.size() < 1) {
				Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_events_added"));
				noActionLbl.setStyle("-fx-text-fill: #cccccc;" +
									 "-fx-font-size: 16px;" + 
									 "-fx-font-family: 'Oswald';");
				noActionLbl.setWrapText(true);
				HBox.setMargin(noActionLbl, new Insets(20.0, 20.0, 20.0, 20.00));
				HBox noActionsIndicator = new HBox();
				noActionsIndicator.getChildren().add(noActionLbl);
				noActionsIndicator.setStyle("-fx-border-color: #777777;" + 
						 					 "-fx-border-width: 4px;" +
						 					 "-fx-border-style: dashed;" +
											 "-fx-border-radius: 10px;" +
											 "-fx-pref-height: 100px;" );
				noActionsIndicator.setAlignment(Pos.CENTER);
				parentList.getChildren().add(noActionsIndicator);
				VBox.setMargin(noActionsIndicator, new Insets(30.0, 20.0, 20.0, 20.00));
			} else {
				
				BaseAction action = actions.get(actions.size()-1);
				
				if (!(action instanceof OnObsCPUToTextEvent ) 
					&& !(action instanceof AutoUpdaterEvent ) 
					&& !(action instanceof OnSourceOutputToIconEvent) ) {
					
					// The closing label takes the primary color of an OnButtonChangeEvent, so it
					// matches the event blocks above it.
					String colorClosure = ColorUtil.getHexStringFromColor(new OnButtonChangeEvent().getColorPrimary());
					Label bottomCloser = new Label("");
	 				bottomCloser.setStyle("-fx-background-color: " + colorClosure + ";" +
	 	 	 				  "-fx-background-radius: 0 0 10 10;" +
	 	 	 				  " -fx-pref-height: 14px;" + 
	 	 	 				  " -fx-pref-width: 250px;" +
	 	 	 				  "-fx-text-fill: #ffffff;");
	 				parentList.getChildren().add(bottomCloser);
				} 
				

			}
	}
	
	/**
	 * Makes one pass over the list, tracking the current nesting level and a stack of block kinds
	 * (0 for If and Else, 1 for Repeat, 2 for If File, 4 for Hold Key). Openers record the level
	 * and stack before pushing, closers pop before recording, so both ends of a block line up; for
	 * example [If, Beep, EndIf] gives levels 0, 1, 0, with Beep carrying the bar list [0]. Events
	 * reset the level to 0 and, unless they are dynamic, open a block at level 1.
	 */
	private ArrayList<ActionListItemInfo> calculateActionsInformation(ArrayList<BaseAction> actions, int typeOfActionList) {
		
		ArrayList<ActionListItemInfo> info = new ArrayList<ActionListItemInfo>();
		
		for (BaseAction action : actions) {
			info.add(new ActionListItemInfo());
		}
		
		int currentLevel = 0;
		
		ArrayList<Integer> levelType = new ArrayList<Integer>();
		
		for (int i = 0; i < actions.size(); i++) {
			
			int nextIndex = i+1;
			
			if (actions.get(i) instanceof LogicIfAction) {
				
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);
				currentLevel++;
				
				levelType.add(0);
				info.get(i).setStickToTop(false);
				
			} else if (actions.get(i) instanceof IfFileAction) {
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);
				currentLevel++;
				
				levelType.add(2);
				info.get(i).setStickToTop(false);
			} else if (actions.get(i) instanceof LogicEndIfAction) {
				currentLevel--;
				
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);
			} else if (actions.get(i) instanceof EndIfFileAction) {
				currentLevel--;
				
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);
			} else if (actions.get(i) instanceof LogicElseAction) {
				
				// An Else met at level 0 has no open If and is marked with error code 10.
				if (currentLevel == 0) {
					info.get(i).setErrorCode(10);
				}
				
				// Else closes the If branch and opens a new one at the same level, so it is drawn
				// at the If's indentation with the branch's bars around it.
				currentLevel--;
				
				info.get(i).setLevel(currentLevel);
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);
				
				levelType.add(0);
				
				currentLevel++;
				info.get(i).setStickToTop(false);
			} else if (actions.get(i) instanceof LogicRepeatAmountAction) {
				
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);
				currentLevel++;
				
				levelType.add(1);
				info.get(i).setStickToTop(false);
			} else if (actions.get(i) instanceof LogicRepeatAmountEndAction) {
				currentLevel--;
				
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);
			} else if (actions.get(i) instanceof HoldKeyPressAction) {
				
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);
				currentLevel++;
				
				levelType.add(4);
				info.get(i).setStickToTop(false);
				
				// A Hold Key start gets error code 30 when no end with the same id exists anywhere
				// in the list, and code 0 otherwise.
				if (analyseHoldKeyHasEnd(((HoldKeyPressAction)actions.get(i)).getId(), actions) == false) {
					info.get(i).setErrorCode(30);
				} else {
					info.get(i).setErrorCode(0);
				}
			} else if (actions.get(i) instanceof HoldKeyPressEndAction) {
				currentLevel--;
				
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);
			} else if (actions.get(i) instanceof CommentAction && actions.size() > nextIndex && actions.get(nextIndex).isEvent()) {
				currentLevel--;
				info.get(i).setLevel(0);
				info.get(i).setStickToTop(false);
				decrementLevelType(levelType);
			} else if (actions.get(i).isEvent()) {
				
				decrementLevelType(levelType);
				
				currentLevel = 0;
				info.get(i).setLevel(currentLevel);
				
				if (actions.get(i) instanceof AutoUpdaterEvent || actions.get(i) instanceof OnObsCPUToTextEvent || actions.get(i) instanceof OnSourceOutputToIconEvent) {
					//Do nothing for Dynamic events
				} else {
					currentLevel = 1;
					info.get(i).setStickToTop(false);
					levelType.add(0);
				}
			} else {
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(true);
				info.get(i).copyLevelTypes(levelType);
			}
		}
		
		// Blocks still open at the end flag If actions from the top, one per open level, with
		// error code 11; for example [If, Beep] ends at level 1 and marks the If. In the events
		// list the event itself leaves the level at 1, which is why createActionLineFromAction
		// ignores code 11 for tab 1.
		if (currentLevel > 0) { //Events do not have to be closed so no need to worry.
			for (int i = 0; i < info.size(); i++) { 
				if (actions.get(i) instanceof LogicIfAction) {
					info.get(i).setErrorCode(11);
					
					currentLevel--;
					if (currentLevel == 0) break;
				}
				}
			}
		
		return info;
	}
	
	/**
	 * Renders one row into lineContainer, which is cleared first so rotateNodes can re-render a
	 * row it reuses. It stores the error code and level on the action, wires clicks, works out
	 * whether an event closer goes above the row, applies the corner and margin rules, and places
	 * the level bars, the error indicator and the action layout side by side.
	 */
	private VBox createActionLineFromAction(VBox lineContainer, ArrayList<BaseAction> actions, int index, int level, boolean isLastAction, ArrayList<Integer> levels, int tabIndex, int errorCode) {
		
		int actionMarginBelow = 0;
		
		final BaseAction action = actions.get(index);
		BaseAction previousAction = null;
		
		if (index > 0) {
			previousAction = actions.get(index-1);
		}
		
		BaseAction nextAction = null;
		
		if (index < actions.size()-1) {
			nextAction = actions.get(index+1);
		}
		// Codes computed for the list are copied onto the action: 0 resets If, Else and Hold Key
		// actions, 10 and 30 are set on the action type that produced them, and 11 is set only
		// outside the events tab.
		switch (errorCode) {
			case 0:
				if (action instanceof LogicElseAction) {
					((LogicElseAction)action).setErrorCode(0);
				} else if (action instanceof LogicIfAction) {
					((LogicIfAction)action).setErrorCode(0);
				}  else if (action instanceof HoldKeyPressAction) {
					((HoldKeyPressAction)action).setErrorCode(0);
				}
				break;	
			case 10:
				((LogicElseAction)action).setErrorCode(10);
				break;
			case 11:
				if (tabIndex != 1) {
					((LogicIfAction)action).setErrorCode(11);
				}
				break;
			case 30:
				((HoldKeyPressAction)action).setErrorCode(30);
				break;
		}
		
		action.setLevel(level);
		
		lineContainer.getChildren().clear();
		
		if (tabIndex == 1) {
			action.setIsUsedInEvent(true);
		}
		// Right click opens the row menu; Ctrl-click (Cmd on macOS) toggles this action's
		// selection, tells the selection manager, and redraws so the border appears or disappears.
		lineContainer.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) 
			{
				if(event.getButton() == MouseButton.SECONDARY){
					createActionContextMenu(action, index, tabIndex).show(parentStage.getScene().getWindow(), event.getScreenX(), event.getScreenY());
					event.consume();
				} else if (event.getButton() == MouseButton.PRIMARY) {
					boolean isCtrlDown = event.isControlDown();
					
					if (OSUtils.isMacOs()) {
						isCtrlDown = event.isMetaDown();
					}
					if (isCtrlDown) {
						
						action.setSelected(!action.isSelected());
						MultiActionSelectManager.getInstance().updateSelected(index, action, tabIndex);
						
						event.consume();
						updateVisuals();
					}
				}
			}
		});
		// The double-click filter is added only once per container, marked by the "eventSet" id,
		// so re-rendering a reused row does not stack filters; a double click without Ctrl or Cmd
		// opens the edit window.
		if (lineContainer.getId() == null) {
			lineContainer.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event)
				{
					boolean isCtrlDown = event.isControlDown();
					
					if (OSUtils.isMacOs()) {
						isCtrlDown = event.isMetaDown();
					}
					if (event.getClickCount() > 1 && isCtrlDown == false) {
						EditActionFactory.show(action, parentStage );
					}
				}
			});
			lineContainer.setId("eventSet");
		}
		

		
		// An event row gets a closing label above it when something other than a comment or a
		// dynamic event comes before it, which ends the previous event's block.
		boolean shouldCloseEventBefore = false;
		boolean shouldCloseEventAfter = false;
		if (action.isEvent()) {
			shouldCloseEventBefore = true;
			if (previousAction == null) {
				shouldCloseEventBefore = false;
			} else if (previousAction instanceof CommentAction) {
				//Do not close if comment is before event, usually the line above will reset
				shouldCloseEventBefore = false;
			} else {
				shouldCloseEventBefore = !(previousAction instanceof OnObsCPUToTextEvent) && !(previousAction instanceof AutoUpdaterEvent) && !(previousAction instanceof OnSourceOutputToIconEvent);
			}
		}
		
		// A comment right before an event closes the block above it instead of the event doing so,
		// unless the entry before the comment is a dynamic event.
		if (action instanceof CommentAction) {
			//Do not close if comment is before event, usually the line above will reset
			
			if (previousAction == null) {
				shouldCloseEventBefore = false;
			} else if (nextAction == null) {
				shouldCloseEventAfter = false;
			} else {
				if (nextAction.isEvent()) {
					shouldCloseEventBefore = !(previousAction instanceof OnObsCPUToTextEvent) && !(previousAction instanceof AutoUpdaterEvent) && !(previousAction instanceof OnSourceOutputToIconEvent);
				}
			}
		}
		
		// Dynamic events leave 20 px below their row, because they are not drawn as blocks with a
		// closing label.
		if (action instanceof OnObsCPUToTextEvent || action instanceof AutoUpdaterEvent || action instanceof OnSourceOutputToIconEvent  ) {
			actionMarginBelow = 20;
		}
		
		if (isLastAction == true && tabIndex == 1 && !(action instanceof OnObsCPUToTextEvent) && !(action instanceof AutoUpdaterEvent) && !(action instanceof OnSourceOutputToIconEvent)) {
			//Close event, as it is last item in page! 
			shouldCloseEventAfter = true;
		}
		
		Hyperlink errorLabel = new Hyperlink();
		errorLabel.getStyleClass().add("ActionErrorIndicator");
		errorLabel.setBorder(Border.EMPTY);
		errorLabel.setPadding(new Insets(4,0,4,0));
		// For error 11 the user can ask for a fix, which appends a LogicEndIfAction to the
		// selected tab's list and rebuilds it; other errors only show the action's message.
		errorLabel.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				
				if (errorCode == 11) {
					int result = MessageUtil.showFixOrOKMessage(action.getInvalidMessage());
				
					if (result == MessageUtil.RESULT_FIX) {
						System.err.println("Trying to auto fix issue");
						
						createAndAddAction(LogicEndIfAction.class, null);
						reloadActionsAndEvents();
					}
				} else {
					MessageUtil.showInfoMessage(Messages.getString("Action.msg_title_action_not_correct"), action.getInvalidMessage());
				}
			}
		});

		// The error indicator takes 50 by 36 px only when the action is invalid; otherwise it
		// collapses to zero width.
		if (!action.isValid()) {
			JavaFXUtils.setNodeExactWidth(errorLabel, 50);
			JavaFXUtils.setNodeExactHeight(errorLabel, 36);
		} else {
			JavaFXUtils.setNodeExactWidth(errorLabel, 0);
		}
		
		int overrideRadius = 0;
		
		// Actions without user data get a 10 px corner radius override; actions with user data get
		// 0.
		if (action.getUserDataString() == null || action.getUserDataString().trim().isEmpty()) {
			overrideRadius = 10;
		}
		
		
		int overrideRadiusLeftTop = 10;
		int overrideRadiusLeftBottom = 10;
		int topMargin = 2;
		int bottomMargin = 2;
		
		// Block openers flatten the bottom-left corner and drop the bottom margin so the block's
		// body joins them, Else flattens both left corners, and closers flatten the top-left
		// corner and leave 4 px below.
		if (action instanceof LogicIfAction) {
			overrideRadiusLeftBottom = 0;
			bottomMargin = 0;
		} else if (action instanceof IfFileAction) {
			overrideRadiusLeftBottom = 0;
			bottomMargin = 0;
		} else if (action instanceof LogicRepeatAmountAction) {
			overrideRadiusLeftBottom = 0;
			bottomMargin = 0;
		} else if (action instanceof HoldKeyPressAction) {
			overrideRadiusLeftBottom = 0;
			bottomMargin = 0;
		} else if (action instanceof LogicElseAction) {
			overrideRadiusLeftBottom = 0;
			overrideRadiusLeftTop = 0;
			topMargin = 0;
			bottomMargin = 0;
		} else if (action instanceof LogicEndIfAction) {
			overrideRadiusLeftTop = 0;
			bottomMargin = 4;
			topMargin = 0;
		} else if (action instanceof EndIfFileAction) {
			overrideRadiusLeftTop = 0;
			bottomMargin = 4;
			topMargin = 0;
		} else if (action instanceof LogicRepeatAmountEndAction) {
			overrideRadiusLeftTop = 0;
			bottomMargin = 4;
			topMargin = 0;
		} else if (action instanceof HoldKeyPressEndAction) {
			overrideRadiusLeftTop = 0;
			bottomMargin = 4;
			topMargin = 0;
		} else if (action.isEvent()) {
			bottomMargin = 0;
		}

		String colorClosure = ColorUtil.getHexStringFromColor(new OnButtonChangeEvent().getColorPrimary());
		Label topCloser = new Label("");
		topCloser.setStyle("-fx-background-color: " + colorClosure + ";" +
	 	 				  "-fx-background-radius: 0 0 10 10;" +
	 	 				  " -fx-pref-height: 14px;" + 
	 	 				  " -fx-pref-width: 250px;" +
	 	 				  "-fx-text-fill: #ffffff;");
		
		Label bottomCloser = new Label("");
 		bottomCloser.setStyle("-fx-background-color: " + colorClosure + ";" +
 	 				  "-fx-background-radius: 0 0 10 10;" +
 	 				  " -fx-pref-height: 14px;" + 
 	 				  " -fx-pref-width: 250px;" +
 	 				  "-fx-text-fill: #ffffff;");
		
		Pane line = null;
		// The layout also receives the number of open blocks, so it can make room for the bars
		// drawn in front of it.
		line = action.getActionLayout(overrideRadius, topMargin, bottomMargin, overrideRadiusLeftTop, overrideRadiusLeftBottom, errorLabel, levels.size());
		
		HBox parentIndicator = new HBox(0.0);
		parentIndicator.getChildren().clear();
		// Draws one 20 px bar per open block, colored by the theme's primary color for that block
		// kind and bound to the row's height so the bars join vertically from row to row.
		if (levels != null) {
			int type = -1;
			Label part;
			String color = "";
			for (Integer integer: levels) {
				type = integer;
				part = new Label("");
				part.setPrefWidth(20);
				part.setMaxWidth(20);
				part.setMinWidth(20);
				color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
				part.setStyle("-fx-background-color: " + color + ";");
				parentIndicator.getChildren().add(part);
				HBox.setMargin(part, new Insets(0, 2, 0, 0));
				part.minHeightProperty().bind(lineContainer.heightProperty());
				part.maxHeightProperty().bind(lineContainer.heightProperty());
				part.prefHeightProperty().bind(lineContainer.heightProperty());
			}
		}
		
		HBox container = new HBox(0.0);
		
		// Selected actions get a 3 px white rounded border on their layout.
		if (action.isSelected()) {
			line.setStyle("-fx-border-width: 3px;" +
					 	  "-fx-border-radius: 10px;" +
		 	 			  "\t-fx-border-color: #ffffff;");
		}

		container.getChildren().addAll(parentIndicator, errorLabel, line);
		
		// The closing label for the previous event goes above the row, 20 px clear of it.
		if (shouldCloseEventBefore) {
			lineContainer.getChildren().add(topCloser);
			VBox.setMargin(topCloser, new Insets(0,0,20,0));
		}
		lineContainer.getChildren().add(container);
		VBox.setMargin(container, new Insets(0,0,actionMarginBelow,0));
		
		return lineContainer;
	}

	/**
	 * Rebuilds only the list of the selected tab: tab 0 renders the actions with action-list
	 * levels and a hint when empty, tab 1 delegates to loadEventsInList, and tab 2 to
	 * loadOnholdInList. actionsPane must exist before this runs.
	 */
	public void reloadActionsAndEvents() {
		
		if (onPressContainer != null && actionsPane.getSelectionModel().getSelectedIndex() == 0) {
			onPressContainer.getChildren().clear();
			
			ArrayList<ActionListItemInfo> levels = calculateActionsInformation(currentTemporaryTouchObject.getActions(), 1);
				
			for (int i = 0; i < currentTemporaryTouchObject.getActions().size();i++) {
				
				VBox line = new VBox();
				int tabIndex = 0;
				// The stick-to-top flag fills the last-action argument here;
				// createActionLineFromAction uses that argument only for the events tab.
				createActionLineFromAction(line, currentTemporaryTouchObject.getActions(), i, levels.get(i).getLevel(), levels.get(i).isStickToTop(), levels.get(i).getLevelTypes(), tabIndex, levels.get(i).getErrorCode());
				addWithDragging(onPressContainer, line, tabIndex);
			}

			if (currentTemporaryTouchObject.getActions().size() < 1) {
				Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_actions_added"));
				noActionLbl.setStyle("-fx-text-fill: #cccccc;" + 
									       "-fx-font-size: 16px;"  + 
						                   "-fx-font-family: 'Oswald';");
				noActionLbl.setWrapText(true);
				HBox.setMargin(noActionLbl, new Insets(20.0, 20.0, 20.0, 20.00));
				HBox noActionsIndicator = new HBox();
				noActionsIndicator.getChildren().add(noActionLbl);
				noActionsIndicator.setStyle("-fx-border-color: #777777;" + 
						 					 "-fx-border-width: 4px;" +
						 					 "-fx-border-style: dashed;" +
											 "-fx-border-radius: 10px;" +
											 "-fx-pref-height: 100px;" );
				noActionsIndicator.setAlignment(Pos.CENTER);
				onPressContainer.getChildren().add(noActionsIndicator);
				VBox.setMargin(noActionsIndicator, new Insets(30.0, 20.0, 20.0, 20.00));
			}
		}
		
		if (onEventContainer != null && actionsPane.getSelectionModel().getSelectedIndex() == 1) {
			loadEventsInList(onEventContainer, currentTemporaryTouchObject.getEvents());
		}
		
		if (onHoldContent != null && actionsPane.getSelectionModel().getSelectedIndex() == 2) {
			loadOnholdInList();
		}
	}

	/**
	 * Offers delete with confirmation for either hold slot, Edit always for the visuals change,
	 * and Edit for the hold action only when that action is editable.
	 */
	private ContextMenu createHoldActionContextMenu(boolean isChangeVisualAction)
	{
		ContextMenu contextMenu = new ContextMenu();
		
		MenuItem deleteItem = new MenuItem();
		deleteItem.setText(Messages.getString("ActionsMenu_delete_action"));
		deleteItem.setOnAction(event -> {
			if(MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_action"))) {
				if (isChangeVisualAction) {
					currentTemporaryTouchObject.setHoldChangeVisualAction(null);
				} else {
					currentTemporaryTouchObject.setHoldAction(null);
				}
				updateVisuals();
			}
		});
		contextMenu.getItems().add(deleteItem);
		
		if (isChangeVisualAction) {
			MenuItem editItem = new MenuItem();
			editItem.setText("Edit");
			editItem.setOnAction(event -> {
				EditActionFactory.show(currentTemporaryTouchObject.getHoldChangeVisualAction(), parentStage);
			});
			contextMenu.getItems().add(editItem);
		} else {
			BaseAction action = currentTemporaryTouchObject.getHoldAction();
			if (action != null && action.isEditable()) {
				MenuItem editItem = new MenuItem();
				editItem.setText("Edit");
				editItem.setOnAction(event -> {
					EditActionFactory.show(action, parentStage);
				});
				contextMenu.getItems().add(editItem);
			}
		}

		
		return contextMenu;
	}
	
	/**
	 * Pops the innermost block kind; on an empty stack it does nothing, so an unmatched closer
	 * does not throw.
	 */
	private void decrementLevelType(ArrayList<Integer> levelType) {

		if (levelType.size() > 0) {

			levelType.remove(levelType.size()-1);
		}
	
	}

	/**
	 * Searches the whole list, ignoring position, for an end action whose id matches ignoring
	 * case, so an end placed before its start still counts.
	 */
	private boolean analyseHoldKeyHasEnd(String id,ArrayList<BaseAction> actions) {

			for (BaseAction action : actions) {
				if (action instanceof HoldKeyPressEndAction) {
					HoldKeyPressEndAction endaction = (HoldKeyPressEndAction)action;
					if (endaction.getId().equalsIgnoreCase(id)) {
						return true;
					}
				}
			}
			return false;
		
	}

	/**
	 * A class whose direct superclass is Stage or TPStage is opened as a window that builds the
	 * action itself. Any other class is instantiated as an action, and If, If File and Repeat get
	 * their matching end added right after them, so new blocks start closed. A null class does
	 * nothing.
	 */
	public void startAddAction(ActionInfo actionInfo)
	{
		if (actionInfo.getActionWindowClass() != null) {
			if (actionInfo.getActionWindowClass().getSuperclass() == Stage.class 
					|| actionInfo.getActionWindowClass().getSuperclass() == TPStage.class) {
				runAddActionByClass(actionInfo.getActionWindowClass(), actionInfo.getArgs());
				return;
			}
			
			//Create and add
			createAndAddAction(actionInfo.getActionWindowClass(), actionInfo.getArgs());
			
			if (actionInfo.getActionWindowClass() == LogicIfAction.class) {
				createAndAddAction(LogicEndIfAction.class, actionInfo.getArgs());
			} else if (actionInfo.getActionWindowClass() == IfFileAction.class) {
				createAndAddAction(EndIfFileAction.class, actionInfo.getArgs());
			} else if (actionInfo.getActionWindowClass() == LogicRepeatAmountAction.class) {
				createAndAddAction(LogicRepeatAmountEndAction.class, actionInfo.getArgs());
			}
		}
	}

	/**
	 * Instantiates the action through its public no-argument constructor and then applies
	 * positional arguments by type; PluginAction needs entries 0 to 8 and reads 9 to 13 only when
	 * present and non-null. Events go to the events list and switch to the events tab, other
	 * actions go to the selected tab through addAction. Any failure, such as a missing
	 * constructor, a failed cast or a too-short argument array, is logged and nothing is added.
	 */
	private void createAndAddAction(Class<?> actionClass, Object[] args)
	{
		try {
			Constructor<?> cons = actionClass.getConstructor();		
			BaseAction action = (BaseAction)cons.newInstance();

			if (args != null && args.length > 0) {
				if (action instanceof XSplitStartBroadcastAction) {
					((XSplitStartBroadcastAction)action).setBroadCastStream((String)args[0]);
				} else if (action instanceof XSplitStopBroadcastAction) {
					((XSplitStopBroadcastAction)action).setBroadCastStream((String)args[0]);
				} else if (action instanceof OnStateChangeEvent) {
					((OnStateChangeEvent)action).setStateId((String)args[0]);
				} else if (action instanceof OnStateAwarenessChangedEvent) {
					// For the state-awareness event, "-1" selects custom state mode, "-2" selects
					// plugin state mode, and any other value is used as the state id.
					if (((String)args[0]).equalsIgnoreCase("-1")) {
						((OnStateAwarenessChangedEvent)action).setIsCustomStateMode();
					} else if (((String)args[0]).equalsIgnoreCase("-2")) {
						((OnStateAwarenessChangedEvent)action).setIsPluginStateMode();
					} else {
						((OnStateAwarenessChangedEvent)action).setStateId((String)args[0]);
					}
				} else if (action instanceof PluginAction)  {
					((PluginAction)action).setId((String)args[0]);
					((PluginAction)action).setPluginId((String)args[1]);
					((PluginAction)action).setName((String)args[2]);
					((PluginAction)action).setPrefix((String)args[3]);
					((PluginAction)action).setType((Integer)args[4]);
					((PluginAction)action).setCmd((String)args[5]);
					((PluginAction)action).setColorLight((java.awt.Color)args[6]);
					((PluginAction)action).setColorDark((java.awt.Color)args[7]);
					((PluginAction)action).setExecutionType((Integer)args[8]);
					
					if (args.length > 9 &&  args[9] != null) {
						((PluginAction)action).setHoldFunctionality((Boolean)args[9]);
					}
					
					if (args.length > 10 && args[10] != null) {
						((PluginAction)action).setInlineFormat((String)args[10]);
					}
					
					if (args.length > 11 && args[11] != null) {
						((PluginAction)action).setData((ArrayList)args[11]);
					}
					
					if (args.length > 12 && args[12] != null) {
						((PluginAction)action).setValues((ArrayList)args[12]);
					}
					if (args.length > 13 && args[13] != null) {
						((PluginAction)action).setDescription((String)args[13]);
					}
				} else if (action instanceof PluginEvent) {
					((PluginEvent)action).setId((String)args[0]); 
					((PluginEvent)action).setName((String)args[1]);
					((PluginEvent)action).setType((Integer)args[2]);
					((PluginEvent)action).setFormat((String)args[3]);
					((PluginEvent)action).setValueType((String)args[4]);
					((PluginEvent)action).setChoices((ArrayList)args[5]);
					((PluginEvent)action).setValueStateId((String)args[6]);
				} else if (action instanceof StartApplicationAction) {
					((StartApplicationAction)action).setRunType((Integer)args[0]);
				}
			}
			
			
			if (action.isEvent()) {
				addEvent(action);
				// Selecting the events tab runs that tab's selection handler, which clears
				// selection and rebuilds the events list so the new event appears.
				actionsPane.getSelectionModel().select(1);
			} else {
				addAction(action);
			}
			
		} catch (Exception e1) {
			Logger.get().logError("Could not add action: " +  e1.getLocalizedMessage());
		}
		
	}

	/**
	 * The window class needs a constructor taking the parent stage and the argument array; the
	 * window is shown modal to the editor, and construction failures are logged.
	 */
	private void runAddActionByClass(Class<?> window, Object[] args)
	{
		try {
			
			Constructor<?> cons = window.getConstructor(Stage.class, Object[].class);
			Object object = cons.newInstance(parentStage, args);
			((Stage)object).initOwner(parentStage);
			((Stage)object).initModality(Modality.WINDOW_MODAL);
			((Stage)object).show();			
			
		} catch (Exception e1) {
			Logger.get().log("Edit Button", "Failed to create action edit window: " + e1.getLocalizedMessage());
		}
	}
	

	/**
	 * Adds to the list of the selected tab; events added here are flagged as used in an event. Any
	 * other tab index puts a visuals-change action into the hold visuals slot and anything else
	 * into the hold action slot, replacing what was there.
	 */
	public void addAction(BaseAction action) {
		
		if (actionsPane.getSelectionModel().getSelectedIndex() == 0) {
			currentTemporaryTouchObject.getActions().add(action);
		} else if (actionsPane.getSelectionModel().getSelectedIndex() == 1) {
			action.setIsUsedInEvent(true);
			currentTemporaryTouchObject.getEvents().add(action);
		} else {
			//on hold!
			
			if (action instanceof ChangeButtonVisualsAction) {
				currentTemporaryTouchObject.setHoldChangeVisualAction(action);
			} else {
				currentTemporaryTouchObject.setHoldAction(action);
			}
			
		}
		
		updateVisuals();
		updatePreview();
		
	}
	public void addEvent(BaseAction event) {
		currentTemporaryTouchObject.getEvents().add(event);
		updateVisuals();
		updatePreview();
	}
	
	@Subscribe
	public void onSaveGraphicsUpgradeSettingsMessage(SaveGraphicsUpgradeSettingsMessage msg) {
		
		if (currentTemporaryTouchObject != null) {
			if (currentUpgrade != null) { 
				currentTemporaryTouchObject.setGraphicsUpgradeData(currentUpgrade.toJsonString());
				updatePreview();
			}
		}
	}
	
	@Override
	public void saveCategoryListState() {
		String output = "";
		for (TreeItem<ActionInfo> item : rootNode.getChildren()) {
			output = output + (item.isExpanded() ? "1" : "0");
		}
		
		Pref.get().setCollapsedActions(output);
	}
	
	@Override
	public void handleKeyDelete() {
		if(MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
			MultiActionSelectManager.getInstance().deleteAllSelected(currentTemporaryTouchObject, actionsPane.getSelectionModel().getSelectedIndex());
			updateVisuals();
		}
	}
	
	@Override
	public boolean handleKeyEsc() {
		if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
			clearSelection();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void handleKeyCtrlC() {
		MultiActionSelectManager.getInstance().copyAllSelected();
		clearSelection();
	}
	@Override
	public void handleKeyCtrlV() {
		if (MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_paste_the_selected_actions"))) {
			MultiActionSelectManager.getInstance().pasteInto(currentTemporaryTouchObject, actionsPane.getSelectionModel().getSelectedIndex(), 0);
			updateVisuals();
		}	
	}
	@Override
	public void handleKeyCtrlA() {
		
		if (actionsPane.getSelectionModel().getSelectedIndex() == 2) {
			return;
		}
		
		if (currentTemporaryTouchObject != null) {
			if (actionsPane.getSelectionModel().getSelectedIndex() == 0) {
			
				MultiActionSelectManager.getInstance().selectAll(actionsPane.getSelectionModel().getSelectedIndex(), currentTemporaryTouchObject.getActions());
				for (BaseAction action : currentTemporaryTouchObject.getActions()) {
					action.setSelected(true);
				}		
				
			}
			if (actionsPane.getSelectionModel().getSelectedIndex() == 1) {
				
				MultiActionSelectManager.getInstance().selectAll(actionsPane.getSelectionModel().getSelectedIndex(), currentTemporaryTouchObject.getEvents());
				for (BaseAction action : currentTemporaryTouchObject.getEvents()) {
					action.setSelected(true);
				}			
				
			}
		}
		
		updateVisuals();
	}

	@Override
	public void prepareForSaving()
	{
		/*
		Set the current Button icon to be saved in the own directory.
		 */
		boolean resizeIcon = true;
		if (!currentIconPath.contains(Api.getIconsDir()))
		{
			String extension = ".png";
			if (currentIconPath.toLowerCase().contains(".jpg")) {
				extension = ".jpg";
			}
			if (currentIconPath.toLowerCase().contains(".gif")) {
				extension = ".gif";
				resizeIcon = false;
			}
			String filename = new Date().getTime()+extension;
			String destinationPath = Api.getIconsDir()+File.separator+ filename;
			try {
				if (resizeIcon) {
					Thumbnails.of(currentIconPath).size(128, 128).imageType(2).toFile(destinationPath);
				} else {
					Files.copy(new File(currentIconPath), new File(destinationPath));
				}
				
			} catch (IOException e) {
				destinationPath = "";
			}
			currentTemporaryTouchObject.setImage(filename);
		}
		
	}

	/**
	 * Replaces the key list of every Hold Key end action in the on-press list whose id matches
	 * ignoring case, keeping the given key order.
	 */
	public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> buttons) {
		for (BaseAction action : currentTemporaryTouchObject.getActions()) {
			if (action instanceof HoldKeyPressEndAction) {
				HoldKeyPressEndAction endaction = (HoldKeyPressEndAction)action;
				if (endaction.getId().equalsIgnoreCase(id)) {
					
					endaction.getKeysToPress().clear();
					for (RawKeyInfo key : buttons) {
						endaction.addKeyValue(key);
					}
					
				}
			}
		}
		
	}

	@Override
	public void onSelectedActionInfo(ActionInfo item) {
		startAddAction(item);
		
	}

	@Override
	public int getActionListType() { 
		return getCurrentTab();
	}
}
