/*
 * Shows an undecorated splash window with the logo and a loading label, then starts the
 * application once the window is on screen. The startup runs as one ordered sequence. It first
 * checks that the config and main page files can be read, quitting with a message if not, and then
 * starts background services and threads. It sets the language, makes sure a settings file exists,
 * and runs the upgrade and custom state setup. Finally it opens either the onboarding wizard or
 * the main window and closes itself. Twitter, Philips Hue and plug-in loading run on separate
 * threads, so they may still be running when the splash closes.
 */
package app.frames;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.dynamictext.AutoTextUpdaterThread;
import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.states.HandleStateChangesService;
import app.core.states.customstates.CustomStateManager;
import app.core.utilities.AutoBackupService;
import app.core.utilities.Pref;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.twitter.TwitterApi;
import app.mainscreen.MainStage;
import app.onboarding.OnboardingWizard;
import app.os.windows.FirewallCheckThread;
import app.sdk.Sdk;
import app.upgrades.UpgradeApi;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.SettingsUtil;

import java.io.File;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SplashScreen extends Stage {


    /**
     * Used for the scene width and for centring the logo and labels, so changing it resizes and
     * re-centres the left column together.
     */
    private static int SCREEN_WIDTH = 500;
    /**
     * Set by the caller; only honoured on Windows, and cleared once the main window has been
     * hidden at startup.
     */
    private boolean isMinimizedAtStartup = false;
    private MainJavaFXApp app = null;


    public SplashScreen(MainJavaFXApp mainJavaFXApp, boolean isMinimizedAtStartup) {
        this.isMinimizedAtStartup = isMinimizedAtStartup;
        this.app = mainJavaFXApp;

        this.initStyle(StageStyle.UNDECORATED);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        BorderPane root = new BorderPane();
        root.setLeft(getLeftControls());
        root.setCenter(getMiddelControls());
        root.setRight(getRightControls());

        stageContainer.getChildren().add(root);

        Scene scene = new Scene(stageContainer, SCREEN_WIDTH, 300);
        this.setScene(scene);

        // Loading is queued with runLater after the window is shown, and the layout is forced
        // first, so the splash is drawn before the long, blocking load runs on the JavaFX thread.
        this.setOnShown(e -> {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // Force layout
                    SplashScreen.this.getScene().getRoot().layout();
                    // Load app
                    loadApp();
                }
            });
        });

    }

    private VBox getLeftControls() {
        VBox box = new VBox(20);

        // The logo is scaled to 128 by 128 pixels, keeping its aspect ratio and using smooth
        // scaling.
        Image logo = new Image(getClass().getResourceAsStream("/resources/androidicon.png"), 128, 128, true, true);

        ImageView iconLogo = new ImageView(logo);
        box.getChildren().add(iconLogo);
        // The left margin centres the 128-pixel logo: (500 - 128) * 0.5 = 186 pixels.
        VBox.setMargin(iconLogo, new Insets(40, 0, 0, (SCREEN_WIDTH - 128) * 0.5));

        Label tpName = new Label("Touch Portal");
        // The name and status labels are given almost the full window width (498 pixels), so their
        // centre alignment centres the text in the window.
        JavaFXUtils.setNodeExactWidth(tpName, SCREEN_WIDTH - 2);
        tpName.setAlignment(Pos.CENTER);
        tpName.setStyle("-fx-text-fill: white;-fx-font-size: 30;");
        box.getChildren().add(tpName);
        VBox.setMargin(tpName, new Insets(0, 0, 0, 0));

        Label tpStatus = new Label("Loading...");
        JavaFXUtils.setNodeExactWidth(tpStatus, SCREEN_WIDTH - 2);
        tpStatus.setAlignment(Pos.CENTER);
        tpStatus.setStyle("-fx-text-fill: white");
        box.getChildren().add(tpStatus);
        VBox.setMargin(tpStatus, new Insets(10, 0, 0, 0));

        return box;
    }

    /**
     * Returns an empty box; the centre and right slots of the layout hold no controls.
     */
    private VBox getMiddelControls() {
        VBox box = new VBox(10);

        return box;
    }

    private VBox getRightControls() {
        VBox box = new VBox(10);

        return box;
    }

    /**
     * Each step below depends on the ones before it: the file checks return early, so nothing is
     * started when a file is locked.
     */
    private void loadApp() {
        if (OSUtils.isMacOs()) {
            System.setProperty("apple.laf.useScreenMenuBar", "false");
        }

        // Check if properties files is locked
        Logger.get().log("Initializing TP", "Checking config file...");
        File configFile = new File(Api.getBaseDir() + File.separator + "config.properties");
        // Only a file that exists but cannot be read stops startup; a missing config file passes
        // this check.
        if (configFile.exists() && !configFile.canRead()) {
            String errorMessage = Messages.getString("InitMessage.properties_file_locked");
            Logger.get().logError(errorMessage);
            MessageUtil.showInfoMessageThenExit(errorMessage);
            return;
        }
        Logger.get().log("Initializing TP", "Checking main page integrity file...");
        File mainPageFile = new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH);
        if (mainPageFile.exists() && !mainPageFile.canRead()) {
            String errorMessage = Messages.getString("InitMessage.main_page_file_locked");
            Logger.get().logError(errorMessage);
            MessageUtil.showInfoMessageThenExit(errorMessage);
            return;
        }

        // Start auto backup
        Logger.get().log("Initializing TP", "Auto backup...");
        new AutoBackupService().start();

        // Firewall check (Windows only)
        Logger.get().log("Initializing TP", "Checking firewall sanity...");
        if (OSUtils.isWindowsOs()) {
            FirewallCheckThread firewall = new FirewallCheckThread();
            firewall.start();
        }

        // INIT CURRENT LANGUAGE
        Logger.get().log("Initializing TP", "Checking language settings...");
        String langObjectString = Pref.get().getLanguage();
        // The language preference is read as a language tag and becomes the locale used for all
        // later message lookups.
        Messages.currentLocale = Locale.forLanguageTag(langObjectString);

        // Generate SETTINGS
        Logger.get().log("Initializing TP", "Checking settings file...");
        // Runs before the state services and the main window are created.
        SettingsUtil.getInstance().createSettingsFileIfNoneExisting();

        // START A BACKGROUND THREAD FOR ASYNC TASKS
        Thread asyncLoadThread = new Thread(() -> loadAsync(SplashScreen.this));
        asyncLoadThread.start();

        // Create state services
        Logger.get().log("Initializing TP", "Starting State Services v1...");
        HandleStateChangesService stateService = new HandleStateChangesService();
        stateService.start();

        // ------------------------------------INIT UPDATE BUTTON-DYNAMICTEXT------------------------------
        Logger.get().log("Initializing TP", "Initializing Auto Text Updater system...");
        initAutoTextUpdater();

        // Create thread for handling connection
        Logger.get().log("Initializing TP", "Starting Communication services...");
        this.app.initCommunicationThread();

        // Only macOS and Windows are supported
        if (!OSUtils.isMacOs() && !OSUtils.isWindowsOs()) {
            Platform.exit();
            System.exit(2);
        }

        // CHECK FOR ANY UPGRADE CODE
        Logger.get().log("Initializing TP", "Initializing upgrades...");
        UpgradeApi.initUpgrades();

        // Init custom state system
        Logger.get().log("Initializing TP", "Initializing Custom state system services...");
        // Called only for its effect of creating the custom state manager instance.
        CustomStateManager.getInstance();

        // Load plugins
        Logger.get().log("Initializing TP", "Loading plug-ins...");
        // Plug-ins load off the JavaFX thread, and the dynamic variable manager is fetched after
        // loading on the same thread, so it is created once the plug-ins have been loaded.
        Thread asyncLoadThread2 = new Thread(() -> {
            Sdk.get().loadPlugins();

            // Get list of all plugin/sdk custom dynamic variables
            DynamicVarManager.get();

        });
        asyncLoadThread2.start();

        // A first start opens only the onboarding wizard; the main window and the what's-new
        // window are skipped.
        if (Pref.get().isFirstTimeStart()) {
            // Start onboarding
            OnboardingWizard wizard = new OnboardingWizard();
            wizard.initModality(Modality.APPLICATION_MODAL);
            wizard.show();

        } else {
            Logger.get().log("Initializing TP", "Creating main screen...");
            // show main screen
            MainStage w = new MainStage();
            w.initModality(Modality.APPLICATION_MODAL);

            // On Windows with the minimized flag set, the main window is created but hidden rather
            // than shown.
            if (isMinimizedAtStartup && OSUtils.isWindowsOs()) {
                w.setIconified(true);
                w.hide();
                isMinimizedAtStartup = false;
            } else {
                // On macOS the main window is made non-modal and undecorated; both calls take
                // effect because they happen before show().
                if (OSUtils.isMacOs()) {
                    w.initModality(Modality.NONE);
                    w.initStyle(StageStyle.UNDECORATED);
                }

                w.show();

                w.updateVisuals(false);

                // Show the "what's new" stage once per new version
                if (Pref.get().getFirstTimeNewVersion() < MainJavaFXApp.app_version_code) {
                    WhatsNewStage whatsnew = new WhatsNewStage();
                    whatsnew.initOwner(w);
                    whatsnew.initModality(Modality.APPLICATION_MODAL);

                    whatsnew.show();

                    Pref.get().setFirstTimeNewVersion(MainJavaFXApp.app_version_code);

                }
            }
            // The version code is also recorded on a minimized Windows start, so that version's
            // what's-new window is never shown afterwards.
            Pref.get().setFirstTimeNewVersion(MainJavaFXApp.app_version_code);
        }

        // The splash closes only after the onboarding wizard or the main window has been set up.
        this.close();
    }

    /**
     * Runs on the background thread started in loadApp; the splash stage is passed to the Hue
     * loader as ref.
     */
    private void loadAsync(Stage ref) {
        Logger.get().log("Initializing TP", "Checking Twitter configuration...");

        // Twitter authencation
        TwitterApi.Authenticate();

        Logger.get().log("Initializing TP", "Checking Philips Hue configuration...");
        // Philips hue load parameters
        PhilipsHueApi.load(ref);

    }

    // ------------------------------------DYNAMIC
    // text------------------------------
    private void initAutoTextUpdater() {
        // The updater runs on its own thread so it does not block the JavaFX thread.
        AutoTextUpdaterThread thread = new AutoTextUpdaterThread();
        thread.start();
    }
}
