/*
 * Provides an undecorated editor window for one grid touch object, which can be edited as a touch
 * button or as a slider. setTouchObject must run first. It stores a copy of the object and its
 * grid position, then hands that copy to the active control. Switching the control type in the
 * combo box replaces the control and rebuilds the left, centre and right panes around the same
 * copy. On save, the copy goes back to MainStage. The close paths store window size and category
 * state, then release references through cleanUp.
 */
package app.frames;

import app.categories.input.RawKeyInfo;
import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.themes.AppThemeManager;
import app.core.tpcontrols.base.BaseControl;
import app.core.tpcontrols.base.ControlEditTitleBar;
import app.core.tpcontrols.slider.SliderControl;
import app.core.tpcontrols.touchbutton.TouchButtonControl;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.ResizeHelper;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

public class TouchButtonStage extends TPStage {
	private static final double DEFAULT_WIDTH = 1182.0;
	private static final double DEFAULT_HEIGHT = 667.0;

	private MainStage parent;
	/**
	 * Self reference used by the handlers; cleanUp sets it to null, which is why the handlers
	 * check it for null after closing.
	 */
	private TouchButtonStage ref = this;
	private TouchObject currentTouchObject; // Current working object
	/**
	 * Working copy that the controls edit; the object passed to setTouchObject is not changed
	 * until saveTouchObject copies this back.
	 */
	private TouchObject currentTemporaryTouchObject; // Temporary copy for editing
	private GridLocation currentTouchObjectIndex;
	private double currentRealButtonWidth;
	private double currentRealButtonHeight;
	private Scene scene;
	private BorderPane root;
	/**
	 * When set, the next OK, Cancel or Escape only clears the flag and leaves the window open.
	 */
	public AtomicBoolean isStagedResized = new AtomicBoolean(false);

	public boolean shouldNotEndEvent = false;

	private ControlEditTitleBar titleBar = new ControlEditTitleBar(this, Messages.getString("TouchObjectFrame.Title"));
	private BaseControl currentControl = null;
	private VBox leftContainer = new VBox();
	/**
	 * Control type captured in setTouchObject, compared at save time to decide whether the page
	 * must be resent.
	 */
	private int loadedAsControl = 1;

	/**
	 * Constructor.
	 */
	public TouchButtonStage(MainStage mainStage) {
		setDefaultBounds(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		parent = mainStage;

		PubSub.get().register(this);

		MultiActionSelectManager.getInstance().clearSelected();

		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStageV2");
		stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		stageContainer.getStylesheets().add("/resources/colorpicker.css");

		root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Save, then persist size and category state before cleanUp, because
				// saveWindowState and saveActionsState still need ref and currentControl.
				if (TouchButtonStage.this.ref.isStagedResized.get() == false) {
					boolean saveResult = saveTouchObject();
					saveWindowState();
					saveActionsState();

					if (saveResult) {
						parent = null;
						TouchButtonStage.this.ref.hide();
						cleanUp();
					}
				}
				// Here ref is null if the window was just closed, so the flag is only reset when
				// the stage stayed open.
				if (TouchButtonStage.this.ref != null) {
					TouchButtonStage.this.ref.isStagedResized.set(false);
				}
			}
		}, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Cancel skips saveTouchObject, so the working copy is discarded and the edited
				// object stays as it was.
				if (TouchButtonStage.this.ref.isStagedResized.get() == false) {
					saveWindowState();
					saveActionsState();
					
					parent = null;
					TouchButtonStage.this.ref.hide();
					cleanUp();
				}
				if (TouchButtonStage.this.ref != null) {
					TouchButtonStage.this.ref.isStagedResized.set(false);
				}
			}
		}));

		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setLeft(getLeftControls());

		double maxHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();
		double width = Pref.get().getCustom("TouchButtonWidth", DEFAULT_WIDTH);
		double height = Pref.get().getCustom("TouchButtonHeight", DEFAULT_HEIGHT);

		// Keep the saved height within the screen, and the size at least the minimum size
		height = Math.min(height, maxHeight);
		if (width < DEFAULT_WIDTH)
			width = DEFAULT_WIDTH;
		if (height < DEFAULT_HEIGHT)
			height = DEFAULT_HEIGHT;

		stageContainer.getChildren().add(root);
		scene = new Scene(stageContainer, width, height);
		setScene(scene);

		Point pos = Tools.getStartLocation(parent, width, height);
		setX(pos.x);
		setY(pos.y);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					// The control gets Escape first; only when it reports the key as unhandled
					// does the window close the same way Cancel does.
					if (currentControl.handleKeyEsc() == false) {
						if (TouchButtonStage.this.ref.isStagedResized.get() == false) {
							saveWindowState();
							saveActionsState();
							parent = null;
							TouchButtonStage.this.ref.hide();
							cleanUp();
						}
						if (TouchButtonStage.this.ref != null) {
							TouchButtonStage.this.ref.isStagedResized.set(false);
						}
					}
				}
				// On macOS, Command (the meta key) takes the role of Ctrl for copy, paste and
				// select all.
				boolean isCtrlDown = event.isControlDown();
        if (OSUtils.isMacOs()) {
          isCtrlDown = event.isMetaDown();
        }
				if (event.getCode() == KeyCode.DELETE) {
					currentControl.handleKeyDelete();
				} else if (isCtrlDown) {
					if (event.getCode() == KeyCode.C) {
						currentControl.handleKeyCtrlC();
					} else if (event.getCode() == KeyCode.V) {
						currentControl.handleKeyCtrlV();
					} else if (event.getCode() == KeyCode.A) {
						currentControl.handleKeyCtrlA();
					}
				}
				// Every key event is consumed, including those that match none of the shortcuts.
				event.consume();
			}
		});

		// The defaults also act as the minimum size while resizing, matching the clamp applied to
		// the saved size.
		ResizeHelper.addResizeListener(this, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);

		currentControl = new TouchButtonControl(this);
		root.setCenter(currentControl.getMainSection());
		root.setRight(currentControl.getRightSection());
		root.setLeft(getLeftControls());
		
		setTitle("Touch Portal Control Edit");
	}

	/**
	 * Must be the last call on this stage: it unregisters from PubSub, and after it ref, root and
	 * scene are null, so later calls that use them fail.
	 */
	public void cleanUp() {
		PubSub.get().unregister(this);

		parent = null;
		ref = null;
		root = null;
		scene = null;
		System.gc();
	}

	/**
	 * Save the window state to preferences.
	 */
	public void saveWindowState() {
		// A maximized size is not stored, so the next open uses the last normal size.
		if (isMaximized()) {
			return;
		}

		double x = ref.getWidth();
		double y = ref.getHeight();

		// Send window parameters to preferences
		Pref.get().setCustom("TouchButtonWidth", x);
		Pref.get().setCustom("TouchButtonHeight", y);
	}

	public void saveActionsState() {
		currentControl.saveCategoryListState();
	}

	/* ----------------------------------------- */

	/**
	 * Get the left side gui controls.
	 * 
	 * @return A VBox with the gui controls.
	 */
	private VBox getLeftControls() {
		// Rebuilt whenever the visuals update, so a fresh combo box is made each time.
		// leftContainer is one shared box that is cleared and refilled.
		VBox box = new VBox(0.0);
		box.prefHeight(Double.MAX_VALUE);

		ComboBox<String> controlOptions = new ComboBox<String>();
		controlOptions.getStyleClass().add("StandardComboBox");
		controlOptions.setStyle("-fx-font-size: 16px;");

		controlOptions.getItems().add(TouchButtonControl.NAME);
		controlOptions.getItems().add(SliderControl.NAME);

		// Picks the combo value from the working copy's type. A control is created only when none
		// exists, so an existing control is kept.
		if (currentTemporaryTouchObject != null && currentTemporaryTouchObject.getControlType() == BaseControl.TYPE_SLIDER) {
			if (currentControl == null)
				currentControl = new SliderControl(this);
			controlOptions.setValue(SliderControl.NAME);
		} else {
			if (currentControl == null)
				currentControl = new TouchButtonControl(this);
			controlOptions.setValue(TouchButtonControl.NAME);
		}

		if (currentControl != null) {
			JavaFXUtils.setControlSize(controlOptions, currentControl.getCurrentWidthLeftSection(), 50);
		} else {
			JavaFXUtils.setControlSize(controlOptions, 250, 50);
		}

		// The listener is added after setValue, so setting the initial selection does not trigger
		// a control switch.
		controlOptions.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue != newValue) {
				changeControlType(newValue);
			}
		});

		box.getChildren().add(controlOptions);

		leftContainer.getChildren().clear();
		leftContainer.getChildren().add(currentControl.getLeftSection(currentControl.getActionListType()));
		box.getChildren().add(leftContainer);

		return box;
	}

	/**
	 * Requires setTouchObject to have run, since it uses the working copy and grid location. The
	 * old control is cleaned up before its replacement builds all three panes and receives the
	 * same working copy.
	 */
	private void changeControlType(String newValue) {
		System.out.println("Switch control to: " + newValue);

		if (currentControl != null)
			currentControl.cleanUp();

		// Re-create control
		if (newValue.equalsIgnoreCase(SliderControl.NAME)) {
			currentControl = new SliderControl(this);
			// The type is written into the working copy, so saveTouchObject sees the change and
			// resends the page.
			currentTemporaryTouchObject.setControlType(BaseControl.TYPE_SLIDER);
		} else {
			currentControl = new TouchButtonControl(this);
			currentTemporaryTouchObject.setControlType(BaseControl.TYPE_TOUCHBUTTON);
		}

		leftContainer.getChildren().clear();
		leftContainer.getChildren().add(currentControl.getLeftSection(currentControl.getActionListType()));

		root.setCenter(currentControl.getMainSection());
		root.setRight(currentControl.getRightSection());

		currentControl.setTouchObject(currentTouchObjectIndex.x, currentTouchObjectIndex.y, currentTemporaryTouchObject, currentRealButtonWidth, currentRealButtonHeight);
	}

	/**
	 * Set the touch object to be edited.
	 */
	public void setTouchObject(int x, int y, TouchObject touchObject, double realButtonWidth, double realButtonHeight) {
		// Edits go to a copy, so Cancel leaves the caller's object untouched.
		currentTemporaryTouchObject = touchObject.copy(false);
		loadedAsControl = currentTemporaryTouchObject.getControlType();
		currentTouchObjectIndex = new GridLocation(x, y);
		currentRealButtonWidth = realButtonWidth;
		currentRealButtonHeight = realButtonHeight;

		updateVisualsV2();

		// Any type other than touch button is opened as a slider. The combo already shows the
		// slider, and the current control is replaced through changeControlType.
		if (currentTemporaryTouchObject.getControlType() != BaseControl.TYPE_TOUCHBUTTON) {
			changeControlType(SliderControl.NAME);
		} else {
			currentControl.setTouchObject(x, y, currentTemporaryTouchObject, currentRealButtonWidth, currentRealButtonHeight);
		}
	}

	/**
	 * a new V2 way of updating all the visual elements of this frame.
	 */
	public void updateVisualsV2() {
		root.setLeft(getLeftControls());
		if (currentControl != null)
			currentControl.updateVisuals();
	}

	public void reloadActionsAndEvents() {
		// Actions, events and hold-press updates are handled only by the touch button control;
		// with a slider they are ignored.
		if (currentControl instanceof TouchButtonControl)
			((TouchButtonControl) currentControl).reloadActionsAndEvents();
	}

	public void addAction(BaseAction action) {
		if (currentControl instanceof TouchButtonControl)
			((TouchButtonControl) currentControl).addAction(action);
	}

	public void addEvent(BaseAction event) {
		if (currentControl instanceof TouchButtonControl)
			((TouchButtonControl) currentControl).addEvent(event);
	}

	/**
	 * Save the edited touch object.
	 */
	protected boolean saveTouchObject() {
		if (currentTouchObject == null) {
			currentTouchObject = new TouchObject();
		}

		// Checked before prepareForSaving so the comparison uses the type as edited in this
		// window.
		boolean controlTypeChanged = loadedAsControl != currentTemporaryTouchObject.getControlType();

		// The control writes its pending edits into the working copy before that copy is
		// duplicated and sent to MainStage.
		currentControl.prepareForSaving();
		currentTouchObject = currentTemporaryTouchObject.copy(false);
		parent.setAndSaveTouchObject(currentTouchObjectIndex.x, currentTouchObjectIndex.y, currentTouchObject);

		if (controlTypeChanged)
			PageManager.get().getPage(StateStore.getInstance().getSession().getCurrentPagePath()).sendToMobile(false); // Resend the page so the new control type is shown

		// The result is always true, so OK always closes the window.
		return true;
	}

	public void setIconFile(File newIconFile) {
		// The icon goes to whichever control is active, then that control's preview is refreshed
		// through its own concrete type.
		currentControl.setIconFile(newIconFile);

		if (currentControl instanceof TouchButtonControl) {
			((TouchButtonControl) currentControl).updatePreview();
		} else if (currentControl instanceof SliderControl) {
			((SliderControl) currentControl).updatePreview();
		}
	}

	public void updateCategoryList() {
		leftContainer.getChildren().clear();
		leftContainer.getChildren().add(currentControl.getLeftSection(currentControl.getActionListType()));
	}

	public boolean shouldShowCategory(String categoryName) {
		if (currentControl instanceof TouchButtonControl) {
			return ((TouchButtonControl) currentControl).shouldShowCategory(categoryName);
		}
		// With a slider active, no category is filtered out.
		return true;
	}

	public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> buttons) {
		if (currentControl instanceof TouchButtonControl) {
			((TouchButtonControl) currentControl).updateHoldPressEndWithId(id, buttons);
		}
	}
}
