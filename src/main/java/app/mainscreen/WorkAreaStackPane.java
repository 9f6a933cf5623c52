/*
 * Hosts the current main-screen view in a stack and layers alert nodes above it. Flags record
 * which alerts should exist, so they survive screen changes: setNewScreen wipes every child,
 * installs the new view, then updateAlert rebuilds each flagged alert on top, since later
 * StackPane children draw above earlier ones. Version events toggle the free-version banner on the
 * JavaFX thread. The constructor registers with PubSub, and destroy must be called to unregister,
 * otherwise the pane keeps receiving events.
 */
package app.mainscreen;

import app.core.api.Api;
import app.core.connection.localevents.UpdateVersionMessageEvent;
import app.core.localevents.ShowMessageNeedMobileUpdateEvent;
import app.mainscreen.views.BaseMainScreenView;
import app.mainscreen.views.alerts.MainScreenAlertFreeVersion;
import app.mainscreen.views.alerts.MainScreenAlertSecureCode;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;

public class WorkAreaStackPane extends StackPane {
	
	private boolean isUpdateRequired = false;
	
	private boolean isFreeMessageActive = false;
	private MainScreenAlertFreeVersion freeVersionAlert = null;
	
	private boolean isSecureCodeMessageActive = false;
	private String secureConnectionName = "";
	private String secureConnectionCode = "";
	private MainScreenAlertSecureCode secureAlert;

	public WorkAreaStackPane() {
		PubSub.get().register(this);
	}
	
	public void destroy() {
		PubSub.get().unregister(this);
	}
		
	/**
	 * Clearing first also drops any alert nodes; updateAlert recreates them from the flags and
	 * must run after the view is added so the alerts stay in front.
	 */
	public void setNewScreen(BaseMainScreenView currentMainView) {
		getChildren().clear();
		getChildren().add(currentMainView);
		
		updateAlert();
	}

	public void updateAlert() {
		if (isFreeMessageActive) {
			addFreeMessage();
		}
		if (isSecureCodeMessageActive) {
			addSecureMessage();
		}
		if (isUpdateRequired) {
			addUpdateRequiredMessage();
		}
	}

	private void addUpdateRequiredMessage() {
		
	}

	private void addSecureMessage() {
		secureAlert = new MainScreenAlertSecureCode(secureConnectionName, secureConnectionCode, new MainScreenAlertSecureCode.Listener() {
			@Override
			public void onDisallowed() {
				// Both outcomes clear the flag before removing the node, so the next setNewScreen
				// does not bring the question back.
				isSecureCodeMessageActive = false;
				removeSecureMessage();
			}
			
			@Override
			public void onAllowed() {
				isSecureCodeMessageActive = false;
				removeSecureMessage();
			}
		});
		getChildren().add(secureAlert);
	}

	protected void removeSecureMessage() {
		getChildren().remove(secureAlert);
		secureAlert = null;		
	}

	private void addFreeMessage() {
		freeVersionAlert = new MainScreenAlertFreeVersion();
		getChildren().add(freeVersionAlert);
	}

	protected void removeFreeAlert() {
		getChildren().remove(freeVersionAlert);
		freeVersionAlert = null;
	}

	@Subscribe
	public void onShowMessageNeedMobileUpdateEvent(ShowMessageNeedMobileUpdateEvent data) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	@Subscribe
	public void onVersionPopup(UpdateVersionMessageEvent data) {
		handleFullVersionPopup();
	}

	private void handleFullVersionPopup() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				boolean isFullVersion = Api.deviceConnected.getUpgradeState(1).isActive();
				if (isFullVersion) {
					// The null checks make the handler idempotent: a repeated event with an
					// unchanged upgrade state adds or removes nothing.
					if (freeVersionAlert!=null) {
						removeFreeAlert();
						isFreeMessageActive = false;
						MainStage.ref.updateVisuals(false);
					}
				} else {
					if (freeVersionAlert==null) {
						isFreeMessageActive = true;
						addFreeMessage();
						MainStage.ref.updateVisuals(false);
					}
				}
			}
		});
	}

	public boolean isFreeVersionMessageShowing() {
		return isFreeMessageActive;
	}
	
}
