package app.core.notifications;

import app.frames.Messages;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A borderless popup that lists unread notifications first and read ones after. It closes itself
 * as soon as it loses focus.
 */
public class NotificationCenterStage extends Stage {

    public static int WIDTH = 700;
    public static int HEIGHT = 400;

    private BorderPane root;
    private ScrollPane scrollContainer;

    public NotificationCenterStage() {
        initStyle(StageStyle.UNDECORATED);

        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        root = new BorderPane();
        root.setCenter(getNotificationsList());


        stageContainer.getChildren().add(root);

        Scene scene = new Scene(stageContainer, WIDTH, HEIGHT);
        setScene(scene);

        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean onHidden, Boolean onShown) {
                // The first Boolean is the previous focus state. True here means focus was just
                // lost, so the window closes and button blinking resumes.
                if (onHidden) {
                    NotificationCenterStage.this.close();
                    NotificationManager.get().resumeBlinking();
                }
            }
        });

        // Blinking stays paused for as long as this window is open. The focus listener above turns
        // it back on.
        NotificationManager.get().pauseBlinking();
        // Deferred with runLater so the scroll position is set after the content built above has
        // been placed in the scene.
        Platform.runLater(() -> scrollContainer.setVvalue(0.01));
    }

    private Node getNotificationsList() {
        StackPane mainContainer = new StackPane();
        scrollContainer = new ScrollPane();
        scrollContainer.setStyle("-fx-background-color: transparent");
        scrollContainer.setStyle("-fx-background: transparent");
        scrollContainer.getStyleClass().add("OnPressActionScrollPane");

        VBox notificationContainer = new VBox();
        notificationContainer.setStyle("-fx-background-color: transparent");
        notificationContainer.setStyle("-fx-background: transparent");
        scrollContainer.setContent(notificationContainer);

        loadNotificationList(notificationContainer, Messages.getString("NotificationCenter.title_new"), false, true);
        loadNotificationList(notificationContainer, Messages.getString("NotificationCenter.title_old"), true, false);


        mainContainer.getChildren().add(scrollContainer);

        HBox fader = new HBox();
        // The fader leaves out 4 px and the 16 px right margin, so the scrollbar stays uncovered.
        // With the default 700 by 400 size the fader is 680 by 396.
        JavaFXUtils.setControlSize(fader, WIDTH - 4 - 16, HEIGHT - 4);
        StackPane.setMargin(fader, new Insets(0,16,0,0));
        // The gradient runs from the bottom edge up 84 px. With HEIGHT 400 it goes from y=400
        // (#1e1e1e) to y=316 (transparent), fading out the last rows.
        fader.setStyle(new StringBuilder("-fx-background-color: linear-gradient(from 0px")
                .append(" ").append(HEIGHT)
                .append("px to 0px")
                .append(" ").append(HEIGHT - 84)
                .append("px, #1e1e1e, transparent);")
                .toString());
        // Lets clicks and scrolling pass through to the list underneath.
        fader.setMouseTransparent(true);
        mainContainer.getChildren().add(fader);

        return mainContainer;
    }

    /**
     * With shouldShowIfEmpty the section keeps its heading and shows an empty-list message.
     * Without it, an empty section is left out entirely.
     */
    private void loadNotificationList(VBox container, String title, boolean isRead, boolean shouldShowIfEmpty) {
        boolean isEmpty = true;
        ArrayList<Notification> notifications = NotificationManager.get().getNotifications(isRead);
        if(notifications.size() > 0 || shouldShowIfEmpty) {

            Label lblTitle = new Label(title);
            lblTitle.getStyleClass().add("MainScreenTitleText");
            container.getChildren().add(lblTitle);
            HBox.setMargin(lblTitle, new Insets(10,0,0,0));

            for (Notification notification : notifications) {
                isEmpty = false;
                NotificationView view = new NotificationView(notification, new NotificationView.Listener() {
                    @Override
                    public void onMarkAsReadClicked(Notification notification) {
                        NotificationManager.get().setAsRead(notification.getId());
                        NotificationCenterStage.this.refresh();
                    }

                    @Override
                    public void onDismissClicked(Notification notification) {
                        NotificationManager.get().removeNotificationWithId(notification.getId());
                        NotificationCenterStage.this.refresh();
                    }

                    @Override
                    public void onCloseNotificationCenterRequest() {
                        // The list is rebuilt before the window hides, so it is current if the
                        // stage is shown again.
                        NotificationCenterStage.this.refresh();
                        NotificationCenterStage.this.hide();
                    }
                });
                container.getChildren().add(view);
                VBox.setMargin(view, new Insets(10,20,10,20));
            }

            if (isEmpty) {
                Label lbl = new Label(Messages.getString("NotificationCenter.message_no_notifications"));
                lbl.setWrapText(true);
                lbl.setStyle("-fx-font-size: 12;-fx-text-fill: #bbbbbb;");
                VBox.setMargin(lbl, new Insets(10,20,10,20));
                container.getChildren().add(lbl);
            }

            HBox spacer = new HBox();
            JavaFXUtils.setNodeExactHeight(spacer, 30);
            container.getChildren().add(spacer);
        }
    }

    /**
     * Rebuilds the whole list from the manager instead of patching single views, then resets the
     * scroll position.
     */
    private void refresh() {
        root.setCenter(getNotificationsList());
        Platform.runLater(() -> scrollContainer.setVvalue(0.01));
    }
}
