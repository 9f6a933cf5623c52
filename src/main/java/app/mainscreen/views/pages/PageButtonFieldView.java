/*
 * Draws a scaled preview of the connected device's button page and lets the user edit that page
 * with the mouse. updateVisuals builds a device frame and a screen pane from the window size and
 * the device resolution. updateButtons then works out cell sizes, margins and group offsets, and
 * addControlToView places one control per button origin, with bare placeholders in the other
 * cells. Each real control gets press, drag and release handlers that share this class's drag
 * fields: a short press and release opens an editor, a context menu or a selection toggle, while a
 * drag previews and then commits a move. Most edits are written to the TemplatePage, saved, and
 * often pushed through ConnectionManager before the view is redrawn.
 */
package app.mainscreen.views.pages;

import app.categories.navigation.GoToPageAction;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.HandleButtonPressThread;
import app.core.connection.multi.ConnectionManager;
import app.core.logging.Logger;
import app.core.objects.ButtonStyle;
import app.core.objects.GridLocation;
import app.core.objects.MultiSelectItem;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.tpcontrols.base.BaseControl;
import app.core.tpcontrols.slider.SliderView;
import app.core.views.BaseControlView;
import app.core.views.TouchButton;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.mainscreen.MainStage;
import app.mainscreen.msg.RequestChangePageMsg;
import app.upgrades.UpgradePopup;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.model.RgbGraphicsUpgradeModel;
import app.utils.ColorUtil;
import app.utils.FileUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.io.Files;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.ScaleTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.Duration;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Layout values are kept in fields that each redraw recomputes, so the mouse handlers and menus
 * always read the sizes and offsets from the latest updateButtons pass.
 */
public class PageButtonFieldView extends Pane {
	/**
	 * Holds every button control and placeholder. resetButtonField replaces it with a fresh pane
	 * on each redraw, so grid lookups scan only the controls of the current layout.
	 */
	private Pane previewDeviceScreen;
	/**
	 * Recreated on each redraw from the window size; supplies the field size, one-percent unit and
	 * frame offsets used by all position math.
	 */
	private PreviewDeviceData previewDevice;
	/**
	 * Side of a square cell in pixels: the smaller of buttonSizeWidth and buttonSizeHeight. It is
	 * used unless buttons are maximized.
	 */
	private int buttonSizeSquared;
	/**
	 * Largest cell width and height that fit the field with margins, computed in updateButtons.
	 * They can differ, which gives non-square cells.
	 */
	private int buttonSizeWidth;
	private int buttonSizeHeight;
	/**
	 * Cell size used for the control placed last: the square size, or the separate width and
	 * height when buttons are maximized. The drag handlers reuse these as the cell pitch.
	 */
	private int buttonSizeSingleColumnWidth;
	private int buttonSizeSingleRowHeight;
	private int buttonHorizontalExtraSpace; // extra spacing between buttons to fill the leftover space.
	private int buttonVerticalExtraSpace; // extra spacing between buttons to fill the leftover space.

	/**
	 * Pixel shift applied to the whole grid inside the screen pane, set by updateButtons to center
	 * the grid for the active group and maximize options.
	 */
	private int groupOffsetX = 0;
	private int groupOffsetY = 0;

	/**
	 * Indexed [x][y]. A cell is true when a placed button covers it, including the extra cells its
	 * column and row spans reach, so updateButtons draws a spanning button only from its top-left
	 * cell.
	 */
	private boolean[][] gridOccupation = new boolean[15][15]; // 15x15 maximum possible grid
	/**
	 * For each covered cell, the top-left cell of the button that covers it, and (-1,-1) where no
	 * button sits. startDragging uses it so that a press anywhere on a large button drags the
	 * button's origin.
	 */
	private GridLocation[][] base = new GridLocation[15][15]; // 15x15 maximum possible grid

	private Point mouseLocation = new Point();
	/**
	 * Screen point of the last press, compared with the release point by isMouseEventClicked.
	 */
	private Point originalMouseClickLocation = new Point(); // used to distinct Click from Mouse Drag.
	/**
	 * Set when a press starts a drag and cleared on release. The release handler commits a move
	 * only while it is set.
	 */
	private AtomicBoolean isSwappingButtons = new AtomicBoolean(false);

	/**
	 * Filled by the copy-selected actions and consumed by the paste-selected actions. It is kept
	 * after pasting, so the same group can be pasted again.
	 */
	private ArrayList<MultiSelectItem> multiCopiedButtons = new ArrayList<>(); // temporary stored Selected Buttons for multiple copy / paste

// Temporary variables used in Drag and Drop handling.
	private GridLocation originTouchButtonLocation = new GridLocation(-1,-1);
	/**
	 * Cell the dragged control was last drawn over. The drag handler rebuilds the neighbour
	 * preview only when the pointer reaches a different cell.
	 */
	private GridLocation previousDragLocation = new GridLocation(-1,-1);
	/**
	 * Offset from the pressed cell to the origin of the pressed button, added to every pointer
	 * cell while dragging so a large button keeps its grab point.
	 */
	private GridLocation dragCorrection = new GridLocation(0,0);
	/**
	 * Lowest and highest row-major indexes reached during the current drag. The preview resets
	 * translations across this whole range, including cells the pointer has already left.
	 */
	private int minDraggedButton;
	private int maxDraggedButton;
	/**
	 * Control moved with the pointer, plus a copy of its touch object taken at press time. The
	 * copy supplies the spans used to crop drop targets.
	 */
	private BaseControlView sourceDragTouchControl;
	private TouchObject sourceDragTouchObject;

	/**
	 * In-view clipboards for the context menu, kept between menus so a copy on one button can be
	 * pasted on another; null until the first copy. Actions and events are stored as JSON strings,
	 * so each paste builds new action objects.
	 */
	private ArrayList<String> clipboardActions = null;
	private ArrayList<String> clipboardEvents = null;
	private ButtonStyle clipboardButtonStyle = null;
	private TouchObject clipboardButton = null;

	/**
	 * Page shown in the preview, plus the orientation passed to the aspect-ratio calculation and
	 * the button margin in pixels from the last updateButtons.
	 */
	private TemplatePage currentPage;
	private int pageOrientation;
	private int currentButtonMargin;

	/**
	 * Entry point that sets the page and orientation. It must run before the no-argument overload,
	 * which reads currentPage without a null check.
	 */
	public void updateVisuals(int pageOrientation, TemplatePage currentPage ) {
		this.pageOrientation = pageOrientation;
		this.currentPage = currentPage;
		updateVisuals();
	}
	
	
	/**
	 * Rebuilds the whole preview in a fixed order: area size, device frame, new screen pane,
	 * background and graphics CSS, then the buttons. The steps after the frame depend on the pane
	 * that resetButtonField creates.
	 */
	public void updateVisuals() {
		this.getChildren().clear();

		// The area is the window size minus the fixed side width and the heights from
		// getHeightNonButtonField. For example, a 1400 by 900 window with no free message gives
		// 1114 by 708.
		previewDevice = new PreviewDeviceData(MainStage.ref.getWidth() - getWidthNonButtonField(), MainStage.ref.getHeight() - getHeightNonButtonField(), this.currentPage.getFieldMargin());
		JavaFXUtils.setControlSize(this, previewDevice.getAreaWidth(), previewDevice.getAreaHeight());

		// create a preview device depending on the device resolution, calculate black bar sizes
		previewDevice.updateAspectRatioByDeviceResolution(Api.deviceConnected.getDeviceButtonFieldWidth(),
		Api.deviceConnected.getDeviceButtonFieldHeight(), pageOrientation);

		// Render Black Border
		Pane previewDeviceBorderPane = new Pane();
		// The frame pane takes the full device size. Its border width is the device ridge, and its
		// corners use the device radius for both background and border.
		JavaFXUtils.setControlSize(previewDeviceBorderPane, previewDevice.getDeviceWidth(), previewDevice.getDeviceHeight());
		previewDeviceBorderPane.setStyle("-fx-background-radius: " + previewDevice.getDeviceRadius() + "px;"
		+"-fx-background-color: linear-gradient(to bottom, #323232, #1a1a1a);"
		+"-fx-border-color: #cecbd2;"
		+"-fx-border-width: " + previewDevice.getDeviceRidge() + "px;"
		+"-fx-border-radius: " + previewDevice.getDeviceRadius() + "px;");
		// The frame is placed at the centering offsets from previewDevice plus the common outer
		// offset; the screen pane later adds border and ridge to sit inside it.
		Pane.positionInArea(previewDeviceBorderPane, previewDevice.getOffsetHorizontal() + previewDevice.getOffset(), previewDevice.getOffsetVertical() + previewDevice.getOffset(),
		previewDevice.getDeviceWidth(), previewDevice.getDeviceHeight(),
		0, null, HPos.LEFT, VPos.TOP, true);
		this.getChildren().add(previewDeviceBorderPane);

		// Render Screen
		resetButtonField();


		// calculate Background color as color property or as Background image
		String backgroundColor = ColorUtil.getHexStringFromColor(this.currentPage.getBackgroundColor());
		String cssPreviewScreen = "";
		// A background name that is null or only whitespace means a plain color. Otherwise the
		// image at getImagePath is stretched to the field size, since preserveRatio is false, and
		// set as the pane background, and no color CSS is written.
		boolean hasBackgroundImage = this.currentPage.getBackgroundName() != null && !this.currentPage.getBackgroundName().trim().isEmpty();
		if(hasBackgroundImage) {
			File bgFile = new File(this.currentPage.getImagePath());
			BackgroundImage bgImage = new BackgroundImage(new Image(bgFile.toURI().toString(), previewDevice.getFieldWidth(), previewDevice.getFieldHeight(), false, true), BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, null, null);
			previewDeviceScreen.setBackground(new Background(bgImage));
		}
		else {
			// The color goes into the CSS string, which is applied after the graphics CSS below
			// has been appended.
			cssPreviewScreen += "-fx-background-color: " + backgroundColor + ";";
		}


		// Add CSS for Page background Graphics.
		switch(this.currentPage.getGraphicsUpgradeId()){
			// Edge graphics get the field size and the size of one cell, which is the field size
			// divided by the columns and rows. For example, an 800 by 480 field with 5 by 3 cells
			// gives 160 by 160. Blank upgrade data adds nothing.
			case 101: // edge graphics
				if(!this.currentPage.getGraphicsUpgradeData().trim().isEmpty()){
					JSONObject data = new JSONObject(this.currentPage.getGraphicsUpgradeData());
					cssPreviewScreen += EdgeGraphicsUpgradeModel.getPageBackgroundCss(data, previewDevice.getFieldWidth() / this.currentPage.getColumns(), previewDevice.getFieldHeight() / this.currentPage.getRows(), previewDevice.getFieldWidth(), previewDevice.getFieldHeight());
				}
			break;
			// The RGB animation receives the screen pane and the CSS built so far. Any non-blank
			// CSS it returns is appended before the style is applied.
			case 201: // rgb graphics
				if(!this.currentPage.getGraphicsUpgradeData().trim().isEmpty()){
					JSONObject data = new JSONObject(this.currentPage.getGraphicsUpgradeData());
					String retVal = RgbGraphicsUpgradeModel.createAndStartRgbAnimation(data, null, previewDevice.getFieldWidth(), previewDevice.getFieldHeight(), previewDeviceScreen, cssPreviewScreen);
					if(!retVal.trim().isEmpty()) cssPreviewScreen += retVal;
				}
			break;
			default:
		}

		// Render Background Color after Background Image or Graphics for overlay
		previewDeviceScreen.setStyle(cssPreviewScreen);


		// Render Button Field (grid)
		Pane.positionInArea(previewDeviceScreen, previewDevice.getOffsetHorizontal() + previewDevice.getOffset() + previewDevice.getDeviceBorder() + previewDevice.getDeviceRidge(), previewDevice.getOffsetVertical()+previewDevice.getOffset() + previewDevice.getDeviceBorder() + previewDevice.getDeviceRidge(),
		previewDevice.getFieldWidth(), previewDevice.getFieldHeight(),
		0, null, HPos.LEFT, VPos.TOP, true);
		// Added after the frame so it draws on top. Its position adds the device border and ridge
		// to the frame offsets so the field sits inside the frame.
		this.getChildren().add(previewDeviceScreen);

		// Buttons are built last because addControlToView adds them to the pane that
		// resetButtonField created above.
		updateButtons(false);
	}
	
	/**
	 * Needs previewDevice to be set, since the new pane takes the field size from it. Each old
	 * TouchButton gets destroy() before the old pane is cleared and dropped.
	 */
	private void resetButtonField(){
		if(previewDeviceScreen != null){
			for(Node node : previewDeviceScreen.getChildren()) {
				if(node instanceof TouchButton) {
					TouchButton btn = (TouchButton)node;
					btn.destroy();
				}
			}
			previewDeviceScreen.getChildren().clear();
			previewDeviceScreen.setBackground(null);
			previewDeviceScreen = null;
		}

		previewDeviceScreen = new Pane();
		JavaFXUtils.setControlSize(previewDeviceScreen, previewDevice.getFieldWidth(), previewDevice.getFieldHeight());
	}

	/**
	 * Clears the 15 by 15 occupancy and origin tables, then works out the margin, cell sizes and
	 * offsets for the page options. It then walks the page's cells to add a real control at each
	 * button origin and a placeholder everywhere else.
	 */
	private void updateButtons(boolean keepButtons){
		int columns = this.currentPage.getColumns();
		int rows = this.currentPage.getRows();

		// 15x15 is maximum grid, reset all fields
		for(int i = 0; i < 15; i++){
			for(int j = 0; j < 15; j++){
				gridOccupation[i][j] = false;
				base[i][j] = null;
				base[i][j] = new GridLocation(-1,-1);
			}
		}

		// calculate the size of the button
		float onePercent = (0.01f*Math.min(previewDevice.getFieldHeight(), previewDevice.getFieldWidth()));
		if(this.currentPage.getButtonMargin()>0){
			currentButtonMargin = Math.max(1, (int)(this.currentPage.getButtonMargin() * (double)onePercent));
		} else currentButtonMargin = 0;

		// reset button grid group offset. Used by maximizeButtons and shouldGroupButtons;
		groupOffsetX = 0;
		groupOffsetY = 0;

		double fieldMarginDoubled = previewDevice.getFieldMarginCalculated()*2; // we have 2 fieldMarginCalculated values left and right
		// Example with a calculated field margin of 10, a 9-pixel margin, 5 columns and 3 rows:
		// height (480-20-18)/3 = 147, width (800-20-36)/5 = 148, square 147.
		buttonSizeHeight = (int)( (previewDevice.getFieldHeight() - fieldMarginDoubled - (currentButtonMargin*(rows-1)) ) / rows);
		buttonSizeWidth = (int)( (previewDevice.getFieldWidth() - fieldMarginDoubled - (currentButtonMargin*(columns-1)) ) / columns);
		buttonSizeSquared = buttonSizeHeight < buttonSizeWidth ? buttonSizeHeight : buttonSizeWidth;

		// set space available for extra buttons space horizontally or/and vertically
		buttonHorizontalExtraSpace = 0; // extra spacing between buttons to fill the leftover space.
		buttonVerticalExtraSpace = 0; // extra spacing between buttons to fill the leftover space.

		// calculate the button group Offset
		if(!this.currentPage.shouldMaximizeButtons()){
			// Grouped square cells are centered. Continuing the example, the width total is
			// 147*5+36+20 = 791, leaving 9 and offset 4; the height total is 479, leaving 1 and
			// offset 0.
			if(this.currentPage.shouldGroupButtons()){
				// this calculates the offset of the position by calculating the square size (aspectratio 1:1) and centering that group horizontally and vertically
				int totalSize = (int)((buttonSizeSquared * columns) + (currentButtonMargin*(columns-1)) + fieldMarginDoubled);
				int rest = previewDevice.getFieldWidth() - totalSize;
				this.groupOffsetX=rest/2;

				totalSize = (int)((buttonSizeSquared * rows) + (currentButtonMargin*(rows-1)) + fieldMarginDoubled);
				rest = previewDevice.getFieldHeight() - totalSize;
				this.groupOffsetY=rest/2;
			}
			else{
				// Without grouping, the leftover width is spread over the gaps. A rest of 9 over 4
				// gaps gives 2 extra pixels per gap and an offset of (9-8)/2 = 0. With a single
				// column there is no gap, so the whole rest becomes the centering offset.
				int totalSize = (int)((buttonSizeSquared * columns) + (currentButtonMargin*(columns-1)) + fieldMarginDoubled);
				int rest = previewDevice.getFieldWidth() - totalSize;
				// calculate extra space per button
				if(columns>1) buttonHorizontalExtraSpace = rest/(columns-1);
				// center the space which is not exactly divisible by the amount of buttons and the total is then added as groupOffset
				this.groupOffsetX = (int)((rest - ((double)buttonHorizontalExtraSpace*(columns-1)) ) * 0.5);

				// do the same as above for the vertical dimension
				totalSize = (int)((buttonSizeSquared * rows) + (currentButtonMargin*(rows-1)) + fieldMarginDoubled);
				// Same computation for rows: a rest of 1 over 2 gaps gives 0 extra pixels per gap
				// and an offset of 0.
				rest = previewDevice.getFieldHeight() - totalSize;
				// calculate extra space per button
				if(rows>1) buttonVerticalExtraSpace = rest/(rows-1);
				// center the space which is not exactly divisible by the amount of buttons and the total is then added as groupOffset
				this.groupOffsetY = (int)((rest - (buttonVerticalExtraSpace*(double)(rows-1)) ) * 0.5);
			}
		}
		else if(!this.currentPage.shouldGroupButtons()){ // center the group (but nonsquared) horizontally and vertically, note: offset can also be negative so part of buttons are not visible at the end
			// Maximized cells use the separate width and height. Here 800-(20+740+36) = 4 gives an
			// offset of 2, and 480-479 = 1 gives 0. When both maximize and group are set, both
			// offsets stay 0.
			double leftOverX = (Math.ceil(previewDevice.getFieldWidth())-(fieldMarginDoubled+((double)(buttonSizeWidth)*columns)+((double)currentButtonMargin*(columns-1))));
			this.groupOffsetX += (int) (leftOverX*0.5);
			double leftOverY = (Math.ceil(previewDevice.getFieldHeight())-(fieldMarginDoubled+((double)(buttonSizeHeight)*rows)+((double)currentButtonMargin*(rows-1))));
			this.groupOffsetY += (int) (leftOverY*0.5);
		}

		// Rows are visited in order, left to right, so a spanning button's top-left cell is
		// reached before the cells it covers to the right and below. Those cells are then marked
		// occupied and get only placeholders.
		for(int y=0;y < rows;y++){
		for(int x=0;x < columns;x++){
			// Cells covered by a span and cells with no touch object both get a bare placeholder,
			// so each cell in the grid has a child that getTouchButton can find by its grid
			// position.
			if((this.gridOccupation[x][y] == false) && currentPage.getTouchObject(x,y) != null){
				// creates Buttons in the view based on their settings of ButtonWidth and Height
				int indx = Tools.gridLocationToIndex(new GridLocation(x,y), columns);
				addControlToView(currentPage.getTouchObject(x,y),x,y,currentButtonMargin,indx,currentPage);

				// set "non" available spaces
				for(int i=0;i < currentPage.getTouchObject(x,y).getSpanColumns();i++){
				for(int j=0;j < currentPage.getTouchObject(x,y).getSpanRows();j++){
					// Span cells past index 14 are skipped so the fixed 15 by 15 arrays are not
					// overrun.
					if((x+i<=14) && (y+j<=14)){ // 15 buttons max horizontally or vertically.
						gridOccupation[x+i][y+j] = true;
						base[x+i][y+j].x = x;
						base[x+i][y+j].y = y;
					}
				}}
			}else{ // occupied or empty cell, add a placeholder button.
				TouchButton newButton = new TouchButton();
				newButton.setGrid(x, y);
				previewDeviceScreen.getChildren().add(newButton);
			}
		}}
	}

	/**
	 * Fixed width taken off the window width to get the preview area.
	 */
	private int getWidthNonButtonField(){
		return 286; // width taken by the panels beside the button field
	}

	/**
	 * Example: 36+120+36 = 192 pixels, or 222 while a free message is showing.
	 */
	private int getHeightNonButtonField(){
		int infobar = 0; // wasted height used as information in the console
		int titlebar = 36; // normal Java/Operating System titlebar
		int bottomCon = 36; // size of buttons at the bottom of the frame
		int pageCon = 120; // tabs
		int checkbox = 0;
		int safeAreaForMessage = 0;
		if(MainStage.ref.isFreeMessageShowing()) safeAreaForMessage = 30;

		return titlebar + pageCon + bottomCon + infobar + checkbox + safeAreaForMessage;
	}

	/**
	 * Builds one control for a touch object, sizes it from the cell size and its spans, attaches
	 * the mouse and file-drop handlers, and positions it on the grid using margins and group
	 * offsets. Does nothing for a null touch object.
	 */
	private void addControlToView(TouchObject touchObject, int x, int y, int margin, int indx, TemplatePage page){
		if(touchObject == null) return; // nothing to draw

		BaseControlView tpControl = null; // can be a button or slider
		if(touchObject.getControlType() == BaseControl.TYPE_SLIDER) tpControl = new SliderView(); // slider control type
		else tpControl = new TouchButton(); // all other control types are shown as buttons.
		tpControl.setGrid(x, y);

		// calculate the button size
		this.buttonSizeSingleColumnWidth = this.buttonSizeSquared;
		this.buttonSizeSingleRowHeight = this.buttonSizeSquared;

		// optional advanced settings and calculate button sizes
		if(currentPage.shouldMaximizeButtons()){
			// Maximized pages use the full non-square cell size; otherwise the square size
			// applies.
			this.buttonSizeSingleColumnWidth = this.buttonSizeWidth;
			this.buttonSizeSingleRowHeight = this.buttonSizeHeight;
		}

		int thisButtonsWidth = buttonSizeSingleColumnWidth;
		int thisButtonsHeight = buttonSizeSingleRowHeight;
		// Each extra spanned column adds one cell plus a gap, clamped at the grid edge. For
		// example, a span of 3 at x=3 of 5 columns gives factor min(2,1) = 1, so the width is
		// 148+(148+9+2) = 307.
		if(touchObject.getSpanColumns() > 1){
			int max = (currentPage.getColumns()-(x+1));
			int factor = Math.min(touchObject.getSpanColumns()-1, max);
			thisButtonsWidth += factor * (thisButtonsWidth + margin + buttonHorizontalExtraSpace);
		}
		// Rows follow the same rule: the extra rows are limited by the rows left below y.
		if(touchObject.getSpanRows() > 1){
			int max = (currentPage.getRows()-(y+1));
			int factor = Math.min(touchObject.getSpanRows()-1, max);
			thisButtonsHeight += factor * (thisButtonsHeight + margin + buttonVerticalExtraSpace);
		}
		// The control draws itself at the computed size. It also gets the single-column width and
		// the current margin.
		tpControl.setVisualsFrom(touchObject, thisButtonsWidth, thisButtonsHeight, x, y, true, 1.0f, this.buttonSizeSingleColumnWidth, this.currentButtonMargin);

		// Pref, min and max sizes are all pinned, so the pane cannot resize the control away from
		// its computed size.
		tpControl.setPrefSize(thisButtonsWidth, thisButtonsHeight);
		tpControl.setMinSize(thisButtonsWidth, thisButtonsHeight);
		tpControl.setMaxSize(thisButtonsWidth, thisButtonsHeight);

		// A final local the anonymous handlers can capture; they use it to read the grid position
		// and to restyle this control.
		BaseControlView innerControlView = tpControl; // dummy wrapper for correct referencing on MouseEvent spawn.
		// A release either completes a click, chosen by mouse button and modifier keys, or, after
		// a drag, commits the move on the page. In both cases the drag locations are reset
		// afterwards.
		tpControl.setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				boolean isCtrlDown = event.isControlDown(); // command on Mac
				// On macOS the Command key (meta) takes the role of Ctrl for all modifier checks.
				if(OSUtils.isMacOs()) isCtrlDown = event.isMetaDown();

				// A release within the click threshold of the press counts as a click even if a
				// drag had started, so a small jitter does not move a button.
				boolean isClicked = isMouseEventClicked(event);
				if(isClicked){
					isSwappingButtons.set(false);
					GridLocation index = new GridLocation(innerControlView.getGridX(),innerControlView.getGridY());
					// Right click opens the per-button context menu at the pointer.
					if(event.getButton() == MouseButton.SECONDARY){
						showActionsOnButtonWithIndex(index.x, index.y, event);
					}
					else if(isCtrlDown){
						if(event.isShiftDown()){ // Directly go to Page if we have a button which goes to page and ctrl + shift + Left Mouse Click is followed.
							gotoPageIfButtonHasPageReference(index.x, index.y);
						}
						else{
							// Only the selection flag changes, so just this control is restyled at
							// its current size, without saving or a full redraw.
							TouchObject selectedObject = currentPage.getTouchObject(index.x, index.y);
							selectedObject.toggleSelected();
							innerControlView.setVisualsFrom(selectedObject, (int)innerControlView.getPrefWidth(), (int)innerControlView.getPrefHeight(), x, y, true, 1.0f, buttonSizeSingleColumnWidth, currentButtonMargin);
						}
					}
					else if(event.isAltDown()){ // Directly send the API commands from button script. (PRO Only)
						// Alt-click sends a press for this cell, with its x, y and the page path,
						// on a separate thread. This only happens when the upgrade warning returns
						// continue.
						int upgradeResult = UpgradePopup.showWarning(3, ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForTestingButtons()).setDetailedMessage(Messages.getString("ProUpgrade.msg_testing_buttons_needs_pro")), true, true);
						if(upgradeResult == UpgradePopup.RESULT_CONTINUE){
							JSONObject btnData = new JSONObject();
							btnData.put("x", index.x);
							btnData.put("y", index.y);
							HandleButtonPressThread thread = new HandleButtonPressThread(btnData, currentPage.getPath());
							thread.start();
						}
					}
					else {
						// A plain click opens the modal editor for this cell.
						showTouchObject(innerControlView, index.x, index.y);
					}
				}
				else if(isSwappingButtons.get() && !isCtrlDown){
					// Drag and Drop: move or reshuffle the dragged button to the drop location.
					isSwappingButtons.set(false);
					// The drop cell gets the same correction as during the drag and is then
					// cropped, so the dragged button's spans fit inside the grid.
					GridLocation targetLocation = getTouchButtonLocationByScreenLocation((int)event.getScreenX(), (int)event.getScreenY());
					targetLocation.x += dragCorrection.x;
					targetLocation.y += dragCorrection.y;

					targetLocation.cropX(0, currentPage.getColumns()-1, sourceDragTouchObject.getSpanColumns());
					targetLocation.cropY(0, currentPage.getRows()-1, sourceDragTouchObject.getSpanRows());

					// Both cells become row-major indexes. For example, with 5 columns, source
					// (2,0) is 2 and target (1,1) is 6.
					int childIndexTarget = targetLocation.y * currentPage.getColumns() + targetLocation.x;
					int childIndexSource = originTouchButtonLocation.y * currentPage.getColumns() + originTouchButtonLocation.x;

					// +1 when dropping later in the grid and -1 when dropping earlier. It sets the
					// direction of both walks below.
					int directionMultiplyer = 1;
					if(childIndexTarget < childIndexSource) directionMultiplyer = -1;

					// The touch object at the origin is read here, before any cell is overwritten.
					TouchObject source = currentPage.getTouchObject(originTouchButtonLocation);

					// An occupied target starts a reshuffle. The code looks for the first empty
					// cell going from the target back toward the source, then shifts the buttons
					// from that empty cell up to the target by one place, and finally puts the
					// source at the target.
					if(!getTouchButton(targetLocation).isUndefined()){ // target button is not empty, so we do a swap or reshuffle operation.
						// Example, source 2 and target 6: cells 5, 4 and 3 are checked in that
						// order. If 4 is empty, firstEmptyIndex becomes 4. If none is empty, it
						// stays at the source, which is then overwritten by the shift.
						int tmpIndex = childIndexTarget;
						int firstEmptyIndex = childIndexSource;
						while(tmpIndex != childIndexSource){
							int nextIndex = tmpIndex + (directionMultiplyer * -1);
							GridLocation nextLocation = getGridLocationByIndex(nextIndex);
							TouchObject next = currentPage.getTouchObject(nextLocation);
							if(next.isUndefined() == true){
								firstEmptyIndex = nextIndex;
								break;
							}
							tmpIndex = nextIndex;
						}

						// Reshuffle firstEmptyIndex to childIndexTarget
						tmpIndex = firstEmptyIndex;
						// Continuing the example with empty cell 4: cell 4 takes cell 5 and cell 5
						// takes cell 6, which frees the target for the source.
						while(tmpIndex != childIndexTarget){ // move all buttons one index, to be able to insert at the desired button index.
							int nextIndex = tmpIndex + (directionMultiplyer);
							GridLocation currentLocation = getGridLocationByIndex(tmpIndex);
							GridLocation nextLocation = getGridLocationByIndex(nextIndex);
							currentPage.updateTouchObject(currentLocation.x, currentLocation.y, currentPage.getTouchObject(nextLocation), true);
							tmpIndex += directionMultiplyer;
						}

						// Replace childIndexTarget
						currentPage.updateTouchObject(targetLocation.x, targetLocation.y, source);

						// Replace childIndexSource with new Button
						if(firstEmptyIndex != childIndexSource){
							// The source cell is outside the shifted chain in this case, so it is
							// cleared; when the chain started at the source, the shift has already
							// overwritten it.
							currentPage.updateTouchObject(originTouchButtonLocation.x, originTouchButtonLocation.y, new TouchObject(), true);
						}

						// A reshuffle can change many cells, so the whole page is pushed to the
						// device instead of single buttons.
						currentPage.save();
						ConnectionManager.get().updatePageOnDevice(currentPage);
					}
					else if(originTouchButtonLocation.x != targetLocation.x || originTouchButtonLocation.y != targetLocation.y){ // target button is empty, so we can do a direct swap.
						currentPage.updateTouchObject(targetLocation.x, targetLocation.y, source, true);
						currentPage.updateTouchObject(originTouchButtonLocation.x, originTouchButtonLocation.y, new TouchObject(), true);

						// Only the two affected cells are sent to the device, then the page is
						// saved.
						ConnectionManager.get().updateButton(currentPage, originTouchButtonLocation.x, originTouchButtonLocation.y);
						ConnectionManager.get().updateButton(currentPage, targetLocation.x, targetLocation.y);

						currentPage.save();
					}
					// A full redraw rebuilds every control from the page, which also drops the
					// preview translations left by the drag.
					updateVisuals();
				}

				// Reset all values.
				previousDragLocation = new GridLocation(-1, -1);
				// Fresh objects are assigned on every release, click or drag, so the next drag
				// starts from unset locations.
				originTouchButtonLocation = new GridLocation(-1, -1);

				event.consume();
			}
		});

		// A press records the screen point for click detection. It starts a drag unless Ctrl,
		// Command or the secondary button is held, which keeps those gestures free for selection
		// and the menu.
		tpControl.setOnMousePressed(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				originalMouseClickLocation.x = (int)event.getScreenX();
				originalMouseClickLocation.y = (int)event.getScreenY();

				boolean isCtrlDown = event.isControlDown(); // command on Mac
				if(OSUtils.isMacOs()) isCtrlDown = event.isMetaDown();
				if(!(isCtrlDown || event.isSecondaryButtonDown())){ // Disable Drag and Drop when Ctrl key is pressed.
					startDragging(event);
				}
				event.consume();
			}
		});

		// Moves the dragged control to the cell under the pointer. When the pointer reaches a new
		// cell, it also slides the neighbour buttons to preview where the reshuffle on release
		// would put them.
		tpControl.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				boolean isCtrlDown = event.isControlDown(); // command on Mac
				if(OSUtils.isMacOs()) isCtrlDown = event.isMetaDown();
				if((isCtrlDown || event.isSecondaryButtonDown())){ // Disable Drag and Drop when Ctrl key is pressed.
					event.consume();
					return;
				}

				// The pointer cell plus dragCorrection gives the cell the button's origin would
				// take.
				GridLocation index = getTouchButtonLocationByScreenLocation((int)event.getScreenX(), (int)event.getScreenY());
				index.x += dragCorrection.x;
				index.y += dragCorrection.y;

				// No control was found at press time, so there is nothing to move.
				if(sourceDragTouchControl == null) return;

				index.cropX(0, currentPage.getColumns()-1, sourceDragTouchObject.getSpanColumns());
				index.cropY(0, currentPage.getRows()-1, sourceDragTouchObject.getSpanRows());

				// Pitch of one grid step, the cell size plus margin and extra gap. It matches the
				// spacing used when the controls were placed.
				int moveX = (buttonSizeSingleColumnWidth + (margin + buttonHorizontalExtraSpace));
				int moveY = (buttonSizeSingleRowHeight + (margin + buttonVerticalExtraSpace));

				// Field margin in pixels from the page setting and the one-percent unit, as used
				// in addControlToView.
				int fieldMargin = (int)(currentPage.getFieldMargin()*previewDevice.getOnePercent());

				// Cell to pixel conversion, e.g. cell (2,1) with pitch 159 by 156, field margin 10
				// and group offset 0 lands at (328,166).
				int offsetx = index.x * moveX + fieldMargin;
				int offsety = index.y * moveY + fieldMargin;

				offsetx += groupOffsetX;
				offsety += groupOffsetY;

				// An unset location skips the move and preview.
				if(!index.isNotSet()){
					sourceDragTouchControl.setLayoutX(offsetx);
					sourceDragTouchControl.setLayoutY(offsety);

					// the intermediate buttons are moved around to preview where the dragged button will be dropped.
					if(!index.isSame(previousDragLocation) && !previousDragLocation.isNotSet()) {
						// Row-major indexes as on release. The visited range is widened so later
						// resets also reach cells the pointer has left.
						int childIndexTarget = index.y * currentPage.getColumns() + index.x;
						int childIndexSource = originTouchButtonLocation.y * currentPage.getColumns() + originTouchButtonLocation.x;
						if(childIndexTarget < minDraggedButton) minDraggedButton = childIndexTarget;
						if(childIndexTarget > maxDraggedButton) maxDraggedButton = childIndexTarget;
						// The preview range starts as the whole visited range and is cut at the
						// first empty cell between target and source, as on release.
						int lastSmallest = minDraggedButton;
						int lastHighest = maxDraggedButton;

						// Dragging forward: scan from the target down toward the source. The first
						// empty cell found becomes the lower bound, because buttons below it will
						// not shift.
						if(childIndexTarget > childIndexSource){
							for(int i=childIndexTarget;i > childIndexSource;i--){
								GridLocation btnLocation = getGridLocationByIndex(i);
								BaseControlView button = getTouchButton(btnLocation);
								if(button.isUndefined() == true){
									lastSmallest = i;
									break;
								}
							}
						}
						else if(childIndexTarget < childIndexSource){
							// Dragging backward: scan from the target up toward the source. The
							// first empty cell found becomes the upper bound.
							for(int i=childIndexTarget;i < childIndexSource;i++){
								GridLocation btnLocation = getGridLocationByIndex(i);
								BaseControlView button = getTouchButton(btnLocation);
								if(button.isUndefined() == true){
									lastHighest = i;
									break;
								}
							}
						}

						// An empty target means a direct move with no shifting, so every control's
						// translation is cleared.
						if(getTouchButton(index).isUndefined()){ // reset all button widgets to default state.
							// Scans row-major indexes 0 to 225, the 15 by 15 maximum. Indexes that
							// match no child give null and are skipped.
							for(int i=0;i < 226;i++){
								GridLocation btnLocation = getGridLocationByIndex(i);
								BaseControlView control = getTouchButton(btnLocation);
								if(control != null) control.resetTranslation();
							}
						}
						else{
							// Walks the preview range, checking only indexes inside the visited
							// range.
							for(int i=lastSmallest;i < lastHighest + 1;i++){
								GridLocation btnLocation = getGridLocationByIndex(i);
								BaseControlView button = getTouchButton(btnLocation);
								if(i >= minDraggedButton && i <= maxDraggedButton){
									// Cells outside the span between source and target return to
									// their own place.
									if((i<childIndexSource && i<childIndexTarget) || (i>childIndexSource && i>childIndexTarget)){
										button.resetTranslation();
									}else{
										// Cells between target and source slide one place toward
										// the source. For example, dragging from 5 back to 2 draws
										// cells 2, 3 and 4 at the positions of 3, 4 and 5. The
										// dragged source cell itself is excluded.
										if(childIndexSource > childIndexTarget){ // dragged backwards: shift buttons one place forward
											if(i < childIndexSource){
												GridLocation btnLocationForward = getGridLocationByIndex(i+1);
												int newX = btnLocationForward.x * moveX + fieldMargin + groupOffsetX;
												int newY = btnLocationForward.y * moveY + fieldMargin + groupOffsetY;
												button.moveTo(newX, newY);
											}
										}
										else if(childIndexSource < childIndexTarget){ // dragged forwards: shift buttons one place back
											// Dragging forward from 2 to 5 draws cells 3, 4 and 5
											// at the positions of 2, 3 and 4.
											if(i > childIndexSource){
												GridLocation btnLocationBack = getGridLocationByIndex(i-1);
												int newX = btnLocationBack.x * moveX + fieldMargin + groupOffsetX;
												int newY = btnLocationBack.y * moveY + fieldMargin + groupOffsetY;
												button.moveTo(newX, newY);
											}
										}
									}
								}
							}
						}
					}
					// Remembered so the preview is rebuilt only when the pointer reaches another
					// cell.
					previousDragLocation.copyFrom(index);
				}else{
					System.out.println("Target location is EMPTY");
				}
				event.consume();
			}
		});

		// Dropping an image file on a button can set it as that button's icon after a yes/no
		// prompt.
		tpControl.enableDrop();
		tpControl.setListener(new BaseControlView.DropListener() {
			@Override
			public void onFileDrop(String filepath) {
				// Accepts paths that contain .png, .jpg or .gif anywhere in the string.
				if(filepath.contains(".png") || filepath.contains(".jpg") || filepath.contains(".gif")){
					if(MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_would_you_use_dropped_file_as_new_icon_image_for_button"))){
						// The icon is set on a copy of the touch object and stored through
						// setAndSaveTouchObject, which also redraws the view.
						TouchObject copyOfOrigin = currentPage.getTouchObject(x,y).copy(false);
						// Only files outside the icons directory are imported into it.
						if(!filepath.contains(Api.getIconsDir())){
							boolean resizeIcon = true;
							String extension = ".png";
							if(filepath.toLowerCase().contains(".jpg")) extension = ".jpg";
							if(filepath.toLowerCase().contains(".gif")) {
								// GIFs are copied unchanged, so their animation frames are not
								// lost to resizing.
								extension = ".gif";
								resizeIcon = false;
							}

							// The icon name is the current time in milliseconds plus the
							// extension, e.g. 1700000000000.png, so each dropped file gets a fresh
							// name.
							String filename = new Date().getTime()+extension;
							String destinationPath = Api.getIconsDir() + File.separator + filename ;
							try {
								// PNG and JPG files are scaled to fit 128 by 128 and written as
								// ARGB images.
								if(resizeIcon == true) Thumbnails.of(filepath).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
								else Files.copy(new File(filepath), new File(destinationPath));
							} catch (IOException error) {
								destinationPath = "";
							}

							// Only the file name is stored on the button; the icons directory
							// supplies the path.
							copyOfOrigin.setImage(filename);
							setAndSaveTouchObject(x, y, copyOfOrigin);
						}
					}
				}
			}
		});
		
		// Added to the pane before positioning; positionInArea then sets its layout location
		// within that pane.
		previewDeviceScreen.getChildren().add(tpControl);

		// Position follows the same pitch as the drag handler: x times cell width plus margin and
		// extra gap, then field margin and group offset, e.g. x=2 gives 2*159+10 = 328.
		int offsetx = x * (buttonSizeSingleColumnWidth + (margin + buttonHorizontalExtraSpace));
		int offsety = y * (buttonSizeSingleRowHeight + (margin + buttonVerticalExtraSpace));

		int fieldMargin = (int)(currentPage.getFieldMargin()*previewDevice.getOnePercent());

		// set the position of the buttons, offset parameters are used for Group Buttons.
		offsetx += fieldMargin;
		offsety += fieldMargin;

		// offset of the group buttons when Maximize and or Group buttons is selected.
		offsetx += groupOffsetX;
		offsety += groupOffsetY;

		Pane.positionInArea(tpControl, offsetx, offsety,
		thisButtonsWidth, thisButtonsHeight,
		0, new Insets(0, 0, 0, 0), HPos.LEFT, VPos.TOP, true);
	}

	/**
	 * Builds a fresh context menu for the cell at each right click. The menu covers style and
	 * button copy and paste, group copy, paste and delete for selected buttons, actions and
	 * events, id, file import and export, and reset. The clipboards live in fields, so they
	 * survive between menus.
	 */
	protected void showActionsOnButtonWithIndex(int x, int y, MouseEvent mouseEvent) {
		final ContextMenu contextMenu = new ContextMenu();

		// Copy Button Style
		MenuItem copyStyle = new MenuItem();
		copyStyle.setText(Messages.getString("Button.copy_style"));
		copyStyle.setOnAction((event) -> {
			// Stores the style returned by the touch object; paste applies it to other buttons
			// later.
			clipboardButtonStyle = currentPage.getTouchObject(x,y).getButtonStyle();
		});
		contextMenu.getItems().addAll(copyStyle);

		// Paste Button Style
		MenuItem pasteStyle = new MenuItem();
		pasteStyle.setText(Messages.getString("Button.paste_style"));
		// Pasting a style writes a changed copy of the touch object. A full redraw follows only
		// when the style's spans differ, since spans change cell occupancy; otherwise only this
		// control is restyled.
		pasteStyle.setOnAction((event) -> {
			if(clipboardButtonStyle != null){
				boolean needsPageRefresh = false;
				TouchObject touchObject = currentPage.getTouchObject(x, y).copy(false);
				if( (touchObject.getSpanRows() != clipboardButtonStyle.getRowSpan()) || (touchObject.getSpanColumns() != clipboardButtonStyle.getColumnSpan())){
					needsPageRefresh = true;
				}
				touchObject.setButtonStyle(clipboardButtonStyle);
				touchObject.handleDifference(x, y, currentPage.getTouchObject(x, y), currentPage.getTitle());
				currentPage.updateTouchObject(x, y, touchObject);
				currentPage.save();
				BaseControlView btn = getTouchButton(new GridLocation(x,y));
				btn.setVisualsFrom(currentPage.getTouchObject(x,y), (int)btn.getButtonWidth(), (int)btn.getButtonHeight(), x, y, true, 1.0f, buttonSizeSingleColumnWidth, currentButtonMargin);
				if(needsPageRefresh) updateVisuals();
			}
		});
		contextMenu.getItems().addAll(pasteStyle);

		// Add a separator between Style copy/paste actions and button copy/paste actions
		contextMenu.getItems().add(new SeparatorMenuItem());


		// Copy Button
		MenuItem copyButton = new MenuItem();
		copyButton.setText(Messages.getString("Button.copy_button"));
		copyButton.setOnAction((event) -> {
			// Stores a copy of the touch object, so later edits to the button do not change the
			// clipboard.
			clipboardButton = currentPage.getTouchObject(x, y).copy(false);
		});
		contextMenu.getItems().addAll(copyButton);


		// Copy Selected Buttons
		if( currentPage.getSelectedTouchObjects().size() > 0 ){
			final int size = currentPage.getSelectedTouchObjects().size();
			MenuItem copyAllButton = new MenuItem();
			copyAllButton.setText("Copy " + size + " selected buttons" );
			copyAllButton.setOnAction((event) -> {
				multiCopiedButtons = currentPage.getSelectedTouchObjects();
				currentPage.deselectAll();
				updateVisuals();
			});
			contextMenu.getItems().addAll(copyAllButton);
		}


		// Paste Button
		MenuItem pasteButton = new MenuItem();
		pasteButton.setText(Messages.getString("Button.paste_button"));
		// Pastes a deep copy of the clipboard button, calls the copy's recreate methods, stores
		// it, pushes the cell to the device, saves and restyles the control. The clipboard keeps
		// its own copy for further pastes.
		pasteButton.setOnAction((event) -> {
			if(clipboardButton != null){
				TouchObject copy = clipboardButton.copy(true);
				copy.recreateImage();
				copy.recreateActionImages();
				copy.recreateId();
				copy.handleDifference(x, y, currentPage.getTouchObject(x, y), currentPage.getTitle());
				currentPage.updateTouchObject(x, y, copy);
				ConnectionManager.get().updateButton(currentPage, x, y);
				currentPage.save();
				BaseControlView btn = getTouchButton(new GridLocation(x,y));
				btn.setVisualsFrom(currentPage.getTouchObject(x,y), (int)btn.getButtonWidth(), (int)btn.getButtonHeight(), x, y, true, 1.0f, buttonSizeSingleColumnWidth, currentButtonMargin);
				if(btn.getButtonWidth() > 1 || btn.getButtonHeight() > 1){
					updateVisuals(); // Update view, when we need to recalculate where the place of the TouchButton is. Otherwise we might have a overlap.
				}
			}
		});
		contextMenu.getItems().addAll(pasteButton);


		// Paste Selected Buttons
		if( multiCopiedButtons.size() > 0 ){
			final int size = multiCopiedButtons.size();
			MenuItem pasteAllButton = new MenuItem();
			pasteAllButton.setText("Paste " + size + " copied buttons" );
			pasteAllButton.setOnAction((event) -> {
				currentPage.pasteMultiObjects(multiCopiedButtons);
				currentPage.deselectAll();
				updateVisuals();
				currentPage.save();
			});
			contextMenu.getItems().addAll(pasteAllButton);
		}


		// Add a separator between button copy/paste actions and copy/paste actions/events
		contextMenu.getItems().add(new SeparatorMenuItem());


		// Copy Actions and Events
		MenuItem copyActions = new MenuItem();
		copyActions.setText(Messages.getString("Button.copy_actions_events"));
		// Replaces both clipboards with the JSON form of each action and event, so a button with
		// none empties them.
		copyActions.setOnAction((event) -> {
			clipboardActions = new ArrayList<>();
			clipboardEvents = new ArrayList<>();
			TouchObject btn = currentPage.getTouchObject(x, y);
			if(btn.getActions().size() > 0) {
				for(BaseAction action : btn.getActions()) {
					clipboardActions.add(action.toJsonString());
				}
			}
			if(btn.getEvents().size() > 0) {
				for(BaseAction action : btn.getEvents()) {
					clipboardEvents.add(action.toJsonString());
				}
			}
		});
		contextMenu.getItems().addAll(copyActions);


		// Paste Actions and Events
		MenuItem pasteActions = new MenuItem();
		pasteActions.setText(Messages.getString("Button.paste_actions_events"));
		// Appends the clipboard entries to the target's existing actions and events; nothing
		// already on the button is removed. Each entry is parsed into a new object.
		pasteActions.setOnAction((event) -> {
			TouchObject btn = currentPage.getTouchObject(x, y);
			if(clipboardActions != null){
				for(String actionString : clipboardActions) {
					btn.addAction(ActionFactory.getActionFromJsonString(actionString));
				}
			}
			if(clipboardEvents != null){
				for(String actionString : clipboardEvents) {
					btn.addEvent(ActionFactory.getActionFromJsonString(actionString));
				}
			}
			btn.recreateActionImages();
			currentPage.save();
		});
		contextMenu.getItems().addAll(pasteActions);


		// copy Button ID to Clipboard
		MenuItem copyButtonId = new MenuItem();
		copyButtonId.setText(Messages.getString("Button.copy_button_id"));
		// Puts the button id on the system clipboard through AWT, so it can be pasted into other
		// applications.
		copyButtonId.setOnAction((event) -> {
			TouchObject btn = currentPage.getTouchObject(x, y);

			StringSelection stringSelection = new StringSelection(btn.getId());
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, stringSelection);
		});
		contextMenu.getItems().addAll(copyButtonId);


		// Add a separator between button copy/paste actions and button import/export actions
		contextMenu.getItems().add(new SeparatorMenuItem());


		// Import Button From File (tpb)
		MenuItem importButton = new MenuItem();
		importButton.setText(Messages.getString("Button.import_button"));
		importButton.setOnAction((event) -> {
			showImportButtonDialog(x, y);
		});
		contextMenu.getItems().addAll(importButton);


		// Export Button To File (tpb)
		MenuItem exportButton = new MenuItem();
		exportButton.setText(Messages.getString("Button.export_button"));
		exportButton.setOnAction((event) -> {
			showExportButtonDialog(x, y);
		});
		contextMenu.getItems().addAll(exportButton);


		// Add a separator between button copy/paste actions and Deletion action
		contextMenu.getItems().add(new SeparatorMenuItem());


		// Delete / Reset Button
		MenuItem delButton = new MenuItem();
		delButton.setText(Messages.getString("Button.delete_button"));
		delButton.setStyle("-fx-text-fill: #ff0000;");
		// After confirmation, the control shrinks to zero over 500 ms. The reset happens in the
		// animation's finish handler, so the page changes only after the animation ends.
		delButton.setOnAction((event) -> {
			final GridLocation index;
			index = new GridLocation(x, y);
			if(MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_reset_button"))){
				ScaleTransition removeButton = new ScaleTransition();
				removeButton.setNode(getTouchButton(index));
				removeButton.setFromX(1.0);
				removeButton.setFromY(1.0);
				removeButton.setToX(0.0);
				removeButton.setToY(0.0);
				removeButton.setDuration(new Duration(500));
				removeButton.setOnFinished(new EventHandler<ActionEvent>() {
					@Override public void handle(ActionEvent event) {
						// Spans are read before the reset, so the check uses the button's size
						// from before deletion. A spanning button needs a full redraw to bring
						// back the cells it covered.
						boolean shouldUpdateFullPage = currentPage.getTouchObject(index).getSpanColumns() > 1 || currentPage.getTouchObject(index).getSpanRows() > 1;
						currentPage.getTouchObject(index).resetToDefault(index.x, index.y, currentPage.getTitle());
						ConnectionManager.get().updateButton(currentPage, x, y);
						currentPage.save();
						BaseControlView btn = getTouchButton(index);
						btn.toDefault();
						// The same control is reused for the reset button, so its scale is
						// restored from the animation's zero.
						btn.setScaleX(1);
						btn.setScaleY(1);
						if(shouldUpdateFullPage) updateVisuals();
						else btn.setVisualsFrom(currentPage.getTouchObject(index), (int)btn.getButtonWidth(), (int)btn.getButtonHeight(), x, y, true, 1.0f, buttonSizeSingleColumnWidth, currentButtonMargin);
					}
				});
				removeButton.playFromStart();
			}
		});
		contextMenu.getItems().addAll(delButton);


		// Delete Selected Buttons
		if( currentPage.getSelectedTouchObjects().size() > 0 ){
			final int size = currentPage.getSelectedTouchObjects().size();
			MenuItem delSelectedButton = new MenuItem();
			delSelectedButton.setText("Delete " + size + " selected buttons" );
			delSelectedButton.setStyle("-fx-text-fill: #ff0000;");
			delSelectedButton.setOnAction((event) -> {
				if(MessageUtil.showYesNoMessage(Messages.getString("MultiSelect.are_you_sure_to_delete_all_selected_buttons"))){
					for(MultiSelectItem item : currentPage.getSelectedTouchObjects()){
						GridLocation loc = item.getLocation();
						currentPage.getTouchObject(loc).resetToDefault(loc.x, loc.y, currentPage.getTitle());
					}
					currentPage.save();
					currentPage.deselectAll();
					updateVisuals();
				}
			});
			contextMenu.getItems().addAll(delSelectedButton);
		}


		// The menu opens at the pointer's screen position and is owned by the main stage.
		contextMenu.setX(mouseEvent.getScreenX());
		contextMenu.setY(mouseEvent.getScreenY());
		contextMenu.show(MainStage.ref); // shows the context menu.
	}

	/**
	 * A click means the pointer moved less than 4 pixels on both axes since the press. For
	 * example, a press at (100,100) and release at (103,97) is a click, while a release at
	 * (104,100) is a drag.
	 */
	protected boolean isMouseEventClicked(MouseEvent e){
		final int THRESHOLD = 4;
		if(Math.abs(originalMouseClickLocation.x - e.getScreenX()) < THRESHOLD && Math.abs(originalMouseClickLocation.y - e.getScreenY()) < THRESHOLD){
			return true;
		}
		return false;
	}

	/**
	 * Posts a page-change request for the first go-to-page action whose page path, after
	 * migration, is not the previous-page marker. Previous-page actions are skipped and the search
	 * goes on; with no match, nothing happens.
	 */
	protected void gotoPageIfButtonHasPageReference(int x, int y){
		for(BaseAction action : currentPage.getTouchObject(x, y).getActions()){
			if(!(action instanceof GoToPageAction)){
				continue;
			}
			String pagename = Tools.migratePagePathV23ToV24(((GoToPageAction)action).getPage());
			if(!pagename.equals("(Previous Page)")){
				PubSub.get().post(new RequestChangePageMsg(pagename));
				break;
		}}
	}

	/**
	 * Opens the modal editor for this cell, passing the control's current pixel size so the editor
	 * can show it at that size.
	 */
	protected void showTouchObject(BaseControlView btn, int x, int y) {
		TouchButtonStage touchObjectFrame = new TouchButtonStage(MainStage.ref);
		touchObjectFrame.setTouchObject(x, y, currentPage.getTouchObject(x, y), btn.getWidth(), btn.getHeight());
		touchObjectFrame.initOwner(MainStage.ref);
		touchObjectFrame.initModality(Modality.APPLICATION_MODAL); // forces the user to handle that frame first.
		touchObjectFrame.show();
	}

	/** Convert screen location (for mouse release) to location index based on the top left corner grid location. */
	protected GridLocation getTouchButtonLocationByScreenLocation(int x, int y){
		// Maps a screen point to a grid cell. The point is shifted into the button field by
		// removing the window position, the pane offsets, field margin and group offset, then
		// divided by the cell pitch.
		int fieldMargin = (int)(currentPage.getFieldMargin()*previewDevice.getOnePercent());
		int correctedX = (int)(x - MainStage.ref.getX() - previewDeviceScreen.getLayoutX() - fieldMargin - groupOffsetX);
		// subtract the hardcoded heights of the titlebar and the topbar above the button field.
		double locationY = y - MainStage.ref.getY();
		locationY -= 39;
		locationY -= 100;
		// Vertical offsets come from previewDevice instead of the pane layout, and include the
		// frame offset and device border.
		int correctedY = (int)(locationY - previewDevice.getOffsetVertical() - previewDevice.getDeviceBorder() - previewDevice.getOffset() - fieldMargin - groupOffsetY);

		GridLocation retVal = new GridLocation(-1,-1); // nothing
		// Grouped pages divide by the square pitch and others by the separate width and height
		// pitch. For example, correctedX 320 with pitch 147+9 gives column 2. Integer division
		// truncates toward zero, so a point a little left of the grid still maps to column 0.
		if(currentPage.shouldGroupButtons()){
			retVal.x = correctedX / (buttonSizeSquared + this.currentButtonMargin);
			retVal.y = correctedY / (buttonSizeSquared + this.currentButtonMargin);
		}else{
			retVal.x = correctedX / (buttonSizeWidth + this.currentButtonMargin);
			retVal.y = correctedY / (buttonSizeHeight + this.currentButtonMargin);
		}
		// Passes the out-of-range condition together with the raw and corrected values to the
		// debug logger.
		Logger.DebugError((retVal.x > 15 || retVal.y > 15), retVal, x, y, correctedX, correctedY, locationY);
		return retVal;
	}

	/**
	 * Linear scan for the first child at the grid position; null when none matches. In a covered
	 * cell this finds the placeholder, since the real control sits at the span origin.
	 */
	private BaseControlView getTouchButton(GridLocation loc){
		for(int i=0;i < previewDeviceScreen.getChildren().size();i++){
			BaseControlView btn = (BaseControlView)previewDeviceScreen.getChildren().get(i);
			if(btn.getGridX() == loc.x && btn.getGridY() == loc.y) return btn;
		}
		return null;
	}

	/**
	 * Inverse of the row-major index, e.g. index 7 with 5 columns gives y=1, x=2.
	 */
	protected GridLocation getGridLocationByIndex(int indx){
		int y = indx/currentPage.getColumns();
		int x = indx - (y*currentPage.getColumns());

		return new GridLocation(x, y);
	}

	// Drag & Drop Buttons.
	protected void startDragging(MouseEvent e){
		// Starts a drag. It resolves the pressed cell, moves it to the pressed button's origin,
		// copies that button's touch object, brings its control to the front and seeds the preview
		// range with the origin index.
		mouseLocation.x = (int)e.getScreenX();
		mouseLocation.y = (int)e.getScreenY();
		this.originalMouseClickLocation.x = mouseLocation.x;
		this.originalMouseClickLocation.y = mouseLocation.y;

		// Computed before the secondary-button check, so even a right press updates the origin.
		originTouchButtonLocation = getTouchButtonLocationByScreenLocation((int)e.getScreenX(), (int)e.getScreenY());

		// A secondary press returns before the drag flag is set, so its release is never treated
		// as a move.
		if(e.getButton() == MouseButton.SECONDARY) return; // don't allow Drag and Drop on secondary MouseButton.

		isSwappingButtons.set(true);

		// dragCorrection is used to compensate for bigger TouchButtons so we can more easily drag them.
		if(base[originTouchButtonLocation.x][originTouchButtonLocation.y].x > -1 && base[originTouchButtonLocation.x][originTouchButtonLocation.y].y > -1){
			// Example: a 2 by 2 button at origin (1,0) pressed on cell (2,1) gives correction
			// (-1,-1), so the origin becomes (1,0). The same correction is added to every pointer
			// cell while dragging.
			dragCorrection.x = base[originTouchButtonLocation.x][originTouchButtonLocation.y].x - originTouchButtonLocation.x;
			dragCorrection.y = base[originTouchButtonLocation.x][originTouchButtonLocation.y].y - originTouchButtonLocation.y;
		}else{
			dragCorrection.x = 0;
			dragCorrection.y = 0;
		}
		// Update the location correction, so we can use the original width and height of the button for getting the correct location.
		originTouchButtonLocation.add(dragCorrection);

		// Starting with the origin means the first drag event in the same cell leaves the
		// neighbours alone.
		previousDragLocation.copyFrom(originTouchButtonLocation);
		int childIndex = originTouchButtonLocation.y * currentPage.getColumns() + originTouchButtonLocation.x;

		// for correct swapping get the Floating Button touched object copy.
		sourceDragTouchObject = currentPage.getTouchObject(originTouchButtonLocation).copy(false);

		// May be null if no control sits at the origin; the drag handler then does nothing.
		sourceDragTouchControl = getButtonByGridPosition(originTouchButtonLocation);
		if(sourceDragTouchControl != null) sourceDragTouchControl.toFront();

		minDraggedButton = childIndex;
		maxDraggedButton = childIndex;
	}

	/**
	 * Same lookup as getTouchButton, but it skips children that are not BaseControlView.
	 */
	private BaseControlView getButtonByGridPosition(GridLocation loc){
		BaseControlView result = null;
		for(Node child : previewDeviceScreen.getChildren()){
			if(child instanceof BaseControlView){
				result = (BaseControlView)child;
				if(result.getGridX() == loc.x && result.getGridY() == loc.y) return result;
			}
		}
		return null;
	}

	/** Stores the updated touch object on the page, saves the page and redraws the view. */
	public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
		// Compares the device's current page path with this page, ignoring case. Only changes on
		// the page the device is showing get handleDifference and a reload of automated system
		// components.
		String currentPageOnDevicePath = StateStore.getInstance().getSession().getCurrentPagePath();
		boolean isChangeOnActivePage = currentPageOnDevicePath.equalsIgnoreCase(currentPage.getPath());

		if(isChangeOnActivePage) updatedTouchObject.handleDifference(x, y, currentPage.getTouchObject(x, y), currentPage.getTitle());
		currentPage.updateTouchObject(x, y, updatedTouchObject);
		// Save and redraw happen in every case, so the preview always shows the stored object.
		currentPage.save();
		updateVisuals();

		// Reload the Automatic System Components without reloading all the Page Data, if we have components.
		if(isChangeOnActivePage && updatedTouchObject.hasAutomatedSystemsComponents()){ // sync only to Automated Systems
			// Only when the updated object has automated components, so other edits avoid this
			// reload.
			currentPage.reInitAutomaticSystems();
		}
	}

	/**
	 * Offers a save dialog filtered to .tpb files, starting in the exported-buttons directory when
	 * it exists; cancelling does nothing.
	 */
	private void showExportButtonDialog(int x, int y){
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_touch_portal_button_file"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_touch_portal_button_file"), "*.tpb"));
		File exportPath = new File(Api.getExportedButtonsDir());
		if(exportPath.exists()) fileChooser.setInitialDirectory(exportPath);
		File chosenFile = fileChooser.showSaveDialog(MainStage.ref);
		if(chosenFile != null){
			exportButton(chosenFile, x, y);
		}
	}

	/**
	 * Offers an open dialog for .tpb files in the same directory as export; cancelling does
	 * nothing.
	 */
	private void showImportButtonDialog(int x, int y) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_touch_portal_button"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_touch_portal_button"), "*.tpb"));
		File lastPath = new File(Api.getExportedButtonsDir());
		if(lastPath.exists()) fileChooser.setInitialDirectory(lastPath);
		File chosenFile = fileChooser.showOpenDialog(MainStage.ref);
		if(chosenFile != null){
			importButton(chosenFile, x, y);
		}
	}

	private void exportButton(File file, int x, int y){
		String extension = "";
		// Any other or missing extension is replaced, e.g. button.json or button becomes
		// button.tpb in the same folder.
		if(!FilenameUtils.getExtension(file.getName()).equals("tpb")){
			file = new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()) + ".tpb");
		}
		// The button is written as JSON; the true argument goes to toJsonString.
		String output = currentPage.getTouchObject(x, y).toJsonString(true);

		// write the file locally so we can import and export them later.
		boolean overwrite = false;
		// An existing file is overwritten only after the user agrees; declining ends the export
		// with no write.
		if(file.exists()){
			if(MessageUtil.showYesNoMessage(Messages.getString("TouchObjectFrame.Message_file_already_exists_overwrite"))){
				overwrite = true;
			}
		}
		else overwrite = true;

		if(overwrite){
			try {
				// Written as UTF-8. A failed write shows a message and skips the open-folder
				// prompt.
				FileUtils.writeStringToFile(file, output, "UTF-8");
			} catch (IOException e) {
				MessageUtil.showInfoMessage(Messages.getString("TouchObjectFrame.Message_export_failed"));
				return;
			}
			// Offers to open the containing folder with the desktop's file manager; a failure to
			// open is ignored.
			if(MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_export_done_want_to_open_directory"))){
				try {Desktop.getDesktop().open(file.getParentFile());}
				catch (IOException e) {/*We tried.*/}
			};
		}
	}

	/**
	 * Reads the file as UTF-8 and parses a touch object from it. On success, the object replaces
	 * the cell's object, its image is recreated, and the page is saved and redrawn.
	 */
	private void importButton(File selectedFile, int x, int y) {
		try {
			String buttonJsonString = FileUtil.readFile(selectedFile.getAbsolutePath(), Charset.forName("UTF-8"));
			TouchObject importedButton = TouchObject.fromJsonString(buttonJsonString);
			if(importedButton != null){
				currentPage.updateTouchObject(x, y, importedButton);
				currentPage.getTouchObject(x, y).recreateImage();
				currentPage.save();
				updateVisuals();
			} else {
				// A file that does not parse into a touch object leaves the cell unchanged and
				// tells the user to pick a .tpb file.
				MessageUtil.showInfoMessage(Messages.getString("TouchObjectFrame.Message_selected_file_can_not_be_imported_use_tpb_file"));
			}
		} catch (IOException e1) {
			// Read errors are printed to the console only; the page is not changed.
			e1.printStackTrace();
		}
	}

	/**
	 * Same as the menu's copy-selected entry, for callers outside the context menu.
	 */
	public void copySelectedButtons() {
		multiCopiedButtons = currentPage.getSelectedTouchObjects();
		currentPage.deselectAll();
		updateVisuals();
	}

	/**
	 * Pastes the group clipboard, clears the selection, then saves before redrawing.
	 */
	public void pasteSelectedButtons() {
		currentPage.pasteMultiObjects(multiCopiedButtons);
		currentPage.deselectAll();
		currentPage.save();
		updateVisuals();
	}

	/**
	 * Selects every button on the page and redraws so the selection marks show.
	 */
	public void selectAllButtons() {
		currentPage.selectAll();
		updateVisuals();
	}

}
