/*
 * Builds one row of the notification centre as a rounded JavaFX pane: an icon, the title and
 * message, an optional strip of custom action links, then "mark as read" and "dismiss" buttons on
 * the right. All layout is built once in the constructor; each custom link runs its action's
 * type-specific work and then checks that action's mark-read and close flags. Mark-read and
 * dismiss clicks go to the Listener, which holds the list-level reaction, while custom links may
 * call NotificationManager directly. A final styling pass replaces the flat background with a
 * gradient coloured by the notification's level.
 */
package app.core.notifications;

import app.core.MainJavaFXApp;
import app.core.connection.Communication;
import app.core.update.AppUpdater;
import app.core.update.AppVersion;
import app.core.update.UpdateProgressStage;
import app.frames.Messages;
import app.frames.SettingsStage;
import app.mainscreen.MainStage;
import app.sdk.localmessages.PluginNotificationActionTriggered;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.PubSub;
import app.utils.Tools;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class NotificationView extends StackPane {

    /**
     * Square size in pixels of the main icon, used for both the custom icon and the level
     * fallbacks.
     */
    private static final int ICON_SIZE = 48;
    /**
     * Square size in pixels of the graphics on the mark-as-read and dismiss buttons.
     */
    private static final int BUTTON_ICON_SIZE = 20;

    private Notification notification;
    /**
     * Receiver for button clicks; the mark-as-read and dismiss handlers check it for null before
     * calling it.
     */
    private Listener listener;

    /**
     * Horizontal row that holds, in order, the icon, the text body, the 1-pixel splitter and the
     * default buttons.
     */
    private HBox container;
    private HBox levelIndicator;

    private ImageView icon;

    private Label title;

    private Label bodyText;

    /**
     * Not assigned in the code shown; the links actually built are local to the loop in
     * setupVisuals.
     */
    private Hyperlink action1;
    private Hyperlink action2;
    private Hyperlink action3;

    public NotificationView(Notification notification, Listener listener) {
        this.notification = notification;
        this.listener = listener;
        // The whole view is built here, so it reflects the notification as it was at construction;
        // the mark-as-read button's presence is not revisited later.
        setupVisuals();
    }

    private void setupVisuals() {
        // Interim style only; updateVisuals at the end of this method replaces it with a gradient.
        setStyle("-fx-background-color: #282828;-fx-background-radius: 10;");
        setPadding(new Insets(20,20,20,20));

        container = new HBox();

        // A non-blank custom icon path takes priority; otherwise the importance level picks the
        // icon: 1 gives the warning image, 2 the alert image, and any other value, including 0 or
        // negatives, the normal one.
        if (notification.getIconPath() != null && !notification.getIconPath().trim().isEmpty()) {
            icon = new ImageView(ImagePool.get().getImage(notification.getIconPath(), ICON_SIZE, ICON_SIZE));
        } else {
            switch (notification.getImportanceLevel()) {
                case 1:
                    icon = new ImageView(ImagePool.get().getImage("ic_notif_warning.png", ICON_SIZE, ICON_SIZE));
                    break;
                case 2:
                    icon = new ImageView(ImagePool.get().getImage("ic_notif_alert.png", ICON_SIZE, ICON_SIZE));
                    break;
                default:
                    icon = new ImageView(ImagePool.get().getImage("ic_notif_normal.png", ICON_SIZE, ICON_SIZE));
                    break;
            }
        }

        container.getChildren().add(icon);

        VBox body = new VBox();

        title = new Label(notification.getTitle());
        title.setStyle("-fx-font-family: \'Roboto Bold\', Roboto;-fx-font-weight: bold;-fx-font-size: 16;");
        // A negative bottom margin pulls the message 3 pixels up toward the title.
        VBox.setMargin(title, new Insets(0, 0, -3, 0));
        body.getChildren().add(title);

        bodyText = new Label(notification.getMessage());
        bodyText.setWrapText(true);
        bodyText.setStyle("-fx-font-size: 12;-fx-text-fill: #cccccc;");
        body.getChildren().add(bodyText);

        // The action strip is added only when the notification reports custom actions, so plain
        // notifications get no empty gap under the message.
        if (notification.hasCustomActions()) {

            final HBox customActions = new HBox(20);
            VBox.setMargin(customActions, new Insets(10, 0, 0, 0));
            body.getChildren().add(customActions);

            for(NotificationAction action : notification.getCustomActions()) {

                Hyperlink actionLink = new Hyperlink();
                actionLink.setStyle("-fx-font-family: \'Roboto Bold\', Roboto;-fx-font-weight: bold;-fx-text-fill: white;");
                actionLink.setPadding(new Insets(0, 0, 0, 0));
                actionLink.setText(action.getName());

                // The lambda captures the loop's action, so each link runs its own action even
                // though all links share this code.
                actionLink.setOnAction(event -> {
                    switch (action.getActionType()) {
                        case NotificationAction.TYPE_GOTO_URL:
                            if (!Tools.isNullOrEmpty(action.getUrl())) {
                                Tools.openWebsite(action.getUrl());
                            }
                            break;
                        case NotificationAction.TYPE_SECURE_CONNECTION_REQUEST:
                            // The request's data list is read by position: index 0 is passed as
                            // the code and index 1 as the name, in reverse order to the
                            // addAllowedAppId parameters below.
                            final String code = action.getData().get(0);
                            final String name = action.getData().get(1);

                            Communication.addAllowedAppId(name, code);
                            break;
                        case NotificationAction.TYPE_DEEPLINK_TO_OBS_SETTINGS:
                        case NotificationAction.TYPE_DEEPLINK_TO_TWITCH_SETTINGS:
                            // Both deep-link types share one path; the action type goes into
                            // SettingsStage, which uses it to pick what to show, and the window is
                            // owned by the main stage and blocks the rest of the app until closed.
                            SettingsStage frame = new SettingsStage(action.getActionType());
                            frame.initOwner(MainStage.ref);
                            frame.initModality(Modality.APPLICATION_MODAL);
                            frame.show();
                            break;
                        case NotificationAction.TYPE_UPDATE_TOUCH_PORTAL_MAIN:
                            // The update stage gets the track of the running version and the
                            // remote version held by AppUpdater.
                            AppVersion currentVersion = AppVersion.from(MainJavaFXApp.app_version);
                            UpdateProgressStage updateStage = new UpdateProgressStage(currentVersion.getTrackId(), AppUpdater.get().getRemoteVersion());
                            updateStage.show();
                            break;
                        case NotificationAction.TYPE_UPDATE_TOUCH_PORTAL_CHANGLOG:
                            if (!Tools.isNullOrEmpty(action.getUrl())) {
                                Tools.openWebsite(action.getUrl());
                            }
                            break;
                        case NotificationAction.TYPE_PLUGIN:
                            // Plugin actions are not handled locally; an event carrying the owning
                            // plugin id, notification id, action id and the read state at click
                            // time is posted on PubSub.
                            PubSub.get().post(new PluginNotificationActionTriggered(notification.getOwnerPluginId(), notification.getId(), action.getId(), notification.isRead()));
                            break;
                    }

                    // These two flags are checked after the switch for every action type, so an
                    // action can mark the notification read or close the centre whatever it does
                    // itself.
                    if (action.shouldMarkAsReadWhenExecuted()) {
                        NotificationManager.get().setAsRead(notification.getId());
                    }

                    if (action.shouldCloseNotificationCenter()) {
                        listener.onCloseNotificationCenterRequest();
                    }
                });

                customActions.getChildren().add(actionLink);
            }
        }

        HBox.setMargin(body, new Insets(0, 0, 0, 20));
        container.getChildren().add(body);

        // Letting the body grow takes up the spare width, which pushes the splitter and buttons to
        // the right edge.
        HBox.setHgrow(body, Priority.ALWAYS);

        HBox splitter = new HBox();
        splitter.setStyle("-fx-background-color: #9ec0fe33;");
        HBox.setMargin(splitter, new Insets(0, 5, 0, 5));
        // Pinned to exactly 1 pixel wide so it draws as a thin vertical divider.
        JavaFXUtils.setNodeExactWidth(splitter, 1);
        container.getChildren().add(splitter);

        HBox defaultActionsContainer = new HBox();

        // The mark-as-read button only exists for unread notifications; for read ones the dismiss
        // button is the only default action.
        if (notification.isNotRead()) {
            Button btnMarkAsRead = new Button(Messages.getString("Notification.btn_label_mark_as_read"));

            // Mark-as-read is 92 by 64 and dismiss is 64 by 64, both with the icon above the text.
            JavaFXUtils.setControlSize(btnMarkAsRead, 92, 64);
            btnMarkAsRead.setStyle("-fx-background-color: transparent;-fx-text-fill: #cccccc;");
            btnMarkAsRead.setGraphic(new ImageView(ImagePool.get().getImage("ic_message_read.png", BUTTON_ICON_SIZE, BUTTON_ICON_SIZE)));
            btnMarkAsRead.setAlignment(Pos.TOP_CENTER);
            btnMarkAsRead.setContentDisplay(ContentDisplay.TOP);
            btnMarkAsRead.setGraphicTextGap(10d);

            btnMarkAsRead.setOnAction(event -> {
               if (listener != null) {
                   listener.onMarkAsReadClicked(notification);
               }
            });
            defaultActionsContainer.getChildren().add(btnMarkAsRead);
        }

        Button btnDismiss = new Button(Messages.getString("Notification.btn_label_dismiss"));

        btnDismiss.setStyle("-fx-background-color: transparent;-fx-text-fill: #cccccc;");
        btnDismiss.setGraphic(new ImageView(ImagePool.get().getImage("icon_close.png", BUTTON_ICON_SIZE, BUTTON_ICON_SIZE)));
        btnDismiss.setAlignment(Pos.TOP_CENTER);
        btnDismiss.setContentDisplay(ContentDisplay.TOP);
        btnDismiss.setGraphicTextGap(10d);
        btnDismiss.setOnAction(event -> {
            if (listener != null) {
                listener.onDismissClicked(notification);
            }
        });

        JavaFXUtils.setControlSize(btnDismiss, 64, 64);

        defaultActionsContainer.getChildren().add(btnDismiss);
        container.getChildren().add(defaultActionsContainer);

        getChildren().add(container);

        // The row gets a fixed width of the centre's WIDTH less 70 in total, so its width does not
        // track its content.
        JavaFXUtils.setNodeExactWidth(this, NotificationCenterStage.WIDTH - 40 - 30);
        updateVisuals();
    }

    /**
     * Re-applies title and message and rebuilds the inline style; because setStyle replaces the
     * whole style string, the radius from the earlier call has to be repeated here. The level
     * colour string and the fixed second colour each get "55" appended, and the gradient runs from
     * the top-left corner to the point (350, 64).
     */
    private void updateVisuals() {
        if (notification != null) {
            title.setText(notification.getTitle());
            bodyText.setText(notification.getMessage());
            setStyle(new StringBuilder("-fx-background-color: linear-gradient(from 0px 0px to 350px 64px, ")
                        .append(notification.getLevelHexColor()).append("55, #9ec0fe55);")
                        .append("-fx-background-radius: 10;").toString());
        }
    }

    /**
     * Callbacks a NotificationView hands work back to; it passes its own Notification so one
     * listener can serve many rows.
     */
    public static interface Listener {
        public void onMarkAsReadClicked(Notification notification);
        public void onDismissClicked(Notification notification);
        public void onCloseNotificationCenterRequest();
    }
}
