/*
 * A fixed-width side panel that edits one template page's settings in a tab pane: grid size and
 * button layout, background color and image, automatic page navigation (Windows only), and a
 * graphics upgrade pack. connectParentView and setCurrentPage must both run before any control is
 * touched, because every listener reads refPageManageView and currentPage. Most listeners do
 * nothing while the parent reports a page swap, so updateVisuals can push a new page's values into
 * the controls without writing them back. An accepted change is stored on the page and saved,
 * often sent to connected devices, and then startUpdateVisuals asks the parent view to refresh.
 */
package app.mainscreen.views.pages;

import app.core.api.Api;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multi.ConnectionManager;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.themes.AppThemeManager;
import app.core.tpcontrols.ControlUtil;
import app.core.utilities.Pref;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.BaseMainScreenView;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONObject;

public class PageInfoView extends BaseMainScreenView {

  private static final int PAGE_MENU_NONE = 0;
  
  private static final int PAGE_MENU_GRID_SETTINGS = 1;
  private static final int PAGE_MENU_BACKGROUND = 2;
  private static final int PAGE_MENU_NAVIGATIONS = 3;
  private static final int PAGE_MENU_UPGRADES = 4;

  /**
   * Width and height in pixels of every tab icon taken from the image pool.
   */
  private static int ICON_SIZE = 16;

  private VBox containerBackgroundSettings;
  private ScrollPane graphicUpgradeScrollContainer;
  private VBox containerPageNavigations;
  private VBox containerPageGraphicUpgrades;
  private VBox containerGridSettings;
  private VBox upgradeOptionsContainer;

  private ColorPicker colorPickerBackground;

  private ValueSpinner gridFirst;
  private ValueSpinner gridSecond;
  private ValueSpinner pageBorderMargin;
  private ValueSpinner buttonsMargin;

  private Switch growButtons;
  private Switch groupButtons;
  
  private Switch cbHoldPageNavigation;
  private ComboBox<String> cbAutoPageActivationOption;
  private TextField tfPageActivationToken;

  private ComboBox<String> guPack;

  private Button menuGridsettings;
  private Button menuBackgroundsettings;
  private Button menuPagenavigation;
  private Button menuGraphicUpgradesettings;
  
  private TabPane optionsTabPane;

  /**
   * Parent view set by connectParentView. Listeners ask it whether a page swap is under way, and
   * startUpdateVisuals delegates to it.
   */
  private PageManageView refPageManageView;

  /**
   * Page being edited. Listeners change and save it, and the activation-type listener replaces it
   * with the instance reloaded through PageManager.
   */
  private TemplatePage currentPage;
  
  /**
   * Each tab has a normal and a dark icon. switchPageSettings shows the normal one on the chosen
   * tab and the dark one on the others.
   */
  private ImageView iconGridNormal = new ImageView(ImagePool.get().getImage("ic_option_grid.png", ICON_SIZE, ICON_SIZE));
  private ImageView iconGridDark = new ImageView(ImagePool.get().getImage("ic_option_grid_dark.png", ICON_SIZE, ICON_SIZE));
  private ImageView iconBgNormal = new ImageView(ImagePool.get().getImage("ic_option_bg.png", ICON_SIZE, ICON_SIZE));
  private ImageView iconBgDark = new ImageView(ImagePool.get().getImage("ic_option_bg_dark.png", ICON_SIZE, ICON_SIZE));
  private ImageView iconNavNormal = new ImageView(ImagePool.get().getImage("ic_option_nav.png", ICON_SIZE, ICON_SIZE));
  private ImageView iconNavDark = new ImageView(ImagePool.get().getImage("ic_option_nav_dark.png", ICON_SIZE, ICON_SIZE));
  private ImageView iconGuNormal = new ImageView(ImagePool.get().getImage("ic_option_gu.png", ICON_SIZE, ICON_SIZE));
  private ImageView iconGuDark = new ImageView(ImagePool.get().getImage("ic_option_gu_dark.png", ICON_SIZE, ICON_SIZE));

  private Tab tabGrid;
  private Tab tabBg;
  private Tab tabNav;
  private Tab tabGu;
  
  /**
   * Index written by the tab handlers: 0 grid, 1 background, 2 navigation, 3 upgrades. The
   * upgrade-pack listener resizes the tab pane only when this is 3.
   */
  private int currentTabSelection = 0;

  /**
   * Runs before setCurrentPage can be called, so currentPage is null while the tabs are built. The
   * controls get the page's values only later, from updateVisuals.
   */
  public PageInfoView() {

    VBox container = new VBox();
    container.getStyleClass().add("panel");
    container.setStyle(AppThemeManager.get().getCurrentColorScheme());

    setPrefWidth(270);
    setMaxWidth(270);
    setMinWidth(270);
    getStyleClass().add("generalTabBackground");
    setStyle(AppThemeManager.get().getCurrentColorScheme());

    addOptionsTab(container);

    getChildren().add(container);
    setPadding(new Insets(16, 16, 16, 0));
  }
  
  /**
   * Builds the tabs in order: grid, background, navigation (Windows only) and upgrades. Only the
   * grid tab starts with its normal icon. Each selection handler records its tab's index and calls
   * switchPageSettings, which resizes the pane for that tab.
   */
  private void addOptionsTab(VBox container) {
    optionsTabPane = new TabPane();
    optionsTabPane.getStyleClass().add("OptionsTabPane");
    optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
    
    tabGrid = new Tab();
    tabGrid.setClosable(false);
    tabGrid.setGraphic(iconGridNormal);
    tabGrid.setOnSelectionChanged(event -> {
      currentTabSelection = 0;
      switchPageSettings(0);
    });
    tabGrid.setTooltip(new Tooltip(Messages.getString("TouchObjectFrame.Label_grid_settings")));
    optionsTabPane.getTabs().add(tabGrid);
    tabGrid.setContent(addPagePropertyGridSettings());
    
    tabBg = new Tab();
    tabBg.setClosable(false);
    tabBg.setGraphic(iconBgDark);
    tabBg.setOnSelectionChanged(event -> {
      currentTabSelection = 1;
      switchPageSettings(1);
    });    
    tabBg.setTooltip(new Tooltip(Messages.getString("TouchObjectFrame.Label_background_settings")));
    optionsTabPane.getTabs().add(tabBg);
    tabBg.setContent(addPagePropertyBackgroundSettings());
    
    // On other systems tabNav and the navigation controls stay null, so every later use of them is
    // guarded by the same isWindowsOs check.
    if (OSUtils.isWindowsOs()) {
      tabNav = new Tab();
      tabNav.setClosable(false);
      tabNav.setGraphic(iconNavDark);
      tabNav.setOnSelectionChanged(event -> {
        currentTabSelection = 2;
        switchPageSettings(2);
      });    
      tabNav.setTooltip(new Tooltip(Messages.getString("TouchObjectFrame.Label_navigation_settings")));
      optionsTabPane.getTabs().add(tabNav);
      tabNav.setContent(addPagePropertyNavigations());
    }

    tabGu = new Tab();
    tabGu.setClosable(false);
    tabGu.setGraphic(iconGuDark);
    tabGu.setOnSelectionChanged(event -> {
      currentTabSelection = 3;
      switchPageSettings(3);
    });
    tabGu.setTooltip(new Tooltip(Messages.getString("TouchObjectFrame.Label_page_graphic_upgrades")));
    optionsTabPane.getTabs().add(tabGu);
    tabGu.setContent(addPagePropertyGraphicUpgrades());
    
    container.getChildren().add(optionsTabPane);
  }

  private VBox addPagePropertyBackgroundSettings() {

    containerBackgroundSettings = new VBox();
    containerBackgroundSettings.getChildren().add(getVboxBackgroundSettings());
    return containerBackgroundSettings;
  }

  /**
   * Builds the navigation controls: a combo box for the activation type, a token text field and a
   * switch that blocks automatic navigation. On any system other than Windows only an explanation
   * label is added.
   */
  private VBox addPagePropertyNavigations() {

    containerPageNavigations = new VBox();
    if (OSUtils.isWindowsOs()) {
      Label title = new Label(Messages.getString("TouchObjectFrame.Label_navigation_settings"));
      title.getStyleClass().add("panelSubTitle");
      title.setStyle(AppThemeManager.get().getCurrentColorScheme());
      containerPageNavigations.getChildren().add(title);
      VBox.setMargin(title, new Insets(10, 0, 0, 0));

      Label lbl = new Label(Messages.getString("MainStage.Label_explanation_page_navigation_when_process_is_active"));
      lbl.getStyleClass().add("whiteLabel");
      lbl.setWrapText(true);
      lbl.setStyle("-fx-padding: 10 10 10 10;");
      containerPageNavigations.getChildren().add(lbl);

      // The four items are the display strings that the listener below passes to
      // setActivationByName.
      cbAutoPageActivationOption = new ComboBox<>();
      cbAutoPageActivationOption.getStyleClass().add("panelDropDown");
      cbAutoPageActivationOption.setStyle(AppThemeManager.get().getCurrentColorScheme());
      cbAutoPageActivationOption.setPrefWidth(235);
      cbAutoPageActivationOption.setMaxWidth(235);
      cbAutoPageActivationOption.setMinWidth(235);
      cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_none"));
      cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_default_to_go_to"));
      cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_by_filename"));
      cbAutoPageActivationOption.getItems().add(Messages.getString("MainStage.page_navigation_by_window_title"));
      if (currentPage != null) {
        cbAutoPageActivationOption.setValue(currentPage.getActivationTypeString());
      }
      cbAutoPageActivationOption.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
        // Acts only when no swap is under way and the page accepts the name. It saves, reloads the
        // page from its path and keeps the reloaded instance so later edits reach the object
        // PageManager holds. If the navigation settings can't be applied, the combo falls back to
        // the "none" item, which runs this listener again with that value.
        if (!refPageManageView.isSwappingPage() && currentPage.setActivationByName(newValue)) {
          currentPage.save();
          PageManager.get().reloadPage(currentPage.getPath());
          currentPage = PageManager.get().getPage(currentPage.getPath());
          boolean success = PageManager.get().updateNavigationSettingsFromPage(currentPage);
          if (success == false) {
            cbAutoPageActivationOption.setValue(Messages.getString("MainStage.page_navigation_none"));
          }
        }
      });
      containerPageNavigations.getChildren().add(cbAutoPageActivationOption);
      VBox.setMargin(cbAutoPageActivationOption, new Insets(0, 0, 0, 10));

      // The paste override writes the token as soon as pasted text arrives. The text listener
      // below skips changes that start from an empty field.
      tfPageActivationToken = new TextField() {
        @Override
        public void paste() {
          super.paste();
          if (!refPageManageView.isSwappingPage()) {
            currentPage.setActivationToken(tfPageActivationToken.getText());
            PageManager.get().updateNavigationSettingsFromPage(currentPage);
            currentPage.save();
          }
        }
      };
      tfPageActivationToken.getStyleClass().add("StandardTextfield");
      tfPageActivationToken.setMaxWidth(235);
      containerPageNavigations.getChildren().add(tfPageActivationToken);
      VBox.setMargin(tfPageActivationToken, new Insets(10, 0, 0, 10));
      if (currentPage != null) {
        tfPageActivationToken.setText(currentPage.getActivationToken());
      }
      tfPageActivationToken.textProperty().addListener((observable, oldValue, newValue) -> {
        // Stores the new text only if it differs ignoring case, the old text was non-empty, the
        // old text matches the stored token (or the stored token is empty), and no swap is under
        // way. Example: stored "abc", typing "d" gives old "abc" and new "abcd", so "abcd" is
        // saved. Typing the first character into an empty field is not saved, because the old text
        // is empty.
        if (!oldValue.equalsIgnoreCase(newValue) && Tools.isNullOrEmpty(oldValue) == false && (oldValue.equalsIgnoreCase(currentPage.getActivationToken()) || currentPage.getActivationToken().isEmpty()) && !refPageManageView.isSwappingPage()) {
          currentPage.setActivationToken(newValue);
          PageManager.get().updateNavigationSettingsFromPage(currentPage);
          currentPage.save();
        }
      });

      HBox textSizeBox = new HBox();

      Label lblTextSize = new Label(Messages.getString("MainStage.page_navigation_block_auto_navigation_when_on_this_page"));
      lblTextSize.getStyleClass().add("StandardLabel");
      lblTextSize.setWrapText(true);
      JavaFXUtils.setNodeExactWidth(lblTextSize, 185);
      textSizeBox.getChildren().add(lblTextSize);
      HBox.setMargin(lblTextSize, new Insets(4, 10, 0, 10));

      // Adds the page's path to PageManager's blocking pages or removes it, then stores the flag
      // on the page and saves. Unlike the other listeners, this one has no swap check.
      cbHoldPageNavigation = new Switch(event -> {
        boolean isSelected = cbHoldPageNavigation.getState();
        if (isSelected) {
          PageManager.get().addPageToBlockingPages(currentPage.getPath());
        } else {
          PageManager.get().removePageFromBlockingPages(currentPage.getPath());
        }
        currentPage.setShouldBlockPageNavigation(isSelected);
        currentPage.save();
      });
      HBox.setMargin(cbHoldPageNavigation, new Insets(8, 0, 0, 0));
      textSizeBox.getChildren().add(cbHoldPageNavigation);
      containerPageNavigations.getChildren().add(textSizeBox);
      VBox.setMargin(textSizeBox, new Insets(24, 0, 0, 0));
    } else {
      Label lbl = new Label(Messages.getString("MainStage.mac_os_no_navigation_options"));
      lbl.getStyleClass().add("whiteLabel");
      lbl.setWrapText(true);
      lbl.setStyle("-fx-padding: 10 10 10 10;");
      containerPageNavigations.getChildren().add(lbl);
    }
    return containerPageNavigations;
  }

  /**
   * Nests the controls as: outer box holding the title and a scroll pane, the scroll pane holding
   * the explanation, the pack combo box and upgradeOptionsContainer. The chosen upgrade model
   * builds its own settings into upgradeOptionsContainer.
   */
  private VBox addPagePropertyGraphicUpgrades() {

    // Outer container holding the title and the scrollable upgrade settings
    VBox container = new VBox();
    container.setPadding(new Insets(0, 0, 20, 0));

    containerPageGraphicUpgrades = new VBox();

    graphicUpgradeScrollContainer = new ScrollPane();
    graphicUpgradeScrollContainer.getStyleClass().add("OptionsGuScrollPane");
    graphicUpgradeScrollContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
    graphicUpgradeScrollContainer.setContent(containerPageGraphicUpgrades);
    graphicUpgradeScrollContainer.setPadding(new Insets(0, 0, 30, 0));
    VBox.setVgrow(graphicUpgradeScrollContainer, Priority.SOMETIMES);
    // Binding managed to visible means that hiding the scroll pane also frees its space in the
    // layout.
    graphicUpgradeScrollContainer.managedProperty().bind(graphicUpgradeScrollContainer.visibleProperty());

    Label title = new Label(Messages.getString("TouchObjectFrame.Label_page_graphic_upgrades"));
    title.getStyleClass().add("panelSubTitle");
    title.setStyle(AppThemeManager.get().getCurrentColorScheme());
    VBox.setMargin(title, new Insets(10, 0, 0, 0));

    Label explain = new Label(Messages.getString("SettingsFrame.Label_page_graphics_upgrade_explain"));
    explain.getStyleClass().add("StandardLabel");
    explain.setWrapText(true);
    explain.setPrefWidth(210);
    containerPageGraphicUpgrades.getChildren().add(explain);
    VBox.setMargin(explain, new Insets(10, 0, 10, 10));

    guPack = new ComboBox<>();
    guPack.getStyleClass().add("StandardComboBox");
    guPack.setPrefWidth(210);
    guPack.setMaxWidth(210);
    guPack.setMinWidth(210);

    // The value 2 passed here is the same one passed to createSettingsVisuals, showWarning and the
    // save message for page upgrades.
    UpgradeApi.fillGraphicsUpdateList(guPack, 2);
    // "No Upgrade" or blank text means no pack is chosen. The value is set before the listener is
    // attached, so it doesn't fire during construction, when currentPage and
    // upgradeOptionsContainer are still null.
    guPack.setValue("No Upgrade");
    guPack.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {

      // While the upgrades tab is recorded as selected, the pane height is 260 with no pack and
      // 500 with one. switchPageSettings uses 310 for the no-pack case.
      if (currentTabSelection == 3) {
        if (guPack.getValue().equalsIgnoreCase("No Upgrade") || guPack.getValue().isBlank()) {
          JavaFXUtils.setNodeExactHeight(optionsTabPane, 260);
        } else {
          JavaFXUtils.setNodeExactHeight(optionsTabPane, 500);
        }
      }
      
      // The model is looked up by the selected title. With a model, its settings are cleared and
      // rebuilt into upgradeOptionsContainer and its id is stored on the page, and the warning
      // shows only while the scroll pane is visible. With no model, the options are cleared and
      // the page gets id -1 and empty data.
      BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
      refPageManageView.setGraphicsUpgrade(model);
      if (model != null) {
        model.clearSettings();
        model.createSettingsVisuals(upgradeOptionsContainer, 2);
        currentPage.setGraphicsUpgradeId(model.getId());
        if (graphicUpgradeScrollContainer.isVisible()) {
          UpgradePopup.showWarning(2, model.getUpgradeWarningInfo(), false, false);
        }
      } else {
        upgradeOptionsContainer.getChildren().clear();
        currentPage.setGraphicsUpgradeId(-1);
        currentPage.setGraphicsUpgradeData("");
      }
      // Calls the inherited no-argument updateVisuals, not the boolean overload declared in this
      // class.
      PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(2));
      updateVisuals();
      // updateVisuals sets guPack during a page swap, which fires this listener. The save is
      // skipped then, so loading a page doesn't rewrite it.
      if (!refPageManageView.isSwappingPage()) {
        currentPage.save();
      }
    });
    containerPageGraphicUpgrades.getChildren().add(guPack);
    VBox.setMargin(guPack, new Insets(0, 0, 10, 10));
    if (currentPage != null) {
      int id = currentPage.getGraphicsUpgradeId();
      if (id != -1) {
        BaseUpgradeModel model = UpgradeApi.getUpgradeModel(id);
        model.loadData(currentPage.getGraphicsUpgradeData());
      }
    }
    // Created after the listener is registered. This is safe only because the listener can't fire
    // until the combo's value changes after construction.
    upgradeOptionsContainer = new VBox(5);
    containerPageGraphicUpgrades.getChildren().add(upgradeOptionsContainer);
    container.getChildren().add(title);
    container.getChildren().add(graphicUpgradeScrollContainer);
    return container;
  }

  /**
   * Builds the grid controls: column and row spinners from 1 to 15, starting at 4 and 2, followed
   * by layout switches and two margin pickers. Each control writes to the page, saves, updates
   * connected devices and asks the parent to refresh.
   */
  private VBox addPagePropertyGridSettings() {

    containerGridSettings = new VBox(10);
    containerGridSettings.setPadding(new Insets(10, 0, 20, 0));

    Label title = new Label(Messages.getString("TouchObjectFrame.Label_grid_settings"));
    title.getStyleClass().add("panelSubTitle");
    title.setStyle(AppThemeManager.get().getCurrentColorScheme());
    containerGridSettings.getChildren().add(title);

    HBox gridBox = new HBox();
    gridBox.setSpacing(10);

    // Zero-width first child of the row. With the row spacing of 10, it shifts the column spinner
    // 10 pixels right.
    Label empty = new Label("");
    JavaFXUtils.setNodeExactWidth(empty, 0);

    Label cross = new Label("x");
    cross.getStyleClass().add("whiteLabel");
    cross.setAlignment(Pos.CENTER);
    cross.setPrefWidth(51);
    HBox.setMargin(cross, new Insets(4, 0, 0, 0));

    // 4 columns by 2 rows is the one size for which changeGridWidth and changeGridHeight show no
    // upgrade warning.
    int spanCols = 4;
    gridFirst = new ValueSpinner(1, 15, 1, spanCols);
    gridFirst.setListener((newValue, oldValue) -> {
      if (refPageManageView.isSwappingPage()) {
        return;
      }
      // The spinner reports (new, old), and changeGridWidth takes (old, new), hence the swapped
      // order.
      changeGridWidth((int) oldValue, (int) newValue);
    });
    gridFirst.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

    int spanRows = 2;
    gridSecond = new ValueSpinner(1, 15, 1, spanRows);
    gridSecond.setListener((newValue, oldValue) -> {
      if (refPageManageView.isSwappingPage()) {
        return;
      }
      changeGridHeight((int) oldValue, (int) newValue);
    });
    gridSecond.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

    gridBox.getChildren().addAll(empty, gridFirst, cross, gridSecond);
    VBox.setMargin(gridBox, new Insets(10, 0, 30, 0));

    containerGridSettings.getChildren().add(gridBox);

    // Grow and group exclude each other. Turning grow on also clears the page's group flag, and
    // the group switch below does the reverse.
    growButtons = ControlUtil.addLabeledSwitchForRightSections(containerGridSettings, 245, Messages.getString("MainStage.page_settings_grow_buttons"), isOn -> {
      if (!refPageManageView.isSwappingPage()) {
        currentPage.setMaximizeButtons(growButtons.getState());
        if (growButtons.getState()) {
          currentPage.setShouldGroupButtons(false);
        }
        currentPage.save();
        ConnectionManager.get().updatePageOnDevice(currentPage);
        startUpdateVisuals(false);
      }
    });

    groupButtons = ControlUtil.addLabeledSwitchForRightSections(containerGridSettings, 245, Messages.getString("MainStage.page_settings_group_buttons"), isOn -> {
      if (!refPageManageView.isSwappingPage()) {
        currentPage.setShouldGroupButtons(groupButtons.getState());
        if (groupButtons.getState()) {
          currentPage.setMaximizeButtons(false);
        }
        currentPage.save();
        ConnectionManager.get().updatePageOnDevice(currentPage);
        startUpdateVisuals(false);
      }
    });

    // Field margin is picked between 0 and 20 and stored as an int.
    pageBorderMargin = ControlUtil.addLabeledNumberPickerForRightSections(containerGridSettings, Messages.getString("MainStage.Label_field_margin"), 245, 0, 20, 1, 0, 1, (value, oldValue) ->  {
      if (refPageManageView.isSwappingPage()) {
        return;
      }
      currentPage.setFieldMargin((int) value);
      currentPage.save();
      ConnectionManager.get().updatePageOnDevice(currentPage);
      startUpdateVisuals(false);
    });
    pageBorderMargin.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

    buttonsMargin = ControlUtil.addLabeledNumberPickerForRightSections(containerGridSettings, Messages.getString("MainStage.Label_button_space"), 245, 0, 120, 1, 1,  4, (value, oldValue) -> {
      if (refPageManageView.isSwappingPage()) {
        return;
      }
      // The page stores the margin divided by the picker's scaling value. With a scaling value of
      // 4, a picker value of 20 is stored as 5.0.
      double unscaledValue = value / buttonsMargin.getScalingValue();
      currentPage.setButtonMargin(unscaledValue);
      currentPage.save();
      ConnectionManager.get().updatePageOnDevice(currentPage);
      startUpdateVisuals(false);
    });
    buttonsMargin.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());

    return containerGridSettings;
  }

  /**
   * Delegates to the parent view. Every caller in this class passes false.
   */
  void startUpdateVisuals(boolean keepButtons) {
    refPageManageView.updateVisuals(keepButtons);
  }
  
  /**
   * Copies the page's stored values into every control. It dereferences currentPage from its first
   * line, so a page must be set. Setting a control's value fires its listener, which returns early
   * while the parent reports a swap. With upgrade id -1, guPack is set to "", which counts as no
   * pack. Otherwise the model loads the page's data, is given to the parent, is selected by title
   * and rebuilds its settings.
   */
  public void updateVisuals(boolean keepButtons) {
    Color bgcolor = ColorUtil.convertAwtColorToJavaFXColor(currentPage.getBackgroundColor());
    colorPickerBackground.setValue(bgcolor);
    
    growButtons.setState(currentPage.shouldMaximizeButtons());
    groupButtons.setState(currentPage.shouldGroupButtons());

    pageBorderMargin.setValue(currentPage.getFieldMargin());
    buttonsMargin.setValue(currentPage.getButtonMargin());

    gridFirst.setValue(currentPage.getColumns());
    gridSecond.setValue(currentPage.getRows());
    
    if (OSUtils.isWindowsOs()) {
      cbAutoPageActivationOption.setValue(currentPage.getActivationTypeString());
      tfPageActivationToken.setText(currentPage.getActivationToken());
      cbHoldPageNavigation.setState(currentPage.isShouldBlockPageNavigation());
    }
    if (currentPage != null) {
      int id = currentPage.getGraphicsUpgradeId();
      if (id != -1) {
        BaseUpgradeModel currentUpgrade = UpgradeApi.getUpgradeModel(id);
        currentUpgrade.loadData(currentPage.getGraphicsUpgradeData());
        refPageManageView.setGraphicsUpgrade(currentUpgrade);
        guPack.setValue(currentUpgrade.getTitle());
        currentUpgrade.createSettingsVisuals(upgradeOptionsContainer, 2);
        currentUpgrade.updateVisuals();
      } else {
        guPack.setValue("");
      }
    }
    
  }
  
  /**
   * Builds the background tab: a color picker and two action buttons, "change" at index 0 and
   * "remove" at index 1.
   */
  private VBox getVboxBackgroundSettings() {
    VBox box = new VBox(10);
    box.setPadding(new Insets(10, 0, 20, 0));

    Label title = new Label(Messages.getString("TouchObjectFrame.Label_background_settings"));
    title.getStyleClass().add("panelSubTitle");
    title.setStyle(AppThemeManager.get().getCurrentColorScheme());
    box.getChildren().add(title);

    colorPickerBackground = ControlUtil.addLabeledColorPickerForRightSections(box, 240, Messages.getString("General.color"), event -> {
      if (!refPageManageView.isSwappingPage()) {
        // A color change is applied only when the upgrade warning returns RESULT_CONTINUE.
        // Otherwise the page keeps its old color.
        int upgradeResult = UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(), false, false);
        if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
          currentPage.setBackgroundColor(ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
          currentPage.save();
          startUpdateVisuals(false);
          ConnectionManager.get().updatePageOnDevice(currentPage);
        }
      }
    });

    ArrayList<String> imageActions = new ArrayList<>();
    imageActions.add(Messages.getString("Button.Change_background"));
    imageActions.add(Messages.getString("Button.Remove_Background"));

    ControlUtil.addTextButtonCollection(box, 10, Messages.getString("General.actions"), 240, 165, imageActions, 1, (index, btn) -> {
      switch (index) {
        case 0 -> {
          int upgradeResult = UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(), false, false);
          if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
            // The last background folder becomes the chooser's start folder only if it still
            // exists.
            String lastPath = Pref.get().getLastPathBackground();
  
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter(Messages.getString("General_open_file_jpg_png"), "*.jpg", "*.png"));
            File lastpath = new File(lastPath);
            if (lastpath.exists()) {
              fileChooser.setInitialDirectory(lastpath);
            }
            File chosenFile = fileChooser.showOpenDialog(MainStage.ref);
            if (chosenFile != null) {
              Pref.get().setLastPathBackground(chosenFile.getParent());
              // Copies the chosen image into the icons folder, then tells devices the page's new
              // background name. btnX and btnY of -1 appear to mean no button, since the change
              // applies to the whole page.
              setBackgroundImage(chosenFile.getAbsolutePath());
  
              // Tell the connected devices about the new page background
              DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
              JSONObject changeObject = new JSONObject();
              changeObject.put("type", "updatePageBackground");
              changeObject.put("btnX", -1);
              changeObject.put("btnY", -1);
              changeObject.put("backgroundImageName", currentPage.getBackgroundName());
              changeObject.put("pageTitle", currentPage.getTitle());
              updateThread.addPackage(changeObject);
              updateThread.start();
  
              startUpdateVisuals(false);
            }
          }
        }
        case 1 -> {
          // The old background file is deleted only if its path contains the icons folder and is
          // more than 3 characters longer than it, so a bare folder path is never deleted. Removal
          // shows no upgrade warning.
          String test = Api.getIconsDir();
          if (currentPage.getImagePath().contains(test) && currentPage.getImagePath().length() > test.length() + 3) {
            File backgroundFile = new File(currentPage.getImagePath());
            if (backgroundFile.exists()) {
              backgroundFile.delete();
            }
          }
          currentPage.setBackgroundImage("");
          currentPage.save();

          // Tell the connected devices that the page background was removed
          DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
          JSONObject changeObject = new JSONObject();
          changeObject.put("type", "updatePageBackground");
          changeObject.put("btnX", -1);
          changeObject.put("btnY", -1);
          changeObject.put("backgroundImageName", "");
          changeObject.put("pageTitle", currentPage.getTitle());
          updateThread.addPackage(changeObject);
          updateThread.start();

          startUpdateVisuals(false);
        }
      }
    });
    return box;
  }

  /**
   * Only stores the reference. The controls show the page's values after updateVisuals runs.
   */
  public void setCurrentPage(TemplatePage currentPage) {
    this.currentPage = currentPage;
  }

  /**
   * Every size except 4 columns by 2 rows shows the upgrade warning, and the change goes on
   * whatever the popup returns. Totals above 110 cells are refused by resetting the spinner: with
   * 8 rows, 14 columns gives 112, so the old width is restored, while 13 gives 104 and is stored.
   */
  protected void changeGridWidth(int oldValue, int newValue) {
    if ((int)gridSecond.getValue() != 2 || newValue != 4) {
      UpgradePopup.showWarning(3, ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForBiggerGridSizes()).setDetailedMessage(Messages.getString("ProUpgrade.msg_change_grid_size_needs_pro")), false, false);
    }

    int total = (newValue * (int)gridSecond.getValue());
    int oldTotal = (oldValue * (int)gridSecond.getValue());

    if (total > 110) {
      gridFirst.setValue(oldValue);
    } else if (oldTotal <= 110) {
      currentPage.setColumns(newValue);
      currentPage.save();
      startUpdateVisuals(false);
      ConnectionManager.get().updatePageOnDevice(currentPage);
    }
  }

  /**
   * Same rules as changeGridWidth with rows and columns swapped. For example, 15 columns with 8
   * rows gives 120 cells, so the old row count is restored.
   */
  protected void changeGridHeight(int oldValue, int newValue) {
    if ((int)gridFirst.getValue() != 4 || newValue != 2) {
      UpgradePopup.showWarning(3, ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForBiggerGridSizes()).setDetailedMessage(Messages.getString("ProUpgrade.msg_change_grid_size_needs_pro")), false, false);
    }
    
    int total = (newValue * (int)gridFirst.getValue());
    int oldTotal = (oldValue * (int)gridFirst.getValue());

    if (total > 110) {
      gridSecond.setValue(oldValue);
    } else if (oldTotal <= 110) {
      currentPage.setRows(newValue);
      currentPage.save();
      startUpdateVisuals(false);
      ConnectionManager.get().updatePageOnDevice(currentPage);
    }
  }
  
  /**
   * Deletes the current background if it lies inside the icons folder, then copies the new file
   * there as "BG_" plus the current time in milliseconds. The extension is ".jpg" when the path,
   * lowercased, contains ".jpg", and ".png" otherwise, so "photo.JPG" becomes ".jpg". A file
   * already inside the icons folder is not copied, and the page is left unchanged.
   */
  protected void setBackgroundImage(String filePath) {
    String test = Api.getIconsDir();
    if (currentPage.getImagePath().contains(test) && currentPage.getImagePath().length() > test.length() + 3) {
      File backgroundFile = new File(currentPage.getImagePath());
      if (backgroundFile.exists()) {
        backgroundFile.delete();
      }
    }
    
    String fromFile = filePath;
    if (fromFile.contains(Api.getIconsDir()) == false) {
      String extension = ".png";
      if (fromFile.toLowerCase().contains(".jpg")) {
        extension = ".jpg";
      }
      String filename = "BG_"+new Date().getTime() + extension;
      String destinationPath = Api.getIconsDir() + File.separator + filename;
      
      try {
        File bgImageFile = new File(fromFile);
        // Images larger than 2000px on a side are scaled down, smaller ones are copied as they are
        Image bgImage = new Image(bgImageFile.toURI().toString());
        // The image is loaded to read its size. If either side exceeds 2000 pixels, Thumbnailator
        // scales it to fit 2000 by 2000 while keeping its proportions. Smaller files are copied
        // byte for byte.
        if (bgImage.getHeight() > 2000 || bgImage.getWidth() > 2000) {
          Thumbnails.of(fromFile).size(2000, 2000).toFile(destinationPath);
        } else {
          Files.copy(new File(fromFile), new File(destinationPath));
        }
        bgImage = null;
      } catch (IOException error) {
        destinationPath = "";
      }
      currentPage.setBackgroundImage(filename);
      currentPage.save();
    }
  }

  /**
   * Must be called before any listener fires, since they all read this reference.
   */
  public void connectParentView(PageManageView pageManageContainer) {
    refPageManageView = pageManageContainer;
  }

  /**
   * Shows the normal icon on the chosen tab and dark icons on the others, and sets the pane height
   * to 350 for grid, 220 for background and 340 for navigation. For upgrades it uses 310 with no
   * pack and 500 with one. tabNav is touched only on Windows, the one system where it exists.
   */
  protected void switchPageSettings(int index) {
    if (tabGrid != null && tabBg != null && tabGu != null) {
      if (index == 0) {
        tabGrid.setGraphic(iconGridNormal);
        JavaFXUtils.setNodeExactHeight(optionsTabPane, 350);
      } else {
        tabGrid.setGraphic(iconGridDark);
      }
      if (index == 1) {
        tabBg.setGraphic(iconBgNormal);
        JavaFXUtils.setNodeExactHeight(optionsTabPane, 220);
      } else {
        tabBg.setGraphic(iconBgDark);
      }
      if (OSUtils.isWindowsOs()) {
        if (index == 2) {
          tabNav.setGraphic(iconNavNormal);
          JavaFXUtils.setNodeExactHeight(optionsTabPane, 340);
        } else {
          tabNav.setGraphic(iconNavDark);
        }
      }
      if (index == 3) {
        tabGu.setGraphic(iconGuNormal);
        if (guPack.getValue().equalsIgnoreCase("No Upgrade") || guPack.getValue().isBlank()) {
          JavaFXUtils.setNodeExactHeight(optionsTabPane, 310);
        } else {
          JavaFXUtils.setNodeExactHeight(optionsTabPane, 500);
        }
      } else {
        tabGu.setGraphic(iconGuDark);
      }
    }
  }

  /**
   * Removes this panel's children before the base class cleanup runs.
   */
  @Override
  public void cleanup() {
    getChildren().clear();
    super.cleanup();
  }
}
