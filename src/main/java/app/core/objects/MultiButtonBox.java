/*
 * Builds a row or a column of styled buttons, one per content entry, each showing either an icon
 * image from resources or the entry's text. The constructor stores its settings, then
 * createButtons sizes, styles and adds the buttons. A press calls the listener with that button's
 * index and the button itself. Highlighting is done by switchToIndex, which restyles every button
 * so that only the chosen index gets the accent colour; at creation no button is highlighted.
 * Styles are inline CSS built from theme colours, and mouse enter and exit handlers swap in a
 * hover colour.
 */
package app.core.objects;

import app.core.themes.AppThemeManager;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class MultiButtonBox extends HBox {
	public static final int TYPE_ICONS = 0;
	public static final int TYPE_TEXT = 1;

	public static final int ORIENTATION_HORIZONTAL = 0;
	/**
	 * Any orientation other than this one gets the horizontal width split, but only 0 also gets
	 * margins and corner radii.
	 */
	public static final int ORIENTATION_VERTICAL = 10;

	private ArrayList<String> content = new ArrayList<String>() ;
	private MultiButtonChangeListener listener;

	private int type = TYPE_ICONS;
	private int orientation = ORIENTATION_HORIZONTAL;
	private int width = 100;

	public MultiButtonBox(int type, int orientation, ArrayList<String> content, int width,MultiButtonChangeListener listener) {

		this.content = content;
		this.type = type;
		this.orientation = orientation;
		this.width = width;
		this.listener = listener;


		createButtons();

	}

	/**
	 * In horizontal mode the width, less 2 px per gap, is shrunk until it divides evenly. Each
	 * step lowers the remainder by one modulo the count, so it ends within count-1 steps. Example:
	 * width 101 and 3 buttons: 97 becomes 95 and then 93, giving buttonWidth 31 and spaceSize
	 * (101-93)/2 = 4. With no entries, the modulo by zero throws ArithmeticException.
	 */
	private void createButtons() {
		int buttonWidth = width;
		int buttonCount = content.size();

		Pane base = this ;
		int spaceSize = 2;
		
		
		if (orientation!=ORIENTATION_VERTICAL) {
			int testWidth = width - (2*(buttonCount-1));
			buttonWidth = testWidth;
			
			// shrink until the width divides evenly between the buttons
			while ((testWidth % buttonCount)!=0) {
				testWidth-=buttonCount-1;
			}
			
			buttonWidth = testWidth/buttonCount;
			spaceSize = buttonCount > 1 ? (width - testWidth)/(buttonCount-1) : 0;
			
		}else {			
			// Vertical buttons go into a nested VBox that is the box's only child, which
			// switchToIndex relies on. Each of these buttons keeps the full width and has a 2 px
			// bottom margin.
			VBox verticalContainer = new VBox();
			this.getChildren().add(verticalContainer);
			base = verticalContainer;
		}

		JavaFXUtils.setNodeExactWidth(this, width);

		for (int i = 0 ; i < buttonCount ; i++) {
			Button btn;
			if (type==TYPE_ICONS) {				
				btn = new Button();
			}else {				
				btn = new Button(content.get(i));
			}
			btn.setFocusTraversable(false);
			btn.getStyleClass().add("MultiButtonBoxButton");

			JavaFXUtils.setNodeExactWidth(btn, buttonWidth);

			// An effectively final copy of the loop index for the handler to capture.
			int index = i;

			btn.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {

					listener.onNewInt(index, btn);

				}
			});
			
			if (i<buttonCount) {
				
				switch (orientation) {
				case ORIENTATION_HORIZONTAL:
					HBox.setMargin(btn, new Insets(0, spaceSize, 0, 0));
					break;
				case ORIENTATION_VERTICAL:
					VBox.setMargin(btn, new Insets(0,0,spaceSize  , 0));
					break;

				default:
					break;
				}	
			}


			// -1 matches no index, so every button starts unselected.
			updateStyle(btn, i,-1);

			base.getChildren().add(btn);

		}

	}

	public void switchToIndex(int indexSelected) {
		
		int count = 0;
		// count advances for every child, so it matches the button's position in content.
		for (Node btn : (orientation==ORIENTATION_VERTICAL ? ((Pane)this.getChildren().get(0)).getChildren() : this.getChildren())) {
			if (btn instanceof Button)
				updateStyle((Button)btn, count, indexSelected);
			count++;
		}
		
	}
	
	/**
	 * Builds the inline CSS: corner radii by position and orientation, then the background colour,
	 * then the icon image for icon boxes.
	 */
	private void updateStyle(Button btn, int count , int indexSelected) {
		
		String css = "-fx-text-fill: #ffffff;-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;";

	

		switch (orientation) {
		case ORIENTATION_HORIZONTAL:

			if (count==0 && content.size()==1) {
				css+="-fx-background-radius: 10 10 10 10;";
			}else {

				if (count==0) {
					css +="-fx-background-radius: 10 0 0 10;";
				}else if (count==content.size()-1) {
					css +="-fx-background-radius: 0 10 10 0;";
				}else {
					css +="-fx-background-radius: 0 0 0 0;";
				}
			}
			break;
		case ORIENTATION_VERTICAL:

			if (count==0 && content.size()==1) {
				css+="-fx-background-radius: 10 10 10 10;";
			}else {

				if (count==0) {
					css +="-fx-background-radius: 10 10 0 0;";
				}else if (count==content.size()-1) {
					css +="-fx-background-radius: 0 0 10 10;";
				}else {
					css +="-fx-background-radius: 0 0 0 0;";
				}
			}

			break;

		default:
			break;
		}



		if (count==indexSelected)
			css +="-fx-background-color: "+AppThemeManager.get().getCurrentTheme().getAccentColor()+";";
		else
			css +="-fx-background-color: "+AppThemeManager.get().getCurrentTheme().getPanelControlColor()+";";


		switch (type) {
		case TYPE_ICONS:
			// Guards content.get for a count beyond the list.
			if (count<=content.size()-1) {			
				css +="-fx-background-image: url('resources/"+content.get(count)+"');";
			}
			break;

		default:
			break;
		}

		String normalCss;
		if (count==indexSelected) 
			normalCss = css +"-fx-background-color: "+AppThemeManager.get().getCurrentTheme().getAccentColor()+";";	
		else
			normalCss = css +"-fx-background-color: "+AppThemeManager.get().getCurrentTheme().getPanelControlColor()+";";
			
		// The hover colour is appended last, so it overrides the earlier background colour. Each
		// call to setOnMouseEntered and setOnMouseExited replaces the handlers from the previous
		// restyle.
		final String hoverCss = css +"-fx-background-color: #8090A0;";
		
		btn.setStyle(normalCss);
		btn.setOnMouseEntered(event -> {
			btn.setStyle(hoverCss);
	    });
		btn.setOnMouseExited(event -> {
			btn.setStyle(normalCss);
	    });
			

	}

	/**
	 * Called on each press; the box does not highlight the pressed button itself, so callers use
	 * switchToIndex for that.
	 */
	public static interface MultiButtonChangeListener{
		void onNewInt(int indexSelected, Button btnRef);
	}


}
