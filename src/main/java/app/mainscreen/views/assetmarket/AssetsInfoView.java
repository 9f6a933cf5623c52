/*
 * Builds the static side panel for the asset market: a title, a welcome text, an explanation and a
 * link that opens the asset website in the browser. All of the content sits in one themed panel
 * VBox inside 16 pixels of padding.
 */
package app.mainscreen.views.assetmarket;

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

public class AssetsInfoView extends BaseMainScreenView {
	
	public AssetsInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		// The current theme's color scheme is applied as inline style to the view, the panel and
		// the title so they follow the active theme.
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		Label title = new Label(Messages.getString("MainStage.sub_title_assets_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		
		Label desc2 = new Label(Messages.getString("AssetsMarket.welcome_message"));
		desc2.setStyle("-fx-text-fill: white;");
		// The width is fixed at 180 so wrapping breaks lines inside the narrow panel.
		JavaFXUtils.setNodeExactWidth(desc2, 180);
		desc2.setWrapText(true);
		container.getChildren().add(desc2);
		VBox.setMargin(desc2,new Insets(10,10,20,10));
		
		Label desc = new Label(Messages.getString("AssetsInfo.explain_text"));
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(desc, 180);
		VBox.setMargin(desc,new Insets(10,10,20,10));
		container.getChildren().add(desc);
		
		Hyperlink link = new Hyperlink();
		link.setStyle("\t-fx-text-fill: #ffffff;"
				+ "\t-fx-font-size: 12;"
				+ "\t-fx-padding: 4 10 4 10;"
				+ "-fx-border-color: #5f5f5f;"
				+ "-fx-border-size: 1px;"
				+ "-fx-border-radius: 6px;");
		link.setText(Messages.getString("AssetsMarket.label_button_more_assets_link"));
		// The handler listens for the action event, so both a click and keyboard activation open
		// the site.
		link.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				Tools.openWebsite("https://www.assets-vendor.example/assetsdb/index.php");
			}
		});
		container.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 0, 20, 10));

		getChildren().add(container);
		setPadding(new Insets(16,16,16,16));
	}

	@Override
	public void cleanup() {
		getChildren().clear();
		super.cleanup();
	}
	
}
