/*
 * Builds an undecorated window where the user assembles a key combination for a KeyPressActionV2
 * by clicking on-screen buttons for the raw keys of a chosen keyboard layout, then enters a press
 * duration. Clicks append to the buttons list, and redrawSelectedButtons mirrors that list as "A +
 * B" chips. Changing the layout in the combo box saves the layout code in Pref and refills the key
 * pane. On save, the list and duration either replace the contents of the action given to setData
 * or go into a new action handed to the parent, and the window hides. setData must be called after
 * construction, because it writes to the duration field that the constructor creates.
 */
package app.categories.input.stages;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.KeyPressActionV2;
import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.objects.LanguageKeyboardInfo;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.RawKeyUtils;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * Lets the user pick raw (low-level) keys of a keyboard layout and a press duration for a {@link KeyPressActionV2}.
 */
public class AddKeyPressActionV2Stage extends Stage {

	private static final int STAGE_WIDTH = 800;

	/**
	 * Anonymous handlers below refer to the window through ref and stage, since inside them this
	 * means the handler.
	 */
	private AddKeyPressActionV2Stage ref = this;

	private Stage parent;
	private HBox selectedKeys;
	private Label noKeysSelected;
	private TextField durationTextfield;
	private ComboBox<LanguageKeyboardInfo> keyboardLocaleSelector;
	private FlowPane vks;

	/**
	 * Scene coordinates of the last mouse press, so that a drag keeps the clicked point under the
	 * cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	private Stage stage = this;
	/**
	 * The layout code passed to RawKeyUtils; the constructor replaces 0 with the code stored in
	 * Pref.
	 */
	private int languageCode = 0;
	private int duration = 100;

	/**
	 * For storing the selected keys
	 */
	private ArrayList<RawKeyInfo> buttons;

	/**
	 * Picks the save path: true only after setData, which then updates editAction instead of
	 * creating a new action.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;

	public AddKeyPressActionV2Stage(Stage parent, Object[] args) {
		this.parent = parent;
		this.buttons = new ArrayList<RawKeyInfo>();

		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		BorderPane root = new BorderPane();

		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Only text that is not an integer is rejected; the message shows and the window
				// stays open with its selection kept.
				int time = 0;
				try {
					time = Integer.parseInt(durationTextfield.getText().trim());
				} catch (NumberFormatException nfe) {
					MessageUtil.showInfoMessage(Messages.getString("AddKeyPressActionFrame.message_duration_invalid"));
					return;
				}

				if (isEditing) {
					((KeyPressActionV2) editAction).setKeysToPress(new ArrayList<RawKeyInfo>());
					for (RawKeyInfo key : buttons) {
						((KeyPressActionV2) editAction).addKeyValue(key);
					}
					((KeyPressActionV2) editAction).setPressDuration(time);
					// Only these two parent types are told about the change; for any other parent
					// the edit is made but no reload is asked for.
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).reloadActionsAndEvents();
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).reloadActionsAndEvents();
					}
				} else {
					KeyPressActionV2 action = new KeyPressActionV2();
					for (RawKeyInfo key : buttons) {
						action.addKeyValue(key);
					}
					action.setPressDuration(time);
					// With any other parent the new action is built but not handed on, and the
					// window still hides.
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
				}

				ref.hide();
			}
		}));
		root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddKeyPressActionV2Stage.Title")));
		root.setLeft(getLeftControls());
		stageContainer.getChildren().add(root);

		int height = 800;

		Scene scene = new Scene(stageContainer, STAGE_WIDTH, height);
		// Keys are chosen with the on-screen buttons, not captured from the keyboard, so a key
		// press outside a text field only shows a hint; Escape closes the window without saving.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				} else if (!(event.getTarget() instanceof TextField)) {
					MessageUtil.showInfoMessage(Messages.getString("AddKeyPressActionFrame.you_need_to_use_the_button"));
				}
			}
		});
		setScene(scene);

		setDraggable(root);
	}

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
				// Example: a press at scene (100, 20) followed by a drag to screen (600, 400)
				// moves the window to (500, 380).
				stage.setX(event.getScreenX() - xOffset);
				stage.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private BorderPane getLeftControls() {
		BorderPane layout = new BorderPane();

		Label keyPressInfo = new Label(Messages.getString("AddKeyPressActionV2Stage.msg_full_explanation"));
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
		keyBox.setPrefHeight(70);
		keyBox.setMaxHeight(70);
		keyBox.setMinHeight(70);
		keyBox.setPrefWidth(STAGE_WIDTH);
		keyBox.setMaxWidth(STAGE_WIDTH);
		keyBox.setMinWidth(STAGE_WIDTH);

		selectedKeys = new HBox(20);
		selectedKeys.setAlignment(Pos.CENTER);

		keyBox.getChildren().add(selectedKeys);

		btnCon.getChildren().add(keyBox);

		noKeysSelected = new Label(Messages.getString("KeyPress.msg_no_keys_selected"));
		selectedKeys.getChildren().add(noKeysSelected);

		HBox buttonBox = new HBox();
		Button btnClear = new Button("Clear");
		btnClear.getStyleClass().add("StandardInframeButton");
		btnClear.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				buttons.clear();
				selectedKeys.getChildren().clear();
				selectedKeys.getChildren().add(noKeysSelected);
			}
		});
		buttonBox.getChildren().add(btnClear);
		HBox.setMargin(btnClear, new Insets(10, 10, 10, 20));

		btnCon.getChildren().add(buttonBox);

		BorderPane keyBoardActions = new BorderPane();

		HBox durationBox = new HBox(10);
		durationBox.setAlignment(Pos.CENTER_LEFT);
		Label durationLbl = new Label(Messages.getString("KeyPress.duration"));
		durationLbl.getStyleClass().add("StandardLabel");
		durationBox.getChildren().add(durationLbl);
		durationTextfield = new TextField();
		durationTextfield.getStyleClass().add("StandardTextfield");
		durationTextfield.setPrefWidth(60);
		durationTextfield.setMaxWidth(60);
		durationTextfield.setText(duration + "");
		durationBox.getChildren().add(durationTextfield);
		Label msLbl = new Label("ms");
		msLbl.getStyleClass().add("StandardLabel");
		durationBox.getChildren().add(msLbl);
		BorderPane.setMargin(durationBox, new Insets(0, 20, 0, 20));
		keyBoardActions.setLeft(durationBox);

		Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>> cellBuilder = new Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>>() {
			@Override
			public ListCell<LanguageKeyboardInfo> call(ListView<LanguageKeyboardInfo> p) {
				// One factory serves both the drop-down rows and, through call(null), the button
				// cell, so the selected layout shows the same flag and title.
				return new ListCell<LanguageKeyboardInfo>() {
					@Override
					protected void updateItem(LanguageKeyboardInfo item, boolean empty) {
						super.updateItem(item, empty);
						setStyle("-fx-background-color: #3e3e3e;");

						if (item != null && !empty) {
							setGraphic(new ImageView(ImagePool.get().getImage("flags/" + item.getIcon(), 32, 32)));
							setText(item.getTitle());
						} else {
							setGraphic(null);
						}
					}
				};
			}
		};

		keyboardLocaleSelector = new ComboBox<LanguageKeyboardInfo>();
		keyboardLocaleSelector.setButtonCell(cellBuilder.call(null));
		keyboardLocaleSelector.setCellFactory(cellBuilder);
		// When a layout is chosen, the code is kept for fillAvailableKeys and stored in Pref, so
		// the next window opens on it.
		keyboardLocaleSelector.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (keyboardLocaleSelector.getValue() != null) {
					LanguageKeyboardInfo selected = keyboardLocaleSelector.getValue();

					languageCode = selected.getLangCode();
					Pref.get().setKeyboardLocale(selected.getLangCode());
					// loadSelectedKeyboardLocale below calls setValue, which fires this handler
					// before vks is created at the end of getLeftControls; the null check skips
					// the refill then, and the key pane is filled later by the explicit
					// fillAvailableKeys call.
					if (vks != null) {
						fillAvailableKeys();
					}
				}
			}
		});
		fillKeyboardLocales();
		// Must come after fillKeyboardLocales and before loadSelectedKeyboardLocale, because the
		// item is matched by this code. If no item matches, the combo box stays empty, but the
		// keys are still filled for the stored code.
		languageCode = Pref.get().getKeyboardLocale();
		loadSelectedKeyboardLocale();

		BorderPane.setMargin(keyboardLocaleSelector, new Insets(0, 20, 0, 20));
		keyboardLocaleSelector.setStyle("-fx-border-width: 1px;" + "\t-fx-border-color: #666666;" + "\t-fx-background-color: #2a2a2a;" + "\t-fx-text-fill: #ffffff;" + "-fx-pref-height: 42px;");
		keyBoardActions.setRight(keyboardLocaleSelector);

		btnCon.getChildren().add(keyBoardActions);

		layout.setCenter(btnCon);

		vks = new FlowPane(Orientation.HORIZONTAL, 10, 10);
		vks.getStyleClass().add("KeyPressButtonContainer");
		vks.setMaxWidth(1000);
		vks.setPrefWidth(1000);
		fillAvailableKeys();

		ScrollPane vksContainer = new ScrollPane();
		vksContainer.setContent(vks);
		vksContainer.setFitToWidth(true);
		vksContainer.setFitToHeight(false);
		vksContainer.setMaxWidth(STAGE_WIDTH);
		vksContainer.setPrefWidth(STAGE_WIDTH);
		vksContainer.setMaxHeight(440);
		vksContainer.setPrefHeight(440);

		layout.setBottom(vksContainer);

		return layout;
	}

	private void fillKeyboardLocales() {
		keyboardLocaleSelector.getItems().clear();

		// The first argument is the layout code passed to RawKeyUtils and stored in Pref; the
		// items are listed in display order, not in code order.
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(0, Messages.getString("keyboard.international"), "US.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(3, Messages.getString("keyboard.spanish"), "ES.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(2, Messages.getString("keyboard.german"), "DE.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(1, Messages.getString("keyboard.french"), "FR.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(7, Messages.getString("keyboard.dutch"), "NL.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(12, Messages.getString("keyboard.portugese"), "PT.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(4, Messages.getString("keyboard.danish"), "DK.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(5, Messages.getString("keyboard.finnish"), "FI.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(6, Messages.getString("keyboard.swedish"), "SE.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(11, Messages.getString("keyboard.norwegian"), "NO.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(8, Messages.getString("keyboard.belgium"), "BE.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(9, Messages.getString("keyboard.canadian_french"), "CA.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(10, Messages.getString("keyboard.italian"), "IT.png"));
	}

	private void loadSelectedKeyboardLocale() {
		// The whole list is scanned; if several items shared a code, the last one would be
		// selected.
		for (LanguageKeyboardInfo info : keyboardLocaleSelector.getItems()) {
			if (info.getLangCode() == languageCode) {
				keyboardLocaleSelector.setValue(info);
			}
		}
	}

	/**
	 * Fills the pane (vks) with the raw keys of the selected keyboard layout
	 */
	private void fillAvailableKeys() {
		// Clearing first means a layout change replaces the pane instead of appending to it; the
		// keys already selected from another layout stay in buttons.
		vks.getChildren().clear();
		for (final RawKeyInfo key : RawKeyUtils.getRawKeysForCountry(languageCode)) {
			Button keycodeButton = new Button(key.getName());
			keycodeButton.getStyleClass().add("StandardInframeButton");
			keycodeButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// The same RawKeyInfo is appended on every click, so clicking a key twice puts
					// it in the combination twice, in click order.
					buttons.add(key);
					redrawSelectedButtons();
				}
			});

			vks.getChildren().add(keycodeButton);
		}
	}

	protected void redrawSelectedButtons() {
		// noKeysSelected is a single Label instance that is shown again whenever the list is
		// empty; clearing first ensures it is never added twice.
		selectedKeys.getChildren().clear();

		if (buttons.isEmpty()) {
			selectedKeys.getChildren().add(noKeysSelected);
			return;
		}

		// The "+" goes before every key except the first: Ctrl, Shift, A gives the five nodes Ctrl
		// + Shift + A.
		boolean isFirst = true;
		for (RawKeyInfo key : buttons) {
			if (!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				selectedKeys.getChildren().add(plus);
			} else {
				isFirst = false;
			}
			Button keycodeButton = new Button(key.getName());
			keycodeButton.getStyleClass().add("KeyPressSelectedButton");

			selectedKeys.getChildren().add(keycodeButton);
		}
	}

	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		this.isEditing = true;
		// Copies the action's keys into a new list, so clicks and Clear change only this window
		// until save writes them back.
		this.buttons = new ArrayList<RawKeyInfo>(((KeyPressActionV2) editAction).getKeysToPress());
		this.duration = ((KeyPressActionV2) editAction).getPressDuration();
		this.durationTextfield.setText(duration + "");
		redrawSelectedButtons();
	}
}
