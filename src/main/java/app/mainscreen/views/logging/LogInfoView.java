/*
 * Builds the logging side panel, whose controls write straight through to the shared Logger
 * singleton. The level and tag pickers each set their value and persist the log settings on every
 * selection change, and a checkbox toggles plugin logging. Each picker is filled and given its
 * listener before its start value is read from the logger. A nearly invisible 8x8 button at the
 * bottom clears the log and posts a RefreshLogMsg so the log view reloads.
 */
package app.mainscreen.views.logging;

import app.core.logging.LogLevel;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.views.BaseMainScreenView;
import app.mainscreen.views.logging.msg.RefreshLogMsg;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class LogInfoView extends BaseMainScreenView {
	
	private CheckBox logPluginInstance;
	private ComboBox<String> logTagCombobox;
	private ComboBox<LogLevel> loglevelCombobox;
	
	/**
	 * Constructor
	 */
	public LogInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		Label title = new Label("Logging Info");
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		
		Label desc = new Label(Messages.getString("Logs.explain_text"));
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(desc, 180);
		VBox.setMargin(desc, new Insets(10, 10, 20, 10));
		container.getChildren().add(desc);
		
		Label lblLogLevel = new Label(Messages.getString("LogInfoView.current_log_level"));
		lblLogLevel.setStyle("-fx-text-fill: white;");
		lblLogLevel.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(lblLogLevel, 180);
		VBox.setMargin(lblLogLevel, new Insets(20, 10, 10, 10));
		container.getChildren().add(lblLogLevel);
		
		loglevelCombobox = new ComboBox<LogLevel>();
		loglevelCombobox.getStyleClass().add("StandardComboBox");
		loglevelCombobox.setPrefWidth(180);
		loglevelCombobox.setMaxWidth(180);
		loglevelCombobox.setMinWidth(180);
			// Exactly three level choices are offered, taken from the Logger constants.
			loglevelCombobox.getItems().add(Logger.LOG_LEVEL_ALL);
			loglevelCombobox.getItems().add(Logger.LOG_LEVEL_ERROR_ONLY);
			loglevelCombobox.getItems().add(Logger.LOG_LEVEL_NON_ERROR_ONLY);
			loglevelCombobox.getSelectionModel().selectedItemProperty().addListener(
		            (observable, oldValue, newValue) -> {
		            	Logger.get().setLogLevel(newValue);
		            	Logger.get().saveLogSettings();
	            	}
	        );
			// Set after the listener is attached, so this first selection also runs it: the
			// current level is written back to the logger and the settings are saved once during
			// construction.
			loglevelCombobox.setValue(Logger.get().getLogLevel());
			VBox.setMargin(loglevelCombobox, new Insets(0, 10, 10, 10));
		container.getChildren().add(loglevelCombobox);
		
		Label lblLogTag = new Label(Messages.getString("Logs.label_log_sections"));
		lblLogTag.setStyle("-fx-text-fill: white;");
		lblLogTag.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(lblLogTag, 180);
		VBox.setMargin(lblLogTag, new Insets(20, 10, 10, 10));
		container.getChildren().add(lblLogTag);
		
		logTagCombobox = new ComboBox<String>();
		logTagCombobox.getStyleClass().add("StandardComboBox");
		logTagCombobox.setPrefWidth(180);
		logTagCombobox.setMaxWidth(180);
		logTagCombobox.setMinWidth(180);
			// The tag list is copied once here; tags the logger gains later will not appear until
			// the panel is rebuilt.
			logTagCombobox.getItems().addAll(Logger.get().getHighlightTags());
			logTagCombobox.getSelectionModel().selectedItemProperty().addListener(
		            (observable, oldValue, newValue) -> {
		            	Logger.get().setLogTag(newValue);
		            	Logger.get().saveLogSettings();
	            	}
	        );
			// As with the level picker, this initial selection passes through the listener and
			// saves the settings.
			logTagCombobox.setValue(Logger.get().getLogTag());
			VBox.setMargin(logTagCombobox, new Insets(0, 10, 10, 10));
		container.getChildren().add(logTagCombobox);
		
		logPluginInstance = new CheckBox(Messages.getString("Logs.checkbox_label_include_plugin_logs"));
		logPluginInstance.setOnAction(new EventHandler<ActionEvent>() {

		    @Override
		    public void handle(ActionEvent event) {
		    	Logger.get().changePluginLogging(logPluginInstance.isSelected());
		    }
		});
		container.getChildren().add(logPluginInstance);
		// setSelected does not fire onAction, so showing the current setting here does not call
		// changePluginLogging.
		logPluginInstance.setSelected(Logger.get().isLoggingPluginFeedback());
		VBox.setMargin(logPluginInstance, new Insets(0, 10, 10, 10));
		
		VBox cheatBox = new VBox();
		// This empty box takes all spare vertical space, pushing the hidden button to the bottom
		// of the panel.
		VBox.setVgrow(cheatBox, Priority.ALWAYS);
		container.getChildren().add(cheatBox);
		
		// invisible button that clears the log
		Button hiddenButton = new Button();
		hiddenButton.setStyle(
				"-fx-background-color: transparent;"
		);
		// The log is cleared first; the posted message then makes any registered LogView reread
		// the now-cleared file.
		hiddenButton.setOnAction(event -> {
			Logger.get().clearLogManually();
			PubSub.get().post(new RefreshLogMsg());
		});
		// Together with the transparent background, the 8x8 size keeps the button nearly invisible
		// while still clickable.
		JavaFXUtils.setButtonSize(hiddenButton, 8 , 8);
		container.getChildren().add(hiddenButton);

		getChildren().add(container);
		setPadding(new Insets(16, 16, 16, 16));
	}

	@Override
	public void cleanup() {
		getChildren().clear();
		super.cleanup();
	}
}
