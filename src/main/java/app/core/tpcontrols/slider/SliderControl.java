/*
 * Edits one slider touch object. A right-hand panel of spinners, switches, color pickers and combo
 * boxes sits beside a center area that holds a scaled live preview, snapshot export buttons and a
 * tab listing the slider's connectors. Each control listener writes its value into the inherited
 * currentTemporaryTouchObject and then calls updatePreview. updateVisuals works the other way,
 * copying the object's values back into the controls and rebuilding the connector list. Both
 * update paths dereference controls created in getRightSection and getMainSection, so those
 * builders must run first. Connectors enter through onSelectedActionInfo and addConnector, and the
 * context menu on each connector line copies, pastes or removes them.
 */
package app.core.tpcontrols.slider;

import app.core.alert.MessageUtil;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.fonts.FontApi;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.SelectedAction;
import app.core.tpcontrols.ControlUtil;
import app.core.tpcontrols.base.BaseControl;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.core.utilities.SnapShotBuilder;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.sdk.PluginAction;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Uses inherited state from BaseControl: currentTemporaryTouchObject is the object being edited,
 * parentStage owns the dialogs and menus, and the sizing fields feed updatePreview.
 */
public class SliderControl extends BaseControl {

	/**
	 * Resolved from the message bundle once, when the class loads.
	 */
	public final static String NAME = Messages.getString("controls.name_slider");

	/**
	 * Page identifiers passed to addPagePropertyTitle. Its click handler compares them to decide
	 * which of the two right-panel pages is visible and which header shows the up arrow.
	 */
	private static final int PAGE_MENU_NONE = 0;
	private static final int PAGE_MENU_SLIDER_SETTINGS = 1;
	private static final int PAGE_MENU_SLIDER_GRAPHICS_UPGRADES = 2;

	/**
	 * Created in getMainSection, resized and redrawn by updatePreview, and captured by
	 * getSnapshotImage.
	 */
	private SliderView preview;

	private TabPane tabPane;
	private ScrollPane connectorsScrollView;
	/**
	 * Rebuilt by updateConnectorsList with one child per connector in list order, so child i
	 * belongs to connector i. The delete handler removes the same index from both lists and relies
	 * on this.
	 */
	private VBox connectorsContainer;

	// Navigation elements
	private Button menuButtonSettings;
	/**
	 * The two page headers, kept so that any header click can swap the arrow icon on both.
	 */
	private Button menuGraphicUpgrade;

	// Button Settings
	private VBox buttonSettingsContainer;

	// Button Graphic Upgrades
	private VBox buttonGraphicsUpgradeContainer;
	/**
	 * Created once in addGraphicsUpgradeOptions. The selected upgrade model fills it through
	 * createSettingsVisuals, and it is cleared when the selection maps to no model.
	 */
	private VBox graphicsUpgradeOptionsContainer;

	/* ButtonProperties */
	private VBox attributeContainer;
	/**
	 * Scroll pane wrapping attributeContainer; the smooth-scroll handler in getButtonSettings
	 * drives its vvalue.
	 */
	private ScrollPane buttonPropertiesScrollPane;

	/* Text Area */
	private TextArea editTitle;

	/* Graphic upgrades */

	private ComboBox<String> guPack;

	/* Text visuals */
	private ComboBox<String> fontSelectionComboBox;
	/**
	 * Each IntStringPair combo stores the pair's integer key in the object, and updateVisuals
	 * selects the matching pair object coming back from the object's list getters.
	 */
	private ComboBox<IntStringPair> sliderDirectionSelectionCombobox;
	private ComboBox<IntStringPair> titleTypeSelectionCombobox;
	private ComboBox<IntStringPair> iconTypeSelectionCombobox;
	private ComboBox<IntStringPair> backgroundDirectionSelection;
	private ComboBox<IntStringPair> controlVisualizationSelection;
	private ComboBox<IntStringPair> textAlignmentSelectionCombobox;
	
	/**
	 * Upgrade model last chosen in guPack, or null when the chosen name resolves to no model.
	 */
	private BaseUpgradeModel currentUpgrade;

	/**
	 * Span spinners: their listeners cast the value to int and write the grid span, and the
	 * preview width and height scale with these spans.
	 */
	private ValueSpinner sliderSpanColumnControl;
	private ValueSpinner sliderSpanRowControl;
	private ValueSpinner sliderSideMargins;
	/**
	 * updateVisuals divides the stored top margin by this spinner's scaling value before showing
	 * it, while the listener writes the value it receives as it is.
	 */
	private ValueSpinner sliderTopMargins;

	/**
	 * Holds "Auto" or a number string. "Auto" maps to a stored text size of -1.
	 */
	private ComboBox<String> comboTextSize;

	private ColorPicker colorPickerBackground;
	private ColorPicker colorPickerBackgroundGradient;
	private ColorPicker colorPickerText;
	private ColorPicker colorPickerSliderValueArea;
	private ColorPicker colorPickerSliderContainerArea;
	private ColorPicker colorPickerControl;
	/**
	 * Both control pickers read from and write to the same slider control color, so the circle and
	 * rectangle styles share one color.
	 */
	private ColorPicker colorPickerControl2;

	private Button changeSliderIconButton;

	private Switch roundnessSwitch;
	private Switch roundnessControlPartSwitch;
	private Switch valueAreaInlaySwitch;
	private Switch useFullControlAreaSwitch;
	/**
	 * Inverted relative to the stored flag: on means the background is drawn, which is stored as
	 * transparency false.
	 */
	private Switch bgTransparentSwitch;
	private Switch controlShadowSwitch;
	private Switch titleShadowSwitch;
	
	private ValueSpinner textOffsetSpinner;
	private ValueSpinner lineHeightSpinner;

	/**
	 * Optional setting groups. Each is shown and hidden with setVisible and setManaged together,
	 * so a hidden group takes no layout space.
	 */
	private VBox titleSettingsBox;
	private VBox iconSettingsBox;
	private VBox bgSettingsBox;
	private VBox controlCircleSettings;
	private VBox controlRectangleSettings;
	private VBox controlImageSettings;
	
	/**
	 * The "x" label placed between the column and row span spinners.
	 */
	private Label cross;

	/*
	 *
	 * General methods
	 *
	 */

	public SliderControl(Stage parentStage) {
		// Only hands the stage to BaseControl. The UI is built later by getRightSection and
		// getMainSection.
		super(parentStage);
	}

	/**
	 * Builds the right panel: a fixed 60px title and then two header buttons, each followed by its
	 * page. The settings page starts open, and the graphics upgrade page starts hidden because
	 * getButtonGraphicsUpgradeSettins sets it invisible.
	 */
	@Override
	public Pane getRightSection() {
		VBox mainContainer = new VBox(0.0);
		mainContainer.setStyle("-fx-background-color: #444444;");
		mainContainer.setPrefWidth(290f);
		Label title = new Label(Messages.getString("Settings.menu_title"));
		title.getStyleClass().add("titleAddActions");
		title.getStyleClass().add("whiteLabel");
		title.setPrefHeight(60f);
		title.setMaxHeight(60f);
		title.setMinHeight(60f);
		JavaFXUtils.setNodeExactWidth(title, 288);
		mainContainer.getChildren().add(title);

		this.menuButtonSettings = addPagePropertyTitle(mainContainer,
				Messages.getString("ControlEditStage.slider_settings"), PAGE_MENU_SLIDER_SETTINGS);
		// addPagePropertyTitle gives every header a down arrow, so the settings header is switched
		// to the up arrow here to match its open page.
		menuButtonSettings.setGraphic(new ImageView(ImagePool.get().getImage("arrow_up.png", 16, 16)));
		// Building the settings page creates every field that updateVisuals later dereferences
		// without null checks.
		mainContainer.getChildren().add(getButtonSettings());

		this.menuGraphicUpgrade = addPagePropertyTitle(mainContainer,
				Messages.getString("TouchButtonStage.Label_button_graphics_upgrades"), PAGE_MENU_SLIDER_GRAPHICS_UPGRADES);
		mainContainer.getChildren().add(getButtonGraphicsUpgradeSettins());

		return mainContainer;
	}

	/* Main section in the center */
	@Override
	public Pane getMainSection() {
		// A 250x250 stack holds a 150x150 preview with the two snapshot buttons in its top-right
		// corner. Below it sits a tab pane whose only tab scrolls the connector list.
		BorderPane box = new BorderPane();
		StackPane previewButtonContainer = new StackPane();
		JavaFXUtils.setNodeExactHeight(previewButtonContainer, 250);
		JavaFXUtils.setNodeExactWidth(previewButtonContainer, 250);
		preview = new SliderView();
		preview.setPrefSize(150f, 150f);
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

				// The clipboard copy is wrapped in Tools.runCodeWaitCursor with the editor scene,
				// and the image is captured inside that runnable.
				Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {

					@Override
					public void run() {
						WritableImage snap = getSnapshotImage();

						ClipboardContent cc = new ClipboardContent();
						cc.putImage(snap);
						Clipboard.getSystemClipboard().setContent(cc);
					}
				});
			}
		});
		buttonActions.getChildren().add(btnSnapShotClipboard);
		// Saves the same composed snapshot as a PNG file chosen by the user.
		Button btnSnapShot = new Button("");
		btnSnapShot.getStyleClass().add("btnSnapshotToFile");
		btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));
		btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser"));

				fileChooser.getExtensionFilters()
						.addAll(new FileChooser.ExtensionFilter(Messages.getString("Snapshot.file_snapshot_title"), "*.png"));
				// The default file name is the current epoch milliseconds followed by .png.
				fileChooser.setInitialFileName(new Date().getTime() + ".png");
				File exportPath = new File(app.core.api.Api.getExportedButtonsDir());
				// The export directory is used as the start folder only when it exists; otherwise
				// the chooser keeps its own default.
				if (exportPath.exists()) {
					fileChooser.setInitialDirectory(exportPath);
				}
				// showSaveDialog returns null when the dialog is cancelled, and then nothing is
				// written.
				final File chosenFile = fileChooser.showSaveDialog(parentStage);
				if (chosenFile == null) {
					return;
				}

				Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {

					@Override
					public void run() {
						try {
							WritableImage snap = getSnapshotImage();
							ImageIO.write(SwingFXUtils.fromFXImage(snap, null), "png", chosenFile);
						} catch (IOException e) {
							// A failed write is only printed to the error stream; the user sees no
							// message.
							e.printStackTrace();
						}
					}
				});

			}
		});
		buttonActions.getChildren().add(btnSnapShot);
		// Places the snapshot buttons over the preview inside the same stack pane, in its
		// top-right corner.
		StackPane.setAlignment(buttonActions, Pos.TOP_RIGHT);
		previewButtonContainer.getChildren().add(buttonActions);

		box.setTop(previewButtonContainer);
		BorderPane.setAlignment(previewButtonContainer, Pos.CENTER);

		VBox bottom = new VBox(10);
		tabPane = new TabPane();
		// tabs
		Tab tabConnectors = new Tab(Messages.getString("Sliders.tab_label"));
		tabConnectors.setClosable(false);
		tabPane.getTabs().add(tabConnectors);
		// A very large preferred height makes the tab pane stretch to fill whatever vertical space
		// the layout gives it.
		tabPane.setPrefHeight(8000f);
		tabPane.getStyleClass().add("ActionsTabPane");

		connectorsScrollView = new ScrollPane();
		connectorsScrollView.getStyleClass().add("OnPressActionScrollPane");
		connectorsContainer = new VBox();
		connectorsContainer.getStyleClass().add("ActionListView");

		connectorsScrollView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				// Right clicks on a connector line are consumed after that line opens its menu, so
				// they stop at this check.
				if (event.isConsumed()) {
					return;
				}

				MouseButton btn = event.getButton();
				MouseButton err = MouseButton.SECONDARY;
			}
		});

		// The scroll pane shows connectorsContainer, which updateConnectorsList refills in place
		// rather than replacing.
		connectorsScrollView.setContent(connectorsContainer);

		tabConnectors.setContent(connectorsScrollView);

		bottom.getChildren().add(tabPane);

		box.setCenter(bottom);
		return box;
	}

	/**
	 * Composes the export image: a header banner, the preview drawn at the given offsets, a
	 * closing banner, and a titled connectors section. Both node captures use the same dark fill.
	 */
	private WritableImage getSnapshotImage() {
		SnapshotParameters sp = new SnapshotParameters();
		sp.setFill(Color.web("#2a2a2a"));

		// Both banner resources are loaded from the classpath on every call.
		Image snapshotBanner = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
		Image snapshotBannerClose = new Image(
				getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
		Image imagePreview = preview.snapshot(sp, null);
		// The connector list is captured even when it is empty, but it is only added below when
		// connectors exist.
		WritableImage imageConnector = connectorsContainer.snapshot(sp, null);

		SnapShotBuilder builder = new SnapShotBuilder().addHeader(snapshotBanner);
		builder.addButtonPreview(imagePreview, 367, 78);
		builder.addImage(snapshotBannerClose, false);

		// With no connectors the container holds only the dashed placeholder, so that capture is
		// left out.
		if (currentTemporaryTouchObject.getConnectors().size() > 0) {
			builder.addTitle("Connectors");
			builder.addImage(imageConnector, 10, 0);
		}
		return builder.getSnapShotImage();
	}

	/**
	 * Returns the inherited currentLeftSectionWidth unchanged.
	 */
	@Override
	public int getCurrentWidthLeftSection() {
		return currentLeftSectionWidth;
	}

	/**
	 * Copies the edited object's values into every control and rebuilds the connector list. It
	 * returns at once when no object is set. It needs getRightSection to have run, because most
	 * fields are used here without null checks.
	 */
	@Override
	public void updateVisuals() {
		if (currentTemporaryTouchObject == null) {
			return;
		}
		updateConnectorsList();
		// Keeps the inherited icon path in step with the object, so the icon removal action and
		// later edits start from the current image.
		currentIconPath = currentTemporaryTouchObject.getImagePath();

		sliderSpanColumnControl.setValue(currentTemporaryTouchObject.getSpanColumns());
		sliderSpanRowControl.setValue(currentTemporaryTouchObject.getSpanRows());
		sliderDirectionSelectionCombobox.setValue(currentTemporaryTouchObject.getSliderDirectionListObject());
		// The switch shows the inverse of the transparency flag, and the background settings group
		// is visible only when the background is drawn.
		bgTransparentSwitch.setState(!currentTemporaryTouchObject.isBackgroundTransparent());
		bgSettingsBox.setVisible(!currentTemporaryTouchObject.isBackgroundTransparent());
		bgSettingsBox.setManaged(!currentTemporaryTouchObject.isBackgroundTransparent());
		
		if (colorPickerBackground != null) {
			colorPickerBackground.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor()));
			
		}
		// A null end color leaves the gradient picker on whatever value it already had.
		if (colorPickerBackgroundGradient != null && currentTemporaryTouchObject.getBackgroundEndColor() != null) {
			colorPickerBackgroundGradient.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor()));
		}
		roundnessSwitch.setState(currentTemporaryTouchObject.hasRoundedCorners());
		if (colorPickerSliderContainerArea != null && currentTemporaryTouchObject.getSliderContainerAreaColor() != null) {
			colorPickerSliderContainerArea.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getSliderContainerAreaColor()));
		}
		if (colorPickerSliderValueArea != null && currentTemporaryTouchObject.getSliderValueAreaColor() != null) {
			colorPickerSliderValueArea.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getSliderValueAreaColor()));
		}
		sliderSideMargins.setValue(currentTemporaryTouchObject.getSliderControlMargin());
		
		// The stored value is divided by the spinner's scaling value. With a scaling value of 10,
		// a stored margin of 200 would be shown as 20.
		double unscaledValue = currentTemporaryTouchObject.getSliderControlTopMargin()/sliderTopMargins.getScalingValue();
		sliderTopMargins.setValue(unscaledValue);
		backgroundDirectionSelection.setValue(currentTemporaryTouchObject.getBackgroundDirectionListObject());
		roundnessControlPartSwitch.setState(currentTemporaryTouchObject.hasSliderControlRoundedCorners());
		titleShadowSwitch.setState(currentTemporaryTouchObject.useTextShadow());

		valueAreaInlaySwitch.setState(currentTemporaryTouchObject.isInlayValueArea());
		useFullControlAreaSwitch.setState(currentTemporaryTouchObject.isUseFullControlArea());
		
		if (colorPickerControl != null && currentTemporaryTouchObject.getSliderControlColor() != null) {
			colorPickerControl.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getSliderControlColor()));
		}
		// The rectangle picker gets the same color as the circle picker, since both edit one
		// stored color.
		if (colorPickerControl2 != null && currentTemporaryTouchObject.getSliderControlColor() != null) {
			colorPickerControl2.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getSliderControlColor()));
		}
		
		// Type 0 means no control graphic, so all three groups are hidden and unmanaged. Types 1
		// to 3 show exactly one group, matching the keys offered in getButtonSettings.
		int controlType = currentTemporaryTouchObject.getSliderControlType();
		
		// 1 = circle, 2 = rectangle, 3 = image
		controlCircleSettings.setVisible(controlType == 1);
		controlRectangleSettings.setVisible(controlType == 2);
		controlImageSettings.setVisible(controlType == 3);
		
		controlCircleSettings.setManaged(controlType == 1);
		controlRectangleSettings.setManaged(controlType == 2);
		controlImageSettings.setManaged(controlType == 3);
		
		controlVisualizationSelection.setValue(currentTemporaryTouchObject.getSliderControlTypeListObject());
		
		textAlignmentSelectionCombobox.setValue(currentTemporaryTouchObject.getControlTextAlignmentListObject());
		
		titleTypeSelectionCombobox.setValue(currentTemporaryTouchObject.getSliderTitlePositionListObject());
		// Title position 0 is the hidden option, so the title settings group is collapsed.
		int currentTitleSetting = currentTemporaryTouchObject.getSliderTitlePosition();
		titleSettingsBox.setVisible(currentTitleSetting != 0);
		titleSettingsBox.setManaged(currentTitleSetting != 0);
		
		editTitle.setText(currentTemporaryTouchObject.getTitle());
		fontSelectionComboBox.setValue(currentTemporaryTouchObject.getFontFamily());
		int txtSize = currentTemporaryTouchObject.getTextSize();
		// -1 is the stored marker for automatic size. Any other value is shown as its decimal
		// string, so 14 becomes "14", matching the entries of comboTextSize.
		if (txtSize == -1) {
			comboTextSize.setValue("Auto");
		} else {
			comboTextSize.setValue("" + txtSize);
		}
		textOffsetSpinner.setValue(currentTemporaryTouchObject.getTextOffset());
		lineHeightSpinner.setValue(currentTemporaryTouchObject.getExtraLineSpace());
		
		if (colorPickerText != null && currentTemporaryTouchObject.getTextColor() != null) {
			Color textColor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getTextColor());
			colorPickerText.setValue(textColor);
		}
		
		// Icon position 0 is the hidden option; positions 1 and 2 open the icon actions group.
		iconTypeSelectionCombobox.setValue(currentTemporaryTouchObject.getSliderIconPositionListObject());
		int currentIconSetting = currentTemporaryTouchObject.getSliderIconPosition();
		iconSettingsBox.setVisible(currentIconSetting != 0);
		iconSettingsBox.setManaged(currentIconSetting != 0);
	}

	/**
	 * Clears and rebuilds the connector list from currentTemporaryTouchObject. It does nothing
	 * when the main section has not been built yet.
	 */
	private void updateConnectorsList() {
		if (connectorsContainer != null) {
			connectorsContainer.getChildren().clear();
			// Lines are added in list order, which keeps child i aligned with connector i for the
			// index-based delete handler.
			for (int i = 0; i < currentTemporaryTouchObject.getConnectors().size(); i++) {
				VBox line = new VBox();
				createActionLineFromAction(line, currentTemporaryTouchObject.getConnectors(), i);
				connectorsContainer.getChildren().add(line);
			}
			// The dashed placeholder appears only for an empty list, so when connectors exist
			// every child is a connector line.
			if (currentTemporaryTouchObject.getConnectors().size() < 1) {
				Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_connectors_added"));
				noActionLbl.setStyle(
						"-fx-text-fill: #cccccc;" + "-fx-font-size: 16px;" + "-fx-font-family: 'Oswald'" + ";");
				noActionLbl.setWrapText(true);
				HBox.setMargin(noActionLbl, new Insets(20, 20, 20, 20));
				HBox noActionsIndicator = new HBox();
				noActionsIndicator.getChildren().add(noActionLbl);
				noActionsIndicator.setStyle("-fx-border-color: #777777;" + "-fx-border-width: 4px;"
						+ "-fx-border-style: dashed;" + "-fx-border-radius: 10px;" + "-fx-pref-height: 100px;");
				noActionsIndicator.setAlignment(Pos.CENTER);
				connectorsContainer.getChildren().add(noActionsIndicator);
				VBox.setMargin(noActionsIndicator, new Insets(30, 20, 20, 20));
			}
		}
	}

	/*
	 * Keyboard events
	 */

	@Override
	public void saveCategoryListState() {
		// Every call stores an empty string as the collapsed slider categories preference.
		String output = "";

		Pref.get().setCollapsedSliderCategories(output);
	}

	@Override
	public void handleKeyDelete() {
	}

	@Override
	public void handleKeyCtrlC() {
	}

	@Override
	public void handleKeyCtrlV() {
	}

	@Override
	public boolean handleKeyEsc() {
		return false;
	}

	@Override
	public void handleKeyCtrlA() {
	}

	@Override
	public void cleanUp() {

	}

	@Override
	public void prepareForSaving() {

	}

	protected void AddRangeConnector(ActionInfo info) {

	}

	/**
	 * Instantiates the chosen action class through its public no-argument constructor and appends
	 * it as a connector. Any exception is caught and logged, and no connector is added: a missing
	 * constructor, a failed cast, or plugin args shorter than eight elements.
	 */
	@Override
	public void onSelectedActionInfo(ActionInfo actionInfo) {

		// An action info without a window class is ignored.
		if (actionInfo.getActionWindowClass() != null) {
			try {

				Constructor<?> cons = actionInfo.getActionWindowClass().getConstructor();
				BaseAction action = (BaseAction) cons.newInstance();

				// For plugin actions the args array is read by position: id, plugin id, name,
				// light color, dark color, inline format, data list and values list.
				Object args[] = actionInfo.getArgs();
				if (args != null && args.length > 0) {
					if (action instanceof PluginAction) {
						((PluginAction) action).setTryInline(true);
						((PluginAction) action).setId((String) args[0]);
						((PluginAction) action).setPluginId((String) args[1]);
						((PluginAction) action).setName((String) args[2]);
						((PluginAction) action).setColorLight((java.awt.Color) args[3]);
						((PluginAction) action).setColorDark((java.awt.Color) args[4]);
						((PluginAction) action).setInlineFormat((String) args[5]);
						((PluginAction) action).setData((ArrayList) args[6]);
						((PluginAction) action).setValues((ArrayList) args[7]);
						((PluginAction) action).setType(3);
					}
				}
				// Reached only if construction and plugin setup raised nothing.
				addConnector(action);
			} catch (Exception e1) {
				Logger.get().logError("Could not add connector: " + e1.getLocalizedMessage());
			}
		}
	}

	/**
	 * Appends at the end of the connector list, then rebuilds the list and the preview. It needs a
	 * current object.
	 */
	public void addConnector(BaseAction connector) {
		currentTemporaryTouchObject.getConnectors().add(connector);
		updateVisuals();
		updatePreview();
	}

	@Override
	public int getActionListType() {
		return 6;
	}

	/**
	 * Fills one list line for the connector at index, using the action's own layout pane. The
	 * click handler captures action and index; both stay valid because every change to the list
	 * rebuilds all lines.
	 */
	private VBox createActionLineFromAction(VBox lineContainer, ArrayList<BaseAction> actions, int index) {
		BaseAction action = actions.get(index);
		lineContainer.getChildren().clear();
		lineContainer.setOnMouseClicked(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				// If right mouse pressed
				if (event.getButton() == MouseButton.SECONDARY) {

					// The menu is built at click time, so its items reflect the copy and selection
					// state at that moment.
					ContextMenu contextMenu = createActionContextMenu(action, index);

					contextMenu.show(parentStage.getScene().getWindow(), event.getScreenX(), event.getScreenY());
					// Consumed so that the scroll pane's click handler ignores this click.
					event.consume();
				} else if (event.getButton() == MouseButton.PRIMARY) {
					boolean isCtrlDown = event.isControlDown();
					// On macOS the Command key, reported as meta, takes the place of Ctrl.
					if (OSUtils.isMacOs()) {
						isCtrlDown = event.isMetaDown();
					}
				}
			}
		});

		Pane line = action.getConnectorLayout();

		HBox container = new HBox(0);

		// A selected connector gets a white 3px rounded border on its layout pane.
		if (action.isSelected()) {
			line.setStyle("-fx-border-width: 3px;" + "-fx-border-radius: 10px;" + "\t-fx-border-color: #ffffff;");
		}

		container.getChildren().addAll(line);

		lineContainer.getChildren().add(container);
		VBox.setMargin(container, new Insets(0, 0, 0, 0));

		return lineContainer;
	}

	/**
	 * Builds the right-click menu for one connector line from the shared MultiActionSelectManager
	 * state. Copy appears when index is not -1 and paste when anything is copied. Single delete
	 * appears when nothing is selected and bulk delete when something is. Delete-all appears only
	 * when connectors exist and nothing is selected.
	 */
	private ContextMenu createActionContextMenu(BaseAction action, int index) {
		ContextMenu contextMenu = new ContextMenu();
		// copy option
		if (index != -1) {
			MenuItem copyItem = new MenuItem();
			copyItem.setText(Messages.getString("ActionsMenu_copy_all_actions"));
			copyItem.setOnAction((event) -> {
				// With a multi-selection, copy takes all selected actions and then clears the
				// selection. Otherwise it copies just this action as JSON together with its index.
				if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
					MultiActionSelectManager.getInstance().copyAllSelected();
					clearSelection();
				} else {
					MultiActionSelectManager.getInstance()
							.copy(new SelectedAction(index, action.toJsonString()));
				}
			});
			contextMenu.getItems().add(copyItem);
		}

		// paste option
		if (MultiActionSelectManager.getInstance().getCopiedCount() > 0) {
			MenuItem pasteItem = new MenuItem();
			pasteItem.setText(Messages.getString("ActionsMenu_paste_all_actions"));
			pasteItem.setOnAction((event) -> {
				// Pastes the copied actions into the connector list at this line's index.
				MultiActionSelectManager.getInstance().pasteInto(currentTemporaryTouchObject.getConnectors(), index);
				updateVisuals(); // force update whole list
			});
			contextMenu.getItems().add(pasteItem);
		}
		if (action != null) {
			// delete option
			if (MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
				MenuItem deleteItem = new MenuItem();
				deleteItem.setText(Messages.getString("ActionsMenu_delete_action"));

				deleteItem.setOnAction((event) -> {
					// Nothing is removed unless the user confirms the dialog.
					if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_action"))) {
						for (int i = 0; i < currentTemporaryTouchObject.getConnectors().size(); i++) {
							// The action is found by identity, and the index it is found at is
							// used for both the line node and the connector removal.
							if (currentTemporaryTouchObject.getConnectors().get(i) == action) {
								final int indx = i;

								// Passes the matching line node together with a callback that
								// Tools.startActionDelete is given for finishing the removal.
								Tools.startActionDelete(connectorsContainer.getChildren().get(indx), new Runnable() {
									@Override
									public void run() {
										// The node is removed first and the connector second; then
										// the list is rebuilt so the placeholder appears if the
										// list is now empty.
										connectorsContainer.getChildren().remove(indx);
										currentTemporaryTouchObject.removeConnector(indx);
										updateConnectorsList();
									}
								});

								break;
							}
						}
					}
				});
				contextMenu.getItems().add(deleteItem);
			}
		}

		// delete selected option
		if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
			MenuItem delItem = new MenuItem();
			delItem.setText(Messages.getString("ActionsMenu_remove_all_actions"));
			delItem.setOnAction((event) -> {
				MessageUtil
						.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_all_selected_actions"));
			});
			contextMenu.getItems().add(delItem);
		}

		// Delete-all is set apart by a separator and red text.
		boolean canRemove = false;
		// delete all actions option
		canRemove = currentTemporaryTouchObject.getConnectors().size() > 0;
		if (canRemove && MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
			contextMenu.getItems().add(new SeparatorMenuItem());

			MenuItem deleteAllActions = new MenuItem();
			deleteAllActions.setText(Messages.getString("ActionsMenu_delete_all_action"));
			deleteAllActions.setStyle("-fx-text-fill: #ff0000;");
			deleteAllActions.setOnAction((event) -> {
				if (MessageUtil
						.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_all_actions"))) {
					// After clearing, updateVisuals rebuilds the list, so only the empty
					// placeholder remains.
					currentTemporaryTouchObject.clearConnectors();
					updateVisuals();
				}
			});
			contextMenu.getItems().add(deleteAllActions);
		}

		return contextMenu;
	}

	/**
	 * Clears the shared selection and every connector's selected flag, then rebuilds so the white
	 * selection borders disappear.
	 */
	protected void clearSelection() {
		MultiActionSelectManager.getInstance().clearSelected();
		if (currentTemporaryTouchObject != null) {
			for (BaseAction action : currentTemporaryTouchObject.getConnectors()) {
				action.setSelected(false);
			}
		}
		updateVisuals();
	}

	/**
	 * Creates a page header that starts with a down arrow and adds it to container. A click shows
	 * only the page for type and hides the other. Clicking the header of the open page keeps it
	 * open, because visibility is set from type rather than toggled.
	 */
	private Button addPagePropertyTitle(VBox container, String title, int type) {
		Button pagePropertyTitle = new Button(title);
		pagePropertyTitle.setGraphic(new ImageView(ImagePool.get().getImage("arrow_down.png", 16, 16)));
		pagePropertyTitle.setContentDisplay(ContentDisplay.RIGHT);
		pagePropertyTitle.getStyleClass().add("TouchButtonMenuItem");
		pagePropertyTitle.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The page containers are fields filled after this header is created, and they are
				// read only when the header is clicked.
				buttonSettingsContainer.setVisible(type == PAGE_MENU_SLIDER_SETTINGS);
				buttonGraphicsUpgradeContainer.setVisible(type == PAGE_MENU_SLIDER_GRAPHICS_UPGRADES);

				if (type == PAGE_MENU_SLIDER_SETTINGS) {
					menuButtonSettings
							.setGraphic(new ImageView(ImagePool.get().getImage("arrow_up.png", 16, 16)));
				} else {
					menuButtonSettings
							.setGraphic(new ImageView(ImagePool.get().getImage("arrow_down.png", 16, 16)));
				}
				if (type == PAGE_MENU_SLIDER_GRAPHICS_UPGRADES) {
					menuGraphicUpgrade
							.setGraphic(new ImageView(ImagePool.get().getImage("arrow_up.png", 16, 16)));
				} else {
					menuGraphicUpgrade
							.setGraphic(new ImageView(ImagePool.get().getImage("arrow_down.png", 16, 16)));
				}
			}
		});
		container.getChildren().add(pagePropertyTitle);
		return pagePropertyTitle;
	}

	/**
	 * Builds the scrolling settings page: grid size, background, bar, control graphic, title and
	 * icon sections. Every listener writes into currentTemporaryTouchObject and calls
	 * updatePreview, so these controls must only fire while an object is set.
	 */
	private VBox getButtonSettings() {
		// Base height for the title text area (103 + 40 = 143) and the icon action buttons (103 +
		// 50 = 153).
		int CONTROL_SIZE = 103;

		buttonSettingsContainer = new VBox(0.0);
		// Binding managed to visible lets a hidden page give up its layout space to the other
		// page.
		buttonSettingsContainer.managedProperty().bind(buttonSettingsContainer.visibleProperty());
		VBox.setVgrow(buttonSettingsContainer, Priority.ALWAYS);
		buttonSettingsContainer.setStyle("-fx-background-color: #444444;-fx-focus-color: transparent;");
		buttonSettingsContainer.setPrefWidth(248f);
		buttonPropertiesScrollPane = new ScrollPane();
		buttonPropertiesScrollPane.setPrefHeight(5000f);
		buttonPropertiesScrollPane.getStyleClass().add("RightSectionScrollBar");
		buttonPropertiesScrollPane.setBorder(null);
		// The vertical scroll bar is always shown, so the content width does not shift when the
		// bar would appear or disappear.
		buttonPropertiesScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		buttonSettingsContainer.getChildren().add(buttonPropertiesScrollPane);

		// View for attributes

		attributeContainer = new VBox(10.0);
		attributeContainer.setStyle("-fx-background-color: #444444;-fx-focus-color: transparent;");
		attributeContainer.setPrefWidth(270f);
		attributeContainer.setPadding(new Insets(0, 0, 30, 0));
		buttonPropertiesScrollPane.setContent(attributeContainer);

		// Add smooth scroll
		double SPEED = 0.003;
		buttonPropertiesScrollPane.getContent().setOnScroll(scrollEvent -> {
			// The wheel delta is scaled by 0.003 and subtracted from vvalue, which runs from 0 to
			// 1. A delta of -40 raises vvalue by 0.12, which scrolls down.
			double deltaY = scrollEvent.getDeltaY() * SPEED;
			buttonPropertiesScrollPane.setVvalue(buttonPropertiesScrollPane.getVvalue() - deltaY);
		});

		ControlUtil.addSubTitleForRightSections(attributeContainer,
				Messages.getString("TouchObjectFrame.Label_size_on_grid"), 210);

		HBox gridBox = new HBox();
		gridBox.setSpacing(10.0);

		Label empty = new Label("");
		JavaFXUtils.setNodeExactWidth(empty, 0);

		cross = new Label("x");
		cross.getStyleClass().add("whiteLabel");
		cross.setAlignment(Pos.CENTER);
		cross.setPrefWidth(80.0);
		HBox.setMargin(cross, new Insets(4, 0, 0, 0));
		// The spinners start from the object's spans when an object is already set, and from 1
		// otherwise.
		int spanCols = 1;
		if (currentTemporaryTouchObject != null) {
			spanCols = currentTemporaryTouchObject.getSpanColumns();
		}

		sliderSpanColumnControl = new ValueSpinner(1, 15, 1, spanCols);
		sliderSpanColumnControl.setListener((value, oldValue) -> {
			currentTemporaryTouchObject.setSpanColumns((int) value);
			updatePreview();
		});
		sliderSpanColumnControl.setColor("#333333", "#708090");

		int spanRows = 1;
		if (currentTemporaryTouchObject != null) {
			spanRows = currentTemporaryTouchObject.getSpanRows();
		}
		sliderSpanRowControl = new ValueSpinner(1, 15, 1, spanRows);
		sliderSpanRowControl.setListener((value, oldValue) -> {
			currentTemporaryTouchObject.setSpanRows((int) value);
			updatePreview();
		});
		sliderSpanRowControl.setColor("#333333", "#708090");

		gridBox.getChildren().addAll(empty, sliderSpanColumnControl, cross, sliderSpanRowControl);
		attributeContainer.getChildren().add(gridBox);

		ControlUtil.addSubTitleForRightSections(attributeContainer,
				Messages.getString("General.background_settings"), 260);


		bgTransparentSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 270,
				Messages.getString("Slider.label_background_visibility"),
				(isOn) -> {
					// On means the background is shown: transparency is stored as false and the
					// background group opens.
					currentTemporaryTouchObject.setBackgroundTransparency(!isOn);
					bgSettingsBox.setVisible(isOn);
					bgSettingsBox.setManaged(isOn);
					updatePreview();
				});
		
		bgSettingsBox = new VBox(10.0);
		
		// Background start and end colors; both are converted from JavaFX colors before they are
		// stored.
		colorPickerBackground = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, 270,
				Messages.getString("General.begin"),
				(event) -> {
					currentTemporaryTouchObject.setBackgroundColor(ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
					updatePreview();
				});
		
		colorPickerBackgroundGradient = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, 270,
				Messages.getString("General.end"),
				(event) -> {
					currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()));
					updatePreview();
				});
		
		// Background direction keys are 1 to 3. The bar orientation combo below uses its own keys,
		// 0 and 1.
		ArrayList<IntStringPair> bgDirectionSelection = new ArrayList<>();
		bgDirectionSelection.add(new IntStringPair(1, Messages.getString("General.vertical")));
		bgDirectionSelection.add(new IntStringPair(2, Messages.getString("General.horizontal")));
		bgDirectionSelection.add(new IntStringPair(3, Messages.getString("General.diagonal")));
		
		backgroundDirectionSelection = ControlUtil.addLabeledIntStringComboBoxForRightSections(bgSettingsBox, 270, true,
				Messages.getString("General.Orientation"),
				bgDirectionSelection, bgDirectionSelection.get(0), (options, oldValue, newValue) -> {
					// Writes only when the selection changed, storing the key of the pair now
					// selected.
					if (oldValue != newValue) {
						int id = backgroundDirectionSelection.getValue().getKey();
						currentTemporaryTouchObject.setBackgroundDirection(id);
						updatePreview();
					}

				});
		

		roundnessSwitch = ControlUtil.addLabeledSwitchForRightSections(bgSettingsBox, 270,
				Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"),
				(isOn) -> {
					currentTemporaryTouchObject.setRoundedCorners(isOn);
					updatePreview();
				});
		
		attributeContainer.getChildren().add(bgSettingsBox);

		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.bar_settings"), 210);

		ArrayList<IntStringPair> sliderDirectionSelection = new ArrayList<>();
		sliderDirectionSelection.add(new IntStringPair(0, Messages.getString("General.vertical")));
		sliderDirectionSelection.add(new IntStringPair(1, Messages.getString("General.horizontal")));

		// Bar orientation: key 0 is vertical and key 1 is horizontal, stored as the slider
		// direction.
		sliderDirectionSelectionCombobox = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer, 270, true,
				Messages.getString("General.Orientation"),
				sliderDirectionSelection, sliderDirectionSelection.get(0), (options, oldValue, newValue) -> {
					if (oldValue != newValue) {
						int id = sliderDirectionSelectionCombobox.getValue().getKey();
						currentTemporaryTouchObject.setSliderDirection(id);
						updatePreview();
					}

				});

		sliderSideMargins = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer,
				Messages.getString("Slider.label_side_margin"), 270, 0, 49, 1, 25, 1,
				(value, oldValue) -> {
					currentTemporaryTouchObject.setSliderControlMargin((int)value);
					updatePreview();
				});
		
		sliderTopMargins = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer,
				Messages.getString("Slider.label_endpoint_margin"), 270, 0, 400, 1, 20, 10,
				(value, oldValue) -> {
					// The received value is truncated to int and stored as is; updateVisuals
					// divides by the scaling value when reading it back.
					currentTemporaryTouchObject.setSliderControlTopMargin((int)value);
					updatePreview();
				});
		
		colorPickerSliderContainerArea = ControlUtil.addLabeledColorPickerForRightSections(attributeContainer, 270,
				Messages.getString("Slider.small_label_container_area"),
				(event) -> {
					currentTemporaryTouchObject.setSliderContainerAreaColor(ColorUtil.convertFromJavaFXColor(colorPickerSliderContainerArea.getValue()));
					updatePreview();
				});
		
		colorPickerSliderValueArea = ControlUtil.addLabeledColorPickerForRightSections(attributeContainer, 270,
				Messages.getString("Slider.small_label_value_area"),
				(event) -> {
					currentTemporaryTouchObject.setSliderValueAreaColor(ColorUtil.convertFromJavaFXColor(colorPickerSliderValueArea.getValue()));
					updatePreview();
				});
		
		roundnessControlPartSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 270,
				Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"),
				(isOn) -> {
					currentTemporaryTouchObject.setSliderControlRoundedCorners(isOn);
					updatePreview();
				});
		
		valueAreaInlaySwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 270,
				Messages.getString("TouchObjectFrame.Switch_label_inlay_value_area"),
				(isOn) -> {
					currentTemporaryTouchObject.setInlayValueArea(isOn);
					updatePreview();
				});
		
		useFullControlAreaSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 270,
				Messages.getString("TouchObjectFrame.Switch_label_use_full_control_to_slide"),
				(isOn) -> {
					currentTemporaryTouchObject.setUseFullControlArea(isOn);
					updatePreview();
					
				});
		
		
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.control_settings"), 210);

		// Control graphic keys: 0 none, 1 circle, 2 rectangle, 3 image. The visibility rules here
		// and in updateVisuals depend on these numbers.
		ArrayList<IntStringPair> controlOptions = new ArrayList<>();
		controlOptions.add(new IntStringPair(0, Messages.getString("General.none")));
		controlOptions.add(new IntStringPair(1, Messages.getString("General.circle")));
		controlOptions.add(new IntStringPair(2, Messages.getString("General.rectangle")));
		controlOptions.add(new IntStringPair(3, Messages.getString("General.image")));
		
		controlVisualizationSelection = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer, 270, true,
				Messages.getString("Slider.visualization"),
				controlOptions, controlOptions.get(0), (options, oldValue, newValue) -> {
					if (oldValue != newValue) {
						int id = controlVisualizationSelection.getValue().getKey();
						// After storing the type, exactly one of the three groups is shown for
						// keys 1 to 3, and none for key 0.
						currentTemporaryTouchObject.setSliderControlType(id);
						
						controlCircleSettings.setVisible(id == 1);
						controlRectangleSettings.setVisible(id == 2);
						controlImageSettings.setVisible(id == 3);
						
						controlCircleSettings.setManaged(id == 1);
						controlRectangleSettings.setManaged(id == 2);
						controlImageSettings.setManaged(id == 3);
						
						updatePreview();
					}

				});
		
		// All three groups start visible and managed until updateVisuals or this combo's listener
		// picks one.
		controlCircleSettings = new VBox(10.0);
		controlCircleSettings.setManaged(true);
		attributeContainer.getChildren().add(controlCircleSettings);
		
		colorPickerControl = ControlUtil.addLabeledColorPickerForRightSections(controlCircleSettings, 270,
				Messages.getString("General.color"),
				(event) -> {
					currentTemporaryTouchObject.setSliderControlColor(ColorUtil.convertFromJavaFXColor(colorPickerControl.getValue()));
					updatePreview();
				});
		
		controlRectangleSettings = new VBox(10.0);
		controlRectangleSettings.setManaged(true);
		attributeContainer.getChildren().add(controlRectangleSettings);
		
		colorPickerControl2 = ControlUtil.addLabeledColorPickerForRightSections(controlRectangleSettings, 270,
				Messages.getString("General.color"),
				(event) -> {
					currentTemporaryTouchObject.setSliderControlColor(ColorUtil.convertFromJavaFXColor(colorPickerControl2.getValue()));
					updatePreview();
				});
		
		controlImageSettings = new VBox(10.0);
		controlImageSettings.setManaged(true);
		attributeContainer.getChildren().add(controlImageSettings);
				
		// Lets the user choose a PNG for the image control. The chooser opens in the last icon
		// folder when that folder still exists, and the chosen folder is saved as the new last
		// path.
		changeSliderIconButton = ControlUtil.addLabeledButtonForRightSections(controlImageSettings,
				Messages.getString("Button.Change_Image"),
				(event) -> {
					String lastPath = Pref.get().getLastPathIcon();

					File lastpath = new File(lastPath);
					FileChooser fileChooser = new FileChooser();
					fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
					fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PNGs", "*.png"));
					if (lastpath.exists()) {
						fileChooser.setInitialDirectory(lastpath);
					}

					final File chosenFile = fileChooser.showOpenDialog(parentStage);
					if (chosenFile != null) {
						Pref.get().setLastPathIcon(chosenFile.getParent());
						String filepath = chosenFile.getAbsolutePath();

						// get information
						String test = app.core.api.Api.getIconsDir();

						// check if old icon is set, remove it
						if (currentTemporaryTouchObject.getSliderControlImagePath().contains(test) && currentTemporaryTouchObject.getSliderControlImagePath().length() > test.length() + 3) {
							// The previous control image file is deleted only when its stored path
							// contains the icons directory and is more than three characters
							// longer than that directory's path.
							File iconFile = new File(currentTemporaryTouchObject.getSliderControlImagePath());
							if (iconFile.exists()) {
								iconFile.delete();
							}
						}

						// convert from any format to .png as it offers transparency
						String fromFile = filepath;
						String extension = ".png";

						// create file name and desctination
						String filename = new Date().getTime() + extension;
						// The copy gets a new epoch-millisecond name in the icons directory, so
						// earlier files are never overwritten.
						String destinationPath = app.core.api.Api.getIconsDir() + File.separator + filename;

						// save this file in a standardized format
						try {
							// Thumbnailator scales the image to fit within 128x128, keeping its
							// aspect ratio, and writes it as ARGB so transparency survives.
							Thumbnails.of(fromFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
						} catch (IOException error) {
							destinationPath = "";
						}

						// Only the bare file name is stored, not the full destination path.
						currentTemporaryTouchObject.setSliderControlImage(filename);
						updatePreview();
					}
				});
		
		
		ControlUtil.addSubTitleForRightSections(attributeContainer,
				Messages.getString("TouchObjectFrame.Label_slider_title"), 210);

		// Title position keys: 0 hidden, 1 top, 2 bottom. A key other than 0 opens the title
		// settings group.
		ArrayList<IntStringPair> titleSelection = new ArrayList<>();
		titleSelection.add(new IntStringPair(0, Messages.getString("General_hidden")));
		titleSelection.add(new IntStringPair(1, Messages.getString("TextAlignment.top")));
		titleSelection.add(new IntStringPair(2, Messages.getString("TextAlignment.bottom")));

		titleTypeSelectionCombobox = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer, 270, true,
				Messages.getString("Global.location"),
				titleSelection, titleSelection.get(0), (options, oldValue, newValue) -> {
					// Unlike the other combos, this listener has no changed-value check, so every
					// change event writes the key and refreshes the preview.
					int id = titleTypeSelectionCombobox.getValue().getKey();
					currentTemporaryTouchObject.setSliderTitlePosition(id);
					
					titleSettingsBox.setVisible(id != 0);
					titleSettingsBox.setManaged(id != 0);
					
					updatePreview();
				});
		
		titleSettingsBox = new VBox(10.0);
		
		// Every text change writes the whole new title into the object and redraws the preview.
		editTitle = ControlUtil.addLabeledTextAreaForRightSections(titleSettingsBox,
				Messages.getString("Global.text"), 270, CONTROL_SIZE + 40, 3, (observable, oldValue, newValue) -> {
					currentTemporaryTouchObject.setTitle(newValue);
					updatePreview();
				});
		
		fontSelectionComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(titleSettingsBox,
				Messages.getString("Global.font"), FontApi.getAvailableFontsInSimpleNames(), "Default",
				270, true, (options, oldValue, newValue) -> {
					currentTemporaryTouchObject.setFontFamily(fontSelectionComboBox.getValue());
					updatePreview();
				});
		
		colorPickerText = ControlUtil.addLabeledColorPickerForRightSections(titleSettingsBox, 270,
				Messages.getString("Slider.label_text_color"),
				(event) -> {
					currentTemporaryTouchObject.setTextColor(ColorUtil.convertFromJavaFXColor(colorPickerText.getValue()));
					updatePreview();
				});
		
		// Alignment keys 4 to 6 are stored as they are through setTextAlignment.
		ArrayList<IntStringPair> textAlignmentSelection = new ArrayList<>();
		textAlignmentSelection.add(new IntStringPair(4, Messages.getString("TextAlignment.left")));
		textAlignmentSelection.add(new IntStringPair(5, Messages.getString("TextAlignment.center")));
		textAlignmentSelection.add(new IntStringPair(6, Messages.getString("TextAlignment.right")));
		
		textAlignmentSelectionCombobox = ControlUtil.addLabeledIntStringComboBoxForRightSections(titleSettingsBox, 270, true,
				Messages.getString("Slider.label_text_alignment"),
				textAlignmentSelection, textAlignmentSelection.get(0), (options, oldValue, newValue) -> {
					if (oldValue != newValue) {
						int id = textAlignmentSelectionCombobox.getValue().getKey();
						currentTemporaryTouchObject.setTextAlignment(id);
						updatePreview();
					}
				});
		
		// Text size combo
		ArrayList<String> textSizeOptions = new ArrayList<>();
		textSizeOptions.add("Auto");
		// Fills sizes 6 to 100 inclusive, giving 96 entries including "Auto".
		for (int i = 6; i < 101; i++) {
			textSizeOptions.add("" + i);
		}

		comboTextSize = ControlUtil.addLabeledStringComboBoxForRightSections(titleSettingsBox,
				Messages.getString("SettingsFrame.Label_text_size"),
				textSizeOptions, "Auto", 270, false, (options, oldValue, newValue) -> {
					// "Auto" is stored as -1 and any other entry is parsed, so "24" is stored as
					// 24. updateVisuals reverses this mapping.
					int val = (newValue.contains("Auto") ? -1 : Integer.parseInt(newValue));
					currentTemporaryTouchObject.setTextSize(val);
					updatePreview();
				});
		
		lineHeightSpinner = ControlUtil.addLabeledNumberPickerForRightSections(titleSettingsBox,
				Messages.getString("Global.text_extra_line_height"), 270, 0, 20, 1, 0, 1,
				(value, oldValue) -> {
					currentTemporaryTouchObject.setExtraLineSpace((int)value);
					updatePreview();
				});
		
		textOffsetSpinner = ControlUtil.addLabeledNumberPickerForRightSections(titleSettingsBox,
				Messages.getString("Global.text_vertical_offset"), 270, 0, 50, 1, 0, 1,
				(value, oldValue) -> {
					currentTemporaryTouchObject.setTextOffset((int)value);
					updatePreview();
				});
		
		// Writes the title shadow flag, which updateVisuals reads back through useTextShadow.
		titleShadowSwitch = ControlUtil.addLabeledSwitchForRightSections(titleSettingsBox, 270,
				Messages.getString("Slider.shadow_switch"),
				(isOn) -> {
					currentTemporaryTouchObject.setUseTextShadow(isOn);
					updatePreview();
					
				});
		
		attributeContainer.getChildren().add(titleSettingsBox);
		
		// Icon position keys: 0 hidden, 1 beginning, 2 end.
		ArrayList<IntStringPair> iconSelection = new ArrayList<>();
		iconSelection.add(new IntStringPair(0, Messages.getString("General_hidden")));
		iconSelection.add(new IntStringPair(1, Messages.getString("General.begin")));
		iconSelection.add(new IntStringPair(2, Messages.getString("General.end")));

		ControlUtil.addSubTitleForRightSections(attributeContainer,
				Messages.getString("TouchObjectFrame.Label_slider_icon"), 210);

		iconTypeSelectionCombobox = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer, 270, true,
				Messages.getString("Global.location"),
				iconSelection, iconSelection.get(0), (options, oldValue, newValue) -> {
					int id = iconTypeSelectionCombobox.getValue().getKey();
					currentTemporaryTouchObject.setSliderIconPosition(id);
					
					iconSettingsBox.setVisible(id != 0);
					iconSettingsBox.setManaged(id != 0);
					
					updatePreview();
				});
		
		iconSettingsBox = new VBox(10.0);
		
		ArrayList<String> imageActions = new ArrayList<>();
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
		imageActions.add(Messages.getString("Button.Remove"));

		// Button index 0 adds an icon from a file, 1 opens the icon pack chooser, and 2 removes
		// the icon.
		ControlUtil.addTextButtonCollection(iconSettingsBox, 10, Messages.getString("General.actions"), 270,
				CONTROL_SIZE + 50, imageActions, 1, (selectedIndex, btn) -> {
					switch (selectedIndex) {
					case 0:
						// The preview is refreshed only when the inherited file action reports
						// that an icon was set.
						if (actionAddIconFile()) {
							updatePreview();
						}
						break;
					case 1:
						actionOpenIconPackFile();
						break;
					case 2:
						// Removal clears both the object's image and the inherited icon path, so
						// later reads see no icon.
						currentTemporaryTouchObject.setImage("");
						currentIconPath = "";

						updatePreview();
						break;
					default:
						break;
					}
				});
		
		attributeContainer.getChildren().add(iconSettingsBox);

		return buttonSettingsContainer;
	}
	
	/**
	 * Builds the graphics upgrade page. It starts hidden, and its managed flag is bound to
	 * visibility so it takes no space until its header is clicked.
	 */
	private Node getButtonGraphicsUpgradeSettins() {
		buttonGraphicsUpgradeContainer = new VBox(10.0);
		buttonGraphicsUpgradeContainer.managedProperty().bind(buttonGraphicsUpgradeContainer.visibleProperty());
		VBox.setVgrow(buttonGraphicsUpgradeContainer, Priority.ALWAYS);
		buttonGraphicsUpgradeContainer.setStyle("-fx-background-color: #444444;");
		buttonGraphicsUpgradeContainer.setPrefWidth(226f);
		buttonGraphicsUpgradeContainer.setPadding(new Insets(0, 0, 30, 0));

		buttonGraphicsUpgradeContainer.setVisible(false);
		addGraphicsUpgradeOptions(buttonGraphicsUpgradeContainer);
		return buttonGraphicsUpgradeContainer;
	}

	/**
	 * Adds a scroll pane holding a warning, a title, an explanation, the upgrade combo and the
	 * options container. The combo listener keeps the object's upgrade id and data in step with
	 * the selection.
	 */
	private void addGraphicsUpgradeOptions(VBox root) {
		ScrollPane guScrollPane = new ScrollPane();
		guScrollPane.setPrefHeight(5000f);
		guScrollPane.setStyle("-fx-background: #444444; " +
				"-fx-background-color: #444444;" +
				"-fx-border-color: #444444;");
		guScrollPane.setBorder(null);
		root.getChildren().add(guScrollPane);

		VBox box = new VBox(10.0);
		VBox.setVgrow(box, Priority.ALWAYS);
		box.setStyle("-fx-background-color: #444444;");
		box.setPrefWidth(226f);
		box.setPadding(new Insets(0, 0, 30, 0));
		guScrollPane.setContent(box);

		// add warning
		Label upgradeWarning = new Label(Messages.getString("TouchObjectFrame.graphic_upgrades_no_full_representation"));
		// The warning is styled inline with black text on a yellow background so it stands out
		// from the grey panel.
		upgradeWarning.setStyle("-fx-text-fill: #000000;" +
				"-fx-pref-width:250;" +
				"-fx-background-color: #ffea00;" +
				"-fx-padding: 15;");
		upgradeWarning.setWrapText(true);
		box.getChildren().add(upgradeWarning);

		Label title = new Label(Messages.getString("TouchObjectFrame.Label_graphic_upgrades"));
		title.getStyleClass().add("EditButtonLabel");
		box.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 0, 10));

		Label explain = new Label(Messages.getString("SettingsFrame.Label_graphics_upgrade_explain"));
		explain.getStyleClass().add("StandardLabel");
		explain.setWrapText(true);
		box.getChildren().add(explain);
		VBox.setMargin(explain, new Insets(0, 10, 10, 10));

		// The options container is created once, so a second build reuses the same node together
		// with any settings visuals already in it.
		if (graphicsUpgradeOptionsContainer == null) {
			graphicsUpgradeOptionsContainer = new VBox(5.0);
		}

		guPack = new ComboBox<>();
		guPack.getStyleClass().add("StandardComboBox");
		guPack.setPrefWidth(180f);
		guPack.setMaxWidth(180f);
		guPack.setMinWidth(180f);

		// UpgradeApi fills the combo with the upgrade names; 5 is passed through unchanged.
		UpgradeApi.fillGraphicsUpdateList(guPack, 5);

		// The initial value is set before the listener is attached, so it does not trigger the
		// listener.
		guPack.setValue("No Upgrade");
		guPack.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {

			// Resolves the chosen name to a model. Choosing the upgrade the object already uses
			// does nothing, so existing settings are not rebuilt.
			BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
			if (model != null) {
				if (model.getId() != currentTemporaryTouchObject.getGraphicsUpgradeId()) {
					currentUpgrade = model;
					// Settings are cleared before they are rebuilt into the options container, and
					// then the model's id is stored in the object.
					currentUpgrade.clearSettings();
					currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 5);
					currentTemporaryTouchObject.setGraphicsUpgradeId(model.getId());

					// The warning popup is shown only while the upgrade page is open.
					if (buttonGraphicsUpgradeContainer.isVisible()) {
						UpgradePopup.showWarning(2, model.getUpgradeWarningInfo(), false, false);
					}
				}
			} else {
				// A name with no model removes the upgrade: the options are cleared, the id
				// becomes -1 and the stored data becomes empty.
				graphicsUpgradeOptionsContainer.getChildren().clear();
				currentTemporaryTouchObject.setGraphicsUpgradeId(-1);
				currentTemporaryTouchObject.setGraphicsUpgradeData("");
				currentUpgrade = null;
			}
		});

		box.getChildren().add(guPack);
		VBox.setMargin(guPack, new Insets(0, 0, 0, 10));

		box.getChildren().add(graphicsUpgradeOptionsContainer);
	}
	
	/**
	 * Sizes and redraws the preview. The size of one grid cell is derived from the inherited real
	 * button size and starting spans, multiplied by the current spans, then scaled by one factor
	 * so the result fits within 450x150 while keeping its aspect ratio.
	 */
	public void updatePreview() {
		final double MAX_HEIGHT = 150;
		final double MAX_WIDTH = 450;

		// Example: with a real width of 200 and 2 starting spans, one cell is 100 wide; with a
		// real height of 180 over 2 spans, a cell is 90 high.
		double oneSizeX = currentRealButtonWidth / startSpanX;
		double oneSizeY = currentRealButtonHeight / startSpanY;

		// The cell size is truncated to int before multiplying. With 3 columns and 1 row the
		// example gives 300x90.
		double width = ((int)oneSizeX * currentTemporaryTouchObject.getSpanColumns());
        double height = ((int)oneSizeY * currentTemporaryTouchObject.getSpanRows());
                
		// Ratios against the limits: 300/450 ≈ 0.667 and 90/150 = 0.6.
		double maxedWidth = width / MAX_WIDTH;
		double maxedHeight = height / MAX_HEIGHT;
		// Despite its name, lowest holds the larger ratio, so the tighter limit decides. Here it
		// is 0.667.
		double lowest = Math.max(maxedWidth, maxedHeight);
        // Dividing by that factor gives 450x135 in the example. Smaller objects are scaled up the
        // same way until one side reaches its limit.
        height = height / lowest;
        width = width / lowest;
        
		JavaFXUtils.setControlSize(preview, width, height);

		
		// Passes the scaled size truncated to int, the scale factor and the truncated cell width,
		// together with the object's current values.
		preview.setVisualsFrom(currentTemporaryTouchObject, (int)width, (int)height, -1, -1, false, lowest, (int)oneSizeX, 0f);
	}
}
