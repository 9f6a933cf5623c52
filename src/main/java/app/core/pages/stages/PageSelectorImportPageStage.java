/*
 * Inspects a page archive chosen for import, shows what it contains and lets the user choose which
 * parts to bring in. The constructor shows a loading indicator and schedules processImportFile,
 * which scans the zip entries into the found* fields and then hands showSummary to the JavaFX
 * thread. showSummary replaces the indicator with one switch per kind of content, on when that
 * content exists and disabled when it doesn't. The import button reads the switches, shows a
 * second indicator, runs ApiUtils.importPageV2 on the archive and reports its summary to the
 * listener on the JavaFX thread before closing.
 */
package app.core.pages.stages;

import app.core.api.ApiUtils;
import app.core.objects.ImportPageSummary;
import app.core.views.Switch;
import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageSelectorImportPageStage extends Stage
{

	private final int DEFAULT_MARGIN = 20;

	private int width = 300;
	private int height = 300;

	private File importFile;
	private OnImportRequestResult listener;
	private BorderPane root;

	private Switch valuesSwitch;
	private Switch flowsSwitch;
	private Switch externalImagesSwitch;
	private Switch externalAudioSwitch;
	private Switch externalTextSwitch;

	/**
	 * Results of the archive scan, written by processImportFile and read by showSummary; they keep
	 * these defaults for any kind of entry the archive lacks or if the scan stops early.
	 */
	private String foundPageName = "";
	private int foundValues = 0;
	private int foundFlows = 0;
	private boolean foundExternalImages = false;
	private boolean foundExternalAudio = false;
	private boolean foundExternalTextfiles = false;

	public PageSelectorImportPageStage(int width, int height, File importFile, OnImportRequestResult listener)
	{
		this.width = width;
		this.height = height;
		this.listener = listener;
		this.importFile = importFile;

		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		root = new BorderPane();
		root.setTop(getLoadIndicator(Messages.getString("PageSelector.import_processing")));
		root.setBottom(getActions());
		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, width, height);
		setScene(scene);

		// The second argument is the old focus value, so true means focus was just lost; the
		// dialog then closes without calling any listener method.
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

		// The scan is scheduled 100 ms later instead of run inline, so the constructor returns
		// with the loading indicator already in place.
		Tools.runDelayed(100, () ->
		{
			processImportFile();
		});
	}

	private Node getLoadIndicator(String message)
	{
		VBox container = new VBox();

		ProgressIndicator loader = new ProgressIndicator();
		container.getChildren().add(loader);
		VBox.setMargin(loader, new Insets(DEFAULT_MARGIN * 2, 0, 0, 0));

		Label lbl = new Label(message);
		lbl.setStyle("-fx-text-fill: #ffffff");
		lbl.setAlignment(Pos.CENTER);
		lbl.setPrefWidth(width);
		container.getChildren().add(lbl);
		VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN / 2, 0, 0, 0));

		return container;
	}

	private void processImportFile()
	{
		byte[] buffer = new byte[1024];
		String str;
		try
		{
			FileInputStream fis = new FileInputStream(importFile);
			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry ze = zis.getNextEntry();

			while (ze != null)
			{
				String fileName = ze.getName();

				// Backslashes in entry names become the platform separator here, so the "misc" +
				// File.separator and last-separator checks below also match such names; for
				// example misc\logo.png becomes misc/logo.png.
				if (OSUtils.isMacOs())
				{
					fileName = fileName.replace("\\", File.separator);
				}

				// Read States
				if (fileName.contains("states.json"))
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					int len;
					// read returns -1 at the end of the current entry, so this loop collects
					// exactly this entry's bytes; the 1024-byte buffer is reused for every entry.
					while ((len = zis.read(buffer)) > 0)
					{
						out.write(buffer, 0, len);
					}

					str = out.toString("UTF-8");
					if (str != null)
					{
						JSONObject newStates = new JSONObject(str);
						JSONArray states = newStates.getJSONArray("states");
						// Only the number of items in the states array is kept, for display; a
						// later entry whose name also contains states.json overwrites the count.
						foundValues = states.length();
					}
				}

				// Read flows
				else if (fileName.contains("flows.json"))
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					int len;
					while ((len = zis.read(buffer)) > 0)
					{
						out.write(buffer, 0, len);
					}

					str = out.toString("UTF-8");
					if (str != null)
					{
						JSONObject newFlows = new JSONObject(str);
						JSONArray flows = newFlows.getJSONArray("flows");
						foundFlows = flows.length();
					}
				}
				// Read external images
				else if (fileName.contains("misc" + File.separator) && (fileName.toLowerCase().contains(".png") || fileName.toLowerCase().contains(".jpg") || fileName.toLowerCase().contains(".gif")))
				{
					foundExternalImages = true;
				}
				// Read external audio
				else if (fileName.contains("misc" + File.separator) && (fileName.toLowerCase().contains(".mp3") || fileName.toLowerCase().contains(".wav")))
				{
					foundExternalAudio = true;
				}
				// Read external text files
				else if (fileName.contains("misc" + File.separator) && (fileName.toLowerCase().contains(".txt") || fileName.toLowerCase().contains(".rtf")))
				{
					foundExternalTextfiles = true;
				}
				// find page object to get name
				else if (fileName.toLowerCase().contains(".tml"))
				{
					// The page name is the entry name after its last separator with .tml removed:
					// pages/Intro.tml gives Intro, and a name without a separator is used whole.
					// With several .tml entries the last one wins.
					if (fileName.lastIndexOf(File.separator) > -1)
					{
						foundPageName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
					}
					else
					{
						foundPageName = fileName;
					}
					foundPageName = foundPageName.replace(".tml", "");
				}

				zis.closeEntry();
				ze = zis.getNextEntry();

				// Each entry adds a 10 ms pause, so an archive of 500 entries takes at least 5
				// seconds to scan.
				Thread.sleep(10);
			}

			zis.closeEntry();
			zis.close();
			fis.close();
		}
		catch (IOException | InterruptedException ex)
		{

		}

		// Reached after a full scan and also after an I/O failure or interrupt, which are ignored,
		// so the summary shows whatever was found before the scan stopped; showSummary changes the
		// scene graph, hence runLater.
		Platform.runLater(() ->
		{
			showSummary();
		});
	}

	private void showSummary()
	{
		VBox container = new VBox();

		addLabel(container, Messages.getString("Import.how_to_use_import_explanation"));
		addSummaryTextEntry(container, Messages.getString("General.page"), foundPageName);
		valuesSwitch = addSummaryEntry(container, Messages.getString("MainStage.title_global_states"), foundValues + "");
		// Every switch below follows the same rule: disabled when nothing of its kind was found,
		// otherwise switched on, so by default everything present in the archive is imported.
		if (foundValues == 0)
		{
			valuesSwitch.setDisable(true);
		}
		else
		{
			valuesSwitch.setState(true);
		}
		
		flowsSwitch = addSummaryEntry(container, Messages.getString("MainStage.title_flow_templates"),  foundFlows + "");
		if (foundFlows == 0)
		{
			flowsSwitch.setDisable(true);
		}
		else
		{
			flowsSwitch.setState(true);
		}

		externalImagesSwitch = addSummaryEntry(container, Messages.getString("Import.external_images"), "");
		if (!foundExternalImages)
		{
			externalImagesSwitch.setDisable(true);
		}
		else
		{
			externalImagesSwitch.setState(true);
		}

		externalAudioSwitch = addSummaryEntry(container, Messages.getString("Import.external_audio"), "");
		if (!foundExternalAudio)
		{
			externalAudioSwitch.setDisable(true);
		}
		else
		{
			externalAudioSwitch.setState(true);
		}

		externalTextSwitch = addSummaryEntry(container, Messages.getString("Import.external_text_files"), "");
		if (!foundExternalTextfiles)
		{
			externalTextSwitch.setDisable(true);
		}
		else
		{
			externalTextSwitch.setState(true);
		}

		// Replacing the top node removes the loading indicator; from here on externalTextSwitch,
		// assigned last above, is non-null, which the import button checks.
		root.setTop(container);
	}

	private Switch addSummaryEntry(VBox parent, String description, String value)
	{
		HBox container = new HBox();
		VBox.setMargin(container, new Insets(DEFAULT_MARGIN, 0, 0, DEFAULT_MARGIN));

		Switch sw = new Switch((newValue) ->
		{

		});
		container.getChildren().add(sw);
		JavaFXUtils.setNodeExactWidth(sw, 35);

		Label desc = new Label(description);
		desc.setStyle("-fx-text-fill: #ffffff");
		container.getChildren().add(desc);
		HBox.setMargin(desc, new Insets(3, 0, 0, DEFAULT_MARGIN));
		// The description takes the width left after the 35-pixel switch, the 70-pixel value and
		// three margins: with width 300 that is 300 - 35 - 70 - 60 = 135.
		JavaFXUtils.setNodeExactWidth(desc, width - 35 - 70 - DEFAULT_MARGIN - DEFAULT_MARGIN - DEFAULT_MARGIN);

		Label val = new Label(value);
		val.setAlignment(Pos.CENTER_RIGHT);
		val.setStyle("-fx-text-fill: #ffffff");
		container.getChildren().add(val);
		JavaFXUtils.setNodeExactWidth(val, 70);
		HBox.setMargin(val, new Insets(3, DEFAULT_MARGIN / 2, 0, 0));

		parent.getChildren().add(container);
		return sw;
	}

	private void addSummaryTextEntry(VBox parent, String description, String value)
	{
		BorderPane container = new BorderPane();
		VBox.setMargin(container, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

		Label desc = new Label(description);
		desc.setStyle("-fx-text-fill: #ffffff");
		container.setLeft(desc);
		BorderPane.setMargin(desc, new Insets(3, 0, 0, 0));

		Label val = new Label(value);
		val.setAlignment(Pos.CENTER_RIGHT);
		val.setStyle("-fx-text-fill: #ffffff");
		container.setRight(val);
		BorderPane.setMargin(val, new Insets(3, 0, 0, 0));

		parent.getChildren().add(container);
	}

	private HBox getActions()
	{
		final int BUTTON_WIDTH = (int) (width * 0.35);
		// Same geometry as the export dialog: with width 300 the buttons are 105 wide and OFFSET
		// is 50, so the row fills 50 + 105 + 20 + 105 + 20 = 300.
		final int OFFSET = (int) (width * 0.3) - DEFAULT_MARGIN - DEFAULT_MARGIN;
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

		Button btnCreate = new Button(Messages.getString("MainFrame.MenuItem_import_page"));
		btnCreate.setStyle("-fx-background-color: #708090;-fx-text-fill: #ffffff;");
		btnCreate.setOnAction((ActionEvent event) ->
		{
			// externalTextSwitch is the last switch created in showSummary, so null means the scan
			// hasn't finished and none of the five switches exist yet; the click is then ignored.
			if (externalTextSwitch == null)
			{
				return;
			}
			System.out.println("***Saving***");
			System.out.println("Export Values: " + (valuesSwitch.getState() ? "Yes" : "No"));
			System.out.println("Export Flows: " + (flowsSwitch.getState() ? "Yes" : "No"));
			System.out.println("Export External images: " + (externalImagesSwitch.getState() ? "Yes" : "No"));
			System.out.println("Export External audio: " + (externalAudioSwitch.getState() ? "Yes" : "No"));
			System.out.println("Export External text: " + (externalTextSwitch.getState() ? "Yes" : "No"));

			// States are copied into locals, which the delayed task below captures, so the import
			// uses the choices as they were at click time.
			boolean exportValues = (valuesSwitch.getState());
			boolean exportFlows = (flowsSwitch.getState());
			boolean exportExternalImages = (externalImagesSwitch.getState());
			boolean exportExternalAudio = (externalAudioSwitch.getState());
			boolean exportExternalText = (externalTextSwitch.getState());

			// Show load message
			root.setTop(getLoadIndicator(Messages.getString("PageSelector.importing_selected_data")));

			// Start import process
			Tools.runDelayed(100, () ->
			{
				// The summary reaches the listener through runLater, since the listener and
				// close() act on the JavaFX scene.
				ImportPageSummary summary = ApiUtils.importPageV2(importFile, exportValues, exportFlows, exportExternalImages, exportExternalAudio, exportExternalText);

				Platform.runLater(() ->
				{
					if (listener != null)
					{
						listener.OnImportSucces(summary);
					}
					close();
				});
			});
		});
		container.getChildren().add(btnCreate);
		JavaFXUtils.setNodeExactWidth(btnCreate, BUTTON_WIDTH);
		HBox.setMargin(btnCreate, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN / 2, 0));

		return container;
	}

	private Label addLabel(VBox parent, String lblText)
	{
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-text-fill: #ffffff;");
		lbl.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
		// Top margin is 20 - 5 = 15 pixels, a little tighter than the 20 used by the other rows.
		VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN - DEFAULT_MARGIN / 4, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		parent.getChildren().add(lbl);
		return lbl;
	}

	/**
	 * OnImportSucces is called only after importPageV2 returns; onCancel only from the cancel
	 * button, not when the dialog closes on focus loss.
	 */
	public interface OnImportRequestResult
	{
		void OnImportSucces(ImportPageSummary summary);
		void onCancel();
	}

}
