/*
 * A borderless JavaFX dialog that builds a key-press action from a list of key codes and a press
 * duration in milliseconds. Codes are added to the shared buttons list by pressing keys while the
 * scene has focus or by clicking buttons in a scrolling grid of AWT virtual-key codes, and the
 * Clear button empties it. redrawSelectedButtons rebuilds the "+"-joined preview from that list.
 * On confirm, the duration text is parsed and the dialog hides; after setData the given action is
 * overwritten, otherwise a new KeyPressAction goes to the parent stage.
 */
package app.categories.input.stages;

import app.categories.input.actions.KeyPressAction;
import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddKeyPressActionStage extends Stage implements KeyListener {

	/**
	 * Lets the anonymous confirm handler reach the dialog, since inside that handler this refers
	 * to the handler itself.
	 */
	private AddKeyPressActionStage ref = this;

	private static final int STAGE_WIDTH = 800;

	private Stage parent;

	private HBox selectedKeys;

	private Label noKeysSelected;

	private TextField durationTextfield;

	/**
	 * Where the mouse was pressed inside the scene, so a drag keeps that same point under the
	 * cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	private Stage stage = this;


	/**
	 * Only used to fill the duration field; on confirm the field's text is what counts, not this
	 * value.
	 */
	private int duration = 100;

	/**
	 * For storing the pressed buttons
	 */
	private ArrayList<Integer> buttons;

	/**
	 * Set only by setData; it makes confirm overwrite editAction instead of creating a new action.
	 */
	private boolean isEditing = false;

	private BaseAction editAction = null;

	public AddKeyPressActionStage(Stage parent, Object[] args) {
		this.parent = parent;
		buttons = new ArrayList<Integer>();
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Empty or non-numeric text makes parseInt throw, so success goes false and an
				// info message is shown while the dialog stays open; text such as "-5" parses and
				// is accepted as is.
				boolean success = true;
				int time = 0;
				try {
					time = Integer.parseInt(durationTextfield.getText());
				} catch (NumberFormatException nfe) {
					success = false;
				}
				if (success) {
					// The key list is replaced with a fresh empty list and refilled from buttons
					// in order, so keys removed with Clear do not remain on the edited action.
					if (isEditing) {
						((KeyPressAction) editAction).setKeysToPress(new ArrayList<Integer>());
						for (Integer key : buttons) {
							((KeyPressAction) editAction).addKeyValue(key);
						}
						((KeyPressAction) editAction).setPressDuration(time);
						// The parent only learns of the change through this reload; a parent of
						// any other type is not refreshed.
						if (parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).reloadActionsAndEvents();
						} else if (parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).reloadActionsAndEvents();
						}
					} else {
						// A new action gets every collected key in order, duplicates included,
						// plus the parsed duration.
						KeyPressAction action = new KeyPressAction();
						for (Integer key : buttons) {
							action.addKeyValue(key);
						}
						action.setPressDuration(time);
						if (parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).addAction(action);
						} else if (parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).addAction(action);
						}
					}
					// Runs only after a valid duration; on a parse failure the dialog stays up so
					// the value can be corrected.
					ref.hide();
				} else {
					MessageUtil.showInfoMessage(Messages.getString("AddKeyPressActionFrame.message_duration_invalid"));
				}
			}
		}));
		root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddKeyPressActionFrame.Title")));
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		stageContainer.getChildren().add(root);

		// Window height is 700, or 720 on macOS; width is fixed at STAGE_WIDTH.
		int height = 700;
		if (OSUtils.isMacOs()) {
			height = 720;
		}

		Scene scene = new Scene(stageContainer, STAGE_WIDTH, height);
		this.setScene(scene);
		// The stage is UNDECORATED, so it has no system title bar, and moving it relies on these
		// mouse handlers on root.
		setDraggable(root);

		// Every press is appended, so pressing A twice gives A + A. The JavaFX key code is stored
		// as is and later named with AWT KeyEvent.getKeyText, so the code treats the two sets of
		// codes as the same.
		scene.setOnKeyPressed(new EventHandler<javafx.scene.input.KeyEvent>() {
			@Override
			public void handle(javafx.scene.input.KeyEvent event) {
				// AltGr is stored as Alt
				if (event.getCode().getCode() == 65406) {
					buttons.add(18);
				} else {
					buttons.add(event.getCode().getCode());
				}
				redrawSelectedButtons();
				event.consume();
			}
		});

	}

	/**
	 * Both handlers share xOffset and yOffset: the press records them and each drag reads them.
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
				// Pressed at scene point (30, 10) and dragged to screen point (500, 300), the
				// stage moves to (470, 290).
				stage.setX(event.getScreenX() - xOffset);
				stage.setY(event.getScreenY() - yOffset);
			}
		});
	}

	/**
	 * Builds everything visible apart from the title bar and the bottom controls: explanation
	 * text, selected-key preview, Clear button, duration field and the key grid, each pinned to
	 * STAGE_WIDTH.
	 */
	private BorderPane getLeftControls() {

		BorderPane layout = new BorderPane();

		Label keyPressInfo = new Label(Messages.getString("KeyPress.msg_full_explanation"));
		keyPressInfo.getStyleClass().add("KeyPressInfoText");
		keyPressInfo.setPrefWidth(STAGE_WIDTH);
		keyPressInfo.setMaxWidth(STAGE_WIDTH);
		keyPressInfo.setMinWidth(STAGE_WIDTH);
		keyPressInfo.setWrapText(true);
		layout.setTop(keyPressInfo);

		VBox btnCon = new VBox(20);
		btnCon.setPrefWidth(STAGE_WIDTH);
		btnCon.setMaxWidth(STAGE_WIDTH);
		btnCon.setMinWidth(STAGE_WIDTH);

		StackPane keyBox = new StackPane();
		keyBox.setPrefHeight(100);
		keyBox.setMaxHeight(100);
		keyBox.setMinHeight(100);
		keyBox.setPrefWidth(STAGE_WIDTH);
		keyBox.setMaxWidth(STAGE_WIDTH);
		keyBox.setMinWidth(STAGE_WIDTH);
		selectedKeys = new HBox(20);
		selectedKeys.setAlignment(Pos.CENTER);
		keyBox.getChildren().add(selectedKeys);
		btnCon.getChildren().add(keyBox);

		noKeysSelected = new Label(Messages.getString("KeyPress.msg_no_keys_selected"));
		// Only the Clear handler puts this placeholder back; redrawSelectedButtons removes it and
		// adds nothing when the list is empty.
		selectedKeys.getChildren().add(noKeysSelected);

		HBox buttonBox = new HBox();

		Button btnClear = new Button("Clear");
		btnClear.getStyleClass().add("StandardInframeButton");
		btnClear.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Empties the shared list in place, so a later confirm saves no keys unless new
				// ones are added.
				buttons.clear();
				selectedKeys.getChildren().clear();
				selectedKeys.getChildren().add(noKeysSelected);
			}
		});
		buttonBox.getChildren().add(btnClear);
		HBox.setMargin(btnClear, new Insets(10, 10, 10, 10));
		btnCon.getChildren().add(buttonBox);

		HBox durationBox = new HBox(10);
		Label durationLbl = new Label(Messages.getString("KeyPress.duration"));
		durationLbl.getStyleClass().add("StandardLabel");
		durationBox.getChildren().add(durationLbl);
		durationTextfield = new TextField();
		durationTextfield.getStyleClass().add("StandardTextfield");
		durationTextfield.setPrefWidth(50);
		durationTextfield.setMaxWidth(50);
		// Shows 100 on a new dialog; setData overwrites it with the edited action's duration.
		durationTextfield.setText(duration + "");
		durationBox.getChildren().add(durationTextfield);
		Label msLbl = new Label("ms");
		msLbl.getStyleClass().add("StandardLabel");
		durationBox.getChildren().add(msLbl);
		VBox.setMargin(durationBox, new Insets(10, 10, 10, 10));
		btnCon.getChildren().add(durationBox);

		layout.setCenter(btnCon);

		FlowPane vks = new FlowPane(Orientation.HORIZONTAL, 10, 10);
		vks.getStyleClass().add("KeyPressButtonContainer");
		// The flow pane asks for 1000 px, but the scroll pane fits it to its 800 px viewport, so
		// buttons wrap and only vertical scrolling is needed.
		vks.setMaxWidth(STAGE_WIDTH + 200);
		vks.setPrefWidth(STAGE_WIDTH + 200);

		for (Integer kc : getAwtKeyEvents()) {

			String keyButtonName = KeyEvent.getKeyText(kc);

			// label code 768 as Cmd
			if (kc == 768) {
				keyButtonName = "Cmd";
			}

			// The test uses the display name from getKeyText, so a key is hidden off Windows only
			// when its platform name contains "windows".
			if (keyButtonName.toLowerCase().contains("windows") && !OSUtils.isWindowsOs()) {
				continue;
			}

			Button keycodeButton = new Button(keyButtonName);
			keycodeButton.getStyleClass().add("StandardInframeButton");
			keycodeButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Grid clicks append even if the key is already listed, matching the scene key
					// handler.
					buttons.add(kc);
					redrawSelectedButtons();
				}
			});

			vks.getChildren().add(keycodeButton);
		}

		ScrollPane vksContainer = new ScrollPane();
		vksContainer.setContent(vks);
		vksContainer.setFitToWidth(true);
		vksContainer.setFitToHeight(false);
		vksContainer.setMaxWidth(STAGE_WIDTH);
		vksContainer.setPrefWidth(STAGE_WIDTH);
		vksContainer.setMaxHeight(310);
		vksContainer.setPrefHeight(310);

		layout.setBottom(vksContainer);

		return layout;
	}

	/**
	 * Rebuilds the preview from scratch on each call: for [Ctrl, Alt, A] it adds Ctrl, "+", Alt,
	 * "+", A. The preview buttons have no actions.
	 */
	protected void redrawSelectedButtons() {
		selectedKeys.getChildren().clear();
		boolean isFirst = true;
		for (Integer key : buttons) {

			if (!isFirst) {

				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				selectedKeys.getChildren().add(plus);

			} else {
				isFirst = false;
			}

			String keyName = KeyEvent.getKeyText(key);

			if (key == 768) {
				keyName = "Cmd";
			}

			Button keycodeButton = new Button(keyName);
			keycodeButton.getStyleClass().add("KeyPressSelectedButton");
			selectedKeys.getChildren().add(keycodeButton);

		}
	}

	/**
	 * Returns an empty box, so the centre and right regions of root stay blank.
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
	 * Returns list of all keys that can be pressed
	 */
	private ArrayList<Integer> getAwtKeyEvents() {
		// List order sets grid order. Meta is added only on macOS, and F13 to F24 only on other
		// systems.
		ArrayList<Integer> keys = new ArrayList<Integer>();
		// A - Z
		keys.add(KeyEvent.VK_A);
		keys.add(KeyEvent.VK_B);
		keys.add(KeyEvent.VK_C);
		keys.add(KeyEvent.VK_D);
		keys.add(KeyEvent.VK_E);
		keys.add(KeyEvent.VK_F);
		keys.add(KeyEvent.VK_G);
		keys.add(KeyEvent.VK_H);
		keys.add(KeyEvent.VK_I);
		keys.add(KeyEvent.VK_J);
		keys.add(KeyEvent.VK_K);
		keys.add(KeyEvent.VK_L);
		keys.add(KeyEvent.VK_M);
		keys.add(KeyEvent.VK_N);
		keys.add(KeyEvent.VK_O);
		keys.add(KeyEvent.VK_P);
		keys.add(KeyEvent.VK_Q);
		keys.add(KeyEvent.VK_R);
		keys.add(KeyEvent.VK_S);
		keys.add(KeyEvent.VK_T);
		keys.add(KeyEvent.VK_U);
		keys.add(KeyEvent.VK_V);
		keys.add(KeyEvent.VK_W);
		keys.add(KeyEvent.VK_X);
		keys.add(KeyEvent.VK_Y);
		keys.add(KeyEvent.VK_Z);
		// 1 - 0
		keys.add(KeyEvent.VK_1);
		keys.add(KeyEvent.VK_2);
		keys.add(KeyEvent.VK_3);
		keys.add(KeyEvent.VK_4);
		keys.add(KeyEvent.VK_5);
		keys.add(KeyEvent.VK_6);
		keys.add(KeyEvent.VK_7);
		keys.add(KeyEvent.VK_8);
		keys.add(KeyEvent.VK_9);
		keys.add(KeyEvent.VK_0);
		// command
		if (OSUtils.isMacOs()) {
			keys.add(KeyEvent.VK_META);
		}
		// ctrl, alt, shift, enter
		keys.add(KeyEvent.VK_CONTROL);
		keys.add(KeyEvent.VK_ALT);
		keys.add(KeyEvent.VK_SHIFT);
		keys.add(KeyEvent.VK_ENTER);
		// windows key
		keys.add(KeyEvent.VK_WINDOWS);
		// space
		keys.add(KeyEvent.VK_SPACE);
		// arrow keys
		keys.add(KeyEvent.VK_LEFT);
		keys.add(KeyEvent.VK_RIGHT);
		keys.add(KeyEvent.VK_UP);
		keys.add(KeyEvent.VK_DOWN);
		// keypad arrow keys
		keys.add(KeyEvent.VK_KP_LEFT);
		keys.add(KeyEvent.VK_KP_RIGHT);
		keys.add(KeyEvent.VK_KP_UP);
		keys.add(KeyEvent.VK_KP_DOWN);
		// F1 - F12
		keys.add(KeyEvent.VK_F1);
		keys.add(KeyEvent.VK_F2);
		keys.add(KeyEvent.VK_F3);
		keys.add(KeyEvent.VK_F4);
		keys.add(KeyEvent.VK_F5);
		keys.add(KeyEvent.VK_F6);
		keys.add(KeyEvent.VK_F7);
		keys.add(KeyEvent.VK_F8);
		keys.add(KeyEvent.VK_F9);
		keys.add(KeyEvent.VK_F10);
		keys.add(KeyEvent.VK_F11);
		keys.add(KeyEvent.VK_F12);
		// further F keys
		if (!OSUtils.isMacOs()) {
			keys.add(KeyEvent.VK_F13);
			keys.add(KeyEvent.VK_F14);
			keys.add(KeyEvent.VK_F15);
			keys.add(KeyEvent.VK_F16);
			keys.add(KeyEvent.VK_F17);
			keys.add(KeyEvent.VK_F18);
			keys.add(KeyEvent.VK_F19);
			keys.add(KeyEvent.VK_F20);
			keys.add(KeyEvent.VK_F21);
			keys.add(KeyEvent.VK_F22);
			keys.add(KeyEvent.VK_F23);
			keys.add(KeyEvent.VK_F24);
		}

		// backspace
		keys.add(KeyEvent.VK_BACK_SPACE);
		// esc
		keys.add(KeyEvent.VK_ESCAPE);
		keys.add(KeyEvent.VK_MINUS);
		keys.add(KeyEvent.VK_PLUS);
		// tab
		keys.add(KeyEvent.VK_TAB);
		keys.add(KeyEvent.VK_OPEN_BRACKET);
		keys.add(KeyEvent.VK_CLOSE_BRACKET);
		keys.add(KeyEvent.VK_DEAD_TILDE);
		keys.add(KeyEvent.VK_DEAD_GRAVE);
		keys.add(KeyEvent.VK_DOLLAR);
		keys.add(KeyEvent.VK_EURO_SIGN);
		keys.add(KeyEvent.VK_QUOTE);
		keys.add(KeyEvent.VK_QUOTEDBL);
		keys.add(KeyEvent.VK_PERIOD);

		keys.add(KeyEvent.VK_SCROLL_LOCK);
		keys.add(KeyEvent.VK_CAPS_LOCK);
		keys.add(KeyEvent.VK_NUM_LOCK);

		// navigation and editing keys
		keys.add(KeyEvent.VK_PAGE_UP);
		keys.add(KeyEvent.VK_PAGE_DOWN);
		keys.add(KeyEvent.VK_CLEAR);
		keys.add(KeyEvent.VK_PAUSE);
		keys.add(KeyEvent.VK_END);
		keys.add(KeyEvent.VK_HOME);
		keys.add(KeyEvent.VK_DELETE);
		keys.add(KeyEvent.VK_INSERT);

		// numpad keys
		keys.add(KeyEvent.VK_NUMPAD0);
		keys.add(KeyEvent.VK_NUMPAD1);
		keys.add(KeyEvent.VK_NUMPAD2);
		keys.add(KeyEvent.VK_NUMPAD3);
		keys.add(KeyEvent.VK_NUMPAD4);
		keys.add(KeyEvent.VK_NUMPAD5);
		keys.add(KeyEvent.VK_NUMPAD6);
		keys.add(KeyEvent.VK_NUMPAD7);
		keys.add(KeyEvent.VK_NUMPAD8);
		keys.add(KeyEvent.VK_NUMPAD9);
		keys.add(KeyEvent.VK_ADD);
		keys.add(KeyEvent.VK_SUBTRACT);
		keys.add(KeyEvent.VK_DIVIDE);
		keys.add(KeyEvent.VK_MULTIPLY);
		keys.add(KeyEvent.VK_DECIMAL);

		return keys;
	}

	/**
	 * Unlike the scene handler, this AWT listener skips codes already listed. When the key code is
	 * 0, it stores the extended key code instead, and only if that is positive.
	 */
	@Override
	public void keyPressed(KeyEvent keyEvent) {
		if (keyEvent.getKeyCode() == 0) {
			int extraCode = keyEvent.getExtendedKeyCode();
			if (extraCode > 0) {
				buttons.add(extraCode);
				redrawSelectedButtons();
			}
		} else {
			if (!buttons.contains(keyEvent.getKeyCode())) {
				buttons.add(keyEvent.getKeyCode());
				redrawSelectedButtons();
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}

	/**
	 * Puts the dialog into edit mode and takes the action's key list as the shared buttons list,
	 * so keys added afterwards go into that list. A non-KeyPressAction argument fails with
	 * ClassCastException. It relies on the duration field that the constructor has already built.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		this.isEditing = true;
		this.buttons = ((KeyPressAction) editAction).getKeysToPress();
		this.duration = ((KeyPressAction) editAction).getPressDuration();
		this.durationTextfield.setText(duration + "");
		redrawSelectedButtons();
	}

}
