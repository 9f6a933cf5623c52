/*
 * Builds a static side panel with a localized title and a wrapped description, both styled from
 * the current theme's colour scheme. Its only state is its child nodes, which cleanup removes
 * before delegating to the base class.
 */
package app.mainscreen.views.guidesandhelp;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.views.BaseMainScreenView;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class GuidesAndHelpInfoView extends BaseMainScreenView {
	
	/**
	 * Constructor
	 */
	public GuidesAndHelpInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		Label title = new Label(Messages.getString("MainStage.sub_title_guide_and_help_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		
		Label desc = new Label(Messages.getString("GuidesAndHelp.explain_text"));
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		// A fixed width of 180 makes the wrapped text break at that width instead of widening the
		// panel, matching the other side panels.
		JavaFXUtils.setNodeExactWidth(desc, 180);
		VBox.setMargin(desc, new Insets(10, 10, 20, 10));
		container.getChildren().add(desc);

		getChildren().add(container);
		setPadding(new Insets(16, 16, 16, 16));
	}

	@Override
	public void cleanup() {
		getChildren().clear();
		super.cleanup();
	}
}
