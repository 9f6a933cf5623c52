/*
 * Builds a themed information panel for custom states. It holds a title, a wrapped description and
 * a bordered hyperlink that opens a tutorial page in the web browser. cleanup clears the panel's
 * children before the base class cleanup.
 */
package app.mainscreen.views.customstates;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.views.BaseMainScreenView;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class CustomStateInfoView extends BaseMainScreenView {
	
	public CustomStateInfoView() {

			// wrap the whole info view inside a layout container
			VBox container = new VBox();
			container.getStyleClass().add("panel");

			// The current colour scheme is applied as an inline style to the container, the view
			// and the title when they are built. Nothing shown here reapplies it after a later
			// theme change.
			container.setStyle(AppThemeManager.get().getCurrentColorScheme());

			this.getStyleClass().add("generalTabBackground");
			
			this.setStyle(AppThemeManager.get().getCurrentColorScheme());
						
			Label title = new Label(Messages.getString("MainStage.sub_title_values_info"));
			title.getStyleClass().add("panelSubTitle");
			title.setStyle(AppThemeManager.get().getCurrentColorScheme());
			container.getChildren().add(title);
			VBox.setMargin(title, new Insets(0,0,0,5));
			
			Label desc = new Label(Messages.getString("GlobalStates.description"));
			desc.setStyle("-fx-text-fill: white;");
			desc.setWrapText(true);
			// A fixed width gives the wrapped label a bound to break lines against, instead of
			// letting it grow to the full text width.
			JavaFXUtils.setNodeExactWidth(desc, 180);
			VBox.setMargin(desc, new Insets(10, 15, 20, 15));
			container.getChildren().add(desc);
			
			Hyperlink link = new Hyperlink();
			link.setStyle("	-fx-text-fill: #ffffff;"
					+ "	-fx-font-size: 12;"
					+ "	-fx-padding: 4 10 4 10;"
					+ "-fx-border-color: #5f5f5f;"
					+ "-fx-border-size: 1px;"
					+ "-fx-border-radius: 6px;");
			link.setText("Open Tutorial");
			link.setOnAction(new EventHandler<ActionEvent>() {
		
				@Override
				public void handle(ActionEvent e) {
					// Runs only when the user activates the link, and hands the page to
					// Tools.openWebsite.
					Tools.openWebsite("https://www.app-site.example/blog/post/tutorials/using-values.php");
				}
			});
			
			container.getChildren().add(link);
			VBox.setMargin(link, new Insets(0,0,20, 15));
		
			getChildren().add(container);
			
			setPadding(new Insets(16, 16, 16, 16));
	}
	
	@Override
	public void cleanup() {
		// Detaches this view's nodes before the base class runs its own cleanup.
		this.getChildren().clear();
		super.cleanup();
	}
}
