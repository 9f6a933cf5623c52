/*
 * Shows every custom state in a scroll pane, either as a TilePane of tiles or as a VBox of rows;
 * the chosen style is read from and saved to Pref. Each rebuild first tells every existing
 * CustomStateView to unregister from the bus, empties both containers, then creates new views for
 * the current style and puts that container in the scroll pane. The bus delivers
 * GlobalStateRemovedMsg, posted when a view deletes its state, and the screen rebuilds in
 * response. The layout width is derived from the main stage width, so MainStage.ref must be set
 * before this screen is built.
 */
package app.mainscreen.views.customstates;

import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.BaseMainScreenView;
import app.mainscreen.views.customstates.msg.GlobalStateRemovedMsg;
import app.mainscreen.views.customstates.stages.AddCustomStateStage;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class CustomStatesScreen extends BaseMainScreenView {
	
	
	/**
	 * Holds views in tile mode; rebuilt on every reload and sized to the shared width.
	 */
	private TilePane stateContainer;
	/**
	 * Holds views in row mode; only one of the two containers is shown in the scroll pane at a
	 * time.
	 */
	private VBox stateListContainer;
	private ScrollPane scrollContainer;
	private Label title;
	
	public static final int LIST_TYPE_TILES = 1;
	public static final int LIST_TYPE_LIST = 2;

	
	/**
	 * Starts as tiles but is replaced in the constructor by the style stored in Pref.
	 */
	private int listStyle = LIST_TYPE_TILES;
	/**
	 * Width given to both containers and passed to each CustomStateView; set by recalculateWidth.
	 */
	private double width = 100;
	
	public CustomStatesScreen() {
		// Registered so that GlobalStateRemovedMsg reaches onGlobalEventRemovedMsg; cleanup()
		// unregisters.
		PubSub.get().register(this);
		
		
		listStyle = Pref.get().getGlobalStatesListStyle();

    	getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
    	
		
		HBox actionsList = new HBox(10);
		
		Button btnAddEvent = new Button(Messages.getString("CustomStateScreen.btn_add_custom_state"));
		btnAddEvent.getStyleClass().add("workspaceButton");
		btnAddEvent.setStyle(AppThemeManager.get().getCurrentColorScheme());
		JavaFXUtils.setNodeExactHeight(btnAddEvent, 32);
		btnAddEvent.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The add dialog opens only when the upgrade warning returns RESULT_CONTINUE; any
				// other result does nothing. A successful add rebuilds all views so the new state
				// appears.
				int result = UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForGlobalStates()).setDetailedMessage(Messages.getString("ProUpgrade.msg_global_states_needs_pro")), true, false);
				if(result == UpgradePopup.RESULT_CONTINUE) {
					AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {
						@Override
						public void onSuccess(CustomState state) {
							reloadGlobalStatesViews(width);
						}
						@Override
						public void onCanceled() {
						}
					});
					wnd.initOwner(MainStage.ref);
					wnd.initModality(Modality.APPLICATION_MODAL);
					wnd.show();
					
				}
			}
		});
		actionsList.getChildren().add(btnAddEvent);
		HBox.setMargin(btnAddEvent, new Insets(0, 50, 0, 0));
		

		Button btnTilesList = new Button();
		btnTilesList.getStyleClass().add("btnShowTiles");
		btnTilesList.setStyle(AppThemeManager.get().getCurrentColorScheme());
		btnTilesList.setTooltip(new Tooltip("Switch to Tile-mode"));
		btnTilesList.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Both mode buttons save the choice to Pref before rebuilding, so the next screen
				// instance starts in the same mode.
				listStyle = LIST_TYPE_TILES;
				Pref.get().setGlobalStatesListStyle(listStyle);
				reloadGlobalStatesViews(width);
			}
		});
		
		actionsList.getChildren().add(btnTilesList);
		
		Button btnList = new Button();
		btnList.getStyleClass().add("btnShowList");
		btnList.setStyle(AppThemeManager.get().getCurrentColorScheme());
		btnList.setTooltip(new Tooltip("Switch to Row-mode"));
		btnList.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				listStyle = LIST_TYPE_LIST;
				Pref.get().setGlobalStatesListStyle(listStyle);
				reloadGlobalStatesViews(width);
			}
		});
		actionsList.getChildren().add(btnList);
		
		VBox.setMargin(actionsList, new Insets(26, 10, 20, 30));
		getChildren().add(actionsList);

		scrollContainer = new ScrollPane();
		VBox.setVgrow(scrollContainer, Priority.ALWAYS);
		getChildren().add(scrollContainer);
		// Width must be known before the containers below are created, because they are sized from
		// it.
		recalculateWidth();

		scrollContainer.getStyleClass().add("workspaceObjectListContainer");
		scrollContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

		scrollContainer.setPadding(new Insets(0, 0, 0, 10));

		
		stateContainer = new TilePane();
		stateContainer.getStyleClass().add("workspaceObjectList");
		stateContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		stateContainer.setPrefWidth(width);
		stateContainer.setMinWidth(width);
		stateContainer.setMaxWidth(width);
		
		stateListContainer = new VBox();
		stateListContainer.getStyleClass().add("workspaceObjectList");
		stateListContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		stateListContainer.setPrefWidth(width);
		stateListContainer.setMinWidth(width);
		stateListContainer.setMaxWidth(width);
		
		// Called last, because it needs scrollContainer and both state containers to exist.
		reloadGlobalStatesViews(width);
	}
	
	
	@Override
	public void updateVisuals() {
		// Recomputes the width from the current stage size and the state count, applies it to both
		// containers, then rebuilds so each view gets the new width.
		recalculateWidth();
		
		stateContainer.setPrefWidth(width);
		stateContainer.setMinWidth(width);
		stateContainer.setMaxWidth(width);
		
		stateListContainer.setPrefWidth(width);
		stateListContainer.setMinWidth(width);
		stateListContainer.setMaxWidth(width);
		
		stateListContainer.setPadding(new Insets(10, 0, 30, 0));
		
		reloadGlobalStatesViews(width);
	}
	
	/**
	 * Creates a new view for each state, in the order CustomStateManager returns them; each view
	 * reads the shared width field and the current list style.
	 */
	private void fillList() {
		ArrayList<CustomState> customStates = CustomStateManager.getInstance().getStates();
		
		for (CustomState state : customStates) {
			CustomStateView view = new CustomStateView(state, listStyle, width);
			VBox.setMargin(view, new Insets(5, 5, 0, 5));
			stateListContainer.getChildren().add(view);
		}
	}

	private void fillTiles() {
		ArrayList<CustomState> customStates = CustomStateManager.getInstance().getStates();
		
		for (CustomState state : customStates) {
			CustomStateView view = new CustomStateView(state, listStyle, width);
			TilePane.setMargin(view, new Insets(10, 10, 10, 10));
			stateContainer.getChildren().add(view);
		}
	}

	/**
	 * Any list style other than LIST_TYPE_LIST falls through to tiles. The views are built from
	 * the width field.
	 */
	private void reloadGlobalStatesViews(final double width) {
		//update the list
		clearList();
		
		switch (listStyle) {
		case LIST_TYPE_LIST:
			fillList();
			scrollContainer.setContent(stateListContainer);
			break;
		default:
		case LIST_TYPE_TILES:
			fillTiles();
			scrollContainer.setContent(stateContainer);
			break;
		}
	}
	
	/**
	 * Each view is cleared before its container is emptied; otherwise detached views would stay
	 * registered on the bus and keep handling events.
	 */
	private void clearList() {
		for (Node n : stateContainer.getChildren()) {
			if(n instanceof CustomStateView) {
				((CustomStateView)n).clear();
			}
		}
		stateContainer.getChildren().clear();
		
		for (Node n : stateListContainer.getChildren()) {
			if(n instanceof CustomStateView) {
				((CustomStateView)n).clear();
			}
		}
		stateListContainer.getChildren().clear();
	}
	
	/**
	 * A deletion can change the state count across the threshold used by recalculateWidth, so the
	 * width is recomputed before rebuilding. The work runs on the FX thread because bus posts may
	 * come from any thread.
	 */
	@Subscribe
	public void onGlobalEventRemovedMsg(GlobalStateRemovedMsg msg) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				recalculateWidth();
				reloadGlobalStatesViews(width);
			}
		});
	}
	
	@Override
	public void cleanup() {
		PubSub.get().unregister(this);
		getChildren().clear();
		super.cleanup();
	}
	
	/**
	 * Fewer than 9 states: stage width minus 362 (270 + 16 + 16 + 60), for example 1280 - 362 =
	 * 918. With 9 or more states: stage width minus 34, for example 1280 - 34 = 1246.
	 */
	private void recalculateWidth() {
		
		if (CustomStateManager.getInstance().getStates().size() < 9) {			
			width = MainStage.ref.getWidth() - 270 - 16 - 16 - 60;
		} else {
			width = MainStage.ref.getWidth() - 34;
		}
		
	}
	
}
