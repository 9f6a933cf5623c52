/*
 * Builds an undecorated dialog whose form fields feed a MouseClickAction. The action is either a
 * new one handed to the parent editor or, after setData, an existing one changed in place. The
 * position can come from a three-second countdown. On Windows the countdown posts a location
 * request on the PubSub bus and fills the fields when the answer message arrives; elsewhere it
 * reads the pointer through AWT. The stage registers on the bus when built and unregisters, after
 * stopping any countdown, when hidden. Option labels are mapped to and from button masks and
 * method codes by matching localized strings.
 */
package app.categories.input.stages;

import app.categories.input.actions.MouseClickAction;
import app.categories.input.msg.RequestMouseLocation;
import app.categories.input.msg.WindowsEventNewMouseLocationMessage;
import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.InputEvent;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Lets the user set up a {@link MouseClickAction}: the button and click type, the duration,
 * the screen position (typed, taken from the mouse, or the position of the mouse when the action runs)
 * and the method used to click.
 */
public class AddMouseClickActionStage extends Stage {

	private static final int COUNTDOWN_SECONDS = 3;

	/**
	 * Lets the anonymous handlers below reach the stage, since inside them this means the handler.
	 */
	private AddMouseClickActionStage ref = this;

	/**
	 * The point in the window where the title bar was grabbed, used to keep that point under the
	 * cursor while dragging.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * Only TouchButtonStage and FlowEditorStage parents receive the new action or the reload call;
	 * other parents get neither.
	 */
	private Stage parent;

	private ComboBox<String> clickTypeComboBox;
	private TextField durationTextfield;
	private TextField xTextfield;
	private TextField yTextfield;
	private CheckBox useMouseLocationCheckBox;
	private Button getLocationButton;
	private ComboBox<String> methodComboBox;

	/**
	 * Kept so that a new countdown, or hiding the stage, can stop the one still running.
	 */
	private Timeline countdown;

	/**
	 * Set by setData. Saving then changes editAction instead of creating a new action.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;

	public AddMouseClickActionStage(Stage parent, Object[] args) {
		this.parent = parent;
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// All three fields are parsed even when disabled, so the coordinates must hold
				// whole numbers when the current mouse location is used, and the duration must
				// when a double click is chosen. Any bad number shows a message and keeps the
				// stage open.
				int duration;
				int x;
				int y;
				try {
					duration = Integer.parseInt(durationTextfield.getText().trim());
					x = Integer.parseInt(xTextfield.getText().trim());
					y = Integer.parseInt(yTextfield.getText().trim());
				} catch (NumberFormatException nfe) {
					MessageUtil.showInfoMessage(Messages.getString("AddMouseClickActionStage.msg_invalid_number"));
					return;
				}

				// Negative durations are refused. Coordinates have no range check, so negative
				// values are kept as typed.
				if (duration < 0) {
					MessageUtil.showInfoMessage(Messages.getString("AddMouseClickActionStage.msg_invalid_number"));
					return;
				}

				MouseClickAction action;
				if (isEditing) {
					// The cast relies on setData having been given a MouseClickAction.
					action = (MouseClickAction) editAction;
				} else {
					action = new MouseClickAction();
				}

				action.setMouseButton(getMouseButtonByName(clickTypeComboBox.getValue()));
				action.setClickDuration(duration);
				action.setClickLocation(new Point(x, y));
				action.setUseMouseLocation(useMouseLocationCheckBox.isSelected());
				action.setMethod(getMethodByName(methodComboBox.getValue()));

				// An edited action is already in the parent's list, so the parent only reloads; a
				// new one must be added.
				if (isEditing) {
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).reloadActionsAndEvents();
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).reloadActionsAndEvents();
					}
				} else {
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
				}
				// Hiding also runs the onHidden handler, which stops the countdown and unregisters
				// from PubSub.
				ref.hide();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddMouseClickActionStage.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setCenter(getCenterControls());

		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 560, 400);
		setScene(scene);
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Escape closes the stage without saving.
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
					event.consume();
				}
			}
		});

		// Registration lets onWindowsEventNewMouseLocationMessage receive answers. The onHidden
		// handler undoes it, so a closed stage no longer reacts to location messages.
		PubSub.get().register(this);
		setOnHidden(event -> {
			// Stopping the timeline keeps a running countdown from requesting a location after the
			// stage is hidden.
			if (countdown != null) {
				countdown.stop();
			}
			PubSub.get().unregister(ref);
		});
	}

	public void setDraggable(BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Stores the grab point in scene coordinates.
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Example: grabbed at scene (30, 10) and dragged to screen (500, 300), the stage
				// moves to (470, 290).
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private BorderPane getCenterControls() {
		BorderPane box = new BorderPane();

		Label explain = new Label(Messages.getString("AddMouseClickActionStage.explain"));
		explain.getStyleClass().add("StandardLabel");
		explain.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(explain, 520);
		BorderPane.setMargin(explain, new Insets(20, 20, 0, 20));
		box.setTop(explain);

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);

		// click type
		clickTypeComboBox = new ComboBox<String>();
		clickTypeComboBox.getStyleClass().add("StandardComboBox");
		clickTypeComboBox.getItems().add(Messages.getString("Option.Click_type_left"));
		clickTypeComboBox.getItems().add(Messages.getString("Option.Click_type_middle"));
		clickTypeComboBox.getItems().add(Messages.getString("Option.Click_type_right"));
		clickTypeComboBox.getItems().add(Messages.getString("Option.Click_type_double_left"));
		clickTypeComboBox.setValue(Messages.getString("Option.Click_type_left"));
		// A double left click takes no duration, so choosing it disables the field; any other type
		// enables it again.
		clickTypeComboBox.setOnAction(event -> {
			durationTextfield.setDisable(getMouseButtonByName(clickTypeComboBox.getValue()) == MouseClickAction.DOUBLE_LEFT_CLICK);
		});
		grid.add(createLabel(Messages.getString("AddMouseClickActionStage.label_click_type")), 0, 0);
		grid.add(clickTypeComboBox, 1, 0);

		// duration
		HBox durationBox = new HBox(5);
		durationBox.setAlignment(Pos.CENTER_LEFT);
		durationTextfield = createNumberField("0");
		durationBox.getChildren().addAll(durationTextfield, createLabel("ms"));
		grid.add(createLabel(Messages.getString("KeyPress.duration")), 0, 1);
		grid.add(durationBox, 1, 1);

		// position
		HBox positionBox = new HBox(5);
		positionBox.setAlignment(Pos.CENTER_LEFT);
		xTextfield = createNumberField("0");
		yTextfield = createNumberField("0");
		getLocationButton = new Button(Messages.getString("AddMouseClickActionStage.button_get_location"));
		getLocationButton.getStyleClass().add("StandardInframeButton");
		getLocationButton.setOnAction(event -> startLocationCountdown());
		positionBox.getChildren().addAll(createLabel("X"), xTextfield, createLabel("Y"), yTextfield, getLocationButton);
		HBox.setMargin(getLocationButton, new Insets(0, 0, 0, 10));
		grid.add(createLabel(Messages.getString("AddMouseClickActionStage.label_location")), 0, 2);
		grid.add(positionBox, 1, 2);

		useMouseLocationCheckBox = new CheckBox(Messages.getString("AddMouseClickActionStage.checkbox_use_current_position"));
		useMouseLocationCheckBox.getStyleClass().add("StandardLabel");
		// While the option to use the mouse position at run time is checked, the typed coordinates
		// and the capture button are disabled; unchecking re-enables them.
		useMouseLocationCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			xTextfield.setDisable(newValue);
			yTextfield.setDisable(newValue);
			getLocationButton.setDisable(newValue);
		});
		grid.add(useMouseLocationCheckBox, 1, 3);

		// method
		methodComboBox = new ComboBox<String>();
		methodComboBox.getStyleClass().add("StandardComboBox");
		methodComboBox.getItems().add(Messages.getString("Option.mouse_method_default"));
		// The low-level method is offered only on Windows.
		if (OSUtils.isWindowsOs()) {
			methodComboBox.getItems().add(Messages.getString("Option.mouse_method_lowlevel"));
		}
		methodComboBox.setValue(Messages.getString("Option.mouse_method_default"));
		grid.add(createLabel(Messages.getString("MouseClickAction.label_using_method")), 0, 4);
		grid.add(methodComboBox, 1, 4);

		BorderPane.setMargin(grid, new Insets(20, 20, 10, 20));
		box.setCenter(grid);

		return box;
	}

	private Label createLabel(String text) {
		Label label = new Label(text);
		label.getStyleClass().add("StandardLabel");
		return label;
	}

	private TextField createNumberField(String value) {
		TextField field = new TextField(value);
		field.getStyleClass().add("StandardTextfield");
		field.setPrefWidth(70);
		field.setMaxWidth(70);
		return field;
	}

	/**
	 * Gives the user some seconds to move the mouse to the wanted position, then takes that position.
	 */
	private void startLocationCountdown() {
		// A restart stops the countdown still running, so the single field never leaves two
		// timelines requesting a location.
		if (countdown != null) {
			countdown.stop();
		}

		getLocationButton.setDisable(true);
		getLocationButton.setText(Messages.getString("AddMouseClickActionStage.countdown", COUNTDOWN_SECONDS + ""));

		countdown = new Timeline();
		// Key frames fire at 1, 2 and 3 seconds with 2, 1 and 0 seconds left. The first two update
		// the button text; the last restores it and takes the position.
		for (int i = 1; i <= COUNTDOWN_SECONDS; i++) {
			final int secondsLeft = COUNTDOWN_SECONDS - i;
			countdown.getKeyFrames().add(new KeyFrame(Duration.seconds(i), event -> {
				if (secondsLeft > 0) {
					getLocationButton.setText(Messages.getString("AddMouseClickActionStage.countdown", secondsLeft + ""));
				} else {
					getLocationButton.setText(Messages.getString("AddMouseClickActionStage.button_get_location"));
					// Re-enables the button only if the checkbox was not selected in the meantime.
					getLocationButton.setDisable(useMouseLocationCheckBox.isSelected());
					requestMouseLocation();
				}
			}));
		}
		countdown.play();
	}

	private void requestMouseLocation() {
		// On Windows the location comes back later through the bus; elsewhere AWT gives it at
		// once.
		if (OSUtils.isWindowsOs()) {
			// The Windows services answer with a WindowsEventNewMouseLocationMessage
			PubSub.get().post(new RequestMouseLocation());
		} else {
			PointerInfo pointer = MouseInfo.getPointerInfo();
			// Without pointer info, the fields stay unchanged.
			if (pointer != null) {
				setLocation(pointer.getLocation().x, pointer.getLocation().y);
			}
		}
	}

	@Subscribe
	public void onWindowsEventNewMouseLocationMessage(WindowsEventNewMouseLocationMessage message) {
		// Bus messages may arrive off the JavaFX thread, so the text fields are updated through
		// Platform.runLater. Any such message received while the stage is registered overwrites
		// the typed coordinates.
		Platform.runLater(() -> setLocation(message.getX(), message.getY()));
	}

	private void setLocation(int x, int y) {
		xTextfield.setText(x + "");
		yTextfield.setText(y + "");
	}

	/**
	 * Matches the localized label. Middle and right map to AWT button masks, double left maps to
	 * the action's own constant, and anything else, null included, maps to the left-button mask.
	 */
	private int getMouseButtonByName(String name) {
		if (Messages.getString("Option.Click_type_middle").equals(name)) {
			return InputEvent.BUTTON2_DOWN_MASK;
		}
		if (Messages.getString("Option.Click_type_right").equals(name)) {
			return InputEvent.BUTTON3_DOWN_MASK;
		}
		if (Messages.getString("Option.Click_type_double_left").equals(name)) {
			return MouseClickAction.DOUBLE_LEFT_CLICK;
		}
		return InputEvent.BUTTON1_DOWN_MASK;
	}

	/**
	 * Reverse of getMouseButtonByName; unknown values fall back to the left-click label.
	 */
	private String getMouseButtonName(int mouseButton) {
		if (mouseButton == InputEvent.BUTTON2_DOWN_MASK) {
			return Messages.getString("Option.Click_type_middle");
		}
		if (mouseButton == InputEvent.BUTTON3_DOWN_MASK) {
			return Messages.getString("Option.Click_type_right");
		}
		if (mouseButton == MouseClickAction.DOUBLE_LEFT_CLICK) {
			return Messages.getString("Option.Click_type_double_left");
		}
		return Messages.getString("Option.Click_type_left");
	}

	/**
	 * Any label other than the low-level one, null included, gives the default method.
	 */
	private int getMethodByName(String name) {
		if (Messages.getString("Option.mouse_method_lowlevel").equals(name)) {
			return MouseClickAction.METHOD_LOW_LEVEL;
		}
		return MouseClickAction.METHOD_DEFAULT;
	}

	/**
	 * Must be called after construction, since it fills the controls the constructor built. It
	 * also switches the save handler to edit mode.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		this.isEditing = true;

		MouseClickAction action = (MouseClickAction) editAction;
		clickTypeComboBox.setValue(getMouseButtonName(action.getMouseButton()));
		durationTextfield.setText(action.getClickDuration() + "");
		// Disables the duration field for a double click, as the click-type handler does.
		durationTextfield.setDisable(action.getMouseButton() == MouseClickAction.DOUBLE_LEFT_CLICK);
		setLocation(action.getClickLocation().x, action.getClickLocation().y);
		// Selecting the checkbox runs its listener, which disables the coordinate fields and the
		// capture button.
		useMouseLocationCheckBox.setSelected(action.isUseMouseLocation());
		if (action.getMethod() == MouseClickAction.METHOD_LOW_LEVEL) {
			// The low-level entry is added if missing, e.g. on a system other than Windows, so a
			// saved low-level method still shows and is kept on save.
			if (!methodComboBox.getItems().contains(Messages.getString("Option.mouse_method_lowlevel"))) {
				methodComboBox.getItems().add(Messages.getString("Option.mouse_method_lowlevel"));
			}
			methodComboBox.setValue(Messages.getString("Option.mouse_method_lowlevel"));
		} else {
			methodComboBox.setValue(Messages.getString("Option.mouse_method_default"));
		}
	}
}
