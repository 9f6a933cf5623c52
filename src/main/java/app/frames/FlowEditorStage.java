/*
 * Undecorated JavaFX window for editing a flow, which is an ordered list of BaseAction items. A
 * flow is either tied to a triggering event with a name, cooldown and queue lane, or is a reusable
 * template when the show profile is 4. The left pane is a category tree that
 * updateFilteredActionList builds from ActionManager and Sdk data; clicking an entry passes
 * through startAddAction, createAction and addAction into the shared flow list. After every change
 * to flow, updateVisuals rebuilds the rows through loadActionsInFlow, and
 * calculateActionsInformation supplies each row's nesting level, colour stripes and error code.
 * backupFlow holds JSON copies taken at construction so that cancel and Escape can put the flow
 * back, while save hands the live flow to OnFlowEditListener.
 */
package app.frames;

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
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.run.StartApplicationAction;
import app.categories.visuals.CommentAction;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.ApiUtils;
import app.core.api.CategoryActionListData;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.ActionListItemInfo;
import app.core.objects.CategoryVisibilityState;
import app.core.objects.SelectedAction;
import app.core.themes.ThemeUtil;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.core.utilities.SnapShotBuilder;
import app.core.views.TPTextField;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.xsplit.actions.XSplitStartBroadcastAction;
import app.integrations.xsplit.actions.XSplitStopBroadcastAction;
import app.mainscreen.MainStage;
import app.mainscreen.views.globalevents.GlobalEventModel;
import app.mainscreen.views.templates.FlowTemplate;
import app.mainscreen.views.templates.TemplateManager;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.sdk.Sdk;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.ResizeHelper;
import app.utils.SettingsUtil;
import app.utils.Tools;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * Editor stage for one flow; the constructor must build the left and middle panes before loading
 * the model, because that loading writes into the fields those panes create.
 */
public class FlowEditorStage extends TPStage {

	/**
	 * Lower bound for the window size: the constructor raises any smaller stored size to these
	 * values, and ResizeHelper uses them as the minimum.
	 */
	public static double DEFAULT_WIDTH = 1142.0;
	public static double DEFAULT_HEIGHT = 667.0;

	/**
	 * Self reference used inside anonymous handlers; the save and cancel handlers set it to null
	 * after hiding, so the later handler code checks it for null before touching the resize flag.
	 */
	private FlowEditorStage ref = this;
	private ArrayList<ActionInfo> actions = new ArrayList<ActionInfo>();
	/**
	 * Invisible root of the category tree. Its direct children are the category nodes, and their
	 * order is what saveActionsState writes and updateFilteredActionList reads back as expansion
	 * flags.
	 */
	private TreeItem<ActionInfo> rootNode;

	private TextField searchField;

	private Scene scene;
	private BorderPane root;
	private ScrollPane flowScrollView;
	private VBox flowContainer;
	private VBox eventBox;

	// Creating our tree view image items
	private ImageView iconRun;
	private ImageView iconNav;
	private ImageView iconInput;
	private ImageView iconUtility;
	private ImageView iconMedia;
	private ImageView iconObs;
	private ImageView iconxsplit;
	private ImageView iconSlobs;
	private ImageView iconTwitter;
	private ImageView iconTwitch;
	private ImageView iconVisuals;
	private ImageView iconLogic;
	private ImageView iconHttp;
	private ImageView iconHue;
	private ImageView iconFile;
	private ImageView iconSearch;
	private ImageView iconStates;
	private ImageView iconPhotoshop;
	private ImageView iconStreamElements;

	/**
	 * Page names, refilled and sorted case-insensitively on a later FX pulse each time
	 * reloadActionsAndEvents runs.
	 */
	private String[] pages;
	/**
	 * One entry per category node. It starts empty, so shouldShowCategory reports every category
	 * as visible until the constructor fills it from the first full tree build.
	 */
	private ArrayList<CategoryVisibilityState> catVisibilities = new ArrayList<CategoryVisibilityState>();

	private TreeView<ActionInfo> treeView;
	/**
	 * Save and Escape only run their close path while this is false, and afterwards reset it to
	 * false; the title-bar exit button returns early while it is true.
	 */
	public AtomicBoolean isStagedResized = new AtomicBoolean(false);

	public boolean shouldNotEndEvent = false;
	/**
	 * Profile handed to ActionManager and Sdk as a filter. The value 4 selects template editing,
	 * which omits the event, cooldown and queue controls. Flow rows are rendered only for 4 and 5,
	 * and addAction clears the in-event flag only for 5.
	 */
	private int showProfile = 5;

	/**
	 * Live list that all editing works on. For an existing model it is replaced by whatever the
	 * model's getFlow returns, and restoreBackup refills it in place with clear and add.
	 */
	private ArrayList<BaseAction> flow = new ArrayList<BaseAction>();
	/**
	 * Copies of the flow made through a JSON round trip when the editor opens. It stays empty for
	 * a new flow or an empty model.
	 */
	private ArrayList<BaseAction> backupFlow = new ArrayList<BaseAction>();
	private TPTextField nameField;
	private TPTextField cooldownField;
	private ComboBox<String> queueIndexCombobox;
	/**
	 * Event action passed to onFlowSaved; setEvent builds it from the combo selection, and the
	 * constructor takes it from a GlobalEventModel.
	 */
	private BaseAction chosenEvent;
	private ComboBox<ActionInfo> eventsComboBox;
	/**
	 * Either a GlobalEventModel, a FlowTemplate, or null for a new flow; the constructor handles
	 * each case separately.
	 */
	private Object model = null;
	private boolean isNew = false;

	private Label titleFlow;
	private Label titleData;

	/**
	 * Holds the row that setEvent builds most recently; reloadEvent draws into a fresh VBox of its
	 * own instead.
	 */
	private VBox eventContainer;

	/**
	 * 
	 * @param model the edited model, or null for a new flow
	 * @param actionShowProfile 4 is template editor
	 * @param onFlowEditListener
	 */
	public FlowEditorStage(Object model, int actionShowProfile, OnFlowEditListener onFlowEditListener) {

		// Default bounds are set before any layout so the stage base class knows its minimum size.
		setDefaultBounds(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		this.showProfile = actionShowProfile;
		this.model = model;
		this.isNew = model == null;
		// Registers this stage with PubSub; cleanUp unregisters it when the editor closes.
		PubSub.get().register(this);
		// The selection manager is a shared instance, so any selection left by another editor is
		// cleared before this flow is shown.
		MultiActionSelectManager.getInstance().clearSelected();

		// Icons have to exist before getLeftControls builds the category tree, because each
		// category entry takes its ImageView.
		loadImages();

		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		stageContainer.getStylesheets().add("/resources/colorpicker.css");

		root = new BorderPane();

		// The bottom bar takes the save handler first and the cancel handler second.
		root.setBottom(JavaFXUtils.addActionBottomControls(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (!ref.isStagedResized.get()) {

					// Clearing the selection first leaves every action in the saved flow with its
					// selected flag off.
					clearSelection();
					// The placeholder title survives only when nameField or its text is null. An
					// empty or blank name trims to empty and is rejected just below.
					String title = "No Title...";
					if (nameField != null && nameField.getText() != null) {
						title = nameField.getText().trim();
					}

					if (Tools.isNullOrEmpty(title)) {
						MessageUtil.showErrorMessage("Cannot Save!", "You did not specify a name. Please fill in a unique name.");
						return;
					}

					// The duplicate-name check only runs for new templates, so an existing
					// template can keep its own name when saved.
					if (actionShowProfile == 4 && isNew) {
						// checking if name exists
						if (TemplateManager.get().hasTemplateWithName(title)) {
							MessageUtil.showErrorMessage("Cannot Save!", "A template Flow already exists with this name. Please use a unique name.");
							return;
						}
					}

					// Non-numeric cooldown text becomes 0 through the catch: "1500" gives 1500 ms
					// and "abc" gives 0. Negative numbers pass through as parsed.
					long cooldown = 0;
					if (cooldownField != null && cooldownField.getText() != null) {
						try {
							cooldown = Long.parseLong(cooldownField.getText());
						} catch (NumberFormatException nfe) {
							cooldown = 0;
						}
					}

					// New flows get a random id from 0 to 99998. Only a GlobalEventModel keeps its
					// stored id, so this branch also gives a FlowTemplate model a fresh random id.
					Random rnd = new Random();
					int id = rnd.nextInt(99999);
					if (model != null && model instanceof GlobalEventModel) {
						id = ((GlobalEventModel) model).getId();
					}

					ActionInfo aInfo = null;
					if (eventsComboBox != null) {
						aInfo = eventsComboBox.getValue();
					}

					// The "Not Queued" option maps to -1 and a digit such as "3" maps to 3; any
					// other text that does not parse also ends up as -1 through the catch.
					int queue = -1;
					if (queueIndexCombobox != null) {
						String queueValue = queueIndexCombobox.getValue();
						if (!queueValue.equalsIgnoreCase("Not Queued")) {
							try {
								queue = Integer.parseInt(queueValue);
							} catch (Exception e) {
								queue = -1;
							}
						}
					}
					// The listener receives the live flow list itself along with the chosen event
					// instance and the combo's ActionInfo.
					if (onFlowEditListener != null) {
						onFlowEditListener.onFlowSaved(id, title, chosenEvent, flow, aInfo, cooldown, queue);
					}
					// Order matters here. saveActionsState reads rootNode, which cleanUp sets to
					// null, and ref is cleared only after hide.
					ref.saveWindowState();
					ref.saveActionsState();
					cleanUp();
					ref.hide();
					ref = null;
				}
				// After a successful save ref is null, so the flag is reset only when the save
				// path was skipped.
				if (ref != null) {
					ref.isStagedResized.set(false);
				}
			}
		}, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Cancel path: clear selection flags, put the flow back from the backup, then
				// notify the listener.
				clearSelection();

				restoreBackup();

				if (onFlowEditListener != null) {
					onFlowEditListener.onCanceled();
				}
				// Unlike save, cancel stores the window size and hidden categories but not the
				// tree's expansion state.
				ref.saveWindowState();
				cleanUp();
				ref.hide();
				if (ref != null) {
					ref.isStagedResized.set(false);
				}
				ref = null;
			}
		}));

		// Custom title bar, because the stage is undecorated; it also serves as the drag handle
		// for moving the window.
		BorderPane titleBar = addTouchButtonTitleBar(this, Messages.getString("FlowEditor.Title_for_Events"));
		setDraggable(titleBar);

		root.setTop(titleBar);
		// Left is built before center; building it also creates treeView and rootNode, which
		// getCategoryVisibilityList reads further down.
		root.setLeft(getLeftControls());
		// Building the middle pane creates nameField, cooldownField, queueIndexCombobox,
		// eventsComboBox and eventBox, which the model-loading code below fills.
		root.setCenter(getMiddelControls());

		// Stored height is capped to the usable screen height and then raised to the default if
		// smaller. For example, a stored 400 becomes 667, and a stored 2000 on a screen with 1040
		// usable becomes 1040.
		double maxHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();

		double width = SettingsUtil.getInstance().getSetting("FlowEditorWidth", DEFAULT_WIDTH);
		double height = Math.min(SettingsUtil.getInstance().getSetting("FlowEditorHeight", DEFAULT_HEIGHT), maxHeight);

		if (width < DEFAULT_WIDTH) {
			width = DEFAULT_WIDTH;
		}
		if (height < DEFAULT_HEIGHT) {
			height = DEFAULT_HEIGHT;
		}
		setCurrentBounds(width, height);
		stageContainer.getChildren().add(root);

		scene = new Scene(stageContainer, width, height);

		this.setScene(scene);
		// Start position comes from Tools.getStartLocation, given the main stage and the chosen
		// size.
		Point pos = Tools.getStartLocation(MainStage.ref, width, height);
		this.setX(pos.x);
		this.setY(pos.y);

		// Keyboard shortcuts for the whole scene; every key event is consumed at the end.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(final KeyEvent keyEvent) {

				// With actions selected, the first Escape only clears the selection; a second
				// Escape, with nothing selected, cancels and closes the editor like the cancel
				// button.
				if (keyEvent.getCode() == KeyCode.ESCAPE) {
					if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
						clearSelection();
					} else {
						if (!ref.isStagedResized.get()) {
							restoreBackup();

							if (onFlowEditListener != null) {
								onFlowEditListener.onCanceled();
							}
							ref.saveWindowState();
							ref.saveActionsState();
							ref.hide();
							cleanUp();
						}
						if (ref != null) {
							ref.isStagedResized.set(false);
						}
					}
				}

				// On macOS the Command key, reported as meta, takes the place of Ctrl for these
				// shortcuts.
				boolean isCtrlDown = keyEvent.isControlDown();
				if (OSUtils.isMacOs()) {
					isCtrlDown = keyEvent.isMetaDown();
				}

				// Delete removes every selected action from flow after a yes/no confirmation and
				// then redraws the rows.
				if (keyEvent.getCode() == KeyCode.DELETE) {
					if (MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
						MultiActionSelectManager.getInstance().deleteAllSelected(flow);
						updateVisuals();
					}
				} else if (isCtrlDown) {
					if (keyEvent.getCode() == KeyCode.C) {
						MultiActionSelectManager.getInstance().copyAllSelected();
						clearSelection();
					} else if (keyEvent.getCode() == KeyCode.V) {
						if (MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_paste_the_selected_actions"))) {
							// Pasted actions go in at index 0 of the flow, after confirmation.
							MultiActionSelectManager.getInstance().pasteInto(flow, 0);
							updateVisuals();
						}
					} else if (keyEvent.getCode() == KeyCode.A) {
						// Select-all marks the actions in the manager and also sets each action's
						// own flag, because rows draw their white border from that flag.
						MultiActionSelectManager.getInstance().selectAll(0, flow);
						for (BaseAction action : flow) {
							action.setSelected(true);
						}
						updateVisuals();
					}
				}
				keyEvent.consume();
			}
		});

		// Resizing is bounded below by the default size and unbounded above.
		ResizeHelper.addResizeListener(this, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);
		// The first tree build ran with an empty visibility list, so rootNode holds every category
		// at this point. That lets the list cover them all, and the tree is rebuilt next with
		// stored hidden categories applied.
		catVisibilities = getCategoryVisibilityList();
		root.setLeft(getLeftControls());
		if (model != null) {
			if (model instanceof GlobalEventModel) {
				flow = ((GlobalEventModel) model).getFlow();

				// The backup is filled with JSON round-trip copies so that later edits to the live
				// action objects cannot change it.
				if (flow.size() > 0) {
					backupFlow.clear();
					for (int i = 0; i < flow.size(); i++) {
						BaseAction action = ActionFactory.getActionFromJsonString(flow.get(i).toJsonString());
						backupFlow.add(action);
					}
				}

				if (nameField != null) {
					nameField.setText(((GlobalEventModel) model).getName());
				}
				if (cooldownField != null) {
					// The cooldown number is shown as plain text; save parses it back with
					// Long.parseLong.
					cooldownField.setText(new StringBuilder().append(((GlobalEventModel) model).getCooldownTime()).toString());
				}
				if (queueIndexCombobox != null) {
					int queueIndex = ((GlobalEventModel) model).getQueueIndex();
					// -1 is the not-queued marker, the same value the save handler produces.
					if (queueIndex == -1) {
						queueIndexCombobox.setValue("Not Queued");
					} else {
						queueIndexCombobox.setValue(new StringBuilder().append(queueIndex).toString());
					}
				}
				// Events are matched by case-insensitive toString, and the last match wins.
				// Setting the value fires the selection listener, which runs setEvent and builds a
				// fresh event; the assignment after the loop then puts the model's stored event
				// back in place.
				for (ActionInfo aInfo : getEvents()) {
					if (aInfo.toString().equalsIgnoreCase(((GlobalEventModel) model).getEventInfoString())) {
						eventsComboBox.setValue(aInfo);
					}
				}

				chosenEvent = ((GlobalEventModel) model).getEvent();
			} else if (model instanceof FlowTemplate) {
				// Template models carry only a flow and a name; the event, cooldown and queue
				// controls do not exist in profile 4.
				flow = ((FlowTemplate) model).getFlow();

				if (flow.size() > 0) {
					backupFlow.clear();
					for (int i = 0; i < flow.size(); i++) {
						BaseAction action = ActionFactory.getActionFromJsonString(flow.get(i).toJsonString());
						backupFlow.add(action);
					}
				}

				if (nameField != null) {
					nameField.setText(((FlowTemplate) model).getName());
				}
			}
		} else {
			// A new flow starts not queued with a cooldown of 0.
			if (queueIndexCombobox != null) {
				queueIndexCombobox.setValue("Not Queued");
			}
			if (cooldownField != null) {
				cooldownField.setText("0");
			}
		}

		// The first render is deferred to a later FX pulse, after the constructor has finished
		// building the stage.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				reloadActionsAndEvents();
			}
		});

		setTitle("Touch Portal Flow Editor");
	}

	/**
	 * Builds the draggable title bar. On macOS the exit button sits left of the title and the
	 * maximise button is never added; elsewhere maximise and exit sit on the right.
	 */
	private BorderPane addTouchButtonTitleBar(final FlowEditorStage parentStage, String title) {
		BorderPane pane = new BorderPane();
		pane.getStyleClass().add("generalTitleBar");
		Label titleLbl = new Label(title.toUpperCase());
		titleLbl.getStyleClass().add("generalTitleBarText");

		HBox buttonContainer = new HBox(10);

		final Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		if (OSUtils.isMacOs()) {
			exitButton.getStyleClass().add("exitButtonMac");
		} else {
			exitButton.getStyleClass().add("exitButtonWin");
		}

		exitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (parentStage instanceof FlowEditorStage) {

					parentStage.saveWindowState();
					// The exit button saves window state but returns while the resize flag is set.
					// Otherwise it hides the stage without notifying the listener, restoring the
					// backup or running cleanUp.
					if (parentStage.isStagedResized.get()) {
						return;
					}
					parentStage.isStagedResized.set(false);
				}
				parentStage.hide();
			}
		});

		final Button maxButton = new Button();
		maxButton.getStyleClass().add("maxButton");

		maxButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Toggles between maximised and normal size.
				if (parentStage.isMaximized()) {
					parentStage.setMaximized(false);
				} else {
					parentStage.setMaximized(true);
				}
			}
		});

		if (OSUtils.isMacOs()) {
			HBox leftContainer = new HBox(10);
			leftContainer.getChildren().add(exitButton);
			leftContainer.getChildren().add(titleLbl);
			pane.setLeft(leftContainer);
			pane.setRight(buttonContainer);
		} else {
			buttonContainer.getChildren().add(maxButton);
			buttonContainer.getChildren().add(exitButton);
			pane.setRight(buttonContainer);
			pane.setLeft(titleLbl);
		}

		return pane;
	}

	/**
	 * Creates one ImageView per category from ImagePool. updateFilteredActionList hands these to
	 * the category ActionInfo entries, and iconSearch to the row shown when nothing matches.
	 */
	private void loadImages() {
		iconRun = new ImageView(ImagePool.get().getImage("cat_run.png"));
		iconNav = new ImageView(ImagePool.get().getImage("cat_nav.png"));
		iconInput = new ImageView(ImagePool.get().getImage("cat_input.png"));
		iconUtility = new ImageView(ImagePool.get().getImage("cat_utility.png"));
		iconMedia = new ImageView(ImagePool.get().getImage("cat_media.png"));
		iconObs = new ImageView(ImagePool.get().getImage("cat_obs.png"));
		iconxsplit = new ImageView(ImagePool.get().getImage("cat_xsplit.png"));
		iconSlobs = new ImageView(ImagePool.get().getImage("cat_slobs.png"));
		iconTwitter = new ImageView(ImagePool.get().getImage("cat_twitter.png"));
		iconTwitch = new ImageView(ImagePool.get().getImage("cat_twitch.png"));
		iconVisuals = new ImageView(ImagePool.get().getImage("cat_visuals.png"));
		iconLogic = new ImageView(ImagePool.get().getImage("cat_logic.png"));
		iconHttp = new ImageView(ImagePool.get().getImage("cat_http.png"));
		iconHue = new ImageView(ImagePool.get().getImage("cat_hue.png"));
		iconFile = new ImageView(ImagePool.get().getImage("cat_file.png"));
		iconSearch = new ImageView(ImagePool.get().getImage("bckup_view.png"));
		iconStates = new ImageView(ImagePool.get().getImage("cat_states.png"));
		iconStreamElements = new ImageView(ImagePool.get().getImage("cat_streamelements.png"));
		iconPhotoshop = new ImageView(ImagePool.get().getImage("cat_photoshop.png"));
	}

	/**
	 * Releases references after the editor closes. Afterwards treeView, rootNode, root, scene and
	 * catVisibilities are null, so any method that uses them must run before this one. System.gc
	 * is only a request to the JVM.
	 */
	public void cleanUp() {
		if (iconRun != null) {
			iconRun.setImage(null);
		}
		iconRun = null;
		actions.clear();
		treeView = null;
		PubSub.get().unregister(this);
		rootNode = null;

		root = null;
		scene = null;
		catVisibilities = null;
		System.gc();
	}

	/**
	 * Does nothing while maximised, so neither the size nor the hidden categories are stored then.
	 * Hidden category names are joined with commas; for example, hiding "A" and "C" stores "A,C".
	 */
	public void saveWindowState() {
		if (isMaximized()) {
			return;
		}

		double x = ref.getWidth();
		double y = ref.getHeight();
		SettingsUtil.getInstance().setSetting("FlowEditorWidth", x);
		SettingsUtil.getInstance().setSetting("FlowEditorHeight", y);

		String categoryStates = "";

		boolean firstHiddenCategory = true;
		for (CategoryVisibilityState state : catVisibilities) {
			if (!state.isVisible()) {
				if (firstHiddenCategory) {
					categoryStates = new StringBuilder().append(categoryStates).append(state.getName()).toString();
					firstHiddenCategory = false;
				} else {
					categoryStates = new StringBuilder().append(categoryStates).append(",").append(state.getName()).toString();
				}
			}
		}

		Pref.get().setCategoryVisibilities(categoryStates);
	}

	/**
	 * Writes one character per top-level category, "1" for expanded and "0" for collapsed; for
	 * example, three categories with only the first open give "100". The position in the string is
	 * all that ties a flag to its category.
	 */
	private void saveActionsState() {
		String output = "";

		for (TreeItem<ActionInfo> item : rootNode.getChildren()) {
			output = new StringBuilder().append(output).append(item.isExpanded() ? "1" : "0").toString();
		}

		Pref.get().setCollapsedActions(output);
	}

	/**
	 * Each call makes a new search field and rebuilds the tree with an empty key, so rebuilding
	 * the left pane after a category change clears any search text.
	 */
	private VBox getLeftControls() {
		VBox box = new VBox(0);

		box.prefHeight(Double.MAX_VALUE);

		Label title = new Label(Messages.getString("TouchButtonStage.add_actions_title"));
		title.getStyleClass().add("titleAddActions");
		title.getStyleClass().add("whiteLabel");
		title.setMinHeight(100);
		title.setMaxHeight(100);
		title.setPrefHeight(100);
		JavaFXUtils.setNodeExactWidth(title, 300);

		// Search controls
		BorderPane categoryControlsContainer = new BorderPane();
		JavaFXUtils.setNodeExactHeight(categoryControlsContainer, 32);
		categoryControlsContainer.setStyle("-fx-background-color:#444444;" + "-fx-border-style: none none solid none; -fx-border-width: 0 0 1 0; -fx-border-color: #acacac;");

		searchField = new TextField();
		searchField.setPromptText(Messages.getString("TouchButtonStage.search_prompt"));
		searchField.setStyle("-fx-text-fill: #ffffff;" + "	-fx-border-width: 1px;" + "	-fx-border-color: #666666;" + "	-fx-background-color: #2a2a2a;" + "-fx-pref-height: 30px;" + "-fx-pref-width: 210px;");

		// Every text change rebuilds the whole category tree using the new key.
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			updateFilteredActionList(newValue);
		});

		// Button to choose which categories are visible
		Button selectCategoriesButton = new Button();
		selectCategoriesButton.getStyleClass().add("categorySelectionButton");

		selectCategoriesButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				showSelectingCategoriesStage();
			}
		});

		categoryControlsContainer.setRight(selectCategoriesButton);
		categoryControlsContainer.setLeft(searchField);

		// Builds or re-roots treeView before it is added below. The same TreeView instance is
		// reused across calls.
		updateFilteredActionList("");

		box.getChildren().add(title);
		box.getChildren().add(categoryControlsContainer);
		box.getChildren().add(treeView);

		return box;
	}

	/**
	 * Opens the category picker at the mouse pointer as an application-modal window. Its callback
	 * stores the returned visibility string and rebuilds the left pane.
	 */
	protected void showSelectingCategoriesStage() {
		SelectingCategoriesStage stage = new SelectingCategoriesStage(this, catVisibilities, categories -> {
			Pref.get().setCategoryVisibilities(categories);
			updateCategoryList();
		});

		stage.initOwner(this);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setX(MouseInfo.getPointerInfo().getLocation().x);
		stage.setY(MouseInfo.getPointerInfo().getLocation().y);
		stage.show();
	}

	/**
	 * Builds the header, with snapshot buttons and a name field, then the flow scroll pane. The
	 * event combo, cooldown, queue and eventBox are created only outside profile 4, which is why
	 * other code checks them for null.
	 */
	private BorderPane getMiddelControls() {
		BorderPane box = new BorderPane();
		box.setStyle("-fx-background-color: #2a2a2a;");
		VBox top = new VBox();

		HBox buttonActions = new HBox();

		String title = Messages.getString("FlowEditorStage.title_flow_template_settings");
		// Template mode keeps the template title; every other profile shows the global event
		// title.
		if (showProfile != 4) {
			title = Messages.getString("FlowEditorStage.title_global_event_settings");
		}
		titleData = new Label(title);
		titleData.getStyleClass().add("MainScreenTitleText");
		buttonActions.getChildren().add(titleData);
		HBox.setMargin(titleData, new Insets(0, 0, 10, 0));

		Region spacer = new Region();
		buttonActions.getChildren().add(spacer);
		buttonActions.setPrefWidth(Double.MAX_VALUE);
		top.getChildren().add(buttonActions);

		// Copies a composed snapshot image to the system clipboard while showing a wait cursor.
		Button btnSnapShotClipboard = new Button("");
		btnSnapShotClipboard.getStyleClass().add("btnSnapshotToClipboard");
		btnSnapShotClipboard.setTooltip(new Tooltip(Messages.getString("Snapshot.to_clipboard")));

		btnSnapShotClipboard.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Tools.runCodeWaitCursor(ref.getScene(), new Runnable() {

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

		Button btnSnapShot = new Button("");
		btnSnapShot.getStyleClass().add("btnSnapshotToFile");
		btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));

		btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser"));
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("Snapshot.file_snapshot_title"), "*.png"));

				// The suggested file name is the current epoch time in milliseconds with ".png"
				// added.
				fileChooser.setInitialFileName(new StringBuilder().append(new Date().getTime()).append(".png").toString());

				// The export folder is used as the starting directory only if it exists.
				File exportPath = new File(Api.getExportedButtonsDir());
				if (exportPath.exists()) {
					fileChooser.setInitialDirectory(exportPath);
				}

				final File chosenFile = fileChooser.showSaveDialog(ref);
				// The dialog returns null when the user closes it without choosing a file, and
				// nothing is written.
				if (chosenFile == null) return;

				Tools.runCodeWaitCursor(ref.getScene(), new Runnable() {

					@Override
					public void run() {
						try {
							WritableImage snap = getSnapshotImage();
							// The FX image is converted to an AWT image for ImageIO. A write
							// failure is only printed, and the user sees no message.
							ImageIO.write(SwingFXUtils.fromFXImage(snap, null), "png", chosenFile);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				});
			}
		});
		buttonActions.getChildren().add(btnSnapShot);
		HBox.setHgrow(spacer, Priority.ALWAYS);

		// The 100-pixel right margin keeps the file snapshot button clear of the title-bar corner.
		HBox.setMargin(btnSnapShot, new Insets(0, 100, 0, 0));

		// Adding general settings
		HBox nameBox = new HBox();
		nameBox.setStyle("-fx-padding: 10 10 10 10");
		Label lblName = new Label(Messages.getString("FlowEditorStage.label_name"));
		lblName.setStyle("-fx-text-fill: white;");
		JavaFXUtils.setNodeExactWidth(lblName, 150);
		HBox.setMargin(lblName, new Insets(4, 20, 0, 10));

		nameField = new TPTextField();
		JavaFXUtils.setNodeExactWidth(nameField, 300);

		nameBox.getChildren().addAll(lblName, nameField);
		top.getChildren().add(nameBox);

		if (showProfile != 4) {
			// Event selection
			HBox eventChoooseBox = new HBox();
			eventChoooseBox.setStyle("-fx-padding: 0 10 10 10");
			Label lblEvent = new Label(Messages.getString("FlowEditorStage.label_event"));
			lblEvent.setStyle("-fx-text-fill: white;");
			JavaFXUtils.setNodeExactWidth(lblEvent, 150);
			HBox.setMargin(lblEvent, new Insets(4, 20, 0, 10));

			// The event choices come from getEvents. Picking one runs setEvent, which replaces
			// chosenEvent with a new instance.
			eventsComboBox = new ComboBox<ActionInfo>();
			eventsComboBox.getStyleClass().add("StandardComboBox");

			for (ActionInfo aInfo : getEvents()) {
				eventsComboBox.getItems().add(aInfo);
			}
			eventsComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				setEvent(newValue);
			});

			eventChoooseBox.getChildren().addAll(lblEvent, eventsComboBox);
			top.getChildren().add(eventChoooseBox);

			// Cooldown
			HBox cooldownBox = new HBox();
			cooldownBox.setStyle("-fx-padding: 0 10 10 10");
			Label lblCooldown = new Label(Messages.getString("FlowEditorStage.label_cooldown_time"));
			lblCooldown.setStyle("-fx-text-fill: white;");
			JavaFXUtils.setNodeExactWidth(lblCooldown, 150);
			HBox.setMargin(lblCooldown, new Insets(4, 20, 0, 10));
			cooldownField = new TPTextField();
			Label lblMillis = new Label(Messages.getString("FlowEditorStage.label_cooldown_time_postfix_milliseconds"));
			lblMillis.setStyle("-fx-text-fill: white;");
			HBox.setMargin(lblMillis, new Insets(4, 0, 0, 10));

			cooldownBox.getChildren().addAll(lblCooldown, cooldownField, lblMillis);

			top.getChildren().add(cooldownBox);

			// Queue
			HBox queueBox = new HBox();
			queueBox.setStyle("-fx-padding: 0 10 10 10");
			Label lblQueue = new Label(Messages.getString("FlowEditorStage.label_queue_lane"));
			lblQueue.setStyle("-fx-text-fill: white;");
			JavaFXUtils.setNodeExactWidth(lblQueue, 150);
			HBox.setMargin(lblQueue, new Insets(4, 20, 0, 10));

			queueIndexCombobox = new ComboBox<String>();
			queueIndexCombobox.getStyleClass().add("StandardComboBox");
			// The localized not-queued option is listed first, followed by lanes 0 to 5, seven
			// items in all.
			queueIndexCombobox.getItems().add(Messages.getString("FlowEditorStage.option_not_queued"));
			JavaFXUtils.setNodeExactWidth(queueIndexCombobox, 150);

			for (int i = 0; i < 6; i++) {
				queueIndexCombobox.getItems().add(new StringBuilder().append(i).toString());
			}

			queueBox.getChildren().addAll(lblQueue, queueIndexCombobox);

			// Sets the queue lane from an existing model here; the constructor sets it again later
			// from the same value.
			if (model != null) {
				int queueIndex = ((GlobalEventModel) model).getQueueIndex();
				if (queueIndex == -1) {
					queueIndexCombobox.setValue(Messages.getString("FlowEditorStage.option_not_queued"));
				} else {
					queueIndexCombobox.setValue(new StringBuilder().append(queueIndex).toString());
				}
			}
			top.getChildren().add(queueBox);

			// Chosen event
			eventBox = new VBox();
			top.getChildren().add(eventBox);
		}

		titleFlow = new Label(Messages.getString("FlowEditorStage.title_flow_of_actions"));
		titleFlow.getStyleClass().add("MainScreenTitleText");
		top.getChildren().add(titleFlow);
		VBox.setMargin(titleFlow, new Insets(20, 0, 0, 0));

		box.setTop(top);

		// Main content. The flow.
		VBox bottom = new VBox(10);

		flowScrollView = new ScrollPane();
		flowScrollView.getStyleClass().add("OnPressActionScrollPane");
		flowContainer = new VBox();
		flowContainer.getStyleClass().add("ActionListView");
		// Dropping on the container outside any row moves the dragged row to the last position. A
		// gesture source that is not a child gives index -1, and rotateNodes then ignores it.
		flowContainer.setOnMouseDragReleased(new EventHandler<MouseDragEvent>() {

			@Override
			public void handle(MouseDragEvent event) {
				int indexOfDraggingNode = flowContainer.getChildren().indexOf(event.getGestureSource());
				rotateNodes(flowContainer, indexOfDraggingNode, flowContainer.getChildren().size() - 1, false, 1);
			}
		});

		// This allows us to catch right click to open up context menu for the
		// action list.
		flowScrollView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Rows consume their own clicks, so this only handles clicks outside any row. The
				// menu gets a null action and index -1, which leaves only paste and delete-all
				// options.
				if (event.isConsumed()) {
					return;
				}

				if (event.getButton() == MouseButton.SECONDARY) {
					createActionContextMenu(null, -1, showProfile).show(ref.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
					event.consume();
				}
			}
		});

		flowScrollView.setContent(flowContainer);
		VBox.setVgrow(flowScrollView, Priority.ALWAYS);
		bottom.getChildren().add(flowScrollView);
		box.setCenter(bottom);

		return box;
	}

	/**
	 * Builds a fresh event action from the chosen entry's class and arguments, then draws it alone
	 * with isRound set. That rounds the outer corners of its first and last segments.
	 */
	@SuppressWarnings("unchecked")
	private void setEvent(ActionInfo eventInfo) {
		eventBox.getChildren().clear();
		chosenEvent = createAction(eventInfo.getActionWindowClass(), eventInfo.getArgs());

		ArrayList<BaseAction> action = new ArrayList<BaseAction>();
		action.add(chosenEvent);
		eventContainer = new VBox();
		createActionLineFromAction(eventContainer, action, 0, 0, false, new ArrayList<Integer>(), 0, 0, true);
		eventBox.getChildren().add(eventContainer);
		VBox.setMargin(eventContainer, new Insets(10, 0, 0, 20));
	}

	/**
	 * Redraws the current chosenEvent and does nothing in template mode. With no event chosen,
	 * createActionLineFromAction returns early and the box stays empty.
	 */
	private void reloadEvent() {
		if (eventBox == null) return;

		eventBox.getChildren().clear();
		ArrayList<BaseAction> action = new ArrayList<BaseAction>();
		action.add(chosenEvent);
		VBox container = new VBox();
		createActionLineFromAction(container, action, 0, 0, false, new ArrayList<Integer>(), 0, 0, true);
		eventBox.getChildren().add(container);
		VBox.setMargin(container, new Insets(10, 0, 0, 20));
	}

	/** Puts the flow back as it was when the editor opened. */
	private void restoreBackup() {
		// When the flow was empty at open the backup is empty too, and flow is left as it is.
		// Otherwise flow gets fresh JSON copies, so the backup can be used again.
		if (backupFlow.size() > 0) {
			flow.clear();
			for (int i = 0; i < backupFlow.size(); i++) {
				BaseAction action = ActionFactory.getActionFromJsonString(backupFlow.get(i).toJsonString());
				flow.add(action);
			}
		}
	}

	/**
	 * Clears the shared selection and every action's own flag, then redraws so the highlight
	 * borders disappear.
	 */
	private void clearSelection() {
		MultiActionSelectManager.getInstance().clearSelected();

		for (BaseAction action : flow) {
			action.setSelected(false);
		}
		updateVisuals();
	}

	/**
	 * Builds the snapshot image in this order: header, name and settings lines, the event box, the
	 * flow rows, then each referenced template once. Outside template mode it reads the event
	 * combo value, so an event has to be chosen.
	 */
	private WritableImage getSnapshotImage() {
		SnapshotParameters sp = new SnapshotParameters();
		sp.setFill(Color.web("#2a2a2a"));

		Image snapshotBanner = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
		Image snapshotBannerClose = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));

		WritableImage flowImage = flowContainer.snapshot(sp, null);

		SnapShotBuilder builder = new SnapShotBuilder().addHeader(snapshotBanner);
		builder.addDescriptor("Name:", nameField.getText());

		if (showProfile != 4) {
			builder.addDescriptor("Event:", eventsComboBox.getValue().toString());
			builder.addDescriptor("Cooldown time:", new StringBuilder().append(cooldownField.getText()).append("ms").toString());
			builder.addDescriptor("Queue Lane:", queueIndexCombobox.getValue());
		}

		builder.addImage(snapshotBannerClose, false);

		if (eventBox != null) {
			WritableImage eventImage = eventBox.snapshot(sp, null);
			builder.addTitle("Event setup");
			builder.addImage(eventImage);
			builder.addSpace(35);
		}

		builder.addTitle("Flow");
		builder.addImage(flowImage, 10, 0);

		// Find all the sub flow
		ArrayList<FlowTemplate> flows = new ArrayList<FlowTemplate>();

		// Collects each template called by an ExecuteFlowTemplateAction, plus the sub-flows that
		// template reports through getAllSubFlows.
		for (BaseAction action : flow) {
			if (action instanceof ExecuteFlowTemplateAction) {
				FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction) action).getFlowId());
				flows.add(newFlow);
				newFlow.getAllSubFlows(flows);
			}
		}

		if (flows.size() > 0) {
			builder.addTitle("Flows");
		}

		// Templates are drawn once each by id; for example, a flow that calls template B twice
		// gets a single B section.
		ArrayList<Integer> flowsRendered = new ArrayList<Integer>();
		for (FlowTemplate flow : flows) {
			if (flowsRendered.contains(flow.getId())) continue;

			flowsRendered.add(flow.getId());

			builder.addSubTitle(flow.getName());
			ArrayList<ActionListItemInfo> levels = calculateActionsInformation(flow.getFlow(), -1);

			for (int i = 0; i < flow.getFlow().size(); i++) {
				VBox line = new VBox();
				createActionLineFromAction(line, flow.getFlow(), i, levels.get(i).getLevel(), levels.get(i).isStickToTop(), levels.get(i).getLevelTypes(), 0, levels.get(i).getErrorCode(), false);
				// Each template row is rendered off-screen on its own and added as a separate
				// image, indented by 20 pixels.
				WritableImage actions = SnapShotBuilder.renderPaneInMemory(line);
				builder.addImage(actions, 20, 0);
			}
		}

		return builder.getSnapShotImage();
	}

	/**
	 * Moves one action in flow and moves its row node to match. Only the moved row is redrawn with
	 * new levels; the others keep their old indentation until the full reload on drag release. For
	 * example, [A,B,C] dragged from 0 to 2 becomes [B,C,A].
	 */
	private void rotateNodes(final VBox root, int indexOfDraggingNode, int indexOfDropTarget, boolean isFinalLocation, int tabIndex) {
		if (indexOfDraggingNode < 0 || indexOfDropTarget < 0) return;
		if (indexOfDraggingNode == indexOfDropTarget) return;

		// Selection indexes move first so the manager keeps tracking the moved action.
		MultiActionSelectManager.getInstance().changeSelected(indexOfDraggingNode, indexOfDropTarget);

		ArrayList<ActionListItemInfo> levels = null;

		BaseAction action = flow.remove(indexOfDraggingNode);

		flow.add(indexOfDropTarget, action);
		levels = calculateActionsInformation(flow, 1);
		Node node = root.getChildren().get(indexOfDraggingNode);

		redoActionLevelRendering((VBox) node, levels.get(indexOfDropTarget), indexOfDropTarget, action, tabIndex);
		root.getChildren().remove(indexOfDraggingNode);
		root.getChildren().add(indexOfDropTarget, node);
	}

	/**
	 * Redraws an existing row in place, at its new index, with freshly computed level information.
	 */
	private void redoActionLevelRendering(VBox node, ActionListItemInfo info, int index, BaseAction action, int tabIndex) {
		boolean islastItem = false;
		ArrayList<BaseAction> list = null;

		islastItem = index == flow.size() - 1;
		list = flow;

		createActionLineFromAction(node, list, index, info.getLevel(), islastItem, info.getLevelTypes(), tabIndex, info.getErrorCode(), false);
	}

	private void addWithDragging(final VBox root, final VBox line, int tabIndex) {
		addWithDragging(root, line, -1, tabIndex);
	}

	/**
	 * Makes a row a drag source and a drop target. startFullDrag lets other rows receive
	 * MouseDragEvents, entering a row moves the dragged row live, and release makes the final move
	 * and then reloads everything.
	 */
	private void addWithDragging(final VBox root, final VBox box, int index, int tabIndex) {
		box.setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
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
				// Consuming the release stops it from reaching the container's own release
				// handler, which would otherwise move the row again to the end.
				event.consume();
				reloadActionsAndEvents();
			}
		});
		// An index of -1 appends the row; any other value inserts it at that position.
		if (index == -1) {
			root.getChildren().add(box);
		} else {
			root.getChildren().add(index, box);
		}
	}

	private void updateVisuals() {
		reloadActionsAndEvents();
	}

	/**
	 * Redraws the event and, for profiles 4 and 5 only, every flow row; the page list is refreshed
	 * on a later pulse.
	 */
	public void reloadActionsAndEvents() {
		reloadEvent();
		if (flowContainer != null && (showProfile == 5 || showProfile == 4)) {
			loadActionsInFlow(flowContainer, flow);
		}

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				pages = ApiUtils.getPagesArray();
				Arrays.sort(pages, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});
			}
		});
	}

	/**
	 * Clears the list and rebuilds one draggable row per action with tab index 1. An empty flow
	 * gets a dashed placeholder box instead.
	 */
	@SuppressWarnings("unchecked")
	private void loadActionsInFlow(VBox parentList, ArrayList<BaseAction> actions) {
		parentList.getChildren().clear();
		ArrayList<ActionListItemInfo> levels = calculateActionsInformation(actions, 2);
		for (int i = 0; i < actions.size(); i++) {
			VBox line = new VBox();
			createActionLineFromAction(line, actions, i, levels.get(i).getLevel(), i == actions.size() - 1, levels.get(i).getLevelTypes(), 1, levels.get(i).getErrorCode(), false);
			addWithDragging(parentList, line, 1);
		}

		if (actions.size() < 1) {
			Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_actions_added"));
			noActionLbl.setStyle("-fx-text-fill: #cccccc;" + "-fx-font-size: 16px;" + "-fx-font-family: 'Oswald';");
			noActionLbl.setWrapText(true);
			HBox.setMargin(noActionLbl, new Insets(20, 20, 20, 20));

			HBox noActionsIndicator = new HBox();
			noActionsIndicator.getChildren().add(noActionLbl);
			noActionsIndicator.setStyle("-fx-border-color: #777777;" + "-fx-border-width: 4px;" + "-fx-border-style: dashed;" + "-fx-border-radius: 10px;" + "-fx-pref-height: 100px;");
			noActionsIndicator.setAlignment(Pos.CENTER);
			parentList.getChildren().add(noActionsIndicator);
			VBox.setMargin(noActionsIndicator, new Insets(30, 20, 20, 20));
		}
	}

	/**
	 * Fills lineContainer with one action row: indent stripes, error link and the action's own
	 * layout. It also stores the computed level and error code on the action, and sets the click
	 * handlers. A null action returns an unattached empty VBox and leaves lineContainer as it was.
	 */
	private VBox createActionLineFromAction(VBox lineContainer, ArrayList<BaseAction> actions, int index, int level, boolean isLastAction, ArrayList<Integer> levels, int tabIndex, int errorCode, boolean isRound) {
		int actionMarginBelow = 0;
		BaseAction action = actions.get(index);
		if (action == null) return new VBox();
		BaseAction previousAction = null;
		if (index > 0) {
			previousAction = actions.get(index - 1);
		}

		// Error codes come from calculateActionsInformation. 0 clears the code on the three action
		// types that carry one; 10 marks an else at top level, 11 an unclosed if, and 30 a
		// hold-key press with no end.
		switch (errorCode) {
		case 0:
			if (action instanceof LogicElseAction) {
				((LogicElseAction) action).setErrorCode(0);
			} else if (action instanceof LogicIfAction) {
				((LogicIfAction) action).setErrorCode(0);
			} else if (action instanceof HoldKeyPressAction) {
				((HoldKeyPressAction) action).setErrorCode(0);
			}
			break;
		case 10:
			((LogicElseAction) action).setErrorCode(10);
			break;
		case 11:
			((LogicIfAction) action).setErrorCode(11);
			break;
		case 30:
			((HoldKeyPressAction) action).setErrorCode(30);
			break;
		}

		action.setLevel(level);

		lineContainer.getChildren().clear();
		// setOnMouseClicked replaces any earlier handler, so a reused row always acts on its
		// current action and index. Right click opens the context menu, and Ctrl-click toggles
		// selection.
		lineContainer.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.getButton() == MouseButton.SECONDARY) {
					createActionContextMenu(action, index, tabIndex).show(ref.getScene().getWindow(), event.getScreenX(), event.getScreenY());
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

		// Event filters add up instead of replacing each other, so the double-click filter is
		// attached only on a row's first render. The id marks the row as done, and rotateNodes
		// redraws the same node.
		if (lineContainer.getId() == null) {
			lineContainer.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {

					boolean isCtrlDown = event.isControlDown();
					if (OSUtils.isMacOs()) {
						isCtrlDown = event.isMetaDown();
					}

					// A double click without Ctrl opens the action's edit window through
					// EditActionFactory.
					if (event.getClickCount() > 1 && !isCtrlDown) {
						EditActionFactory.show(action, ref);
					}
				}
			});

			lineContainer.setId("eventSet");
		}

		// Adds 20 pixels below these events, and below the row that follows an
		// OnSourceOutputToIconEvent.
		if (action instanceof OnObsCPUToTextEvent || action instanceof AutoUpdaterEvent || previousAction instanceof OnSourceOutputToIconEvent) {
			actionMarginBelow = 20;
		}

		final Hyperlink errorLabel = new Hyperlink();
		errorLabel.getStyleClass().add("ActionErrorIndicator");
		errorLabel.setBorder(Border.EMPTY);
		errorLabel.setPadding(new Insets(4, 0, 4, 0));

		errorLabel.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// For an unclosed if, the dialog's repair choice appends a LogicEndIfAction at the
				// end of the flow and redraws. Any other error only shows the action's invalid
				// message.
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

		// Valid actions get a zero-width error link, so it takes no space; invalid ones get a 50
		// by 36 clickable marker.
		if (!action.isValid()) {
			JavaFXUtils.setNodeExactWidth(errorLabel, 50);
			JavaFXUtils.setNodeExactHeight(errorLabel, 36);
		} else {
			JavaFXUtils.setNodeExactWidth(errorLabel, 0);
		}

		// The corner radius is 10 only when the action has no user data text.
		int overrideRadius = 0;
		if (action.getUserDataString() == null || action.getUserDataString().trim().isEmpty()) {
			overrideRadius = 10;
		}

		int overrideRadiusLeftTop = 10;
		int overrideRadiusLeftBottom = 10;
		int topMargin = 2;
		int bottomMargin = 2;

		// Block openers flatten their bottom-left corner and drop the bottom margin so they join
		// the next row. Block closers flatten the top-left and add 4 below, and an else flattens
		// both left corners.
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

		// The number of open block types is passed as the nesting depth for the action's layout.
		Pane line = action.getActionLayout(overrideRadius, topMargin, bottomMargin, overrideRadiusLeftTop, overrideRadiusLeftBottom, errorLabel, levels.size());

		// Rounds the far-left corners of the first child and the far-right corners of the last
		// child, appending to their existing styles.
		if (isRound) {
			String style = line.getChildren().get(0).getStyle();
			style = new StringBuilder().append(style).append("-fx-background-radius: 10 0 0 10;").toString();
			line.getChildren().get(0).setStyle(style);

			style = line.getChildren().get(line.getChildren().size() - 1).getStyle();
			style = new StringBuilder().append(style).append("-fx-background-radius: 0 10 10 0;").toString();
			line.getChildren().get(line.getChildren().size() - 1).setStyle(style);
		}

		// One 20-pixel stripe per open block, coloured by the theme's primary colour for that
		// block type and bound to the row's height. For example, levels [0,1] give two stripes.
		HBox parentIndicator = new HBox(0);
		parentIndicator.getChildren().clear();

		if (levels != null) {
			String color = "";

			for (int type : levels) {
				Label part = new Label("");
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

		HBox container = new HBox(0);
		// Selected actions get a 3-pixel white border.
		if (action.isSelected()) {
			line.setStyle("-fx-border-width: 3px;" + "-fx-border-radius: 10px;" + "	-fx-border-color: #ffffff;");
		}

		container.getChildren().addAll(parentIndicator, errorLabel, line);

		lineContainer.getChildren().add(container);
		VBox.setMargin(container, new Insets(0, 0, actionMarginBelow, 0));

		return lineContainer;
	}

	/**
	 * The menu depends on the state at the moment. Move, edit and delete appear only for a row
	 * with nothing selected; copy appears for rows; paste appears when something is copied; bulk
	 * delete appears while a selection exists; delete-all appears when the flow is not empty and
	 * nothing is selected.
	 */
	private ContextMenu createActionContextMenu(BaseAction action, final int index, final int tabIndex) {
		ContextMenu contextMenu = new ContextMenu();

		if (action != null && (MultiActionSelectManager.getInstance().getSelectedCount() < 1)) {
			// Adding the move to top
			MenuItem moveToTopItem = new MenuItem();
			moveToTopItem.setText(Messages.getString("ActionsMenu_move_to_top"));
			// Uses the index captured when the row was drawn: the action is removed there and
			// reinserted at the front.
			moveToTopItem.setOnAction(event -> {
				// Move the selected item to the list top

				flow.remove(index);
				flow.add(0, action);
				updateVisuals();
			});
			contextMenu.getItems().add(moveToTopItem);

			MenuItem moveToBottomItem = new MenuItem();
			moveToBottomItem.setText(Messages.getString("ActionsMenu_move_to_bottom"));
			moveToBottomItem.setOnAction(event -> {
				// Move the selected item to the list bottom
				flow.remove(index);
				flow.add(action);
				updateVisuals();
			});
			contextMenu.getItems().add(moveToBottomItem);
			contextMenu.getItems().add(new SeparatorMenuItem());
		}

		if (index != -1) {
			MenuItem copyItem = new MenuItem();
			copyItem.setText(Messages.getString("ActionsMenu_copy_all_actions"));
			copyItem.setOnAction(event -> {
				// Copy the selected action
				if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
					MultiActionSelectManager.getInstance().copyAllSelected();
					clearSelection();
				} else {
					MultiActionSelectManager.getInstance().copy(new SelectedAction(index, action.toJsonString()));
				}
			});

			contextMenu.getItems().add(copyItem);
		}

		// Adding the paste option
		if (MultiActionSelectManager.getInstance().getCopiedCount() > 0) {
			MenuItem pasteItem = new MenuItem();
			pasteItem.setText(Messages.getString("ActionsMenu_paste_all_actions"));
			pasteItem.setOnAction(event -> {
				// Paste into flow
				MultiActionSelectManager.getInstance().pasteInto(flow, index, tabIndex);
				updateVisuals();
			});

			contextMenu.getItems().add(pasteItem);
		}

		// Adding the edit option
		if (action != null && action.isEditable() && (MultiActionSelectManager.getInstance().getSelectedCount() < 1)) {
			MenuItem editItem = new MenuItem();
			editItem.setText("Edit");
			editItem.setOnAction(event -> {
				if (action.isEditable()) {
					EditActionFactory.show(action, ref);
				}
			});

			contextMenu.getItems().add(editItem);
		}

		if (action != null && (MultiActionSelectManager.getInstance().getSelectedCount() < 1)) {
			MenuItem deleteItem = new MenuItem();
			deleteItem.setText(Messages.getString("ActionsMenu_delete_action"));
			deleteItem.setOnAction(event -> {
				// Delete the selected item
				if (!MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_action"))) return;

				// Finds the action by identity, not by the captured index, and then uses that
				// position for both the row node and the list entry. This relies on flowContainer
				// children matching flow one to one.
				for (int i = 0; i < flow.size(); i++) {
					if (flow.get(i) == action) {
						int indx = i;
						// The row is removed only after the exit animation finishes, in its
						// completion runnable.
						startActionDelete(flowContainer.getChildren().get(indx), new Runnable() {
							@Override
							public void run() {
								// Delete the selected action
								flowContainer.getChildren().remove(indx);
								flow.remove(indx);
								reloadActionsAndEvents();
							}
						});
						break;
					}
				}
			});

			contextMenu.getItems().add(deleteItem);
		}

		if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
			MenuItem delItem = new MenuItem();
			delItem.setText(Messages.getString("ActionsMenu_remove_all_actions"));
			delItem.setOnAction(event -> {
				// Delete all selected actions
				MultiActionSelectManager.getInstance().deleteAllSelected(flow);
				updateVisuals();
			});

			contextMenu.getItems().add(delItem);
		}

		boolean canRemove = false;

		canRemove = flow.size() > 0;

		if (canRemove && MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
			contextMenu.getItems().add(new SeparatorMenuItem());

			MenuItem deleteAllActions = new MenuItem();
			deleteAllActions.setText(Messages.getString("ActionsMenu_delete_all_action"));
			deleteAllActions.setStyle("-fx-text-fill: #ff0000;");
			deleteAllActions.setOnAction(event -> {
				// Delete all actions
				if (!MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_all_actions"))) return;
				flow.clear();
				updateVisuals();
			});
			contextMenu.getItems().add(deleteAllActions);

		}

		return contextMenu;
	}

	/**
	 * One pass over the list keeps a depth counter and a stack of open block types. Openers record
	 * the current depth and then push; closers pop and then record; an else pops and pushes again.
	 * For [If,X,Else,Y,EndIf] the levels are 0,1,0,1,0 with no errors.
	 */
	private ArrayList<ActionListItemInfo> calculateActionsInformation(ArrayList<BaseAction> actions, int typeOfActionList) {
		ArrayList<ActionListItemInfo> info = new ArrayList<ActionListItemInfo>();

		// One blank info per action, so the results line up with the action indexes.
		for (BaseAction action : actions) {
			info.add(new ActionListItemInfo());
		}
		int currentLevel = 0;
		ArrayList<Integer> levelType = new ArrayList<Integer>();

		for (int i = 0; i < actions.size(); i++) {
			int nextIndex = i + 1;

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
				// An else at depth 0 gets error 10; its depth drops to -1 and comes back to 0.
				if (currentLevel == 0) {
					info.get(i).setErrorCode(10);
				}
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
				// The end may appear anywhere in the list; only a matching id is needed.
				if (!analyseHoldKeyHasEnd(((HoldKeyPressAction) actions.get(i)).getId(), actions)) {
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
					continue;
				}
				currentLevel = 1;
				info.get(i).setStickToTop(false);
				levelType.add(0);
			} else {
				info.get(i).setLevel(currentLevel);
				// Plain actions keep the current depth and stick to the row above.
				info.get(i).setStickToTop(true);
				info.get(i).copyLevelTypes(levelType);
			}
		}

		// Leftover depth is charged to if actions from the top: with depth d left, the first d
		// LogicIfActions get error 11. For [If,If,X,EndIf] the depth ends at 1, so the first If is
		// marked.
		if (currentLevel > 0) {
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
	 * Case-insensitive search of the whole list for a hold-key end with the same id.
	 */
	private boolean analyseHoldKeyHasEnd(String id, ArrayList<BaseAction> actions) {
		for (BaseAction action : actions) {
			if (action instanceof HoldKeyPressEndAction) {
				if (((HoldKeyPressEndAction) action).getId().equalsIgnoreCase(id)) return true;
			}
		}
		return false;
	}

	/**
	 * Pops the innermost block type; an empty stack is left alone.
	 */
	private void decrementLevelType(ArrayList<Integer> levelType) {
		if (levelType.size() > 0) {
			levelType.remove(levelType.size() - 1);
		}
	}

	/**
	 * Entries whose class directly extends Stage or TPStage open as windows. Any other class is
	 * created and appended at once, and if, file-if and repeat blocks also get their closing
	 * action appended straight after.
	 */
	private void startAddAction(ActionInfo actionInfo) {
		if (actionInfo.getActionWindowClass() != null) {
			// Classes that are stages are opened as a window, others are created and added directly.
			if (actionInfo.getActionWindowClass().getSuperclass() == Stage.class || actionInfo.getActionWindowClass().getSuperclass() == TPStage.class) {
				runAddActionByClass(actionInfo.getActionWindowClass(), actionInfo.getArgs());
			} else {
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
	}

	/**
	 * Creates the action through its public no-argument constructor, then applies positional
	 * arguments by type. For the awareness event, "-1" and "-2" select the two modes and any other
	 * string is a state id. Plugin actions need at least nine arguments, with positions 9 to 13
	 * optional. Any failure is logged and returns null.
	 */
	private app.core.api.actions.BaseAction createAction(Class<?> actionClass, Object[] args) {
		try {
			Constructor<?> cons = actionClass.getConstructor();
			app.core.api.actions.BaseAction action = (BaseAction) cons.newInstance();
			if (args != null && args.length > 0) {
				if (action instanceof XSplitStartBroadcastAction) {
					((XSplitStartBroadcastAction) action).setBroadCastStream((String) args[0]);
				} else if (action instanceof XSplitStopBroadcastAction) {
					((XSplitStopBroadcastAction) action).setBroadCastStream((String) args[0]);
				} else if (action instanceof OnStateChangeEvent) {
					((OnStateChangeEvent) action).setStateId((String) args[0]);
				} else if (action instanceof OnStateAwarenessChangedEvent) {
					if (((String) args[0]).equalsIgnoreCase("-1")) {
						((OnStateAwarenessChangedEvent) action).setIsCustomStateMode();
					} else if (((String) args[0]).equalsIgnoreCase("-2")) {
						((OnStateAwarenessChangedEvent) action).setIsPluginStateMode();
					} else {
						((OnStateAwarenessChangedEvent) action).setStateId((String) args[0]);
					}
				} else if (action instanceof PluginAction) {

					((PluginAction) action).setId((String) args[0]);
					((PluginAction) action).setPluginId((String) args[1]);
					((PluginAction) action).setName((String) args[2]);
					((PluginAction) action).setPrefix((String) args[3]);
					((PluginAction) action).setType((Integer) args[4]);
					((PluginAction) action).setCmd((String) args[5]);
					((PluginAction) action).setColorLight((java.awt.Color) args[6]);
					((PluginAction) action).setColorDark((java.awt.Color) args[7]);
					((PluginAction) action).setExecutionType((Integer) args[8]);
					if (args.length > 9 && args[9] != null) {
						((PluginAction) action).setHoldFunctionality((Boolean) args[9]);
					} else {
						((PluginAction) action).setHoldFunctionality(false);
					}
					if (args.length > 10 && args[10] != null) {
						((PluginAction) action).setInlineFormat((String) args[10]);
					}
					if (args.length > 11 && args[11] != null) {
						((PluginAction) action).setData((ArrayList) args[11]);
					}
					if (args.length > 12 && args[12] != null) {
						((PluginAction) action).setValues((ArrayList) args[12]);
					}
					if (args.length > 13 && args[13] != null) {
						((PluginAction) action).setDescription((String) args[13]);
					}
				} else if (action instanceof PluginEvent) {
					((PluginEvent) action).setId((String) args[0]);
					((PluginEvent) action).setName((String) args[1]);
					((PluginEvent) action).setType((Integer) args[2]);
					((PluginEvent) action).setFormat((String) args[3]);
					((PluginEvent) action).setValueType((String) args[4]);
					((PluginEvent) action).setChoices((ArrayList) args[5]);
					((PluginEvent) action).setValueStateId((String) args[6]);
				} else if (action instanceof StartApplicationAction) {
					((StartApplicationAction) action).setRunType((Integer) args[0]);
				}
			}
			return action;
		} catch (Exception e) {
			Logger.get().logError("Could not add action: " + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Nothing is appended when creation fails or the instance is an event, so events never enter
	 * the flow through this path.
	 */
	private void createAndAddAction(Class<?> actionClass, Object[] args) {
		BaseAction action = createAction(actionClass, args);
		if (action != null && !action.isEvent()) {
			addAction(action);
		}
	}

	/**
	 * The window class needs a public constructor taking (Stage, Object[]); it receives this
	 * editor and opens window-modal. Failures are only logged.
	 */
	private void runAddActionByClass(Class<?> window, Object[] args) {
		try {
			Constructor<?> cons = window.getConstructor(Stage.class, Object[].class);
			Object object = cons.newInstance(ref, args);
			((Stage) object).initOwner(this);

			((Stage) object).initModality(Modality.WINDOW_MODAL);
			((Stage) object).show();
		} catch (Exception e) {
			Logger.get().log("Edit Button", "Failed to create action edit window: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Appends to the end of the flow and redraws. In profile 5 the action is first marked as not
	 * used in an event.
	 */
	public void addAction(BaseAction action) {
		if (showProfile == 5) {
			action.setIsUsedInEvent(false);
		}

		flow.add(action);
		updateVisuals();
	}

	/**
	 * Marks every category node visible, then hides the names found in the stored comma list,
	 * matched case-insensitively. Stored names with no matching node are ignored.
	 */
	private ArrayList<CategoryVisibilityState> getCategoryVisibilityList() {
		ArrayList<CategoryVisibilityState> list = new ArrayList<CategoryVisibilityState>();

		for (TreeItem<ActionInfo> child : rootNode.getChildren()) {
			if (child.getValue().isCatNode()) {
				String catId = child.getValue().getName();

				CategoryVisibilityState newState = new CategoryVisibilityState(catId, true);
				list.add(newState);
			}
		}

		// Find out which categories are hidden.
		String storedCatSettings = Pref.get().getCategoryVisibilities();

		if (!storedCatSettings.isEmpty()) {
			String[] ids = storedCatSettings.split(",");
			for (String id : ids) {
				for (CategoryVisibilityState state : list) {
					if (id.equalsIgnoreCase(state.getName())) {
						state.setVisible(false);
					}
				}
			}
			return list;
		} else return list;
	}

	/**
	 * Rebuilds the whole left pane, which reapplies the visibility list and clears the search.
	 */
	public void updateCategoryList() {
		root.setLeft(getLeftControls());
	}

	/**
	 * Slides the node left by its width over 750 ms, shrinks it to zero over 500 ms and fades it
	 * over 400 ms, all together. The runnable runs when the shrink finishes.
	 */
	public void startActionDelete(Node node, Runnable runnable) {
		TranslateTransition tt = new TranslateTransition(Duration.millis(750), node);
		tt.setToX(-1 * node.getBoundsInParent().getWidth());

		ScaleTransition removeButton = new ScaleTransition();
		removeButton.setNode(node);
		removeButton.setFromX(1);
		removeButton.setFromY(1);
		removeButton.setToX(0);
		removeButton.setToY(0);
		removeButton.setDuration(new Duration(500.0));
		removeButton.setOnFinished(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				runnable.run();
			}
		});
		removeButton.playFromStart();

		FadeTransition trans = new FadeTransition(Duration.millis(400), node);
		trans.setFromValue(1.0);
		trans.setToValue(0.0);

		ParallelTransition pt = new ParallelTransition(tt, removeButton, trans);
		pt.playFromStart();
	}

	public void startAddActionWithAnimation(Node node, Runnable runnable) {
	}

	/**
	 * True when index equals any of the given values; false for an empty list.
	 */
	private boolean shouldShow(int index, int... indices) {
		for (int i : indices) {
			if (i == index) return true;
		}

		return false;
	}

	/**
	 * Adds the category id only if the list does not already have it.
	 */
	private void addCat(ArrayList<Integer> list, int catId) {
		if (!list.contains(catId)) {
			list.add(catId);
		}
	}

	/**
	 * Returns the visible flag of the first case-insensitive name match; categories not in the
	 * list count as visible.
	 */
	public boolean shouldShowCategory(String category) {
		for (CategoryVisibilityState state : catVisibilities) {
			if (state.getName().equalsIgnoreCase(category)) {
				return state.isVisible();
			}
		}

		return true;
	}

	/**
	 * Rebuilds the category tree for a search key. The manager returns the matching actions and
	 * the ids of categories that have matches. Built-in categories are added in a fixed order when
	 * visible and present, and some only on Windows. Each action then goes under the first
	 * category node with the same id, and an action with no such node is left out.
	 */
	private void updateFilteredActionList(String searchKey) {
		if (rootNode != null) {
			rootNode.getChildren().clear();
		}

		// Each call builds a new root after emptying the old one, so earlier TreeItems do not stay
		// attached.
		rootNode = new TreeItem<>(new ActionInfo("", -1, ""));
		actions.clear();

		// The search flag is based on the trimmed key, while the filter receives the untrimmed key
		// in lower case.
		boolean isSearching = searchKey.trim().length() > 0;
		searchKey = searchKey.toLowerCase();

		CategoryActionListData listData = ActionManager.getFilteredCategoryActionsList(showProfile, searchKey);
		ArrayList<Integer> categoriesToShow = listData.getCategoriesToShow();
		ArrayList<ActionInfo> actions = listData.getActions();

		if (shouldShowCategory(Messages.getString("ActionCat.run")) && categoriesToShow.contains(1)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.run"), 1, iconRun)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.nav")) && categoriesToShow.contains(2)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.nav"), 2, iconNav)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.input")) && categoriesToShow.contains(3)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.input"), 3, iconInput)));
		}

		if (OSUtils.isWindowsOs()) {
			if (shouldShowCategory(Messages.getString("ActionCat.utility")) && categoriesToShow.contains(5)) {
				rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.utility"), 5, iconUtility)));
			}
		}
		if (shouldShowCategory(Messages.getString("ActionCat.logic")) && categoriesToShow.contains(12)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.logic"), 12, iconLogic)));
		}
		if (shouldShowCategory(Messages.getString("ActionCat.states")) && categoriesToShow.contains(17)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.states"), 17, iconStates)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.file")) && categoriesToShow.contains(16)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.file"), 16, iconFile)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.http")) && categoriesToShow.contains(14)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.http"), 14, iconHttp)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.visuals")) && categoriesToShow.contains(13)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.visuals"), 13, iconVisuals)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.media")) && categoriesToShow.contains(4)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.media"), 4, iconMedia)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.obs")) && categoriesToShow.contains(6)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.obs"), 6, iconObs)));
		}

		if (OSUtils.isWindowsOs()) {
			if (shouldShowCategory(Messages.getString("ActionCat.xsplit")) && categoriesToShow.contains(8)) {
				rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.xsplit"), 8, iconxsplit)));
			}
			if (shouldShowCategory(Messages.getString("ActionCat.slobs")) && categoriesToShow.contains(7)) {
				rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.slobs"), 7, iconSlobs)));
			}
		}
		if (OSUtils.isWindowsOs()) {
			if (shouldShowCategory(Messages.getString("ActionCat.streamelements")) && categoriesToShow.contains(18)) {
				rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.streamelements"), 18, iconStreamElements)));
			}
		}
		if (shouldShowCategory(Messages.getString("ActionCat.twitter")) && categoriesToShow.contains(10)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.twitter"), 10, iconTwitter)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.twitch")) && categoriesToShow.contains(11)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.twitch"), 11, iconTwitch)));
		}
		if (shouldShowCategory(Messages.getString("ActionCat.photoshop")) && categoriesToShow.contains(19)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.photoshop"), 19, iconPhotoshop)));
		}

		if (shouldShowCategory(Messages.getString("ActionCat.philips_hue")) && categoriesToShow.contains(15)) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo(Messages.getString("ActionCat.philips_hue"), 15, iconHue)));
		}

		// Plugin categories are added for every profile except 2.
		if (showProfile != 2) {
			Sdk.get().loadCategories(this, rootNode, isSearching, showProfile);
		}

		// Expansion is restored by position: "101" opens the first and third categories.
		// Categories past the end of the string stay collapsed, and searching or profile 2 opens
		// them all.
		String collapsed = Pref.get().getCollapsedActions();
		int indx = 0;
		for (TreeItem<ActionInfo> item : rootNode.getChildren()) {
			if (collapsed.length() > indx) {
				boolean isChecked = collapsed.substring(indx, indx + 1).equalsIgnoreCase("1") || showProfile == 2 || isSearching;
				item.setExpanded(isChecked);
			} else {
				item.setExpanded(false);
			}
			indx++;
		}
		rootNode.setExpanded(true);

		// Adding actions to the different categories
		for (ActionInfo action : actions) {
			TreeItem<ActionInfo> actionItem = new TreeItem<>(action);

			// Only category nodes can receive actions, and the first node with a matching id wins.
			for (TreeItem<ActionInfo> depNode : rootNode.getChildren()) {
				if (depNode.getValue().getCat() == action.getCat() && depNode.getValue().isCatNode()) {
					depNode.getChildren().add(actionItem);
					break;
				}
			}
		}

		// Create and add the JavaFX tree view
		if (treeView == null) {
			// The TreeView is created once and then only re-rooted, so getLeftControls can keep
			// adding the same instance.
			treeView = new TreeView<>(rootNode);
		} else {
			treeView.setRoot(rootNode);
		}
		treeView.setShowRoot(false);
		treeView.setPrefHeight(5000);
		// Category rows show their icon and name; action rows show a green "Event" or blue
		// "Action" badge before the name.
		treeView.setCellFactory(treeViewParam -> new TreeCell<ActionInfo>() {
			@Override
			public void updateItem(ActionInfo item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setText("");
					setGraphic(null);
				} else {
					if (item.isCatNode()) {
						setGraphic(item.getCatIcon());
						setText(item.getName());
					} else {
						if (item.isEvent()) {
							Label lbl = new Label("Event");
							lbl.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #7cab2e;-fx-background-radius: 7;-fx-font-size: 10;-fx-pref-width: 40;-fx-margin: 10 10 10 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
							setGraphic(lbl);
						} else {
							Label lbl = new Label("Action");
							lbl.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2278d5;-fx-background-radius: 7;-fx-font-size: 10;-fx-pref-width: 40;-fx-margin: 0 10 0 0;-fx-alignment: center;-fx-padding: 0 5 0 5;");

							setGraphic(lbl);
						}

						setText(item.getName());
					}
				}
			}
		});
		treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// A single click on text, or on a cell with non-blank text, adds the selected
				// non-category entry. Every single click also saves the expansion state.
				if (mouseEvent.getClickCount() == 1) {
					Node node = mouseEvent.getPickResult().getIntersectedNode();
					if (node instanceof Text || (node instanceof TreeCell && (((TreeCell) node).getText() != null && !((TreeCell) node).getText().trim().isEmpty()))) {
						TreeItem<ActionInfo> item = treeView.getSelectionModel().getSelectedItem();
						if (item != null && !item.getValue().isCatNode()) {
							startAddAction(item.getValue());
						}
					}
					saveActionsState();
				}
			}
		});

		// When the filtered list is empty, a placeholder row with the search icon is appended at
		// root level.
		if (actions.size() == 0) {
			rootNode.getChildren().add(new TreeItem<>(new ActionInfo("No actions found...", 1, iconSearch)));
		}
	}

	/**
	 * Events come from the filtered list for profile 3 with an empty search key.
	 */
	public ArrayList<ActionInfo> getEvents() {
		CategoryActionListData listData = ActionManager.getFilteredCategoryActionsList(3, "");
		return listData.getActions();
	}

	/**
	 * Callbacks to the opener. On save they receive the id, the trimmed name, the event instance,
	 * the live flow list, the combo entry, the cooldown in milliseconds and the queue lane, with
	 * -1 meaning not queued. onCanceled follows the restore of the backup.
	 */
	public interface OnFlowEditListener {
		void onFlowSaved(int id, String name, BaseAction action, ArrayList<BaseAction> flow, ActionInfo eventInfo, long cooldownTime, int queueIndex);

		void onCanceled();
	}

	public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> buttons) {
	}
}
