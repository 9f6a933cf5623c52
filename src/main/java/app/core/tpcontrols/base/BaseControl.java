/*
 * Builds the shared left-hand action picker and handles icon files for the control editing
 * screens; concrete controls supply the right and main panes, the keyboard handlers and what
 * happens when an action is picked. getLeftSection assembles a title, a search field, category
 * buttons and a tree. Every keystroke or category change rebuilds the tree through
 * updateFilteredActionList, which combines the filtered action list, the stored hidden-category
 * names and the stored expanded flags. Width toggling, category selection and tree clicks call
 * back into the owning window, which is cast to TouchButtonStage, so parentStage must be that kind
 * of stage. Icon changes need setTouchObject to have run first, because setNewImage reads and
 * writes the stored touch object.
 */
package app.core.tpcontrols.base;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.CategoryActionListData;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.objects.CategoryVisibilityState;
import app.core.objects.TouchObject;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.frames.SelectingCategoriesStage;
import app.frames.TouchButtonStage;
import app.sdk.Sdk;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Subclasses are built with the owning stage; the constructor's call to init loads the category
 * icons and the stored left width before any subclass field initializers run, so init must not
 * rely on subclass state.
 */
public abstract class BaseControl
{
    // control types that we can get
    public final static int TYPE_TOUCHBUTTON = 1;
    /**
     * These codes are passed around as actionListType or context. Only TYPE_BROWSER selects its
     * own hidden-category preference; every other value shares the touch-button preference. The
     * value 2 (TYPE_SLIDER) also makes updateFilteredActionList open each category covered by the
     * stored expanded string.
     */
    public final static int TYPE_SLIDER = 2;
    public final static int TYPE_KNOB = 3;
    public final static int TYPE_SWIPEPAD = 4;
    public final static int TYPE_XYPAD = 5;
    public final static int TYPE_BROWSER = 6;

    // left
    protected static final int DEFAULT_LEFT_SECTION_WIDTH = 250;
    /**
     * The left pane toggles between these two widths. toggleWidthLeftSection switches to the
     * widened value only from exactly the default, so any other stored width returns to the
     * default on the first toggle.
     */
    protected static final int WIDENED_LEFT_SECTION_WIDTH = 350;

    // right
    protected static final int MAX_RIGHT_SECTION_SIZE = 290;
    /**
     * Inner width is derived as 290 - 20 = 270.
     */
    protected static final int RIGHT_SECTION_SIZE_INNER = MAX_RIGHT_SECTION_SIZE - 20;

    // Common
    public final static int DEFAULT_CONTROL_SIZE = 104;  // this is the 'base' size to display when we can't determine a size yet

    // internal state
    public Stage parentStage;

    // action list controls
    protected javafx.scene.control.TextField searchField;
    /**
     * Replaced by a fresh hidden root on every rebuild; the tree view shows its children as the
     * top-level categories.
     */
    protected TreeItem<ActionInfo> rootNode;
    /**
     * Created on the first rebuild and reused afterwards, so it exists only once getLeftSection or
     * updateFilteredActionList has run; the expand-all and collapse-all buttons dereference it.
     */
    protected javafx.scene.control.TreeView<ActionInfo> treeView;
    protected VBox leftSection;
    /**
     * Its tooltip and arrow image are restyled by setCorrectVisualsAreaWidenControl whenever the
     * width toggles.
     */
    protected Button btnWidenLeftArea;

    // icons for the categories
    protected javafx.scene.image.ImageView iconRun;
    protected javafx.scene.image.ImageView iconNav;
    protected javafx.scene.image.ImageView iconInput;
    protected javafx.scene.image.ImageView iconUtility;
    protected javafx.scene.image.ImageView iconMedia;
    protected javafx.scene.image.ImageView iconObs;
    protected javafx.scene.image.ImageView iconxsplit;
    protected javafx.scene.image.ImageView iconSlobs;
    protected javafx.scene.image.ImageView iconTwitter;
    protected javafx.scene.image.ImageView iconTwitch;
    protected javafx.scene.image.ImageView iconVisuals;
    protected javafx.scene.image.ImageView iconLogic;
    protected javafx.scene.image.ImageView iconHttp;
    protected javafx.scene.image.ImageView iconHue;
    protected javafx.scene.image.ImageView iconFile;
    protected javafx.scene.image.ImageView iconSearch;
    protected javafx.scene.image.ImageView iconStates;
    protected javafx.scene.image.ImageView iconPhotoshop;
    protected javafx.scene.image.ImageView iconStreamElements;
    
    /**
     * Starts at the default, but init overwrites it with the stored preference and
     * toggleWidthLeftSection keeps it in sync with that preference.
     */
    protected int currentLeftSectionWidth = DEFAULT_LEFT_SECTION_WIDTH;

    // local vars
    protected TouchObject currentTemporaryTouchObject;

    // store the ACTUAL width and height of the button as it is seen on screen
    protected double currentRealButtonWidth;    // this is not raw grid width/height but real screen width
    /**
     * Both are copied from the arguments of setTouchObject and are not changed elsewhere in this
     * class.
     */
    protected double currentRealButtonHeight;   // this is not raw grid width/height but real screen width

    // starting span of the touch object
    protected int startSpanX = 1;
    /**
     * One column and one row until setTouchObject copies the touch object's spans into them.
     */
    protected int startSpanY = 1;

    // categories popup list
    protected ArrayList<CategoryVisibilityState> catVisibilities = new java.util.ArrayList<CategoryVisibilityState>();

    // image
    protected String currentIconPath = "";

    public abstract void cleanUp();

    public abstract void prepareForSaving();

    public abstract Pane getRightSection();

    public abstract Pane getMainSection();

    public abstract void updateVisuals();

    /**
     * Called by the expand-all and collapse-all buttons right after they change the top-level
     * categories, so implementations can persist the new expanded state.
     */
    public abstract void saveCategoryListState();

    public abstract void handleKeyDelete();

    public abstract void handleKeyCtrlC();

    public abstract void handleKeyCtrlV();

    public abstract boolean handleKeyEsc();

    public abstract void handleKeyCtrlA();

    public abstract int getActionListType();


    public BaseControl(Stage parentStage)
    {
        this.parentStage = parentStage;
        // init runs during construction, so the icons and the stored left width are ready before
        // getLeftSection is first called.
        init();
    }


    /**
     * Invoked from the tree click handler when a single click lands on an action row; category
     * rows toggle open or closed instead and never reach this method.
     */
    public abstract void onSelectedActionInfo(ActionInfo selectedActionInfo);


    public Pane getLeftSection(int actionListType)
    {
        // The browser type gets the connector title; every other type gets the add-actions title.
        String titleMessage = Messages.getString("TouchButtonStage.add_actions_title");
        if (actionListType == TYPE_BROWSER)
        {   // connectors get their own title
            titleMessage = Messages.getString("TouchButtonStage.add_connector_title");
        }

        // create the title
        javafx.scene.control.Label title = new Label(titleMessage);
        title.getStyleClass().add("titleAddActions");
        title.getStyleClass().add("whiteLabel");
        title.setMinHeight(60.0);
        title.setMaxHeight(60.0);
        title.setPrefHeight(60.0);
        // The title width follows currentLeftSectionWidth as it is when this pane is built.
        JavaFXUtils.setNodeExactWidth(title, currentLeftSectionWidth);

        // container for the search field and category controls
        javafx.scene.layout.BorderPane categoryControlsContainer = new BorderPane();
        JavaFXUtils.setNodeExactHeight(categoryControlsContainer, 32);
        categoryControlsContainer.setStyle("-fx-background-color:#444444;-fx-border-style: none none solid none; -fx-border-width: 0 0 1 0; -fx-border-color: #acacac;");

        // search field
        searchField = new TextField();
        searchField.setPromptText(Messages.getString("TouchButtonStage.search_prompt"));
        // Leaves 100 pixels for the button box of four 24-pixel-wide buttons (96 pixels). For
        // example, a width of 250 gives a 150-pixel field, and 350 gives 250.
        int searchFieldWidht = currentLeftSectionWidth - 100;
        searchField.setStyle("-fx-text-fill: #ffffff;" +
                "\t-fx-border-width: 1px;" +
                "\t-fx-border-color: #666666;" +
                "\t-fx-background-color: #2a2a2a;" +
                "-fx-pref-height: 30px;" +
                "-fx-pref-width: " +searchFieldWidht + "px;");
        // Each text change rebuilds the whole tree with the new text as the filter, using the
        // actionListType this pane was built for.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> updateFilteredActionList(newValue, actionListType));

        // add controls for categories
        HBox buttonBox = new HBox();

        // create settings button
        Button selectCategoriesButton = new Button();
        selectCategoriesButton.setStyle("-fx-pref-height: 30px;" +
                " -fx-border: none;" +
                "-fx-border-width: 0;" +
                "-fx-pref-width: 24px;" +
                "-fx-background-color: #444444;" +
                "-fx-background-size: 20px 20px;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-background-image: url('resources/icon_settings.png');");
        selectCategoriesButton.setTooltip(new javafx.scene.control.Tooltip(Messages.getString("Tooltip.show_hide_categories")));
        selectCategoriesButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
                showCategorySelectionStage(actionListType);
            }
        });
        buttonBox.getChildren().add(selectCategoriesButton);

        // expand categories button
        Button btnExpandCategories = new Button();
        btnExpandCategories.setStyle("-fx-pref-height: 30px;" +
                " -fx-border: none;" +
                "-fx-border-width: 0;" +
                "-fx-pref-width: 24px;" +
                "-fx-background-color: #444444;" +
                "-fx-background-size: 16px 16px;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-background-image: url('resources/icon_expand.png');");
        btnExpandCategories.setTooltip(new javafx.scene.control.Tooltip(Messages.getString("Tooltip.expand_categories")));
        btnExpandCategories.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
                // Expands every top-level category of the current root, then lets the subclass
                // persist the result.
                for (javafx.scene.control.TreeItem<?> child : treeView.getRoot().getChildren()) {
                    child.setExpanded(true);
                }
                saveCategoryListState();
            }
        });
        buttonBox.getChildren().add(btnExpandCategories);

        // collapse categories button
        Button btnCollapseCategories = new Button();
        btnCollapseCategories.setStyle("-fx-pref-height: 30px;" +
                " -fx-border: none;" +
                "-fx-border-width: 0;" +
                "-fx-pref-width: 24px;" +
                "-fx-background-color: #444444;" +
                "-fx-background-size: 16px 16px;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-background-image: url('resources/icon_collapse.png');");
        btnCollapseCategories.setTooltip(new javafx.scene.control.Tooltip(Messages.getString("Tooltip.collapse_categories")));
        btnCollapseCategories.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
                // Mirrors the expand button: collapses every top-level category, then lets the
                // subclass persist the result.
                for (javafx.scene.control.TreeItem<?> child : treeView.getRoot().getChildren()) {
                    child.setExpanded(false);
                }
                saveCategoryListState();
            }
        });
        buttonBox.getChildren().add(btnCollapseCategories);

        // widen category area
        btnWidenLeftArea = new Button();
        btnWidenLeftArea.setStyle("-fx-pref-height: 32px;" +
                "-fx-pref-width: 24px;");
        // Must follow the creation of btnWidenLeftArea, because it sets that button's tooltip and
        // image; it also replaces the size-only style set just above.
        setCorrectVisualsAreaWidenControl();
        btnWidenLeftArea.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
                toggleWidthLeftSection();
            }
        });
        buttonBox.getChildren().add(btnWidenLeftArea);

        // make it all show up
        categoryControlsContainer.setRight(buttonBox);
        // The search field sits on the left and the button box on the right. The next call builds
        // the tree, and it must run before treeView is added to the VBox because it creates
        // treeView on first use.
        categoryControlsContainer.setLeft(searchField);

        // create all the categories and their actions
        updateFilteredActionList("", actionListType);

        // build the left scene
        leftSection = new VBox();
        leftSection.getChildren().add(title);
        leftSection.getChildren().add(categoryControlsContainer);
        leftSection.getChildren().add(treeView);

        return leftSection;
    }


    // show popup to select categories
    protected void showCategorySelectionStage(int controlType)
    {
        // show which categories are enabled
        java.util.ArrayList<CategoryVisibilityState> list = ActionManager.getCategoriesAvailableForControlType(controlType);

        // get stored preference and hide categories that aren't checked
        String storedCatSettings = "";
        // Stored settings are a comma-separated list of category names to hide. Only TYPE_BROWSER
        // reads the slider list; every other type falls through default to the touch-button list.
        switch (controlType)
        {
            default:
            case TYPE_TOUCHBUTTON:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_BROWSER:
                storedCatSettings = Pref.get().getCategoryVisibilitiesSliders();
                break;
        }

        // An empty preference hides nothing, so every category from ActionManager stays visible.
        // Names match case-insensitively, so a stored "media" hides a category named "Media";
        // names that match no category are ignored.
        if (!storedCatSettings.isEmpty())
        {   // split and apply
            String[] ids = storedCatSettings.split(",");
            for (String id : ids)
            {
                for (CategoryVisibilityState state : list)
                {
                    if (id.equalsIgnoreCase(state.getName()))
                    {
                        state.setVisible(false);
                    }
                }
            }
        }

        // create popup to show and select which categories to be shown/hidden
        SelectingCategoriesStage stage = new SelectingCategoriesStage(parentStage, list, categories ->
        {
            // The popup returns its result as categories, which is stored under the same
            // preference chosen above; the owner window is then told to rebuild. The cast requires
            // parentStage to be a TouchButtonStage.
            switch(controlType){
                case TYPE_BROWSER:
                    Pref.get().setCategoryVisibilitiesSliders(categories);
                    break;
                default:
                case TYPE_TOUCHBUTTON:
                    Pref.get().setCategoryVisibilities(categories);
                    break;
            }
            ((TouchButtonStage) parentStage).updateCategoryList();
        });
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        // The popup opens at the current mouse pointer position, read through AWT. Its
        // application-modal setting blocks input to every other window of the application until it
        // closes.
        stage.setX(MouseInfo.getPointerInfo().getLocation().x);
        stage.setY(MouseInfo.getPointerInfo().getLocation().y);
        stage.show();
    }
    
    /**
     * Empty in this class; subclasses may override it.
     */
    public void updateCategoryList(){
        
    }


    public int getCurrentWidthLeftSection()
    {
        // Returns the default constant whatever the value of currentLeftSectionWidth.
        return DEFAULT_LEFT_SECTION_WIDTH;
    }


    private void init()
    {
        // Images come from the shared ImagePool. These ImageViews are created once per control and
        // reused as category graphics on every rebuild.
        iconRun = new ImageView(ImagePool.get().getImage("cat_run.png"));
        iconNav = new ImageView(ImagePool.get().getImage("cat_nav.png"));
        iconInput = new ImageView(ImagePool.get().getImage("cat_input.png"));
        iconUtility = new ImageView(ImagePool.get().getImage("cat_utility.png"));
        iconMedia = new ImageView(ImagePool.get().getImage("cat_media.png"));
        iconObs = new ImageView(ImagePool.get().getImage("cat_obs.png"));
        iconxsplit = new ImageView(ImagePool.get().getImage("cat_xsplit.png"));
        iconSlobs = new ImageView(ImagePool.get().getImage("cat_slobs.png"));
        iconStreamElements = new ImageView(ImagePool.get().getImage("cat_streamelements.png"));
        iconTwitter = new ImageView(ImagePool.get().getImage("cat_twitter.png"));
        iconTwitch = new ImageView(ImagePool.get().getImage("cat_twitch.png"));
        iconVisuals = new ImageView(ImagePool.get().getImage("cat_visuals.png"));
        iconLogic = new ImageView(ImagePool.get().getImage("cat_logic.png"));
        iconHttp = new ImageView(ImagePool.get().getImage("cat_http.png"));
        iconHue = new ImageView(ImagePool.get().getImage("cat_hue.png"));
        iconFile = new ImageView(ImagePool.get().getImage("cat_file.png"));
        iconSearch = new ImageView(ImagePool.get().getImage("bckup_view.png"));
        iconStates = new ImageView(ImagePool.get().getImage("cat_states.png"));
        iconPhotoshop = new ImageView(ImagePool.get().getImage("cat_photoshop.png"));
        // Replaces the field default with the stored width, which may be either constant or any
        // other stored value.
        currentLeftSectionWidth = Pref.get().getTouchButtonEditScreenLeftSectionWidth();
    }


    public boolean shouldShowCategory(String category)
    {
        // The first case-insensitive name match decides. A category missing from catVisibilities
        // is shown, so an empty list shows everything.
        for (CategoryVisibilityState state : catVisibilities)
        {
            if (state.getName().equalsIgnoreCase(category))
            {
                return state.isVisible();
            }
        }
        return true;
    }

    // refresh the category visibilities of all categories based on the stored preferences
    protected void updateCategoryVisibility(int controlType)
    {
        // The list is cleared and then replaced by a fresh list from ActionManager, so visibility
        // flags from the previous rebuild do not carry over.
        catVisibilities.clear();    // reset local list

        // show which categories are enabled
        catVisibilities = ActionManager.getCategoriesAvailableForControlType(controlType);

        // get stored preference and hide categories that aren't checked
        String storedCatSettings = "";
        // Uses the same preference choice as showCategorySelectionStage: TYPE_BROWSER reads the
        // slider list, and every other value reads the touch-button list.
        switch(controlType){
            case TYPE_BROWSER:
                storedCatSettings = Pref.get().getCategoryVisibilitiesSliders();
                break;
            default:
            case TYPE_TOUCHBUTTON:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
        }

        if (storedCatSettings.isEmpty())
        {   // don't hide anything
            return;
        }

        // split and apply
        String[] ids = storedCatSettings.split(",");
        // Each stored name hides every category whose name matches it case-insensitively. For
        // example, a stored "a,b" against categories A, B and C leaves only C visible.
        for (String id : ids)
        {
            for (CategoryVisibilityState state : catVisibilities)
            {
                if (id.equalsIgnoreCase(state.getName()))
                {
                    state.setVisible(false);
                }
            }
        }
    }


    // set the correct graphic depending on the current state of the screen
    protected void setCorrectVisualsAreaWidenControl()
    {
        String imgName = "";

        // Only exactly the widened width shows the collapse arrow; the default or any other stored
        // width shows the expand arrow.
        if (currentLeftSectionWidth == WIDENED_LEFT_SECTION_WIDTH)
        {
            btnWidenLeftArea.setTooltip(new javafx.scene.control.Tooltip(Messages.getString("Tooltip.collapse_category_area")));
            imgName = "icon_left_arrow_in_circle.png";
        }
        else
        {
            btnWidenLeftArea.setTooltip(new javafx.scene.control.Tooltip(Messages.getString("Tooltip.expand_category_area")));
            imgName = "icon_right_arrow_in_circle.png";
        }

        // widen button
        btnWidenLeftArea.setStyle("-fx-pref-height: 30px;" +
                " -fx-border: none;" +
                "-fx-border-width: 0;" +
                "-fx-pref-width: 24px;" +
                "-fx-background-color: #444444;" +
                "-fx-background-size: 18px 18px;" +
                "-fx-background-repeat: no-repeat;" +
                "-fx-background-position: center;" +
                "-fx-background-image: url('resources/" + imgName +"');");
    }

    // expand and restrict the left category area
    protected void toggleWidthLeftSection()
    {
        // For example, 250 becomes 350, 350 becomes 250, and a stored 300 becomes 250.
        if (currentLeftSectionWidth == DEFAULT_LEFT_SECTION_WIDTH)
        {
            currentLeftSectionWidth = WIDENED_LEFT_SECTION_WIDTH;
        }
        else
        {
            currentLeftSectionWidth = DEFAULT_LEFT_SECTION_WIDTH;
        }

        // The new width is stored immediately, so init in any control created later starts with
        // it. The owner window is then asked for a full visual update, which again requires a
        // TouchButtonStage.
        Pref.get().setTouchButtonEditScreenLeftSectionWidth(currentLeftSectionWidth);

        // fix image
        setCorrectVisualsAreaWidenControl();

        // do complete update of interface, which includes positioning
        ((TouchButtonStage) parentStage).updateVisualsV2();
    }


    // update the action list with optional filter
    protected void updateFilteredActionList(String searchKey, int context)
    {
        // reset main list to re-add
        if (rootNode != null)
        {
            // Children of the previous root are removed before a new root replaces it; the tree
            // view keeps showing the old root until setRoot further down.
            rootNode.getChildren().clear();
        }
        // This root is a placeholder that never appears, because setShowRoot(false) hides it.
        rootNode = new TreeItem<>(new ActionInfo("", -1, ""));

        // isSearching is true only for text with non-whitespace characters. The key itself is
        // lowercased but not trimmed before it goes to ActionManager.
        boolean isSearching = searchKey.trim().length() > 0;

        searchKey = searchKey.toLowerCase();

        // get actions
        CategoryActionListData listData = ActionManager.getFilteredCategoryActionsList(context, searchKey);
        ArrayList<Integer> categoriesToShow = listData.getCategoriesToShow();
        ArrayList<ActionInfo> actions = listData.getActions();

        // update visibilities
        updateCategoryVisibility(context);

        // build into main menu and only add categories that should be shown
        if (shouldShowCategory(Messages.getString("ActionCat.run")) && categoriesToShow.contains(1))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.run"), 1, iconRun)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.nav")) && categoriesToShow.contains(2))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.nav"), 2, iconNav)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.input")) && categoriesToShow.contains(3))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.input"), 3, iconInput)));
        }
        // Like the two other OSUtils checks below, this category only appears on Windows.
        if (OSUtils.isWindowsOs() && shouldShowCategory(Messages.getString("ActionCat.utility")) && categoriesToShow.contains(5))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.utility"), 5, iconUtility)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.logic")) && categoriesToShow.contains(12))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.logic"), 12, iconLogic)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.states")) && categoriesToShow.contains(17))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.states"), 17, iconStates)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.file")) && categoriesToShow.contains(16))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.file"), 16, iconFile)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.http")) && categoriesToShow.contains(14))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.http"), 14, iconHttp)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.visuals")) && categoriesToShow.contains(13))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.visuals"), 13, iconVisuals)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.media")) && categoriesToShow.contains(4))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.media"), 4, iconMedia)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.obs")) && categoriesToShow.contains(6))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.obs"), 6, iconObs)));
        }
        if (OSUtils.isWindowsOs() && shouldShowCategory(Messages.getString("ActionCat.xsplit")) && categoriesToShow.contains(8))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.xsplit"), 8, iconxsplit)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.slobs")) && categoriesToShow.contains(7))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.slobs"), 7, iconSlobs)));
        }
        if (OSUtils.isWindowsOs() && shouldShowCategory(Messages.getString("ActionCat.streamelements")) && categoriesToShow.contains(18))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.streamelements"), 18, iconStreamElements)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.twitter")) && categoriesToShow.contains(10))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.twitter"), 10, iconTwitter)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.twitch")) && categoriesToShow.contains(11))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.twitch"), 11, iconTwitch)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.photoshop")) && categoriesToShow.contains(19))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.photoshop"), 19, iconPhotoshop)));
        }
        if (shouldShowCategory(Messages.getString("ActionCat.philips_hue")) && categoriesToShow.contains(15))
        {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.philips_hue"), 15, iconHue)));
        }
        
        // add categories provided by the SDK after the built-in ones
        Sdk.get().loadCategories(parentStage, rootNode, isSearching, context);
        
        // Check if categories are collapsed before
        String collapsed = Pref.get().getCollapsedActions();

        // indx walks the top-level items in order, built-in categories first and then SDK ones,
        // and reads one character per item from the stored string. For example, a stored "101"
        // with four categories expands the first and third, collapses the second, and collapses
        // the fourth because the string has no character for it.
        int indx = 0;
        // build expanded array
        for (TreeItem<ActionInfo> item : rootNode.getChildren())
        {
            if (collapsed.length() > indx)
            {
                // A stored "1", the context value 2, or an active search expands a category, but
                // only within the string's length; items past the end collapse even while
                // searching.
                boolean isChecked = collapsed.substring(indx, indx + 1).equalsIgnoreCase("1") || context == 2 || isSearching;
                item.setExpanded(isChecked);
            } else
            {
                item.setExpanded(false);
            }
            indx++;
        }
        // The hidden root must be expanded, or none of its category children would render.
        rootNode.setExpanded(true);
        
        // add all actions to proper category
        for (ActionInfo action : actions)
        {
            TreeItem<ActionInfo> actionItem = new TreeItem<>(action);
            // Each action goes under the first category node with the same id. Actions whose
            // category was hidden or not added are left out of the tree.
            for (TreeItem<ActionInfo> depNode : rootNode.getChildren())
            {
                if (depNode.getValue().getCat() == action.getCat() && depNode.getValue().isCatNode())
                {
                    depNode.getChildren().add(actionItem);
                    break;
                }
            }
        }

        // add menu to actions
        if (treeView == null)
        {
            // Created once; later rebuilds swap the root, so the same view stays inside
            // leftSection.
            treeView = new TreeView<>(rootNode);
        } else
        {
            treeView.setRoot(rootNode);
        }
        treeView.setShowRoot(false);

        // The large preferred height makes the tree ask for as much vertical room as the VBox can
        // give.
        treeView.setPrefHeight(5000);
        // The cell factory and the click handler are set again on every rebuild and replace the
        // previous ones.
        treeView.setCellFactory(tree -> new javafx.scene.control.TreeCell<ActionInfo>()
        {
            @Override
            public void updateItem(ActionInfo item, boolean empty)
            {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty cells must clear the text and graphic
                // left over from an earlier item.
                if (empty)
                {
                    setText("");
                    setGraphic(null);
                } else
                {
                    if (item.isCatNode())
                    {
                        setGraphic(item.getCatIcon());
                        setText(item.getName());
                    } else
                    {
                        // Non-category rows carry a coloured badge: "Connect" for every row in the
                        // browser context, otherwise "Event" when isEvent is true, else "Action".
                        if (context == TYPE_BROWSER)
                        {
                            Label lbl = new Label("Connect");
                            lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-background-color: #ab312e;" + "-fx-background-radius: 7;" + "-fx-font-size: 10;" + "-fx-pref-width: 50;" + "-fx-margin: 10 10 10 10;" + "-fx-alignment: center;" + "-fx-padding: 0 5 0 5;");
                            setGraphic(lbl);
                        } else if (item.isEvent())
                        {
                            Label lbl = new Label("Event");
                            lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-background-color: #7cab2e;" + "-fx-background-radius: 7;" + "-fx-font-size: 10;" + "-fx-pref-width: 40;" + "-fx-margin: 10 10 10 10;" + "-fx-alignment: center;" + "-fx-padding: 0 5 0 5;");
                            setGraphic(lbl);
                        } else
                        {
                            Label lbl = new Label("Action");
                            lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-background-color: #2278d5;" + "-fx-background-radius: 7;" + "-fx-font-size: 10;" + "-fx-pref-width: 40;" + "-fx-margin: 0 10 0 0;" + "-fx-alignment: center;" + "-fx-padding: 0 5 0 5;");
                            setGraphic(lbl);
                        }
                        setText(item.getName());
                    }
                }
            }
        });
        treeView.setOnMouseClicked(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent mouseEvent)
            {
                // Only single clicks count. Selection is handled only when the hit node is the
                // text or a cell with non-blank text, so clicks on empty rows do nothing. After
                // any single click, hit or not, the owner window saves which groups are open.
                if (mouseEvent.getClickCount() == 1)
                {
                    Node node = mouseEvent.getPickResult().getIntersectedNode();
                    if (node instanceof Text
                            || (node instanceof javafx.scene.control.TreeCell && ((javafx.scene.control.TreeCell) node).getText() != null && !((javafx.scene.control.TreeCell) node).getText().trim().isEmpty()))
                    {
                        TreeItem<ActionInfo> item = treeView.getSelectionModel().getSelectedItem();

                        if (item != null)
                        {
                            // Action rows are passed to the subclass; category rows toggle between
                            // open and closed.
                            if (!item.getValue().isCatNode())
                            {
                                // pass on to control to handle selection
                                onSelectedActionInfo(item.getValue());
                            }
                            else
                            {   // collapse on click
                                item.setExpanded(!item.isExpanded());
                            }

                            // Clearing the selection after handling leaves no row highlighted.
                            treeView.getSelectionModel().clearSelection();
                        }
                    }

                    // save which groups are open and closed
                    ((TouchButtonStage) parentStage).saveActionsState();
                }
            }
        });

        // show message when no actions are found
        if (actions.size() == 0)
        {
            // The notice row is added after the root is installed, but it goes into the same root
            // object, so it still appears; it uses the search icon and category id 1.
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo("No actions found...", 1, iconSearch)));
        }
    }


    // apply properties of touch object to controls for visual representation
    public void setTouchObject(int x, int y, TouchObject touchObject, double realButtonWidth, double realButtonHeight)
    {
        // The touch object must not be null, since its spans are read right away. This must run
        // before setNewImage, which uses the stored object.
        currentTemporaryTouchObject = touchObject;
        currentRealButtonWidth = realButtonWidth;
        currentRealButtonHeight = realButtonHeight;
        startSpanX = currentTemporaryTouchObject.getSpanColumns();
        startSpanY = currentTemporaryTouchObject.getSpanRows();

        // apply visuals
        updateVisuals();
    }


    // allow user to select an icon from the system
    protected boolean actionAddIconFile()
    {
        // where did we last pick an icon
        String lastPath = Pref.get().getLastPathIcon();

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
        // One filter, labelled with the dialog title, limits choices to jpg, png and gif files.
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"),
                "*.jpg",
                "*.png",
                "*.gif"));
        File lastpath = new File(lastPath);
        // The last folder is used only if it still exists.
        if (lastpath.exists())
        {
            fileChooser.setInitialDirectory(lastpath);
        }
        // showOpenDialog waits for the dialog to close and returns null on cancel; in that case
        // nothing changes and false is returned.
        File chosenFile = fileChooser.showOpenDialog(this.parentStage);
        if (chosenFile != null)
        {
            String foldername = chosenFile.getParent();
            // Stores the parent folder rather than the file, so the next dialog opens beside it.
            Pref.get().setLastPathIcon(foldername);

            setNewImage(chosenFile.getAbsolutePath());
            return true;
        }
        return false;
    }


    // assign new icon and copy it into the icons directory
    protected void setNewImage(String filepath)
    {
        // remove previous self draw icon
        String test = Api.getIconsDir();
        // Only a previous image inside the icons directory, whose path is at least four characters
        // longer than that directory, is deleted; images elsewhere stay on disk.
        if (currentTemporaryTouchObject.getImagePath().contains(test) && currentTemporaryTouchObject.getImagePath().length() > test.length() + 3)
        {
            File iconFile = new File(currentTemporaryTouchObject.getImagePath());
            if (iconFile.exists())
            {
                iconFile.delete();
            }
        }

        // copy icon
        currentIconPath = filepath;

        // The extension is picked by substring, not by suffix. Any path containing ".jpg" in any
        // case is saved as .jpg, one containing ".gif" as .gif without resizing, and anything else
        // as .png; for example, /pics/Logo.JPG gives .jpg and is resized.
        String fromFile = currentIconPath;
        String filename = "";
        String extension = ".png";
        boolean resizeIcon = true;

        // image types are checked
        if (fromFile.toLowerCase().contains(".jpg"))
        {
            extension = ".jpg";
        }

        if (fromFile.toLowerCase().contains(".gif"))
        {
            extension = ".gif";
            resizeIcon = false;
        }

        // create filename and location
        filename = String.valueOf(new Date().getTime()) + extension;
        // The filename is the current time in epoch milliseconds plus the extension, saved inside
        // the icons directory.
        String destinationPath = Api.getIconsDir() + File.separator + filename;

        // do the resize using the library and save at new location
        try
        {
            if (resizeIcon)
            {
                // Thumbnailator scales the image to fit within 128 by 128 pixels, keeping the
                // aspect ratio, with ARGB pixels that can hold alpha. Gifs are copied unchanged
                // with Guava Files.copy.
                Thumbnails.of(fromFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
            } else
            {
                // simple copy
                Files.copy(new File(fromFile), new File(destinationPath));
            }
        } catch (IOException error)
        {
            // On failure currentIconPath ends up empty, while the touch object still receives the
            // generated filename.
            destinationPath = "";
        }

        // apply visuals
        currentTemporaryTouchObject.setImage(filename);
        // The touch object stores only the generated filename, while currentIconPath holds the
        // full destination path.
        currentIconPath = destinationPath;

        // is it a gif
        if (!resizeIcon)
        {
            // Large file warning only for gifs (resized png's can be ignored)
            File kb = new File(fromFile);
            // The warning threshold is 1024 * 1024 = 1,048,576 bytes of the source file. Every gif
            // then also triggers the upgrade popup, whatever its size.
            if (kb.length() > (1024 * 1024))
            {
                MessageUtil.showInfoMessage(Messages.getString("Message_image_too_large_be_aware"));
            }

            // gifs aren't free
            UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(), false, false);
        }
    }

    // open the icon pack viewer
    protected void actionOpenIconPackFile()
    {
        // Opens the icon pack browser with parentStage passed to it.
        SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(parentStage);
        stage.showScreenAware();
    }


    // set a new icon from the given file
    public void setIconFile(File newIconFile)
    {
        // A null file is ignored; otherwise the file goes through the same copy and resize steps
        // as a file picked in the dialog.
        if (newIconFile != null)
        {
            setNewImage(newIconFile.getAbsolutePath());
        }
    }
}
