/*
 * Builds and runs the application's main window, which has no native frame: a custom title bar, a
 * tab pane with seven sections, and a bottom bar that picks a network interface or a USB link and
 * shows the device connection status. The constructor wires these parts in a fixed order: the
 * state system, preferences, directories, title bar, tabs, bottom controls, scene, and key and
 * focus listeners. It stores the instance in the static ref, which the handlers use to reach the
 * window. Only the selected tab holds live views: switchTabTo unloads the old tab's views before
 * loadTab builds new ones. Event-bus subscriptions, registered during setup, react to close,
 * restore, device-data and blocked-connection events.
 */
package app.mainscreen;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.DataStore;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.ConnectionHandler;
import app.core.connection.UsbConnectionHandler;
import app.core.connection.WifiConnectionHandler;
import app.core.connection.localevents.ConnectedDeviceDataHasChangedEvent;
import app.core.connection.localevents.UnsecureCommunicationEvent;
import app.core.connection.localevents.UseNewServerIpEvent;
import app.core.localevents.AppIsClosingMessage;
import app.core.localevents.CloseAppGracefullyEvent;
import app.core.localevents.RestoreFailedEvent;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.objects.GridLocation;
import app.core.objects.NetworkObject;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.objects.WindowState;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.update.AppUpdater;
import app.core.update.AppVersion;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SettingsStage;
import app.mainscreen.views.BaseMainScreenView;
import app.mainscreen.views.assetmarket.AssetsInfoView;
import app.mainscreen.views.assetmarket.AssetsMarketView;
import app.mainscreen.views.customstates.CustomStateInfoView;
import app.mainscreen.views.customstates.CustomStatesScreen;
import app.mainscreen.views.globalevents.GlobalEventManager;
import app.mainscreen.views.globalevents.GlobalEventsInfoView;
import app.mainscreen.views.globalevents.GlobalEventsScreen;
import app.mainscreen.views.guidesandhelp.GuideAndHelpScreen;
import app.mainscreen.views.guidesandhelp.GuidesAndHelpInfoView;
import app.mainscreen.views.logging.LogInfoView;
import app.mainscreen.views.logging.LogView;
import app.mainscreen.views.pages.PageInfoView;
import app.mainscreen.views.pages.PagesView;
import app.mainscreen.views.templates.TemplateManager;
import app.mainscreen.views.templates.TemplatesInfoView;
import app.mainscreen.views.templates.TemplatesScreen;
import app.sdk.Sdk;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.FontUtils;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.ResizeHelper;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A Stage subclass used as one shared instance through the static ref. Anonymous handlers and
 * runLater blocks read ref, not a captured this.
 */
public class MainStage extends Stage {
	/**
	 * Tag passed as the first argument to every startup progress log line, so the setup milestones
	 * can be grouped.
	 */
	private static final String STARTUP_LOG = "Starting GUI";

	/**
	 * The default width and height do two jobs: they are the fallback size for WindowState when no
	 * size was saved, and they are the minimum size passed to ResizeHelper.
	 */
	private static double DEFAULT_WIDTH = 1143;
	private static double DEFAULT_HEIGHT = 670;

	/**
	 * Assigned as the first step of the constructor. Everything built afterwards, including
	 * PagesView in loadTab, depends on it being set.
	 */
	public static MainStage ref = null;
	
	/**
	 * Scene coordinates of the last mouse press on the title bar. The drag handler subtracts them
	 * so the grab point stays under the cursor. For example, a press at scene (40, 10) and a drag
	 * to screen (500, 300) place the window at (460, 290).
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * Lists the local network interfaces as strings, plus a USB entry on Windows. Its selection
	 * listener switches the connection type.
	 */
	private ComboBox<String> ipChooser;
	/**
	 * Shown only in USB mode. Pressing it calls connectUsb again, which tears down the USB handler
	 * and creates a new one.
	 */
	private Button reconnectButton;

	/**
	 * Created in getBottomControls. Later text changes go through Platform.runLater in connectUsb
	 * and connectWifi.
	 */
	private Label portLbl;

	private BorderPane titleBar;

	/**
	 * This initial box is replaced in getBottomControls. The replacement is the one that
	 * updateConnectionIndication recolours.
	 */
	private HBox connectionIndicator = new HBox();

	private Label connectionStatus;

	private BorderPane root = new BorderPane();
	/**
	 * Read once from the first-port preference at construction. The WiFi label shows this cached
	 * value but reads the second port again each time.
	 */
	private int port;

	/**
	 * setTouchObject writes updates into this page and then redraws.
	 */
	private TemplatePage currentPage;
	/**
	 * getActionFromClipboard passes this text to ActionFactory on every call, so no action
	 * instance is stored here.
	 */
	private String clipboardAction = null;// JSON of the copied action

	/**
	 * Parsed from the preference key "main". saveWindowState writes it back, and showTouchPortal
	 * parses it again.
	 */
	private WindowState winState;
	/**
	 * Both 15 by 15 grids are reset in initialAppSetup: every cell becomes unoccupied and every
	 * base location becomes (-1, -1).
	 */
	private boolean[][] gridOccupation = new boolean[15][15];
	private GridLocation[][] base = new GridLocation[15][15];
	
	/**
	 * While this flag is true, the exit button's handler returns without doing anything.
	 */
	public AtomicBoolean isStagedResized = new AtomicBoolean(false);

	public String currentSelectedPageToEdit = "";

	private TabPane mainMenuTabPane;

	/**
	 * Index of the tab whose views are currently loaded. It starts at 0 to match the loadTab(0)
	 * call in getNewMenuBase.
	 */
	private int currentTabIndex = 0;

	/**
	 * The order of steps matters. ref is set first because later steps read it. The state system
	 * and the port are read before any controls exist. getBottomControls must run before the focus
	 * and key handlers can reach its controls. The scene is sized from the saved window state only
	 * after root has been filled.
	 */
	public MainStage() {
		ref = this;

		Logger.get().log(STARTUP_LOG, "Main screen start");
		// Records the wall-clock start time of the GUI in a static field of the application class.
		MainJavaFXApp.timingStartGui = System.currentTimeMillis();
		Logger.get().log(STARTUP_LOG, "Main screen start .");

		// Keeps JavaFX alive when the window is hidden, which the exit button does on Windows. The
		// process then ends only through closeGracefully.
		Platform.setImplicitExit(false);

		Logger.get().log(STARTUP_LOG, "Main screen start ..");
		
		// Registers states and touches DataStore before anything below reads them.
		initStateSystem();
		
		Logger.get().log(STARTUP_LOG, "Main screen start ...");

		port = Pref.get().getPortOne();
		
		Logger.get().log(STARTUP_LOG, "Main screen start ....");

		// The style must be set before the stage is shown. Because there is no native frame,
		// setDraggable and ResizeHelper supply moving and resizing instead.
		this.initStyle(StageStyle.UNDECORATED);

		Logger.get().log(STARTUP_LOG, "Initializing general app settings...");
		// This call also registers the instance on PubSub. From this point the @Subscribe methods
		// below can receive events.
		initialAppSetup();

		Logger.get().log(STARTUP_LOG, "Creating main window...");
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		Logger.get().log(STARTUP_LOG, "Initializing fonts...");
		FontUtils.setup(this);

		Logger.get().log(STARTUP_LOG, "Initializing controls...");
		titleBar = getMainTitleBar();

		// The custom title bar is the only drag handle for the window.
		setDraggable(titleBar);

		root.setTop(titleBar);
		// getNewMenuBase already builds tab 0's views. getBottomControls assigns the connection
		// fields that the later handlers use.
		root.setCenter(getNewMenuBase());
		root.setBottom(getBottomControls());
		root.setStyle("-fx-background-color: #1e1e1e;");

		// On macOS an Open/Close menu goes into the system menu bar. Close posts the closing
		// message first and then CloseAppGracefullyEvent, which onRequestGracefullyExit in this
		// class handles by exiting.
		if (OSUtils.isMacOs()) {

			MenuBar menuBar = new MenuBar();
			Menu menu = new Menu("Touch Portal");

			MenuItem open = new MenuItem("Open");
			open.setOnAction(e -> {
				showTouchPortal();
			});

			menu.getItems().add(open);

			MenuItem close = new MenuItem("Close");
			close.setOnAction(e -> {
				PubSub.get().post(new AppIsClosingMessage());
				PubSub.get().post(new CloseAppGracefullyEvent());
			});

			menu.getItems().add(close);

			menuBar.getMenus().add(menu);
			// With the system menu bar enabled, the menu appears in the OS menu bar rather than
			// inside the window, even though it sits in the same StackPane as root.
			menuBar.setUseSystemMenuBar(true);

			stageContainer.getChildren().addAll(menuBar, root);
		} else {
			stageContainer.getChildren().add(root);
		}

		Logger.get().log(STARTUP_LOG, "Initializing main scene...");
		// Falls back to the default width and height when the saved state lacks them.
		winState = new WindowState(Pref.get().getWindowState("main"), DEFAULT_WIDTH, DEFAULT_HEIGHT);

		Scene scene = new Scene(stageContainer, winState.getWidth(), winState.getHeight());
		this.setX(winState.getLeft());
		this.setY(winState.getTop());

		this.setScene(scene);
		
		// Routes keyboard shortcuts to the view of the selected tab. Ctrl+A, C and V select all,
		// copy and paste. Escape, Delete and Backspace go to the view's matching handlers. Ctrl+B
		// creates a backup even when no view is loaded.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
            	BaseMainScreenView view = getCurrentScreen();
            	boolean isCtrlDown = event.isControlDown();
            	// On macOS the Meta (Command) flag replaces the Control flag, so Ctrl+C does
            	// nothing there and Cmd+C copies.
            	if(OSUtils.isMacOs()) {
            		isCtrlDown = event.isMetaDown();
            	}
                if(event.getCode() == KeyCode.A && isCtrlDown && view != null) {
                	view.handleSelectAll();
                }
                if(event.getCode() == KeyCode.B && isCtrlDown) {
                	Tools.createBackup(ref);
                }
                if(event.getCode() == KeyCode.C && isCtrlDown && view != null) {
                	view.handleCopy();
                }
                if(event.getCode() == KeyCode.V && isCtrlDown && view != null) {
                	view.handlePaste();
                }
                
                if(event.getCode() == KeyCode.ESCAPE && view != null) {
                	view.handleKeyEscape();
                }
                
                if((event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) && view != null) {
                	view.handleKeyDelete();
                }
                
                // Every key press is consumed here, whether or not it matched a shortcut.
                event.consume();
            }
		});
		
		// The parameters are the old and new focused values. Losing focus passes old=true, which
		// pauses notification blinking. Gaining focus passes new=true, which resumes it.
		focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean onHidden, Boolean onShown) {
				if (onHidden) {
					NotificationManager.get().pauseBlinking();
				}

				if (onShown) {
					NotificationManager.get().resumeBlinking();
				}
			}
		});
		
		// The minimum size is the default size and the maximum is unbounded. showTouchPortal adds
		// the listener again whenever the window is restored.
		ResizeHelper.addResizeListener(this, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);

		Logger.get().log(STARTUP_LOG, "Starting Global events system...");
		// The returned manager is discarded. The call only makes sure it exists before loadTab or
		// updateVisuals ask it for events.
		GlobalEventManager.get();
		
		AppUpdater.get().checkForUpdates();
	}
	
	/**
	 * Builds seven tabs. Each tab's selection handler calls switchTabTo with that tab's position.
	 * These positions must stay aligned with the switch statements in loadTab and updateVisuals; a
	 * reordered tab would get the wrong view and fail the casts.
	 */
	private Node getNewMenuBase() {
		mainMenuTabPane = new TabPane();

		addTab(mainMenuTabPane, Messages.getString("MainStage.title_pages"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(0);
			}
		});
		
		addTab(mainMenuTabPane, Messages.getString("MainStage.title_global_states"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(1);
			}
		});

		addTab(mainMenuTabPane, Messages.getString("MainStage.title_global_events"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(2);
			}
		});

		addTab(mainMenuTabPane, Messages.getString("MainStage.title_flow_templates"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(3);
			}
		});

		addTab(mainMenuTabPane, Messages.getString("MainStage.title_asset_gallery"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(4);
			}
		});

		addTab(mainMenuTabPane, Messages.getString("MainStage.title_guides_and_help"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(5);
			}
		});
		addTab(mainMenuTabPane, Messages.getString("MainStage.title_logs"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(6);
			}
		});

		// Tab 0 is filled directly here. A selection event for it would be ignored because
		// currentTabIndex already starts at 0.
		loadTab(0);

		mainMenuTabPane.setPrefHeight(8000);
		mainMenuTabPane.getStyleClass().add("MainMenuTabPane");
		mainMenuTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
		return mainMenuTabPane;
	}
	
	/**
	 * Unloads the old tab before loading the new one, so at most one tab holds live views. For
	 * example, going from Pages to Logs runs unloadTab(0), sets the index to 6, then runs
	 * loadTab(6). Calls with the current index do nothing; this covers the selection event fired
	 * by the tab that is already loaded.
	 */
	private void switchTabTo(int newTabId) {
		if (currentTabIndex != newTabId) {
			unloadTab(currentTabIndex);
			this.currentTabIndex = newTabId;
			loadTab(currentTabIndex);
		}
	}

	/**
	 * Reloads the state lists, then puts a main view in the tab's center and an info panel on its
	 * right, chosen by index. For tabs 1 to 3 the info panel is added only while the item count is
	 * below the shown limit. With 9 custom states, for example, the right side of the states tab
	 * stays empty. The method ends by refreshing the views.
	 */
	private void loadTab(int tabIndex) {
		StateAwarenessManager.getInstance().reloadStatesLists();
		
		Tab tab = mainMenuTabPane.getTabs().get(tabIndex);
		if (tab != null) {
			BorderPane bp = (BorderPane) tab.getContent();
			// unloadTab sets the tab content to null, so a tab that is shown again gets a new
			// BorderPane here.
			if (bp == null) {
				bp = new BorderPane();
				tab.setContent(bp);
			}
			switch (tabIndex) {
			case 0:
				PagesView pv = new PagesView(ref);
				PageInfoView piv = new PageInfoView();
				// The info view is connected to the pages view before either one is placed in the
				// container.
				pv.connectInfoView(piv);
				bp.setRight(piv);
				bp.setCenter(pv);
				break;
			case 1:
				// Custom states
				if (CustomStateManager.getInstance().getStates().size() < 9) {
					bp.setRight(new CustomStateInfoView());
				}
				bp.setCenter(new CustomStatesScreen());
				break;
			case 2:
				// Global events
				if (GlobalEventManager.get().getEvents().size() < 5) {
					bp.setRight(new GlobalEventsInfoView());
				}
				bp.setCenter(new GlobalEventsScreen());
				break;
			case 3:
				// Templates
				if (TemplateManager.get().getTemplates().size() < 13) {
					bp.setRight(new TemplatesInfoView());
				}
				bp.setCenter(new TemplatesScreen());
				break;
			case 4:
				// Assets
				bp.setRight(new AssetsInfoView());
				bp.setCenter(new AssetsMarketView());
				break;
			case 5:
				// Guides
				bp.setRight(new GuidesAndHelpInfoView());
				bp.setCenter(new GuideAndHelpScreen());
				break;
			case 6:
				// Logs
				bp.setRight(new LogInfoView());
				bp.setCenter(new LogView());
				break;
			}
		}
		// Runs whether or not the index matched a case, so the views are always refreshed after
		// loading.
		updateVisuals(false);
	}

	/**
	 * Lets the center view clean up, then clears the tab content so a later loadTab has to rebuild
	 * everything. The memory cleanup runs on every call, even when the tab had no content.
	 */
	private void unloadTab(int tabIndex) {
		Tab selectedTab = mainMenuTabPane.getTabs().get(tabIndex);
		if (selectedTab != null) {
			BorderPane bp = (BorderPane) selectedTab.getContent();
			if (bp != null) {
				// Assumes every center view is a BaseMainScreenView, as loadTab creates it.
				BaseMainScreenView pv = (BaseMainScreenView) bp.getCenter();
				if (pv != null) {
					pv.cleanup();
				}
				selectedTab.setContent(null);
			}
		}
		
		Tools.doHardUnsafeMemoryCleanup();
	}

	/**
	 * Tabs cannot be closed. Each tab starts with a styled empty BorderPane, which loadTab fills
	 * on first use instead of creating a new one.
	 */
	private BorderPane addTab(TabPane tabPane, String title, EventHandler<Event> handler) {
		Tab tab = new Tab(title);
		tab.setClosable(false);
		tab.setOnSelectionChanged(handler);
		tabPane.getTabs().add(tab);

		BorderPane sectionContainer = new BorderPane();
		sectionContainer.getStyleClass().add("MainMenuTabPaneContent");
		sectionContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		tab.setContent(sectionContainer);
		return sectionContainer;
	}
	
	public boolean isFreeMessageShowing() {
		return false;
	}
	
	/**
	 * Runs before the port is read and before any controls are built. DataStore.getInstance is
	 * called only to create the store early.
	 */
	private void initStateSystem() {
		StateAwarenessManager.getInstance().registerStates();
		DataStore.getInstance();
	}

	/**
	 * Any pane passed in becomes a drag handle. Dragging it always moves ref, whichever pane
	 * received the drag.
	 */
	public void setDraggable(final BorderPane root) {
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
	 * Shows the reconnect button and kills any existing connection handler before installing a USB
	 * handler, so StateStore holds only one handler. The label is set through runLater. "USB" is
	 * saved as the last connection type, which getBottomControls reads at the next start.
	 */
	private void connectUsb() {
		reconnectButton.setVisible(true);
		reconnectButton.setManaged(true);

		ConnectionHandler currentConnectionHandler = StateStore.getInstance().getConnectionHandler();
		if (currentConnectionHandler != null) {
			currentConnectionHandler.kill();
		}
		StateStore.getInstance().setConnectionHandler(new UsbConnectionHandler());

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				int usbPort = Pref.get().getPortUsb();
				portLbl.setText(Messages.getString("MainStage.connection_label_port") + ": " + usbPort);
			}
		});
		Pref.get().setLastUsedConnectionType("USB");
	}

	/**
	 * Hides the reconnect button, replaces the handler with a WiFi one, and shows both ports in
	 * the label. It saves "WIFI" as the last connection type and posts UseNewServerIpEvent with
	 * the combo text that was picked.
	 */
	private void connectWifi(String newVal) {
		reconnectButton.setVisible(false);
		reconnectButton.setManaged(false);

		ConnectionHandler currentConnectionHandler = StateStore.getInstance().getConnectionHandler();
		if (currentConnectionHandler != null) {
			currentConnectionHandler.kill();
		}
		StateStore.getInstance().setConnectionHandler(new WifiConnectionHandler());

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				int portTwo = Pref.get().getPortTwo();
				portLbl.setText(Messages.getString("MainStage.connection_label_port") + " 1: " + port + "    "
						+ Messages.getString("MainStage.connection_label_port") + " 2: " + portTwo);
			}
		});
		Pref.get().setLastUsedConnectionType("WIFI");
		PubSub.get().post(new UseNewServerIpEvent(newVal));
	}

	/**
	 * Builds the bottom bar and assigns ipChooser, reconnectButton, portLbl, connectionStatus and
	 * connectionIndicator. The connection methods and the status refresh use all of these, so this
	 * must run before any of them.
	 */
	private HBox getBottomControls() {
		HBox ipContainer = new HBox();
		ipContainer.getStyleClass().add("ipContainer");
		ipContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

		ArrayList<NetworkObject> possibleIps = new ArrayList<NetworkObject>();
		Logger.get().log(STARTUP_LOG, "Get local ips...");
		possibleIps = Tools.getLocalIpAddresses();

		ipChooser = new ComboBox<String>();
		ipContainer.getChildren().add(ipChooser);
		ipChooser.getStyleClass().add("StandardComboBox");
		JavaFXUtils.setNodeExactWidth(ipChooser, 250);

		for (NetworkObject networkObject : possibleIps) {
			ipChooser.getItems().add(networkObject.toString());
		}

		Logger.get().log(STARTUP_LOG, "Add USB connection item...");
		// The USB entry is offered only on Windows. On other systems every entry leads to
		// connectWifi.
		if (OSUtils.isWindowsOs()) {
			ipChooser.getItems().add(Messages.getString("MainStage.connection_type_usb"));
		}

		reconnectButton = new Button(Messages.getString("MainStage.btn_reconnect_usb"));
		reconnectButton.setOnAction((e) -> {
			connectUsb();
		});
		ipContainer.getChildren().add(reconnectButton);
		reconnectButton.getStyleClass().add("UsbReconnectButton");
		HBox.setMargin(reconnectButton, new Insets(5, 0, 0, 10));

		// Get the currently selected connection interface
		Logger.get().log(STARTUP_LOG, "Loading last connection value...");

		// Restores the last connection type. The comparison ignores case, and any value other than
		// USB takes the WiFi branch. The combo value is set before the listener is added, so
		// restoring it does not start a connection switch.
		if (Pref.get().getLastUsedConnectionType().equalsIgnoreCase("USB")) {
			ipChooser.setValue("USB Connection");
			int usbPort = Pref.get().getPortUsb();
			portLbl = new Label("Port: " + usbPort);

			reconnectButton.setManaged(true);
			reconnectButton.setVisible(true);
		} else {
			NetworkObject no = Tools.getCurrentNetworkInterface();
			// This text is shown in the combo when no current interface can be found.
			String currentNetworkInterface = "Something went wrong...";
			if (no != null) {
				currentNetworkInterface = no.toString();
			}

			ipChooser.setValue(currentNetworkInterface);
			int portTwo = Pref.get().getPortTwo();
			portLbl = new Label("Port 1: " + port + "    Port 2: " + portTwo);

			reconnectButton.setManaged(false);
			reconnectButton.setVisible(false);
		}

		Logger.get().log(STARTUP_LOG, "Setup selection model...");
		// Picking the same text again, in any letter case, does nothing. The localized USB entry
		// calls connectUsb. Any other entry calls connectWifi with that interface string.
		ipChooser.getSelectionModel().selectedItemProperty()
				.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
					// if nothing changed, don't reload
					if (newValue.equalsIgnoreCase(oldValue)) {
						return;
					}

					if (newValue.equalsIgnoreCase(Messages.getString("MainStage.connection_type_usb"))) {
						connectUsb();
					} else {
						connectWifi(newValue);
					}
				});

		Logger.get().log(STARTUP_LOG, "Creating simple controls...");
		HBox.setMargin(ipChooser, new Insets(5, 0, 0, 5));

		portLbl.setStyle("-fx-text-fill: #ffffff;	-fx-pref-height: 28px;");
		HBox.setMargin(portLbl, new Insets(3, 0, 0, 10));
		ipContainer.getChildren().add(portLbl);

		// This box grows to fill the free width and aligns its content to the right, which pushes
		// the status label and indicator to the right edge.
		HBox spanContainer = new HBox();
		HBox.setHgrow(spanContainer, Priority.ALWAYS);
		spanContainer.setAlignment(Pos.CENTER_RIGHT);

		HBox connectedStatesContainer = new HBox();
		connectedStatesContainer.setAlignment(Pos.CENTER);

		connectionStatus = new Label("");
		connectionStatus.getStyleClass().add("whiteLabel");

		connectedStatesContainer.getChildren().add(connectionStatus);

		connectionIndicator = new HBox();
		JavaFXUtils.setNodeExactHeight(connectionIndicator, 16);
		JavaFXUtils.setNodeExactWidth(connectionIndicator, 16);

		// The indicator starts red. updateConnectionIndication sets its real colour right after.
		connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
		connectedStatesContainer.getChildren().add(connectionIndicator);
		HBox.setMargin(connectionIndicator, new Insets(0, 10, 0, 10));

		spanContainer.getChildren().add(connectedStatesContainer);
		ipContainer.getChildren().add(spanContainer);

		Logger.get().log(STARTUP_LOG, "Update connection indicator...");
		// Called last because it needs both connectionIndicator and connectionStatus to exist.
		updateConnectionIndication();
		Logger.get().log(STARTUP_LOG, "Done...");
		return ipContainer;
	}

	/**
	 * Shows one of three states from the incoming and outgoing flags. Both set gives green and
	 * "connected to" with the device name and OS. Neither set gives red. Exactly one set gives
	 * orange. For example, incoming without outgoing shows the partially-incoming text followed by
	 * the OS name. It changes controls, so callers off the JavaFX thread go through runLater.
	 */
	public void updateConnectionIndication() {

		if (Api.deviceConnected.isConnectedIncoming() && Api.deviceConnected.isConnectedOutcoming()) {
			connectionIndicator.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");

			String connectionData = Messages.getString("MainStage.connection_label_connected_to");
			connectionData += " " + Api.deviceConnected.getDeviceName();
			connectionData += " (" + Api.deviceConnected.getMobileOsName() + ")";

			connectionStatus.setText(connectionData);
		} else if (!Api.deviceConnected.isConnectedIncoming() && !Api.deviceConnected.isConnectedOutcoming()) {
			// not connected at all
			connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
			connectionStatus.setText(Messages.getString("MainStage.connection_label_device_not_connected"));
		} else {
			// partially connected
			connectionIndicator.setStyle("-fx-background-color: orange; -fx-background-radius: 8px;");

			if (Api.deviceConnected.isConnectedIncoming()) {
				connectionStatus.setText(Messages.getString("MainStage.connection_label_partially_connected_incoming") + " "
						+ Api.deviceConnected.getMobileOsName());
			} else {
				connectionStatus.setText(Messages.getString("MainStage.connection_label_partially_connected_outcoming"));
			}
		}
	}

	/**
	 * Refreshes the current view, passing keepButtons only to PagesView. When the selected tab has
	 * no view, it selects tab 0 instead. It then refreshes the selected tab's center view through
	 * a cast chosen by index, which relies on loadTab's mapping of indexes to view types.
	 */
	public void updateVisuals(boolean keepButtons) {
		BaseMainScreenView view = getCurrentScreen();
		if (view != null) {
			if (view instanceof PagesView) {
				((PagesView) view).updateVisuals(keepButtons);
			} else {
				view.updateVisuals();
			}
		} else {
			// Selecting tab 0 fires its selection handler, which goes through switchTabTo(0).
			mainMenuTabPane.getSelectionModel().select(0);
		}

		int index = mainMenuTabPane.getSelectionModel().getSelectedIndex();
		Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
		BorderPane bp = (BorderPane) selectedTab.getContent();
		if (bp != null) {
			switch (index) {
			case 0:
				PagesView pv = (PagesView) bp.getCenter();
				if (pv != null) {
					pv.updateVisuals(keepButtons);
				}
				break;

			case 1:
				CustomStatesScreen main = (CustomStatesScreen) bp.getCenter();
				if (main != null) {
					main.updateVisuals();
				}
				break;

			case 2:
				GlobalEventsScreen globalEventsScreen = (GlobalEventsScreen) bp.getCenter();
				if (globalEventsScreen != null) {
					globalEventsScreen.updateVisuals();
				}
				break;

			case 3:
				TemplatesScreen templateScreen = (TemplatesScreen) bp.getCenter();
				if (templateScreen != null) {
					templateScreen.updateVisuals();
				}
				break;

			case 4:
				AssetsMarketView assetsScreen = (AssetsMarketView) bp.getCenter();
				if (assetsScreen != null) {
					assetsScreen.updateVisuals();
				}
				break;

			case 5:
				GuideAndHelpScreen guidesScreen = (GuideAndHelpScreen) bp.getCenter();
				if (guidesScreen != null) {
					guidesScreen.updateVisuals();
				}
				break;

			case 6:
				LogView logScreen = (LogView) bp.getCenter();
				if (logScreen != null) {
					logScreen.updateVisuals();
				}
				break;
			}
		}
	}

	public void setActionToClipboard(String actionJson) {
		clipboardAction = actionJson;
	}

	public BaseAction getActionFromClipboard() {
		return ActionFactory.getActionFromJsonString(clipboardAction);
	}

	/**
	 * Takes effect only while the selected tab's center is a PagesView. On any other tab the
	 * update is ignored.
	 */
	public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
		Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
		BorderPane bp = (BorderPane) selectedTab.getContent();

		if (bp != null && bp.getCenter() instanceof PagesView) {
			PagesView pv = (PagesView) bp.getCenter();
			pv.setAndSaveTouchObject(x, y, updatedTouchObject);
		}
	}

	/**
	 * Passes true so that PagesView keeps its buttons while redrawing.
	 */
	public void setTouchObject(int x, int y, TouchObject updatedTouchObject) {
		currentPage.updateTouchObject(x, y, updatedTouchObject);
		updateVisuals(true);
	}

	/**
	 * Resets the grids and registers on the event bus. It creates the data directories, using
	 * mkdirs, which also creates missing parents and leaves existing ones alone. It then sets the
	 * title and icon, starts tray setup and reloads the saved theme.
	 */
	private void initialAppSetup() {
		for (int i = 0; i < 15; i++) {
			for (int j = 0; j < 15; j++) {
				gridOccupation[i][j] = false;
				base[i][j] = new GridLocation(-1, -1);
			}
		}

		PubSub.get().register(this);

		File file = new File(Api.getIconsDir());
		file.mkdirs();

		file = new File(Api.getPagesDir());
		file.mkdirs();

		file = new File(Api.getExportDir());
		file.mkdirs();

		file = new File(Api.getIconPacksDir());
		file.mkdirs();
		// Called only after the icon-packs directory has been created on the line above.
		Api.createDefaultIconPacks();

		file = new File(Api.getExportedButtonsDir());
		file.mkdirs();

		file = new File(Api.getMiscFilesDir());
		file.mkdirs();

		this.setTitle("Touch Portal");

		getIcons().add(ImagePool.get().getImage("androidicon.png"));
		

		// Tray setup runs on its own thread, so construction carries on without waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				OSUtils.addSystemTrayBehaviour();
			}
		}).start();

		// set the theme to load again if it was selected
		ThemeUtil.loadCurrentTheme();
	}

	@Subscribe
	public void onRequestGracefullyExit(CloseAppGracefullyEvent event) {
		this.closeGracefully();

	}

	@Subscribe
	public void onRestoreFailed(RestoreFailedEvent event) {
		String restoreFailed = "The port that has been set for communication is already in use by a different application."
				+ " Please use a different port for Touch Portal in the settings. Communication is not possible at this moment because the port is already in use.";
		MessageUtil.showErrorMessage(restoreFailed);
	}

	@Subscribe
	public void onRestoreStage(RestoreStagesEvent event) {
		this.showTouchPortal();
	}

	/**
	 * Stops and kills the plugins before exiting JavaFX. System.exit then ends the process, even
	 * though implicit exit is off and other threads such as tray setup may still be running.
	 */
	public void closeGracefully() {
		Sdk.get().stopAllPlugins();
		Sdk.get().killAll();
		Platform.exit();
		System.exit(0);
	}

	/**
	 * The Guava event bus calls subscribers on the posting thread, so the UI update is moved onto
	 * the JavaFX thread.
	 */
	@Subscribe
	public void onConnectedDeviceDataHasChangedEvent(ConnectedDeviceDataHasChangedEvent event) {
		Platform.runLater(() -> {
			updateConnectionIndication();

			BaseMainScreenView view = getCurrentScreen();
			if (view != null) {
				view.updateVisuals();
			}
		});
	}

	/**
	 * Restores the window from the saved state. If the saved rectangle is on no current screen,
	 * for example a left edge of 2500 after a second monitor was removed, the window is placed at
	 * (300, 100) instead. It then applies the size and maximized flag, shows the window, and
	 * reloads the current tab, because the exit button unloaded it.
	 */
	public void showTouchPortal() {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				ref.winState = new WindowState(Pref.get().getWindowState("main"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
				Rectangle2D window = new Rectangle2D(ref.winState.getLeft(), ref.winState.getTop(),
						ref.winState.getWidth(), ref.winState.getHeight());
				if (Screen.getScreensForRectangle(window).size() > 0) {
					ref.setX(ref.winState.getLeft());
					ref.setY(ref.winState.getTop());
				} else {
					ref.setX(300);
					ref.setY(100);
				}
				ref.setWidth(ref.winState.getWidth());
				ref.setHeight(ref.winState.getHeight());

				if (ref.winState.isMaximized()) {
					ref.setMaximized(true);
				}

				ref.setIconified(false);
				ref.show();

				loadTab(currentTabIndex);
				
				ref.updateVisuals(false);
				
				ResizeHelper.addResizeListener(ref, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);
			}
		});
	}

	/**
	 * Position is truncated to whole pixels. The state is saved under "main", the same key that
	 * the constructor and showTouchPortal read.
	 */
	public void saveWindowState() {
		winState.setMaximized(this.isMaximized());
		winState.setWidth(getWidth());
		winState.setHeight(getHeight());
		winState.setLeft((int)getX());
		winState.setTop((int)getY());
		Pref.get().setWindowState("main", winState.toString());
	}

	/**
	 * Has an effect only while the Pages tab holds the current view; otherwise the path is
	 * ignored.
	 */
	public void setPageByPath(String pagePath) {
		BaseMainScreenView view = getCurrentScreen();
		if (view != null) {
			if (view instanceof PagesView) {
				((PagesView) view).setNewPage(pagePath);
			}
		}
	}

	/**
	 * Double-clicking the bar with the primary button toggles maximize. On macOS, exit, minimize,
	 * a spacer and the title sit on the left, with no maximize button. On other systems the title
	 * sits left, and minimize, maximize (Windows only) and exit sit right, after the notification
	 * and settings buttons.
	 */
	private BorderPane getMainTitleBar() {
		// TITLE BAR START
		BorderPane pane = new BorderPane();
		pane.getStyleClass().add("generalTitleBar");
		pane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		pane.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					if (mouseEvent.getClickCount() == 2) {
						ref.toggleMaximize();
					}
				}
			}
		});

		AppVersion currentVersion = AppVersion.from(MainJavaFXApp.app_version);
		Label title = new Label("TOUCH PORTAL - v" + currentVersion.getUserFriendlyVersionString());
		title.getStyleClass().add("generalTitleBarText");
		

		HBox rightContainer = new HBox();
		HBox leftContainer = new HBox();

		// Top title bar, with buttons
		// ExitButton
		Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		

		if (OSUtils.isMacOs()) {
			exitButton.getStyleClass().add("exitButtonMac");
		} else {
			exitButton.getStyleClass().add("exitButtonWin");
		}

		// Does not quit the app. The first time, it shows a one-off info message and clears that
		// preference. It saves the window state, iconifies the window and unloads the current
		// tab's views, then hides the window on Windows. showTouchPortal brings it back and
		// reloads the tab.
		exitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (ref.isStagedResized.get()) {
					return;
				}
				ref.isStagedResized.set(false);
				
				if (Pref.get().isFirstTimeClose()) {
					MessageUtil.showInfoMessage(Messages.getString("MainStage.first_time_close_title"),
							Messages.getString("MainStage.first_time_close_body"));
					Pref.get().setFirstTimeClose(false);
				}
				ref.saveWindowState();
				ref.setIconified(true);
				unloadTab(currentTabIndex);
				if (OSUtils.isWindowsOs()) {
					ref.hide();
				}
				System.gc();
			}
		});

		// MaxButton
		Button maxButton = new Button();
		maxButton.getStyleClass().add("maxButton");
		
		if (OSUtils.isMacOs()) {
			maxButton.getStyleClass().add("maxButtonMac");
		} else {
			maxButton.getStyleClass().add("maxButtonWin");
		}

		maxButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ref.toggleMaximize();
			}
		});

		// MinButton
		Button minButton = new Button();
		minButton.getStyleClass().add("minButton");
		
		if (OSUtils.isMacOs()) {
			minButton.getStyleClass().add("minButtonMac");
		} else {
			minButton.getStyleClass().add("minButtonWin");
		}

		minButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ref.setIconified(true);
			}
		});

		// The context menu is built again on every click. Settings opens as an application-modal
		// stage owned by this window. The import, backup and help items call Tools.
		Button settingsButton = new Button();
		settingsButton.getStyleClass().add("settingsButton");
		settingsButton.setOnAction(event -> {

			ContextMenu popup = new ContextMenu();

			// SETTINGS
			MenuItem settingsMenuItem = new MenuItem();
			settingsMenuItem.setText(Messages.getString("SettingsFrame.Screen_Title") + "...");
			settingsMenuItem.setOnAction(menuEvent -> {
				SettingsStage frame = new SettingsStage();
				frame.initOwner(this);
				frame.initModality(Modality.APPLICATION_MODAL);
				frame.show();
			});
			popup.getItems().add(settingsMenuItem);

			popup.getItems().add(new SeparatorMenuItem());

			// Import icon pack
			MenuItem importIconPackMenuItem = new MenuItem();
			importIconPackMenuItem.setText(Messages.getString("MainFrame.MenuItem_import_icon_pack"));
			importIconPackMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {

					File iconPackFolder = Tools.triggerImportIconPack(ref);
					if (iconPackFolder != null) {
						MessageUtil.showInfoMessage(Messages.getString("SettingsStage.import_icon_pack_succesful"));
					}
				}
			});
			popup.getItems().add(importIconPackMenuItem);

			// Import plugin
			MenuItem importPluginMenuItem = new MenuItem();
			importPluginMenuItem.setText(Messages.getString("MainFrame.MenuItem_import_plugin"));
			importPluginMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {

					int upgradeResult = UpgradePopup.showWarning(2,
							ProUpgradeModel.getProUpgradeWarningInfo()
									.setDetailedMessage(Messages.getString("ProUpgrade.msg_use_plugin_needs_pro")),
							true, true);
					// The plugin import goes ahead only when the upgrade popup returns
					// RESULT_CONTINUE. A null action id means nothing was imported, so no success
					// message is shown.
					if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
						String actionId = Tools.triggerImportPlugin(ref);
						if (actionId != null) {
							MessageUtil.showInfoMessage(Messages.getString("MainFrame.plugin_imported_succes"));
						}
					}
				}
			});
			popup.getItems().add(importPluginMenuItem);

			MenuItem createBackupMenuItem = new MenuItem();
			createBackupMenuItem.setText(Messages.getString("MainFrame.MenuItem_create_backup"));
			createBackupMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Tools.createBackup(ref);
				}
			});
			popup.getItems().add(createBackupMenuItem);

			popup.getItems().add(new SeparatorMenuItem());

			MenuItem helpFaqMenuItem = new MenuItem();
			helpFaqMenuItem.setText("FAQ");
			helpFaqMenuItem.setOnAction(helpEvent -> Tools.openWebsite("https://www.product-site.example/faq.php"));
			popup.getItems().add(helpFaqMenuItem);

			MenuItem helpGuidesMenuItem = new MenuItem();
			helpGuidesMenuItem.setText(Messages.getString("GuidesAndHelp.tab_label_guides"));
			helpGuidesMenuItem.setOnAction(helpEvent -> Tools
					.openWebsite("https://www.product-site.example/blog/post/tutorials/get_started.php"));
			popup.getItems().add(helpGuidesMenuItem);

			MenuItem helpDiscordMenuItem = new MenuItem();
			helpDiscordMenuItem.setText("Discord");
			helpDiscordMenuItem.setOnAction(helpEvent -> Tools.openWebsite("https://discord.gg/INVITE_CODE"));
			popup.getItems().add(helpDiscordMenuItem);
			// Placed under the button in screen coordinates. For example, window (100, 50), parent
			// layoutX 900, button layoutX 40 and height 30 give a popup at (1040, 80).
			popup.show(settingsButton, settingsButton.getLayoutX() + this.getX() + settingsButton.getParent().getLayoutX(),
					this.getY() + settingsButton.getHeight());
		});

		// The initial button text is the unread count at the time the title bar is built.
		int unreadCount = NotificationManager.get().getUnreadNotificationCount();
		Button notificationButton = new Button("" + unreadCount);
		notificationButton.setGraphic(new ImageView(ImagePool.get().getImage("ic_message.png", 18, 18)));
		notificationButton.setGraphicTextGap(8);
		notificationButton.getStyleClass().add("notificationButton");
		notificationButton.setOnAction(event -> {
			JavaFXUtils.showNotificationCenter();
		});
		NotificationManager.get().connectNotificationButton(notificationButton);
		

		Label emptySpace20 = new Label("");
		emptySpace20.getStyleClass().add("emptyWidth20");

		Label emptySpace20b = new Label("");
		emptySpace20b.getStyleClass().add("emptyWidth20");
		
		rightContainer.getChildren().add(notificationButton);
		rightContainer.getChildren().add(settingsButton);
		if (OSUtils.isMacOs()) {
			leftContainer.getChildren().add(exitButton);
			leftContainer.getChildren().add(minButton);
			leftContainer.getChildren().add(emptySpace20);
			leftContainer.getChildren().add(title);
		} else {
			leftContainer.getChildren().add(title);
			rightContainer.getChildren().add(minButton);
			if (OSUtils.isWindowsOs()) {
				rightContainer.getChildren().add(maxButton);
			}
			rightContainer.getChildren().add(exitButton);
		}
		
		pane.setLeft(leftContainer);
		pane.setRight(rightContainer);
		return pane;
		// TITLE BAR END
	}

	/**
	 * Restoring only clears the maximized flag. Maximizing fills the visual bounds, which exclude
	 * taskbars, of the first screen that overlaps the window, then sets the flag. Both paths
	 * refresh the views.
	 */
	private void toggleMaximize() {
		if (isMaximized()) {
			setMaximized(false);
		} else {
			Rectangle2D window = new Rectangle2D(getX(), getY(), getWidth(), getHeight());

			// screen the window is currently on
			Screen current = Screen.getScreensForRectangle(window).get(0);

			final Rectangle2D primaryScreenBounds = current.getVisualBounds();
			setX(primaryScreenBounds.getMinX());
			setY(primaryScreenBounds.getMinY());
			setWidth(primaryScreenBounds.getWidth());
			setHeight(primaryScreenBounds.getHeight());
			setMaximized(true);
		}
		updateVisuals(false);
	}

	/**
	 * Returns the selected tab's center view, or null when the tab has no content or no center,
	 * for example after unloadTab.
	 */
	private BaseMainScreenView getCurrentScreen() {
		Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
		BorderPane bp = (BorderPane) selectedTab.getContent();
		if (bp != null && bp.getCenter() != null) {
			return (BaseMainScreenView) bp.getCenter();
		}
		return null;
	}
	
	@Subscribe
	public void onUnsecureCommunicationEvent(UnsecureCommunicationEvent event) {
		String secureConnectionCode = event.getAppCode();
		String secureConnectionName = event.getDeviceName();

		// The blocked-connection check runs on the JavaFX thread. Only blocked devices trigger the
		// Windows tray balloon, which uses the first tray icon, and the pinned notification.
		Platform.runLater(() -> {
			if (Api.checkIfConnectionNotAllowedByCode(secureConnectionName, secureConnectionCode)) {
				
				if(OSUtils.isWindowsOs()) {
					SystemTray.getSystemTray().getTrayIcons()[0].displayMessage("Touch Portal", "Blocked connection from device '" + event.getDeviceName() + "' with code " + event.getAppCode() + ". Click to open Touch Portal.", TrayIcon.MessageType.INFO);
				}
				
				addSecureConnectionMessage(secureConnectionCode, secureConnectionName);
			}
		});
	}
	
	/**
	 * Builds a pinned, unread notification with an allow action that carries the code and device
	 * name. The id joins code and name, so code 1234 from device Phone gives
	 * SECURE_CODE_1234Phone, and repeated attempts from the same pair produce the same id.
	 */
	private void addSecureConnectionMessage(String secureConnectionCode, String secureConnectionName) {
		Date today = new Date();
		Notification notification = new Notification();
		notification.setId("SECURE_CODE_" + secureConnectionCode + secureConnectionName);
		notification.setTitle(Messages.getString("SecureConnection.title"));
		notification.setMessage(Messages.getString("SecureConnection.message", secureConnectionName, secureConnectionCode));
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(2);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setOriginId("TP");
		
		notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("Generic_allow"))
				.type(NotificationAction.TYPE_SECURE_CONNECTION_REQUEST).addData(secureConnectionCode, secureConnectionName)
				.shouldCloseNotificationCenter(true).build());
		
		NotificationManager.get().addNotification(notification);
	}
}
