/*
 * Screen view that joins a PageManageView and a PageButtonFieldView. Page work (visual refresh,
 * new page, saving a touch object, deleting, deselecting, unloading) goes to the manage view.
 * Select all, copy and paste go straight to the button field.
 */
package app.mainscreen.views.pages;

import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.mainscreen.MainStage;
import app.mainscreen.views.BaseMainScreenView;

/**
 * The Pages tab: the page bar (PageManageView) above the button grid (PageButtonFieldView),
 * with the page settings (PageInfoView) at the side.
 */
public class PagesView extends BaseMainScreenView {

	/**
	 * Kept so handleKeyDelete can read currentSelectedPageToEdit; it is also handed to the manage
	 * view.
	 */
	private final MainStage ref;
	private final PageButtonFieldView buttonField;
	private final PageManageView pageManageView;

	public PagesView(MainStage ref) {
		this.ref = ref;
		// Built first because PageManageView's constructor takes this button field.
		buttonField = new PageButtonFieldView();
		pageManageView = new PageManageView(ref, buttonField);

		getChildren().add(pageManageView);
		getChildren().add(buttonField);
	}

	public void connectInfoView(PageInfoView infoView) {
		// The two views are wired both ways: the manage view gets the info view, and the info view
		// gets the manage view as its parent.
		pageManageView.connectInfoView(infoView);
		infoView.connectParentView(pageManageView);
	}

	public void updateVisuals(boolean keepButtons) {
		pageManageView.updateVisuals(keepButtons);
	}

	@Override
	public void updateVisuals() {
		// The no-argument refresh passes keepButtons as false.
		updateVisuals(false);
	}

	public void setNewPage(String pagePath) {
		pageManageView.setNewPage(pagePath);
	}

	public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
		pageManageView.setAndSaveTouchObject(x, y, updatedTouchObject);
	}

	@Override
	public void handleSelectAll() {
		buttonField.selectAllButtons();
	}

	@Override
	public void handleCopy() {
		buttonField.copySelectedButtons();
	}

	@Override
	public void handlePaste() {
		buttonField.pasteSelectedButtons();
	}

	@Override
	public void handleKeyDelete() {
		TemplatePage page = PageManager.get().getPage(ref.currentSelectedPageToEdit);
		// Deleting runs only when the page being edited is found and has at least one selected
		// touch object. Otherwise the key press does nothing.
		if (page != null && !page.getSelectedTouchObjects().isEmpty()) {
			pageManageView.deleteSelectionButtons();
		}
	}

	@Override
	public void handleKeyEscape() {
		pageManageView.deselectAll();
	}

	@Override
	public void cleanup() {
		// The manage view is unloaded before the base class cleans up.
		pageManageView.unload();
		super.cleanup();
	}
}
