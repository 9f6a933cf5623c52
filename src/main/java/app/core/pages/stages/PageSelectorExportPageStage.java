/*
 * Shows an undecorated dialog where the user picks which kinds of page data to export (values,
 * flows, external images, audio and text files) and types a name. The constructor builds the
 * option switches and name field at the top and the cancel and confirm buttons at the bottom. The
 * confirm handler reads each switch at click time and passes the name and five flags to the
 * OnExportRequestResult callback. The stage closes after either button and also whenever it loses
 * focus.
 */
package app.core.pages.stages;

import app.core.views.Switch;
import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PageSelectorExportPageStage extends Stage
{

	private final int DEFAULT_MARGIN = 20;

	private int width = 300;
	private int height = 350;

	/**
	 * Initial states for the five switches; they are only read when getOptions builds the
	 * switches, so the dialog always opens with every option on.
	 */
	private boolean addValues = true;
	private boolean addFlows = true;
	private boolean addExternalImages = true;
	private boolean addExternalAudio = true;
	private boolean addExternalTextFiles = true;

	private OnExportRequestResult listener;

	private Switch valuesSwitch;
	private Switch flowsSwitch;
	private Switch externalImagesSwitch;
	private Switch externalAudioSwitch;
	private Switch externalTextSwitch;
	
	private TextField nameField;

	public PageSelectorExportPageStage(int width, int height, OnExportRequestResult listener)
	{
		this.width = width;
		this.height = height;
		this.listener = listener;

		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		BorderPane root = new BorderPane();
		root.setTop(getOptions());
		root.setBottom(getActions());
		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, width, height);
		setScene(scene);

		// ChangeListener receives (observable, oldValue, newValue), so the second argument is the
		// previous focus state: true means focus was just lost, and the dialog closes without
		// calling onCancel.
		focusedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean onHidden, Boolean onShown)
			{
				if (onHidden)
				{
					close();
				}
			}
		});
	}

	private HBox getActions()
	{
		final int BUTTON_WIDTH = (int) (width * 0.35);
		// With width 300, BUTTON_WIDTH is 105 and OFFSET is 90 - 20 - 20 = 50; the row then fills
		// exactly 50 + 105 + 20 + 105 + 20 = 300 pixels, with OFFSET acting as left padding that
		// pushes both buttons right.
		final int OFFSET = (int) (width * 0.3) - DEFAULT_MARGIN - 20;
		HBox container = new HBox();
		JavaFXUtils.setNodeExactWidth(container, width);

		Button btnCancel = new Button(Messages.getString("General_cancel"));
		btnCancel.setStyle("-fx-background-color: #333333;-fx-text-fill: #ffffff;");
		btnCancel.setOnAction((ActionEvent event) ->
		{
			if (listener != null)
			{
				listener.onCancel();
			}
			close();
		});
		container.getChildren().add(btnCancel);
		JavaFXUtils.setNodeExactWidth(btnCancel, BUTTON_WIDTH);
		HBox.setMargin(btnCancel, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, OFFSET));

		Button btnCreate = new Button(Messages.getString("General_add"));
		btnCreate.setStyle("-fx-background-color: #708090;-fx-text-fill: #ffffff;");
		// nameField and the switches are assigned by getOptions, which the constructor calls
		// before the stage can be shown, so they are set by the time a click arrives.
		btnCreate.setOnAction((ActionEvent event) ->
		{
			String name = nameField.getText();
			// A missing or empty name leaves the dialog open and sends nothing, so the user can
			// type a name and press again.
			if (Tools.isNullOrEmpty(name))
			{
				return;
			}
			
			System.out.println("***Saving***");
			System.out.println("Export Values: " + (valuesSwitch.getState() ? "Yes" : "No"));
			System.out.println("Export Flows: " + (flowsSwitch.getState() ? "Yes" : "No"));
			System.out.println("Export External images: " + (externalImagesSwitch.getState() ? "Yes" : "No"));
			System.out.println("Export External audio: " + (externalAudioSwitch.getState() ? "Yes" : "No"));
			System.out.println("Export External text: " + (externalTextSwitch.getState() ? "Yes" : "No"));

			if (listener != null)
			{
				listener.onExportRequest(name, valuesSwitch.getState(), flowsSwitch.getState(), externalImagesSwitch.getState(), externalAudioSwitch.getState(), externalTextSwitch.getState());
			}
			close();
		});
		container.getChildren().add(btnCreate);
		JavaFXUtils.setNodeExactWidth(btnCreate, BUTTON_WIDTH);
		HBox.setMargin(btnCreate, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN / 2, 0));

		return container;
	}

	private Node getOptions()
	{
		VBox container = new VBox();
		// Reserves the height above the button row: with height 350 this is 350 - 10 - 40 = 300
		// pixels, leaving 50 for the buttons at the bottom.
		JavaFXUtils.setNodeExactHeight(container, height - DEFAULT_MARGIN / 2 - DEFAULT_MARGIN * 2);

		addLabel(container, Messages.getString("PageSelector.export_explain"));
		valuesSwitch = addOption(container, Messages.getString("PageSelector.export_values_label"), addValues);
		flowsSwitch = addOption(container, Messages.getString("PageSelector.export_flows_label"), addFlows);
		externalImagesSwitch = addOption(container, Messages.getString("PageSelector.export_external_images_label"), addExternalImages);
		externalAudioSwitch = addOption(container, Messages.getString("PageSelector.export_external_audio_label"), addExternalAudio);
		externalTextSwitch = addOption(container, Messages.getString("PageSelector.export_external_texts_label"), addExternalTextFiles);
		addLabel(container, Messages.getString("PageSelector.lbl_name"));
		nameField = new TextField();
		nameField.getStyleClass().add("StandardTextfield");
		JavaFXUtils.setNodeExactWidth(nameField, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
		container.getChildren().add(nameField);
		VBox.setMargin(nameField, new Insets(DEFAULT_MARGIN / 2, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

		return container;
	}

	private Switch addOption(VBox parent, String lblText, boolean initialValue)
	{
		BorderPane container = new BorderPane();

		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-text-fill: #ffffff;");
		container.setLeft(lbl);

		// The change callback does nothing; each switch's value is pulled with getState when the
		// confirm button is pressed instead of being tracked as it changes.
		Switch sw = new Switch(new Switch.SwitchListener()
		{
			@Override
			public void onValueChanged(boolean newValue)
			{

			}
		});
		sw.setState(initialValue);
		container.setRight(sw);

		parent.getChildren().add(container);
		VBox.setMargin(container, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		return sw;
	}

	private Label addLabel(VBox parent, String lblText)
	{
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-text-fill: #ffffff;");
		lbl.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
		VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		parent.getChildren().add(lbl);
		return lbl;
	}

	/**
	 * Receives the dialog's outcome: onExportRequest on confirm with a non-empty name, onCancel
	 * only from the cancel button.
	 */
	public interface OnExportRequestResult
	{
		void onExportRequest(String name, boolean exportValues, boolean exportFlows, boolean exportExternalImages, boolean exportExternalAudio, boolean exportExternalText);
		void onCancel();

	}

}
