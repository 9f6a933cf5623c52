/*
 * Fixed information panel for the templates screen: a subtitle and a wrapped explanation text,
 * inside a panel styled with the current color scheme.
 */
package app.mainscreen.views.templates;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.views.BaseMainScreenView;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class TemplatesInfoView extends BaseMainScreenView {

	public TemplatesInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		// The color scheme is read once, when the panel is built, and set on the container, the
		// view and the title.
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());

		this.getStyleClass().add("generalTabBackground");
		this.setStyle(AppThemeManager.get().getCurrentColorScheme());

		Label title = new Label(Messages.getString("MainStage.sub_title_templates_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 0, 5));

		Label desc = new Label(Messages.getString("FlowTemplates.explain_text"));
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		// A fixed width of 170 gives the wrapped text a width to break at.
		JavaFXUtils.setNodeExactWidth(desc, 170);
		VBox.setMargin(desc, new Insets(10, 10, 20, 15));
		container.getChildren().add(desc);

		this.getChildren().add(container);

		this.setPadding(new Insets(16, 16, 16, 16));
	}

	@Override
	public void cleanup() {
		// Children are removed before the base class cleanup runs.
		this.getChildren().clear();
		super.cleanup();
	}

}
