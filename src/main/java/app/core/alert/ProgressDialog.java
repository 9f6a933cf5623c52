package app.core.alert;

import app.core.themes.AppThemeManager;
import app.utils.JavaFXUtils;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A small window with a message and a running progress bar, shown while a long task runs.
 * The caller sets owner and modality, shows it, and ends it with {@link #closeStage()}.
 */
public class ProgressDialog extends Stage {

	private ProgressDialog(Stage owner, String message) {
		initStyle(StageStyle.UNDECORATED);

		StackPane container = new StackPane();
		JavaFXUtils.applyBaseStyling(container, this);
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());

		Label label = new Label(message);
		label.setStyle("-fx-text-fill: #ffffff;");
		label.setWrapText(true);
		ProgressBar bar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
		bar.setPrefWidth(300);

		VBox box = new VBox(15, label, bar);
		box.setAlignment(Pos.CENTER);
		box.setPadding(new Insets(25));
		box.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");
		container.getChildren().add(box);
		setScene(new Scene(container, 360, 120));

		if (owner != null) {
			setOnShown(event -> {
				setX(owner.getX() + (owner.getWidth() - getWidth()) * 0.5);
				setY(owner.getY() + (owner.getHeight() - getHeight()) * 0.5);
			});
		}
	}

	public static ProgressDialog newInstance(Stage owner, String message) {
		return new ProgressDialog(owner, message);
	}

	/**
	 * Closes the dialog (from any thread).
	 */
	public void closeStage() {
		if (Platform.isFxApplicationThread()) {
			close();
		} else {
			Platform.runLater(this::close);
		}
	}
}
